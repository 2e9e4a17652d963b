/*
 * initialize reads an xml resource of family elements, each holding font elements that map a style
 * to an asset file, into a map of families by name. The first family read becomes the default.
 * Typefaces are created from the assets on first use and cached by file name, so views sharing a
 * file share one Typeface. applyFont and setTypeface choose only between the bold and normal
 * styles, taking bold from the view's current typeface. Until initialize runs, getInstance returns
 * null and applyFont does nothing.
 */
package com.solmeria.solmeria.utilities;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads the app's font families, described in an xml resource, from the assets and applies them to
 * text views. The first family of the resource is the default one.
 */
public class TypefaceManager {

    private static final String TAG = TypefaceManager.class.getSimpleName();
    private static TypefaceManager instance;

    private final Context context;
    /**
     * Maps a family name to its style-to-file map. A family repeated in the xml replaces the
     * earlier map, but the default stays the first name read.
     */
    private final Map<String, Map<String, String>> families = new HashMap<>();
    private final Map<String, Typeface> loaded = new HashMap<>();
    private String defaultFamily;

    private TypefaceManager(Context context, int xmlResource) {
        // Keeps the application context, so the stored manager holds no activity.
        this.context = context.getApplicationContext();
        try (XmlResourceParser parser = context.getResources().getXml(xmlResource)) {
            Map<String, String> family = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("family".equals(parser.getName())) {
                    String name = parser.getAttributeValue(null, "name");
                    family = new HashMap<>();
                    families.put(name, family);
                    if (defaultFamily == null) {
                        defaultFamily = name;
                    }
                } else if ("font".equals(parser.getName()) && family != null) {
                    family.put(parser.getAttributeValue(null, "style"), parser.getAttributeValue(null, "file"));
                }
            }
        } catch (Exception e) {
            LogHelperApp.e(TAG, "cannot read fonts", e);
        }
    }

    public static void initialize(Context context, int xmlResource) {
        // Each call replaces the instance, so the cache of loaded typefaces starts empty again.
        instance = new TypefaceManager(context, xmlResource);
    }

    public static TypefaceManager getInstance() {
        return instance;
    }

    /**
     * Sets the default family on a view built from a layout or code, keeping its bold style.
     */
    public static void applyFont(TextView view, AttributeSet attrs, int defStyle) {
        // In the layout editor's preview, isInEditMode is true and no font is applied.
        if (instance == null || view.isInEditMode()) {
            return;
        }
        instance.setTypeface(view, instance.defaultFamily);
    }

    public void setTypeface(TextView view, String familyName) {
        Typeface current = view.getTypeface();
        // A view with no typeface counts as not bold.
        boolean bold = current != null && current.isBold();
        Typeface typeface = getTypeface(familyName, bold ? "bold" : "normal");
        if (typeface != null) {
            view.setTypeface(typeface);
        }
    }

    private Typeface getTypeface(String familyName, String style) {
        Map<String, String> family = families.get(familyName);
        if (family == null) {
            return null;
        }
        // A missing style falls back to normal: a family with only a normal file gives that file
        // for a bold view.
        String file = family.containsKey(style) ? family.get(style) : family.get("normal");
        if (file == null) {
            return null;
        }
        Typeface typeface = loaded.get(file);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), file);
                loaded.put(file, typeface);
            } catch (RuntimeException e) {
                LogHelperApp.e(TAG, "cannot load font " + file, e);
            }
        }
        return typeface;
    }
}
