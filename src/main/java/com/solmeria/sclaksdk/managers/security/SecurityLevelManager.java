package com.solmeria.sclaksdk.managers.security;

import android.content.Context;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.solmeria.passepartout.utils.LogHelperLib;
import com.solmeria.solmeria.callbacks.ResponseCallback;
import com.solmeria.solmeria.enums.PrivilegeAction;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.facade.models.Privilege;
import com.solmeria.solmeria.facade.models.PrivilegeOption;
import com.solmeria.solmeria.managers.ServerDateManager;
import com.solmeria.solmeria.utilities.ConnectivityUtils;
import com.solmeria.solmeria.utilities.SCKDateUtils;
import com.solmeria.sclaksdk.SCKApplicationController;
import com.solmeria.sclaksdk.enums.SecurityLevel;
import com.solmeria.solmeria.utilities.CommonUtilities;
import com.solmeria.sclaksdk.utilities.LogHelperSdk;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * This is the Security Level Manager,
 * used to determine if commands can be issued at a peripheral level, based on privileges.
 * <p>
 */

public class SecurityLevelManager
{
    // TAG
    private static final String TAG = SecurityLevelManager.class.getCanonicalName();

    // Error codes
    public static final int SECURITY_NO_ERRORS = 1000;
    /**
     * The codes run consecutively from SECURITY_NO_ERRORS, and callers compare against
     * SECURITY_NO_ERRORS for success.
     */
    public static final int SECURITY_ERROR_NO_CONNECTION = 1001;
    public static final int SECURITY_ERROR_MAX_SEVEN_DAYS = 1002;
    public static final int SECURITY_ERROR_MAX_EIGHT_HOURS = 1003;
    public static final int SECURITY_ERROR_MAX_15_MINS = 1004;
    public static final int SECURITY_GENERIC_ERRORS = 1005;
    public static final int SECURITY_ERROR_GETTING_DATA = 1006;
    public static final int SECURITY_ERROR_SERVER_DATE_NOT_TRUSTED = 1007;

    // This is a map of key/values storing the countdown listeners and the respective identifiers
    public final HashMap<String, CountDownListener> countDownListenersMap = new HashMap<>();

    // This is a map of key/values storing values to determine if the Peripheral's OperativityCountdown
    // has to be executed and which fine-grained level it's using for the countdown
    public final HashMap<String, SecurityLevel> securityLevelsMap = new HashMap<>();

    private OnSecurityLevelCheckPassedListener listener;

    // Countdown Timer instances, one for each identifier
    public final HashMap<String, CountDownTimer> countDownTimers = new HashMap<>();

    private int securityLevelErrorCode(SecurityLevel securityLevel, TimeZone timezone)
    {
        // While the data semaphore is set, elapsed time is not evaluated and the call always
        // reports SECURITY_ERROR_GETTING_DATA.
        if (!SCKApplicationController.getInstance().getDataSemaphore)
        {
            // An untrusted last update date yields SECURITY_ERROR_SERVER_DATE_NOT_TRUSTED for
            // every level, before any time is computed.
            if (ServerDateManager.getInstance().isLastUpdateDateTrusted())
            {
                long millisDifference = ServerDateManager.getInstance().getTimeFromNTPServerUpdate(timezone);
                if (millisDifference < 0)
                    LogHelperSdk.e(TAG,"FATAL ERROR: checkAvailabilityForSecurityLevel time difference is less than 0");
                // Integer division truncates at each step, so a limit is reached only after whole
                // units. For example, 28,799,999 ms gives 28,799 s, then 479 min, then 7 h, which
                // still passes Medium.
                millisDifference /= 1000;
                // Compute time intervals
                long minutes = millisDifference / 60;
                long hours = minutes / 60;
                long days = hours / 24;

                switch (securityLevel)
                {
                    case SecurityLevelLow:
                        // The comparison is strict, so Low passes up to 6 days plus any remainder,
                        // and fails from 7 whole days on.
                        if (days < 7)
                        {
                            return SECURITY_NO_ERRORS;
                        } else
                        {
                            return SECURITY_ERROR_MAX_SEVEN_DAYS;
                        }
                    case SecurityLevelMedium:
                        if (hours < 8)
                        {
                            return SECURITY_NO_ERRORS;
                        } else
                        {
                            return SECURITY_ERROR_MAX_EIGHT_HOURS;
                        }
                    case SecurityLevelHigh:
                        if (minutes < 15)
                        {
                            return SECURITY_NO_ERRORS;
                        } else
                        {
                            return SECURITY_ERROR_MAX_15_MINS;
                        }
                    default:
                        return SECURITY_GENERIC_ERRORS;
                }
            } else
            {
                return SECURITY_ERROR_SERVER_DATE_NOT_TRUSTED;
            }
        } else
        {
            return SECURITY_ERROR_GETTING_DATA;
        }
    }

