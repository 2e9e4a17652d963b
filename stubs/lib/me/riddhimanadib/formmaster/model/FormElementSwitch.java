/*
 * Stand-in for the FormMaster library (me.riddhimanadib.formmaster), which no registry serves: a row
 * with a switch, whose value is its positive text when on and its negative text when off.
 */
package me.riddhimanadib.formmaster.model;

public class FormElementSwitch extends BaseFormElement<FormElementSwitch> {

    private String positiveText;
    private String negativeText;

    public static FormElementSwitch createInstance() {
        return new FormElementSwitch();
    }

    public FormElementSwitch setSwitchTexts(String positiveText, String negativeText) {
        this.positiveText = positiveText;
        this.negativeText = negativeText;
        return this;
    }

    public String getPositiveText() {
        return positiveText;
    }

    public String getNegativeText() {
        return negativeText;
    }
}
