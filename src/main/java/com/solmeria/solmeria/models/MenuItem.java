package com.solmeria.solmeria.models;

import android.content.Context;

import com.solmeria.solmeria.utilities.GCommonUtilities;

import java.util.Map;

/**
 * Menu entry data. getLocalizedMenuString treats title as a string resource name: it passes the
 * title, the type "string" and the app package to GCommonUtilities.getResourceId and loads the
 * returned id with getString.
 */
public class MenuItem {
    public String id;
    public String title;
    public String icon;
    public String selected_icon;
    public String background_color = null;
    public String segue;
    public String controller;
    public Map<String, String> userInfo;

    public String getLocalizedMenuString(Context context) {
        return context.getString(GCommonUtilities.getResourceId(context.getResources(), this.title, "string", context.getPackageName()));
    }
}
