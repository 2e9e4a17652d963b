/*
 * Shows discovered peripherals in list rows, one per PPLDiscoveredPeripheral, with an optional
 * dimmed look fixed at construction. Each label prefers the known Peripheral record from
 * SCKFacade, looked up by btcode, then the discovered firmware version, then just the btcode, the
 * same precedence PeripheralsAdapter uses. Rows are recycled through a holder stored in the view
 * tag.
 */
package com.solmeria.solmeria.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.solmeria.passepartout.peripherals.PPLDiscoveredPeripheral;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.view.FontTextView;

import java.util.List;

public class PeripheralsListAdapter extends ArrayAdapter<PPLDiscoveredPeripheral> {

    private static final String logTag = PeripheralsAdapter.class.getSimpleName();

    final class PeripheralListHolder {
        FontTextView nameText;
        ImageView imageView;
    }

    private int layoutResId;
    private boolean dimmed;

    public PeripheralsListAdapter(Context context, int resource, boolean dimmed, List<PPLDiscoveredPeripheral> objects) {
        super(context, resource, objects);
        layoutResId = resource;
        this.dimmed = dimmed;
    }

    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        PPLDiscoveredPeripheral peripheral = getItem(position);
        PeripheralListHolder listHolder;
        // A new holder is made only for a new row; a recycled row brings back the holder tagged on
        // it when it was inflated.
        if (convertView == null) {
            listHolder = new PeripheralListHolder();
        } else {
            listHolder = (PeripheralListHolder)convertView.getTag();
        }
        LayoutInflater inflater = ((AppCompatActivity) getContext()).getLayoutInflater();
        if( convertView == null ) {

            convertView = inflater.inflate(layoutResId, parent, false);

            listHolder.nameText = (FontTextView) convertView.findViewById(R.id.peripheralNameTextView);
            listHolder.imageView = (ImageView) convertView.findViewById(R.id.peripheralImageView);
            // Dimming is set only when a row is inflated; every row of one adapter shares the same
            // flag, so recycled rows already carry it.
            if (dimmed) {
                listHolder.imageView.setAlpha(0.5f);
                listHolder.nameText.setAlpha(0.5f);
            }
            convertView.setTag(listHolder);
        }

        // Looked up on every bind, so the label follows the facade's current record for this
        // btcode.
        Peripheral knownPeripheral = SCKFacade.getInstance().getPeripheralWithBtcode(peripheral.getBtcode());
        if (knownPeripheral != null &&
                knownPeripheral.peripheral_firmware != null &&
                knownPeripheral.peripheral_firmware.version != null &&
                knownPeripheral.peripheral_firmware.version.length() > 0) {
            listHolder.nameText.setText(String.format("%s\n%s v%s", knownPeripheral.peripheral_type.name, peripheral.btcode, knownPeripheral.peripheral_firmware.version));
        } else  if(peripheral.firmwareVersion != null && peripheral.firmwareVersion.length() > 0){
            listHolder.nameText.setText(String.format("%s v%s", peripheral.btcode, peripheral.firmwareVersion));
        } else {
            listHolder.nameText.setText(peripheral.btcode);
        }

        return  convertView;
    }
}
