/*
 * Renders peripherals as list rows showing a name, description, address and colour swatch. In
 * selection mode each row also gets a checkbox icon that reflects whether the peripheral's btcode
 * is in selectedBtcodes. Callers change selectedBtcodes and call notifyDataSetChanged to update
 * the icons, because the adapter never modifies that list itself. Row views are recycled through a
 * view holder stored as each view's tag.
 */
package com.solmeria.solmeria.fragments.lockgroups.adapters;

import android.graphics.Color;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.solmeria.entrematic.utils.EntrematicUtils;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.view.FontTextView;

import java.util.ArrayList;
import java.util.List;

public class LockGroupPeripheralListAdapter extends ArrayAdapter<Peripheral> {

    /**
     * Btcodes the caller marks as selected; rows are matched by btcode rather than by position, so
     * the selection survives reordering of the list.
     */
    public List<String> selectedBtcodes = new ArrayList<>();
    private AppCompatActivity activity;
    private int layoutResId;
    /**
     * Fixed at construction; when false, the checkbox is hidden on every row.
     */
    private boolean selectionMode = false;

    private boolean isSelectionMode() {
        return selectionMode;
    }

    public LockGroupPeripheralListAdapter(AppCompatActivity activity, int resource, List<Peripheral> objects, boolean selectionMode) {
        super(activity, resource, objects);
        this.activity = activity;
        this.layoutResId = resource;
        this.selectionMode = selectionMode;
    }

    @Override
    public View getView(final int position, View convertView,
                        ViewGroup parent) {
        PeripheralViewHolder viewHolder = null;

        final Peripheral peripheral = getItem(position);

        LayoutInflater inflater = activity.getLayoutInflater();
        // Only a freshly inflated row looks up its children; a recycled row reuses the holder kept
        // in its tag.
        if (convertView == null) {
            viewHolder = new PeripheralViewHolder();
            convertView = inflater.inflate(layoutResId, parent, false);
            viewHolder.nameTextView = (FontTextView) convertView
                    .findViewById(R.id.nameTextView);
            viewHolder.descriptionTextView = (FontTextView) convertView
                    .findViewById(R.id.descriptionTextView);

            viewHolder.addressTextView = (FontTextView) convertView
                    .findViewById(R.id.addressSubTextTv);

            viewHolder.addressImageView = (ImageView) convertView
                    .findViewById(R.id.addressImageView);

            viewHolder.locationLayout = (LinearLayout) convertView.findViewById(
                    R.id.locationLayout);

            viewHolder.colorView = convertView.findViewById(R.id.colorView);

            viewHolder.checkBox = (ImageButton) convertView.findViewById(
                    R.id.checkBox);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (PeripheralViewHolder) convertView
                    .getTag();
        }

        // Falls back to the btcode when the presentation name is null or empty.
        viewHolder.nameTextView.setText(
                !TextUtils.isEmpty(peripheral.getPresentationName()) ? peripheral.getPresentationName() : peripheral.btcode);
        viewHolder.descriptionTextView.setText(peripheral.desc);
        viewHolder.addressTextView.setText(peripheral.address);

        if (!isSelectionMode()) {
            viewHolder.checkBox.setVisibility(View.GONE);
        } else {
            // Selection is shown by the icon alone: violet when the btcode is in selectedBtcodes,
            // grey otherwise.
            boolean isSelected = selectedBtcodes.contains(peripheral.btcode);
            viewHolder.checkBox.setImageResource(isSelected ? R.drawable.circle_checkbox_violet : R.drawable.circle_checkbox_grey);
        }

        // The swatch colour is chosen in order. Peripherals whose version code is entrematic map
        // any non-null tag through EntrematicUtils, even an empty one. Any other non-empty tag
        // goes through Peripheral.getColorCode and Color.parseColor. With no tag, the swatch is
        // set INVISIBLE so it still keeps its space in the row.
        if (peripheral.color_tag != null &&
                "entrematic".equals(peripheral.peripheral_version.code)) {
            viewHolder.colorView.setVisibility(View.VISIBLE);
            viewHolder.colorView.setBackgroundColor(
                    EntrematicUtils.getColorForTag(peripheral.color_tag));
        } else if (peripheral.color_tag != null && !peripheral.color_tag.isEmpty()) {
            viewHolder.colorView.setVisibility(View.VISIBLE);
            viewHolder.colorView.setBackgroundColor(
                    Color.parseColor(Peripheral.getColorCode(peripheral.color_tag)));
        } else {
            viewHolder.colorView.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    /**
     * Child views of one row, looked up once and reused each time that row view is recycled for
     * another item.
     */
    private final class PeripheralViewHolder {
        FontTextView nameTextView;
        FontTextView descriptionTextView;
        FontTextView addressTextView;
        LinearLayout locationLayout;
        ImageView addressImageView;
        ImageButton checkBox;
        View colorView;
    }
}
