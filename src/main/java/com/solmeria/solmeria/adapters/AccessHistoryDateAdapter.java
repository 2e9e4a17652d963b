/*
 * Renders access history rows: each row shows the entry's insert time formatted with seconds, the
 * user name after a "| " prefix, and an access-type label that is hidden when its text is empty.
 * The adapter reads its own mItems list in getCount and getView, and setUsages swaps that list and
 * triggers a redraw. The last row hides its bottom divider line.
 */
package com.solmeria.solmeria.adapters;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.solmeria.passepartout.enums.SCKAccessLogType;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.realm.realmmodels.AccessHistoryRealmModel;
import com.solmeria.solmeria.utilities.CommonUtilities;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.utilities.SCKDateUtils;
import com.solmeria.solmeria.utilities.SCKFormatters;
import com.solmeria.solmeria.view.FontTextView;

import java.util.ArrayList;

public class AccessHistoryDateAdapter extends ArrayAdapter<AccessHistoryRealmModel> {

    private static final String TAG = AccessHistoryDateAdapter.class.getSimpleName();

    private int layoutResId;

    /**
     * The list every row is drawn from. setUsages replaces only this field; the ArrayAdapter
     * superclass keeps the list passed to the constructor. getCount is overridden to read mItems
     * so the row count follows the replaced list.
     */
    public ArrayList<AccessHistoryRealmModel> mItems;

    public AccessHistoryDateAdapter(Context context, int textViewResourceId, ArrayList<AccessHistoryRealmModel> items) {
        super(context, textViewResourceId, items);
        this.layoutResId = textViewResourceId;
        this.mItems = items;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The context is cast to AppCompatActivity, so building the adapter with any other Context
        // type throws ClassCastException on the first getView.
        AppCompatActivity activity = (AppCompatActivity) getContext();
        LayoutInflater inflater = activity.getLayoutInflater();

        // getCount follows mItems, so this only guards positions outside mItems. Such rows get
        // an empty placeholder layout.
        if (position >= mItems.size()) {
            LogHelperApp.w(TAG, "position GT items size");
            return inflater.inflate(R.layout.component_menu_empty, parent, false);
        }

        // convertView is ignored, so every call inflates a fresh row from layoutResId.
        View accessUsageView = inflater.inflate(layoutResId, parent, false);
        AccessHistoryRealmModel model = mItems.get(position);

        FontTextView userAccessDescriptionTextView = (FontTextView) accessUsageView.findViewById(R.id.userAccessDescriptionTextView);
        userAccessDescriptionTextView.setText(SCKDateUtils.timeSecFormatter.format(SCKDateUtils.getDate(model.getInsertTime())));

        FontTextView userAccessName = (FontTextView) accessUsageView.findViewById(R.id.userAccessNameTextView);
        // The raw user name goes through setDefaultNameIfEmpty before display, so an empty name is
        // shown as whatever default that helper returns.
        String androidFullName = CommonUtilities.setDefaultNameIfEmpty(model.getUserName(), getContext(), false);
        userAccessName.setText(String.format("| %s", androidFullName));

        FontTextView accessTypeTextView = (FontTextView) accessUsageView.findViewById(R.id.accessTypeTextView);
        SCKAccessLogType logType = SCKAccessLogType.valueOf(model.getUsageType());
        // The label comes from the log type and the text view's context; an empty result collapses
        // the view with GONE rather than leaving a blank gap.
        String accessLogText = SCKFormatters.formatAccessLog(accessTypeTextView.getContext(), logType);
        if (TextUtils.isEmpty(accessLogText)) {
            accessTypeTextView.setVisibility(View.GONE);
        } else {
            accessTypeTextView.setVisibility(View.VISIBLE);
            accessTypeTextView.setText(accessLogText);
        }

        // The divider is hidden only when position equals size - 1. With 3 items, row 2 hides it
        // and rows 0 and 1 show it.
        accessUsageView.findViewById(R.id.bottomContactLine).setVisibility(position == mItems.size() - 1 ? View.GONE : View.VISIBLE);

        return accessUsageView;
    }

    /**
     * Replaces the backing list and calls notifyDataSetChanged so the list asks getCount and
     * getView again.
     */
    public void setUsages(ArrayList<AccessHistoryRealmModel> items) {
        this.mItems = items;
        notifyDataSetChanged();
    }
}
