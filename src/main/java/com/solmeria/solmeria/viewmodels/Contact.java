/*
 * Serializable holder for one contact row, filled by one of two constructors: the first sets
 * display name, name, surname, a single email and a single mobile, and the second sets an id,
 * display name and mobile. The flag mIsSeparator marks a separator row rather than a person, and
 * setIsSection writes that same flag.
 */
package com.solmeria.solmeria.viewmodels;

import java.io.Serializable;
import java.util.ArrayList;

public class Contact implements Serializable {

    public String mId;
    public String mDisplayName;
    public String mName;
    public String mMiddleName;
    public String mSurname;
    public String mEmail;
    public String mMobile;
    public boolean mIsSeparator;

    /**
     * Both lists stay null until setEmailList or setMobileList stores the caller's list.
     */
    public ArrayList<String> mEmailList;
    public ArrayList<String> mMobileList;

    public Contact(String displayName, String name, String surname, String email, String mobile, boolean isSeparator) {
        mDisplayName = displayName;
        mName = name;
        mSurname = surname;
        mEmail = email;
        mMobile = mobile;
        mIsSeparator = isSeparator;
    }
    /**
     * This constructor leaves mName, mSurname and mEmail null.
     */
    public Contact(String id, String displayName, String mobile, boolean isSeparator) {
        mId = id;
        mDisplayName = displayName;
        mMobile = mobile;
        mIsSeparator = isSeparator;
    }

    public void setEmailList(ArrayList<String> emailList) {
        mEmailList = emailList;
    }

    public void setIsSection(boolean isSection) {
        this.mIsSeparator = isSection;
    }

    public void setMobile(String number) {
        this.mMobile = number;
    }

    public void setMobileList(ArrayList<String> mobileList) {
        this.mMobileList = mobileList;
    }

    public void setName(String name) {
        this.mName = name;
    }

    @Override
    public String toString () {
        // Leaves out mId, mMiddleName and both lists, so two contacts can print the same text.
        return "display name " + mDisplayName + " name " + mName + " surname " + mSurname + " email " + mEmail + " mobile " + mMobile + " is separator " + mIsSeparator;
    }

}
