/*
 * Builds a settings screen in which each section's detail row shares one row layout: a title, an
 * icon, a description and a switch or seek bar. Each time the fragment resumes, populateSections
 * reloads AppSettings and fills every section's texts. It sets each control from stored state
 * before wiring its listener, and hides the sections that need Bluetooth Low Energy when the
 * device lacks it. Most listeners write the new value into AppSettings and persist it through
 * SettingsUtilities. Two-factor goes to the server, passcode opens another fragment, location
 * hiding first checks the account password, and proximity also starts or stops the Bluetooth scan.
 * Tapping the version line repeatedly unlocks a developer options row whose flag is kept in Prefs.
 */
package com.solmeria.solmeria.fragments;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.android.volley.Request;
import com.solmeria.passepartout.managers.TocTocGestureAnalyzer;
import com.solmeria.passepartout.utils.BleUtils;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.facade.models.User;
import com.solmeria.solmeria.fragments.settings.SettingsBluetoothFragment;
import com.solmeria.solmeria.models.AppSettings;
import com.solmeria.solmeria.utilities.CommonUtilities;
import com.solmeria.solmeria.utilities.CustomProgressDialog;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.utilities.Prefs;
import com.solmeria.solmeria.utilities.SettingsUtilities;
import com.solmeria.solmeria.view.FontTextView;
import com.solmeria.sclaksdk.managers.SCKBluetoothScannerManager;
import com.solmeria.sclaksdk.utilities.AlertUtils;

import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.lang3.text.WordUtils;

/**
 * Views are bound by ButterKnife in onCreateView and unbound in onDestroyView, so rootView and the
 * bound fields are only usable between those two calls. populateSections runs from onResume,
 * inside that window.
 */
public class SettingsFragment extends ActionbarFragment {

	/**
	 * Inflated layout root; section headers and whole sections that are not bound as fields are
	 * looked up through it with findViewById.
	 */
	private View rootView;

	/**
	 * Handle returned by ButterKnife.bind, released in onDestroyView.
	 */
	private Unbinder unbinder;

	/**
	 * Each detail row reuses the same child ids, so every setup method looks up
	 * settingsTitleTextView, settingsImageView, settingsDescriptionTextView and the switch inside
	 * its own detail row rather than from rootView, where the ids would clash.
	 */
	@BindView(R.id.settingHideDisabledSectionDetail)
	LinearLayout settingHideDisabledSectionDetail;

	@BindView(R.id.settingProximitySectionDetail)
	LinearLayout settingProximitySectionDetail;

	@BindView(R.id.settingBatterySectionDetail)
	LinearLayout settingBatterySectionDetail;

	/**
	 * Whole auto-open section, bound so setupAutoOpenSection can show or hide it directly instead
	 * of through rootView.
	 */
	@BindView(R.id.settingAutoOpenSection)
	LinearLayout settingAutoOpenSection;

	@BindView(R.id.settingAutoOpenSectionDetail)
	LinearLayout settingAutoOpenSectionDetail;

	@BindView(R.id.settingHintSectionDetail)
	LinearLayout settingHintSectionDetail;

	@BindView(R.id.settingVirtualKeyboardSectionDetail)
	LinearLayout settingVirtualKeyboardSectionDetail;

	@BindView(R.id.settingKnockKnockSectionDetail)
	LinearLayout settingKnockKnockSectionDetail;

	@BindView(R.id.settingDefaultViewSectionDetail)
	LinearLayout settingDefaultViewSectionDetail;

	@BindView(R.id.settingPasscodeSectionDetail)
	LinearLayout settingPasscodeSectionDetail;

	@BindView(R.id.settingTwoFactorSectionDetail)
	LinearLayout settingTwoFactorSectionDetail;

    /**
     * Whole Bluetooth section; a click anywhere on it is routed to bluetoothSectionClick.
     */
    @BindView(R.id.bluetoothSection)
    LinearLayout bluetoothSection;

    @BindView(R.id.bluetoothSectionHeader)
    LinearLayout bluetoothSectionHeader;

    @BindView(R.id.bluetoothSectionDetail)
    LinearLayout bluetoothSectionDetail;

    @BindView(R.id.settingLocationVisibilitySectionDetail)
    LinearLayout settingLocationVisibilitySectionDetail;

    /**
     * Visible only while the SHOW_DEVELOPER_OPTIONS preference is true; a click on it is routed to
     * developerOptionsClick.
     */
    @BindView(R.id.developerOptionsComponent)
    LinearLayout developerOptionsComponent;

    @BindView(R.id.benchmarkSectionDetail)
    LinearLayout benchmarkSectionDetail;

    /**
     * Tag for LogHelperApp output, the fully qualified class name.
     */
    private final String logTag = SettingsFragment.class.getName();

    /**
     * Reloaded from SettingsUtilities at the start of each populateSections; the listeners change
     * it and then call writeAppSettingsPrefs to persist the change.
     */
    private AppSettings appSettings;

