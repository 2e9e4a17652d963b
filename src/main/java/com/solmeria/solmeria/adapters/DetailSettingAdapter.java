/*
 * Binds a list of DetailSetting entries to rows showing a title, a description and a checkbox set
 * from each entry's value. Rows use the view-holder pattern: a recycled view carries its holder as
 * a tag, so the view lookups run only when a row is first inflated.
 */
package com.solmeria.solmeria.adapters;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.viewmodels.DetailSetting;

import java.util.ArrayList;

public class DetailSettingAdapter extends ArrayAdapter<DetailSetting> {

	private static final String TAG = "DetailSettingAdapter";

	private ArrayList<DetailSetting> settings;
	private int layoutResId;

	public DetailSettingAdapter(Context context, int layoutResourceId, ArrayList<DetailSetting> items) {
		super(context, layoutResourceId, items);
		settings = items;
		layoutResId = layoutResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		DetailSettingHolder holder = new DetailSettingHolder();

		// The adapter's context must be an AppCompatActivity; any other context throws
		// ClassCastException here.
		LayoutInflater inflater = ((AppCompatActivity) getContext()).getLayoutInflater();

		if (view == null) {
			view = inflater.inflate(layoutResId, parent, false);

			holder.title = (TextView) view.findViewById(R.id.settingsTitleTextView);
			holder.toggle = (CheckBox) view.findViewById(R.id.settingsSwitch);
			holder.description = (TextView) view.findViewById(R.id.settingsDescriptionTextView);

			view.setTag(holder);
		}
		else {  holder = (DetailSettingHolder) view.getTag();
		}

		holder.title.setText(settings.get(position).title);
		holder.description.setText(settings.get(position).description);
		// Only the checked state is set; no listener is attached here, so toggling the box does
		// not change the DetailSetting.
		holder.toggle.setChecked(settings.get(position).value);

		return view;
	}

	final class DetailSettingHolder {
		TextView title;
		TextView description;
		CheckBox toggle;
	}
}
