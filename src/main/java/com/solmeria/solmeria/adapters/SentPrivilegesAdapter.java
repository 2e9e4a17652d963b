/*
 * Renders the privileges the user has sent as swipeable rows grouped under first-letter headers,
 * and lets the user open or delete each one from the row's swipe buttons. The adapter keeps its
 * own copy of the privileges in mItems, and getView, getCount and the delete flow all read it by
 * position. reloadItems refills that copy and redraws the list. Modify passes the row position to
 * the owning fragment. Delete asks for confirmation, then sends the delete request behind a
 * progress dialog; on success it drops the privilege from the facade cache and has the fragment
 * refresh. Both actions close any swiped-open row.
 */
package com.solmeria.solmeria.adapters;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TableLayout;

import com.fortysevendeg.swipelistview.SwipeListView;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.enums.GroupTags;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.facade.models.PeripheralGroup;
import com.solmeria.solmeria.facade.models.Privilege;
import com.solmeria.solmeria.facade.models.ResponseObject;
import com.solmeria.solmeria.fragments.SentPrivilegesFragment;
import com.solmeria.solmeria.utilities.CommonUtilities;
import com.solmeria.solmeria.utilities.CustomProgressDialog;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.view.FontButton;
import com.solmeria.solmeria.view.FontTextView;
import com.solmeria.sclaksdk.utilities.AlertUtils;

import java.util.ArrayList;

public class SentPrivilegesAdapter extends ArrayAdapter<Privilege> {
    private static final String TAG = SentPrivilegesAdapter.class.getSimpleName();

    /**
     * Row layout used for items that do not start a new letter section; section starters always
     * use the section layout instead.
     */
    private int layoutId;
    private SentPrivilegesFragment fragment;
    /**
     * Filled by copying the constructor's list into a new ArrayList, so later changes to the
     * caller's list are not seen here; reloadItems is what replaces the contents.
     */
    public ArrayList<Privilege> mItems;
    private AppCompatActivity activity;
    /**
     * When false, every row's delete button is hidden and no delete listener is attached.
     */
    private boolean deleteEnabled;
    /**
     * Shared between the confirm listener, which creates and shows it, and the response callback,
     * which dismisses it.
     */
    private ProgressDialog progressDialog;

    public SentPrivilegesAdapter(Context context, int layoutId, ArrayList<Privilege> mItems, SentPrivilegesFragment fragment, boolean deleteEnabled, AppCompatActivity activity) {
        super(context, layoutId, mItems);
        this.layoutId = layoutId;
        this.fragment = fragment;
        this.mItems = new ArrayList<>();
        this.mItems.addAll(mItems);
        this.deleteEnabled = deleteEnabled;
        this.activity = activity;
    }

    /**
     * Hands the tapped position to the fragment, then closes the swiped-open row so it does not
     * stay open behind the next screen.
     */
    private void selectItem(int position, SwipeListView listView) {
        fragment.selectItemAtIndex(position);

        listView.closeOpenedItems();
    }

