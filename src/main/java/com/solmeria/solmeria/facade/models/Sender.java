/*
 * Describes a message sender, with two ways to get a display string. getFullName joins whichever
 * name parts are present. getNameOrEmail does the same but falls back to the email address when
 * both parts are empty.
 */
package com.solmeria.solmeria.facade.models;

import android.text.TextUtils;

public class Sender extends ResponseObject {

    public String id;

    public String name;

    public String surname;

    public String phone_number;

    public Email email;

    public Sender() {
    }

    public String getFullName() {
        // For example "Ana" and "Ruiz" give "Ana Ruiz"; only "Ruiz" gives "Ruiz"; neither gives
        // "".
        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(surname)) {
            return name + " " + surname;
        }

        if (!TextUtils.isEmpty(name)) {
            return name;
        }
        if (!TextUtils.isEmpty(surname)) {
            return surname;
        }

        return "";
    }

    public String getNameOrEmail() {
        String resultString = "";

        if (!TextUtils.isEmpty(name)) {
            resultString += name;
        }

        if (!TextUtils.isEmpty(surname)) {
            resultString += (resultString.isEmpty() ? "" : " ") + surname;
        }

        // The email is used only when no name part gave any text.
        if (TextUtils.isEmpty(resultString) && email != null && email.email != null && !TextUtils.isEmpty(email.email)) {
            resultString = email.email;
        }
        return resultString;
    }

}
