/*
 * Collects an operative code and decides where the user goes next. The constructor installs an
 * OperativeCodeListener on the base GenericOperativeCodeFragment. In logout mode an entered code
 * is checked against PinManager, and a match logs out through MainActivity while a mismatch shows
 * an alert and clears the input. Outside logout mode, setOperativeCode verifies the code if the
 * user already has one, or passes it to ConfirmOperativeCodeFragment for first-time setup.
 * presentInputOperativeCodeFragment shows this screen only when no code is stored locally, and
 * otherwise goes straight to logout or to further navigation.
 */
package com.solmeria.solmeria.fragments;

import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.ActionbarActivity;
import com.solmeria.solmeria.activities.MainActivity;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.facade.models.ResponseObject;
import com.solmeria.solmeria.facade.models.User;
import com.solmeria.solmeria.utilities.CommonUtilities;
import com.solmeria.solmeria.utilities.CustomProgressDialog;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.utilities.PinManager;
import com.solmeria.solmeria.utilities.SettingsUtilities;
import com.solmeria.solmeria.view.FontTextView;
import com.solmeria.sclaksdk.utilities.AlertUtils;

public class InputOperativeCodeFragment extends GenericOperativeCodeFragment{

	private static final String TAG = InputOperativeCodeFragment.class.getSimpleName();
	
	public InputOperativeCodeFragment() {
		// The listener is created in the constructor so it exists before any code is entered, and
		// it works on the base class fields code, pinManager and activity.
		listener = new OperativeCodeListener() {
			
			@Override
			public void CodeInserted() {
				if(isLogout()){
					// A wrong code in logout mode keeps the user on this screen, and dismissing
					// the alert clears the entered digits for a new try.
					if (pinManager.isOperativeCode(code)) {
						getMainActivity().updatePeripheralsAndLogout(true);
					}else{
						LogHelperApp.e(TAG,"operative code inserted not valid");	
						AlertUtils.sendAlert(getString(R.string.title_operative_code), getString(R.string.alert_operative_code_not_valid), 
								activity , new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										clearCode();
									}
								});
					}	
				}else{
					setOperativeCode();
				}
			}
			
			@Override
			public void ContinueNavigation() {
				continueNavigation(activity);			
			}
	
