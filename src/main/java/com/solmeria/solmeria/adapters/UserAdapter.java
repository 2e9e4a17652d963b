/*
 * Shows each user's name and surname in a row built from layoutId. The ViewHolder stored as the
 * row's tag lets a recycled row skip inflation and view lookups.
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
import com.solmeria.solmeria.facade.models.User;

import java.util.ArrayList;

public class UserAdapter extends ArrayAdapter<User> {
    private static final String TAG = "UserAdapter";

    private int layoutId;

    public ArrayList<User> mItems;

    public UserAdapter(Context context, int layoutId, ArrayList<User> mItems) {
        super(context, layoutId, mItems);

        this.layoutId = layoutId;
        this.mItems = mItems;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Reads from mItems, the same list given to the superclass, so changes to the caller's
        // list show after the next redraw.
        User user = mItems.get(position);

        ViewHolder viewHolder = new ViewHolder();

        LayoutInflater inflater = ((AppCompatActivity) getContext()).getLayoutInflater();

        // Inflates and caches the two text views only when no recycled row is offered; otherwise
        // it reuses the holder saved in the row's tag.
        if (convertView == null) {

            convertView = inflater.inflate(layoutId, parent, false);

            viewHolder.nameView = (TextView) convertView.findViewById(R.id.nameTextView);
            viewHolder.surnameView = (TextView) convertView.findViewById(R.id.surnameTextView);

            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.nameView.setText(user.name);
        viewHolder.surnameView.setText(user.surname);

        return convertView;
    }

    /**
     * Holds the name and surname views of one inflated row, attached to it as its tag.
     */
    final class ViewHolder {
        TextView nameView;
        TextView surnameView;
    }
}
