/*
 * Stand-in for the FormMaster library (me.riddhimanadib.formmaster), which no registry serves: told
 * when the user changes the value of a form element.
 */
package me.riddhimanadib.formmaster.listener;

import me.riddhimanadib.formmaster.model.BaseFormElement;

public interface OnFormElementValueChangedListener {

    void onValueChanged(BaseFormElement formElement);
}
