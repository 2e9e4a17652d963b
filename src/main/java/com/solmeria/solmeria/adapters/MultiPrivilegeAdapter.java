/*
 * Binds a list of invite items to list rows, showing for each who sent it, its date and its group
 * tag. getView reuses a recycled row when it gets one and reads that row's holder from the view
 * tag. Otherwise it inflates the layout given to the constructor and caches the row's three text
 * views in a new holder. Rows read from the same list object that the constructor hands to the
 * base adapter.
 */
package com.solmeria.solmeria.adapters;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.adapters.models.MultiPrivilegeListItem;

import java.util.ArrayList;

public class MultiPrivilegeAdapter extends ArrayAdapter<MultiPrivilegeListItem> {

    private static final String logTag = MultiPrivilegeAdapter.class.getSimpleName();
    /**
     * This is the same list given to the base class, and getView indexes it directly instead of
     * going through getItem.
     */
    private ArrayList<MultiPrivilegeListItem> invites;
    private int layoutResId;

    final class InviteHolder {
        TextView invitedByText;
        TextView inviteDateText;
        TextView inviteGroupTagText;
    }

    public MultiPrivilegeAdapter(Context context, int resource, ArrayList<MultiPrivilegeListItem> objects) {
        super(context, resource, objects);
        invites = objects;
        layoutResId = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // This holder is only filled on the inflate path; on reuse it is replaced by the holder
        // stored in the row's tag.
        InviteHolder inviteHolder = new InviteHolder();
        // The cast requires the adapter's context to be an AppCompatActivity; any other Context
        // throws ClassCastException here.
        LayoutInflater inflater = ((AppCompatActivity) getContext()).getLayoutInflater();

        // First let's verify the convertView is not null
        if(convertView == null) {
            // This a new view we inflate the new layout
            convertView = inflater.inflate(layoutResId, parent, false);
            // Now we can look up the views of the layout
            inviteHolder.invitedByText = (TextView) convertView.findViewById(R.id.invitedByTextView);
            inviteHolder.inviteDateText = (TextView) convertView.findViewById(R.id.inviteDateTextView);
            inviteHolder.inviteGroupTagText = (TextView) convertView.findViewById(R.id.inviteGroupTagTextView);
            convertView.setTag(inviteHolder);
        }
        else
        {
            // Rows passed back for reuse were inflated by this adapter, which set this tag on
            // them.
            inviteHolder = (InviteHolder)convertView.getTag();
        }


        // fill invited by
        inviteHolder.invitedByText.setText(invites.get(position).invitedBy);

        // invite date
        inviteHolder.inviteDateText.setText(invites.get(position).inviteDate);

        // group tag
        inviteHolder.inviteGroupTagText.setText(invites.get(position).goupTag);

        return convertView;
    }

}
