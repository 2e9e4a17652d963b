package com.solmeria.solmeria.fragments;

import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.activities.ActionbarActivity;
import com.solmeria.solmeria.activities.BaseActivity;
import com.solmeria.solmeria.activities.MainActivity;
import com.solmeria.solmeria.callbacks.OnPermissionGrantedCallback;
import com.solmeria.solmeria.controllers.PrivilegeActivationController;
import com.solmeria.solmeria.controllers.SCKApplicationController;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.facade.models.PeripheralGroup;
import com.solmeria.solmeria.listeners.OnSwipeTouchListener;
import com.solmeria.solmeria.managers.AndroidPermissionsManager;
import com.solmeria.solmeria.utilities.CommonUtilities;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.utilities.PinManager;
import com.solmeria.solmeria.utilities.TypefaceManager;
import com.solmeria.solmeria.view.FontTextView;
import com.solmeria.sclaksdk.enums.QrCodeScanMode;
import com.solmeria.sclaksdk.managers.GetDataManager;

/**
 * Custom fragment for using a customized Actionbar in the user interface.
 * This fragment generally represents a single visualization screen that is inserted into the {@link ActionbarActivity}.
 * @see Fragment
 */
public class ActionbarFragment extends Fragment {

	// **************************************************************************************************
	// STATIC MEMBERS
	// **************************************************************************************************
    public static final int QR_READER_REQUEST_CODE = 10010;
	/** Key of {@link Intent} Extra String for bluetooth peripheral code. */
	public static final String EXTRA_BTCODE = "EXTRA_BTCODE";

	/** Key of {@link Intent} Extra String for bluetooth accessory code. */
	public static final String EXTRA_ACCESSORY_BTCODE = "EXTRA_ACCESSORY_BTCODE";

	/** Key of {@link Intent} Extra String for local path of a file. */
	public static final String EXTRA_FILEPATH = "EXTRA_FILEPATH";

	/** Key of {@link Intent} Extra String for the peripheral group id. */
	public static final String EXTRA_PERIPHERAL_GROUP_ID = "EXTRA_PERIPHERAL_GROUP_ID";

	/**
	 * Log tag shared by this base class and the callbacks defined in it.
	 */
	private static final String TAG = ActionbarFragment.class.getSimpleName();

	// **************************************************************************************************
	// PRIVATE MEMBERS
	// **************************************************************************************************

	private final int animationDuration = 500;
	/**
	 * While true, setTitle stores the title without showing it, so the loading text stays visible
	 * until hideActionbarActivity runs.
	 */
	private boolean actionbarActivityShowing;

	// ACTION-BAR
	private ProgressBar titleProgressBar;
	/** Custom {@link RelativeLayout} Actionbar */
    private RelativeLayout customActionBar;
	/** Custom {@link FontTextView} title of the Actionbar */
    private FontTextView titleTextView;
	/** Custom {@link ImageView} left icon of the Actionbar */
    private ImageView iconImageView;
	/**
	 * Last non-null title given to setTitle. hideActionbarActivity shows it again when loading
	 * ends.
	 */
	private String title;
	/** Custom {@link ImageView} option icon of the Actionbar */
	private ImageView optionImageView;

	// BROADCAST RECEIVER FOR GETDATA
	private BroadcastReceiver dataReceiver;
	// TOOLTIP
	private int tooltipHeight;
	/**
	 * Looked up in the activity layout, so it is null when that layout has no tooltip header.
	 * Every tooltip method checks for this.
	 */
	private LinearLayout tooltipHeader;
	private FontTextView tipTextView;


	// **************************************************************************************************
	// PROTECTED MEMBERS
	// **************************************************************************************************

	/** The activity in which the fragment is running */
	protected ActionbarActivity activity;
	/** Fragment manager of the fragment */
	protected FragmentManager fm;
	/** The header title of the fragment */
    protected String fragmentTitle;
	/** If this {@link Fragment} is related to a {@link PeripheralGroup}, this is the reference */
	protected PeripheralGroup peripheralGroup;
	/** If this {@link Fragment} is related to an {@link Peripheral}, this is the reference */
	protected Peripheral uiPeripheral;

