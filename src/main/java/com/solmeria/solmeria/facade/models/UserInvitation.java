/*
 * Holds the name and contact data for inviting someone to register, and checks it is complete
 * before use.
 */
package com.solmeria.solmeria.facade.models;

/**
 * Object to use to invite user to register
 */
public class UserInvitation{

    public String name;
    public String surname;
    public String email;
    public String phone;

    public UserInvitation(String name, String surname, String email, String phone){
        this.name = name;
        this.surname = surname;
        this.email = email;
        this.phone = phone;
    }

    /**
     * Requires a non-empty name and surname plus at least one non-empty email or phone; for
     * example name, surname and phone with a null email is valid.
     */
    public boolean isValid(){
        boolean valid = name!=null && name.length() != 0 && surname != null && surname.length() != 0;

        boolean emailExists = email != null && email.length()>0;
        boolean phoneExists = phone != null && phone.length()>0;

        // at least email or phone exists
        valid = valid && (emailExists || phoneExists);

        return valid;
    }
}