	/**
	 * Obtained in onCreateView; the knock seek bar pushes its Z force threshold into it on every
	 * progress change.
	 */
	private TocTocGestureAnalyzer gestureAnalyzer;

	/**
	 * Gate for the hide-location listener: while false the listener does nothing, which lets the
	 * dialog callback move the switch back without opening a second password dialog. Each dialog
	 * answer sets it back to true.
	 */
	private boolean askPassword = true;

    /**
     * Taps on the version line so far, held per fragment instance and not persisted; once it
     * reaches 5 it stops counting.
     */
    private int developerTapCount = 0;

    /**
     * Rebuilds every section from the current settings. Sections passed true are always filled.
     * Those passed bleSupported take their else branch on devices without BLE and are hidden:
     * default view, knock knock, proximity and hide disabled.
     */
    private void populateSections() {

        appSettings = SettingsUtilities.getInstance().getAppSettings();

        boolean bleSupported = BleUtils.isBleSupported();

        // The tooltip follows the stored hint flag, so a hint toggled earlier is still applied
        // when the screen comes back.
        updateTooltip(appSettings.isShowHint());

        // The security header groups the two-factor and passcode rows; its title is upper-cased
        // with the default locale.
        FontTextView securitySectionTitle = (FontTextView) rootView.findViewById(R.id.securitySectionHeader).findViewById(R.id.sectionTitleTextView);
        securitySectionTitle.setText(getString(R.string.security_control).toUpperCase());

        setupTwoFactorSection(true);

        setupPasscodeSection(true);

        setupDefaultViewSection(bleSupported);

        setupKnockKnockSection(bleSupported);

        setupVirtualKeyboardSection(true);

        setupAutoOpenSection(true);

        setupHintSection(true);

        setupBatterySection(true);

        setupProximitySection(bleSupported);

        setupHideDisabledSection(bleSupported);

        setupLocationVisibilitySection(true);

        setupBenchmarkSection(true);

        setupBluetoothSection(true);

        // The developer row is read from Prefs on every resume, so once unlocked it stays visible
        // across later visits to this screen.
        updateDeveloperOptions();

        // Set Solmeria version.

        solmeriaVersionTextView.setText(String.format(Locale.getDefault(), "APP VERSION V.%s.%s",
                CommonUtilities.getAppVersionName(getContext()), CommonUtilities.getAppVersionBuild(getContext())));

        // Only the app version line is shown, as version name then build; a name of 1.2 and a
        // build of 45 read APP VERSION V.1.2.45. The second version line is hidden on every pass.
        entrVersionTextView.setVisibility(View.GONE);
	}

	@BindView(R.id.entrVersionTextView)
	TextView entrVersionTextView;

	/**
	 * Tapping this line drives the developer-options unlock in solmeriaVersionClick.
	 */
	@BindView(R.id.solmeriaVersionTextView)
	TextView solmeriaVersionTextView;


	/**
	 * gestureListenerEnabled is read from appSettings, not from showHint, so a caller has to store
	 * the new hint value first; the hint listener calls setShowHint before this. When shown, a
	 * swipe listener goes on the settings layout and the settings tooltip text is set; otherwise
	 * hideTooltip is called.
	 */
	private void updateTooltip(boolean showHint) {
		gestureListenerEnabled = appSettings.isShowHint();
		if (showHint) {
			rootView.findViewById(R.id.settingsLayout).setOnTouchListener(tooltipSwipeGestureListener);
			setTooltipText(getString(R.string.tooltip_settings));
		} else hideTooltip();
	}

	/**
	 * Sends a PUT to /users/0 with two_factor_enabled set to "1" or "0", with a progress dialog
	 * shown until the callback arrives. The cached user's flag changes only on success, and
	 * setupTwoFactorSection seeds the switch from that cached flag on the next resume.
	 */
	private void updateTwoFactor(final boolean enabled) {
		final CustomProgressDialog progressDialog = CustomProgressDialog.init(getActivity(), WordUtils.capitalize(getString(R.string.updating)));
		progressDialog.show();

		// Set two factor.
		HashMap<String, String> params = new HashMap<>();
		params.put("two_factor_enabled", enabled ? "1" : "0");

		sckFacade.gsonCallback("/users/0", Request.Method.PUT, params, User.class, new ResponseCallback() {
			@Override
			public void requestCallback(boolean success, Object response) {
				// The response is cast to User before success is checked; the failure branch hands
				// that object to sendServerResponseAlert.
				final User responseObject = (User) response;
				// Dismissed ahead of both branches, so the dialog closes on failure as well as on
				// success.
				AlertUtils.dismissDialog(progressDialog);
				if (success) {
					// Update user object.
					sckFacade.getUser().two_factor_enabled = enabled ? 1 : 0;
				} else AlertUtils.sendServerResponseAlert(responseObject, getString(R.string.alert_generic_error_title), activity, null);
			}
		});
	}

