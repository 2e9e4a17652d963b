/*
 * Lists guest privileges under first-letter section headers, each row showing the guest's name and
 * either the date of the last access or a "none" text. Items live in the ArrayAdapter's own
 * storage, start empty and are replaced by setItems. getView compares each item with its
 * neighbours to place headers and section-ending lines, then fills the name, last-access text and
 * arrow opacity.
 */
package com.solmeria.solmeria.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.facade.models.Privilege;
import com.solmeria.solmeria.utilities.CommonUtilities;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.utilities.SCKDateUtils;
import com.solmeria.solmeria.view.FontTextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UserAccessGuestAdapter extends ArrayAdapter<Privilege> {
    private static final String TAG = UserAccessGuestAdapter.class.getSimpleName();

    private int layoutId;

    public UserAccessGuestAdapter(Context context, int layoutId) {
        super(context, layoutId, new ArrayList<>());
        this.layoutId = layoutId;
    }

    @NonNull
    @Override
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
        LayoutInflater inflater = ((AppCompatActivity) getContext()).getLayoutInflater();

        // Positions beyond the stored items get an empty placeholder row.
        if (position >= getCount()) {
            LogHelperApp.w(TAG, "position GT items size");
            return  inflater.inflate(R.layout.component_menu_empty, parent, false);
        }

        Privilege privilege = getItem(position);
        boolean showSection = false;
        char[] initials = new char[0];
        char[] otherInitials;
        boolean lastInSection = true;

        if (position == 0) {
            showSection = true;

            String name = privilege.user_name;
            name = CommonUtilities.setDefaultNameIfEmpty(name, getContext(), false);
            initials = name.toUpperCase().toCharArray();

        } else {
            Privilege previousPrivilege = getItem(position - 1);
            String name = previousPrivilege.user_name;

            name = CommonUtilities.setDefaultNameIfEmpty(name, getContext(), false);
            otherInitials = name.toUpperCase().toCharArray();

            String currentName = privilege.user_name;

            currentName = CommonUtilities.setDefaultNameIfEmpty(currentName, getContext(), false);
            initials = currentName.toUpperCase().toCharArray();

            if (initials[0] != otherInitials[0]) {
                showSection = true;
            }
        }

        // The final item skips the lookahead, so lastInSection stays true.
        if (position != getCount() - 1) {
            Privilege nextPrivilege = getItem(position + 1);
            String name = nextPrivilege.user_name;

            name = CommonUtilities.setDefaultNameIfEmpty(name, getContext(), false);
            otherInitials = name.toUpperCase().toCharArray();

            if (initials[0] == otherInitials[0]) {
                lastInSection = false;
            }
        }

        // Header rows use the section layout, and all other rows use layoutId.
        int idLayoutType = showSection ? R.layout.component_user_access_item_with_section : layoutId;
        convertView = inflater.inflate(idLayoutType, parent, false);

        if (showSection) {
            String initialLetter = "";

            if (initials.length > 0)
                initialLetter = String.valueOf(initials[0]);

            FontTextView initialTextView = convertView.findViewById(R.id.sectionHeader);
            initialTextView.setText(initialLetter.toUpperCase());
        }

        // The separator shows inside a section, and the section-ending line shows on the section's
        // last row.
        convertView.findViewById(R.id.bottomContactLine).setVisibility(lastInSection ? View.GONE : View.VISIBLE);
        convertView.findViewById(R.id.lastSectionLine).setVisibility(lastInSection ? View.VISIBLE : View.GONE);

        FontTextView textViewName = convertView.findViewById(R.id.userAccessNameTextView);
        // Only the first name is defaulted when empty; the surname is formatted as stored.
        String name = CommonUtilities.setDefaultNameIfEmpty(privilege.user_name, getContext(), false);
        textViewName.setText(String.format("%s %s", name, privilege.user_surname));

        FontTextView descriptionTextView = convertView.findViewById(R.id.userAccessDescriptionTextView);
        // When no date comes back, the row shows the "none" text in gray instead of a formatted
        // date in violet.
        Date date = SCKDateUtils.getDate(privilege.last_usage_time);

        Resources resources;
        int colorId;
        if (date != null) {
            descriptionTextView.setText(String.format("%s %s", getContext().getString(R.string.last_access), DateFormat.getDateInstance().format(date)));
            resources = getContext().getResources();
            colorId = R.color.violet;
        } else {
            descriptionTextView.setText(R.string.last_access_none);
            resources = getContext().getResources();
            colorId = R.color.medium_gray;
        }
        descriptionTextView.setTextColor(resources.getColor(colorId));

        ImageView arrowImageView = convertView.findViewById(R.id.userAccessArrowImageView);

        // Gives the arrow full opacity (0.7 + 0.3 = 1.0) when there is a last access, and 0.3 when
        // there is none.
        float alpha = 0f;

        if (date != null)
            alpha = 0.7f;

        arrowImageView.setAlpha(alpha + 0.3f);

        return convertView;
    }

    /**
     * Replaces the stored items and notifies the list so it redraws.
     */
    public void setItems(List<Privilege> guestPrivilegeList) {
        clear();
        addAll(guestPrivilegeList);
        notifyDataSetChanged();
    }
}
