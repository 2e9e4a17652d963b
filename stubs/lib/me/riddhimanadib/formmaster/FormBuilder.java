/*
 * Stand-in for the FormMaster library (me.riddhimanadib.formmaster), which no registry serves: shows
 * form elements as rows of a RecyclerView (a title with a switch or a number field) and reports each
 * change the user makes to the listener, after storing it as the element's value.
 */
package me.riddhimanadib.formmaster;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.riddhimanadib.formmaster.listener.OnFormElementValueChangedListener;
import me.riddhimanadib.formmaster.model.BaseFormElement;
import me.riddhimanadib.formmaster.model.FormElementSwitch;

public class FormBuilder {

    private final List<BaseFormElement> elements = new ArrayList<>();
    private final OnFormElementValueChangedListener listener;
    private final RecyclerView.Adapter<RowHolder> adapter = new RecyclerView.Adapter<RowHolder>() {
        @Override
        public int getItemViewType(int position) {
            // Every element that is not a switch gets a number-only text field here, whatever its
            // element class, unlike FormMaster, which picks the row layout by element type.
            return elements.get(position) instanceof FormElementSwitch ? 1 : 0;
        }

        @Override
        public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RowHolder(parent.getContext(), viewType == 1);
        }

        @Override
        public void onBindViewHolder(RowHolder holder, int position) {
            holder.bind(elements.get(position));
        }

        @Override
        public int getItemCount() {
            return elements.size();
        }
    };

    public FormBuilder(Context context, RecyclerView recyclerView, OnFormElementValueChangedListener listener) {
        this.listener = listener;
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
    }

    public void addFormElements(List<BaseFormElement> formElements) {
        elements.addAll(formElements);
        adapter.notifyDataSetChanged();
    }

    private void changed(BaseFormElement element, String value) {
        element.setValue(value);
        if (listener != null) {
            listener.onValueChanged(element);
        }
    }

    private final class RowHolder extends RecyclerView.ViewHolder {

        private final TextView title;
        private final Switch switchView;
        private final EditText editText;
        private BaseFormElement element;

        RowHolder(Context context, boolean isSwitch) {
            super(new LinearLayout(context));
            LinearLayout row = (LinearLayout) itemView;
            row.setOrientation(LinearLayout.VERTICAL);
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            title = new TextView(context);
            row.addView(title);
            if (isSwitch) {
                switchView = new Switch(context);
                editText = null;
                row.addView(switchView);
                switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                        if (element != null) {
                            FormElementSwitch s = (FormElementSwitch) element;
                            String value = isChecked ? s.getPositiveText() : s.getNegativeText();
                            button.setText(value);
                            changed(element, value);
                        }
                    }
                });
            } else {
                switchView = null;
                editText = new EditText(context);
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                row.addView(editText);
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (element != null) {
                            changed(element, s.toString());
                        }
                    }
                });
            }
        }

        /** Shows an element; its listeners stay quiet until it is shown, so binding reports nothing. */
        void bind(BaseFormElement formElement) {
            element = null;
            title.setText(formElement.getTitle());
            if (switchView != null) {
                FormElementSwitch s = (FormElementSwitch) formElement;
                switchView.setChecked(s.getPositiveText() != null && s.getPositiveText().equals(s.getValue()));
                switchView.setText(switchView.isChecked() ? s.getPositiveText() : s.getNegativeText());
            } else {
                editText.setHint(formElement.getHint());
                editText.setText(formElement.getValue());
            }
            element = formElement;
        }
    }
}
