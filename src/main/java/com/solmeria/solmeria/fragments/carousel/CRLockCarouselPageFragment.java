/*
 * Drives a door lock through a fixed job sequence on a carousel page: start, unlock, open the
 * handle, open the door, close the door, close the handle, end. A button press calls
 * connectPeripheral, whose second callback runs runJobStep. runJobStep authenticates, reads the
 * lock and door status, and then acts on the current jobStep. Separately, the status callback
 * registered in loadBTModel moves jobStep forward as the sensors report changes and logs each
 * change. jobStep, jobActive, lockOpen and doorOpen are mirrored into peripheral settings and read
 * back in onResume, so a job survives the page being recreated. Most paths end in finishOperation,
 * which re-enables the button and resets the usage semaphores.
 */
package com.solmeria.solmeria.fragments.carousel;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solmeria.passepartout.enums.SCKAccessLogType;
import com.solmeria.passepartout.enums.SolmeriaCommand;
import com.solmeria.passepartout.models.SCKPeripheralUsage;
import com.solmeria.passepartout.peripherals.callbacks.BleResultCallback;
import com.solmeria.passepartout.peripherals.callbacks.BluetoothResponseCallback;
import com.solmeria.passepartout.peripherals.crlock.CRLockPeripheral;
import com.solmeria.passepartout.peripherals.crlock.CRLockStatus;
import com.solmeria.passepartout.peripherals.errors.BluetoothResponseException;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.facade.models.Peripheral;
import com.solmeria.solmeria.realm.realmdaos.AccessLogDao;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.view.FontTextView;
import com.solmeria.sclaksdk.managers.PeripheralUsageManager;
import com.solmeria.sclaksdk.utilities.AlertUtils;

public class CRLockCarouselPageFragment extends SolmeriaCarouselPageFragment {
    private static final String LOG_TAG = CRLockCarouselPageFragment.class.getSimpleName();

    /**
     * The job steps in order. Each ordinal is persisted under "job_step" and read back with
     * values()[step], so reordering or inserting constants changes what already stored numbers
     * mean.
     */
    private enum JobStep {
        Step1_Start_Job,
        Step2_Unlock,
        Step3_Open_Lock,
        Step4_Open_Door,
        Step5_Close_Door,
        Step6_Close_Lock,
        Step7_End_job
    }

    private CRLockPeripheral lockPeripheral;
    private ImageView lockImageView, doorImageView;
    private TextView lockTextView, doorTextView;
    /**
     * callbackRegistered makes the status callback register only once per instance. lockOpen and
     * doorOpen hold the last known sensor states, and jobActive tells whether a job is in
     * progress; all three are also stored as peripheral settings.
     */
    private boolean callbackRegistered, lockOpen, doorOpen, jobActive;
    private JobStep jobStep;
    /**
     * Read in onResume from the "door_sensor_installed" setting, defaulting to true when the
     * setting is absent.
     */
    private boolean doorSensorInstalled;

    /********
     * UTILS
     ********/

    private void saveAccessLog(@NonNull SCKAccessLogType status) {
        LogHelperApp.d(LOG_TAG, "save log: " + status);
        // The entry is written against the peripheral's btcode, so logs are kept per device.
        AccessLogDao.getInstance().writeAccessLog(activity, peripheral.btcode, status);
    }

