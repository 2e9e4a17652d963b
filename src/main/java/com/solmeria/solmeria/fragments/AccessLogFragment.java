/*
 * Shows the stored access log entries as a scrolling list on a screen that uses the shared custom
 * action bar. onCreateView inflates the layout and binds an adapter over the list returned by the
 * access log DAO. onResume then sets the action bar title and icons and calls reloadData, which
 * the base class leaves empty. The inner adapter reuses row views through a view holder and writes
 * each entry's fields as text.
 */
package com.solmeria.solmeria.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.realm.realmdaos.AccessLogDao;
import com.solmeria.solmeria.realm.realmmodels.AccessLogRealmModel;
import com.solmeria.solmeria.view.FontTextView;

import hirondelle.date4j.DateTime;

import java.util.List;
import java.util.TimeZone;

/**
 * Fragment that displays the Access Log details.
 */
public class AccessLogFragment extends ActionbarFragment {

	private static final String TAG = AccessLogFragment.class.getSimpleName();

	private ListView accessLogListView;
	private AccessLogAdapter accessLogAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_access_log, container, false);
		accessLogListView = (ListView) view.findViewById(R.id.solmeriaSequenceListView);
		// activity is assigned in ActionbarFragment.onCreate, which runs before onCreateView. The
		// log list is fetched once here and stays bound to the adapter.
		accessLogAdapter = new AccessLogAdapter(activity, R.layout.access_list_view_item, AccessLogDao.getInstance().getAccessLogs());
		accessLogListView.setAdapter(accessLogAdapter);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Passing -1 as the option image hides the right icon, because setOptionImage shows only
		// positive resource ids.
		setActionbar("Access Log", R.drawable.menu_black, -1, this);
		reloadData();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	private class AccessLogAdapter extends ArrayAdapter<AccessLogRealmModel> implements ListAdapter {

		private List<AccessLogRealmModel> accessLogs;
		private int itemLayoutId;

		/**
		 * The same list goes to both ArrayAdapter and accessLogs, so the row count the superclass
		 * reports matches the entries getView reads.
		 */
		public AccessLogAdapter(Context context, int layoutItemId, List<AccessLogRealmModel> aclRealmModels) {
			super(context, layoutItemId, aclRealmModels);
			this.accessLogs = aclRealmModels;
			this.itemLayoutId = layoutItemId;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			final AccessLogRealmModel accessLogRealmModel = accessLogs.get(position);

			ViewHolder holder;
			// The cast requires the adapter's context to be an AppCompatActivity; this fragment
			// passes its ActionbarActivity.
			LayoutInflater inflater = ((AppCompatActivity) getContext()).getLayoutInflater();

			// A row is inflated only when no recycled view is offered. The holder kept in the
			// view's tag saves a findViewById lookup for each field on reuse.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(itemLayoutId, parent, false);
				holder.btCodeTextView = (FontTextView) convertView.findViewById(R.id.btCodeTextView);
				holder.impulseTextView = (FontTextView) convertView.findViewById(R.id.impulseTextView);
				holder.syncedTextView = (FontTextView) convertView.findViewById(R.id.syncedTextView);
				holder.timeTextView = (FontTextView) convertView.findViewById(R.id.timeTextView);
				holder.deviceTextView = (FontTextView) convertView.findViewById(R.id.deviceTextView);
				holder.apiLevelTextView = (FontTextView) convertView.findViewById(R.id.apiLevelTextView);
				holder.bottomLine = convertView.findViewById(R.id.bottomLine);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The stored date is taken as seconds and scaled to milliseconds, so 1500 becomes
			// 1,500,000 ms. It is shown in the device's default time zone.
			DateTime dateTime = DateTime.forInstant(accessLogRealmModel.getDate() * 1000, TimeZone.getDefault());
			holder.btCodeTextView.setText(accessLogRealmModel.getBtCode());
			holder.timeTextView.setText(dateTime + "");
			// Appending "" turns these values into strings, so setText receives text rather than a
			// number.
			holder.impulseTextView.setText(accessLogRealmModel.getOpeningType() + "");
			holder.syncedTextView.setText(accessLogRealmModel.getSynced() + "");
			holder.deviceTextView.setText(accessLogRealmModel.getDevice() + "");
			holder.apiLevelTextView.setText(accessLogRealmModel.getApiLevel() + "");

			return convertView;
		}

		final class ViewHolder {
			FontTextView btCodeTextView;
			FontTextView timeTextView;
			FontTextView syncedTextView;
			FontTextView impulseTextView;
			FontTextView deviceTextView;
			FontTextView apiLevelTextView;
			View bottomLine;
		}

		/**
		 * With a single view type, every recycled row has the same layout and holder tag.
		 */
		@Override
		public int getViewTypeCount() {

			return 1;
		}
	}
}
