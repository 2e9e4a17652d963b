/*
 * Welcome page of the tutorial pager: it inflates its layout and connects tappable views to
 * actions. The keypad image starts the virtual keyboard activity with a slide animation. The login
 * text replaces the page with a LoginFragment marked as opened from the tutorial. The install
 * button starts the installer for a result, unless proximity use is off in app settings, in which
 * case only an alert appears. The QR code image is wired to a scan but hidden, and the title is
 * rendered from an HTML string resource.
 */
package com.solmeria.solmeria.fragments.tutorial;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.BaseActivity;
import com.solmeria.solmeria.activities.InstallerActivity;
import com.solmeria.solmeria.activities.VirtualKeyboardActivity;
import com.solmeria.solmeria.enums.RequestCode;
import com.solmeria.solmeria.fragments.LoginFragment;
import com.solmeria.solmeria.utilities.SettingsUtilities;
import com.solmeria.solmeria.view.FontButton;
import com.solmeria.solmeria.view.FontTextView;
import com.solmeria.solmeria.viewmodels.TutorialItem;
import com.solmeria.sclaksdk.enums.QrCodeScanMode;
import com.solmeria.sclaksdk.utilities.AlertUtils;

import java.util.List;

public class TutorialWelcomeFragment extends TutorialPageFragment {

	private static final String TAG = "TutorialWelcomeFragment";

	/**
	 * Leaves pos, mItems, context and resources unset; only the other constructor fills them.
	 */
	public TutorialWelcomeFragment() {
	}

	/**
	 * Stores the page position, the tutorial items, the hosting activity and its resources into
	 * the inherited fields that the page uses later.
	 */
	@SuppressLint("ValidFragment")
	public TutorialWelcomeFragment(BaseActivity mContext, int position, List<TutorialItem> mItems) {

		this.pos = position;
		this.mItems = mItems;
		this.context = mContext;
		this.resources = mContext.getResources();
	}

	/**
	 * Opens the virtual keyboard activity
	 */
	private void openVirtualKeyboard() {
		Intent intent = new Intent(activity, VirtualKeyboardActivity.class);
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.activity_slide_in_left, R.anim.activity_slide_out_right);
	}

	/**
	 * Opens the Login Fragment to login to the app
	 */
	private void openLogin() {

		LoginFragment loginFragment = new LoginFragment();
		loginFragment.presentedFromTutorial = true;
		replaceFragment(loginFragment);
	}

	/**
	 * open to install lock
	 */
	private void openInstaller() {

		// With proximity use disabled, the installer is never started and the user only sees the
		// alert.
		if (!SettingsUtilities.getInstance().getAppSettings().isUseProximity()) {
			AlertUtils.sendAlert(getString(R.string.install), getString(R.string.install_disabled), activity);
			return;
		}

		Intent intent = new Intent(getContext(), InstallerActivity.class);
		intent.putExtra("PRESENTED_FROM_ADD_LOCK", true);

		// The request code is the LockCode ordinal, so reordering the RequestCode enum changes the
		// code the result handler receives.
		startActivityForResult(intent, RequestCode.LockCode.ordinal());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_tutorial_welcome, container, false);
		final ImageView keypad = (ImageView) view.findViewById(R.id.keypadImageView);
		keypad.setVisibility(View.VISIBLE);
		keypad.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openVirtualKeyboard();
			}
		});
		final ImageView qrcode = (ImageView) view.findViewById(R.id.qrcodeImageView);
		// Hidden, so its scan listener can only fire if the view is made visible elsewhere.
		qrcode.setVisibility(View.GONE);
		qrcode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showQrCodeScan(QrCodeScanMode.SCAN_TO_OPEN);
			}
		});
		FontTextView login = (FontTextView) view.findViewById(R.id.loginTextView);
		login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openLogin();
			}
		});
		FontButton install = (FontButton) view.findViewById(R.id.installButton);
		install.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openInstaller();
			}
		});
		final FontTextView tutorialTitle = (FontTextView) view.findViewById(R.id.tutorialTitleTextView);
		// Html.fromHtml lets the welcome string resource carry inline markup, such as bold text,
		// into the title.
		tutorialTitle.setText(Html.fromHtml(getString(R.string.tutorial_welcome)));
		return view;
	}
}
