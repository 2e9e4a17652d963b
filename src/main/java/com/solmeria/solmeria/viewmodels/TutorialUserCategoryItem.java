/*
 * Plain holder of image, title and description strings, with an explicit empty constructor.
 */
package com.solmeria.solmeria.viewmodels;

public class TutorialUserCategoryItem {
    public String image;
    public String title;
    public String description;

    public TutorialUserCategoryItem() {

    }
}
