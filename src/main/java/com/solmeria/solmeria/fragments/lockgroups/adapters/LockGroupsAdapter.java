/*
 * Binds peripheral groups to swipeable list rows, each showing the group name and a delete button.
 * Delete first asks for confirmation and shows a progress dialog. It then calls
 * PeripheralGroup.deletePeripheralGroupCallback with the group id as text. On success, dismissing
 * the result alert triggers LockGroupsFragment.onLockGroupUpdatedCallback, so the list reloads
 * from the server. The adapter never removes the item from its own list; the change shows only
 * through that reload.
 */
package com.solmeria.solmeria.fragments.lockgroups.adapters;

import android.app.ProgressDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fortysevendeg.swipelistview.SwipeListView;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.facade.models.PeripheralGroup;
import com.solmeria.solmeria.fragments.lockgroups.LockGroupsFragment;
import com.solmeria.solmeria.utilities.CustomProgressDialog;
import com.solmeria.solmeria.view.FontButton;
import com.solmeria.solmeria.view.FontTextView;
import com.solmeria.sclaksdk.utilities.AlertUtils;

import java.util.ArrayList;

public class LockGroupsAdapter extends ArrayAdapter<PeripheralGroup> {

    /**
     * Used for inflating rows, reading strings and hosting every dialog and alert the delete flow
     * opens.
     */
    private final AppCompatActivity activity;
    private final int layoutResId;

    public LockGroupsAdapter(AppCompatActivity activity, int resource, ArrayList<PeripheralGroup> objects) {
        super(activity, resource, objects);

        this.activity = activity;
        this.layoutResId = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        GroupViewHolder viewHolder;

        // Final so the nested listeners below capture the group bound to this position.
        final PeripheralGroup group = getItem(position);

        LayoutInflater inflater = activity.getLayoutInflater();

        // Child lookups happen only for a newly inflated row; recycled rows reuse the holder from
        // their tag.
        if (convertView == null) {
            viewHolder = new GroupViewHolder();

            convertView = inflater.inflate(layoutResId, parent, false);

            viewHolder.nameTextView = (FontTextView) convertView.findViewById(
                    R.id.lockGroupItemNameTextView);
            viewHolder.imageView = (ImageView) convertView.findViewById(
                    R.id.lockGroupItemImageView);
            viewHolder.deleteButton = (FontButton) convertView.findViewById(
                    R.id.deleteButton);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (GroupViewHolder) convertView.getTag();
        }

        ((SwipeListView) parent).recycle(convertView, position);

        // SPANNABLE lets spans on the name be changed later without replacing the text.
        viewHolder.nameTextView.setText(group.name, TextView.BufferType.SPANNABLE);

        // A new listener replaces the old one on every bind, so a recycled row always deletes the
        // group it currently shows.
        viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertUtils.sendYesNoAlert(group.name,
                        String.format(activity.getString(R.string.delete_lock_group_alert_question),
                                group.name),
                        activity, new AlertUtils.OnYesClickListener() {
                    @Override
                    public void onClick(boolean yesButton) {
                        if (yesButton) {
                            // The dialog is created only after the user confirms, and the response
                            // handler closes it whether the request succeeds or fails.
                            final ProgressDialog pDialog = CustomProgressDialog.init(
                                    activity,
                                    activity.getString(R.string.dialog_updating_message));
                            pDialog.show();

                            // Concatenation turns the id into text, for example 42 becomes "42".
                            PeripheralGroup.deletePeripheralGroupCallback(group.id + "", new ResponseCallback() {
                                @Override
                                public void requestCallback(boolean success, Object response) {
                                    handleDeleteResponse(success, (PeripheralGroup) response);
                                }
                                public void handleDeleteResponse(boolean success, PeripheralGroup response) {
                                    // The dialog is closed before either result alert is built.
                                    if (pDialog.isShowing()) {
                                        pDialog.dismiss();
                                    }
                                    if (success) {
                                        AlertUtils.sendAlert(group.name, String.format(
                                                activity.getString(R.string.delete_lock_group_success_message), group.name),
                                                activity, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                // The reload runs only when the user dismisses the
                                                // success alert, through the hook the groups
                                                // fragment installs in onViewCreated.
                                                LockGroupsFragment.onLockGroupUpdatedCallback.callback();
                                            }
                                        });
                                    } else {
                                        // On failure, the response object itself goes to the
                                        // server-response alert, titled with the group name.
                                        AlertUtils.sendServerResponseAlert(response, group.name,
                                                activity);
                                    }
                                }});
                        }
                    }
                });
            }
        });

        return convertView;
    }

    /**
     * Child views of one row, kept in the view's tag for reuse.
     */
    final class GroupViewHolder {
        FontTextView nameTextView;
        ImageView imageView;
        FontButton deleteButton;
    }
}
