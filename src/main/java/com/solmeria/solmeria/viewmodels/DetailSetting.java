/*
 * A SimpleSetting that adds a free-text description field.
 */
package com.solmeria.solmeria.viewmodels;

public class DetailSetting extends SimpleSetting{
    public String description;
}
