/*
 * Shows a full-screen blocking panel with an image, a title, a description and one button that
 * leads to payment. Text and image come from the constructor or the setters, and each setter
 * stores its value and updates its view only once that view exists. onViewCreated then copies the
 * stored values into the views. A button tap checks connectivity and either shows a no-connection
 * alert or starts PaymentActivity for a result, passing the code set through
 * setCurrPeripheralBtCode.
 */
package com.solmeria.solmeria.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.BaseActivity;
import com.solmeria.solmeria.activities.PaymentActivity;
import com.solmeria.solmeria.enums.RequestCode;
import com.solmeria.solmeria.utilities.ConnectivityUtils;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.view.FontButton;
import com.solmeria.solmeria.view.FontTextView;
import com.solmeria.sclaksdk.utilities.AlertUtils;

@SuppressLint("ValidFragment")
public class GotoStoreFragment extends Fragment {

	private static final String TAG = GotoStoreFragment.class.getSimpleName();
	
	private ImageView imageView;
	private FontTextView titleView, descriptionView;
	private FontButton button;
	private BaseActivity activity;
	private int imageResId;
	/**
	 * btCode has no constructor parameter, so it stays null unless setCurrPeripheralBtCode is
	 * called before the button is tapped.
	 */
	private String title, description, buttonText , btCode;
	
	@SuppressLint("ValidFragment")
	public GotoStoreFragment(BaseActivity activity, String title, String description, String buttonText, int imageResId) {
		this.activity = activity;
		this.title = title;
		this.description = description;
		this.imageResId = imageResId;
		this.buttonText = buttonText;
		
	}
	
	public GotoStoreFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_goto_store, container, false);
		RelativeLayout layout = (RelativeLayout) rootView.findViewById(R.id.blockingAlertLayout);
		// Registering a listener makes the layout clickable, so taps land on it instead of
		// reaching views behind the overlay.
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Swallows clicks on the blocking overlay
			}
		});
		
        imageView = (ImageView) rootView.findViewById(R.id.blockingAlertImageView);
        titleView = (FontTextView) rootView.findViewById(R.id.blockingAlertTitleTextView);
        descriptionView = (FontTextView) rootView.findViewById(R.id.blockingAlertDescriptionTextView);
        button = (FontButton) rootView.findViewById(R.id.blockingAlertButton);
        // Applied again in onViewCreated, so a value changed through setButtonText in between is
        // still shown.
        button.setText(buttonText);
        button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// activity is null when the no-argument constructor was used, so the host activity
				// is fetched at click time instead.
				if (activity == null) activity = (BaseActivity) getActivity();
				if(!ConnectivityUtils.connectionIsOn(activity)){
					AlertUtils.sendAlert(getString(R.string.title_store), getString(R.string.alert_no_internet_connection), activity, null);
				}else{
					Intent paymentIntent = new Intent(activity, PaymentActivity.class)
							.putExtra("EXTRA_BTCODE", btCode);
					// The request code is the enum's ordinal, so the host's onActivityResult must
					// compare against RequestCode.Payment.ordinal(), and reordering the enum
					// changes the number.
					activity.startActivityForResult(paymentIntent, RequestCode.Payment.ordinal());
				}
			}
		});
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		 try {
		  titleView.setText(title);
	        descriptionView.setText(description);
	        button.setText(buttonText);
	        // A value of 0, the default with the no-argument constructor, or a negative value
	        // leaves the image the layout already shows.
	        if (imageResId > 0)
	            imageView.setImageDrawable(getResources().getDrawable(imageResId));
		} catch (Exception e) {
			// Any failure while filling the views is only logged, and the inflated layout stays as
			// it is.
			LogHelperApp.e(TAG, "unable to create view", e);
		}
	}

	public void setButtonText(String buttonText) {
		this.buttonText = buttonText;
		// Before onCreateView the button is null, so only the field is stored and onViewCreated
		// applies it later.
		if (button != null) button.setText(buttonText);
	}
	
	public void setCurrPeripheralBtCode(String btCode) {
		// No view depends on this value, and it is read on each tap, so a later call changes the
		// code sent with the next payment launch.
		this.btCode = btCode;
	}

	public void setDescription(String description) {
		this.description = description;
		if (descriptionView != null) descriptionView.setText(this.description);
	}

	public void setImageResId(int imageResId) {
		this.imageResId = imageResId;
		// Same guard as onViewCreated: the image is replaced only for a positive id and only once
		// the view exists.
		if (imageView != null && imageResId > 0) imageView.setImageDrawable(getResources().getDrawable(imageResId));
	}

	public void setTitle(String title) {
		this.title = title;
		if (titleView != null) titleView.setText(this.title);
	}
}