    /**
     * Builds a label for what the privilege targets, then asks for confirmation. A group target
     * uses the group name, or the generic group string when the group is missing or its name is
     * empty. A peripheral target uses its presentation name, or the generic lock string when the
     * peripheral is missing. Any other target gives an empty label. The label and the user's full
     * name fill the question text.
     */
    @SuppressLint("StringFormatMatches")
    private void deletePrivilege(final int position, SwipeListView listView) {
        final SCKFacade facade = SCKFacade.getInstance();
        // Captured as a final local when the button is tapped, so the later callbacks act on this
        // object even if mItems is reloaded while the dialog is open.
        final Privilege privilege = mItems.get(position);
        final String userFullName = privilege.getFullName();
        final String targetName;

        if (privilege.isGroupTargetType()) {
            PeripheralGroup peripheralGroup = privilege.peripheralGroup();

            if (peripheralGroup != null && !TextUtils.isEmpty(peripheralGroup.name)) {
                targetName = peripheralGroup.name;
            } else
                targetName = getContext().getString(R.string.peripheral_group);

        } else if (privilege.isPeripheralTargetType()) {
            Peripheral peripheral = privilege.peripheral();

            if (peripheral != null)
                targetName = peripheral.getPresentationName();
            else
                targetName = getContext().getString(R.string.lock);

        } else
            targetName = "";

        // Runs only after the user answers; a false result (declined) does nothing.
        AlertUtils.OnYesClickListener listener = new AlertUtils.OnYesClickListener() {
            @Override
            public void onClick(boolean result) {
                if (result) {
                    // A new dialog is created for each confirmed deletion and kept in the field so
                    // the response callback can dismiss it.
                    progressDialog = CustomProgressDialog.init(activity, getContext().getString(R.string.dialog_updating_message));
                    progressDialog.show();

                    // requestCallback casts the response to ResponseObject and forwards it to
                    // onDeleteResult, so on failure the same object becomes the error passed to
                    // the server-response alert.
                    Privilege.deletePrivilegeCallback(getContext(), privilege, new ResponseCallback() {
                            public void onDeleteResult(boolean success, ResponseObject error) {
                                // Checked first so a dialog that is no longer showing is not
                                // dismissed again.
                                if (progressDialog.isShowing())
                                    progressDialog.dismiss();

                                if (success) {
                                    // The cache entry is removed before the fragment is asked to
                                    // refresh its list.
                                    facade.removePrivilegeFromCache(privilege);
                                    fragment.refreshList();

                                } else {
                                    AlertUtils.sendServerResponseAlert(error, activity.getString(R.string.alert_attention_title), activity);
                                }
                            }

                        @Override
                        public void requestCallback(boolean success, Object response) {
                            onDeleteResult(success, (ResponseObject) response);
                        }
                    });
                }
            }
        };

        // The alert is shown and this method returns at once; everything after confirmation runs
        // later inside the listener.
        AlertUtils.sendYesNoAlert(activity.getString(R.string.alert_attention_title), String.format(getContext().getString(R.string.alert_delete_user_privilege_question), userFullName, targetName), activity, listener);

        // Closes the swiped row right away, while the confirmation dialog is still up.
        listView.closeOpenedItems();
    }

