/*
 * Holds one contact row's views plus the selection flag and text that ContactEmailPhoneAdapter
 * copies into it.
 */
package com.solmeria.solmeria.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.solmeria.solmeria.view.FontTextView;

public class ContactFieldHolder {

    RelativeLayout layout;
    FontTextView typeValue;
    ImageView selectedIcon;
    View bottomLine;
    public boolean selected;
    public String value;
}
