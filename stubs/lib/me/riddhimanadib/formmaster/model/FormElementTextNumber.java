/*
 * Stand-in for the FormMaster library (me.riddhimanadib.formmaster), which no registry serves: a row
 * with a field that takes a number, its value the text typed.
 */
package me.riddhimanadib.formmaster.model;

public class FormElementTextNumber extends BaseFormElement<FormElementTextNumber> {

    public static FormElementTextNumber createInstance() {
        return new FormElementTextNumber();
    }
}