    /**
     * The result is one of the SECURITY_ codes above, with SECURITY_NO_ERRORS meaning the command
     * may be issued.
     */
    public interface ISecurityLevelListener
    {
        void securityLevelResult(int result);
    }

    /*
    * Singleton instance
    * */
    private static SecurityLevelManager instance = null;

    /**
     * The instance is created lazily on the first call, with no locking.
     */
    public static SecurityLevelManager getInstance()
    {
        if (instance == null)
        {
            instance = new SecurityLevelManager();
        }
        return instance;
    }

    /***
     * Add a listener for the Security Level counttdown for a specific Peripheral
     * @param context Context
     * @param identifier Btcode of the Peripheral
     * @param listener Listener for the callbacks
     * @param privilegeOption Security level stored inside the privilegeOption
     * @param timeZone Peripheral TimeZone
     */
    public void addCountDownListener(@NonNull Context context, @NonNull String identifier, @Nullable CountDownListener listener, @Nullable SecurityLevel privilegeOption, @NonNull TimeZone timeZone)
    {
        // A null level registers nothing and starts no countdown.
        if (privilegeOption != null)
        {
            Set<String> keys = countDownListenersMap.keySet();
            // The first registration for an identifier wins, so later calls never replace its
            // listener or level. The countdown is still restarted on every call.
            if (!keys.contains(identifier))
            {
                LogHelperLib.d(TAG, "add scanner countDownListener: " + identifier);
                countDownListenersMap.put(identifier, listener);
            }
            if (!securityLevelsMap.keySet().contains(identifier))
            {
                securityLevelsMap.put(identifier, privilegeOption);
            }
            startSecurityLevelCountDownIfNeeded(context, identifier, timeZone);
        }
    }

    /**
     * Check at Privileged level the Peripheral's security level
     * @param privilege Privilege to check
     * @param timeZone Peripheral's timezone
     * @return Error code, or SECURITY_NO_ERRORS
     */
    public int checkAvailabilityForSecurityLevel(@NonNull Privilege privilege, @NonNull TimeZone timeZone)
    {
        if (privilege.privilege_option != null)
        {
            if (CommonUtilities.getBooleanFromInt(privilege.privilege_option.security_enabled))
            {
                LogHelperSdk.e(TAG + " #SecurityLevel", "checkAvailabilityForSecurityLevel: new security level");
                // security_level is used as an ordinal of SecurityLevel. A value outside
                // 0..values().length-1 throws ArrayIndexOutOfBoundsException.
                SecurityLevel securityLevel = SecurityLevel.values()[privilege.privilege_option.security_level];
                return securityLevelErrorCode(securityLevel, timeZone);
            }
        }
        // Without a privilege option, or with security disabled, there is no time limit and the
        // result is always SECURITY_NO_ERRORS.
        return SECURITY_NO_ERRORS;
    }

