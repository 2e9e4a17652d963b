package com.solmeria.solmeria.models;

/**
 * Plain user profile data held in four public string fields.
 */
public class Profile {
    public String email;
    public String nome;
    public String cognome;
    public String telefono;
}
