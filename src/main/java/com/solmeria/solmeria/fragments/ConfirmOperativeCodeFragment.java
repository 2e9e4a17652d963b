/*
 * Second step of an operative code flow: the user re-enters a code, which must equal the one
 * supplied through setPreviousCode. If the user already has a code set, a match goes on to the
 * inherited checkOperativeCode. Otherwise the SHA3 hash of the code is saved to the server.
 * Continuing afterwards either navigates at once or, when the email option is checked, first
 * emails the code to the user's primary address and waits for an "OPCODE_SENT" broadcast. The
 * fragment listens for that broadcast between onResume and onDestroyView.
 */
package com.solmeria.solmeria.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.enums.RequestCode;
import com.solmeria.solmeria.facade.models.ResponseObject;
import com.solmeria.solmeria.facade.models.User;
import com.solmeria.solmeria.utilities.CommonUtilities;
import com.solmeria.solmeria.utilities.GCommonUtilities;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.utilities.SettingsUtilities;
import com.solmeria.solmeria.view.FontButton;
import com.solmeria.sclaksdk.utilities.AlertUtils;

public class ConfirmOperativeCodeFragment extends
		GenericOperativeCodeFragment implements View.OnClickListener {
	private static final String TAG = "ConfirmOperativeCodeFragment";

    /**
     * emailChecked mirrors the icon on sendEmailButton; change it only through setEmailChecked so
     * the two stay in step.
     */
    private boolean emailChecked;
    private String previousCode;

    private ImageButton sendEmailButton;
    private LinearLayout sendEmailLayout;

    /**
     * Receives the broadcast that ends the email path of handleContinue and resumes navigation
     * from there.
     */
    protected BroadcastReceiver opCodeEmailSentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            continueNavigation(activity);
        }
    };


    private void setEmailChecked(boolean isChecked){
        if(isChecked){
            sendEmailButton.setImageResource(R.drawable.circle_small_violet);
        }else{
            sendEmailButton.setImageResource(R.drawable.circle_stroke_grey);
        }
        emailChecked = isChecked;
    }


    /**
     * With the option on, navigation is deferred to the broadcast receiver; with it off,
     * navigation happens immediately.
     */
    private void handleContinue() {
        if(emailChecked){
            // A user with no email address only gets a log entry: neither the email nor navigation
            // happens, so the screen stays put.
            if(sckFacade.getUser().emails.size() == 0){
                LogHelperApp.e(TAG, "no email for user");
                return;
            }
            //send email
            CommonUtilities.sendEmail(
                    activity,
                        sckFacade.getUser().getPrimaryEmail(),
                        "SOLMERIA Operative Code Reminder",
                        "Here is you OPERATIVE CODE: " + code,
                    RequestCode.EmailOperativeCodeSent.ordinal()
            );

        }else{
            continueNavigation(activity);
        }
    }


	public ConfirmOperativeCodeFragment() {
		super();
		// The listener is assigned in the constructor so it exists before any view is built. A
		// valid code runs checkNavigation, and a continue request goes through handleContinue.
		listener = new OperativeCodeListener() {

			@Override
			public void OperativeCodeIsValid() {
				checkNavigation();
			}

			@Override
			public void CodeInserted() {

			}

            @Override
            public void ContinueNavigation() {
                handleContinue();
            }
		};

	}




	@Override
	public void onActionBarBackPressed() {
		super.onActionBarBackPressed();
		CommonUtilities.hideKeyBoard(activity);
	}


	/**
	 * Shared by the option row and its button, so a tap on either one toggles the email choice.
	 */
	@Override
	public void onClick(View v) {
       sendEmailButton.requestFocus();
        setEmailChecked(!emailChecked);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}


	@Override
	public View onCreateView(@NonNull LayoutInflater inflater,
							 ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_confirm_operative_code,
				container, false);
		// tooltip
		gestureListenerEnabled = SettingsUtilities.getInstance()
				.getAppSettings().isShowHint();
		((LinearLayout) rootView
				.findViewById(R.id.confirmOperativeCodeLayout))
				.setOnTouchListener(tooltipSwipeGestureListener);

		setUseButtonToConfirm(true);

		setCodeBtn = (FontButton) rootView
				.findViewById(R.id.confirmOperativeCodeButton);
		// The label depends on opcode_setted: when the user already has a code it uses
		// btn_insert_code, otherwise btn_set_code.
		setCodeBtn
				.setText(CommonUtilities.getBooleanFromString(sckFacade
						.getUser().opcode_setted) ? getString(R.string.btn_insert_code)
						: getString(R.string.btn_set_code));
		setCodeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setOperativeCode();

			}
		});

        sendEmailButton = (ImageButton) rootView.findViewById(R.id.confirmOperativeCodeSendEmailImageButton);
        sendEmailLayout = (LinearLayout) rootView.findViewById(R.id.confirmOperativeCodeSendEmailLayout);
        sendEmailLayout.setOnClickListener(this);
        sendEmailButton.setOnClickListener(this);

		this.manageCodeChange(R.id.confirmOperativeCodeNumeric);

        // Toggles the stored value instead of setting it. A first creation, with the flag false,
        // therefore starts checked, while a view rebuilt with the flag already true starts
        // unchecked.
        setEmailChecked(!emailChecked);

		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
        // unregisterReceiver throws when the receiver is not currently registered, so any
        // exception here is caught and only logged.
        try {
            activity.unregisterReceiver(opCodeEmailSentReceiver);
        }catch (Exception e){
            LogHelperApp.e(TAG, "cannot unregister OP cede email sent Receiver");
        }
	}

	@Override
	public void onPause() {
		super.onPause();
	}


	@Override
	public void onResume() {
		super.onResume();

		setActionbar(
				getString(R.string.title_confirm_operative_code),
				isFromMain() ? R.drawable.menu_black
						: R.drawable.left_arrow_black, -1, this);

        // Registered on every resume against the activity, paired with the unregister in
        // onDestroyView.
        activity.registerReceiver(opCodeEmailSentReceiver, new IntentFilter("OPCODE_SENT"));
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

	}

	@Override
	protected void setOperativeCode() {
		super.setOperativeCode();

        // Without a previous code there is nothing to compare against, so the entry is cleared and
        // rejected with an alert.
        if(previousCode == null || previousCode.length()==0 ){
            clearCode();
            AlertUtils.sendAlert(getString(R.string.alert_disable_passcode_title), getString(R.string.alert_operative_code_not_valid), activity, null);
            return;
        }
		// se i due codici non coincidono
		if ( !previousCode.equals(code) ) {
            clearCode();
			AlertUtils.sendAlert(getString(R.string.alert_disable_passcode_title),
						getString(R.string.alert_operative_codes_different),
						activity, null);
            return;
		}

		// When the user already has a code, the entry is verified through checkOperativeCode
		// instead of replacing the stored hash.
		User user = sckFacade.getUser();
        if(CommonUtilities.getBooleanFromString(user.opcode_setted))
      {
          checkOperativeCode();
            return;
      }

        //aggiunge opcode hash a user se si sta settando opcode
		user.opcode_hash = GCommonUtilities.SHA3(code);
		// Only the id, hash and set flag are copied into a fresh User for the update. The cached
		// user already carries the new hash before the server replies, whatever the result.
		final User newUser = new User(user.id);
		newUser.opcode_hash = user.opcode_hash;
        newUser.opcode_setted = user.opcode_setted;

		User.updateUserInfoCallback(newUser, new ResponseCallback() {

			@Override
			public void requestCallback(boolean isSuccess, Object data) {
				ResponseObject responseObject = (ResponseObject) data;

				// Success hands over to operativeCodeIsValid; failure shows the server response
				// and leaves the user on this screen.
				if (isSuccess) {
					operativeCodeIsValid();

				}else {
					AlertUtils.sendServerResponseAlert(responseObject, getString(R.string.title_confirm_operative_code), activity);
                    LogHelperApp.e(TAG, "cannot update user");
				}
			}
		});
	}



    /**
     * Must be called with the first entry before the user confirms; a null or empty value makes
     * every confirmation fail the first check in setOperativeCode.
     */
    public void setPreviousCode(String prevCode){
        this.previousCode = prevCode;
    }



}
