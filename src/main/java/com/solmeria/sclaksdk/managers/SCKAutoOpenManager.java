/*
 * Keeps a process-wide auto-open switch in Prefs and reads or writes a per-peripheral proximity
 * level stored as an int on the Peripheral that SCKFacade returns for a btcode. getInstance lazily
 * builds one shared instance. Its constructor loads the "enableAutoOpen" flag and, when it is on,
 * forces "useProximity" to true and saves it. Setting a proximity only succeeds when the switch is
 * on and the peripheral passes several checks. Reading falls back to FAR whenever no peripheral
 * can be found.
 */
package com.solmeria.sclaksdk.managers;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.enums.PrivilegeAction;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.CanResult;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.utilities.Prefs;
import com.solmeria.sclaksdk.utilities.LogHelperSdk;

public class SCKAutoOpenManager {

    /**
     * Stored form is 1 = IMMEDIATE, 2 = NEAR, 3 = FAR; fromInt turns any other value, such as 0 or
     * 4, into FAR, so a round trip through toInt keeps only 1 to 3.
     */
    public enum PeripheralProximity {
    	IMMEDIATE,
		NEAR,
		FAR;

        public static PeripheralProximity fromInt(int pos) {
        	switch (pos) {
                case 1:
                    return IMMEDIATE;
                case 2:
                    return NEAR;
                case 3:
                    return FAR;
            }

            return FAR;
        }

		public int toInt() {
			switch (this) {
				case IMMEDIATE:
					return 1;
				case NEAR:
					return 2;
				case FAR:
					return 3;
			}

			// expected never to get here
			return 3;
		}
	}


    private static final String TAG = SCKAutoOpenManager.class.getCanonicalName();

    private static SCKAutoOpenManager instance;
    private boolean enabled;
    private boolean useProximity;

    /**
     * When auto-open is on, useProximity is forced true and written back to Prefs; when it is off,
     * the last saved value is loaded unchanged.
     */
    private SCKAutoOpenManager() {
        enabled = Prefs.getInstance().getBoolFromPrefs("enableAutoOpen", false);

        if (enabled) {
            setUseProximity(true);
        }
        else {
            useProximity = Prefs.getInstance().getBoolFromPrefs("useProximity", false);
        }
    }

    /**
     * Writes the field and the saved preference together so both hold the same value.
     */
    private void setUseProximity(boolean useProximity) {
        this.useProximity = useProximity;
        Prefs.getInstance().saveBoolToPrefs("useProximity", useProximity);
    }

    /**
     * FAR is the fallback both for an empty btcode and for a btcode with no cached peripheral, so
     * a FAR result does not prove a value was ever set.
     */
    public PeripheralProximity getAutoOpenProximityForBtCode(
            @NonNull String btCode
    ) {
        if (TextUtils.isEmpty(btCode)) {
            LogHelperSdk.e(TAG, "getAutoOpenProximityForBtCode ILLEGAL STATE: btcode null or empty");
            return PeripheralProximity.FAR;
        }

        SCKFacade facade = SCKFacade.getInstance();
        Peripheral peripheral = facade.getPeripheralWithBtcode(btCode);

        if (peripheral == null) {
            return PeripheralProximity.FAR;
        }

        return PeripheralProximity.fromInt(peripheral.auto_open_proximity);
    }

	public static SCKAutoOpenManager getInstance() {
        if (instance == null) {
            instance = new SCKAutoOpenManager();
        }

        return instance;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Associates a proximity {@link PeripheralProximity} to a
     * {@link com.solmeria.solmeria.facade.models.Peripheral} to be used
     * for automatic opening features.
     *
     * @param btCode identifier of the peripheral
     * @param proximity command evaluate proximity
     */
    public void setAutoOpenProximityForBtCode(
    		@NonNull String btCode,
			@NonNull PeripheralProximity proximity,
			@NonNull ResponseCallback<Peripheral> callback
	) {
        // The checks run in order; each failed check reports false with a null peripheral and
        // returns before the peripheral is changed.
        if (!isEnabled()) {
            LogHelperSdk.i(TAG, "setAutoOpenProximityForBtCode: general AutoOpen flag is OFF. Please enable it and retry.");
            if (callback != null) {
                callback.requestCallback(false, null);
            }
            return;
        }

        if (TextUtils.isEmpty(btCode)) {
            LogHelperSdk.e(TAG, "setAutoOpenProximityForBtCode ILLEGAL STATE: btcode null or empty");
			if (callback != null) {
				callback.requestCallback(false, null);
			}
            return;
        }

        SCKFacade facade = SCKFacade.getInstance();
        Peripheral peripheral = facade.getPeripheralWithBtcode(btCode);

        if (peripheral == null) {
            LogHelperSdk.e(TAG, "setAutoOpenProximityForBtCode ILLEGAL STATE: no peripheral for btCode: " + btCode);
            if (callback != null) {
                callback.requestCallback(false, null);
            }
            return;
        }

        CanResult canUsePeripheral = peripheral.can(PrivilegeAction.UsePeripheral, null);
        boolean isLatching = peripheral.isLatching();
        boolean supportAutoOpen = peripheral.supportAutoOpen();

        // All three must hold; for example, a latching peripheral is refused even when the user
        // may use it.
        boolean canSetAutoOpenProximity = canUsePeripheral.can && !isLatching && supportAutoOpen;

        if (canSetAutoOpenProximity) {
            // The value is set on the cached object first; without a callback only the cache
            // update runs, otherwise the facade receives the callback and reports the outcome.
            peripheral.auto_open_proximity = proximity.toInt();
            if (callback == null) {
                facade.updatePeripheralCache(peripheral, true);
            }
            else {
                facade.updatePeripheralCallback(peripheral, true, callback);
            }
        }
        else {
            if (callback != null) {
                callback.requestCallback(false, null);
            }
        }
    }

    /**
     * Disabling leaves useProximity and its saved value as they were; only enabling forces it to
     * true.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;

        if (enabled) {
            this.useProximity = true;
            Prefs.getInstance().saveBoolToPrefs("useProximity", true);
        }

        Prefs.getInstance().saveBoolToPrefs("enableAutoOpen", enabled);
    }
}
