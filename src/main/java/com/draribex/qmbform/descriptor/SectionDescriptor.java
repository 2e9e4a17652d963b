package com.draribex.qmbform.descriptor;

/**
 * A section header of a form.
 */
public class SectionDescriptor extends FormItemDescriptor {

    public SectionDescriptor(String tag, String title) {
        super(tag, title);
    }
}
