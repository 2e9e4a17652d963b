/*
 * Keeps the base controller's behavior, but right after init binds the fields it turns off
 * clicking and focusing on every bound code and confirm field. The row can then show a code set
 * through insertCode, and setEditable(true) restores input.
 */
package com.solmeria.solmeria.controllers;

import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.solmeria.solmeria.view.FontEditText;

public class PINNumericCodeController extends NumericCodeController {
    public PINNumericCodeController(AppCompatActivity activity, View view, int numFields, boolean insertKeyType, @Nullable String type) {
        super(activity, view, numFields, insertKeyType, type);
    }

    @Override
    public void init(AppCompatActivity activity) {
        super.init(activity);
        // Must follow super.init, because the slots are null until init binds the views.
        setEditable(false);
    }

    /**
     * make the numeric code non-editable
     * @param editable: true editable false non-editable
     */
    public void setEditable(final boolean editable) {
        // Skips unbound slots and applies the same three flags to both the code row and the
        // confirm row.
        for (int i = 0; i < codeFields.size(); i++) {
            FontEditText currEditText = codeFields.get(i);
            if (currEditText != null) {
                currEditText.setClickable(editable);
                currEditText.setFocusable(editable);
                currEditText.setFocusableInTouchMode(editable);
            }
        }

        for (int i = 0; i < confirmFields.size(); i++) {
            FontEditText currEditText = confirmFields.get(i);
            if (currEditText != null) {
                currEditText.setClickable(editable);
                currEditText.setFocusable(editable);
                currEditText.setFocusableInTouchMode(editable);
            }
        }
    }

}
