/*
 * Groups a guest's access history by year. Each row is a year header over a nested ListView, and
 * that list shows the year's days through a new UserAccessGuestDetailAdapter. getView and getCount
 * read mItems, the list passed to the constructor, by reference. setUsages swaps that reference
 * and notifies the list. After attaching the inner adapter, getView sets the inner list's height
 * through CommonUtilities from that adapter.
 */
package com.solmeria.solmeria.adapters;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.adapters.models.GuestDetailUsages;
import com.solmeria.solmeria.utilities.CommonUtilities;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.view.FontTextView;

import java.util.ArrayList;

public class UserAccessGuestDetailMainAdapter extends ArrayAdapter<GuestDetailUsages> {
    private static final String TAG = UserAccessGuestDetailMainAdapter.class.getSimpleName();

    private int layoutId;
    private Context context;

    /**
     * Shared by reference with the caller and the superclass until setUsages replaces it.
     */
    public ArrayList<GuestDetailUsages> mItems;

    public UserAccessGuestDetailMainAdapter(Context context, int layoutId, ArrayList<GuestDetailUsages> mItems) {
        super(context, layoutId, mItems);
        this.context = context;
        this.layoutId = layoutId;
        this.mItems = mItems;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = ((AppCompatActivity) getContext()).getLayoutInflater();

        // Positions beyond mItems get an empty placeholder row.
        if (position >= mItems.size()) {
            LogHelperApp.w(TAG, "position GT items size");
            return  inflater.inflate(R.layout.component_menu_empty, parent, false);
        }

        // A fresh row and a new inner adapter are built on every call; convertView is never
        // reused.
        convertView = inflater.inflate(layoutId, parent, false);

        GuestDetailUsages guestDetailUsages = mItems.get(position);

        FontTextView initialTextView = convertView.findViewById(R.id.sectionHeader);
        initialTextView.setText(guestDetailUsages.year.toUpperCase());

        ListView listView = convertView.findViewById(R.id.userAccessDateListView);
        UserAccessGuestDetailAdapter adapter = new UserAccessGuestDetailAdapter(context, R.layout.component_user_access_guest_detail_item, guestDetailUsages.dateUsages);
        listView.setAdapter(adapter);
        CommonUtilities.setListViewHeightBasedOnChildren(listView, adapter);

        return convertView;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    /**
     * Points mItems at the new list without copying, then redraws every year row.
     */
    public void setUsages(ArrayList<GuestDetailUsages> usages) {
        this.mItems = usages;
        notifyDataSetChanged();
    }
}
