/*
 * Shows reservations as list cells whose text and colors depend on timing and on the key privilege
 * sent for each one. getView parses the stay's start and end dates and looks up the sent privilege
 * by id. From these it derives flags such as days until check-in, past stay and highlight. Those
 * flags choose the access line, the date range format, grey or normal text, and the row
 * background. Every styled property is set in each case, because recycled cells keep what an
 * earlier reservation left.
 */
package com.solmeria.solmeria.adapters.airbnb;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.roomorama.caldroid.CalendarHelper;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.facade.models.Privilege;
import com.solmeria.solmeria.facade.models.airbnb.SCKAirbnbReservation;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.utilities.SCKDateUtils;
import com.solmeria.solmeria.view.FontTextView;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.text.WordUtils;
import org.apache.commons.lang3.time.DateUtils;

public class AirbnbReservationsAdapter extends ArrayAdapter<SCKAirbnbReservation> {
    private final static String TAG = AirbnbReservationsAdapter.class.getSimpleName();
    /**
     * Held by reference and read directly by getCount and getItem.
     */
    private List<SCKAirbnbReservation> reservations;

    private LayoutInflater inflater;

    /**
     * Constructor
     *
     * @param context Context of the caller
     * @param reservations List of reservations
     */
    public AirbnbReservationsAdapter(Context context, List<SCKAirbnbReservation> reservations) {
        super(context, R.layout.cell_airbnb_reservation);
        this.reservations = reservations;
        this.inflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
    }

    public int getCount(){
        return reservations.size();
    }

    public SCKAirbnbReservation getItem(int position){
        return reservations.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SCKAirbnbReservation reservation = getItem(position);

        ViewHolder holder;
        View root = convertView;

        // Reuses the holder stored in a recycled cell's tag; only new cells are inflated and
        // bound.
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            root = inflater.inflate(R.layout.cell_airbnb_reservation, parent, false);
            holder = new ViewHolder(root);
            root.setTag(holder);
        }

        // One "now" is used for all comparisons in this cell, so the day count and the past check
        // agree.
        Date today = new Date();
        Date checkinDate = today;
        Date checkoutDate = today;
        // Dates are expected as yyyy-MM-dd. A parse failure is logged, and a date that is not
        // read stays today.
        try{
            checkinDate = CalendarHelper.getDateFromString(reservation.start_date, "yyyy-MM-dd");
            checkoutDate = CalendarHelper.getDateFromString(reservation.end_date, "yyyy-MM-dd");
        }catch (Exception e){
            LogHelperApp.e(TAG, "Exception", e);
        }

        Privilege privilege = null;

        // A privilege counts only if the id is set and a sent privilege with that id is found; an
        // unknown id behaves like no privilege.
        boolean hasPrivilege = reservation.privilege_id != null;
        if (hasPrivilege){
            privilege = Privilege.getSentPrivilegeWithId(reservation.privilege_id);
            hasPrivilege = privilege != null;
        }

        boolean isActive = false;
        boolean isPending = false;
        // Without a privilege, isPending and isActive stay false, so the access text falls back to
        // the waiting message or stays empty.
        if (hasPrivilege) {
            privilege = Privilege.getSentPrivilegeWithId(reservation.privilege_id);
            isPending = privilege.isPending();
            isActive = privilege.isActive();
        }

        // Whole days, truncated toward zero. A check-in 30 hours ahead gives 1; 20 hours ahead
        // gives 0 and so counts as today; 30 hours past gives -1.
        long daysToCheckin = (checkinDate.getTime() - today.getTime()) / (24 * 60 * 60 * 1000);
        // A stay is past only once its checkout instant is before now; if the dates fail to parse,
        // checkout equals now and the stay is not past.
        boolean isPast = checkoutDate.getTime() < today.getTime();
        // Flags reservations without a privilege that are two days or less from check-in; for
        // example, daysToCheckin 2 with no privilege highlights the row.
        boolean hasPrivilegeToShare = !hasPrivilege && (daysToCheckin <= 2);
        boolean isCheckinToday = daysToCheckin <= 0;
        // Both null and zero mean the key has never been used.
        boolean isFirstUse = reservation.last_usage_time == null ||
                reservation.last_usage_time == 0;
        boolean toHighlight = hasPrivilegeToShare || (isCheckinToday && isFirstUse);

        // The guest name is derived from the guest's email, with each word capitalized.
        holder.titleTextView.setText(WordUtils.capitalize(reservation.guestUsernameFromEmail()));