    /**
     * Authenticates the connection first and only then reads the in/out status, passing success,
     * error and status data to the given callback. If authentication reports failure, the callback
     * is not reached. A null callback still triggers the read, but its result goes nowhere.
     */
    private void fetchStatus(BleResultCallback<CRLockStatus> bleResultCallback) {
        lockPeripheral.connectAuthCallback(new BluetoothResponseCallback() {
            @Override
            public void callback(boolean success, BluetoothResponseException btErrorException) {
                if (success) {
                    lockPeripheral.getInOutCallback(new BleResultCallback<CRLockStatus>() {
                        @Override
                        public void callback(boolean success, BluetoothResponseException btErrorException, CRLockStatus data) {
                            if (bleResultCallback != null) {
                                bleResultCallback.callback(success, btErrorException, data);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Sends the unlock as an impulse command through the usage manager, logged as CRLock_Unlock
     * for this peripheral. The given callback receives the outcome.
     */
    private void evaluateUsage(BluetoothResponseCallback bleResultCallback) {
        PeripheralUsageManager.getInstance().evaluateSolmeriaUsage(
                SCKPeripheralUsage.build(
                        activity,
                        activity,
                        SolmeriaCommand.SolmeriaCommandImpulse,
                        SCKAccessLogType.CRLock_Unlock,
                        peripheral,
                        true,
                        false),
                bleResultCallback);
    }

    /**
     * Created when the fragment is constructed, so it posts to the looper of that thread. It
     * schedules the timer that reverts the job from Step3 back to Step2.
     */
    private Handler handler = new Handler();

    /********************
     * JOB STEP MANAGING
     ********************/

    private void setJobStep(JobStep jobStep) {
        // The field and the persisted setting are always written together, so onResume restores
        // the same step that was last set here.
        this.jobStep = jobStep;
        peripheral.setIntPeripheralSettingWithKey("job_step", jobStep.ordinal());
    }

    private void notifyUser(@Nullable String message) {
        // A null or empty message shows nothing at all.
        if (TextUtils.isEmpty(message)) {
            return;
        }

        // In the background the message becomes a system notification that targets the current
        // activity class; otherwise it is shown as an alert.
        if ((isInBackground())) {
            AlertUtils.sendSystemNotification(activity, activity.getClass(), message, "CR Lock");
        } else if (!isInBackground()) {
            AlertUtils.sendAlert("CR Lock", message, activity);
        }
    }

    private void updateLockUI() {
        // Maps the cached lockOpen flag to the label and the drawable. Nothing is read from the
        // device here.
        if (lockOpen) {
            lockTextView.setText("OPENED");
            lockImageView.setImageResource(R.drawable.crlock_lock_open);
        } else {
            lockTextView.setText("CLOSED");
            lockImageView.setImageResource(R.drawable.crlock_lock_close);
        }
    }

    private void updateDoorUI() {
        // Same mapping as updateLockUI, but for the cached doorOpen flag.
        if (doorOpen) {
            doorTextView.setText("OPENED");
            doorImageView.setImageResource(R.drawable.crlock_door_open);
        } else {
            doorTextView.setText("CLOSED");
            doorImageView.setImageResource(R.drawable.crlock_door_close);
        }
    }

    private void connectPeripheral() {
        /**
         * Disable the button belongs to the page fragment
         * and connect the peripheral.
         */
        disableButtonForAction();

        // connectCallback takes three callbacks. Only the second one, on success, continues to
        // runJobStep. A failure reported to any of the three restores the idle button.
        lockPeripheral.connectCallback(
                new BluetoothResponseCallback() {
                    @Override
                    public void callback(boolean success, BluetoothResponseException btErrorException) {
                        if (!success) {
                            finishOperation();
                        }
                    }
                },
                new BluetoothResponseCallback() {
                    @Override
                    public void callback(boolean success, BluetoothResponseException btErrorException) {
                        if (success) {
                            runJobStep();
                        } else {
                            finishOperation();
                        }
                    }
                },
                new BluetoothResponseCallback() {
                    @Override
                    public void callback(boolean success, BluetoothResponseException btErrorException) {
                        if (!success) {
                            finishOperation();
                        }
                    }
                }
        );
    }

    private void runJobStep() {
        // Chooses which status handler to use, then a single fetchStatus at the end runs it. The
        // handler therefore sees the fresh device status only after authentication.
        BleResultCallback<CRLockStatus> crLockStatusBleResultCallback = null;

        // With no job active, the press starts one. The job is marked active in memory and in
        // settings, moved straight to Step2, logged as begun, and the button is redrawn before the
        // status is read.
        if (!jobActive) {
            jobActive = true;
            peripheral.setBooleanPeripheralSettingWithKey("job_status", true);
            setJobStep(JobStep.Step2_Unlock);
            saveAccessLog(SCKAccessLogType.CRLock_Job_Begin);
            reloadButtonUI();

            crLockStatusBleResultCallback = new BleResultCallback<CRLockStatus>() {
                @Override
                public void callback(boolean success, BluetoothResponseException btErrorException, CRLockStatus data) {
                    // Compares the cached, persisted states with what the device reports. For
                    // example, a cached doorOpen of false against a device door status of true
                    // gives a warning and a CRLock_Door_Status_Invalid log. The job stays started
                    // either way.
                    if (doorOpen != data.doorStatus) {
                        notifyUser("Warning: door status different from server. Logging...");
                        saveAccessLog(SCKAccessLogType.CRLock_Door_Status_Invalid);
                    }

                    if (lockOpen != data.lockStatus) {
                        notifyUser("Warning: lock status different from server. Logging...");
                        saveAccessLog(SCKAccessLogType.CRLock_Lock_Status_Invalid);
                    }

                    finishOperation();
                }
            };
        } else {

            crLockStatusBleResultCallback = new BleResultCallback<CRLockStatus>() {
                @Override
                public void callback(boolean success, BluetoothResponseException btErrorException, CRLockStatus data) {
                    // Switches on jobStep as it stands when the status arrives, which the status
                    // callback may have changed since the press.
                    switch (jobStep) {
                        // The step moves to Step3 once the usage evaluation calls back, whatever
                        // its success flag, and the revert timer starts.
                        case Step2_Unlock: {
                            evaluateUsage(new BluetoothResponseCallback() {
                                @Override
                                public void callback(boolean success, BluetoothResponseException btErrorException) {
                                    /**
                                     * Now wait until the lock is opened
                                     */
                                    setJobStep(JobStep.Step3_Open_Lock);

                                    reloadStatusesUI();
                                    finishOperation();

                                    // go back to the unlock step if the lock was not opened in time
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Runs after getAutocloseTime() * 100 ms; an autoclose
                                            // time of 30 gives 3000 ms. If no status notification
                                            // has marked the lock open by then, the job returns to
                                            // Step2 so the user can tap again.
                                            if (!lockOpen) {
                                                setJobStep(JobStep.Step2_Unlock);
                                                reloadStatusesUI();
                                            }
                                        }
                                    }, peripheral.getAutocloseTime() * 100);
                                }
                            });
                            break;
                        }
                        // While the handle still reads closed, the unlock is sent again. When it
                        // already reads open there is no break, so control falls into the Step4 to
                        // Step6 group, which then only finishes the operation.
                        case Step3_Open_Lock:
                            if (!lockOpen) {
                                evaluateUsage(new BluetoothResponseCallback() {
                                    @Override
                                    public void callback(boolean success, BluetoothResponseException btErrorException) {
                                        finishOperation();
                                    }
                                });
                                break;
                            }
                        // In these steps a press re-sends the unlock only when the lock reads
                        // closed; otherwise there is nothing to send.
                        case Step4_Open_Door:
                        case Step5_Close_Door:
                        case Step6_Close_Lock:
                            if (!lockOpen) {
                                evaluateUsage(new BluetoothResponseCallback() {
                                    @Override
                                    public void callback(boolean success, BluetoothResponseException btErrorException) {
                                        finishOperation();
                                    }
                                });
                            } else {
                                finishOperation();
                            }
                            break;

                        case Step7_End_job:
                            // The door is checked before the lock. If both are open, only the door
                            // warning is shown and logged. The job ends only when the device
                            // reports both closed.
                            if (data.doorStatus) {
                                /**
                                 * Warning: close the door
                                 */
                                notifyUser("Warning: close the door");
                                saveAccessLog(SCKAccessLogType.CRLock_Job_Close_Invalid_Door);
                                finishOperation();
                            } else if (data.lockStatus) {
                                /**
                                 * Warning: close the lock
                                 */
                                notifyUser("Warning: close the lock");
                                saveAccessLog(SCKAccessLogType.CRLock_Job_Close_Invalid_Lock);
                                finishOperation();
                            } else {
                                /**
                                 * All sensors are OK
                                 */

                                jobActive = false;

                                peripheral.setBooleanPeripheralSettingWithKey("job_status", false);

                                saveAccessLog(SCKAccessLogType.CRLock_Job_Close);
                                notifyUser("Job completed");
                                setJobStep(JobStep.Step1_Start_Job);

                                reloadButtonUI();
                                reloadStatusesUI();

                                lockPeripheral.disconnect();

                                finishOperation();
                            }
                            break;
                    }
                }
            };
        }

        fetchStatus(crLockStatusBleResultCallback);
    }

    private void finishOperation() {
        // Re-enables the button and resets the usage semaphores for this btcode, so a later
        // command on the same lock can be evaluated.
        restoreIdleButton();
        PeripheralUsageManager.getInstance().resetSemaphores(lockPeripheral.btcode);
    }

    private boolean isInBackground() {
        return PeripheralUsageManager.getInstance().isAppInBackground();
    }

    /****************
     * INITIALIZERS
     ****************/

    public static CRLockCarouselPageFragment newInstance(String btcode, int position, String peripheralVersionCode) {
        // Packs btcode, version code and carousel position into the fragment arguments under these
        // literal keys.
        Bundle args = new Bundle();
        CRLockCarouselPageFragment fragment = new CRLockCarouselPageFragment();
        args.putString("EXTRA_BTCODE", btcode);
        args.putString("peripheral_version_code", peripheralVersionCode);
        args.putInt("position", position);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    void restoreIdleButton() {
        // Stops the button animation and makes the button clickable again; finishOperation relies
        // on this to leave the pressed state.
        stopButtonAnimation(activity);
        lockButton.setEnabled(true);
        lockButton.setClickable(true);
    }

    @Override
    protected void defineColorAndLogo() {
        // An active job uses a color and background chosen by the version code, or by the
        // peripheral being this lock type. If neither matches, the previous values stay. With no
        // active job, the red color and background are always used, and the logo is set only for
        // the matching version code.
        if (jobActive) {
            if (peripheralVersionCode.equalsIgnoreCase(Peripheral.getSolmeriaPeripheralVersionCodeWindGreece())) {
                colorRes = R.color.wind_blue;
                logoDrawableRes = R.drawable.wind;
                backgroundDrawableRes = R.drawable.solmeria_button_shape_rounded_wind_greece;
            } else if (peripheral.isSolmeriaCRLock()) {
                colorRes = R.color.crlock_color;
                backgroundDrawableRes = R.drawable.solmeria_button_shape_rounded_crlock;
            }
        } else {
            colorRes = R.color.crlock_red;
            backgroundDrawableRes = R.drawable.solmeria_button_shape_rounded_wind_greece_red;
            if (peripheralVersionCode.equalsIgnoreCase(Peripheral.getSolmeriaPeripheralVersionCodeWindGreece())) {
                logoDrawableRes = R.drawable.wind;
            }
        }
    }

    @Override
    public void loadBTModel() {
        // The base call loads solmeriaBTModel. It is kept as lockPeripheral only when it is a
        // CRLockPeripheral; otherwise the method returns and registers nothing.
        super.loadBTModel();

        if (activity == null) {
            return;
        }

        if (solmeriaBTModel instanceof CRLockPeripheral) {
            lockPeripheral = (CRLockPeripheral) solmeriaBTModel;
        }

        if (lockPeripheral == null) {
            return;
        }

        if (!callbackRegistered) {
            callbackRegistered = true;
            lockPeripheral.setGetInOutCallback(new BluetoothResponseCallback() {
                @Override
                public void callback(boolean success, BluetoothResponseException btErrorException) {
                    // Reads the status held by the peripheral object rather than anything passed
                    // to this callback.
                    CRLockStatus status = lockPeripheral.status;

                    // Sends the job back to Step2 when the handle reads closed before the door was
                    // opened. The checks below run in sequence on the updated jobStep, so one
                    // notification can move several steps. For example, at Step2 with handle and
                    // door both open, the job goes to Step4 and then to Step5.
                    if (jobStep == JobStep.Step3_Open_Lock || jobStep == JobStep.Step4_Open_Door) {
                        if (!status.lockStatus) {
                            setJobStep(JobStep.Step2_Unlock);
                        }
                    }

                    if (jobStep == JobStep.Step2_Unlock && status.lockStatus) {
                        setJobStep(JobStep.Step4_Open_Door);
                    }

                    if (jobStep == JobStep.Step3_Open_Lock && status.lockStatus) {
                        setJobStep(JobStep.Step4_Open_Door);
                    }

                    if (jobStep == JobStep.Step4_Open_Door && status.doorStatus) {
                        setJobStep(JobStep.Step5_Close_Door);
                    }

                    if (jobStep == JobStep.Step5_Close_Door && !status.doorStatus) {
                        setJobStep(JobStep.Step6_Close_Lock);
                    }

                    if (jobStep == JobStep.Step6_Close_Lock && !status.lockStatus) {
                        setJobStep(JobStep.Step7_End_job);
                    }

                    // Each edge is logged by comparing the previous cached flags with the new
                    // status before they are overwritten. A state that does not change logs
                    // nothing.
                    if (doorOpen && !status.doorStatus) {
                        saveAccessLog(SCKAccessLogType.CRLock_Door_Close);
                    }

                    if (!doorOpen && status.doorStatus) {
                        saveAccessLog(SCKAccessLogType.CRLock_Door_Open);
                    }

                    if (lockOpen && !status.lockStatus) {
                        saveAccessLog(SCKAccessLogType.CRLock_Handle_Close);
                    }

                    if (!lockOpen && status.lockStatus) {
                        saveAccessLog(SCKAccessLogType.CRLock_Handle_Open);
                    }

                    // The new states are cached and persisted so that onResume and the
                    // start-of-job comparison in runJobStep see them.
                    lockOpen = status.lockStatus;
                    doorOpen = status.doorStatus;

                    peripheral.setBooleanPeripheralSettingWithKey("lock_status", lockOpen);
                    peripheral.setBooleanPeripheralSettingWithKey("door_status", doorOpen);

                    reloadStatusesUI();
                }
            });
        }
    }

    /***************
     * USER METHODS
     ***************/

    @Override
    public void carouselButtonLongPressed() {
    }

    @Override
    public void carouselButtonPressed() {
        // Every press goes through a fresh connection; the job logic runs only after it succeeds.
        connectPeripheral();
    }

    /*********************
     * ANDROID LIFECYCLE
     *********************/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView;
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_lock_crlock_carousel_page, container, false);

        // The lock and door views are bound before loadBTModel and the base layout calls.
        this.lockImageView = (ImageView) rootView.findViewById(R.id.lockImageView);
        this.doorImageView = (ImageView) rootView.findViewById(R.id.doorImageView);
        this.lockTextView = (TextView) rootView.findViewById(R.id.lockTextView);
        this.doorTextView = (TextView) rootView.findViewById(R.id.doorTextView);

        isMDPI = getResources().getBoolean(R.bool.isMDPI);
        loadBTModel();
        setLayoutElements(rootView);
        loadButtonLayout(rootView, inflater);

        return rootView;
    }

    @Override
    public void onPause() {
        // Disconnects whenever the page pauses; the job state is already persisted, so the next
        // press reconnects and continues.
        super.onPause();
        if (lockPeripheral != null) {
            lockPeripheral.disconnect();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes the peripheral from the facade when a btcode is known. The cached states then
        // default to closed, no job and step 0.
        if (btcode != null) {
            peripheral = SCKFacade.getInstance().getPeripheralWithBtcode(btcode);
        }

        doorSensorInstalled = peripheral.getBooleanPeripheralSettingWithKey("door_sensor_installed", true);
        lockOpen = peripheral.getBooleanPeripheralSettingWithKey("lock_status", false);
        doorOpen = peripheral.getBooleanPeripheralSettingWithKey("door_status", false);
        jobActive = peripheral.getBooleanPeripheralSettingWithKey("job_status", false);

        int step = peripheral.getIntPeripheralSettingWithKey("job_step", 0);

        LogHelperApp.i(LOG_TAG, "reading job step " + step + " from cache");
        // values()[step] throws if the stored number lies outside 0 to 6.
        jobStep = JobStep.values()[step];

        // An active job stored at Step1 is moved to Step2, the same state runJobStep sets when it
        // starts a job.
        if (jobActive) {
            if (jobStep == JobStep.Step1_Start_Job) {
                setJobStep(JobStep.Step2_Unlock);
            }
        }

        reloadButtonUI();
    }

    @Override
    public void statusButtonPressed() {
        // Disables the button, authenticates and reads the status, then restores the button once
        // the read returns.
        disableButtonForAction();
        fetchStatus(new BleResultCallback<CRLockStatus>() {
            @Override
            public void callback(boolean success, BluetoothResponseException btErrorException, CRLockStatus data) {
                finishOperation();
            }
        });
    }


    @Override
    protected void printLatchingInfo() {
    }

    @Override
    protected void printSummaryAndPermissionsAndIAP() {
    }

    @Override
    public void reloadStatusesUI() {
        // Hides the user layout each time. A null jobStep is treated as Step1 before the text is
        // chosen.
        carouselUserLayout.setVisibility(View.GONE);

        if (jobStep == null) {
            jobStep = JobStep.Step1_Start_Job;
        }

        // Past Step1, an unauthenticated peripheral shows the connect prompt instead of the step
        // text, because the job can only continue after a tap reconnects.
        if (jobStep.ordinal() > 0 && !lockPeripheral.isAuthenticated) {
            summaryTextView.setText(Html.fromHtml("<font color=#3890FF>TAP</font><font color=#000000> TO CONNECT</font>"));
        } else {
            switch (jobStep) {
                case Step1_Start_Job:
                    summaryTextView.setText(Html.fromHtml("<font color=#F16D6D>TAP</font><font color=#000000>  TO START JOB</font>"));
                    break;
                case Step2_Unlock:
                    summaryTextView.setText(Html.fromHtml("<font color=#3890FF>TAP</font><font color=#000000> AND PUSH TO OPEN</font>"));
                    break;
                case Step3_Open_Lock:
                    summaryTextView.setText("PUSH AND OPEN THE HANDLE");
                    break;
                case Step4_Open_Door:
                    summaryTextView.setText("OPEN THE DOOR");
                    break;
                case Step5_Close_Door:
                    summaryTextView.setText("CLOSE THE DOOR");
                    break;
                case Step6_Close_Lock:
                    summaryTextView.setText("CLOSE THE HANDLE");
                    break;
                case Step7_End_job:
                    summaryTextView.setText(Html.fromHtml("<font color=#3890FF>TAP</font><font color=#000000> TO END JOB</font>"));
                    break;
            }
        }

        updateLockUI();
        updateDoorUI();

    }
}
