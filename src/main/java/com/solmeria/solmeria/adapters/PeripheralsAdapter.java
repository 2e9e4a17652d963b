/*
 * Backs a RecyclerView of peripherals split into sections: items with a non-empty title render as
 * section headers (view type 0), and all others as peripheral rows (view type 1). Each peripheral
 * row combines the Peripheral record cached in peripheralCache with the discovered peripheral from
 * PPLCentralManager to build its label and proximity bars. One selected adapter position is
 * tracked and drawn tinted, and addItem and removeItem shift it as rows are inserted or removed.
 * PeripheralDetailsLookup and PeripheralItemDetail expose rows to the selection library, using the
 * item itself as the key. The RecyclerView is held from attach to detach so rssiItemChanged can
 * update a visible row in place.
 */
package com.solmeria.solmeria.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.selection.ItemDetailsLookup;

import com.solmeria.passepartout.peripherals.PPLDiscoveredPeripheral;
import com.solmeria.passepartout.services.PPLCentralManager;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.models.PeripheralItem;
import com.solmeria.solmeria.utilities.PeripheralUIMapper;
import com.solmeria.solmeria.view.FontTextView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

public class PeripheralsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String logTag = PeripheralsAdapter.class.getSimpleName();

    private Context context;
    private ArrayList<PeripheralItem> items;
    private PPLCentralManager centralManager;

    private RecyclerView recyclerView;

    /**
     * Keyed by btcode; onBindViewHolder reads it to choose the label and tint colour, and falls
     * back to discovered data when no entry exists.
     */
    public HashMap<String, Peripheral> peripheralCache = new HashMap<>();

    /**
     * Holds an adapter position, not an item, so addItem and removeItem shift it with the rows
     * above it.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;

    /**
     * Orders items with the strongest signal first by comparing rhs to lhs, so an RSSI of -40
     * sorts before -70.
     */
    private Comparator<? super PeripheralItem> rssiComparator = new Comparator<PeripheralItem>() {
        @Override
        public int compare(PeripheralItem lhs, PeripheralItem rhs) {
            return rhs.getRssi().compareTo(lhs.getRssi());
        }
    };

    /**
     * Selection details for one row; the key is the PeripheralItem object itself, the same key
     * type PeripheralItemKeyProvider uses.
     */
    public class PeripheralItemDetail extends ItemDetailsLookup.ItemDetails {
        private final int position;
        private final PeripheralItem item;

        public PeripheralItemDetail(int position, PeripheralItem item) {
            this.position = position;
            this.item = item;
        }


        @Override
        public int getPosition() {
            return position;
        }

        @Nullable
        @Override
        public Object getSelectionKey() {
            return item;
        }
    }

    public static final class PeripheralDetailsLookup extends ItemDetailsLookup {
        private final RecyclerView recyclerView;

        public PeripheralDetailsLookup(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public ItemDetails getItemDetails(MotionEvent e) {
            View view = recyclerView.findChildViewUnder(e.getX(), e.getY());
            if( view != null) {
                RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(view);
                if( viewHolder instanceof PeripheralHolder) {
                    return ((PeripheralHolder)viewHolder).getItemDetails();
                }
            }
            return null;
        }
    }

    public PeripheralsAdapter(Context context)  {
        this.context = context;
        items = new ArrayList<>();
        centralManager = PPLCentralManager.getInstanceForApplication(context);
    }

    /**
     Adds an item to the adapter
    **/
    public boolean addItem(int sectionIndex, @NonNull PeripheralItem newItem, boolean animate) {

        // Duplicates are found with PeripheralItem.equals; a duplicate is not inserted and the
        // call returns false.
        for(PeripheralItem item : items) {
            if(item.equals(newItem)) {
                return false;
            }
        }

        // Counts headers seen so far, a header being any item with a non-empty title. sectionIndex
        // 0 inserts right after the first header and 1 right after the second; any other index, or
        // too few headers, returns false. Example: with [H0, A, H1, B] and sectionIndex 1, the
        // second header is at index 2, so the new item goes to 3 and B moves to 4.
        int sectionsFound = 0;

        for (int index = 0; index < items.size(); index++) {
            PeripheralItem item = items.get(index);

            if (!TextUtils.isEmpty(item.getTitle())) {
                sectionsFound++;

                // Insert right after the header of the first or second section
                if( (sectionIndex == 0 && sectionsFound == 1) || (sectionIndex == 1 && sectionsFound == 2)) {
                    items.add(index + 1, newItem);
                    // Keeps the selection on the same item: if position 3 is selected and the
                    // insert lands at 3, the selection moves to 4.
                    if (selectedPosition >= index + 1)
                        selectedPosition++;
                    // With animate false the RecyclerView is not told of the insert here.
                    if( animate)
                        notifyItemInserted(index + 1);
                    return true;
                }
            }
        }
        return false;
    }

    public PeripheralItem getItemAt(int position) {
        // An out-of-range index, including NO_POSITION, yields null instead of throwing, which
        // matches the nullable getKey of the key provider.
        try {
            return items.get(position);
        } catch (Exception ex) {
            return null;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Matches by btcode rather than equals, so the first item with that btcode wins, and items
     * whose btcode is null never match.
     */
    public int getItemPosition(PeripheralItem item)  {
        int position = 0;
        for(PeripheralItem curItem : items) {
            if(curItem.getBtcode() != null && curItem.getBtcode().equals(item.getBtcode()))
                return position;
            position++;
        }

        return RecyclerView.NO_POSITION;
    }

    public int getItemPosition(String btcode)  {
        int position = 0;
        for(PeripheralItem curItem : items) {
            if(curItem.getBtcode() != null && curItem.getBtcode().equals(btcode))
                return position;
            position++;
        }

        return RecyclerView.NO_POSITION;
    }

    @Override
    public int getItemViewType(int position) {
        PeripheralItem item = items.get(position);
        // onCreateViewHolder depends on these same two values: 0 for a header, 1 for a peripheral
        // row.
        return TextUtils.isEmpty(item.getTitle()) ? 1 : 0;
    }

    @Nullable
    public PeripheralItem getSelectedItem() {
        // Also rejects NO_POSITION (-1) and positions made stale by setItems.
        if (selectedPosition >= 0 && selectedPosition < items.size()) {
            return items.get(selectedPosition);
        }
        return null;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept so rssiItemChanged can reach visible holders; onDetachedFromRecyclerView clears it.
        this.recyclerView = recyclerView;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        PeripheralItem item = items.get(position);

        if (holder instanceof SectionHeaderHolder) {
            ((SectionHeaderHolder) holder).titleText.setText(item.getTitle());
        } else {
            PeripheralHolder peripheralHolder = (PeripheralHolder) holder;
            String btcode = item.getBtcode();
            Peripheral peripheral = peripheralCache.get(btcode);
            PPLDiscoveredPeripheral discoveredPeripheral = centralManager.getOrRestorePeripheralWithBtcode(btcode);
            // Label precedence: a cached Peripheral with a non-empty firmware version gives "type
            // name, newline, btcode vX"; failing that, discovered firmware gives "btcode vX";
            // otherwise the label is just the btcode.
            if (peripheral != null &&
                    peripheral.peripheral_firmware != null &&
                    peripheral.peripheral_firmware.version != null &&
                    peripheral.peripheral_firmware.version.length() > 0) {
                peripheralHolder.nameText.setText(String.format("%s\n%s v%s", peripheral.peripheral_type.name, item.getBtcode(), peripheral.peripheral_firmware.version));
            } else if(discoveredPeripheral.firmwareVersion != null && discoveredPeripheral.firmwareVersion.length() > 0) {
                peripheralHolder.nameText.setText(String.format("%s v%s", item.getBtcode(), discoveredPeripheral.firmwareVersion));
            } else {
                peripheralHolder.nameText.setText(item.getBtcode());
            }
            peripheralHolder.updateProximity(discoveredPeripheral);

            // Activated rows drop to half opacity and hide the arrow (alpha 0); the bars line
            // applies the same 0.5/1.0 rule with the condition inverted.
            boolean activated = item.isActivated();
            peripheralHolder.nameText.setAlpha(activated ? 0.5f : 1.0f);
            peripheralHolder.imageView.setAlpha(activated ? 0.5f : 1.0f);
            peripheralHolder.barsView.setAlpha(!activated ? 1.0f : 0.5f);
            peripheralHolder.arrowView.setAlpha(activated ? 0.0f : 1.0f);

            // Only the selected row's image is tinted with the peripheral's main colour. Other
            // rows clear the filter because recycled holders would otherwise keep an old tint.
            if( position == selectedPosition) {
                int color = PeripheralUIMapper.getMainColor(peripheral);
                peripheralHolder.imageView.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));

            } else {
                peripheralHolder.imageView.setColorFilter(null);
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType comes from getItemViewType: 0 inflates a section header, and any other value
        // inflates a peripheral row.
        if (viewType == 0) {
            LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.component_section_header, parent, false);
            return new SectionHeaderHolder(linearLayout);
        } else {
            RelativeLayout relativeLayout = (RelativeLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.component_peripheral_list_item, parent, false);
            return new PeripheralHolder(relativeLayout);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.recyclerView = null;
    }

    public void removeItem(String btcode) {
        int pos = getItemPosition(btcode);

        // getItemPosition returns NO_POSITION (-1) for an unknown btcode, so nothing is removed or
        // notified.
        if (pos >= 0) {
            items.remove(pos);
            // Removing a row above the selection shifts it up by one (selected 5, remove 2,
            // selection becomes 4); removing the selected row clears it; rows below leave it
            // unchanged.
            if (pos < selectedPosition)
                selectedPosition--;
            else if (pos == selectedPosition)
                selectedPosition = RecyclerView.NO_POSITION;
            notifyItemRemoved(pos);
        }
    }

    /**
     * Refreshes only the proximity bars of a row currently on screen; rows off screen, or any row
     * while the adapter is detached, are skipped and pick up new data when next bound.
     */
    public void rssiItemChanged(int pos, PPLDiscoveredPeripheral discoveredPeripheral) {
        if( recyclerView == null)
            return;

        RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(pos);
        if( viewHolder instanceof PeripheralHolder) {
            ((PeripheralHolder)viewHolder).updateProximity(discoveredPeripheral);
        }
    }

    /**
     * Replaces the list reference without any notify call and leaves selectedPosition unchanged.
     */
    public void setItems(ArrayList<PeripheralItem> items) {
        this.items = items;
    }

    /**
     * Rebinds both the old and the new row so the tint moves; the old row is skipped when nothing
     * was selected or it is the same position.
     */
    public void setSelectedItem(int position) {
        int previousPosition = selectedPosition;
        selectedPosition = position;
        if (previousPosition != RecyclerView.NO_POSITION && previousPosition != position)
            notifyItemChanged(previousPosition);
        notifyItemChanged(position);
    }

    final class PeripheralHolder extends RecyclerView.ViewHolder {
        FontTextView nameText;
        ImageView imageView;
        ImageView barsView;
        ImageView arrowView;

        PeripheralHolder(View itemView) {
            super(itemView);

            nameText = (FontTextView) itemView.findViewById(R.id.peripheralNameTextView);
            imageView = (ImageView) itemView.findViewById(R.id.peripheralImageView);
            barsView = (ImageView) itemView.findViewById(R.id.barsImageView);
            arrowView = (ImageView) itemView.findViewById(R.id.arrowImageView);
        }

        /**
         * Picks a bars drawable from the beacon proximity and tints it dark gray; any other
         * proximity value leaves resId at 0, which hides the bars.
         */
        public void updateProximity(PPLDiscoveredPeripheral peripheral) {
            int proximity = peripheral.getBeaconProximity();
            int resId = 0;

            // proximity: 1 = very near, 2 = near, 3 = far
            if (PPLDiscoveredPeripheral.PROXIMITY_IMMEDIATE == proximity) {
                resId = R.drawable.bars_very_near;
            } else if (PPLDiscoveredPeripheral.PROXIMITY_NEAR == proximity) {
                resId = R.drawable.bars_near;
            } else if (PPLDiscoveredPeripheral.PROXIMITY_FAR == proximity) {
                resId = R.drawable.bars_far;
            } else {
                resId = 0;
            }

            if( resId > 0) {
                barsView.setVisibility(View.VISIBLE);
                barsView.setImageResource(resId);
                int color = context.getResources().getColor(R.color.dark_gray);
                barsView.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
            } else {
                barsView.setVisibility(View.GONE);
            }
        }

        public ItemDetailsLookup.ItemDetails getItemDetails() {
            // getAdapterPosition returns NO_POSITION while the holder's position is pending after
            // a data change, and a null result then reports no item under the touch.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION)
                return null;
            return new PeripheralItemDetail(position, items.get(position));
        }
    }

    final class SectionHeaderHolder extends RecyclerView.ViewHolder {
        FontTextView titleText;

        SectionHeaderHolder(View itemView) {
            super(itemView);

            titleText = (FontTextView) itemView.findViewById(R.id.sectionTitleTextView);

        }
    }
}
