/*
 * Builds each row of an accessory list, inflating the layout only when no view is handed back for
 * reuse and caching its child views in an AccessoryViewHolder stored as the view's tag. getView
 * uses the accessory's peripheral type code to pick an icon and a title, formats and colours that
 * title, and then fills the second line in one of three ways. It shows a paired-with text with
 * firmware version and insert date, or a serial-number line, or hides the line. The activity
 * passed to the constructor supplies the inflater, strings and colours.
 */
package com.solmeria.solmeria.fragments.accessories.adapters;

import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.facade.models.Accessory;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.facade.models.PeripheralType;
import com.solmeria.solmeria.utilities.SCKDateUtils;
import com.solmeria.solmeria.view.FontTextView;

import java.text.DateFormat;
import java.util.List;

import org.apache.commons.lang3.text.WordUtils;

/**
 * AccessoriesListAdapter custom adapter
 */
public class AccessoriesListAdapter extends ArrayAdapter<Accessory> {

	/**
	 * Supplies the layout inflater, string resources and colour resources used in getView.
	 */
	private AppCompatActivity activity;
	/**
	 * Layout inflated for new rows; it must contain the three view ids looked up below.
	 */
	private int layoutResource;

	public AccessoriesListAdapter(AppCompatActivity activity, int resource, List<Accessory> accessories) {
		super(activity, resource, accessories);

		this.activity = activity;
		this.layoutResource = resource;
	}

	@Override
	public View getView(int rowPosition, View customView, ViewGroup parent) {

		// The type checks below read peripheral_type.code, so each item needs a non-null
		// peripheral_type.
		final Accessory curAccessory = getItem(rowPosition);

		LayoutInflater inflater = activity.getLayoutInflater();

		// A reused view already carries its holder tag, so the findViewById lookups run only for
		// newly inflated rows.
		if (customView == null) {

			AccessoryViewHolder viewHolder = new AccessoryViewHolder();

			// Bind View fields to Objects
			customView = inflater.inflate(layoutResource, parent, false);
			viewHolder.nameTextView = (FontTextView) customView.findViewById(R.id.accessoryNameTextView);
			viewHolder.typeTextView = (FontTextView) customView.findViewById(R.id.accessoryTypeSectionTextView);
			viewHolder.imageView = (ImageView) customView.findViewById(R.id.accessoryImageView);

			customView.setTag(viewHolder);
		}

		// Reached for both new and reused rows, since the tag was set before this point in either
		// case.
		AccessoryViewHolder viewHolder = (AccessoryViewHolder) customView.getTag();

		// By default the serial line and the "SOLMERIA " prefix are both shown. Only the two
		// integrated types turn them off. A code that matches no branch leaves the title empty, so
		// the label reads just "SOLMERIA ".
		String accessoryTitle = "";
        String accessoryNameTitle = "";
        boolean isSerial = true;
        boolean isType = true;

        // Each check calls equals on the expected code, so a null code matches no branch rather
        // than throwing.
        if (Peripheral.getFobType().equals(curAccessory.peripheral_type.code)) {
            //fob
            accessoryTitle = WordUtils.capitalize(activity.getString(R.string.remote_control));
            viewHolder.imageView.setImageResource(R.drawable.accessory_list_remote);
        }  else if (Peripheral.getKeypadType().equals(curAccessory.peripheral_type.code)) {
            //keypad
            accessoryTitle = WordUtils.capitalize(activity.getString(R.string.keyboard));
            viewHolder.imageView.setImageResource(R.drawable.accessory_list_keypad);
        } else if (Peripheral.getSolmeriaTagType().equals(curAccessory.peripheral_type.code)) {
            //tag
            accessoryTitle = WordUtils.capitalize(activity.getString(R.string.solmeria_reader));
            viewHolder.imageView.setImageResource(R.drawable.accessory_list_reader);
        } else if (PeripheralType.INTEGRATED_KEYPAD_TYPE.equals(curAccessory.peripheral_type.code)) {
            //integrated keypad
            accessoryTitle = WordUtils.capitalize(activity.getString(R.string.integrated_keypad));
            viewHolder.imageView.setImageResource(R.drawable.accessory_list_keypad);
            isSerial = false;
            isType = false;
        } else if (PeripheralType.INTEGRATED_TAG_READER_TYPE.equals(curAccessory.peripheral_type.code)) {
            //integrated reader
            accessoryTitle = WordUtils.capitalize(activity.getString(R.string.integrated_reader));
            viewHolder.imageView.setImageResource(R.drawable.accessory_list_reader);
            isSerial = false;
            isType = false;
        }

        // Example: "Remote control" becomes "SOLMERIA Remote Control" here, and is upper-cased on the
        // next line.
        accessoryNameTitle = String.format(isType ? "SOLMERIA %1$s" : "%1$s", accessoryTitle);

        Spannable wordtoSpan = new SpannableString(accessoryNameTitle.toUpperCase());

        // The offset 9 is the length of "SOLMERIA " in the format above, so the two must change
        // together. The prefix keeps the view's default color.
        if(isType) {
            // color everything after the "SOLMERIA " prefix
            wordtoSpan.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.black)), 9, wordtoSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        viewHolder.typeTextView.setText(wordtoSpan, TextView.BufferType.SPANNABLE);

