/*
 * Declares an action-bar fragment that adds nothing but a log tag.
 */
package com.solmeria.givik.fragments;

import com.solmeria.solmeria.fragments.ActionbarFragment;

public class GVKSettingsFragment extends ActionbarFragment {

    private static final String logTag = "GVKSettingsFragment";
}
