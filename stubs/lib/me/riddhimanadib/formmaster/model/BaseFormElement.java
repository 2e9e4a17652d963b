/*
 * Stand-in for the FormMaster library (me.riddhimanadib.formmaster), which no registry serves: one
 * row of a form, with the tag that tells rows apart, its title, hint and value as text. The setters
 * hand back the element itself, typed as its own class, so they chain.
 */
package me.riddhimanadib.formmaster.model;

public class BaseFormElement<T extends BaseFormElement<T>> {

    private int tag;
    private String title;
    private String hint;
    private String value;

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }

    public int getTag() {
        return tag;
    }

    public T setTag(int tag) {
        this.tag = tag;
        return self();
    }

    public String getTitle() {
        return title;
    }

    public T setTitle(String title) {
        this.title = title;
        return self();
    }

    public String getHint() {
        return hint;
    }

    public T setHint(String hint) {
        this.hint = hint;
        return self();
    }

    public String getValue() {
        return value;
    }

    public T setValue(String value) {
        this.value = value;
        return self();
    }
}
