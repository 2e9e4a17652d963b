/*
 * Plain record of a tutorial page. The int constants 1 to 6 name the page kinds for type, and an
 * unset type is 0, which matches none of them.
 */
package com.solmeria.solmeria.viewmodels;

public class TutorialItem {
    public static final int TutorialItemTypeNone = 1;
    public static final int TutorialItemTypeFirstPage = 2;
    public static final int TutorialItemTypeDescPage = 3;
    public static final int TutorialItemTypeLogin = 4;
    public static final int TutorialItemTypeWelcome = 5;
    public static final int TutorialItemTypeWelcomeLogin = 6;

    public String description;
    public String title;
    public String image;
    public String image_4;
    public int type;

}