    /**
     * Inflates a new row on each call and does not reuse convertView. A header is shown when the
     * item is first or when the uppercased first character of its user_name differs from the
     * previous item's. The item is last in its section when it is the final item or the next item
     * starts with another letter. Empty names are first replaced by the default name. Example with
     * "anna", "Alex", "Bruno": row 0 gets header "A"; row 1 gets no header and is last in its
     * section; row 2 gets header "B" and is last because it ends the list.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = ((AppCompatActivity) getContext()).getLayoutInflater();

        // Positions beyond mItems get an empty placeholder row instead of a privilege.
        if (position >= mItems.size()) {
            LogHelperApp.w(TAG, "position GT items size");
            return inflater.inflate(R.layout.component_menu_empty, parent, false);
        }

        Privilege privilege = mItems.get(position);
        boolean showSection = false;
        char[] initials = new char[0];
        char[] otherInitials = new char[0];
        boolean lastInSection = true;

        if (position == 0) {
            showSection = true;

            String name = privilege.user_name;
            name = CommonUtilities.setDefaultNameIfEmpty(name, getContext(), false);
            initials = name.toUpperCase().toCharArray();

        } else {
            Privilege previousPrivilege = mItems.get(position - 1);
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

        // The final item skips the lookahead, so lastInSection keeps its true default.
        if (position != mItems.size() - 1) {
            Privilege nextPrivilege = mItems.get(position + 1);
            String name = nextPrivilege.user_name;

            name = CommonUtilities.setDefaultNameIfEmpty(name, getContext(), false);

            otherInitials = name.toUpperCase().toCharArray();

            if (initials[0] == otherInitials[0]) {
                lastInSection = false;
            }
        }

        int idLayoutType = showSection ? R.layout.component_user_list_item_with_section_swipe : layoutId;
        convertView = inflater.inflate(idLayoutType, parent, false);

        if (showSection) {
            String initialLetter = "";

            // Guards the header text so an empty initials array gives an empty header.
            if (initials.length > 0)
                initialLetter = String.valueOf(initials[0]);

            FontTextView initialTextView = (FontTextView) convertView.findViewById(R.id.sectionHeader);
            initialTextView.setText(initialLetter.toUpperCase());
        }

        // Pending and disabled privileges are drawn at half opacity.
        if (privilege.isPending() || privilege.isDisabled()) {
            TableLayout tableLayout = (TableLayout) convertView.findViewById(R.id.userTableLayout);
            tableLayout.setAlpha(0.5f);
        }

        FontTextView nameTextView = (FontTextView) convertView.findViewById(R.id.userLabelTextView);

        String name = privilege.user_name;
        String surname = privilege.user_surname;
        name = CommonUtilities.setDefaultNameIfEmpty(name, getContext(), false);
        surname = CommonUtilities.setDefaultSurnameIfEmpty(surname, false);

        nameTextView.setText(String.format("%s %s", name, surname));

        ImageView userImageView = (ImageView) convertView.findViewById(R.id.iconImageView);

        // A privilege linked to a reservation gets the reservation icon; any other privilege gets
        // an icon chosen from its group tag.
        if (privilege.airbnb_reservation != null)
            userImageView.setImageResource(R.drawable.user_airbnb_small);
        else
            userImageView.setImageDrawable(CommonUtilities.getUserSmallDrawableFromGroupTag(getContext(), privilege.group_tag));

        FontTextView groupTagTextView = (FontTextView) convertView.findViewById(R.id.userGroupImageView).findViewById(R.id.groupTagText);
        View groupTagBackgroundView = convertView.findViewById(R.id.userGroupImageView).findViewById(R.id.groupTagBackground);

        // Administrator, owner and installer tags share the violet border. Guest uses gray text
        // and a gray border. Any other tag leaves the chip text and background as the layout
        // defines them.
        if (privilege.group_tag.equals(GroupTags.Administrator.getValue())) {
            groupTagTextView.setText(R.string.tag_administrator);
            Drawable shape = getContext().getResources().getDrawable(R.drawable.button_circle_border_violet);
            groupTagBackgroundView.setBackground(shape);
        }
        else if (privilege.group_tag.equals(GroupTags.Owner.getValue())) {
            groupTagTextView.setText(R.string.tag_owner);
            Drawable shape = getContext().getResources().getDrawable(R.drawable.button_circle_border_violet);
            groupTagBackgroundView.setBackground(shape);

        } else if (privilege.group_tag.equals(GroupTags.Installer.getValue())) {
            groupTagTextView.setText(R.string.tag_installer);
            Drawable shape = getContext().getResources().getDrawable(R.drawable.button_circle_border_violet);
            groupTagBackgroundView.setBackground(shape);

        } else if (privilege.group_tag.equals(GroupTags.Guest.getValue())) {
            groupTagTextView.setText(R.string.tag_guest);
            groupTagTextView.setTextColor(getContext().getResources().getColor(R.color.medium_gray));
            Drawable shape = getContext().getResources().getDrawable(R.drawable.button_circle_border_gray);
            groupTagBackgroundView.setBackground(shape);
        }

        FontTextView privilegeStatusLabel = (FontTextView) convertView.findViewById(R.id.statusTextView);
        privilegeStatusLabel.setText("");

        // The two lines are exclusive: the section-ending line shows for the last row of a
        // section, and the row separator shows otherwise.
        convertView.findViewById(R.id.bottomContactLine).setVisibility(lastInSection ? View.GONE : View.VISIBLE);
        convertView.findViewById(R.id.lastSectionLine).setVisibility(lastInSection ? View.VISIBLE : View.GONE);

        // The parent must be a SwipeListView; the fresh row is passed to its recycle method with
        // this position before the button listeners are set.
        SwipeListView swipeListView = (SwipeListView) parent;

        swipeListView.recycle(convertView, position);

        FontButton deleteButton = (FontButton) convertView.findViewById(R.id.deleteButton);
        // Both listeners capture the position from this getView call and look the item up in
        // mItems only when tapped.
        if (deleteEnabled) {
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deletePrivilege(position, (SwipeListView) parent);
                }
            });
        }
        else
            deleteButton.setVisibility(View.GONE);

        FontButton viewButton = (FontButton) convertView.findViewById(R.id.modifyButton);
        viewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectItem(position, (SwipeListView) parent);
            }
        });

        return convertView;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    /**
     * Clears and refills the same list object in place, then notifies the list so it redraws.
     */
    public void reloadItems(ArrayList<Privilege> data) {

        mItems.clear();
        mItems.addAll(data);
        notifyDataSetChanged();
    }
}
