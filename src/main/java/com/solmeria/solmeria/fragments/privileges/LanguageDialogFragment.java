/*
 * Shows a dialog listing the language codes in AC.languages and marks the one equal to
 * AC.invitationLanguage. Tapping a row stores that code in AC.invitationLanguage, redraws the
 * marks, closes the dialog if it is showing and calls the listener. Both the list and the choice
 * live on AC, not in the dialog, so the caller reads the result from there. The listener must be
 * set before any row is tapped.
 */
package com.solmeria.solmeria.fragments.privileges;

import android.os.Bundle;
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
import com.solmeria.solmeria.controllers.PrivilegeActivationController;
import com.solmeria.solmeria.utilities.CommonUtilities;
import com.solmeria.solmeria.view.FontTextView;

import java.util.Locale;

public class LanguageDialogFragment extends DialogFragment {
    private ListView languageListView;
    private InviteLanguagesAdapter languagesAdapter;
    /**
     * Obtained from PrivilegeActivationController.getInstance(); the adapter reads languages and
     * reads and writes invitationLanguage on it.
     */
    public PrivilegeActivationController AC = PrivilegeActivationController.getInstance();
    /**
     * Called after every selection without a null check, so setOnLanguageDialogDismissListener
     * must be called before the user picks a row.
     */
    private LanguageDialogListener dismissListener;

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View rootView = layoutInflater.inflate(R.layout.component_choose_mail_language, viewGroup, false);
        ((FontTextView) rootView.findViewById(R.id.mailLanguageHeader).findViewById(R.id.sectionTitleTextView)).setText(getString(R.string.invite_language).toUpperCase());
        // Window features must be requested before the dialog's content is installed, which for a
        // DialogFragment happens after onCreateView returns.
        this.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.languageListView = rootView.findViewById(R.id.mailLanguagesList);
        this.languagesAdapter = new InviteLanguagesAdapter();
        this.languageListView.setAdapter(this.languagesAdapter);
        // Sizes the list to the combined height of its rows, computed once from the adapter when
        // the view is created.
        CommonUtilities.setListViewHeightBasedOnChildren(this.languageListView, this.languagesAdapter);
        return rootView;
    }

    public void setOnLanguageDialogDismissListener(LanguageDialogListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    public interface LanguageDialogListener {
        void onLanguageDialogDismiss();
    }

    /**
     * Positions map one-to-one onto AC.languages, and the item id is simply the position.
     */
    private class InviteLanguagesAdapter extends BaseAdapter {
         @Override
        public int getCount() {
            return AC.languages.size();
        }

        @Override
        public Object getItem(int position) {
            return AC.languages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater layoutInflater = getActivity().getLayoutInflater();
            InvitationLanguageViewHolder invitationLanguageViewHolder;
            // A recycled row already carries its holder in its tag, so views are looked up only
            // for newly inflated rows.
            if (convertView == null) {
                invitationLanguageViewHolder = new InvitationLanguageViewHolder();
                convertView = layoutInflater.inflate(R.layout.invitation_language_list_item, parent, false);
                invitationLanguageViewHolder.languageText = convertView.findViewById(R.id.invitationLanguageText);
                invitationLanguageViewHolder.selectButton = convertView.findViewById(R.id.invitationLanguageButton);
                invitationLanguageViewHolder.container = convertView.findViewById(R.id.mailLanguageRelativeLayout);
                convertView.setTag(invitationLanguageViewHolder);
            } else {
                invitationLanguageViewHolder = (InvitationLanguageViewHolder) convertView.getTag();
            }
            // Each code is turned into a language name in the device locale, for example "en"
            // shows as "English" on an English device.
            invitationLanguageViewHolder.languageText.setText(new Locale(AC.languages.get(position)).getDisplayLanguage());
            // A filled circle marks the selected code and an outline marks the rest; equals is
            // called on the list entry, so a null invitationLanguage marks none.
            invitationLanguageViewHolder.selectButton.setImageResource(AC.languages.get(position).equals(AC.invitationLanguage) ? R.drawable.circle_small_violet : R.drawable.circle_stroke_grey);

            // A final copy is needed so the anonymous click listener can capture the holder.
            final InvitationLanguageViewHolder clickHolder = invitationLanguageViewHolder;
            invitationLanguageViewHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickHolder.selectButton.setEnabled(true);
                    AC.invitationLanguage = AC.languages.get(position);
                    // Redraws every row so the filled circle moves to the new choice before the
                    // dialog closes.
                    InviteLanguagesAdapter.this.notifyDataSetChanged();
                    // Dismisses only a dialog that exists and is showing; the listener below is
                    // called either way.
                    if (LanguageDialogFragment.this.getDialog() != null && LanguageDialogFragment.this.getDialog().isShowing()) {
                        LanguageDialogFragment.this.getDialog().dismiss();
                    }
                    LanguageDialogFragment.this.dismissListener.onLanguageDialogDismiss();
                }
            });

            return convertView;
        }

        public class InvitationLanguageViewHolder {
            FontTextView languageText;
            ImageButton selectButton;
            RelativeLayout container;
        }
    }
}
