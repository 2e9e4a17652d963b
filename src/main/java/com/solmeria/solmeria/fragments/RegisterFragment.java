/*
 * Runs a sign-up screen with email, name, surname, phone and password fields, a show-password
 * toggle, a terms checkbox, and links to the login and terms screens. Every edit calls
 * validateFields, which recomputes the validity flags, the alert icons and the register button
 * state. If the privilege activation controller holds an invitation coupon, the header is built
 * from coloured spans and the fields are prefilled from the coupon. register checks the input
 * again, copies it into the hosting BaseRegisterActivity, and sends either a plain registration or
 * a privilege activation; on success the confirmation alert calls doLogin, which fetches a token
 * and picks the next screen. Entries survive moves to other screens because storeFields saves them
 * on the activity and restoreFields reads them back whenever onResume rebuilds the views.
 */
package com.solmeria.solmeria.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.SignUpEvent;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.BaseRegisterActivity;
import com.solmeria.solmeria.activities.CheckUserRegisteredActivity;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.controllers.PrivilegeActivationController;
import com.solmeria.solmeria.controllers.SCKApplicationController;
import com.solmeria.solmeria.facade.models.AuthToken;
import com.solmeria.solmeria.facade.models.Coupon;
import com.solmeria.solmeria.facade.models.Privilege;
import com.solmeria.solmeria.facade.models.PrivilegeActivation;
import com.solmeria.solmeria.facade.models.ResponseObject;
import com.solmeria.solmeria.facade.models.ScanToOpen;
import com.solmeria.solmeria.fragments.carousel.QrCodeSummaryFragment;
import com.solmeria.solmeria.managers.SCKAuthManager;
import com.solmeria.solmeria.managers.SCKPasswordManager;
import com.solmeria.solmeria.utilities.CommonUtilities;
import com.solmeria.solmeria.utilities.ConnectivityUtils;
import com.solmeria.solmeria.utilities.CustomProgressDialog;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.utilities.SpanFormatter;
import com.solmeria.solmeria.utilities.TypefaceManager;
import com.solmeria.solmeria.view.FontButton;
import com.solmeria.solmeria.view.FontEditText;
import com.solmeria.solmeria.view.FontTextView;
import com.solmeria.sclaksdk.enums.QrCodeScanMode;
import com.solmeria.sclaksdk.managers.SCKQrCodeScannerManager;
import com.solmeria.sclaksdk.utilities.AlertUtils;

import java.util.HashMap;

/**
 * Fragment for Register screen
 */
public class RegisterFragment extends ActionbarFragment
{
	// Constants-------------------------------------------------------------------------------------------------------
	private static final String TAG = "RegisterFragment";
	// Layout
	private FontEditText emailEditText;
	private FontEditText passwordEditText;
	private FontEditText nameEditText;
	private FontEditText surnameEditText;
	private FontEditText phoneEditText;
	private LinearLayout showPasswordLayout;
	private ImageButton termsCheckbox;
	private ImageView emailAlertImageView;
	private ImageView passwordAlertImageView;
	private ImageView nameAlertImageView;
	private ImageView surnameAlertImageView;
	private ImageView phoneAlertImageView;
	private ImageButton showPasswordCheckBox;
	private FontButton registerButton;
	// Data
	private SpannableString recipientSpan;
	private SpannableString senderSpan;
	private SpannableString peripheralSpan;
	private SpannableString addressSpan;
	private FontTextView title;
	/**
	 * Fallback label for the lock span, used when peripheralName is null or empty.
	 */
	private String btcode = "";
	/**
	 * The five validity flags are written by validateFields, register and
	 * validatePasswordWithAlert, and read by updateRegisterButton.
	 */
	private boolean emailValid;
	private boolean passwordValid;
	private boolean nameValid;
	private boolean surnameValid;
	private boolean phoneValid;
	private String peripheralName = "";
	private String address = "";
	private Coupon coupon;
	private CustomProgressDialog progressDialog;
	/**
	 * Set while the password format alert is on screen, so the editor-action path and the
	 * focus-loss path cannot stack a second alert; the alert's button clears it.
	 */
	private boolean passwordAlertShown;
	/**
	 * When true, the coupon's email and phone are not copied into the form; it must be set before
	 * onResume runs initViews.
	 */
	private boolean presentedFromInstantKey;
	/**
	 * Read in onCreate to install the QR logged-in callback and in doLogin to pick the QR path, so
	 * it must be set before the fragment is created.
	 */
	private boolean presentedFromQrCode;
	private View rootView;
	/**
	 * The host activity cast in onCreate; it holds the entered texts and the logged-in callback
	 * across fragment replacements.
	 */
	private BaseRegisterActivity registerActivity;
	// TextWatcher  to propagate the error pane
	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{

		}

