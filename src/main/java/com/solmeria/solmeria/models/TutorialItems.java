/*
 * List of TutorialItem entries that adds no behavior.
 */
package com.solmeria.solmeria.models;

import com.solmeria.solmeria.viewmodels.TutorialItem;

import java.util.ArrayList;

public class TutorialItems extends ArrayList<TutorialItem> {
}
