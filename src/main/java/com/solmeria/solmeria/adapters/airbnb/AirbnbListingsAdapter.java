/*
 * Feeds a list of listings into a list view, one cell per listing. getView takes a recycled cell's
 * holder from its tag or inflates a new cell. It then fills in the name, address, picture,
 * check-in/out hours and the names of linked keys, and wires the button to the selection listener.
 * Key names are looked up in the shared SCKFacade instance by each peripheral's btcode, so the
 * facade must already know those peripherals. Count and items are read from the list passed in at
 * call time, not from ArrayAdapter's own storage.
 */
package com.solmeria.solmeria.adapters.airbnb;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.facade.models.PeripheralGroup;
import com.solmeria.solmeria.facade.models.airbnb.SCKAirbnbListing;
import com.solmeria.solmeria.view.FontTextView;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Locale;

public class AirbnbListingsAdapter extends ArrayAdapter<SCKAirbnbListing> {
    private final static String TAG = AirbnbListingsAdapter.class.getSimpleName();
    /**
     * Held by reference; getCount and getItem read it directly, so it must not be null.
     */
    private List<SCKAirbnbListing> listings;
    private LayoutInflater inflater;

    /**
     * May be null, in which case button taps do nothing.
     */
    private OnListingSelectedListener listener;

    /**
     * Constructor
     *
     * @param context Context of the caller
     * @param listings List of listings
     * @param listener Listener fired when listing is selected
     */
    public AirbnbListingsAdapter(Context context, List<SCKAirbnbListing> listings, OnListingSelectedListener listener) {
        // The layout id goes to ArrayAdapter, but getView inflates its own cells and never calls
        // the superclass view creation.
        super(context, R.layout.cell_airbnb_listing);
        this.listings = listings;
        this.listener = listener;
        this.inflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
    }

    private void notifyListingSelected(SCKAirbnbListing listing) {
        if (this.listener != null){
            listener.OnListingSelected(listing);
        }
    }

    public int getCount(){
        return listings.size();
    }

    public SCKAirbnbListing getItem(int position){
        return listings.get(position);
    }

    public long getItemId(int position){
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final SCKAirbnbListing listing = getItem(position);

        ViewHolder holder;
        View root = convertView;

        // A recycled cell already carries its holder in its tag, so only fresh cells are inflated
        // and bound, which keeps view lookups out of scrolling.
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            root = inflater.inflate(R.layout.cell_airbnb_listing, parent, false);
            holder = new ViewHolder(root);
            root.setTag(holder);
        }

        // listing.name must be non-null; toUpperCase uses the default locale.
        holder.sectionTitleTextView.setText(listing.name.toUpperCase());
        holder.addressTextView.setText(listing.fullAddress());

        if (!TextUtils.isEmpty(listing.picture_url)){
            Picasso.get()
                    .load(listing.picture_url)
                    .into(holder.iconImageView);
            // Records the load so that if this cell is later reused for a listing without a
            // picture, the load can be cancelled before the placeholder is set. Otherwise the old
            // download could land over the placeholder.
            holder.pictureRequested = true;
        } else {
            // Only a cell that asked Picasso for a picture can have one still pending.
            if (holder.pictureRequested) {
                Picasso.get().cancelRequest(holder.iconImageView);
                holder.pictureRequested = false;
            }
            holder.iconImageView.setImageResource(R.drawable.user_airbnb_small);
        }

        // Missing hours fall back to 00.00 and 24.00. A set hour is zero-padded, so check_in_time
        // 9 and check_out_time 11 give 09.00/11.00.
        String checkinTime = "00.00";
        if (listing.check_in_time != null){
            checkinTime = String.format(Locale.getDefault(), "%02d.00", listing.check_in_time);
        }

        String checkoutTime = "24.00";
        if (listing.check_out_time != null){
            checkoutTime = String.format(Locale.getDefault(), "%02d.00", listing.check_out_time);
        }

