/*
 * Turns form descriptors into cell views: a section descriptor becomes a SectionCell directly,
 * while a row descriptor's row-type string is looked up in a map of cell classes and the matching
 * class is built through reflection. The map is filled with built-in row types when the factory is
 * constructed and can be extended or overridden later through setRowTypeMap. getInstance hands out
 * one lazily created shared factory, so map changes made through it are seen by every later caller
 * of getInstance.
 */
package com.draribex.qmbform;

import android.content.Context;
import android.os.Build;

import com.draribex.qmbform.descriptor.FormItemDescriptor;
import com.draribex.qmbform.descriptor.RowDescriptor;
import com.draribex.qmbform.descriptor.SectionDescriptor;
import com.draribex.qmbform.view.Cell;
import com.draribex.qmbform.view.FormBaseCell;
import com.draribex.qmbform.view.FormBooleanFieldCell;
import com.draribex.qmbform.view.FormButtonFieldCell;
import com.draribex.qmbform.view.FormCheckFieldCell;
import com.draribex.qmbform.view.FormDateDialogFieldCell;
import com.draribex.qmbform.view.FormDateInlineFieldCell;
import com.draribex.qmbform.view.FormDetailTextFieldCell;
import com.draribex.qmbform.view.FormDetailTextVerticalFieldCell;
import com.draribex.qmbform.view.FormEditCurrencyFieldCell;
import com.draribex.qmbform.view.FormEditEmailFieldCell;
import com.draribex.qmbform.view.FormEditHTMLTextViewFieldCell;
import com.draribex.qmbform.view.FormEditIntegerFieldCell;
import com.draribex.qmbform.view.FormEditNumberFieldCell;
import com.draribex.qmbform.view.FormEditPasswordFieldCell;
import com.draribex.qmbform.view.FormEditPhoneFieldCell;
import com.draribex.qmbform.view.FormEditTextFieldCell;
import com.draribex.qmbform.view.FormEditTextViewFieldCell;
import com.draribex.qmbform.view.FormEditURLFieldCell;
import com.draribex.qmbform.view.FormExternalButtonFieldCell;
import com.draribex.qmbform.view.FormIntegerSliderFieldCell;
import com.draribex.qmbform.view.FormPickerDialogFieldCell;
import com.draribex.qmbform.view.FormPickerDialogVerticalFieldCell;
import com.draribex.qmbform.view.FormSpinnerFieldCell;
import com.draribex.qmbform.view.FormTimeDialogFieldCell;
import com.draribex.qmbform.view.FormTimeInlineFieldCell;
import com.draribex.qmbform.view.SectionCell;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

public class CellViewFactory {

    private static CellViewFactory instance;

    /**
     * Keys are row-type strings compared with equals, and several keys may share a class; for
     * example, date and datePicker both give FormDateDialogFieldCell. Each class must have a
     * public constructor taking (Context, RowDescriptor), because that is the only constructor the
     * factory looks up.
     */
    private HashMap<String, Class<? extends FormBaseCell>> mViewRowTypeMap;

    public CellViewFactory() {

        // The SDK level is read once here, so the booleanSwitch entry is fixed for the life of
        // this factory; below ICE_CREAM_SANDWICH, booleanSwitch and booleanCheck both yield
        // FormCheckFieldCell.
        final int sdkVersion = Build.VERSION.SDK_INT;
        mViewRowTypeMap = new HashMap<>();
        mViewRowTypeMap.put("name", FormDetailTextFieldCell.class);
        mViewRowTypeMap.put("nameVertical", FormDetailTextVerticalFieldCell.class);
        mViewRowTypeMap.put("text", FormEditTextFieldCell.class);
        mViewRowTypeMap.put("textView", FormEditTextViewFieldCell.class);
        //Switch component from Android 4.0 and above.
        mViewRowTypeMap.put("booleanSwitch", sdkVersion >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH ? FormBooleanFieldCell.class : FormCheckFieldCell.class);
        mViewRowTypeMap.put("booleanCheck", FormCheckFieldCell.class);
        mViewRowTypeMap.put("button", FormButtonFieldCell.class);
        mViewRowTypeMap.put("date", FormDateDialogFieldCell.class);
        mViewRowTypeMap.put("datePicker", FormDateDialogFieldCell.class);
        mViewRowTypeMap.put("dateInline", FormDateInlineFieldCell.class);
        mViewRowTypeMap.put("time", FormTimeDialogFieldCell.class);
        mViewRowTypeMap.put("timeInline", FormTimeInlineFieldCell.class);
        mViewRowTypeMap.put("number", FormEditNumberFieldCell.class);
        mViewRowTypeMap.put("currency", FormEditCurrencyFieldCell.class);
        mViewRowTypeMap.put("integer", FormEditIntegerFieldCell.class);
        mViewRowTypeMap.put("phone", FormEditPhoneFieldCell.class);
        mViewRowTypeMap.put("url", FormEditURLFieldCell.class);
        mViewRowTypeMap.put("password", FormEditPasswordFieldCell.class);
        mViewRowTypeMap.put("email", FormEditEmailFieldCell.class);
        mViewRowTypeMap.put("selectorSpinner", FormSpinnerFieldCell.class);
        mViewRowTypeMap.put("selectorPickerDialog", FormPickerDialogFieldCell.class);
        mViewRowTypeMap.put("selectorPickerDialogVertical", FormPickerDialogVerticalFieldCell.class);
        mViewRowTypeMap.put("integerSlider", FormIntegerSliderFieldCell.class);
        mViewRowTypeMap.put("external", FormExternalButtonFieldCell.class);
        mViewRowTypeMap.put("htmlText", FormEditHTMLTextViewFieldCell.class);

    }

    /**
     * The first call creates the factory and later calls return that same object; factories built
     * with the public constructor keep their own separate maps.
     */
    public static CellViewFactory getInstance() {

        if(instance == null) {

            instance = new CellViewFactory();
        }

        return instance;
    }

    /**
     * Returns null when the descriptor is neither a SectionDescriptor nor a RowDescriptor,
     * including when it is null, since instanceof is false for null.
     */
    public Cell createViewForFormItemDescriptor(Context context, FormItemDescriptor formItemDescriptor) {

        Cell view = null;

        if (formItemDescriptor instanceof SectionDescriptor) {

            view = new SectionCell(context, (SectionDescriptor) formItemDescriptor);

        } else if (formItemDescriptor instanceof RowDescriptor) {

            RowDescriptor descriptor = (RowDescriptor) formItemDescriptor;

            try {

                // A row type with no entry makes clazz null, so the next line throws a
                // NullPointerException, which none of the catch blocks below handle, so it reaches
                // the caller.
                Class clazz = mViewRowTypeMap.get(descriptor.getRowType());
                Constructor constructor = clazz.getConstructor(Context.class, RowDescriptor.class);
                // The cast holds for any class stored in the map, since its values are bounded to
                // FormBaseCell. If reflection fails in a caught way, such as the constructor
                // itself throwing and arriving wrapped in InvocationTargetException, the trace is
                // printed and view stays null.
                view = (FormBaseCell) constructor.newInstance(new Object[] {context, descriptor});

            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }

        return view;
    }

    /**
     * put replaces any class already stored for rowType, so this both adds new row types and
     * overrides built-in ones such as text; only views created afterwards are affected.
     */
    public void setRowTypeMap(String rowType, Class<? extends FormBaseCell> clazz) {

        mViewRowTypeMap.put(rowType, clazz);
    }

}
