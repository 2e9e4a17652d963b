/*
 * Maps six colour tag names to Android colour ints and also exposes the same tag-to-hex pairs as
 * TagColor objects. The hex strings appear both in the tagColors list and in the per-colour
 * methods. Changing a colour therefore means editing both places to keep getColorForTag and
 * getTagColors in step.
 */
package com.solmeria.entrematic.utils;

import android.graphics.Color;

import com.solmeria.solmeria.facade.models.TagColor;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

public class EntrematicUtils {

    public static final String ENTREMATIC_BLUE = "entrematic_blue";
    public static final String ENTREMATIC_GREEN = "entrematic_green";
    public static final String ENTREMATIC_RED = "entrematic_red";
    public static final String ENTREMATIC_YELLOW = "entrematic_yellow";
    public static final String ENTREMATIC_WHITE = "entrematic_white";
    public static final String ENTREMATIC_BLACK = "entrematic_black";

    public static final String ENTREMATIC_VERSION = "entrematic";

    /**
     * Fixed-size list from Arrays.asList: every caller of getTagColors shares this one instance,
     * and add or remove on it throws UnsupportedOperationException.
     */
    private static final List<TagColor> tagColors = Arrays.asList(
            new TagColor(ENTREMATIC_BLUE, "#00A3E0"),
            new TagColor(ENTREMATIC_GREEN, "#97D700"),
            new TagColor(ENTREMATIC_RED, "#E03C31"),
            new TagColor(ENTREMATIC_YELLOW, "#FFCD00"),
            new TagColor(ENTREMATIC_WHITE, "#F1ECE1"),
            new TagColor(ENTREMATIC_BLACK, "#211D18")
    );

    /**
     * Each call parses the hex string again with Color.parseColor; a six-digit string gives an
     * opaque ARGB int.
     */
    public static int blueColor() {
        return Color.parseColor("#00A3E0");
    }

    public static int greenColor() {
        return Color.parseColor("#97D700");
    }

    public static int redColor() {
        return Color.parseColor("#E03C31");
    }

    public static int yellowColor() {
        return Color.parseColor("#FFCD00");
    }

    public static int whiteColor() {
        return Color.parseColor("#F1ECE1");
    }

    public static int blackColor() {
        return Color.parseColor("#211D18");
    }

    /**
     * The tag must not be null, since equals is called on it. Matching is exact and
     * case-sensitive, and any unmatched tag falls back to blueColor, so "Entrematic_Red" returns
     * blue.
     */
    public static int getColorForTag(@Nonnull String tag) {
        return tag.equals(ENTREMATIC_BLUE) ? blueColor() :
                tag.equals(ENTREMATIC_GREEN) ? greenColor() :
                        tag.equals(ENTREMATIC_RED) ? redColor() :
                                tag.equals(ENTREMATIC_YELLOW) ? yellowColor() :
                                        tag.equals(ENTREMATIC_WHITE) ? whiteColor() :
                                                tag.equals(ENTREMATIC_BLACK) ? blackColor() : blueColor(); // default blue :)
    }

    public static List<TagColor> getTagColors() {
        return tagColors;
    }
}
