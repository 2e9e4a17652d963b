/*
 * Renders a user list split into sections by the first letter of each upper-cased name, with a
 * default name used when one is empty. For each position, getView compares the current first
 * character with the previous and next entries. A different previous letter selects the layout
 * carrying a section header, and a different next letter shows the closing section line instead of
 * the in-section divider. Each call inflates a fresh view and ignores convertView. Rows are then
 * filled with name and surname, an icon for the group tag, and a badge text and border per group.
 */
package com.solmeria.solmeria.fragments.accessories.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.adapters.SentPrivilegesAdapter;
import com.solmeria.solmeria.enums.GroupTags;
import com.solmeria.solmeria.facade.models.Privilege;
import com.solmeria.solmeria.utilities.CommonUtilities;
import com.solmeria.solmeria.view.FontTextView;

import java.util.ArrayList;

public class ActiveUsersAdapter extends ArrayAdapter<Privilege> {

    private static final String TAG = SentPrivilegesAdapter.class.getSimpleName();

    /**
     * getView indexes into this copy, not the list held by ArrayAdapter, so later changes to
     * either list are not mirrored in the other.
     */
    public ArrayList<Privilege> activePrivileges;

    /**
     * Layout for rows that continue a section; rows that start one use the header layout instead.
     */
    private int layoutResource;

    public ActiveUsersAdapter(Context context, int layoutResource, ArrayList<Privilege> userPrivileges) {

        super(context, layoutResource, userPrivileges);

        this.layoutResource = layoutResource;

        activePrivileges = new ArrayList<>();
        activePrivileges.addAll(userPrivileges);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        char[] curPrivilegeLabel = null;
        char[] prevPrivilegeLabel = null;
        View customView;

        LayoutInflater inflater = ((AppCompatActivity) getContext()).getLayoutInflater();

        // Positions beyond the copied list get an empty placeholder row instead of throwing.
        if (position >= activePrivileges.size()) {
            customView = inflater.inflate(R.layout.component_menu_empty, parent, false);
            return customView;
        }


        final Privilege curPrivilege = activePrivileges.get(position);

        boolean needSection = true;

        // Letters are compared after upper-casing the name or its default. The resulting label
        // must be non-empty for index 0.
        if (position == 0) {
            curPrivilegeLabel = CommonUtilities.setDefaultNameIfEmpty(curPrivilege.user_name, getContext(), false).toUpperCase().toCharArray();
        } else {
            String prevPrivilegeName = CommonUtilities.setDefaultNameIfEmpty(activePrivileges.get(position - 1).user_name, getContext(), false).toUpperCase();
            prevPrivilegeLabel = prevPrivilegeName.toCharArray();
            curPrivilegeLabel = CommonUtilities.setDefaultNameIfEmpty(curPrivilege.user_name, getContext(), false).toUpperCase().toCharArray();

            // Example: "anna" and "Alex" both upper-case to a leading 'A', so the second of them
            // gets no header.
            if (curPrivilegeLabel[0] == prevPrivilegeLabel[0])
                needSection = false;
        }

        boolean needSectionBottom = true;

        // The last row always closes its section, since there is no next name to compare.
        if (position == activePrivileges.size() - 1)
            needSectionBottom = true;
        else {
            String nextPrivilegeName = CommonUtilities.setDefaultNameIfEmpty(activePrivileges.get(position + 1).user_name, getContext(), false).toUpperCase();
            char[] nextPrivilegeLabel = nextPrivilegeName.toCharArray();

            // Reading index 0 here needs the current label to be non-empty at every position, not
            // only at 0.
            if (curPrivilegeLabel[0] == nextPrivilegeLabel[0])
                needSectionBottom = false;
        }

        // the first row of a section uses the layout with the section header
        int layoutId = needSection ? R.layout.component_user_list_item_with_section_swipe2 : layoutResource;

        customView = inflater.inflate(layoutId, parent, false);

        if (needSection) {
            FontTextView labelSectionTextView = (FontTextView) customView.findViewById(R.id.sectionHeader);
            labelSectionTextView.setText(((curPrivilegeLabel.length > 0) ? String.valueOf(curPrivilegeLabel[0]) : "").toUpperCase());
        }

        FontTextView labelTextView = (FontTextView) customView.findViewById(R.id.userLabelTextView);
        // String.format prints a null user_surname as the text "null".
        labelTextView.setText(String.format("%s %s", CommonUtilities.setDefaultNameIfEmpty(curPrivilege.user_name, getContext(), false), curPrivilege.user_surname));

        ImageView userImageView = (ImageView) customView.findViewById(R.id.iconImageView);
        userImageView.setImageDrawable(CommonUtilities.getUserSmallDrawableFromGroupTag(getContext(), curPrivilege.group_tag));

        // Both badge views live inside the included userGroupImageView layout, so they are looked
        // up through it.
        View userGroupImageView = customView.findViewById(R.id.userGroupImageView).findViewById(R.id.groupTagBackground);
        FontTextView userGroupTextView = (FontTextView) customView.findViewById(R.id.userGroupImageView).findViewById(R.id.groupTagText);

        Drawable border;

        // apply group supported for the current user...
        if (curPrivilege.group_tag.equals(GroupTags.Administrator.getValue())) {
            userGroupTextView.setText(R.string.tag_administrator);
            border = getContext().getResources().getDrawable(R.drawable.button_circle_border_violet);
            userGroupImageView.setBackground(border);

        } else if (curPrivilege.group_tag.equals(GroupTags.Owner.getValue())) {
            userGroupTextView.setText(R.string.tag_owner);
            border = getContext().getResources().getDrawable(R.drawable.button_circle_border_violet);
            userGroupImageView.setBackground(border);

        } else if (curPrivilege.group_tag.equals(GroupTags.Installer.getValue())) {
            userGroupTextView.setText(R.string.tag_installer);
            border = getContext().getResources().getDrawable(R.drawable.button_circle_border_violet);
            userGroupImageView.setBackground(border);
        } else if (curPrivilege.group_tag.equals(GroupTags.Guest.getValue())) {
            userGroupTextView.setText(R.string.tag_guest);
            userGroupTextView.setTextColor(getContext().getResources().getColor(R.color.medium_gray));
            border = getContext().getResources().getDrawable(R.drawable.button_circle_border_gray);
            userGroupImageView.setBackground(border);
        }
        // Exactly one of the two lines is shown: the divider when the next row shares the letter,
        // otherwise the closing line.
        customView.findViewById(R.id.bottomContactLine).setVisibility(needSectionBottom ? View.GONE : View.VISIBLE);
        customView.findViewById(R.id.lastSectionLine).setVisibility(needSectionBottom ? View.VISIBLE : View.GONE);

        return customView;
    }

}
