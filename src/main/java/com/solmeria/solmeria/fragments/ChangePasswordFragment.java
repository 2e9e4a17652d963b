/*
 * Runs a three-field password change screen. Any edit in any field revalidates all three fields,
 * updates each field's alert icon, and enables the change button only when all three pass.
 * Pressing the button runs a further check across the fields. It then sends the current and new
 * password for the signed-in user. On success it requests a new auth token with the new password
 * before reporting the outcome. The progress dialog shown at the start is dismissed on every reply
 * path.
 */
package com.solmeria.solmeria.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.facade.models.AuthToken;
import com.solmeria.solmeria.facade.models.ResponseObject;
import com.solmeria.solmeria.managers.SCKAuthManager;
import com.solmeria.solmeria.utilities.CommonUtilities;
import com.solmeria.solmeria.utilities.CustomProgressDialog;
import com.solmeria.solmeria.utilities.SettingsUtilities;
import com.solmeria.solmeria.utilities.TypefaceManager;
import com.solmeria.solmeria.view.FontButton;
import com.solmeria.solmeria.view.FontEditText;
import com.solmeria.solmeria.view.FontTextView;
import com.solmeria.sclaksdk.utilities.AlertUtils;

public class ChangePasswordFragment extends ActionbarFragment {

	private static final String TAG = "ChangePasswordFragment";

	private FontEditText currentPwdEditText;
	private FontEditText newPwdEditText;
	private FontEditText confirmPwdEditText;
	/**
	 * The three validity flags start false and are rewritten only by validateInputs, so the button
	 * stays disabled until that method reports all three valid.
	 */
	private boolean currentPwdValid;
	private boolean newPwdValid;
	private boolean confirmPwdValid;
	private ImageView currentPwdAlertImage;
	private ImageView newPwdAlertImage;
	private ImageView confirmPwdAlertImage;
	private FontButton changePwdButton;