			@Override
			public void OperativeCodeIsValid() {
				checkNavigation();
			}
		};
	}
	
	@Override
	protected void setOperativeCode() {	
		super.setOperativeCode();
		// opcode_setted is a string flag turned into a boolean. When true the user already has a
		// code, so the entered one is checked. Otherwise the confirmation screen gets it as the
		// previous code, together with the same reset, main and new-user flags, so the flow
		// continues unchanged.
		if(CommonUtilities.getBooleanFromString(sckFacade.getUser().opcode_setted)){
			checkOperativeCode();
		}else{
			ConfirmOperativeCodeFragment operativeCodeFragment = new ConfirmOperativeCodeFragment();
			operativeCodeFragment.setFromReset(getFromReset());
			operativeCodeFragment.setFromMain(isFromMain());
			operativeCodeFragment.setIsNewUser(isNewUser());
			operativeCodeFragment.setPreviousCode(code);
			replaceFragment(operativeCodeFragment);
		}

	}
	
	public static void presentInputOperativeCodeFragment(ActionbarActivity activity, String title, int layout_id, 
			boolean addToBackStack, boolean allowStateLoss, boolean isFromMain, boolean isLogout, boolean isNewUser, boolean fromReset) {
		InputOperativeCodeFragment operCodeFragment = new InputOperativeCodeFragment();
		// Assigns activity and fm directly because the new fragment is not attached yet, so
		// getActivity() would return null at this point.
		operCodeFragment.setActivityAndSetFragmentManager(activity);
		operCodeFragment.setFromMain(isFromMain);
		operCodeFragment.setIsLogout(isLogout);
		operCodeFragment.setIsNewUser(isNewUser);
		operCodeFragment.setFromReset(fromReset);
		// The fragment is displayed only when no operative code is stored locally. Otherwise it is
		// never shown and serves only to run logout or continueNavigation.
		if(!PinManager.getInstance().hasOperativeCode()){
			operCodeFragment.replaceFragment(layout_id, operCodeFragment, operCodeFragment.getClass().getSimpleName(), addToBackStack, allowStateLoss);
		}else{
			if (isLogout){
				((MainActivity)activity).updatePeripheralsAndLogout(true);
			}else{
				operCodeFragment.continueNavigation(activity);
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_set_operative_code, container, false);
		// Swipe gestures for the tooltip are enabled only when the app settings say hints are
		// shown.
		gestureListenerEnabled = SettingsUtilities.getInstance().getAppSettings().isShowHint();
		final LinearLayout ll = (LinearLayout) rootView.findViewById(R.id.operativeCodeLayout);
		ll.setOnTouchListener(tooltipSwipeGestureListener);
		
		setUseButtonToConfirm(false);

		
		// Forgot operative code button
		FontTextView forgotTextView = (FontTextView) rootView.findViewById(R.id.operativeCodeForgotTextView);
		forgotTextView.setText(Html.fromHtml(getString(R.string.OPERATIVE_CODE_FORGOT_TITLE_BUTTON)));
		forgotTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is dismissed in handleResponse whether the request succeeds or fails.
				progress = CustomProgressDialog.init(getActivity(), getString(R.string.waiting));
				progress.show();
				final User user = sckFacade.getUser();
				sckFacade.requestResetOperativeCodeCallback(user.opcode_hash, user.getPrimaryEmail(), false, true, new ResponseCallback() {
					@Override
					public void requestCallback(boolean success, Object result) {
						handleResponse(success, (ResponseObject)result);
					}
					
					void handleResponse(boolean success, ResponseObject result) {
						AlertUtils.dismissDialog(progress);
						if(success) {
							// After a successful request the user is moved to the reset screen,
							// and on failure the server's response is shown in an alert.
							replaceFragment(new ResetOperativeCodeFragment());
						} else {
							LogHelperApp.e(TAG, "cannot send request to reset OC");
							AlertUtils.sendServerResponseAlert(result, getString(R.string.title_operative_code), activity, null);
						}
						
					}
				});
			}
		});
		// INVISIBLE keeps the link's layout space while hiding it when the screen is opened from
		// the main flow.
		forgotTextView.setVisibility(isFromMain() ? View.INVISIBLE : View.VISIBLE);
		
		manageCodeChange(R.id.operativeCodeNumeric);		
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();		
		// Actionbar
		String tooltipText = getString(R.string.tooltip_operative_code);
		String title = getString(R.string.title_operative_code);
		int left = R.drawable.left_arrow_black;
		// -1 means no button on that side of the action bar.
		int right = -1;
		
		// Opened from the main flow, the drawer is locked closed and the back arrow is removed,
		// and the cross appears only when logout mode is also set.
		if(isFromMain()){ // Main
			getMainActivity().mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			left = -1;
		}else{ // Left arrow to back
			left = R.drawable.left_arrow_black;
		}
		if(isFromMain() && isLogout()){ // Cross to logout 
			right = R.drawable.cross_black;
		}
		
		setActionbar(title, left, right, this);
		setTooltipText(tooltipText);
	}
	
	@Override
	public void onActionBarBackPressed() {
		super.onActionBarBackPressed();
		CommonUtilities.hideKeyBoard(activity);
	}
	
	/**
	 * The right cross acts like back, but it calls the parent's handler directly instead of this
	 * class's override, then hides the keyboard.
	 */
	@Override
	public void onRightButtonClicked() {
		super.onActionBarBackPressed();
		CommonUtilities.hideKeyBoard(activity);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	
	/**
	 * Public so the static presenter can prepare a fragment that is not yet attached before it is
	 * shown or used to navigate.
	 */
	public void setActivityAndSetFragmentManager(ActionbarActivity activity){
		this.activity = activity;
		fm = activity.getSupportFragmentManager();
	}
}