        String text = String.format(Locale.getDefault(), "%s/%s", checkinTime, checkoutTime);

        holder.checkinTextView.setText(text);

        // A listing has keys only when its solmeria_listing links a peripheral or a peripheral group.
        // The same flag also picks the button label.
        boolean hasKeys = listing.solmeria_listing != null &&
                (listing.solmeria_listing.peripheral() != null || listing.solmeria_listing.peripheralGroup() != null);

        if (listing.solmeria_listing == null || !hasKeys) {
            holder.pairedKeysTitleTextView.setVisibility(View.GONE);
            holder.pairedKeysTextView.setVisibility(View.GONE);
        }
        else {
            // recycled cells may have hidden these views
            holder.pairedKeysTitleTextView.setVisibility(View.VISIBLE);
            holder.pairedKeysTextView.setVisibility(View.VISIBLE);

            // text is reused here for the key names, one per line. When both a group and a single
            // peripheral are set, the group is used.
            text = "";
            if (listing.solmeria_listing.peripheralGroup() != null) {
                PeripheralGroup pg = listing.solmeria_listing.peripheralGroup();
                int count = pg.peripherals.size();
                // Each group member is replaced by the facade's peripheral with the same btcode,
                // and that peripheral's presentation name is shown. A newline follows every name
                // but the last, so a group of three gives three lines with no trailing break, and
                // an empty group leaves the text empty. The lookup result is used directly, so
                // every btcode must be known to the facade.
                for (int j = 0; j < count; j++) {
                    String name = "";
                    Peripheral peripheral = pg.peripherals.get(j);
                    peripheral = SCKFacade.getInstance().getPeripheralWithBtcode(peripheral.btcode);
                    if (j < count - 1) {
                        name = String.format("%s\n", peripheral.getPresentationName());
                    }
                    else {
                        name = peripheral.getPresentationName();
                    }
                    text = text + name;
                }
            }
            else if (listing.solmeria_listing.peripheral() != null) {
                Peripheral linkedPeripheral = listing.solmeria_listing.peripheral();
                // As with groups, the name comes from the facade's copy of the peripheral, found
                // by btcode.
                Peripheral knownPeripheral = SCKFacade.getInstance().getPeripheralWithBtcode(linkedPeripheral.btcode);
                text = text + knownPeripheral.getPresentationName();
            }

            holder.pairedKeysTextView.setText(text);
        }

        holder.listingButton.setText(hasKeys ? R.string.modify : R.string.setup_keys);
        // A new listener is set on every bind so that a recycled button reports the listing it now
        // shows, not the one it showed before.
        holder.listingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyListingSelected(listing);
            }
        });

        return root;
    }

    /**
     * Callback for the cell button; it receives the listing of the tapped cell.
     */
    public interface OnListingSelectedListener{
        public void OnListingSelected(SCKAirbnbListing listing);
    }


    static class ViewHolder {
        @BindView(R.id.sectionTitleTextView)
        FontTextView sectionTitleTextView;
        @BindView(R.id.addressTitleTextView)
        FontTextView addressTitleTextView;
        @BindView(R.id.addressTextView)
        FontTextView addressTextView;
        @BindView(R.id.checkinTitleTextView)
        FontTextView checkinTitleTextView;
        @BindView(R.id.checkinTextView)
        FontTextView checkinTextView;
        @BindView(R.id.pairedKeysTitleTextView)
        FontTextView pairedKeysTitleTextView;
        @BindView(R.id.pairedKeysTextView)
        FontTextView pairedKeysTextView;
        @BindView(R.id.iconImageView)
        ImageView iconImageView;
        @BindView(R.id.listingButton)
        Button listingButton;

        /**
         * True while this cell's image view may have a Picasso load outstanding; reset only when
         * the cell is reused for a listing without a picture.
         */
        boolean pictureRequested;

        public ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }
}