	/**
	 * A single watcher instance is attached to all three fields, so typing in any one field
	 * revalidates all of them, not only the edited one.
	 */
	TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
			validateInputs();

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}
	};

	/**
	 * Each flag is recomputed from the field's current text, so the result never depends on which
	 * field triggered the call.
	 */
	private void validateInputs() {
		currentPwdValid = CommonUtilities.validateOldPassword(
				currentPwdEditText.getText().toString());

		// The alert icon appears only for a non-empty invalid value. An empty field keeps it
		// hidden even though its flag is false: empty text gives GONE, while a rejected non-empty
		// value gives VISIBLE.
		currentPwdAlertImage
				.setVisibility((!currentPwdValid && !currentPwdEditText
						.getText().toString().isEmpty()) ? View.VISIBLE
						: View.GONE);

		newPwdValid = SCKAuthManager.validatePassword(newPwdEditText.getText()
				.toString());
		newPwdAlertImage
				.setVisibility((!newPwdValid && !newPwdEditText.getText()
						.toString().isEmpty()) ? View.VISIBLE : View.GONE);

		// The confirmation field is checked here only against the same password rules as the new
		// password, not against the new password itself; comparing the fields is left to
		// checkPasswords on click.
		confirmPwdValid = SCKAuthManager.validatePassword(confirmPwdEditText
				.getText().toString());
		// Applies the same visibility rule as the two fields above, with the condition inverted:
		// hidden when valid or empty.
		confirmPwdAlertImage
				.setVisibility((confirmPwdValid || confirmPwdEditText
						.getText().toString().isEmpty()) ? View.GONE
						: View.VISIBLE);

		// The button state is taken from the flags just computed, so this call must stay after all
		// three assignments.
		updateChangeButtonStatus();

	}

	private void changePassword(@NonNull final String newPassword) {
		final ProgressDialog progressDialog = CustomProgressDialog
				.init(getActivity(), getString(R.string.waiting));
		progressDialog.show();

		// The current password is read from the field when the request starts, while the new
		// password arrives as the text captured at click time.
		String currentPwd = currentPwdEditText.getText().toString();

		// Both branches cast the reply to ResponseObject before checking success, so the callback
		// is expected to deliver that type on either outcome.
		sckFacade.changePasswordCallback(sckFacade.getUser().id, currentPwd,
				newPassword, new ResponseCallback() {
					@Override
					public void requestCallback(boolean isSuccess, Object data) {
						ResponseObject rObject = (ResponseObject) data;
						if (isSuccess) {

							// need to reauthenticate
							AuthToken.getAuthTokenCallback(null, newPassword,
									new ResponseCallback() {

										@Override
										public void requestCallback(
												boolean isSuccess, Object data) {
											// The reply is cast to AuthToken whatever the outcome;
											// on failure that same object is handed to the server
											// response alert.
											final AuthToken aToken = (AuthToken) data;

											// The dialog is dismissed before either alert is
											// raised, so it never stays up behind them.
											AlertUtils.dismissDialog(progressDialog);
											if (isSuccess) {
												AlertUtils
														.sendAlert(
																getString(R.string.alert_change_pwd_title),
																getString(R.string.alert_change_pwd_success),
																getActivity(),
																new View.OnClickListener() {

																	@Override
																	public void onClick(
																			View v) {
																		// Confirming the success alert leaves the screen the
																		// same way the action bar back arrow does.
																		onActionBarBackPressed();

																	}
																});
											} else {
												AlertUtils
														.sendServerResponseAlert(
																aToken,
																getString(R.string.alert_change_pwd_title),
																activity);
											}
										}

									});

						} else {
							// This failure path also dismisses the dialog, so each possible
							// outcome of the two chained requests closes it exactly once.
							AlertUtils.dismissDialog(progressDialog);
							AlertUtils.sendServerResponseAlert(rObject,
									getString(R.string.alert_change_pwd_title),
									activity);
						}
					}
				});
	}

	/**
	 * Only the second boolean passed below varies, and it is true exactly when all three validity
	 * flags are set.
	 */
	private void updateChangeButtonStatus() {
		boolean isEnable = false;

		if (currentPwdValid && newPwdValid && confirmPwdValid) {
			isEnable = true;
		}

		CommonUtilities.changeButtonStatus(getResources(), changePwdButton,
				true, isEnable, false, null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_change_pwd, container,
				false);
		// tooltip
		gestureListenerEnabled = SettingsUtilities.getInstance()
				.getAppSettings().isShowHint();
		((LinearLayout) view.findViewById(R.id.changePasswordLayout))
				.setOnTouchListener(tooltipSwipeGestureListener);
		setTooltipText(getString(R.string.tooltip_change_pwd));

		LinearLayout currentPwdLinearLayout = (LinearLayout) view
				.findViewById(R.id.currentPwdInclude);
		LinearLayout newPwdLinearLayout = (LinearLayout) view
				.findViewById(R.id.newPwdInclude);
		LinearLayout confirmPwdLinearLayout = (LinearLayout) view
				.findViewById(R.id.confirmNewPwdInclude);

		// The three included layouts reuse the same child ids, so each lookup must go through its
		// own container rather than the root view.
		currentPwdEditText = (FontEditText) currentPwdLinearLayout
				.findViewById(R.id.valueEditText);
		newPwdEditText = (FontEditText) newPwdLinearLayout
				.findViewById(R.id.valueEditText);
		confirmPwdEditText = (FontEditText) confirmPwdLinearLayout
				.findViewById(R.id.valueEditText);

		currentPwdAlertImage = (ImageView) currentPwdLinearLayout
				.findViewById(R.id.alertImageView);
		newPwdAlertImage = (ImageView) newPwdLinearLayout
				.findViewById(R.id.alertImageView);
		confirmPwdAlertImage = (ImageView) confirmPwdLinearLayout
				.findViewById(R.id.alertImageView);

		((FontTextView) currentPwdLinearLayout
				.findViewById(R.id.labelTextView))
				.setText(getText(R.string.current_pwd));

		// The first two fields use NEXT and the last uses DONE, so the keyboard steps through the
		// fields in order.
		currentPwdEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		currentPwdEditText.setHint(R.string.hint_cur_pwd);
		currentPwdEditText.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		TypefaceManager.applyFont(currentPwdEditText, null,
				android.R.attr.editTextStyle);
		currentPwdEditText.addTextChangedListener(textWatcher);
		// Focus starts on the current-password field, which is where the keyboard shown at the end
		// of this method will type.
		currentPwdEditText.requestFocus();

		((FontTextView) newPwdLinearLayout.findViewById(R.id.labelTextView))
				.setText(getText(R.string.new_pwd));
		newPwdEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		newPwdEditText.setHint(R.string.hint_new_pwd);
		newPwdEditText.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		TypefaceManager.applyFont(newPwdEditText, null,
				android.R.attr.editTextStyle);
		newPwdEditText.addTextChangedListener(textWatcher);

		((FontTextView) confirmPwdLinearLayout
				.findViewById(R.id.labelTextView))
				.setText(getText(R.string.confirm_pwd));
		confirmPwdEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		confirmPwdEditText.setHint(R.string.hint_new_pwd);
		confirmPwdEditText.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		TypefaceManager.applyFont(confirmPwdEditText, null,
				android.R.attr.editTextStyle);
		confirmPwdEditText.addTextChangedListener(textWatcher);

		// The footer button sits inside an included layout, so it is found by locating the include
		// first and then its footerButton child.
		changePwdButton = (FontButton) view.findViewById(R.id.change_pwd_button)
				.findViewById(R.id.footerButton);
		changePwdButton.setText(getString(R.string.change));
		changePwdButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The request is sent only when checkPasswords passes on the three current texts;
				// the new password sent is the text at that moment.
				if (CommonUtilities.checkPasswords(
						activity.getString(R.string.alert_change_pwd_title),
						currentPwdEditText.getText().toString(),
						newPwdEditText.getText().toString(), confirmPwdEditText
								.getText().toString(), getActivity(), true)) {
					changePassword(newPwdEditText.getText().toString());
				}
			}
		});

		CommonUtilities.showKeyBoard(activity);
		// Called once at creation because the watcher fires only after a text change, so with all
		// flags still false the button starts disabled.
		updateChangeButtonStatus();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Setting the action bar in onResume reapplies the title and back arrow each time the
		// fragment returns to the foreground.
		setActionbar(getString(R.string.title_change_password),
				R.drawable.left_arrow_black, -1, this);

	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

}
