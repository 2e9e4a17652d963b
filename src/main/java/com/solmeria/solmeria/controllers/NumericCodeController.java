/*
 * Drives a row of numeric entry fields, plus an optional row of confirm fields, that it finds in a
 * view by resource names such as code1EditText and confirmButton1EditText. The constructor sizes
 * both lists with null slots. init must run before most other methods, because it binds the views,
 * sets their tags and attaches the listeners. Typing into a field fires the text watcher, which
 * moves focus to the next field and reports gotCode or invalidCode to every registered listener.
 * Delete on an empty field steps focus back, or reports deletePressedOnFirstPart at the first
 * field. currIndex is shared state: the focus listener writes it, and the key listener and text
 * watcher read it.
 */
package com.solmeria.solmeria.controllers;

import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.utilities.CommonUtilities;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.view.FontEditText;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class NumericCodeController {
    private final static String TAG = "NumericCodeController";
    /**
     * One slot per code field, null until init finds its view; a field's position here matches the
     * tag init gives it.
     */
    List<FontEditText> codeFields = new ArrayList<>();
    /**
     * Sized to the length of keyType, so it stays empty unless the constructor was asked to insert
     * a key type.
     */
    List<FontEditText> confirmFields = new ArrayList<>();
    /**
     * Index of the code field that last gained focus; the key listener and text watcher act on the
     * field at this index, not on the view they are handed.
     */
    int currIndex = 0;

    private AppCompatActivity activity;

    private View view;

    /**
     * Characters per field, used by the length filter, the completeness check and the slicing in
     * insertCode; 4 fields of 1 character give a 4-character code.
     */
    private int maxChars = 1;
    private int numFields = 4;
    /**
     * Stays empty unless the constructor sets it to a single character, which also sets the number
     * of confirm fields.
     */
    private String keyType = "";
    private String code;
    private boolean arePasswordFields = false;
    private boolean changeColorOnEdit = true;
    /**
     * While true, focus gains do not change currIndex.
     */
    private boolean changingInputType = false;
    private boolean toggleKeyboardAfterEdit;
    private boolean toggleKeyboardOnLoad;
    /**
     * A copy-on-write list lets a listener add or remove listeners during a notification loop
     * without a ConcurrentModificationException.
     */
    private List<CodeChangeListener> listeners = new CopyOnWriteArrayList<>();

    public interface CodeChangeListener {
        void invalidCode();

        void gotCode(String code);

        void deletePressedOnFirstPart();

        void gotFocus();
    }

    public NumericCodeController(AppCompatActivity activity, View view, int numFields) {
        // Passes no key type, so this controller has no confirm fields.
        this(activity, view, numFields, false, null);
    }

    public NumericCodeController(AppCompatActivity activity, View view, int numFields, boolean insertKeyType, @Nullable String type) {
        this.view = view;
        this.activity = activity;
        this.numFields = numFields;
        // Null placeholders let init call set(i, ...) for every index below numFields.
        int i = 0;
        while (i < this.numFields) {
            codeFields.add(null);
            i++;
        }
        if (insertKeyType) {
            // Example: a null type, or one that matches neither handle type, gives "A"; a match
            // with either handle type gives "*".
            if (type == null || (!type.equals(Peripheral.getHandleType()) && !type.equals(Peripheral.getHandleKeybType()))) {
                keyType = "A";
            } else {
                keyType = "*";
            }
        }

        i = 0;
        while (i < keyType.length()) {
            confirmFields.add(null);
            i++;
        }
    }

    public void addListener(CodeChangeListener listener) {
        listeners.add(listener);
    }

    /**
     * Uses the violet border when the field is complete and the plain border otherwise; does
     * nothing when color changes are turned off.
     */
    public void changeEditTextDrawable(FontEditText editText, boolean complete) {
        if (isChangeColorOnEdit())
            if (complete) {
                editText.setBackground(activity.getResources().getDrawable(R.drawable.border_violet_edit_text));
            } else {
                editText.setBackground(activity.getResources().getDrawable(R.drawable.border_edit_text));
            }
    }

    /**
     * Skips unbound slots, so it is usable before init; each cleared code field also fires the
     * text watcher, and listeners then receive invalidCode.
     */
    public void clearCode() {
        for (int i = 0; i < codeFields.size(); i++) {
            FontEditText currEditText = codeFields.get(i);
            if (currEditText != null) {
                currEditText.getText().clear();
                currEditText.setBackground(activity.getResources().getDrawable(R.drawable.border_edit_text));
                currEditText.clearFocus();
            }
        }

        for (int i = 0; i < confirmFields.size(); i++) {
            FontEditText currEditText = confirmFields.get(i);
            if (currEditText != null) {
                currEditText.getText().clear();
                currEditText.setBackground(activity.getResources().getDrawable(R.drawable.border_edit_text));
                currEditText.clearFocus();
            }
        }
    }

    /**
     * Has no null checks, so every slot must have been bound by init.
     */
    public void clearFocus() {
        for (int i = 0; i < codeFields.size(); i++) {
            FontEditText currEditText = codeFields.get(i);
            currEditText.clearFocus();
        }

        for (int i = 0; i < confirmFields.size(); i++) {
            FontEditText currEditText = confirmFields.get(i);
            currEditText.clearFocus();
        }
    }

    public String getCode() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < codeFields.size(); i++) {
            sb.append(codeFields.get(i).getText().toString());
        }

        // Returns "" unless every field holds exactly maxChars characters; fields "1","2","","4"
        // give "". The result is also stored in code.
        code = isValidCode() ? sb.toString() : "";
        return code;
    }

    public int getCurrIndex() {
        return currIndex;
    }

    public FontEditText getLastEditText() {
        return codeFields.get(codeFields.size() - 1);
    }

    public int getMaxChars() {
        return maxChars;
    }

    public boolean getToggleKeyboardAfterEdit() {
        return toggleKeyboardAfterEdit;
    }

    /**
     * The activity argument is used only to show the keyboard; view ids are resolved through the
     * activity given to the constructor. With no view, every slot stays null.
     */
    public void init(AppCompatActivity activity) {
        if (view == null) return;

        InputFilter[] filterArray = new InputFilter[1];
        // One length filter instance is shared by every code and confirm field.
        filterArray[0] = new InputFilter.LengthFilter(maxChars);

        if(toggleKeyboardOnLoad) {
            CommonUtilities.showKeyBoard(activity);
        }

        for (int i = 0; i < numFields; i++) {
            int idEditText = this.activity.getResources().getIdentifier(String.format(Locale.getDefault(), "code%dEditText", i + 1), "id", this.activity.getPackageName());
            FontEditText currEditText = (FontEditText) view.findViewById(idEditText);

            if (currEditText != null) {
                currEditText.setInputType(arePasswordFields ? InputType.TYPE_NULL : InputType.TYPE_CLASS_NUMBER);
                // The focus listener parses this tag back into currIndex, so the tag must equal
                // the list index.
                currEditText.setTag(i);
                currEditText.setFilters(filterArray);
                // A count raised by setNumFields gets its slots here, only for views that exist.
                while (codeFields.size() <= i) {
                    codeFields.add(null);
                }
                codeFields.set(i, currEditText);
                attachListeners(currEditText);
            }
        }

        // Confirm fields get no tag and none of the code-field listeners; tapping one only reports
        // gotFocus, and their text never reaches notifyCodeChanged.
        for (int i = 0; i < confirmFields.size(); i++) {
            int idConfirmEditText = this.activity.getResources().getIdentifier(String.format(Locale.getDefault(), "confirmButton%dEditText", i + 1), "id", this.activity.getPackageName());
            FontEditText confirmFontEditText = (FontEditText) view.findViewById(idConfirmEditText);

            if (confirmFontEditText != null) {
                confirmFontEditText.setInputType(InputType.TYPE_NULL);
                confirmFontEditText.setFilters(filterArray);
                confirmFields.set(i, confirmFontEditText);
                //make the edittext intercept the click
                confirmFontEditText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        for (CodeChangeListener listener : listeners) {
                            listener.gotFocus();
                        }
                    }
                });
            }
        }
    }

    /**
     * Slices the code by maxChars per field: with maxChars 1 and "1234", field 2 gets substring(2,
     * 3), which is "3". In password mode each field shows a bullet instead, so the code must still
     * be at least maxChars times the field count long.
     */
    public void insertCode(@Nullable String code) {
        if (TextUtils.isEmpty(code)) {
            LogHelperApp.e(TAG, "code in NULL or empty");
            return;
        }

        for (int i = 0; i < codeFields.size(); i++) {
            codeFields.get(i).setText(arePasswordFields ? "\u2022" : code.substring(maxChars * i, maxChars * (i + 1)));
        }
        if (codeFields.size() > 0)
            codeFields.get(codeFields.size() - 1).clearFocus();

        for (int i = 0; i < confirmFields.size(); i++) {
            // Confirm fields take their slice from keyType, not from the given code.
            confirmFields.get(i).setText(arePasswordFields ? "\u2022" : keyType.substring(maxChars * i, maxChars * (i + 1)));
        }
        if (confirmFields.size() > 0)
            confirmFields.get(confirmFields.size() - 1).clearFocus();

    }

    public boolean isChangeColorOnEdit() {
        return changeColorOnEdit;
    }

    public boolean isHidden() {
        return arePasswordFields;
    }

    /**
     * True for an empty list; otherwise true only when each field holds exactly maxChars
     * characters.
     */
    public boolean isValidCode() {
        for (int i = 0; i < codeFields.size(); i++) {
            if (codeFields.get(i).getText().toString().length() != maxChars)
                return false;
        }
        return true;
    }

    public void removeListener(CodeChangeListener listener) {
        listeners.remove(listener);
    }

    public void setArePasswordFields(boolean passwordFields) {
        // With no view, the flag is left unchanged as well.
        if (view == null) return;

        this.arePasswordFields = passwordFields;
        for (int i = 0; i < codeFields.size(); i++) {
            int idEditText = activity.getResources().getIdentifier(String.format(Locale.getDefault(), "code%dEditText", i + 1), "id", activity.getPackageName());
            FontEditText currEditText = (FontEditText) view.findViewById(idEditText);

            if (currEditText != null) {
                if (arePasswordFields) {
                    // This replaces the TYPE_NULL that init sets for password mode with a numeric
                    // password type.
                    currEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                } else {
                    currEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
                }

                codeFields.set(i, currEditText);
            }
        }

        for (int i = 0; i < confirmFields.size(); i++) {
            int idConfirmEditText = activity.getResources().getIdentifier(String.format(Locale.getDefault(), "confirmButton%dEditText", i + 1), "id", activity.getPackageName());
            FontEditText confirmFontEditText = (FontEditText) view.findViewById(idConfirmEditText);

            if (confirmFontEditText != null) {
                if (arePasswordFields) {
                    confirmFontEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                } else {
                    confirmFontEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
                }
            }
        }
    }

    public void setChangeColorOnEdit(boolean change) {
        changeColorOnEdit = change;
    }

    /**
     * Wrap calls that change input types with true and then false, so the focus events they cause
     * leave currIndex alone.
     */
    public void setChangingIntputType(boolean changingIntputType) {
        this.changingInputType = changingIntputType;
    }

    public void setFocusOnFirstPart() {
        codeFields.get(0).requestFocus();
    }

    public void setFocusOnLastPart() {
        codeFields.get(codeFields.size() - 1).requestFocus();
    }

    /**
     * Takes effect only if called before init, which builds the length filter from this value.
     */
    public void setMaxChars(int maxChars) {
        this.maxChars = maxChars;
    }

    /**
     * Takes effect only if called before init, whose loop and id lookups read this count.
     */
    public void setNumFields(int numFields) {
        this.numFields = numFields;
    }

    public void setToggleKeyboardAfterEdit(boolean toggleKeyboardAfterEdit) {
        this.toggleKeyboardAfterEdit = toggleKeyboardAfterEdit;
    }

    public void setToggleKeyboardOnLoad(boolean toggleKeyboardOnLoad) {
        this.toggleKeyboardOnLoad = toggleKeyboardOnLoad;
    }

    // private listeners and methods
    private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // A focus loss, or any focus event while input types are being changed, is ignored.
            if (!changingInputType && hasFocus) {
                currIndex = Integer.valueOf(v.getTag().toString());
                moveCursorToEnd(codeFields.get(currIndex));
            }
        }
    };

    /**
     * Consumes only a key-down delete on an empty current field; a delete in a field that has text
     * returns false, so the normal deletion runs.
     */
    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean isDeletePressed = keyCode == KeyEvent.KEYCODE_DEL;
            boolean isKeyDown = event.getAction() == KeyEvent.ACTION_DOWN;
            boolean emptyText = codeFields.get(currIndex).getText().toString().isEmpty();
            if (isDeletePressed && isKeyDown && emptyText) {
                onDeletePressed();
                return true;
            } else {
                return false;
            }
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            for (CodeChangeListener listener : listeners) {
                listener.gotFocus();
            }
        }
    };

    /**
     * At index 0 every listener is told; otherwise focus moves to the previous field, and the
     * focus listener then lowers currIndex.
     */
    private void onDeletePressed() {
        if (currIndex == 0)
            for (CodeChangeListener listener : listeners)
                listener.deletePressedOnFirstPart();
        else {
            FontEditText previousEditText = codeFields.get(currIndex - 1);
            previousEditText.requestFocus();
            moveCursorToEnd(previousEditText);
        }
    }

    private void moveCursorToEnd(FontEditText editText) {
        editText.setSelection(editText.getText().length());
    }

    /**
     * Validity is checked once, but getCode rebuilds the string for each listener.
     */
    private void notifyCodeChanged() {
        boolean validCode = isValidCode();
        for (CodeChangeListener listener : listeners) {
            if (validCode) {
                listener.gotCode(getCode());
            } else {
                listener.invalidCode();
            }
        }
    }

    private void attachListeners(FontEditText editText) {
        editText.setOnFocusChangeListener(focusChangeListener);
        editText.setOnClickListener(clickListener);
        editText.setOnKeyListener(keyListener);
        editText.addTextChangedListener(textWatcher);
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The changed text is assumed to belong to the focused field, so text set on another
            // field updates the border of the field at currIndex.
            FontEditText currEditText = codeFields.get(currIndex);

            // change drawable according to text size
            changeEditTextDrawable(currEditText, s.length() == maxChars);
            if (s.length() == maxChars) {
                // Requesting focus on the next field fires the focus listener, which advances
                // currIndex before the next keystroke.
                if (currIndex < codeFields.size() - 1) {
                    codeFields.get(currIndex + 1).requestFocus();
                } else {
                    // Only a complete last field can hide the keyboard, and only when
                    // toggleKeyboardAfterEdit is set.
                    if(toggleKeyboardAfterEdit) {
                        CommonUtilities.hideKeyBoard(activity);
                        clearFocus();
                    }
                }
            }

            // Runs on every change, including deletions, so listeners see invalidCode as soon as
            // any field is short.
            notifyCodeChanged();
        }
    };

}
