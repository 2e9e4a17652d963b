/*
 * Plain record of a guide entry: title, description and image string.
 */
package com.solmeria.solmeria.viewmodels;

public class GuideItem  {
    public String title;
    public String description;
    public String image;
}
