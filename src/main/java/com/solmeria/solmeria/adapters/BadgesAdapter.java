/*
 * Builds the rows of a swipe list of badges. Each row shows the privilege's full name and a
 * "since" date, plus detail and pair buttons that call back into the owning BadgesFragment. Row
 * views are reused through a view holder stored in each row's tag. The parent is cast to
 * SwipeListView, so the adapter only works inside one.
 */
package com.solmeria.solmeria.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fortysevendeg.swipelistview.SwipeListView;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.facade.models.Badge;
import com.solmeria.solmeria.facade.models.Privilege;
import com.solmeria.solmeria.fragments.accessories.reader.BadgesFragment;
import com.solmeria.solmeria.utilities.SCKDateUtils;
import com.solmeria.solmeria.view.FontButton;
import com.solmeria.solmeria.view.FontTextView;

import java.text.DateFormat;
import java.util.ArrayList;

import javax.annotation.Nonnull;

public class BadgesAdapter extends ArrayAdapter<Badge> {

    /**
     * Receives the detail and pair actions for every row, so it must stay valid for the adapter's
     * lifetime.
     */
    private BadgesFragment fragment;
    private int layoutResId;

    public BadgesAdapter(final Context context, final BadgesFragment fragment,
                         final int textViewResourceId, final ArrayList<Badge> items) {
        super(context, textViewResourceId, items);
        this.fragment = fragment;
        this.layoutResId = textViewResourceId;
    }

    @Override
    @Nonnull
    public View getView(int position, View convertView, @Nonnull ViewGroup parent) {

        final Badge badge = getItem(position);

        BadgeViewHolder holder;

        final LayoutInflater inflater = LayoutInflater.from(getContext());

        // A new holder is created only when a fresh row is inflated. Recycled rows bring theirs
        // back through getTag, so findViewById runs once per inflated view.
        if (convertView == null) {
            holder = new BadgeViewHolder();

            convertView = inflater.inflate(layoutResId, parent, false);

            holder.titleText = (FontTextView) convertView.findViewById(R.id.itemTitleTextView);
            holder.subtitleText = (FontTextView) convertView.findViewById(R.id.itemSubtitleTextView);

            holder.detailButton = (FontButton) convertView.findViewById(R.id.detailButton);
            holder.pairButton = (FontButton) convertView.findViewById(R.id.pairButton);

            convertView.setTag(holder);
        } else {
            // recycle the holder
            holder = (BadgeViewHolder) convertView.getTag();
        }

        ((SwipeListView)parent).recycle(convertView, position);

        // A badge with no privilege shows a fixed title and an empty subtitle.
        Privilege privilege = badge.privilege;

        // The privilege's full name is set as SPANNABLE, while the fallback title is plain text.
        if (privilege != null) {
            holder.titleText.setText(privilege.getFullName(), TextView.BufferType.SPANNABLE);
            DateFormat dateFormat = DateFormat.getDateInstance();
            // The subtitle is the localized "since" string, a space, then privilege.insert_time
            // formatted with the default locale's date format.
            String since = String.format("%s %s", getContext().getString(R.string.since), dateFormat.format(SCKDateUtils.getDate(privilege.insert_time)));
            holder.subtitleText.setText(since);
        } else {
            holder.titleText.setText("unknown privilege");
            holder.subtitleText.setText("");
        }

        // The listeners are set on every bind and capture this call's badge. A recycled row
        // therefore acts on the badge now at its position, not the one it first showed.
        holder.detailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.openBadgeDetail(badge);
            }
        });

        // The pair button hands the badge to the fragment's selectBadge, while the detail button
        // above opens its detail.
        holder.pairButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.selectBadge(badge);
            }
        });

        return convertView;
    }

    /**
     * Caches a row's four views so binding needs no view lookups after the first inflate.
     */
    private final class BadgeViewHolder {

        FontTextView titleText;
        FontTextView subtitleText;
        FontButton detailButton;
        FontButton pairButton;

        BadgeViewHolder() {}
    }
}