		// Stays empty when insert_time is null; otherwise the date is formatted in the default
		// locale's date style.
		String insertDateString = "";
		if (curAccessory.insert_time != null)
			insertDateString = DateFormat.getDateInstance().format(SCKDateUtils.getDate(curAccessory.insert_time));

		// Used when the peripheral, its firmware record or its version string is missing or empty.
		String firmWareVersionString = "1.0";
		if (curAccessory.peripheral != null && curAccessory.peripheral.peripheral_firmware != null && !TextUtils.isEmpty(curAccessory.peripheral.peripheral_firmware.version)) {
			firmWareVersionString = curAccessory.peripheral.peripheral_firmware.version;
		}

        Spannable wordToSpan = null;

		// Taken whenever paired_peripherals is non-null, even if that collection is empty, and it
		// prints the peripheral's btcode rather than the accessory's own.
		if (curAccessory.paired_peripherals != null) {
			String whiteString = String.format(activity.getString(R.string.paired_with), curAccessory.peripheral.btcode, firmWareVersionString, insertDateString);
			wordToSpan = new SpannableString(whiteString);
			// The whole text is first set black, and the two grey spans added next are laid over
			// the label before the btcode and the text between version and date. That leaves the
			// btcode, version and date black.
			wordToSpan.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.black)), 0, wordToSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			//grey span
			int lastIndexWhite = whiteString.indexOf(curAccessory.peripheral.btcode);
			wordToSpan.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.medium_gray)), 0, lastIndexWhite, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			// The date is searched only after the end of the first version match, so earlier text
			// equal to the date is skipped. Example: a version "1.0" starting at index 20 gives
			// postFirstIndex 23.
			int postFirstIndex = whiteString.indexOf(firmWareVersionString) + firmWareVersionString.length();
			int firstIndexGray2 = whiteString.indexOf(insertDateString, postFirstIndex);
			wordToSpan.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.medium_gray)), postFirstIndex, firstIndexGray2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			viewHolder.nameTextView.setText(wordToSpan, TextView.BufferType.SPANNABLE);

		} else {

			// The integrated types clear isSerial, so for them wordToSpan stays null and the name
			// line is hidden below.
			if (isSerial) {

				accessoryNameTitle = String.format("S/N %1$s", curAccessory.btcode);
				wordToSpan = new SpannableString(accessoryNameTitle);

				wordToSpan.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.black)), 0, wordToSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				//grey span
				int lastIndexWhite = accessoryNameTitle.indexOf(curAccessory.btcode);
				// For btcode "AB12" the text is "S/N AB12" and indexOf gives 4, so "S/N " (0–4)
				// turns grey while the code (4–8) stays black.
				wordToSpan.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.medium_gray)), 0, lastIndexWhite, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			}

			if (wordToSpan != null) {
				viewHolder.nameTextView.setVisibility(View.VISIBLE);
				viewHolder.nameTextView.setText(wordToSpan, TextView.BufferType.SPANNABLE);
			} else
				viewHolder.nameTextView.setVisibility(View.GONE);
		}

		return customView;
	}

	/**
	 * Cached child views of one row, kept as the row view's tag so reused rows skip the lookups.
	 */
	final class AccessoryViewHolder {
		FontTextView nameTextView;
        FontTextView typeTextView;
		ImageView imageView;
	}

}