		@Override
		public void afterTextChanged(Editable s)
		{
			// Runs full validation after every change, including the programmatic setText calls
			// made by restoreFields and the coupon prefill.
			validateFields();
		}
	};
	/**
	 * Both toggles live on the fragment instance, not the views, so restoreFields redraws their
	 * checkbox images after the views are rebound.
	 */
	private boolean passwordVisible;
	private boolean termsChecked;

	/**
	 * Create and style spans used in message
	 */
	private void buildSpans()
	{
		// Whose privilege is this
		final String user_surname = coupon.privilege.user_surname != null ? coupon.privilege.user_surname
				: "";
		// Needs coupon.privilege to be non-null; a null user_surname becomes "" so the span length
		// matches the text, e.g. name "Ana" with no surname gives "Ana " and a span over 0..4.
		recipientSpan = new SpannableString(coupon.privilege.user_name + " " + user_surname);
		recipientSpan.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.violet)),
		          0, (coupon.privilege.user_name + " " + user_surname).length(),
		          Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
		         );

		// The sender is joined as "name surname" and coloured over its whole length in the same
		// way as the recipient.
		senderSpan = new SpannableString(coupon.privilege.sender.name + " " + coupon.privilege.sender.surname);
		senderSpan.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.violet)),
		          0, (coupon.privilege.sender.name + " " + coupon.privilege.sender.surname).length(),
		          Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
		         );

		// Get peripheral name
		peripheralSpan = new SpannableString((peripheralName != null && !TextUtils.isEmpty(peripheralName))
		                        ? peripheralName : btcode
		                       );
		// The end index repeats the name-or-btcode choice made for the text, so the colour always
		// covers exactly the label shown.
		peripheralSpan.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.violet)),
		          0, ((peripheralName != null && !TextUtils
				.isEmpty(peripheralName)) ? peripheralName : btcode).length(),
		          Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
		         );

		// Peripheral location address
		addressSpan = new SpannableString(address);
		// address must already be non-null, and both callers turn null into "" first; an empty
		// address yields an empty span over 0..0.
		addressSpan.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.violet)), 0,
		          address.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
		         );
	}

	/**
	 * Bind controls to event handlers
	 */
	private void initViews(View rootView)
	{
		// Enables the tooltip swipe gesture, which is attached to the main layout on the next
		// lines.
		gestureListenerEnabled = true;
		LinearLayout mainLayout = (LinearLayout) rootView.findViewById(R.id.registerMainLayout);
		mainLayout.setOnTouchListener(tooltipSwipeGestureListener);
		setTooltipText(getString(R.string.tooltip_register));
		FontTextView loginLinkTextView = (FontTextView) rootView
				.findViewById(R.id.register_login_link);
		SpannableString loginLink = new SpannableString(
				getString(R.string.already_have_account) +
						" " +
						getString(R.string.login).toUpperCase()
		);
		// The colour span runs over the whole link text: prompt length plus one space plus the
		// login word, e.g. 16 + 1 + 5 = 22 characters. This relies on toUpperCase keeping the
		// login word's length.
		loginLink.setSpan(new ForegroundColorSpan(activity.getResources().getColor(
				R.color.violet)), 0,
		                  getString(R.string.already_have_account).length() +
				                  1 +
				                  getString(R.string.login).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
		                 );

		loginLinkTextView.setText(loginLink, TextView.BufferType.SPANNABLE);
		loginLinkTextView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// go to Login
				storeFields();
				// storeFields has just saved the entries on the activity, so restoreFields can
				// refill them when this fragment comes back from Login.
				replaceFragment(activity.getFrameToReplace(), new LoginFragment(),
				                LoginFragment.class.getName(), true, true
				               );
			}
		});
		title = (FontTextView) rootView.findViewById(R.id.register_title);

		// Each field row uses the same child ids (valueEditText, labelTextView, alertImageView),
		// so every lookup must be scoped to its own container.
		LinearLayout emailContainer = (LinearLayout) rootView.findViewById(R.id.registerEmail);
		emailEditText = (FontEditText) emailContainer.findViewById(R.id.valueEditText);
		emailEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		emailEditText.setFocusable(true);
		// Starts input on the email field, the first field in the IME Next chain that ends with
		// Done on the password.
		emailEditText.requestFocus();

		LinearLayout nameContainer = (LinearLayout) rootView.findViewById(R.id.registerName);
		nameEditText = (FontEditText) nameContainer.findViewById(R.id.valueEditText);
		nameEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);

		LinearLayout surnameContainer = (LinearLayout) rootView.findViewById(R.id.registerSurname);
		surnameEditText = (FontEditText) surnameContainer.findViewById(R.id.valueEditText);
		surnameEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);

		LinearLayout phoneContainer = (LinearLayout) rootView.findViewById(R.id.registerPhone);
		phoneEditText = (FontEditText) phoneContainer.findViewById(R.id.valueEditText);
		phoneEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);

		LinearLayout passwordContainer = (LinearLayout) rootView.findViewById(R.id.registerPassword);
		passwordEditText = (FontEditText) passwordContainer.findViewById(R.id.valueEditText);
		passwordEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);

		// Alert icons stay hidden until validateFields shows one for a non-empty, invalid field.
		emailAlertImageView = (ImageView) emailContainer.findViewById(R.id.alertImageView);
		nameAlertImageView = (ImageView) nameContainer.findViewById(R.id.alertImageView);
		surnameAlertImageView = (ImageView) surnameContainer.findViewById(R.id.alertImageView);
		phoneAlertImageView = (ImageView) phoneContainer.findViewById(R.id.alertImageView);
		passwordAlertImageView = (ImageView) passwordContainer.findViewById(R.id.alertImageView);

		showPasswordCheckBox = (ImageButton) rootView.findViewById(R.id.showPasswordCheckBox);
		showPasswordLayout = (LinearLayout) rootView.findViewById(R.id.showPasswordlayout);
		showPasswordLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Moving focus to the register button takes it off the password field, which can
				// fire the focus-loss password alert.
				registerButton.requestFocus();
				passwordVisible = !passwordVisible;

				// The input type switches between visible and masked password; the font is applied
				// again afterwards and the caret is put back at the end of the text.
				passwordEditText.setInputType(
						passwordVisible
						? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
						: InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
				);
				TypefaceManager.applyFont(
						passwordEditText, null, android.R.attr.editTextStyle
				);
				passwordEditText.setSelection(passwordEditText.getText().length());
				setCheckboxImage(showPasswordCheckBox, passwordVisible);
			}
		});

		// The register button is the footer button inside the included register_button layout.
		registerButton = (FontButton) rootView.findViewById(R.id.register_button)
		                                      .findViewById(R.id.footerButton);

		((FontTextView) emailContainer
				.findViewById(R.id.labelTextView)).setText(this.getString(R.string.email));
		((FontTextView) nameContainer
				.findViewById(R.id.labelTextView)).setText(this.getString(R.string.name));
		((FontTextView) surnameContainer
				.findViewById(R.id.labelTextView)).setText(this.getString(R.string.surname));
		((FontTextView) phoneContainer
				.findViewById(R.id.labelTextView)).setText(this.getString(R.string.phone));
		((FontTextView) passwordContainer
				.findViewById(R.id.labelTextView)).setText(this.getString(R.string.password));

		emailEditText.setHint(this.getString(R.string.hint_email));
		surnameEditText.setHint(this.getString(R.string.hint_surname));
		nameEditText.setHint(this.getString(R.string.hint_name));
		phoneEditText.setHint(this.getString(R.string.hint_mobile));
		passwordEditText.setHint(this.getString(R.string.hint_new_pwd));

		emailEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType
				.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		nameEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		surnameEditText.setInputType(InputType.TYPE_CLASS_TEXT |
				                             InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
		                            );
		phoneEditText.setInputType(InputType.TYPE_CLASS_PHONE);
		passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT |
				                              InputType.TYPE_TEXT_VARIATION_PASSWORD
		                             );
		// The app font is applied again after the password input type is set, in the same way as
		// the show-password toggle does.
		TypefaceManager.applyFont(passwordEditText, null, android.R.attr.editTextStyle);


		// Removing the watcher before adding it keeps one registration per field, since onResume
		// calls initViews again on the same inflated views.
		emailEditText.removeTextChangedListener(textWatcher);
		emailEditText.addTextChangedListener(textWatcher);
		phoneEditText.removeTextChangedListener(textWatcher);
		phoneEditText.addTextChangedListener(textWatcher);
		nameEditText.removeTextChangedListener(textWatcher);
		nameEditText.addTextChangedListener(textWatcher);
		surnameEditText.removeTextChangedListener(textWatcher);
		surnameEditText.addTextChangedListener(textWatcher);
		passwordEditText.removeTextChangedListener(textWatcher);
		passwordEditText.addTextChangedListener(textWatcher);

		// validate password
		passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// Validates the password when the keyboard's Done key is pressed; returning false
				// keeps the editor's default handling of the action.
				if (actionId == EditorInfo.IME_ACTION_DONE)
				{
					validatePasswordWithAlert();
				}
				return false;
			}
		});
		passwordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				// Validates the password on blur as well; passwordAlertShown stops a second alert
				// when both triggers fire for the same entry.
				if (!hasFocus)
				{
					validatePasswordWithAlert();
				}
			}
		});

		FontTextView termsTextView = (FontTextView) rootView.findViewById(R.id.register_terms);
		// The terms string contains HTML markup, so it is rendered with Html.fromHtml.
		termsTextView.setText(Html.fromHtml(getString(R.string.register_terms)));
		termsTextView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// open terms view
				storeFields();
				// Terms and conditions
				LegacyFragment frag = new LegacyFragment();
				// LegacyFragment is configured through its public fields before it replaces this
				// fragment, and it loads a localized terms.html asset.
				frag.showBackIcon = true;
				frag.title = String.format(
						"%s %s %s",
						getString(R.string.menu_terms),
						getString(R.string.key_and),
						getString(R.string.menu_privacy)
				);
				frag.urlString = CommonUtilities.getAssetLocalizedPath(
						activity, "terms.html", "html"
				);
				replaceFragment(
						activity.getFrameToReplace(),
						frag, LegacyFragment.class.getName(),
						true, true
				);
			}
		});

		registerButton.setText(getText(R.string.title_register).toString().toUpperCase());
		// Starts disabled; the validateFields and restoreFields calls below set its real state
		// through updateRegisterButton.
		registerButton.setEnabled(false);
		registerButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				register();
			}
		});

		// Terms and conditions check
		termsCheckbox = (ImageButton) rootView.findViewById(R.id.register_terms_checkbox);
		termsCheckbox.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Taking focus onto the checkbox blurs any text field, and a blurred password
				// field gets its validation alert.
				termsCheckbox.requestFocus();
				termsChecked = !termsChecked;
				setCheckboxImage(termsCheckbox, termsChecked);

				updateRegisterButton(); // Update button status

				if (termsChecked)
				{
					// Hides the keyboard only when the box becomes checked.
					CommonUtilities.hideKeyBoard(activity);
				}
			}
		});

		// Validation runs first, then restoreFields fills in saved text; each setText fires the
		// watcher, and restoreFields ends by updating the button.
		validateFields();
		restoreFields();

		// The coupon is read after the restore, so for the fields it prefills, coupon values
		// overwrite the restored ones on every resume.
		coupon = privilegeActivationController.coupon;

		// Without a coupon the personalised header is hidden.
		if (coupon == null)
		{
			// Screen is from simple registration ( not from SCK Invitation )
			title.setVisibility(View.GONE);
		}
		else
		{
			// Screen is from SCK Invitation coupon
			// Set title
			if (coupon.peripheral_group != null)
			{
				// Set lock from the peripheral group
				peripheralName = coupon.peripheral_group.name;
				// btcode is cleared, so the lock span shows the group name, or nothing if that
				// name is empty.
				btcode = "";
				// Get first address; we need only for display it
				address = coupon.peripheral_group.peripherals.get(0).address;
				address = address == null ? "" : address;
				buildSpans();
				rootView.findViewById(R.id.register_login_subtitle)
						.setVisibility(View.VISIBLE);
				// Build title
				title.setText(
						SpanFormatter.format(
								getString(R.string.register_hi_message),
								recipientSpan, senderSpan, peripheralSpan, addressSpan
						),
						TextView.BufferType.SPANNABLE
				);
			}

			// This check comes after the group branch, so a peripheral-type coupon replaces any
			// group header with the plain header and hides the subtitle. Otherwise a coupon with a
			// single peripheral rebuilds the header from that peripheral.
			if (coupon.isTypePeripheral())
			{
				// Peripheral-type coupon: title without parameters
				title.setText(R.string.REGISTER_HEADER_NO_PARAMS);
				rootView.findViewById(R.id.register_login_subtitle)
						.setVisibility(View.GONE);
			}
			else if (coupon.peripheral != null)
			{
				peripheralName = coupon.peripheral.name;
				btcode = coupon.peripheral.btcode;
				address = coupon.peripheral.address;
				address = address == null ? "" : address;
				buildSpans();
				rootView.findViewById(R.id.register_login_subtitle)
						.setVisibility(View.VISIBLE);
				title.setText(
						SpanFormatter.format(getString(R.string.register_hi_message),
								recipientSpan, senderSpan, peripheralSpan, addressSpan),
						TextView.BufferType.SPANNABLE
				);
			}

			// Update user name, surname and email
			if (coupon.privilege != null)
			{
				// The email is prefilled only when it is non-empty, does not contain the specific
				// guest domain in the code, and the screen was not opened from an instant key.
				if (!TextUtils.isEmpty(coupon.privilege.user_email) &&
						!coupon.privilege.user_email.contains("guest.airbnb.com") &&
						!presentedFromInstantKey)
				{
					emailEditText.setText(coupon.privilege.user_email);
				}
				// Name and surname are always set, to "" when the coupon has none, which clears
				// any restored entry.
				nameEditText.setText(!TextUtils.isEmpty(coupon.privilege.user_name)
				                     ? coupon.privilege.user_name : "");
				surnameEditText.setText(!TextUtils.isEmpty(coupon.privilege.user_surname)
				                        ? coupon.privilege.user_surname : "");
				if (!presentedFromInstantKey)
				{
					phoneEditText.setText(coupon.privilege.user_phone_number);
				}
			}
		}
	}

	/**
	 * A checked box shows the filled violet circle and an unchecked one the grey outline.
	 */
	private void setCheckboxImage(ImageButton checkbox, boolean checked)
	{
		checkbox.setImageResource(
				checked ? R.drawable.circle_small_violet : R.drawable.circle_stroke_grey
		);
	}

	/**
	 * Fill register fields with stored data, if any
	 */
	private void restoreFields()
	{
		// Only non-empty saved values are written back, so a field whose saved text is empty keeps
		// its current contents.
		if (!TextUtils.isEmpty(registerActivity.nameText))
		{
			nameEditText.setText(registerActivity.nameText);
		}
		if (!TextUtils.isEmpty(registerActivity.surnameText))
		{
			surnameEditText.setText(registerActivity.surnameText);
		}
		if (!TextUtils.isEmpty(registerActivity.emailText))
		{
			emailEditText.setText(registerActivity.emailText);
		}
		if (!TextUtils.isEmpty(registerActivity.phoneText))
		{
			phoneEditText.setText(registerActivity.phoneText);
		}
		if (!TextUtils.isEmpty(registerActivity.passwordText))
		{
			passwordEditText.setText(registerActivity.passwordText);
		}
		// Redraws both checkboxes from the flags, which survive while the views are rebuilt.
		setCheckboxImage(showPasswordCheckBox, passwordVisible);
		setCheckboxImage(termsCheckbox, termsChecked);
		updateRegisterButton();
	}

	/**
	 * Store entered field data
	 */
	private void storeFields()
	{
		// Saves trimmed copies; the request payload and doLogin read these copies, while the
		// checks in register read the untrimmed text.
		registerActivity.emailText = emailEditText.getText().toString().trim();
		registerActivity.nameText = nameEditText.getText().toString().trim();
		registerActivity.surnameText = surnameEditText.getText().toString().trim();
		registerActivity.phoneText = phoneEditText.getText().toString().trim();
		registerActivity.passwordText = passwordEditText.getText().toString().trim();
	}

	/**
	 * Validate email, phone and password and launch register request
	 */
	private void register()
	{
		// Check valid input and show error if invalid
		String column = "";
		// -1 is never used as a string id, because getString(resId) is only called when error is
		// true.
		int resId = -1;
		String title = getString(R.string.alert_register_failed_title);
		String mail = emailEditText.getText().toString();
		String phoneNo = phoneEditText.getText().toString();
		String psw = passwordEditText.getText().toString();
		boolean error = false;

		// The flags are recomputed here from the current text and do not depend on the watcher's
		// last run.
		emailValid = SCKAuthManager.validateEmail(mail);
		phoneValid = SCKAuthManager.validatePhoneNumber(phoneNo);
		passwordValid = SCKAuthManager.validatePassword(psw);

		// Email error when the email is typed but invalid, or when both email and phone are empty.
		// For example, "" and "" fails here, while "" with a valid phone moves on.
		if ((!emailValid && !TextUtils.isEmpty(mail)) ||
				(!emailValid && TextUtils.isEmpty(mail) && TextUtils.isEmpty(phoneNo)))
		{
			error = true;
			column = "email";
			resId = R.string.alert_register_email_invalid;
			column = "INVALID FORM FIELD: " + column;
		}
		else if ((!phoneValid && !TextUtils.isEmpty(phoneNo)) ||
				(!phoneValid && TextUtils.isEmpty(phoneNo) && TextUtils.isEmpty(mail)))
		{
			error = true;
			column = "phone number";
			resId = R.string.alert_register_phone_invalid;

			column = "INVALID FORM FIELD: " + column;
		}
		else if (!passwordValid)
		{
			column = "password";
			error = true;
			resId = R.string.alert_change_pwd_wrong;
			column = "password non valida";
		}

		// On any error the failing field is logged, an alert is shown, and nothing is stored or
		// sent.
		if (error)
		{
			LogHelperApp.d(TAG, column);
			AlertUtils.sendAlert(title, getString(resId), activity, null);
			return;
		}

		// Saves the entries on the activity so the payload and the later login use the same
		// trimmed values.
		storeFields();

		// Check network connection
		// Start registration with appropriate API
		if (ConnectivityUtils.connectionIsOn(activity))
		{
			// The installation path is used when there is no coupon or the coupon is
			// peripheral-type; any other coupon goes through privilege activation.
			boolean doInstallation = true;
			if (coupon != null && !coupon.isTypePeripheral())
			{
				doInstallation = false;
			}
			final boolean forInstallation = doInstallation;
			final String referrer = forInstallation ? "installation" : "invitation";
			// Both flags use the saved trimmed text; they choose between the value and "" in the
			// payload and become "1" or "0" in the analytics events.
			final boolean emailCreated = (registerActivity.emailText != null &&
					                              registerActivity
							                              .emailText
							                              .length() > 0);
			final boolean phoneCreated = (registerActivity.phoneText != null &&
					                              registerActivity
							                              .phoneText
							                              .length() > 0);
			// Set data dictionary
			HashMap<String, String> data = new HashMap<>();
			data.put("email", emailCreated ? registerActivity.emailText : "");
			data.put("password", registerActivity.passwordText);
			data.put("name", registerActivity.nameText);
			data.put("surname", registerActivity.surnameText);
			data.put("phone_number", phoneCreated ? registerActivity.phoneText : "");
			if (coupon != null)
			{
				// The coupon code is sent as a string; a peripheral-type coupon still reaches the
				// register endpoint with its activation code.
				data.put("activation_code", "" + coupon.code);
			}
			// The progress dialog is dismissed at the start of each response handler, on success
			// and on failure alike.
			progressDialog = CustomProgressDialog.init(
					getActivity(), getString(R.string.registering)
			);
			progressDialog.show();

			if (forInstallation)
			{
				// Sends a PUT to /users/register with the form map and parses the reply as a
				// ResponseObject.
				sckFacade.gsonCallback(
						"/users/register", Request.Method.PUT, data, ResponseObject.class,
						new ResponseCallback()
						{

							// On success, logs a successful sign-up event and shows an alert whose
							// button starts doLogin. On failure, logs the event with the server
							// error code, or 0 with no response, and shows the server's message.
							public void handleResponse(boolean success,
							                           ResponseObject responseObject)
							{
								AlertUtils.dismissDialog(progressDialog);
								if (success)
								{
									Answers.getInstance().logSignUp(
											new SignUpEvent().putMethod("Digits")
											                 .putSuccess(true)
											                 .putCustomAttribute(
													                 "referrer",
													                 referrer)
											                 .putCustomAttribute(
													                 "email",
													                 emailCreated ? "1" : "0")
											                 .putCustomAttribute(
													                 "phone_number",
													                 phoneCreated ? "1" : "0")
									);
									AlertUtils.sendAlert(
											getString(R.string.title_register),
											getString(R.string.alert_register_success), activity,
											new View.OnClickListener()
											{
												@Override
												public void onClick(View v)
												{
													doLogin();
												}
											}
									);
								}
								else
								{
									Answers.getInstance().logSignUp(
											new SignUpEvent()
													.putMethod("Digits")
													.putSuccess(false)
													.putCustomAttribute(
															"referrer",
															referrer)
													.putCustomAttribute(
															"email",
															emailCreated ? "1" : "0")
													.putCustomAttribute(
															"phone_number",
															phoneCreated ? "1" : "0"
													)
													.putCustomAttribute(
															"error_code",
															responseObject != null
															? responseObject.error_code
															: 0)

									);

									AlertUtils.sendServerResponseAlert(
											responseObject,
											getString(R.string.alert_register_failed_title),
											activity
									);
								}
							}

							@Override
							public void requestCallback(boolean success, Object responseObject)
							{
								// The untyped callback result is cast and passed to the typed
								// handler.
								handleResponse(success, (ResponseObject) responseObject);
							}
						}
				);
			}
			else
			{
				// Activates the coupon's privilege by its id and code, sending the same form map.
				Privilege.activatePrivilegeCallback(
						activity, coupon.privilege_id, coupon.code, data,
						new ResponseCallback()
						{
							// Same success and failure handling as the installation path, but with
							// the reply parsed as a PrivilegeActivation.
							public void handleActivation(boolean success,
							                             PrivilegeActivation responseObject)
							{
								AlertUtils.dismissDialog(progressDialog);
								if (success)
								{
									Answers.getInstance().logSignUp(
											new SignUpEvent()
													.putMethod("Digits")
													.putSuccess(true)
													.putCustomAttribute(
															"referrer",
															referrer)
													.putCustomAttribute(
															"email",
															emailCreated ? "1" : "0")
													.putCustomAttribute(
															"phone_number",
															phoneCreated ? "1" : "0")
									);

									AlertUtils.sendAlert(
											getString(R.string.title_register),
											getString(R.string.alert_register_success), activity,
											new View.OnClickListener()
											{
												@Override
												public void onClick(View v)
												{
													doLogin();
												}
											}
									);
								}
								else
								{
									Answers.getInstance().logSignUp(
											new SignUpEvent()
													.putMethod("Digits")
													.putSuccess(false)
													.putCustomAttribute(
															"referrer",
															referrer)
													.putCustomAttribute(
															"email",
															emailCreated ? "1" : "0")
													.putCustomAttribute(
															"phone_number",
															phoneCreated ? "1" : "0")
													.putCustomAttribute(
															"error_code",
															responseObject != null
															? responseObject.error_code
															: 0)
									);

									AlertUtils.sendServerResponseAlert(
											responseObject,
											getString(R.string.alert_register_failed_title),
											activity
									);
								}
							}

							@Override
							public void requestCallback(boolean success, Object responseObject)
							{
								// The untyped callback result is cast and passed to the typed
								// handler.
								handleActivation(success, (PrivilegeActivation) responseObject);
							}
						}
				);
			}
		}
		else
		{
			// With no connection only an alert is shown, but the entries were already saved by
			// storeFields above.
			AlertUtils.sendAlert(
					getString(R.string.title_register),
					getString(R.string.alert_no_internet_connection), activity, null
			);
		}
	}

	/**
	 * Enable/disable register button
	 */
	private void updateRegisterButton()
	{
		// enable register button only if email or phone, password, name, surname are valid and terms are checked
		final boolean valid = (emailValid || phoneValid) &&
				passwordValid && nameValid &&
				surnameValid && termsChecked;

		// The button is enabled only with a valid email or phone, plus valid password, name and
		// surname, and the terms checked. An empty name or surname counts as valid in
		// validateFields, so "" passes. The installer flag only selects which styling helper is
		// used.
		if (SCKApplicationController.getInstance().activateAsInstaller)
		{
			CommonUtilities.changeInstallerButtonStatus(
					getResources(),
					registerButton,
					true,
					valid,
					false,
					null
			);
		}
		else
		{
			CommonUtilities.changeButtonStatus(
					getResources(),
					registerButton,
					true,
					valid,
					false,
					null
			);
		}
	}

	/**
	 * Validate password when focus lost
	 */
	private void validatePasswordWithAlert()
	{
		// Returns early while an earlier password alert is still open.
		if (passwordAlertShown)
		{
			return;
		}
		// The flag is updated here as well, but the register button is not refreshed by this
		// method.
		passwordValid = SCKAuthManager.validatePassword(
				passwordEditText.getText().toString()
		);
		if (!passwordValid)
		{
			passwordAlertShown = true;
			AlertUtils.sendAlert(
					getString(R.string.alert_register_failure),
					getString(R.string.alert_register_password_format_invalid), activity,
					new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// Dismissing the alert allows the next blur or Done to warn again.
							passwordAlertShown = false;
						}
					}
			);
		}
	}

	/**
	 * Show alert images for invalid data and enable/disable register button
	 */
	private void validateFields()
	{
		// Set alert visibility
		emailValid = SCKAuthManager.validateEmail(emailEditText.getText().toString());
		// An icon appears only for a field that is non-empty and invalid; an empty field never
		// shows one.
		emailAlertImageView.setVisibility(!emailValid &&
				                                          !emailEditText.getText().toString().isEmpty()
		                                  ? View.VISIBLE : View.GONE
		                                 );

		passwordValid = SCKAuthManager.validatePassword(passwordEditText.getText().toString());
		passwordAlertImageView.setVisibility(!passwordValid &&
				                                             !passwordEditText.getText().toString().isEmpty()
		                                     ? View.VISIBLE : View.GONE
		                                    );
		// An empty name counts as valid; otherwise it must pass the shared name rule, and the same
		// holds for the surname below.
		nameValid = nameEditText.getText().toString().isEmpty() || CommonUtilities
				.validateNameOrSurname(nameEditText
						                       .getText()
						                       .toString());
		nameAlertImageView.setVisibility(!nameValid &&
				                                         !nameEditText.getText().toString().isEmpty()
		                                 ? View.VISIBLE : View.GONE
		                                );
		surnameValid = surnameEditText.getText().toString().isEmpty()
				|| CommonUtilities.validateNameOrSurname(
				surnameEditText
						.getText()
						.toString());
		surnameAlertImageView.setVisibility(!surnameValid &&
				                                            !surnameEditText.getText().toString().isEmpty()
		                                    ? View.VISIBLE : View.GONE
		                                   );

		// An empty phone counts as valid here, so email alone can enable the button; register
		// still rejects the case where both are empty.
		phoneValid = phoneEditText.getText().toString().isEmpty() || SCKAuthManager
				.validatePhoneNumber(phoneEditText.getText().toString());
		phoneAlertImageView.setVisibility(!phoneValid &&
				                                          !phoneEditText.getText().toString().isEmpty()
		                                  ? View.VISIBLE : View.GONE
		                                 );
		// Recomputes the button state from the flags set above.
		updateRegisterButton(); // Update button status
	}

	/**
	 * The flag travels in the fragment arguments and is copied onto the host activity in onCreate.
	 */
	public static RegisterFragment newInstance(boolean isEntrInstallation)
	{
		Bundle args = new Bundle();
		args.putBoolean("IS_ENTR_INSTALLATION", isEntrInstallation);
		RegisterFragment fragment = new RegisterFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Launch login to server asynchronously
	 */
	public void doLogin()
	{
		// The dialog created here is dismissed on each branch below, except the coupon branch,
		// which passes it to getDataAndFinish.
		progressDialog = CustomProgressDialog.init(getActivity(), getString(R.string.logging_in));
		progressDialog.show();
		// Logs in with the saved email if there is one, otherwise with the saved phone.
		final String username = !TextUtils.isEmpty(registerActivity.emailText)
		                        ? registerActivity.emailText :
				registerActivity.phoneText;
		final String password = registerActivity.passwordText;

		// Set password and login
		new SCKPasswordManager(getContext()).setPassword(username, password);
		// The credentials are saved through SCKPasswordManager before the token request is made.
		AuthToken.getAuthTokenCallback(
				username, password,
				new ResponseCallback()
				{
					public void handleAuthToken(boolean success, AuthToken authToken)
					{
						if (success)
						{
							// In the QR flow the dialog is dismissed and control falls through to
							// the logged-in callback that onCreate installed.
							if (isPresentedFromQrCode())
							{
								AlertUtils.dismissDialog(progressDialog);
							}
							else
							{
								// An invitation coupon that is not peripheral-type first processes
								// puks and pins, then loads the user data and finishes, passing
								// the dialog along; the return skips the dismiss below.
								if (coupon != null && !coupon.isTypePeripheral())
								{
									// process puks and pins
									privilegeActivationController.processPuksAndPins(
											coupon,
											new PrivilegeActivationController.PuksAndPinsSetListener()
											{
												@Override
												public void puksAndPinsSet(boolean success)
												{
													// Get user data and proceed to next screen
													applicationController.linkData = null;
													// linkData is cleared before the user data is
													// fetched; this runs after puks and pins are set,
													// whatever success value is reported.
													applicationController.getDataAndFinish(
															activity,
															progressDialog
													);
												}
											}
									);

									return;
								}
								AlertUtils.dismissDialog(progressDialog);
								// With a peripheral-type coupon, or when no logged-in callback is
								// set, installer activation is finished instead of calling the
								// callback.
								if (coupon != null || registerActivity
										.getOnUserLoggedCallback() == null)
								{
									applicationController.finishInstallerActivation();
									return;
								}
							}

							// Reached in the QR flow, or with no coupon and a callback set.
							registerActivity.getOnUserLoggedCallback().callback();
						}
						else
						{
							AlertUtils.dismissDialog(progressDialog);
							// A failed token request shows the server's message under the login
							// title.
							AlertUtils.sendServerResponseAlert(
									authToken, getString(R.string.login), activity
							);
						}
					}

					@Override
					public void requestCallback(boolean success, Object responseObject)
					{
						handleAuthToken(success, (AuthToken) responseObject);
					}
				}
		);
	}

	public boolean isPresentedFromInstantKey()
	{
		return presentedFromInstantKey;
	}

	/**
	 * Only affects the coupon prefill in initViews, so it must be set before onResume.
	 */
	public void setPresentedFromInstantKey(boolean presentedFromInstantKey)
	{
		this.presentedFromInstantKey = presentedFromInstantKey;
	}

	public boolean isPresentedFromQrCode()
	{
		return presentedFromQrCode;
	}

	/**
	 * Must be set before onCreate, which is where the QR logged-in callback is installed.
	 */
	public void setPresentedFromQrCode(boolean isPresentedFromQrCode)
	{
		presentedFromQrCode = isPresentedFromQrCode;
	}

	/**
	 * Only delegates to the base class.
	 */
	@Override
	public void onActionBarBackPressed()
	{
		super.onActionBarBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The host must be a BaseRegisterActivity, otherwise this cast throws.
		registerActivity = (BaseRegisterActivity) activity;

		if (getArguments() != null)
		{
			// Copies the argument written by newInstance onto the activity; without arguments the
			// activity's value is left unchanged.
			registerActivity.isENTRInstallation = getArguments().getBoolean("IS_ENTR_INSTALLATION");
		}

		if (isPresentedFromQrCode())
		{
			// After login, shows the QR summary if the scan-to-open scanner has a server response;
			// when there is none, nothing happens.
			registerActivity.setOnUserLoggedCallback(
					new BaseRegisterActivity.OnUserLoggedCallback()
					{
						@Override
						public void callback()
						{
							ScanToOpen scanToOpen = SCKQrCodeScannerManager.getInstance(
									QrCodeScanMode.SCAN_TO_OPEN)
							                                               .getServerResponse();

							if (scanToOpen != null)
							{
								QrCodeSummaryFragment qrCodeFragment = QrCodeSummaryFragment
										.newInstance(scanToOpen);
								RegisterFragment.this.replaceFragment(qrCodeFragment);
							}
						}
					}
			);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The view is inflated here once, but controls are bound in onResume, not here.
		rootView = inflater.inflate(R.layout.fragment_register, container, false);
		return rootView;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Hosts of type CheckUserRegisteredActivity get no back icon (-1); others get the left
		// arrow.
		setActionbar(
				getString(R.string.title_register),
				activity instanceof CheckUserRegisteredActivity ? -1 : R.drawable
						.left_arrow_black,
				-1, this
		);
		// Rebinds the views and restores the saved entries on every resume.
		initViews(rootView);
	}

	@Override
	public void onStart()
	{
		// Only delegates to the base class.
		super.onStart();
	}
}
