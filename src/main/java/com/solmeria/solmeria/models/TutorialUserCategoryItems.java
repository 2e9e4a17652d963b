/*
 * List of TutorialUserCategoryItem entries that adds no behavior.
 */
package com.solmeria.solmeria.models;

import com.solmeria.solmeria.viewmodels.TutorialUserCategoryItem;

import java.util.ArrayList;

public class TutorialUserCategoryItems extends ArrayList<TutorialUserCategoryItem> {
}