    /***
     * Cecks if command can be fired based on the security level of the Peripheral
     * @param btcode Btcode of the Peripheral
     * @param context Context
     * @param securityLevel Security level
     * @param listener Listener
     */
    public void checkAvailabilityForSecurityLevel(@NonNull final String btcode, @NonNull final Context context, @NonNull final SecurityLevel securityLevel, final @NonNull TimeZone timeZone, final @Nullable ISecurityLevelListener listener)
    {
        if (!ConnectivityUtils.connectionIsOn(context))
        {
            LogHelperSdk.e(TAG + " #SecurityLevel", "checkAvailabilityForSecurityLevel: no connection");
            // Offline, the check relies only on the time elapsed since the last server date
            // update, using the level the caller passed.
            int error = securityLevelErrorCode(securityLevel, timeZone);
            if (listener != null)
                listener.securityLevelResult(error);
        }
        else
        {
            LogHelperSdk.d(TAG + " #SecurityLevel", "checkAvailabilityForSecurityLevel: connection is on");
            // The server date is refreshed first so that the later check measures elapsed time
            // from a fresh update.
            ServerDateManager.getInstance().getNow(new ServerDateManager.IServerDateListener()
            {
                @Override
                public void gotServerDate(boolean result, Date date)
                {
                    if (result)
                    {
                        LogHelperSdk.d(TAG + " #SecurityLevel", "checkAvailabilityForSecurityLevel: got server date");
                        // do check
                        SCKFacade.getInstance().getPeripheralCallback(btcode, "", new ResponseCallback()
                        {
                            @Override
                            public void requestCallback(boolean result, Object data)
                            {
                                onPeripheralResult(result, (Peripheral) data);
                            }

                            public void onPeripheralResult(boolean success, Peripheral peripheral)
                            {
                                if (success)
                                {
                                    LogHelperSdk.d(TAG + " #SecurityLevel", "checkAvailabilityForSecurityLevel: got peripheral");
                                    PrivilegeOption privilegeOption = peripheral.can(PrivilegeAction.UsePeripheral, null).privilege.privilege_option;
                                    if (privilegeOption != null)
                                    {
                                        if (CommonUtilities.getBooleanFromInt(privilegeOption.security_enabled))
                                        {
                                            LogHelperSdk.e(TAG + " #SecurityLevel", "checkAvailabilityForSecurityLevel: new security level");
                                            // The level comes from the peripheral's current
                                            // privilege and shadows the caller's securityLevel.
                                            // The caller's level is used only when the server date
                                            // or the peripheral cannot be fetched.
                                            SecurityLevel securityLevel = SecurityLevel.values()[privilegeOption.security_level];
                                            int error = securityLevelErrorCode(securityLevel, timeZone);
                                            if (listener != null)
                                                listener.securityLevelResult(error);
                                        } else
                                        {
                                            LogHelperSdk.e(TAG + " #SecurityLevel", "checkAvailabilityForSecurityLevel: no privilege option");
                                            if (listener != null)
                                                listener.securityLevelResult(SECURITY_NO_ERRORS);
                                        }
                                    } else
                                    {
                                        LogHelperSdk.e(TAG + " #SecurityLevel", "checkAvailabilityForSecurityLevel: no privilege option");
                                        if (listener != null)
                                            listener.securityLevelResult(SECURITY_NO_ERRORS);
                                    }
                                } else
                                {
                                    LogHelperSdk.e(TAG + " #SecurityLevel", "checkAvailabilityForSecurityLevel: couldn't get peripheral");
                                    // When fetching the peripheral fails, the decision falls back
                                    // to the caller's level and the last known update time.
                                    int errorCode = securityLevelErrorCode(securityLevel, timeZone);
                                    if (listener != null)
                                        listener.securityLevelResult(errorCode);
                                }
                            }
                        });
                    } else
                    {
                        LogHelperSdk.e(TAG + " #SecurityLevel", "checkAvailabilityForSecurityLevel: got server date failed");
                        // The error code is computed only when there is a listener to receive it.
                        if (listener != null)
                        {
                            int error = securityLevelErrorCode(securityLevel, timeZone);
                            listener.securityLevelResult(error);
                        }
                    }
                }
            });
        }
    }

    /***
     * The acceptable offline time based on the security level of the privilege option
     *
     * @param securityLevel Security level
     * @return Time in milliseconds
     */
    public long getAcceptableOfflineTimeFromSecurityLevel(SecurityLevel securityLevel)
    {
        // These limits must match the thresholds in securityLevelErrorCode, or the countdown and
        // the check disagree. A null level throws NullPointerException on the switch.
        switch (securityLevel)
        {
            case SecurityLevelLow:
                return TimeUnit.DAYS.toMillis(7);
            case SecurityLevelMedium:
                return TimeUnit.HOURS.toMillis(8);
            case SecurityLevelHigh:
                return TimeUnit.MINUTES.toMillis(15);
            default:
                // An unknown level allows no offline time, so a countdown for it finishes at once.
                return 0;
        }
    }

    /***
     * Remove a listener from the Security Level counttdown for a specific Peripheral
     * @param identifier Btcode of the Peripheral
     */
    public void removeCountDownListener(String identifier)
    {
        Set<String> keys = countDownListenersMap.keySet();
        if (keys.contains(identifier))
        {
            LogHelperLib.d(TAG, "remove scanner countDownListener: " + identifier);
            countDownListenersMap.remove(identifier);
        }
        Set<String> levelKeys = securityLevelsMap.keySet();
        if (levelKeys.contains(identifier))
        {
            securityLevelsMap.remove(identifier);
        }
        // The identifier's timer is cancelled and removed, so no further callbacks fire for it.
        CountDownTimer countDownTimer = countDownTimers.remove(identifier);
        if (countDownTimer != null)
            countDownTimer.cancel();
    }

