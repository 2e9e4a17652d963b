/*
 * Named list type of GuideItem that adds nothing to ArrayList.
 */
package com.solmeria.solmeria.viewmodels;

import java.util.ArrayList;

public class GuideItems extends ArrayList<GuideItem> {
}
