/*
 * Shows a titled single-choice list in a dialog and reports the tapped choice to a listener.
 * create copies the integer option keys and their labels into the fragment. Each row shows the
 * label for its key, with a filled circle when the key equals selectedOption and an outlined one
 * otherwise. Tapping a row stores its key, redraws the list, dismisses the dialog and calls the
 * listener, so setOnOptionsDialogDismissListener must be called before any row can be tapped.
 */
package com.solmeria.solmeria.fragments.installer;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.utilities.CommonUtilities;
import com.solmeria.solmeria.view.FontTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OptionsDialogFragment extends DialogFragment {
    /**
     * A dialog listener which can be used to react to the DialogFragment dismiss.
     */
    public interface OptionsDialogListener {
        /**
         * Receives the key from options for the row that was tapped.
         */
        void onOptionsDialogDismiss(@NonNull Integer optionSelected);
    }
    private ArrayList<Integer> options = new ArrayList<>();
    private HashMap<Integer, String> optionLabels = new HashMap<>();
    private ListView listView;
    private OptionsAdapter adapter;
    private String title;
    private Integer selectedOption;
    private OptionsDialogListener dismissListener;

    /**
     * The options and labels are copied in, so later changes to the caller's list or map do not
     * reach the dialog. List order becomes row order, and a key with no label gives a row whose
     * label text is null.
     */
    public static OptionsDialogFragment create(@NonNull String title, @NonNull List<Integer> options,
                                               @NonNull Map<Integer, String> labels) {

        OptionsDialogFragment fragment = new OptionsDialogFragment();
        fragment.title = title;
        fragment.options.addAll(options);
        fragment.optionLabels.putAll(labels);

        return fragment;
    }

    private class OptionsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return options.size();
        }

        @Override
        public Object getItem(int position) {
            return options.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, so rows carry no id that survives changes to the
            // data.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = getActivity().getLayoutInflater();
            ViewHolder holder;
            View rowView;

            // A recycled row keeps its ViewHolder in its tag, so the three child lookups run only
            // when a new row is inflated.
            if (convertView == null) {

                holder = new ViewHolder();

                rowView = inflater.inflate(R.layout.invitation_language_list_item, parent, false);
                holder.label = (FontTextView) rowView.findViewById(R.id.invitationLanguageText);
                holder.selectButton = (ImageButton) rowView.findViewById(R.id.invitationLanguageButton);
                holder.rowLayout = (RelativeLayout) rowView.findViewById(R.id.mailLanguageRelativeLayout);

                rowView.setTag(holder);

            } else {

                holder = (ViewHolder) convertView.getTag();
                rowView = convertView;

            }

            final ViewHolder finalHolder = holder;
            final Integer optionKey = options.get(position);
            final String optionLabel = optionLabels.get(optionKey);

            holder.label.setText(optionLabel);

            // Keys are compared with equals, because Integer keys outside the small cached range
            // can be different objects with equal values.
            boolean isSelected = (OptionsDialogFragment.this.selectedOption != null) &&
                    OptionsDialogFragment.this.selectedOption.equals(optionKey);



            holder.selectButton.setImageResource((isSelected ? R.drawable.circle_small_violet : R.drawable.circle_stroke_grey));

            // A new listener is set on every bind because recycled rows change position. It
            // captures this row's position and key.
            holder.rowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    finalHolder.selectButton.setEnabled(true);

                    OptionsDialogFragment.this.selectedOption = OptionsDialogFragment.this.options.get(position);

                    finalHolder.selectButton.setImageResource((optionKey.equals(OptionsDialogFragment.this.selectedOption) ? R.drawable.circle_small_violet : R.drawable.circle_stroke_grey));
                    // notifyDataSetChanged rebinds every row, which turns the previously selected
                    // row back to the outlined circle.
                    notifyDataSetChanged();

                    // getDialog() is null when the fragment is not shown as a dialog, and then
                    // dismissing is skipped.
                    if (OptionsDialogFragment.this.getDialog() != null && OptionsDialogFragment.this.getDialog().isShowing()) {
                        OptionsDialogFragment.this.getDialog().dismiss();
                    }

                    dismissListener.onOptionsDialogDismiss(OptionsDialogFragment.this.selectedOption);

                }
            });

            return rowView;
        }

        private class ViewHolder {
            FontTextView label;
            ImageButton selectButton;
            RelativeLayout rowLayout;
        }

    }

    public Integer getOptionSelected() {
        return selectedOption;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.component_choose_mail_language, container, false);
        FontTextView title = (FontTextView) rootView.findViewById(R.id.mailLanguageHeader).findViewById(R.id.sectionTitleTextView);
        title.setText(this.title);

        Dialog dialog = getDialog();
        // requestFeature has to run before the window gets content, and onCreateView runs before
        // that happens.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        listView = (ListView) rootView.findViewById(R.id.mailLanguagesList);
        adapter = new OptionsAdapter();
        listView.setAdapter(adapter);
        CommonUtilities.setListViewHeightBasedOnChildren(listView, adapter);

        return rootView;
    }

    public void setOnOptionsDialogDismissListener(OptionsDialogListener dismissListener) {

        this.dismissListener = dismissListener;

    }

    /**
     * Sets the key to mark as chosen. The matching row shows the filled circle the next time rows
     * are bound, for example when the list is first drawn.
     */
    public void setOptionSelected(@NonNull Integer id) {

        this.selectedOption = id;

    }

}