    /***
     * Do the security level check
     * @param privilege Privilege with the security level
     * @param peripheral Peripheral with the timezone and btcode
     * @param context Context
     * @param listener Listener of the callback
     */
    public void securityLevelCheck(@NonNull Privilege privilege, final @NonNull Peripheral peripheral, @NonNull Context context, @Nullable final OnSecurityLevelCheckPassedListener listener)
    {
        // The listener is also kept in a field, but each asynchronous check reports to the
        // listener it was started with.
        this.listener = listener;
        if (privilege.privilege_option != null)
        {
            if (CommonUtilities.getBooleanFromInt(privilege.privilege_option.security_enabled))
            {
                // New security level logic
                final SecurityLevel level = SecurityLevel.values()[privilege.privilege_option.security_level];
                TimeZone peripheralTimeZone = SCKDateUtils.getTimeZoneFromTimeZoneString(peripheral.time_zone);
                checkAvailabilityForSecurityLevel(peripheral.btcode, context, level, peripheralTimeZone, new ISecurityLevelListener()
                {
                    @Override
                    public void securityLevelResult(int result)
                    {
                        // Any code other than SECURITY_NO_ERRORS, including data and trust errors,
                        // counts as a failed check.
                        if (result != SECURITY_NO_ERRORS)
                        {
                            LogHelperSdk.e(TAG, "security check error for " + peripheral.btcode + " with level " + level.ordinal() + ", error code: " + result);
                            if (listener != null)
                                listener.onSecurityLevelCheckPassed(false);
                        } else
                        {
                            if (listener != null)
                                listener.onSecurityLevelCheckPassed(true);
                        }
                    }
                });
            } else
            {
                if (this.listener != null)
                    this.listener.onSecurityLevelCheckPassed(true);
            }
        } else
        {
            if (this.listener != null)
                this.listener.onSecurityLevelCheckPassed(true);
        }
    }

    /***
     * Starts the SecurityLevel countwdwn for the Peripheral if there is no connection
     * @param context Context
     * @param identifier Btcode of the Peripheral
     * @param timeZone Peripheral timezone
     */
    public void startSecurityLevelCountDownIfNeeded(@NonNull Context context, @NonNull final String identifier, @NonNull TimeZone timeZone)
    {
        // Countdowns run only while offline; with a connection this call does nothing.
        if (!ConnectivityUtils.connectionIsOn(context))
        {
            LogHelperSdk.d(TAG, "Starting security level countdown for: " + identifier);
            for (Map.Entry<String, CountDownListener> entry : countDownListenersMap.entrySet())
            {
                final String entryKeyIdentifier = entry.getKey();
                if (identifier.equals(entryKeyIdentifier))
                {
                    final CountDownListener listener = entry.getValue();
                    // Calculating offline time
                    long startTime = getAcceptableOfflineTimeFromSecurityLevel(securityLevelsMap.get(entryKeyIdentifier)) - ServerDateManager.getInstance().getTimeFromNTPServerUpdate(timeZone);
                    LogHelperSdk.d(TAG, "security level countdown for: " + entryKeyIdentifier + " startTime: " + startTime);
                    CountDownTimer countDownTimer = countDownTimers.get(entryKeyIdentifier);
                    if (countDownTimer != null)
                    {
                        LogHelperSdk.d(TAG, "security level countdown for: " + entryKeyIdentifier + " cancel");
                        countDownTimer.cancel();
                    }
                    // Each identifier has its own timer, so starting a countdown for one
                    // peripheral restarts only its own.
                    countDownTimer = new CountDownTimer(startTime, 1000)
                    {
                        @Override
                        public void onTick(long millisUntilFinished)
                        {
                            // Ticks are forwarded only while this is the identifier's timer; see
                            // removeCountDownListener and stopCountdowns.
                            if (countDownTimers.get(entryKeyIdentifier) == this)
                            {
                                // Countdown callback
                                listener.onCountDown(entryKeyIdentifier, millisUntilFinished);
                            }
                        }

                        @Override
                        public void onFinish()
                        {
                            LogHelperSdk.d(TAG, "security level countdown for: " + entryKeyIdentifier + " finished");
                            listener.onFinish(entryKeyIdentifier);
                        }
                    };
                    countDownTimers.put(entryKeyIdentifier, countDownTimer);
                    countDownTimer.start();
                }
            }
        }
    }

    /***
     * Stops all the active countdowns
     */
    public void stopCountdowns()
    {
        // The timers are cancelled before the maps are cleared, so no callback fires for
        // identifiers that are being removed.
        for (CountDownTimer countDownTimer : countDownTimers.values())
            countDownTimer.cancel();
        countDownTimers.clear();
        Iterator<Map.Entry<String, CountDownListener>> iter = countDownListenersMap.entrySet().iterator();
        // Both maps are walked in step, which assumes they hold the same number of entries. A
        // shorter levels map makes iterLev.next() throw NoSuchElementException.
        Iterator<Map.Entry<String, SecurityLevel>> iterLev = securityLevelsMap.entrySet().iterator();
        while (iter.hasNext())
        {
            Map.Entry<String, CountDownListener> entry = iter.next();
            iterLev.next();
            String identifier = entry.getKey();
            LogHelperLib.d(TAG, "remove scanner countDownListener: " + identifier);
            iter.remove();
            iterLev.remove();
        }
    }
}
