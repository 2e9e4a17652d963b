/*
 * Checks that CellViewFactory builds the cell class mapped to a row's type, or a section cell for
 * a section, and that remapping a type on one factory leaves other factories unchanged.
 * Robolectric supplies a plain Application as the context.
 */
package com.draribex.qmbform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Context;

import com.draribex.qmbform.descriptor.RowDescriptor;
import com.draribex.qmbform.descriptor.SectionDescriptor;
import com.draribex.qmbform.view.Cell;
import com.draribex.qmbform.view.FormBooleanFieldCell;
import com.draribex.qmbform.view.FormEditEmailFieldCell;
import com.draribex.qmbform.view.FormEditTextFieldCell;
import com.draribex.qmbform.view.SectionCell;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CellViewFactoryTest {

    @Test
    public void buildsTheCellOfEachRowTypeAndOfSections() {
        Context context = RuntimeEnvironment.getApplication();
        CellViewFactory factory = new CellViewFactory();

        RowDescriptor email = new RowDescriptor("mail", "email", "E-mail");
        Cell cell = factory.createViewForFormItemDescriptor(context, email);
        assertEquals(FormEditEmailFieldCell.class, cell.getClass());
        // The cell holds the very descriptor it was built for, not a copy.
        assertSame(email, cell.getFormItemDescriptor());
        assertEquals(FormBooleanFieldCell.class,
                factory.createViewForFormItemDescriptor(context, new RowDescriptor("on", "booleanSwitch", "On")).getClass());

        // A section descriptor has no row type, yet it still gets a SectionCell.
        SectionDescriptor section = new SectionDescriptor("s", "Section");
        assertEquals(SectionCell.class, factory.createViewForFormItemDescriptor(context, section).getClass());

        // A mapping replaced on one factory builds the new cell there only.
        factory.setRowTypeMap("email", FormEditTextFieldCell.class);
        assertEquals(FormEditTextFieldCell.class, factory.createViewForFormItemDescriptor(context, email).getClass());
        // A factory created after the remap still builds the email cell, which would fail if the
        // type map were shared between factories.
        assertEquals(FormEditEmailFieldCell.class,
                new CellViewFactory().createViewForFormItemDescriptor(context, email).getClass());
    }
}