    /**
     * Shows or hides the developer row from the persisted flag, which defaults to hidden when it
     * was never saved. The generic row texts and the arrow are set only when the row is shown.
     */
    private void updateDeveloperOptions() {

        boolean showDeveloperOptions = Prefs.getInstance().getBoolFromPrefs("SHOW_DEVELOPER_OPTIONS", false);
        developerOptionsComponent.setVisibility(showDeveloperOptions ? View.VISIBLE : View.GONE);

        if (showDeveloperOptions) {
            ((FontTextView) developerOptionsComponent.findViewById(R.id.settingsTitleTextView)).setText("DEVELOPER OPTIONS");
            ((FontTextView) developerOptionsComponent.findViewById(R.id.settingsDescriptionTextView)).setText("");
            ((ImageButton) developerOptionsComponent.findViewById(R.id.settingsArrowImageButton)).setVisibility(View.VISIBLE);
        }
    }

	/**
	 * Fills the two-factor row and connects its switch to updateTwoFactor, so each switch change
	 * becomes a server request.
	 */
	private void setupTwoFactorSection(boolean enable) {
		if (enable) {

			FontTextView titleTextView = (FontTextView) settingTwoFactorSectionDetail.findViewById(R.id.settingsTitleTextView);
			ImageView imageView = (ImageView) settingTwoFactorSectionDetail.findViewById(R.id.settingsImageView);
			FontTextView descriptionTextView = (FontTextView) settingTwoFactorSectionDetail.findViewById(R.id.settingsDescriptionTextView);
			CheckBox checkBox = (CheckBox) settingTwoFactorSectionDetail.findViewById(R.id.settingsSwitch);
            View bottomBorderLineView = settingTwoFactorSectionDetail.findViewById(R.id.bottomBorderLineView);
            bottomBorderLineView.setVisibility(View.GONE);

			titleTextView.setText(R.string.setting_two_factor_title);
			imageView.setImageDrawable(getResources().getDrawable(R.drawable.two_factor));
			descriptionTextView.setText(R.string.setting_two_factor_description);

			// The click and checked-change listeners are cleared here. Setting the checked state
			// before attaching the listener keeps the first pass from calling it. On a later
			// onResume over the same views, the listener from the earlier pass is removed first,
			// so it does not run when the stored value differs from the switch.
			checkBox.setOnClickListener(null);
			checkBox.setOnCheckedChangeListener(null);
			// Checked only when the cached flag is exactly 1; any other value shows the switch
			// off.
			checkBox.setChecked(1 == sckFacade.getUser().two_factor_enabled);
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					updateTwoFactor(isChecked);
				}
			});
		} else rootView.findViewById(R.id.settingPasscodeSection).setVisibility(View.GONE);
	}

	/**
	 * The switch shows the stored passcode flag. Turning it on opens SetPasscodeFragment and
	 * turning it off opens DisablePasscodeFragment in the content frame. This method never writes
	 * the flag itself.
	 */
	private void setupPasscodeSection(boolean enable) {
		if (enable) {

			FontTextView titleTextView = (FontTextView) settingPasscodeSectionDetail.findViewById(R.id.settingsTitleTextView);
			ImageView imageView = (ImageView) settingPasscodeSectionDetail.findViewById(R.id.settingsImageView);
			FontTextView descriptionTextView = (FontTextView) settingPasscodeSectionDetail.findViewById(R.id.settingsDescriptionTextView);
			CheckBox checkBox = (CheckBox) settingPasscodeSectionDetail.findViewById(R.id.settingsSwitch);
            View bottomBorderLineView = settingPasscodeSectionDetail.findViewById(R.id.bottomBorderLineView);
            bottomBorderLineView.setVisibility(View.GONE);

			titleTextView.setText(R.string.setting_passcode_title);
			imageView.setImageDrawable(getResources().getDrawable(R.drawable.passcode));
			descriptionTextView.setText(R.string.setting_passcode_description);

			checkBox.setOnClickListener(null);
			// Seeded from appSettings before the listener below is attached, so this first
			// setChecked opens no passcode screen.
			checkBox.setChecked(appSettings.isUsePasscode());
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked)
						replaceFragment(R.id.content_frame, new SetPasscodeFragment(), SetPasscodeFragment.class.getName(), true, true);
					else
						replaceFragment(R.id.content_frame, new DisablePasscodeFragment(), DisablePasscodeFragment.class.getName(), true, true);
				}
			});
		} else rootView.findViewById(R.id.settingPasscodeSection).setVisibility(View.GONE);
	}

	/**
	 * The hide-location flag changes only after a password dialog. The stored value flips only if
	 * the typed password equals the one AccountManager holds for the app account; any other answer
	 * puts the switch back.
	 */
	private void setupLocationVisibilitySection(boolean enable) {
		if (enable) {

			FontTextView sectionTitleTextView = (FontTextView) rootView.findViewById(R.id.settingLocationVisibilitySectionHeader).findViewById(R.id.sectionTitleTextView);
			FontTextView titleTextView = (FontTextView) settingLocationVisibilitySectionDetail.findViewById(R.id.settingsTitleTextView);
			ImageView imageView = (ImageView) settingLocationVisibilitySectionDetail.findViewById(R.id.settingsImageView);
			FontTextView descriptionTextView = (FontTextView) settingLocationVisibilitySectionDetail.findViewById(R.id.settingsDescriptionTextView);
			// Final so the dialog callback can move the switch back after a failed or cancelled
			// confirmation.
			final CheckBox checkBox = (CheckBox) settingLocationVisibilitySectionDetail.findViewById(R.id.settingsSwitch);
            View bottomBorderLineView = settingLocationVisibilitySectionDetail.findViewById(R.id.bottomBorderLineView);
            bottomBorderLineView.setVisibility(View.GONE);

			sectionTitleTextView.setText(getString(R.string.settings_location_title).toUpperCase());

			titleTextView.setText(R.string.settings_hide_location_title);
			imageView.setImageDrawable(getResources().getDrawable(R.drawable.hide_location));
			descriptionTextView.setText(R.string.settings_hide_location_description);

			checkBox.setOnClickListener(null);
			checkBox.setChecked(appSettings.isHideLocation());
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The question follows the requested direction: the hide question when
					// switched on, the show question when switched off.
					String hideLocationQuestion = isChecked ? getString(R.string.settings_hide_location_question) : getString(R.string.settings_show_location_question);
					// Skipped while askPassword is false, which the shown code sets only just
					// before the setChecked calls that revert the switch.
					if (askPassword)
						AlertUtils.sendAlertWithConfirmPassword(getString(R.string.settings_hide_location_alert_title), hideLocationQuestion, getString(R.string.password), activity, new AlertUtils.OnYesPasswordClickListener() {
							@Override
							public void onClick(boolean confirm, String password) {
								if (confirm) {
									Account solmeriaAccount = sckFacade.getSolmeriaAccount();
									AccountManager am = AccountManager.get(activity);
									// With no account there is no stored password, so the check
									// below fails and the switch is reverted.
									String pswAccount = solmeriaAccount != null ? am.getPassword(solmeriaAccount) : null;
									// Verify password.
									if (solmeriaAccount != null && password.equals(pswAccount)) {
										// Flips the stored value rather than writing isChecked;
										// since the switch was seeded from that value, one toggle
										// makes the two agree.
										appSettings.setHideLocation(!appSettings.isHideLocation());
										SettingsUtilities.getInstance().writeAppSettingsPrefs();
									} else {
										// Set before the revert because setChecked calls this same
										// listener again at once, and the false flag keeps it from
										// opening another dialog.
										askPassword = false;
										AlertUtils.sendAlert(activity.getString(R.string.settings_hide_location_alert_title), activity.getString(R.string.alert_server_error_invalid_password), activity, null);
										// Returns the switch to the unchanged stored value; a
										// stored false switched on with a wrong password goes back
										// to off.
										checkBox.setChecked(appSettings.isHideLocation());
									}
								} else {
									// Cancel reverts the switch the same way, but shows no error
									// alert.
									askPassword = false;
									checkBox.setChecked(appSettings.isHideLocation());
								}
								// Reset after every answer, so the next user toggle asks for the
								// password again.
								askPassword = true;
							}
						});
				}
			});
		} else rootView.findViewById(R.id.settingLocationVisibilitySection).setVisibility(View.GONE);
	}

    /**
     * Persists whether the benchmark is shown; unlike the other rows this one hides its icon.
     */
    private void setupBenchmarkSection(boolean enable) {
        if (enable) {

            FontTextView sectionTitleTextView = (FontTextView) rootView.findViewById(R.id.benchmarkSectionHeader).findViewById(R.id.sectionTitleTextView);
            FontTextView titleTextView = (FontTextView) benchmarkSectionDetail.findViewById(R.id.settingsTitleTextView);
            ImageView imageView = (ImageView) benchmarkSectionDetail.findViewById(R.id.settingsImageView);
            FontTextView descriptionTextView = (FontTextView) benchmarkSectionDetail.findViewById(R.id.settingsDescriptionTextView);
            final CheckBox checkBox = (CheckBox) benchmarkSectionDetail.findViewById(R.id.settingsSwitch);
            View bottomBorderLineView = benchmarkSectionDetail.findViewById(R.id.bottomBorderLineView);
            bottomBorderLineView.setVisibility(View.GONE);

            sectionTitleTextView.setText(getString(R.string.benchmark).toUpperCase());

            titleTextView.setText(R.string.benchmark);

            imageView.setVisibility(View.GONE);

            descriptionTextView.setText(R.string.benchmark_message);

            checkBox.setOnClickListener(null);
            checkBox.setChecked(appSettings.shouldShowBenchmark());
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    appSettings.setShowBenchmark(isChecked);
                    SettingsUtilities.getInstance().writeAppSettingsPrefs();
                }
            });
        } else rootView.findViewById(R.id.benchmarkSection).setVisibility(View.GONE);
    }

	/**
	 * Header and row only, with no switch wired. The visible arrow marks the row as a link, and
	 * the click is handled by bluetoothSectionClick. Its texts are literals, not string resources,
	 * so they stay the same in every device language.
	 */
	private void setupBluetoothSection(boolean enable) {
		if (enable) {
			FontTextView sectionTitleTextView = (FontTextView) bluetoothSectionHeader.findViewById(R.id.sectionTitleTextView);

			FontTextView titleTextView = (FontTextView) bluetoothSectionDetail.findViewById(R.id.settingsTitleTextView);
            View bottomBorderLineView = bluetoothSectionDetail.findViewById(R.id.bottomBorderLineView);
            bottomBorderLineView.setVisibility(View.GONE);

            sectionTitleTextView.setText("Bluetooth Settings".toUpperCase());

			titleTextView.setText("Advanced Bluetooth Settings. Change them if the default settings doesn't work well on your smartphone");

            FontTextView descriptionTextView = (FontTextView) bluetoothSectionDetail.findViewById(R.id.settingsDescriptionTextView);
            descriptionTextView.setText("");

            ImageButton arrowImageButton = (ImageButton) bluetoothSectionDetail.findViewById(R.id.settingsArrowImageButton);
            arrowImageButton.setVisibility(View.VISIBLE);

        } else rootView.findViewById(R.id.bluetoothSection).setVisibility(View.GONE);
	}

	/**
	 * Persists the lock-list flag straight from the switch.
	 */
	private void setupDefaultViewSection(boolean enable) {
		if (enable) {
			FontTextView sectionTitleTextView = (FontTextView) rootView.findViewById(R.id.settingDefaultViewSectionHeader).findViewById(R.id.sectionTitleTextView);
			FontTextView titleTextView = (FontTextView) settingDefaultViewSectionDetail.findViewById(R.id.settingsTitleTextView);
			ImageView imageView = (ImageView) settingDefaultViewSectionDetail.findViewById(R.id.settingsImageView);
			FontTextView descriptionTextView = (FontTextView) settingDefaultViewSectionDetail.findViewById(R.id.settingsDescriptionTextView);
			CheckBox checkBox = (CheckBox) settingDefaultViewSectionDetail.findViewById(R.id.settingsSwitch);
            View bottomBorderLineView = settingDefaultViewSectionDetail.findViewById(R.id.bottomBorderLineView);
            bottomBorderLineView.setVisibility(View.GONE);

            sectionTitleTextView.setText(R.string.setting_default_view_section);

			titleTextView.setText(R.string.setting_default_view_title);
			imageView.setImageDrawable(getResources().getDrawable(R.drawable.list_default));
			descriptionTextView.setText(R.string.setting_default_view_description);

			checkBox.setOnClickListener(null);
			// Read through SettingsUtilities while the listener writes to the appSettings field;
			// populateSections set that field from the same call just before.
			checkBox.setChecked(SettingsUtilities.getInstance().getAppSettings().isUseLockList());
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					appSettings.setUseLockList(isChecked);
					SettingsUtilities.getInstance().writeAppSettingsPrefs();
				}
			});
		} else rootView.findViewById(R.id.settingDefaultViewSection).setVisibility(View.GONE);
	}

	/**
	 * Maps a seek bar to the knock Z force threshold and applies it live to the gesture analyzer
	 * as well as saving it.
	 */
	private void setupKnockKnockSection(boolean enable) {
		if (enable) {

			FontTextView sectionTitleTextView = (FontTextView) rootView.findViewById(R.id.settingKnockKnockSectionHeader).findViewById(R.id.sectionTitleTextView);
			FontTextView titleTextView = (FontTextView) settingKnockKnockSectionDetail.findViewById(R.id.settingsTitleTextView);
			ImageView imageView = (ImageView) settingKnockKnockSectionDetail.findViewById(R.id.settingsImageView);
			FontTextView descriptionTextView = (FontTextView) settingKnockKnockSectionDetail.findViewById(R.id.settingsDescriptionTextView);
			SeekBar seekBar = (SeekBar) settingKnockKnockSectionDetail.findViewById(R.id.settingsSeekbar);
            View bottomBorderLineView = settingKnockKnockSectionDetail.findViewById(R.id.bottomBorderLineView);
            bottomBorderLineView.setVisibility(View.GONE);

            sectionTitleTextView.setText(R.string.setting_knock_knock_section);

            titleTextView.setText(R.string.setting_knock_knock_title);

            imageView.setImageDrawable(getResources().getDrawable(R.drawable.tock_tock));

            descriptionTextView.setText(R.string.setting_knock_knock_description);

            // The range 0 to 400 becomes a force of 0.0 to 40.0 in steps of 0.1 once divided by
            // ten.
            seekBar.setMax(400);
            seekBar.incrementProgressBy(1);
            // Attached before setProgress below, so restoring the saved value also runs this
            // listener whenever the bar's position changes.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Values below 20 are raised to the minimum sensitivity.
					progress = progress < 20 ? 20 : progress;
					// Progress 135 gives 13.5; progress 5 is raised to 20 and gives 2.0, the
					// lowest force this listener stores.
					float valueZForce = progress / 10f;
					// Applied and persisted on every step of a drag, not only when it ends, since
					// both tracking callbacks are empty.
					gestureAnalyzer.setForceZThreshold(valueZForce);
					appSettings.setKnockKnockZForce(valueZForce);
					SettingsUtilities.getInstance().writeAppSettingsPrefs();
					// Logs the clamped progress, which is ten times the force.
					LogHelperApp.d(logTag, "Accelerometer force Z: " + progress);
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			// The saved force times ten, truncated to int. A stored 1.5 becomes progress 15; if
			// that differs from the bar's position, the listener raises it to 20 and saves 2.0.
			seekBar.setProgress((int) (appSettings.getKnockKnockZForce() * 10f));

			((FontTextView) settingKnockKnockSectionDetail.findViewById(R.id.minValueSeekbar)).setText(R.string.setting_knock_knock_soft);
			((FontTextView) settingKnockKnockSectionDetail.findViewById(R.id.maxValueSeekbar)).setText(R.string.setting_knock_knock_heavy);
		} else rootView.findViewById(R.id.settingKnockKnockSection).setVisibility(View.GONE);
	}

	/**
	 * Persists the virtual keyboard flag from the switch.
	 */
	private void setupVirtualKeyboardSection(boolean enable) {
		if (enable) {
			FontTextView sectionTitleTextView = (FontTextView) rootView.findViewById(R.id.settingVirtualKeyboardSectionHeader).findViewById(R.id.sectionTitleTextView);
			FontTextView titleTextView = (FontTextView) settingVirtualKeyboardSectionDetail.findViewById(R.id.settingsTitleTextView);
			ImageView imageView = (ImageView) settingVirtualKeyboardSectionDetail.findViewById(R.id.settingsImageView);
			FontTextView descriptionTextView = (FontTextView) settingVirtualKeyboardSectionDetail.findViewById(R.id.settingsDescriptionTextView);
			CheckBox checkBox = (CheckBox) settingVirtualKeyboardSectionDetail.findViewById(R.id.settingsSwitch);
            View bottomBorderLineView = settingVirtualKeyboardSectionDetail.findViewById(R.id.bottomBorderLineView);
            bottomBorderLineView.setVisibility(View.GONE);

            sectionTitleTextView.setText(getString(R.string.setting_virtual_keyboard_section).toUpperCase());

			titleTextView.setText(R.string.setting_virtual_keyboard_title);

            imageView.setImageDrawable(getResources().getDrawable(R.drawable.keyboard));

            descriptionTextView.setText(R.string.setting_virtual_keyboard_description);

			checkBox.setOnClickListener(null);
			checkBox.setChecked(SettingsUtilities.getInstance().getAppSettings().isShowVirtualKeyboard());
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					appSettings.setShowVirtualKeyboard(isChecked);
					SettingsUtilities.getInstance().writeAppSettingsPrefs();
				}
			});
		} else rootView.findViewById(R.id.settingVirtualKeyboardSection).setVisibility(View.GONE);
	}

	/**
	 * This section sets its own visibility in both branches, so it is shown again even if an
	 * earlier call had hidden it.
	 */
	private void setupAutoOpenSection(boolean enable) {
		if (enable) {
			settingAutoOpenSection.setVisibility(View.VISIBLE);
			FontTextView sectionTitleTextView = (FontTextView) rootView.findViewById(R.id.settingAutoOpenSectionHeader).findViewById(R.id.sectionTitleTextView);
			FontTextView titleTextView = (FontTextView) settingAutoOpenSectionDetail.findViewById(R.id.settingsTitleTextView);
			ImageView imageView = (ImageView) settingAutoOpenSectionDetail.findViewById(R.id.settingsImageView);
			FontTextView descriptionTextView = (FontTextView) settingAutoOpenSectionDetail.findViewById(R.id.settingsDescriptionTextView);
			CheckBox checkBox = (CheckBox) settingAutoOpenSectionDetail.findViewById(R.id.settingsSwitch);
            View bottomBorderLineView = settingAutoOpenSectionDetail.findViewById(R.id.bottomBorderLineView);
            bottomBorderLineView.setVisibility(View.GONE);

            sectionTitleTextView.setText(getString(R.string.setting_auto_open).toUpperCase());

			titleTextView.setText(R.string.setting_auto_open_enabled_title);

            imageView.setImageDrawable(getResources().getDrawable(R.drawable.autoopen));

            descriptionTextView.setText(R.string.setting_auto_open_enabled_description);

			checkBox.setOnClickListener(null);
			checkBox.setChecked(SettingsUtilities.getInstance().getAppSettings().isEnableAutoOpen());
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					appSettings.setEnableAutoOpen(isChecked);
					SettingsUtilities.getInstance().writeAppSettingsPrefs();
				}
			});
		} else settingAutoOpenSection.setVisibility(View.GONE);
	}

	/**
	 * Persists the hint flag and applies it to the tooltip at once.
	 */
	private void setupHintSection(boolean enable) {
		if (enable) {
			FontTextView sectionTitleTextView = (FontTextView) rootView.findViewById(R.id.settingHintSectionHeader).findViewById(R.id.sectionTitleTextView);
			FontTextView titleTextView = (FontTextView) settingHintSectionDetail.findViewById(R.id.settingsTitleTextView);
			ImageView imageView = (ImageView) settingHintSectionDetail.findViewById(R.id.settingsImageView);
			FontTextView descriptionTextView = (FontTextView) settingHintSectionDetail.findViewById(R.id.settingsDescriptionTextView);
			CheckBox checkBox = (CheckBox) settingHintSectionDetail.findViewById(R.id.settingsSwitch);
            View bottomBorderLineView = settingHintSectionDetail.findViewById(R.id.bottomBorderLineView);
            bottomBorderLineView.setVisibility(View.GONE);

            sectionTitleTextView.setText(R.string.setting_hints_section);

			titleTextView.setText(R.string.setting_hints_title);

            imageView.setImageDrawable(getResources().getDrawable(R.drawable.show_hints));

            descriptionTextView.setText(R.string.setting_hints_description);

			checkBox.setOnClickListener(null);
			checkBox.setChecked(SettingsUtilities.getInstance().getAppSettings().isShowHint());
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					appSettings.setShowHint(isChecked);
					SettingsUtilities.getInstance().writeAppSettingsPrefs();

					// Comes after setShowHint because updateTooltip reads the flag from
					// appSettings, not from its argument.
					updateTooltip(isChecked);
				}
			});
		} else rootView.findViewById(R.id.settingHintSection).setVisibility(View.GONE);
	}

	/**
	 * Persists the battery alert flag from the switch.
	 */
	private void setupBatterySection(boolean enable) {
		if (enable) {
			FontTextView sectionTitleTextView = (FontTextView) rootView.findViewById(R.id.settingBatterySectionHeader).findViewById(R.id.sectionTitleTextView);
			FontTextView titleTextView = (FontTextView) settingBatterySectionDetail.findViewById(R.id.settingsTitleTextView);
			ImageView imageView = (ImageView) settingBatterySectionDetail.findViewById(R.id.settingsImageView);
			FontTextView descriptionTextView = (FontTextView) settingBatterySectionDetail.findViewById(R.id.settingsDescriptionTextView);
			CheckBox checkBox = (CheckBox) settingBatterySectionDetail.findViewById(R.id.settingsSwitch);
            View bottomBorderLineView = settingBatterySectionDetail.findViewById(R.id.bottomBorderLineView);
            bottomBorderLineView.setVisibility(View.GONE);

            sectionTitleTextView.setText(R.string.setting_battery_section);

			titleTextView.setText(R.string.setting_battery_title);

            imageView.setImageDrawable(getResources().getDrawable(R.drawable.battery_alert));

            descriptionTextView.setText(R.string.setting_battery_description);

			checkBox.setOnClickListener(null);
			checkBox.setChecked(SettingsUtilities.getInstance().getAppSettings().isBatteryAlert());
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					appSettings.setBatteryAlert(isChecked);
					SettingsUtilities.getInstance().writeAppSettingsPrefs();
				}
			});
		} else rootView.findViewById(R.id.settingBatterySection).setVisibility(View.GONE);
	}

	/**
	 * Routed through updateProximity, so the scanner starts or stops along with the flag being
	 * saved.
	 */
	private void setupProximitySection(boolean enable) {
		if (enable) {
			FontTextView sectionTitleTextView = (FontTextView) rootView.findViewById(R.id.settingProximitySectionHeader).findViewById(R.id.sectionTitleTextView);
			FontTextView titleTextView = (FontTextView) settingProximitySectionDetail.findViewById(R.id.settingsTitleTextView);
			ImageView imageView = (ImageView) settingProximitySectionDetail.findViewById(R.id.settingsImageView);
			FontTextView descriptionTextView = (FontTextView) settingProximitySectionDetail.findViewById(R.id.settingsDescriptionTextView);
			CheckBox checkBox = (CheckBox) settingProximitySectionDetail.findViewById(R.id.settingsSwitch);
            View bottomBorderLineView = settingProximitySectionDetail.findViewById(R.id.bottomBorderLineView);
            bottomBorderLineView.setVisibility(View.GONE);

            sectionTitleTextView.setText(R.string.setting_proximity_section);

			titleTextView.setText(R.string.setting_proximity_title);

            imageView.setImageDrawable(getResources().getDrawable(R.drawable.proximity_icon));

            descriptionTextView.setText(getString(R.string.setting_proximity_description));

			checkBox.setOnClickListener(null);
			checkBox.setChecked(SettingsUtilities.getInstance().getAppSettings().isUseProximity());
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					updateProximity(isChecked);
				}
			});
		} else rootView.findViewById(R.id.settingProximitySection).setVisibility(View.GONE);
	}

	/**
	 * Persists the hide-disabled flag from the switch.
	 */
	private void setupHideDisabledSection(boolean enable) {
		if (enable) {
			FontTextView sectionTitleTextView = (FontTextView) rootView.findViewById(R.id.settingHideDisabledSectionHeader).findViewById(R.id.sectionTitleTextView);
			FontTextView titleTextView = (FontTextView) settingHideDisabledSectionDetail.findViewById(R.id.settingsTitleTextView);
			ImageView imageView = (ImageView) settingHideDisabledSectionDetail.findViewById(R.id.settingsImageView);
			FontTextView descriptionTextView = (FontTextView) settingHideDisabledSectionDetail.findViewById(R.id.settingsDescriptionTextView);
			CheckBox checkBox = (CheckBox) settingHideDisabledSectionDetail.findViewById(R.id.settingsSwitch);
            View bottomBorderLineView = settingHideDisabledSectionDetail.findViewById(R.id.bottomBorderLineView);
            bottomBorderLineView.setVisibility(View.GONE);

            sectionTitleTextView.setText(R.string.setting_hide_disabled_section);

			titleTextView.setText(R.string.setting_hide_disabled_title);

            imageView.setImageDrawable(getResources().getDrawable(R.drawable.hide_disabled_peripherals));

            descriptionTextView.setText(R.string.setting_hide_disabled_description);

			checkBox.setOnClickListener(null);
			checkBox.setChecked(SettingsUtilities.getInstance().getAppSettings().isHideDisabled());
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					appSettings.setHideDisabled(isChecked);
					SettingsUtilities.getInstance().writeAppSettingsPrefs();
				}
			});
		} else rootView.findViewById(R.id.settingHideDisabledSection).setVisibility(View.GONE);
	}

	/**
	 * Saves the flag before touching the scanner. Enabling calls startScan(true) on the shared
	 * scanner manager; disabling calls stopScan.
	 */
	private void updateProximity(boolean enabled) {
		appSettings.setUseProximity(enabled);
		SettingsUtilities.getInstance().writeAppSettingsPrefs();
		if (enabled)
			SCKBluetoothScannerManager.getInstance().startScan(true);
		else
			SCKBluetoothScannerManager.getInstance().stopScan();
	}

	/**
	 * ButterKnife wires this to the whole Bluetooth section view.
	 */
	@OnClick(R.id.bluetoothSection)
	public void bluetoothSectionClick() {
        replaceFragment(new SettingsBluetoothFragment());
	}

    /**
     * ButterKnife wires this to the developer row, which is clickable only while visible.
     */
    @OnClick(R.id.developerOptionsComponent)
    public void developerOptionsClick() {
        replaceFragment(new DeveloperOptionsFragment());
    }

	/**
	 * Only inflates, binds and fetches the gesture analyzer; content is filled in onResume, so it
	 * is refreshed every time the fragment resumes.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_settings, container, false);

		unbinder = ButterKnife.bind(this, rootView);

		gestureAnalyzer = TocTocGestureAnalyzer.getInstance(activity);
		return rootView;
	}

	/**
	 * Releases the ButterKnife bindings before the base teardown; bound fields must not be used
	 * after this.
	 */
	@Override
	public void onDestroyView() {
		unbinder.unbind();
		super.onDestroyView();
	}

	/**
	 * Sets the action bar title and menu icon, then rebuilds every section so the controls match
	 * the stored values again.
	 */
	@Override
	public void onResume() {
		super.onResume();
		setActionbar(getString(R.string.title_settings), R.drawable.menu_black, -1, this);

        populateSections();
	}

    /**
     * Taps one to three only count up. The fourth tap sees 3 and warns that two more are needed;
     * the fifth sees 4 and warns of one more. The sixth sees 5, saves the flag and shows the
     * developer row.
     */
    @OnClick(R.id.solmeriaVersionTextView)
    public void solmeriaVersionClick() {

        if (3 == developerTapCount) {
            Toast.makeText(getContext(), "2 more taps to enable developer options", Toast.LENGTH_SHORT).show();
        } else
            if (4 == developerTapCount) {
            Toast.makeText(getContext(), "1 more tap to enable developer options", Toast.LENGTH_SHORT).show();
        }
        // From the sixth tap on, the count stays at 5, so each further tap saves true again and
        // refreshes the row.
        if (developerTapCount == 5) {
            Prefs.getInstance().saveBoolToPrefs("SHOW_DEVELOPER_OPTIONS", true);
            updateDeveloperOptions();
        } else {
            developerTapCount++;
        }
    }
}
