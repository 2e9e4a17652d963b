/*
 * Builds a section header that shows only the title view from Cell, with no control added.
 */
package com.draribex.qmbform.view;

import android.content.Context;

import com.draribex.qmbform.descriptor.SectionDescriptor;

/**
 * The header of a form section.
 */
public class SectionCell extends Cell {

    public SectionCell(Context context, SectionDescriptor sectionDescriptor) {
        super(context, sectionDescriptor);
    }
}
