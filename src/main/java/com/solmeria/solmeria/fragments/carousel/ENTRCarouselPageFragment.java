/*
 * Carousel page for a peripheral handled through the ENTR controller. A press and a long press
 * share one path: register a manual-action listener for this page's btcode, record the press in
 * the action store, reload the UI when permissions are off for the date, then set the controller's
 * forceOpen flag. The listener drives the visuals: on start it locks the button, stops proximity
 * search and runs the button and 12-second progress animations; on finish it restores everything
 * on the UI thread. Arguments written by newInstance are read back in onCreate under the same
 * keys.
 */
package com.solmeria.solmeria.fragments.carousel;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.solmeria.passepartout.models.SCKPeripheralUsage;
import com.solmeria.passepartout.peripherals.PPLDiscoveredPeripheral;
import com.solmeria.passepartout.services.SolmeriaSequenceActionType;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.animations.ProgressBarAnimation;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.listeners.IManualSolmeriaActionListener;
import com.solmeria.solmeria.managers.PermissionsManager;
import com.solmeria.solmeria.managers.entr.ENTRController;
import com.solmeria.solmeria.realm.realmdaos.SolmeriaActionDao;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.sclaksdk.managers.PeripheralUsageManager;

public class ENTRCarouselPageFragment extends SolmeriaCarouselPageFragment {

	/**
	 * Shared singleton: openEntrance writes forceOpen on it and isPeripheralAvailable queries its
	 * discovery state.
	 */
	public ENTRController               entrController  = ENTRController.getInstance();
	
	private String logTag              = ENTRCarouselPageFragment.class.getSimpleName();

	/**
	 * Packs btcode, position and version code into the arguments bundle, so the fragment can
	 * restore them when the framework recreates it; the key strings must match those read in
	 * onCreate.
	 */
	public static ENTRCarouselPageFragment newInstance(String _btcode, int _pos,
													   String _peripheralVersionCode) {

		Bundle args = new Bundle();
		ENTRCarouselPageFragment solmeriaCarouselPageFragment = new ENTRCarouselPageFragment();
		args.putString("EXTRA_BTCODE", _btcode);
		args.putString("peripheral_version_code", _peripheralVersionCode);
		args.putInt("position", _pos);
		solmeriaCarouselPageFragment.setArguments(args);

		return solmeriaCarouselPageFragment;
	}

	@Override
	public void carouselButtonPressed() {
		// A short press requests a forced open (forceOpen true).
		openEntrance(true);
	}

	/**
	 * Steps run in order: listener registration, the database write, the permission check, and
	 * last the controller flag.
	 */
	private void openEntrance(boolean forceOpen) {
		// The listener is keyed by this page's btcode, and each callback acts on this fragment's
		// views.
		PeripheralUsageManager.getInstance().addManualSolmeriaActionListener(btcode, new IManualSolmeriaActionListener() {
			@Override
			public void manualSolmeriaActionFinished(boolean _isActionSuccess, SCKPeripheralUsage utility) {
				LogHelperApp.i(logTag + " #ENTRProcedure", "ENTR OPEN action FINISHED");
				// View changes must run on the main thread, so the finish work is posted through
				// the activity.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						solmeriaProgressBar.setVisibility(View.INVISIBLE);
						activity.changeActionbarOptionIcon(R.drawable.non_secure_83);
						lockButton.setEnabled(true);
						lockButton.setClickable(true);
						stopButtonAnimation(activity);
						hideProgressBar();

						// Redraws the button once it is enabled again.
						reloadButtonUI();
					}
				});
			}

			@Override
			public void manualSolmeriaActionPaused() {
				stopButtonAnimation(activity);
			}

			@Override
			public void manualSolmeriaActionResumed() {
				startButtonAnimation(activity);
			}

			@Override
			public void manualSolmeriaActionStarted() {
				LogHelperApp.i(logTag + " #ENTRProcedure", "SOLMERIA action STARTED");
				lockButton.setEnabled(false);
				lockButton.setClickable(false);
				// Proximity search is switched off for the carousel while the action is in
				// progress.
				carouselFragment.setProximitySearchEnabled(false);
				startButtonAnimation(activity);
				startProgressAnimation();
			}
		});
		// write action to DB
		SolmeriaActionDao.getInstance().writeSolmeriaAction(
				activity,
				this.peripheral.btcode,
				SolmeriaSequenceActionType.CarouselButtonPressed,
				false
		);
		// A PermissionsManager is built for each press; when isEnabledForDate is false the page
		// reloads with reloadUI(true), and forceOpen is still set afterwards.
		PermissionsManager permissionsManager = new PermissionsManager();
		if( !permissionsManager.getPeripheralPermissions(peripheral).isEnabledForDate ) {
			this.reloadUI(true);
		}
		entrController.forceOpen = forceOpen;

	}

	/**
	 * Resets the bar to 0 of 100 and animates it to 100 over 12 * 1000 = 12000 ms; setting the max
	 * to 100 makes the 0..100 animation span the whole bar.
	 */
	private void startProgressAnimation() {
		solmeriaProgressBar.setProgress(0);
		solmeriaProgressBar.setMax(100);
		solmeriaProgressBar.setVisibility(View.VISIBLE);

		ProgressBarAnimation anim = new ProgressBarAnimation(solmeriaProgressBar, 0, 100);
		anim.setDuration( 12 * 1000 );
		solmeriaProgressBar.startAnimation(anim);
	}

	/**
	 * clearAnimation stops the running animation so it no longer moves the bar; GONE also removes
	 * the bar from the layout.
	 */
	private void hideProgressBar(){
		solmeriaProgressBar.clearAnimation();
		solmeriaProgressBar.setVisibility(View.GONE);
	}

	@Override
	public void carouselButtonLongPressed() {
		// A long press takes the same path but with forceOpen false.
		openEntrance(false);
	}

	@Override
	protected boolean isPeripheralAvailable(PPLDiscoveredPeripheral pplDiscoveredPeripheral) {
		// Ignores the passed peripheral and asks the ENTR controller whether this page's
		// peripheral is discovered.
		return entrController.isDiscovered(this.peripheral);
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments is dereferenced directly, so the fragment must be created through
		// newInstance.
		this.position = getArguments().getInt("position");
		// Resolves the peripheral model from the facade using the stored btcode.
		this.peripheral = SCKFacade.getInstance().getPeripheralWithBtcode(getArguments().getString("EXTRA_BTCODE"));
		this.peripheralVersionCode = getArguments().getString("peripheral_version_code");
	}
}
