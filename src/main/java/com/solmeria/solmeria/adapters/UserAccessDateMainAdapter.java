/*
 * Shows access history grouped by date, each row a date header over a nested ListView that lists
 * that date's usages through its own AccessHistoryDateAdapter. Items live in the ArrayAdapter's
 * own storage, which starts empty and is replaced by setItems. Every getView call inflates a fresh
 * row and builds a new inner adapter, then sets the inner list's height through CommonUtilities
 * from that adapter.
 */
package com.solmeria.solmeria.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.adapters.models.DateUsages;
import com.solmeria.solmeria.utilities.CommonUtilities;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.view.FontTextView;

import java.util.ArrayList;
import java.util.List;

public class UserAccessDateMainAdapter extends ArrayAdapter<DateUsages> {
    private static final String TAG = UserAccessDateMainAdapter.class.getSimpleName();

    private int layoutId;
    private Context context;

    public UserAccessDateMainAdapter(Context context, int layoutId) {
        super(context, layoutId, new ArrayList<>());
        this.context = context;
        this.layoutId = layoutId;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        LayoutInflater inflater = ((AppCompatActivity) getContext()).getLayoutInflater();

        // Positions beyond the stored items get an empty placeholder row.
        if (position >= getCount()) {
            LogHelperApp.w(TAG, "position GT items size");
            return  inflater.inflate(R.layout.component_menu_empty, parent, false);
        }

        convertView = inflater.inflate(layoutId, parent, false);

        DateUsages dateUsages = getItem(position);

        FontTextView initialTextView = convertView.findViewById(R.id.sectionHeader);
        // The header shows the entry's formatDate text in upper case.
        initialTextView.setText(dateUsages.formatDate.toUpperCase());

        ListView listView = convertView.findViewById(R.id.userAccessDateListView);
        AccessHistoryDateAdapter adapter = new AccessHistoryDateAdapter(context, R.layout.component_user_access_date_item, dateUsages.usages);
        listView.setAdapter(adapter);
        CommonUtilities.setListViewHeightBasedOnChildren(listView, adapter);

        return convertView;
    }

    /**
     * Replaces the adapter's stored items, then notifies so the rows and their nested lists are
     * rebuilt.
     */
    public void setItems(@NonNull List<DateUsages> items) {
        clear();
        addAll(items);
        notifyDataSetChanged();
    }
}
