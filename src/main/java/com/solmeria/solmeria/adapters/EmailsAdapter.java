/*
 * Shows a list of Email entries, each with a check icon that is violet when the caller's
 * selectedEmails list contains the entry and grey otherwise. Rows follow the view-holder pattern,
 * with the holder kept in the view's tag so a recycled row skips the view lookups.
 */
package com.solmeria.solmeria.adapters;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.facade.models.Email;
import com.solmeria.solmeria.view.FontTextView;

import java.util.ArrayList;
import java.util.List;

public class EmailsAdapter extends ArrayAdapter<Email> {

	private static final String TAG = "EmailsAdapter";

	private ArrayList<Email> emails;
	/**
	 * Read here, never changed; edits by its owner show up once the list redraws.
	 */
	private List<Email> selectedEmails;
	private int layoutResId;

	public EmailsAdapter(Context context, int layoutResourceId, ArrayList<Email> emails, List<Email> selectedEmails) {
		super(context, layoutResourceId, emails);
		this.emails = emails;
		this.selectedEmails = selectedEmails;
		layoutResId = layoutResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		Email contact = emails.get(position);
		EmailHolder holder = new EmailHolder();

		LayoutInflater inflater = ((AppCompatActivity) getContext()).getLayoutInflater();

		if (view == null) {
			view = inflater.inflate(layoutResId, parent, false);

			holder.emailText = (FontTextView) view.findViewById(R.id.simpleEnabledTitleTextView);
			holder.checkIcon = (ImageView) view.findViewById(R.id.simpleEnabledTitleImageView);
			holder.bottomLine = view.findViewById(R.id.bottomLineView);

			view.setTag(holder);
		}
		else {  holder = (EmailHolder) view.getTag();
		}

		holder.emailText.setText(contact.email);
		// contains uses Email.equals, so a row counts as selected by whatever equality Email
		// defines.
		holder.checkIcon.setImageDrawable(
				selectedEmails.contains(contact) ?
				getContext().getResources().getDrawable(R.drawable.circle_checkbox_violet):
				getContext().getResources().getDrawable(R.drawable.circle_checkbox_grey));
		// The divider is hidden only on the last row, e.g. position 4 of 5.
		holder.bottomLine.setVisibility(position == emails.size() - 1 ? View.GONE : View.VISIBLE);

		return view;
	}

	@Override
	public int getViewTypeCount (){
		return 1;
	}

	final class EmailHolder {
		FontTextView emailText;
		ImageView checkIcon;
		View bottomLine;
	}
}
