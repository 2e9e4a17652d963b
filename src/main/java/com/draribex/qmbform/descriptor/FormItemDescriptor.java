package com.draribex.qmbform.descriptor;

/**
 * An item of a form, a section or a row, with the tag that names it and the title that it shows.
 */
public abstract class FormItemDescriptor {

    private final String mTag;
    private final String mTitle;

    protected FormItemDescriptor(String tag, String title) {
        mTag = tag;
        mTitle = title;
    }

    public String getTag() {
        return mTag;
    }

    public String getTitle() {
        return mTitle;
    }
}