    protected QrCodeScannerFragment qrCodeScannerFragment;

	// **************************************************************************************************
	// PUBLIC MEMBERS
	// **************************************************************************************************

	public SCKFacade sckFacade = SCKFacade.getInstance();
	public SCKApplicationController applicationController = SCKApplicationController.getInstance();
	public PrivilegeActivationController privilegeActivationController = PrivilegeActivationController.getInstance();
	public PinManager pinManager = PinManager.getInstance();
	/** Short name of sckFacade, still read so by InsertCouponFragment. */
	public SCKFacade F = sckFacade;

	public View actionbarBottomLine;
	/** Custom {@link LinearLayout} store layout */
	public LinearLayout gotoStoreLayout;
	/** Flag determining whether beacon scanner has to be stopped or not. Defaulted to <b>TRUE</b>. */
	public boolean shouldStopBeaconScanner = true;
	/** Flag used to understand if the current fragment is being dismissed. Default is <b>FALSE</b>. */
	public boolean isPopping;
	/** <code>TRUE</code> when this fragment is shown immediately after having tapped on the carousel cell; <code>FALSE</code> otherwise */
	public boolean presentedFromCarousel;

	/** Fragment of the goto store panel */
	private GotoStoreFragment gotoStoreFragment;

	/** Flag determining whether tooltip is already shown or not. Defaulted to <b>FALSE</b> */
	public boolean tooltipShown = false;
	/** Flag determining whether tooltip gesture listener is enabled */
	public boolean gestureListenerEnabled = false;
	/** Handler used to post delayed actions */
	public Handler handler = new Handler();

	/** Swipe listener that shows the tooltip on a bottom swipe and hides it on a top swipe */
	public OnSwipeTouchListener tooltipSwipeGestureListener = new OnSwipeTouchListener() {
		// Horizontal swipes are always reported as handled and do nothing else.
		@Override
		public boolean onSwipeRight() {
			return true;
		}

		@Override
		public boolean onSwipeLeft() {
			return true;
		}

		@Override
		public boolean onSwipeBottom() {

			LogHelperApp.v(TAG, "swipe BOTTOM, gestureListenerEnabled: " + gestureListenerEnabled);

			// Swipes only move the tooltip while gestureListenerEnabled is true.
			if (!gestureListenerEnabled) {
				return false;
			}

			if (!tooltipShown) {
				showTooltip();
			}
			return false;
		}

		@Override
		public boolean onSwipeTop() {

			LogHelperApp.v(TAG, "swipe TOP, gestureListenerEnabled: " + gestureListenerEnabled);

			if (!gestureListenerEnabled) {
				return false;
			}

			if (tooltipShown) {
				hideTooltip();
			}
			return false;
		}
	};

	// **************************************************************************************************
	// CONSTRUCTOR
	// **************************************************************************************************

	/**
	 * Default constructor.
	 */
	public ActionbarFragment() {

		// Shows or hides the actionbar activity while data is being loaded
		dataReceiver = new BroadcastReceiver() {

			// The receiver is created once in the constructor, so the instance registered in
			// onResume is the same one unregistered in onPause.
			@Override
			public void onReceive(Context context, Intent intent) {
				String intentAction = intent.getAction();
				// These action strings must match the ones added to the filter in onResume.
				if ("kGetDataStarted".equals(intentAction)) {
					showActionbarActivity(getString(R.string.loading));
				} else if ("kGetDataFinished".equals(intentAction)) {
					hideActionbarActivity();
				}
			}
		};
	}

	// **************************************************************************************************
	// PRIVATE METHODS
	// **************************************************************************************************