        // Cleared first so a recycled cell shows nothing when no branch below sets text, as with a
        // privilege that is neither pending nor active.
        holder.accessTextView.setText("");
        if (daysToCheckin <= 0){
            if (privilege == null || !hasPrivilege){
                holder.accessTextView.setText(getContext().getString(R.string.guest_waiting_for_key));
            }
            else {
                if (isPending){
                    holder.accessTextView.setText(getContext().getString(R.string.pending_key_accept));
                }
                else if (isActive){
                    if (reservation.last_usage_time == null || reservation.last_usage_time <= 0){
                        holder.accessTextView.setText(getContext().getString(R.string.last_access_none));
                    }
                    else {
                        // If SCKDateUtils returns no date, the last_access label is shown with an
                        // empty time.
                        Date lastUsageDate = SCKDateUtils.getDate(reservation.last_usage_time.intValue());
                        String lastUsageDateString = "";
                        if (lastUsageDate != null){
                            lastUsageDateString = SCKDateUtils.dateToString(lastUsageDate, "E d MMM, HH.mm");
                        }

                        String text = String.format(Locale.getDefault(), "%s %s",
                                getContext().getString(R.string.last_access), lastUsageDateString);
                        holder.accessTextView.setText(text);
                    }
                }
            }
        }
        else {
            // For a future check-in, shows the day count, for example 3 followed by the
            // days_to_checkin string; when a privilege exists, its key state follows after a
            // comma.
            if (privilege == null){
                String text = String.format(Locale.getDefault(), "%d %s", daysToCheckin,
                        getContext().getString(R.string.days_to_checkin));
                holder.accessTextView.setText(text);
            }
            else {
                if (!hasPrivilege){
                    String text = String.format(
                            Locale.getDefault(),
                            "%d %s, %s",
                            daysToCheckin,
                            getContext().getString(R.string.days_to_checkin),
                            getContext().getString(R.string.guest_waiting_for_key));
                    holder.accessTextView.setText(text);
                }
                else if (isPending){
                    String text = String.format(
                            Locale.getDefault(),
                            "%d %s, %s",
                            daysToCheckin,
                            getContext().getString(R.string.days_to_checkin),
                            getContext().getString(R.string.pending_key_accept));
                    holder.accessTextView.setText(text);
                }
                else if (isActive){
                    String text = String.format(
                            Locale.getDefault(),
                            "%d %s, %s",
                            daysToCheckin,
                            getContext().getString(R.string.days_to_checkin),
                            getContext().getString(R.string.active_key));
                    holder.accessTextView.setText(text);
                }
            }
        }

        // DateUtils.toCalendar uses the default time zone, which fixes the month and day numbers
        // read below.
        Calendar checkinCalendar = DateUtils.toCalendar(checkinDate);
        Calendar checkoutCalendar = DateUtils.toCalendar(checkoutDate);

        // When both dates have the same month number, the range is shortened: check-in on the 3rd
        // and checkout on the 7th give 3-7 plus the checkout's month and year. Otherwise each date
        // is written in full.
        if (checkinCalendar.get(Calendar.MONTH) == checkoutCalendar.get(Calendar.MONTH)){
            int checkin = checkinCalendar.get(Calendar.DAY_OF_MONTH);
            int checkout = checkoutCalendar.get(Calendar.DAY_OF_MONTH);
            String dateStr = SCKDateUtils.dateToString(checkoutDate, "MMM yyyy");
            String text = String.format(Locale.getDefault(), "%d-%d %s", checkin, checkout, dateStr);
            holder.checkinTextView.setText(text);
        }
        else {
            String text = String.format(Locale.getDefault(), "%s - %s",
                    SCKDateUtils.dateToString(checkinDate, "dd MMM yyyy"),
                    SCKDateUtils.dateToString(checkoutDate, "dd MMM yyyy"));
            holder.checkinTextView.setText(text);
        }

        // reservation.listing must be set; its name and full address make up the place line.
        String placename = String.format(Locale.getDefault(), "%s, %s",
                reservation.listing.name,
                reservation.listing.fullAddress());
        holder.placeTextView.setText(placename);

        Resources res = getContext().getResources();

        // Past stays get a grey icon and grey text. Other stays restore the colors captured when
        // the holder was built, undoing grey that an earlier past reservation left in a recycled
        // cell.
        if (isPast){
            holder.iconImageView.setImageResource(R.drawable.user_stroke_grey_small);

            holder.titleTextView.setTextColor(res.getColor(R.color.medium_gray));
            holder.accessTextView.setTextColor(res.getColor(R.color.medium_gray));
            holder.checkinTextView.setTextColor(res.getColor(R.color.medium_gray));
            holder.placeTextView.setTextColor(res.getColor(R.color.medium_gray));
        }
        else {
            holder.iconImageView.setImageResource(R.drawable.user_stroke_violet_small);

            holder.titleTextView.setTextColor(holder.titleDefaultColors);
            holder.accessTextView.setTextColor(holder.accessDefaultColors);
            holder.checkinTextView.setTextColor(holder.checkinDefaultColors);
            holder.placeTextView.setTextColor(holder.placeDefaultColors);
        }

        // Highlighted rows use a fixed background color and all others the light_gray resource;
        // setting one or the other every time keeps recycled cells from showing the wrong
        // background.
        if (toHighlight){
            String highlightColor = "#EDE1EC";
            holder.cellLinearLayout.setBackgroundColor(Color.parseColor(highlightColor));
        }
        else {
            holder.cellLinearLayout.setBackgroundColor(res.getColor(R.color.light_gray));
        }

        return root;
    }

    static class ViewHolder {
        @BindView(R.id.cellLinearLayout)
        LinearLayout cellLinearLayout;
        @BindView(R.id.iconImageView)
        ImageView iconImageView;
        @BindView(R.id.titleTextView)
        FontTextView titleTextView;
        @BindView(R.id.accessTextView)
        FontTextView accessTextView;
        @BindView(R.id.checkinTextView)
        FontTextView checkinTextView;
        @BindView(R.id.placeTextView)
        FontTextView placeTextView;

        /**
         * Text colors read from the layout before any grey is applied; getView uses them to
         * restore normal colors on reuse.
         */
        ColorStateList titleDefaultColors;
        ColorStateList accessDefaultColors;
        ColorStateList checkinDefaultColors;
        ColorStateList placeDefaultColors;

        public ViewHolder(View view) {
            ButterKnife.bind(this, view);
            // Must be captured right after binding, before getView changes any color, or a grey
            // state would be saved as the default.
            titleDefaultColors = titleTextView.getTextColors();
            accessDefaultColors = accessTextView.getTextColors();
            checkinDefaultColors = checkinTextView.getTextColors();
            placeDefaultColors = placeTextView.getTextColors();
        }
    }
}
