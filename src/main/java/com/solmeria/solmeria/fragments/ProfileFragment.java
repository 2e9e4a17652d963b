/*
 * Shows the logged-in user's profile: name, surname and phone fields, a list of emails, a list of
 * connected devices, and entries for password handling and web login. onCreateView binds the
 * views. onResume registers a receiver for device updates, sets up the action bar, redraws from
 * the user the facade already holds, and then fetches a fresh profile whose callback redraws
 * emails and devices again. The action bar's right button toggles between show and edit mode; the
 * second press writes the fields into the user object and sends it to the server, restoring the
 * old values if the request fails. The receiver is unregistered in onStop.
 */
package com.solmeria.solmeria.fragments;

import android.accounts.Account;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.OverPanelActivity;
import com.solmeria.solmeria.adapters.DevicesAdapter;
import com.solmeria.solmeria.adapters.EmailsAdapter;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.enums.RequestCode;
import com.solmeria.solmeria.enums.ViewMode;
import com.solmeria.solmeria.facade.models.Device;
import com.solmeria.solmeria.facade.models.Email;
import com.solmeria.solmeria.facade.models.ResponseObject;
import com.solmeria.solmeria.facade.models.User;
import com.solmeria.solmeria.utilities.CommonUtilities;
import com.solmeria.solmeria.utilities.CustomProgressDialog;
import com.solmeria.solmeria.utilities.CustomSwipeToRefresh;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.utilities.SettingsUtilities;
import com.solmeria.solmeria.utilities.TypefaceManager;
import com.solmeria.solmeria.view.FontEditText;
import com.solmeria.solmeria.view.FontTextView;
import com.solmeria.sclaksdk.enums.QrCodeScanMode;
import com.solmeria.sclaksdk.utilities.AlertUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProfileFragment extends ActionbarFragment implements View.OnClickListener {

	/**
	 * Used as the log tag and inside the detached-fragment error message.
	 */
	private static final String TAG = "ProfileFragment";

	private DevicesAdapter devicesAdapter;
	private EmailsAdapter emailsAdapter;
	private ListView emailsListView;
	private ListView devicesListView;
	/**
	 * Starts in Show; onRightButtonClicked toggles it, and updateEditMode reads it to enable or
	 * lock the three fields.
	 */
	private ViewMode viewMode = ViewMode.Show;
	FontEditText nameField, surnameField, phoneField;
	private LinearLayout phoneSection;
	private FontTextView phoneSectionTitle;
	private LinearLayout emailsSection;
	private FontTextView emailsSectionTitle;
	private View emailsBottomLine;
	private LinearLayout devicesSection;
	private FontTextView devicesSectionTitle;
	private LinearLayout solmeriaAdminHeader;
	private RelativeLayout solmeriaAdminLayout;
	private View rootView;
	private CustomSwipeToRefresh refreshLayout;

	/**
	 * Registered in onResume for the devices-updated action and unregistered in onStop; each
	 * broadcast redraws only the devices section, leaving emails and name fields untouched.
	 */
	private BroadcastReceiver profileReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			LogHelperApp.d(TAG, "ProfileFragment received broadcast " + intent.getAction());
			refreshDevices();
		}
	};
	
	/**
	 * A null user leaves the fields as they were; besides refreshEmails, the failed-save path
	 * calls this to put the restored values back on screen.
	 */
	private void showUser(User loggedUser) {

		if (loggedUser == null) {
			LogHelperApp.d(TAG, "user null");
			return;
		}

		nameField.setText(loggedUser.name);
		surnameField.setText(loggedUser.surname);
		phoneField.setText(loggedUser.phone_number);
	}

	/**
	 * Uses the account name as the username for ResendEmailFragment in ForgotPassword mode; with
	 * no account, nothing happens.
	 */
	private void openForgotPassword() {
		Account logged = sckFacade.getSolmeriaAccount();
		if (logged == null) {
			return;
		}

		String email = logged.name;

		ResendEmailFragment fragment = new ResendEmailFragment();
		fragment.currMode = ResendEmailFragment.ResendMode.ForgotPassword;
		fragment.username = email;
		replaceFragment(fragment);
	}

	/**
	 * Besides the email list, this redraws the name fields through showUser and reapplies the
	 * current edit mode at the end. The adapter gets both the full email list and the validEmails
	 * subset.
	 */
	private void refreshEmails() {

		User user = sckFacade.getUser();

		showUser(user);

		if (user != null && user.emails != null) {

			List<Email> emails = user.validEmails();
			if (emails != null) {

				emailsAdapter = new EmailsAdapter(
						activity,
						R.layout.component_simple_enabled,
						user.emails, emails);
				emailsListView.setAdapter(emailsAdapter);

				CommonUtilities.getListViewSize(emailsListView);

				emailsListView.setOnItemClickListener(new EmailsItemClickListener());
			}
		}

		// Visibility is based on the full emails list, not the valid subset: for example, two
		// emails with none valid still show the section, while a null user or null list counts 0
		// and hides the section and its bottom line.
		int usersCount = 0;
		if (user != null && user.emails != null) {
			usersCount = user.emails.size();
		}

		boolean isNotEmpty = usersCount > 0;

		emailsSection.setVisibility(isNotEmpty ? View.VISIBLE : View.GONE);
		emailsBottomLine.setVisibility(isNotEmpty ? View.VISIBLE : View.GONE);

		updateEditMode();
	}

	/**
	 * Missing devices only log a warning; isNotEmpty is then false, so the section is hidden and
	 * the previous adapter is left in place.
	 */
	private void refreshDevices() {

		User user = sckFacade.getUser();
		if (user == null || user.devices == null) {
			LogHelperApp.w(TAG, "devices are NULL");
		}

		boolean isNotEmpty = user != null && user.devices != null && !user.devices.isEmpty();
		
		if (isNotEmpty) {
			ArrayList<Device> devices = user.devices;
			// Sorts the user's own devices list in place using Device's natural ordering, so the
			// user object's order changes too.
			Collections.sort(devices);
			devicesAdapter = new DevicesAdapter(
					activity,
					R.layout.component_connected_device_item,
					devices, activity);

			devicesListView.setAdapter(devicesAdapter);

			CommonUtilities.getListViewSize(devicesListView);
		}

		devicesSection.setVisibility(isNotEmpty ? View.VISIBLE : View.GONE);
	}

	/**
	 * An empty name returns before viewMode changes, so the fields stay editable for another
	 * attempt.
	 */
	private void saveProfile() {

		boolean errorName = nameField.getText().toString().isEmpty();

		if (errorName) {
			AlertUtils.sendAlert(
					getString(R.string.alert_warning_title),
					getString(R.string.alert_name_empty), activity, null);
			return;
		}

		// The object from getUser is edited in place before the request, so the old values are
		// kept to roll it back on failure.
		final User user = sckFacade.getUser();
		final String oldName = user.name;
		final String oldSurname = user.surname;
		final String oldPhone = user.phone_number;

		user.name = nameField.getText().toString();
		user.surname = surnameField.getText().toString();
		user.phone_number = phoneField.getText().toString();

		final ProgressDialog progressDialog = CustomProgressDialog.init(getActivity(), getString(R.string.dialog_updating_message));
		progressDialog.show();

		User.updateUserInfoCallback(user, new ResponseCallback<ResponseObject>() {

			@Override
			public void requestCallback(boolean ok, ResponseObject result) {

				// Rollback runs before the isAdded check, so the user object is restored even when
				// the fragment has already been detached.
				if (!ok) {
					user.name = oldName;
					user.surname = oldSurname;
					user.phone_number = oldPhone;
				}

				// Once detached, getString and view access are no longer usable, so the callback
				// stops here and leaves the dialog alone.
				if (!isAdded()) {
					LogHelperApp.e(TAG, "fragment " + TAG + " not attached to activity any more");
					return;
				}

				AlertUtils.dismissDialog(progressDialog);

				if (!ok) {
					AlertUtils.sendServerResponseAlert(result, getString(R.string.alert_profile_title), activity);
					// Puts the rolled-back values back into the fields, discarding what was typed.
					showUser(user);
				} else {
					AlertUtils.sendAlert(getString(R.string.alert_profile_title),
							getString(R.string.alert_profile_success), activity, null);

					// The phone field is not rewritten; it already holds the value that was sent.
					nameField.setText(user.name);
					surnameField.setText(user.surname);
				}
			}
		});

		// Returns to Show immediately, before the server answers, so the fields lock while the
		// request is pending.
		setOptionImage(R.drawable.edit_black);
		viewMode = ViewMode.Show;
	}

	/**
	 * Focus is requested on the name field on every call, in both modes.
	 */
	private void updateEditMode() {

		boolean isEnabled = viewMode != ViewMode.Show;

		nameField.setEnabled(isEnabled);
		nameField.requestFocus();

		surnameField.setEnabled(isEnabled);

		phoneField.setEnabled(isEnabled);
	}

	@Override
	public void onActionBarBackPressed() {
		super.onActionBarBackPressed();
	}

	/**
	 * Only the admin row is handled here, opening the QR scanner in web-login mode; any other view
	 * id is ignored.
	 */
	@Override
	public void onClick(View view) {
		if (solmeriaAdminLayout.getId() == view.getId()) {
			showQrCodeScan(QrCodeScanMode.WEB_LOGIN);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_profile,container,false);

		emailsListView = (ListView) rootView.findViewById(R.id.emailsListView);
		devicesListView = (ListView) rootView.findViewById(R.id.devicesListView);
		
		phoneSection = (LinearLayout) rootView.findViewById(R.id.profilePhoneSection);
		phoneSectionTitle = (FontTextView) phoneSection.findViewById(R.id.sectionTitleTextView);
		phoneSectionTitle.setText(R.string.phone);
		
		emailsSection = (LinearLayout) rootView.findViewById(R.id.profileEmailsSection);
		emailsSectionTitle = (FontTextView) emailsSection.findViewById(R.id.sectionTitleTextView);
		emailsSectionTitle.setText(R.string.emails);
		
		emailsBottomLine = rootView.findViewById(R.id.profileEmailsBottomLine);
		
		devicesSection = (LinearLayout) rootView.findViewById(R.id.profileDevicesSection);
		devicesSectionTitle = (FontTextView) devicesSection.findViewById(R.id.sectionTitleTextView);
		devicesSectionTitle.setText(R.string.connected_devices);
				
		// The name and surname rows share the child id editFieldText, so each lookup goes through
		// its own container first.
		nameField = (FontEditText) rootView.findViewById(R.id.nameTextView).findViewById(R.id.editFieldText);
		nameField.setHint(getString(R.string.hint_name));
		nameField.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES|InputType.TYPE_CLASS_TEXT);
		
		surnameField = (FontEditText) rootView.findViewById(R.id.surnameTextView).findViewById(R.id.editFieldText);
		surnameField.setHint(getString(R.string.hint_surname));
		surnameField.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES|InputType.TYPE_CLASS_TEXT);
		
		phoneField = (FontEditText) rootView.findViewById(R.id.profilePhoneEditText);
		phoneField.setInputType(InputType.TYPE_CLASS_PHONE);

		solmeriaAdminHeader = (LinearLayout) rootView.findViewById(R.id.solmeriaAdminHeader);
		((FontTextView)solmeriaAdminHeader.findViewById(R.id.sectionTitleTextView)).setText(R.string.solmeria_admin);
		
		solmeriaAdminLayout = (RelativeLayout) rootView.findViewById(R.id.solmeriaAdminLinearLayout);
		solmeriaAdminLayout.setOnClickListener(this);
		
		// Set the refresh layout color
		refreshLayout = (CustomSwipeToRefresh) rootView.findViewById(R.id.refreshLayout);
		refreshLayout.setColorSchemeResources(R.color.violet);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				reloadData();
			}
		});

		// change pass / reset pass
		final FontTextView changeButton = (FontTextView)rootView.findViewById(R.id.optionTextView);
		// Use Helvetica Neue on MDPI screens
		if(getResources().getBoolean(R.bool.isMDPI)) {
			TypefaceManager.getInstance().setTypeface(changeButton, "helveticaneue");
		}
		// Assumes the facade already holds a user when the view is created; hasRandomPassword
		// decides both the label and the click action.
		final User user = sckFacade.getUser();
		changeButton.setText( getString(user.hasRandomPassword() ? R.string.title_forgot_password : R.string.title_change_password) );

		changeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// Checked again on each click against the same user captured at view creation.
				if (user.hasRandomPassword()) {
					openForgotPassword();
				} else {
					replaceFragment(new ChangePasswordFragment());
				}
			}
		});
		
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		IntentFilter filter = new IntentFilter();
		// Must match the action string used by whatever sends the devices-updated broadcast.
		filter.addAction("kFacadeDevicesUpdatedNotification");
		activity.registerReceiver(profileReceiver, filter); 
		
		setActionbar(getString(R.string.title_profile), R.drawable.menu_black, R.drawable.edit_black, this);

		// First redraws from the cached user so the screen is filled at once, then reloadData
		// fetches from the server and redraws when it answers.
		refreshDevices();
		refreshEmails();
		reloadData();

		// The swipe gesture for tooltips is enabled only when the app settings ask for hints.
		gestureListenerEnabled = SettingsUtilities.getInstance()
				.getAppSettings().isShowHint();
		((LinearLayout)rootView.findViewById(R.id.profileLayout)).setOnTouchListener(tooltipSwipeGestureListener);
		setTooltipText(getString(R.string.tooltip_profile));
	}

	/**
	 * First press enters edit mode with a confirm icon and keyboard; second press saves and hides
	 * the keyboard. updateEditMode afterwards applies whichever mode resulted.
	 */
	@Override
	public void onRightButtonClicked() {
		if (viewMode.equals(ViewMode.Show)) {
			setOptionImage(R.drawable.confirm_black);
			viewMode = ViewMode.Edit;

			CommonUtilities.showKeyBoard(activity);
		} else {
			saveProfile();
			CommonUtilities.hideKeyBoard(activity);
		}
		updateEditMode();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Unregistering a receiver that is not registered throws IllegalArgumentException, so a
		// failure is only logged.
		try{
			activity.unregisterReceiver(profileReceiver);
		}
		catch(Exception e){
			LogHelperApp.d(TAG, e.getLocalizedMessage());
		}
	}

	public class EmailsItemClickListener implements android.widget.AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			onEmailItemSelected(position);
		}
	}
	/**
	 * Only emails that are not validated open the over panel, which offers edit and validate
	 * buttons plus cancel. The position is passed as an extra, and since the request is started on
	 * the activity with the EmailEditingValidation ordinal, the result goes to the hosting
	 * activity, not this fragment.
	 */
	private void onEmailItemSelected (int position) {

		Email email = emailsAdapter.getItem(position);
		if (email != null && !email.isValidated()) {
			//show dialog needing for clear text message between validate button and edit button 
			Intent returnIntent = new Intent(activity, OverPanelActivity.class);
			returnIntent.putExtra("buttonTitles", new String[]{activity.getString(R.string.edit_email), activity.getString(R.string.title_validate_email)});
			returnIntent.putExtra("cancelTitle", activity.getString(R.string.cancel));
			returnIntent.putExtra("OVER_PANEL_EXTRA_EMAIL", position);
			activity.startActivityForResult(returnIntent, RequestCode.EmailEditingValidation.ordinal());
		}
	}
	
	@Override
	public void reloadData() {
		// isAdded is checked both before the request and in the callback, since the answer may
		// arrive after the fragment is detached.
		if(!isAdded()) 
			return;
		sckFacade.getUserProfileCallback(new ResponseCallback<User>() {
	
			@Override
			public void requestCallback(boolean success, User result) {
				if(!isAdded()) 
					return;
				// The spinner is stopped on both outcomes; views are redrawn only on success.
				refreshLayout.setRefreshing(false);
				if(success) {
					LogHelperApp.d(TAG, "*** got user profile");
					refreshEmails();
					refreshDevices();
				}
				else {
					LogHelperApp.e(TAG, "getUserProfileCallback error");
				}
			}
		});
	}
}
