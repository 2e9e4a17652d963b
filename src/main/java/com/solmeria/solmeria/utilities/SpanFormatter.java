package com.solmeria.solmeria.utilities;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SpanFormatter for handling String.format with spans. This works as a wrapper to String.format(...)
 * <p>
 * Exceptions are to be expected in the same situations as String.format(...).
 */
public class SpanFormatter {
    /**
     * Group 1 is an explicit index such as "2$", "<" or empty; group 2 holds flags, width and
     * precision; group 3 is the conversion, where t or T takes a second letter, as in "tY".
     */
    public static final Pattern FORMAT_SEQUENCE = Pattern.compile(
            "%(\\d+\\$|<?)([^a-zA-z%]*)([[a-zA-Z%]&&[^tT]]|[tT][a-zA-Z])");

    private SpanFormatter() {
    }

    /**
     * Substitutes variables in sourceText and builds a formatted SpannedString, using
     * the default locale.
     *
     * @param sourceText Format string with positional elements that accept Spanned arguments
     * @param args       Array of Spanned arguments; place at n-1 index for n-indexed format
     *                   arguments
     * @return Copy of format string with arguments substituted and appropriate
     * spans applied.
     */
    public static SpannedString format(CharSequence sourceText, Object... args) {
        return format(Locale.getDefault(), sourceText, args);
    }

    /**
     * Substitutes variables in SourceText and builds a formatted SpannedString, using
     * the designated locale.
     *
     * @param locale     Locale to be used in formatting
     * @param sourceText Format string with positional elements that accept Spanned arguments
     * @param args       Array of Spanned arguments; place at n-1 index for n-indexed format
     *                   arguments
     * @return Copy of format string with arguments substituted and appropriate
     * spans applied.
     */
    public static SpannedString format(Locale locale, CharSequence sourceText, Object... args) {
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(sourceText);
        // Starts at -1, so the first implicit "%s" uses args[0], and "%<s" reuses the last index
        // used.
        int nextIndexToUse = -1;
        int lastIndexUsed = -1;
        int index = 0;
        while (index < stringBuilder.length()) {
            // format string variables look like "%1$s".
            final Matcher matcher = FORMAT_SEQUENCE.matcher(stringBuilder);
            if (!matcher.find(index))
                break;
            int replaceStart = matcher.start();
            int replaceEnd = matcher.end();
            String argumentNumberGroup = matcher.group(1);
            String inlineFormattingGroup = matcher.group(2);
            String conversionTypeGroup = matcher.group(3);
            CharSequence replacement;
            // All of these are ways of saying % which do not interact with tghe arguments,
            // so we will handle them separately
            if (conversionTypeGroup.equals("%"))
                replacement = "%";
            else if (conversionTypeGroup.equals("n"))
                replacement = "\n";
            else {
                // Sub in the correct argument and determine its type,
                // handling it appropriately
                int argumentNumber;
                if (argumentNumberGroup.equals(""))
                    argumentNumber = ++nextIndexToUse;
                else if (argumentNumberGroup.equals("<"))
                    argumentNumber = lastIndexUsed;
                else
                //Java argument designators are expected to have a '$' at the end.
                    argumentNumber = Integer.parseInt(
                            argumentNumberGroup.substring(0, argumentNumberGroup.length() - 1))
                            - 1;
                // An explicit "%2$s" maps to args[1]. An index past the array throws, as
                // String.format would.
                lastIndexUsed = argumentNumber;
                Object substitution = args[argumentNumber];
                // Use the SpannedString version of the substitution; we don't
                // want toString() called on Spannable objects
                if (conversionTypeGroup.equals("s") && substitution instanceof Spanned)
                    replacement = (Spanned) substitution;
                else
                    replacement = String.format(locale,
                            "%" + inlineFormattingGroup + conversionTypeGroup, substitution);
            }
            // Replacing with a Spanned copies its spans in; spans elsewhere in the source stay in
            // place.
            stringBuilder.replace(replaceStart, replaceEnd, replacement);

            // Scanning resumes after the inserted text, so a '%' inside a substituted value is
            // never parsed as a format sequence.
            index = replaceStart + replacement.length();
        }
        return new SpannedString(stringBuilder);
    }
}