	/**
	 * Animate the tooltip with a given time offset.
	 * @param animationTime  Duration of the animation
	 * @param endMarginTop   End margin top in pixels
	 */
	private void animateTooltip(int animationTime, final int endMarginTop) {

		if (tooltipHeader == null) {
			LogHelperApp.w(TAG, "this layout doesn't contain a tooltip header");
			return;
		}

		// This cast assumes the tooltip header sits inside a LinearLayout; any other parent type
		// throws ClassCastException.
		final LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) tooltipHeader.getLayoutParams();
		// The animation starts from the current margin, so a hide that interrupts a show begins
		// from the partly shown position.
		ValueAnimator valAnimator = ValueAnimator.ofInt(param.topMargin, endMarginTop);

		valAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(final ValueAnimator valueAnimator) {

				param.topMargin = (Integer) valueAnimator.getAnimatedValue();
				tooltipHeader.requestLayout();
			}
		});

		// A duration of 0 moves the header straight to the end margin, which onResume uses to hide
		// it silently.
		valAnimator.setDuration(animationTime);
		valAnimator.start();
		// The flag changes when the animation starts, not when it ends. Any end margin of zero or
		// more counts as shown. The hidden margin is -(tooltipHeight + 1), so a height of 80 gives
		// -81.
		tooltipShown = endMarginTop >= 0;
	}

	/**
	 * Replace fragment in container.
	 * @param containerViewId   Integer value ID of the container
	 * @param fragment          Fragment to be used
	 * @param fragmentName      Fragment name
	 * @param addToBackStack    Boolean property to add the fragment to backstack
	 * @param withAnimation     Boolean property to add animations
	 * @param allowingStateLoss Boolean property to commit allowing state loss
	 */
	private void replaceFragmentInContainer(int containerViewId, Fragment fragment, String fragmentName, boolean addToBackStack, boolean withAnimation, boolean allowingStateLoss) {
		replaceFragmentInContainer(containerViewId, fragment, fragmentName, addToBackStack, withAnimation, allowingStateLoss, false);
	}

	/**
	 * Replace fragment in container.
	 * @param containerViewId   Integer value ID of the container
	 * @param fragment          Fragment to be used
	 * @param fragmentName      Fragment name
	 * @param addToBackStack    Boolean property to add the fragment to backstack
	 * @param withAnimation     Boolean property to add animations
	 * @param allowingStateLoss Boolean property to commit allowing state loss
	 * @param isReverseAnimation boolean flag to revert normal animation when moving between fragments
	 */
	private void replaceFragmentInContainer(int containerViewId, Fragment fragment, String fragmentName, boolean addToBackStack, boolean withAnimation, boolean allowingStateLoss, boolean isReverseAnimation) {

		// This loop only logs the current back stack.
		for (int idx = 0; idx < fm.getBackStackEntryCount(); idx++) {
			LogHelperApp.d(TAG, "replaceFragment back stack index: " + idx + " item name: " + fm.getBackStackEntryAt(idx).getName());
		}

		if (fragment == null) {
			LogHelperApp.e(TAG, "ILLEGAL ARGUMENT: fragment is null");
		} else if (activity != null) {
			FragmentTransaction ft = fm.beginTransaction();

			if (withAnimation) {
				if (!isReverseAnimation) {
					// The reverse variant swaps the enter and exit pairs, so the slide runs in the
					// mirrored direction.
					ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_left);
				} else {
					ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
				}
			}

			ft.replace(containerViewId, fragment, fragmentName);
			if (addToBackStack) {
				// The back stack entry uses the same name as the fragment tag given to replace().
				ft.addToBackStack(fragmentName);
			}

			if (allowingStateLoss) {
				// commit() throws IllegalStateException once the activity has saved its state.
				// This variant allows the commit, but the change can be lost if the activity is
				// restored.
				ft.commitAllowingStateLoss();
			} else {
				ft.commit();
			}
		} else {
			LogHelperApp.e(TAG, "cannot replace, activity is NULL");
		}
	}

	private void replaceFragmentInFrame(Fragment fragment, String fragmentName, boolean addToBackStack, boolean withAnimation, boolean allowingStateLoss, boolean isReverseAnimation) {

		FragmentActivity act = getActivity();
		// When the host is not a BaseActivity, the call does nothing and logs nothing.
		if (act instanceof BaseActivity) {
			final int frameId = ((BaseActivity) act).getFrameToReplace();
			replaceFragmentInContainer(frameId, fragment, fragmentName, addToBackStack, withAnimation, allowingStateLoss, isReverseAnimation);
		}
	}

	// **************************************************************************************************
	// PUBLIC METHODS
	// **************************************************************************************************

	/**
	 * Add fragment to action activity frame.
	 * @param frameId         Value of the frame
	 * @param expectedFragment Fragment to be used
	 * @param tag             Tag of the fragment
	 * @param addToBackstack  Boolean property to add the fragment to backstack
	 * @param withAnimation   Boolean property to add animations
	 */
	public void addFragment(int frameId, Fragment expectedFragment, String tag, boolean addToBackstack, boolean withAnimation) {
		addFragment(frameId, expectedFragment, tag, addToBackstack, withAnimation, false);
	}

	/**
	 * Add fragment to action activity frame and define the current fragment in {@link MainActivity}.
	 * <p>This method is related to {@link com.solmeria.solmeria.activities.MainActivity#setCurrFragment(ActionbarFragment)}</p>
	 * @param frameId          Value of the frame
	 * @param expectedFragment Fragment to be used
	 * @param tag              Tag of the fragment
	 * @param addToBackstack   Boolean property to add the fragment to backstack
	 * @param withAnimation    Boolean property to add animations
	 * @param currentFragment  Set current fragment <code>currentFragment</code> in {@link MainActivity}
	 */
	public void addFragment(int frameId, Fragment expectedFragment, String tag, boolean addToBackstack, boolean withAnimation, ActionbarFragment currentFragment) {
		// The host must be a MainActivity, because getMainActivity() returns null otherwise.
		addFragment(frameId, expectedFragment, tag, addToBackstack, withAnimation, false);
		getMainActivity().setCurrFragment(currentFragment);
	}

	/**
	 * Add fragment to action activity frame.
	 * @param frameId           Value of the frame
	 * @param expectedFragment  Fragment to be used
	 * @param tag               Tag of the fragment
	 * @param addToBackstack    Boolean property to add the fragment to backstack
	 * @param withAnimation     Boolean property to add animations
	 * @param allowingStateLoss Boolean property to commit allowing state loss
	 */
	public void addFragment(int frameId, Fragment expectedFragment, String tag, boolean addToBackstack, boolean withAnimation, boolean allowingStateLoss) {

		if (expectedFragment == null) {
			LogHelperApp.e(TAG, "ILLEGAL ARGUMENT: fragment is null");
		} else if (activity != null) {
			FragmentTransaction ft = fm.beginTransaction();

			if (withAnimation) {
				ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_left);
			}

			// Unlike replace, this adds the fragment without a tag and keeps the fragments already
			// in the frame. tag is only used as the back stack name.
			ft.add(frameId, expectedFragment);
			if (addToBackstack) {
				ft.addToBackStack(tag);
			}

			if (allowingStateLoss) {
				ft.commitAllowingStateLoss();
			} else {
				ft.commit();
			}
		} else {
			LogHelperApp.e(TAG, "cannot replace, activity is NULL");
		}
	}

	/**
	 * Returns the current gesture detector.
	 * @return {@link GestureDetector} instance
	 */
	public GestureDetector getGestureDetector() {
		if (tooltipSwipeGestureListener != null) {
			return tooltipSwipeGestureListener.getGestureDetector();
		}
		return null;
	}

	@Nullable
	public MainActivity getMainActivity() {

		// Returns null both when activity is null and when it is another ActionbarActivity type.
		if (activity instanceof MainActivity) {
			return (MainActivity)activity;
		}

		return null;
	}

    public QrCodeScannerFragment getQrCodeScannerFragment() {
        return qrCodeScannerFragment;
    }

    public Peripheral getUiPeripheral() {
		return uiPeripheral;
	}

	/**
	 * Hide the custom actionbar (visibility = <code>GONE</code>).
	 */
	public void hideActionbar() {

		if (customActionBar != null) {
			customActionBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Hide custom actionbar activity.
	 */
	public void hideActionbarActivity() {

		actionbarActivityShowing = false;
		if (titleProgressBar != null) {
			titleProgressBar.setVisibility(View.GONE);
		}
		// If no title was ever set, title is null and setTitle ignores it, so the loading text
		// stays in the title view.
		setTitle(title);
	}

	/**
	 * Hide the tooltip header animating vertically to changed its top margin.
	 */
	public void hideTooltip() {

		//--doesn't work if it's already hidden
		if (!tooltipShown) {
			return;
		}

		if (gestureListenerEnabled) {
			// Hide and show only animate while gestureListenerEnabled is true; otherwise the
			// tooltip stays where it is.
			animateTooltip(animationDuration, -(tooltipHeight + 1));
		}
	}

	/**
	 * Hide the tooltip header animating vertically to changed its top margin.
	 * @param animated Flag indicating whether hide should happen in animated way, or not
	 */
	public void hideTooltip(boolean animated) {

		//--doesn't work if it's already hidden
		if (!tooltipShown) {
			return;
		}

		if (gestureListenerEnabled) {
			animateTooltip(animated ? animationDuration : 0, -(tooltipHeight + 1));
		}
	}

    /**
	 * Inflate the goto store panel, if not inflated yet.
	 */
	public void inflateStorePanel(String currPeripheralBtCode) {

		// inflate goto store panel, in case of need it will be shown
		if (gotoStoreFragment == null) {
			// The panel is created once per fragment instance. Later calls keep the first btCode
			// and ignore the new one.
			gotoStoreFragment = new GotoStoreFragment(activity, getString(R.string.lock_key_expired), "", getString(R.string.btn_goto_store).toUpperCase(), R.drawable.owner_pack_ico);
			gotoStoreFragment.setCurrPeripheralBtCode(currPeripheralBtCode);
			// The class name passed here does not match ContactsFragment, so this goes straight to
			// an unanimated replace without adding to the back stack.
			replaceFragment(R.id.gotoStorePanel, gotoStoreFragment, GotoStoreFragment.class.toString(), false, false);
		}
	}

	/**
	 * Event for the button for the left image of the actionbar.
	 */
	public void onActionBarBackPressed() {
		Log.i(TAG, "onActionBarBackPressed");
		if (activity != null) {
			activity.onBackPressed();
		} else {
			MainActivity mainActivity = getMainActivity();

			if (mainActivity != null) {
				mainActivity.onBackPressed();
			}
		}
	}

	/**
	 * Hook for the activity back pressed event; only logs by default.
	 */
	public void onActivityBackPressedEvent() {
		Log.i(TAG, "onActivityBackPressedEvent");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The host must be an ActionbarActivity. The action bar views belong to the activity
		// layout, not to this fragment's view, and any of them may be null.
		activity = (ActionbarActivity) getActivity();
		PrivilegeActivationController.getInstance().setActivity(activity);
		customActionBar = (RelativeLayout) activity.findViewById(R.id.customActionBar);
		titleTextView = (FontTextView) activity.findViewById(R.id.title_TextView);
		iconImageView = (ImageView) activity.findViewById(R.id.icon_ImageView);
		titleProgressBar = (ProgressBar) activity.findViewById(R.id.title_ProgressBar);
		optionImageView = (ImageView) activity.findViewById(R.id.option_ImageView);
		actionbarBottomLine = activity.findViewById(R.id.actionbarBottomLine);
		tooltipHeader = (LinearLayout) activity.findViewById(R.id.genericTipHeader);
		// The dimension is truncated to whole pixels.
		tooltipHeight = (int) getResources().getDimension(R.dimen.tip_carousel_height_with_line);

		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		// This is the activity's fragment manager, so all transactions here target containers in
		// the activity.
		fm = activity.getSupportFragmentManager();
	}

	@Override
	public void onPause() {
		super.onPause();

		// This pairs with the registration in onResume. Unregistering a receiver that was never
		// registered throws IllegalArgumentException, so both calls must stay in these matching
		// callbacks.
		activity.unregisterReceiver(dataReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();

		if (iconImageView != null) {
			// The click listeners are set again on every resume.
			iconImageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					onActionBarBackPressed();
				}
			});
		}

		if (optionImageView != null) {
			optionImageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					onRightButtonClicked();
				}
			});
		}

		// --tooltip
		if (tooltipHeader != null) {

			tipTextView = (FontTextView) activity.findViewById(R.id.tipTextView);
			if (getResources().getBoolean(R.bool.isMDPI)) {
				TypefaceManager.getInstance().setTypeface(tipTextView, "helveticaneue");
			}

			// set the top margin to -H
			animateTooltip(0, -(tooltipHeight + 1));
		}

		// --broadcast receiver
		IntentFilter dataFilter = new IntentFilter();
		dataFilter.addAction("kGetDataStarted");
		dataFilter.addAction("kGetDataFinished");
		activity.registerReceiver(dataReceiver, dataFilter);

		// Broadcasts sent while paused were missed, so the current loading state is read directly
		// here.
		if (GetDataManager.getInstance().isGettingData()) {
			showActionbarActivity(getString(R.string.loading));
		} else {
			hideActionbarActivity();
		}
	}

	/**
	 * Event for the button for the right image of the actionbar.
	 */
	public void onRightButtonClicked() {
		Log.i(TAG, "onRightButtonClicked");
	}

	@Override
	public void onStop() {
		super.onStop();

		//--hide keyboard
		CommonUtilities.hideKeyBoard(activity);
	}

	/**
     * Method popBack.
     */
    public void popBack() {
		onActionBarBackPressed();
    }

	public void reloadData() {}

	/**
	 * Replace a {@link Fragment} in the given container; the contacts fragment first requires the contacts permission.
	 * @param containerViewId      Id of main frame
	 * @param fragment             ({@link Fragment}) instance of the fragment to be replaced
	 * @param fragmentName         String name of the fragment
	 * @param addToBackstack       Flag specifying if the fragment added to the backstack
	 * @param withAnimation        Flag specifying if the transition is animated
	 */
	public void replaceFragment(final int containerViewId, final Fragment fragment, final String fragmentName, final boolean addToBackstack, final boolean withAnimation) {

		// Only a name equal to ContactsFragment's class name goes through the READ_CONTACTS check.
		if (fragmentName != null && fragmentName.equals(ContactsFragment.class.getName())) {

			activity.onPermissionGrantedCallback = new OnPermissionGrantedCallback() {
				@Override
				public void onPermissionGranted(boolean allowed) {

					// The callback clears itself first, so it runs only once per request. When
					// permission is denied, no navigation happens.
					activity.onPermissionGrantedCallback = null;
					if (allowed) {
						// The replacement runs 350 ms after permission is granted. It uses the
						// overload that passes isReverseAnimation as false.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								replaceFragmentInContainer(containerViewId, fragment, fragmentName, addToBackstack, withAnimation, false);
							}
						}, 350L);
					}
				}
			};
			AndroidPermissionsManager.checkPermission(activity, "android.permission.READ_CONTACTS", activity.onPermissionGrantedCallback);

		} else {
			replaceFragmentInContainer(containerViewId, fragment, fragmentName, addToBackstack, withAnimation, false, false);
		}
	}

	/**
	 * Replace ActionbarFragment considering to animate this process.
	 * @param fragmentTarget instance of {@link ActionbarFragment}.
	 */
	public void replaceFragment(final Fragment fragmentTarget) {
		// The tag is the full class name. This path goes through the activity frame and never
		// reaches the contacts permission check. It always animates and adds to the back stack.
		String fragmentTag = fragmentTarget.getClass().getName();
		replaceFragment(fragmentTarget, fragmentTag, true, true);
	}

	/**
	 * Replace a fragment in the activity frame using an h-slide animation, optionally adding it to the backstack.
	 * @param fragment             Fragment to be replaced in the activity frame.
	 * @param fragmentName         Fragment name
	 * @param addToBackstack       Boolean property to add the fragment to backstack
	 * @param withSlideAnimation   Boolean property to add animations
	 */
	public void replaceFragment(Fragment fragment, String fragmentName, boolean addToBackstack, boolean withSlideAnimation) {
		replaceFragmentInFrame(fragment, fragmentName, addToBackstack, withSlideAnimation, false, false);
	}

	/**
	 * Set actionbar option values.
	 * @param iconImage    Integer value of the icon image resource
	 * @param optionImage  Integer value of the option image resource
	 */
	public void setActionbar(int iconImage, int optionImage) {

		// Any exception from setting the images is logged and swallowed, so the title and
		// visibility updates still run.
		try {
			setIconImage(iconImage);
			setOptionImage(optionImage);
		} catch (Exception e) { LogHelperApp.e(TAG, "Exception", e); }
	}

	/**
	 * Set actionbar option values.
	 * @param iconImage    Integer value of the image resource
	 * @param optionImage  Drawable object used for the option image
	 */
	public void setActionbar(int iconImage, Drawable optionImage) {

		try {
			setIconImage(iconImage);
			setOptionImage(optionImage);
		} catch (Exception e) { LogHelperApp.e(TAG, "Exception", e); }
	}

	/**
	 * Set actionbar option values.
	 * @param title        String representing the title of the actionbar
     * @param iconImage    Integer value of the icon image resource
	 * @param optionImage  Integer value of the option image resource
	 * @param currentView  View currently being represented in the screen
	 */
	public void setActionbar(String title, int iconImage, int optionImage, ActionbarFragment currentView) {

		// Order: register the current fragment, then the icons, then the title, then make the bar
		// visible.
		setCurrFragment(currentView);
		setActionbar(iconImage, optionImage);
		setTitle(title);
		showActionbar();
	}

	/**
	 * Set actionbar option values.
	 * @param title        String representing the title of the actionbar
     * @param iconImage    Integer value of the icon image resource
	 * @param optionImage  Drawable object used for the option image
	 * @param currentView  View currently being represented in the screen
	 */
	public void setActionbar(String title, int iconImage, Drawable optionImage, ActionbarFragment currentView) {

		setCurrFragment(currentView);
		setActionbar(iconImage, optionImage);
		setTitle(title);
		showActionbar();
	}

	/**
	 * Set current fragment in {@link ActionbarActivity}.
	 * @param currentView Current fragment.
	 */
	public void setCurrFragment(ActionbarFragment currentView) {
		activity.setCurrFragment(currentView);
	}

	/**
	 * Set actionbar icon.
	 * @param imageResource Value of the image resource
	 */
	public void setIconImage(int imageResource) {

		if (iconImageView != null) {
			// A value <= 0, such as -1, hides the icon and disables clicks but keeps the previous
			// image.
			if (imageResource > 0) {
				iconImageView.setImageResource(imageResource);
				iconImageView.setClickable(true);
			}
			else {
				iconImageView.setClickable(false);
			}
			// Inside this guard the null check is always false, so visibility follows
			// imageResource > 0 alone.
			iconImageView.setVisibility(iconImageView == null || imageResource > 0 ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Set actionbar image by its resource.
	 * @param imageResource Integer value of the image resource
	 */
	public void setOptionImage(int imageResource) {

		if (optionImageView != null) {
			if (imageResource > 0) {
				optionImageView.setImageResource(imageResource);
				// This re-enables the icon even after toggleRightIconEnabled(false). The <= 0
				// branch leaves the enabled state as it was.
				optionImageView.setEnabled(true);
				optionImageView.setClickable(true);
			}
			else {
				optionImageView.setClickable(false);
			}
			optionImageView.setVisibility(optionImageView == null || imageResource > 0 ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Set actionbar image by its drawable resource.
	 * @param drawable ({@link Drawable}) drawable to be set
	 */
	public void setOptionImage(Drawable drawable) {

		if (optionImageView != null) {
			// The drawable variant always shows and enables the icon, even for a null drawable.
			optionImageView.setImageDrawable(drawable);
			optionImageView.setEnabled(true);
			optionImageView.setClickable(true);
			optionImageView.setVisibility(optionImageView == null ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Set the title of the action bar.
	 * @param title Value of the title
	 */
	public void setTitle(String title) {

		// check title null
		if (title == null) {
			// A null title keeps the previously stored one.
			return;
		}

		this.title = title;

		if (titleTextView != null) {

			// if the actionbar activity is showing, don't change the title
			if (!actionbarActivityShowing) {
				titleTextView.setText(this.title);
            }

			if (getResources().getBoolean(R.bool.isMDPI)) {
				TypefaceManager.getInstance().setTypeface(titleTextView, "helveticaneue");
			}
		}
	}

	/**
	 * Set the tooltip text.
	 * @param text Value of the tooltip string
	 */
	public void setTooltipText(String text) {

		if (tipTextView != null) {
			tipTextView.setText(text);
		}

		if (tooltipHeader != null) {
			// The background is reset to light gray on every call. The two-argument overload then
			// replaces it with its own color.
			tooltipHeader.setBackgroundColor(getResources().getColor(R.color.light_gray));
		}
	}

	/**
	 * Set the tooltip text.
	 * @param text          Value of the tooltip string
	 * @param colorResource Value of the background color
	 */
	public void setTooltipText(String text, int colorResource) {
		setTooltipText(text);

		if (tooltipHeader != null)
			tooltipHeader.setBackgroundColor(getResources().getColor(colorResource));
	}

	/**
	 * Set an associated UI {@link Peripheral}.
	 * @param lock ({@link Peripheral}) instance of the device
	 */
	public void setUiPeripheral(Peripheral lock) {
		this.uiPeripheral = lock;
	}

	/**
	 * Show the custom actionbar (set visibility to value VISIBLE).
	 */
	public void showActionbar() {

		if (customActionBar != null) {
			customActionBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Show custom actionbar activity with the <code>title</code>.
	 * @param title Value of the title
	 */
	public void showActionbarActivity(@NonNull String title) {

		// Setting this flag makes later setTitle calls store their title without replacing the
		// loading text.
		actionbarActivityShowing = true;
		if (titleProgressBar != null) {
			titleProgressBar.setIndeterminate(true);
			titleProgressBar.setVisibility(View.VISIBLE);
		}

		if (titleTextView != null) {
			titleTextView.setText(title);
		}
	}

	public void showHideGotoStorePanel(boolean show) {

		if (gotoStoreLayout != null) {
			gotoStoreLayout.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	public void showHideGotoStorePanel(boolean show, String title, String message, int resourceImage) {

		if (gotoStoreFragment != null) {
			gotoStoreFragment.setTitle(title);
			gotoStoreFragment.setDescription(message);
			gotoStoreFragment.setImageResId(resourceImage);
			showHideGotoStorePanel(show);
		}
	}

	/**
	 * Show or hide the left icon of the actionbar.
	 * @param show boolean flag to show/hide
	 */
	public void showHideLeftIcon(boolean show) {

		if (iconImageView != null) {
			iconImageView.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Show or hide the right option icon of the actionbar.
	 * @param show boolean flag to show/hide
	 */
	public void showHideRightIcon(boolean show) {

		if (optionImageView != null) {
			optionImageView.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	protected void showQrCodeScan(@NonNull QrCodeScanMode qrMode) {

		// The scanner is kept in a field so getQrCodeScannerFragment() returns the last one shown.
		qrCodeScannerFragment = QrCodeScannerFragment.newInstance(qrMode);
		replaceFragment(qrCodeScannerFragment);
	}

	/**
	 * Show the tooltip header animating vertically to changed its top margin.
	 */
	public void showTooltip() {

		//--doesn't work if it's already shown
		if (tooltipShown) {
			return;
		}

		if (gestureListenerEnabled) {
			animateTooltip(animationDuration, 0);
		}
	}

	/**
	 * Toggle enable the right icon of the actionbar.
	 * @param enabled boolean flag to enable/disable button
	 */
	public void toggleRightIconEnabled(boolean enabled) {

		if (optionImageView != null) {
			optionImageView.setEnabled(enabled);
		}
	}
}
