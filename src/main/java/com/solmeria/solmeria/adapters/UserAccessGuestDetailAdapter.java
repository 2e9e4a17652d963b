/*
 * Renders one row per day of a guest's access history. Each row shows weekday, day number and
 * short month over a background whose opacity grows with that day's access count. Below that, the
 * day's access times are laid out three per line. getView and getCount read mItems, the same list
 * passed to the superclass. setDateUsages swaps that reference and redraws.
 * UserAccessGuestDetailMainAdapter creates one of these per year row.
 */
package com.solmeria.solmeria.adapters;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.adapters.models.DateUsages;
import com.solmeria.solmeria.utilities.CommonUtilities;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.utilities.SCKDateUtils;
import com.solmeria.solmeria.view.FontButton;
import com.solmeria.solmeria.view.FontTextView;

import java.util.ArrayList;
import java.util.Calendar;

public class UserAccessGuestDetailAdapter extends ArrayAdapter<DateUsages> {
    private static final String TAG = UserAccessGuestDetailAdapter.class.getSimpleName();

    private int layoutId;
    private Context context;

    /**
     * Held by reference, not copied, so it is the caller's list; setDateUsages points it at a new
     * list.
     */
    public ArrayList<DateUsages> mItems;

    public UserAccessGuestDetailAdapter(Context context, int layoutId, ArrayList<DateUsages> mItems) {
        super(context, layoutId, mItems);

        this.layoutId = layoutId;
        this.mItems = mItems;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = ((AppCompatActivity) getContext()).getLayoutInflater();

        // Positions beyond mItems get an empty placeholder row.
        if (position >= mItems.size()) {
            LogHelperApp.w(TAG, "position GT items size");
            return  inflater.inflate(R.layout.component_menu_empty, parent, false);
        }

        convertView = inflater.inflate(layoutId, parent, false);

        DateUsages dateUsages = mItems.get(position);

        Calendar usageCalendar = Calendar.getInstance();
        usageCalendar.setTime(dateUsages.date);
        FontTextView dayTextView = convertView.findViewById(R.id.accessHistoryGuestDetailDayTextView);
        dayTextView.setText(SCKDateUtils.dayOfWeekFormatter.format(dateUsages.date));

        int num = usageCalendar.get(Calendar.DAY_OF_MONTH);
        FontTextView dayNumTextView = convertView.findViewById(R.id.accessHistoryGuestDetailDayNumTextView);
        dayNumTextView.setText(String.valueOf(num));

        FontTextView monthTextView = convertView.findViewById(R.id.accessHistoryGuestDetailMonthTextView);
        monthTextView.setText(SCKDateUtils.shortMonthFormatter.format(dateUsages.date));

        // background opacity grows with the number of accesses, full at 10 or more
        float alpha = dateUsages.usages.size() <= 10 ? dateUsages.usages.size() / 10f : 1f;
        convertView.findViewById(R.id.accessHistoryGuestDetailDayBgLayout).setAlpha(alpha);
        // Counts 0, 1 and 2 give opacities 0.0, 0.1 and 0.2 and get dark gray text; from 3 upward
        // the float 0.3f compares above the double 0.3, so the text turns light gray.
        if (alpha < 0.3) {
            dayNumTextView.setTextColor(context.getResources().getColor(R.color.dark_gray));
            monthTextView.setTextColor(context.getResources().getColor(R.color.dark_gray));
        }
        else {
            dayNumTextView.setTextColor(context.getResources().getColor(R.color.light_gray));
            monthTextView.setTextColor(context.getResources().getColor(R.color.light_gray));
        }

        LinearLayout detailFrameLayout = convertView.findViewById(R.id.accessHistoryGuestDetailFrameLayout);
        // Each time line holds three buttons; for example 7 usages need ceil(7 / 3.0) = 3 lines.
        int numberOfRows = (int) Math.ceil(dateUsages.usages.size() / 3.0);

        int index = 0;
        // index runs across all lines from 1 up to lines × 3, and index - 1 selects the usage.
        // With 7 usages, indices 8 and 9 are the unused last two buttons.
        for (int c = 0; c < numberOfRows; c++) {
            LinearLayout accessLayout = (LinearLayout) View.inflate(getContext(), R.layout.component_guest_access_hours, null);

            for (int n = 1; n <= 3; n++) {
                index++;
                // Buttons are looked up by the names guestHourAccess1 to guestHourAccess3, so the
                // hour layout must define those ids.
                String buttonId = "guestHourAccess" + n;
                FontButton hourAccess = accessLayout.findViewById(context.getResources().getIdentifier(buttonId, "id", getContext().getPackageName()));

                if (index <= dateUsages.usages.size())
                    hourAccess.setText(SCKDateUtils.timeSecFormatter.format(SCKDateUtils.getDate(dateUsages.usages.get(index - 1).getInsertTime())));

                // Unused buttons are INVISIBLE rather than GONE, so a partial last line keeps its
                // button spacing.
                hourAccess.setVisibility(index <= dateUsages.usages.size() ? View.VISIBLE : View.INVISIBLE);

                // Targets the first button of every line after the first; the first line's first
                // button keeps its default look.
                if (index % 3 == 1 && c > 0) {
                    CommonUtilities.changeButtonStatus(context.getResources(), hourAccess, false, false, true, null);
                }
            }
            detailFrameLayout.addView(accessLayout);
        }

        // The bottom line is hidden on the last day only.
        convertView.findViewById(R.id.accessHistoryGuestDetailBottomLine).setVisibility(position == mItems.size() - 1 ? View.GONE : View.VISIBLE);

        return convertView;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    /**
     * Swaps the reference that getView and getCount read, without copying, then redraws.
     */
    public void setDateUsages(ArrayList<DateUsages> dateUsages) {
        this.mItems = dateUsages;
        notifyDataSetChanged();
    }
}
