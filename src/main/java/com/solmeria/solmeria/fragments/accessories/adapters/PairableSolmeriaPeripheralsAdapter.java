/*
 * Lists peripherals available for pairing, each row showing a name with btcode as fallback, a
 * description, an address and an optional colour swatch. Rows are inflated only when no view is
 * reused, and their views are cached in a PeripheralViewHolder set as the tag. The location
 * block's visibility is read from the app settings only at inflation time, so a reused row keeps
 * the value it was created with.
 */
package com.solmeria.solmeria.fragments.accessories.adapters;

import android.graphics.Color;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.fragments.accessories.fob.adapters.RemoteButtonsAdapter;
import com.solmeria.solmeria.utilities.SettingsUtilities;
import com.solmeria.solmeria.view.FontTextView;

import java.util.List;

/**
 * PairableSolmeriaPeripheralsAdapter custom adapter
 */
public class PairableSolmeriaPeripheralsAdapter extends ArrayAdapter<Peripheral> {

	private static final String TAG = RemoteButtonsAdapter.class.getSimpleName();
	/**
	 * Supplies the layout inflater for new rows.
	 */
	private AppCompatActivity activity;
	private int layoutResource;

	public PairableSolmeriaPeripheralsAdapter(AppCompatActivity activity, int resource, List<Peripheral> peripherals) {
		super(activity, resource, peripherals);

		this.activity = activity;
		this.layoutResource = resource;
	}

	@Override
	public View getView(int rowPosition, View customView, ViewGroup parent) {

		final Peripheral currentPeripheral = getItem(rowPosition);

		LayoutInflater inflater = activity.getLayoutInflater();

		if (customView == null) {

			PeripheralViewHolder viewHolder = new PeripheralViewHolder();

			// Bind View fields to Objects
			customView = inflater.inflate(layoutResource, parent, false);
			viewHolder.nameTextView = (FontTextView) customView.findViewById(R.id.pairablePeripheralListNameTextView);
			viewHolder.descriptionTextView = (FontTextView) customView.findViewById(R.id.pairablePeripheralListDesctiptionTextView);
			viewHolder.addressTextView = (FontTextView) customView.findViewById(R.id.lockAddressSubTextView);
			viewHolder.imageView = (ImageView) customView.findViewById(R.id.pairablePeripheralImageView);
			viewHolder.locationLayout = (RelativeLayout) customView.findViewById(R.id.pairablePeripheralListLocationLayout);
			viewHolder.locationLayout.setVisibility(SettingsUtilities.getInstance().getAppSettings().isHideLocation() ? View.GONE : View.VISIBLE);
			viewHolder.colorView = customView.findViewById(R.id.pairablePeripheralColorView);

			customView.setTag(viewHolder);
		}

		PeripheralViewHolder viewHolder = (PeripheralViewHolder) customView.getTag();

		// For a null item the binding is skipped and the row is returned as inflated or reused.
		if (currentPeripheral != null) {

			// A null or empty name falls back to the btcode.
			viewHolder.nameTextView.setText(!TextUtils.isEmpty(currentPeripheral.name) ? currentPeripheral.name : currentPeripheral.btcode);

			viewHolder.descriptionTextView.setText(currentPeripheral.desc);

			viewHolder.addressTextView.setText(currentPeripheral.address);

			// Color.parseColor throws IllegalArgumentException when the string from getColorCode
			// is not a colour format it accepts.
			if (currentPeripheral.color_tag != null && !currentPeripheral.color_tag.isEmpty()) {
				viewHolder.colorView.setVisibility(View.VISIBLE);
				viewHolder.colorView.setBackgroundColor(Color.parseColor(Peripheral.getColorCode(currentPeripheral.color_tag)));
			} else
				viewHolder.colorView.setVisibility(View.INVISIBLE);
		}
		return customView;
	}

	/**
	 * Child views found once per inflated row and reused on every later bind.
	 */
	final class PeripheralViewHolder {
		FontTextView nameTextView;
		FontTextView descriptionTextView;
		FontTextView addressTextView;
		ImageView imageView;
		RelativeLayout locationLayout;
		View colorView;
	}

}
