/*
 * Detects a double knock from accelerometer samples and reports it through a
 * TocTocGestureCallback. Each sample is filtered to remove gravity; the filtered magnitude,
 * counted over fixed windows, decides whether the device is stationary, and the raw-force
 * difference from the previous reference sample drives a small state machine: a Z spike, a quiet
 * sample, a second Z spike, then quiet again raises onKnockKnock. Analysis runs only while marked
 * as background, and it is paused for a wait window after a gesture or after leaving a table.
 * While listening, the analyzer holds a partial wake lock and re-registers the sensor listener
 * shortly after the screen turns off. An optional sampling test times the first sample gaps and
 * reports the result through onKnockKnockTestEnd.
 */
package com.solmeria.passepartout.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;

import com.solmeria.passepartout.utils.LogHelperLib;
import com.solmeria.passepartout.utils.NotificationUtility;

import java.util.List;
import java.util.Locale;

public class TocTocGestureAnalyzer {

    /**
     * Wait in ms assigned to knockWaitMs after a gesture is raised; during it samples only refresh
     * the reference forces.
     */
    private static final int knockWaitDefault = 3500;
    /**
     * Wait in ms assigned to knockWaitMs when the device is lifted from a table.
     */
    private static final int knockTimeoutMs = 2000;
    /**
     * Number of samples timed by the sampling test, and also the slow-sample count at which the
     * test reports that knocks cannot be detected.
     */
    private static final int stationaryCheckCount = 5;
    private static final int requiredKnocks = 2;
    /**
     * During the sampling test, a gap of 35 ms or more between samples counts as slow.
     */
    private static final int minSamplePeriod = 35;
    private static final float restThreshold = 0.4f;
    /**
     * Delay in ms between the screen turning off and the listener being re-registered.
     */
    private static final int refreshDelayMs = 1000;
    /**
     * Set by the first getInstance call; later calls return it whatever context they pass.
     */
    private static TocTocGestureAnalyzer instance;
    private static final String TAG = TocTocGestureAnalyzer.class.getName();
    /**
     * When true, every analyzed sample goes through the sample-period test in checkSamplePeriod.
     */
    public boolean sampling;
    private BroadcastReceiver screenReceiver;
    private PowerManager.WakeLock wakeLock;
    /**
     * Analysis past the wait window runs only while this is true; setIsBackground(false) also
     * stops listening.
     */
    private boolean background;
    private Context context;
    private TocTocGestureCallback callback;
    private Vibrator vibrator;
    private ToneGenerator toneGenerator;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    /**
     * Boxed so that null means not yet computed; isSupported fills it once and then returns the
     * cached value.
     */
    private Boolean supported;
    /**
     * registered tracks the sensor registration itself, while listening becomes true only after
     * the wake lock and screen receiver are set up in startListening.
     */
    private boolean listening;
    private boolean registered;
    private List<Sensor> sensorList;
    /**
     * Gap in ms measured for the latest sample during the sampling test, shown in its
     * notifications.
     */
    private long scanPeriod;
    /**
     * A Z difference between consecutive reference samples above this value (accelerometer units,
     * m/s²) counts as a knock.
     */
    private float forceZThreshold = 6.5f;
    /**
     * For a Z spike to count as a knock, the X and Y differences must both stay below this.
     */
    private float forceXYThreshold = 50f;
    /**
     * Minimum gap in ms since lastKnockTime for a Z spike to be accepted as the first knock.
     */
    private int minKnockInterval = 300;
    /**
     * Longest time in ms from the first knock for the gesture to complete before the state machine
     * resets.
     */
    private int knockKnockMaxInterval = 2000;
    /**
     * 0 while waiting for a first knock, 1 while the gesture state machine runs.
     */
    private int knockCount = 0;
    /**
     * Over-threshold samples allowed per window once already static; being larger than the
     * not-static limit, it keeps the device static through small movements.
     */
    private int stationaryExceptionsMaxCounterStatic = 10;
    /**
     * Over-threshold samples allowed per window while not static; 6 of 20 would keep the device
     * non-static.
     */
    private int stationaryExceptionsMaxCounterNotStatic = 5;
    /**
     * Window length in samples for the stationary decision.
     */
    private int stationarySamplesMaxCounter = 20;
    private float magnitudeThreshold = 0.5f;
    /**
     * Starts at 0, so before a gesture or table exit the wait window only covers samples with the
     * same millisecond as knockWaitStart.
     */
    private int knockWaitMs;
    /**
     * When true, samples taken while lying flat are ignored, and lifting the device starts a
     * knockTimeoutMs wait.
     */
    private boolean skipOnTable = false;

    /**
     * With a null context, nothing is set up and every service field stays null; any exception is
     * only logged, so a partly built instance may be returned.
     */
    public TocTocGestureAnalyzer(Context context) {
        try {
            if (context == null) {
                LogHelperLib.e(TAG, "ILLEGAL ARGUMENT, context is NULL");
            } else {
                this.context = context;
                sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
                if (vibrator == null) {
                    vibrator = (Vibrator) this.context.getSystemService(Context.VIBRATOR_SERVICE);
                }
                if (toneGenerator == null) {
                    // Tones play on the notification stream at maximum volume, for the stationary
                    // beep and the end of the sampling test.
                    toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
                }
                if (wakeLock == null) {
                    PowerManager pm = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
                    // A partial wake lock keeps the CPU running with the screen off;
                    // startListening acquires it and stopListening releases it.
                    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
                }
            }
        } catch (Exception e) {
            LogHelperLib.e(TAG, "cannot start accelerometer manager: " + e.getMessage());
        }
    }

    /**
     * Caches the accelerometer list and picks its first entry; returns false, after sending a
     * notification, when no accelerometer is available.
     */
    private boolean prepareSensor() {
        boolean hasSensor = false;
        if (sensorList == null) {
            sensorList = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
        }
        if (sensorList != null && sensorList.size() > 0) {
            if (accelerometer == null) {
                accelerometer = sensorList.get(0);
            }

            if (accelerometer == null)
                NotificationUtility.sendNotification(context, "Accelerometer Sensor is NULL, cannot start listening!", TAG, getClass(), false, false, true, true);
            else
                hasSensor = true;
        } else
            NotificationUtility.sendNotification(context, "No sensors found, cannot use accelerometer", TAG, getClass(), false, false, true, true);

        return hasSensor;
    }

    /**
     * Lazy creation without locking; the context of the first call is the one kept.
     */
    public static TocTocGestureAnalyzer getInstance(Context context) {
        if (instance == null)
            instance = new TocTocGestureAnalyzer(context);

        return instance;
    }

    /**
     * The int force is widened to a float threshold; both values are read by the listener on its
     * next sample.
     */
    public void configure(int forceZ, int interval) {
        forceZThreshold = forceZ;
        minKnockInterval = interval;
    }

    /**
     * Stops listening, which releases the sensor listener and wake lock, then unregisters the
     * screen receiver.
     */
    public void dispose() {
        // The screen receiver is unregistered here only, because stopListening leaves it
        // registered.
        stopListening();
        try {
            if (screenReceiver != null) {
                context.unregisterReceiver(screenReceiver);
            }
        } catch (Exception e) {
            LogHelperLib.e(TAG, "cannot unregister listener: " + e.getMessage());
        }
    }

    public float getForceXYThreshold() {
        return forceXYThreshold;
    }

    public float getForceZThreshold() {
        return forceZThreshold;
    }

    public int getKnockKnockMaxInterval() {
        return knockKnockMaxInterval;
    }

    public float getMagnitudeThreshold() {
        return magnitudeThreshold;
    }

    public int getStationaryExceptionsMaxCounterNotStatic() {
        return stationaryExceptionsMaxCounterNotStatic;
    }

    public int getStationaryExceptionsMaxCounterStatic() {
        return stationaryExceptionsMaxCounterStatic;
    }

    public int getStationarySamplesMaxCounter() {
        return stationarySamplesMaxCounter;
    }

    public boolean isListening() {
        return listening;
    }

    public boolean isSkipOnTable() {
        return skipOnTable;
    }

    /**
     * @return true if this Android device has an accelerometer
     */
    public boolean isSupported() {
        // Computed once; a false result is logged on every call, not only the first.
        if (supported == null) {
            if (context != null && sensorManager != null) {
                prepareSensor();
                supported = sensorList.size() > 0;
            } else
                supported = false;
        }

        if (!supported) {
            LogHelperLib.e(TAG, "Accelerometer NOT supported");
        }

        return supported;
    }

    /**
     * unregister and register listener again
     */
    public void refreshListener() {
        // stopListening clears registered and listening, so startListening registers the sensor
        // again and re-acquires the wake lock; the existing screen receiver is kept.
        stopListening();
        startListening();
    }

    public void setAccelerometerListener(TocTocGestureCallback listener) {
        callback = listener;
    }

    public void setForceXYThreshold(float value) {
        forceXYThreshold = value;
    }

    public void setForceZThreshold(float value) {
        forceZThreshold = value;
    }

    /**
     * Passing true does not start listening; it only lets already arriving samples be analyzed.
     */
    public void setIsBackground(boolean background) {
        this.background = background;
        if (!background)
            stopListening();
    }

    public void setMagnitudeThreshold(float magnitudeThreshold) {
        this.magnitudeThreshold = magnitudeThreshold;
    }

    public void setSkipOnTable(boolean skipOnTable) {
        this.skipOnTable = skipOnTable;
    }

    public void setStationaryExceptionsMaxCounterNotStatic(int stationaryExceptionsMaxCounterNotStatic) {
        this.stationaryExceptionsMaxCounterNotStatic = stationaryExceptionsMaxCounterNotStatic;
    }

    public void setStationaryExceptionsMaxCounterStatic(int stationaryExceptionsMaxCounterStatic) {
        this.stationaryExceptionsMaxCounterStatic = stationaryExceptionsMaxCounterStatic;
    }

    public void setStationarySamplesMaxCounter(int stationarySamplesMaxCounter) {
        this.stationarySamplesMaxCounter = stationarySamplesMaxCounter;
    }

    /** Start listening to accelerometer sensor */
    public void startListening() {
        // Registration is attempted before the listening check, so a listener dropped by
        // stopListening is restored even on a repeated call.
        if (prepareSensor()) {
            if (!registered) {
                registered = sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_FASTEST);
            }
        }

        // Already listening: the wake lock and screen receiver are in place, so nothing more is
        // done.
        if (listening) {
            return;
        }

        // If registerListener returned false, listening stays false and no wake lock or receiver
        // is taken.
        if (registered) {
            if (sensorManager != null) {
                if (wakeLock != null && !wakeLock.isHeld())
                    wakeLock.acquire();

                NotificationUtility.sendNotification(context, "REGISTERED Accelerometer listener", TAG, getClass(), false, false, true, true);
            } else
                LogHelperLib.e(TAG, "ILLEGAL ARGUMENT: sensorManager is NULL");

            // Created once and kept across stop and start cycles; only dispose unregisters it.
            if (screenReceiver == null) {
                IntentFilter screenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
                screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
                screenReceiver = new ScreenReceiver();
                context.registerReceiver(screenReceiver, screenStateFilter);
            }

            listening = true;
        }
    }

    /**
     * While already listening, the call is logged and ignored, keeping the previous callback.
     */
    public synchronized void startListening(TocTocGestureCallback accelerometerListener) {
        if (isListening()) {
            LogHelperLib.e(TAG, "ILLEGAL STATE: TocTocGestureAnalyzer already listening. skipping...");
            return;
        }
        setAccelerometerListener(accelerometerListener);
        startListening();
    }

    public void startListening(TocTocGestureCallback accelerometerListener, int iForceZThreshold, int minInterval) {
        // Thresholds are applied before the listening check, so they change even when the start
        // itself is skipped.
        configure(iForceZThreshold, minInterval);
        startListening(accelerometerListener);
    }

    /** Stop listening to accelerometer sensor */
    public void stopListening() {
        try {
            // The sensor is unregistered only while listening is true; clearing registered lets
            // the next startListening register again.
            if (sensorManager != null && sensorListener != null && listening) {
                sensorManager.unregisterListener(sensorListener);
                registered = false;
                NotificationUtility.sendNotification(context, "UNREGISTERED Accelerometer listener", TAG, getClass(), false, false, true, true);
            }

            // The wake lock is released whether or not the sensor was unregistered.
            if (wakeLock != null && wakeLock.isHeld())
                wakeLock.release();
        } catch (Exception e) {
            LogHelperLib.e(TAG, "error stop listening", e);
        } finally {
            // In a finally block so that listening ends up false even when unregistering throws.
            listening = false;
        }
    }

    /**
     * All gesture state lives in this one listener object, so it survives stopListening and
     * startListening; only the paths below reset it.
     */
    private SensorEventListener sensorListener = new SensorEventListener() {

        private long timestampMs = 0;                       // timestamp for current sensor update
        private long scanInterval = 0;                      // difference between last and first sample for a scan
        // referenceSampleTime is 0 until the first sample, then the time of the last saved
        // reference; knockWaitStart starts the wait window measured against knockWaitMs.
        private long referenceSampleTime = 0, lastStaticTime = 0, lastKnockTime = 0, knockWaitStart = 0;
        private long lastKnockGap;
        private float rawX = 0, rawY = 0, rawZ = 0;                // current sensor forces
        private float staticX = 0, staticY = 0, staticZ = 0;                // reference sensor forces
        private float forceX = 0, forceY = 0, forceZ = 0; // a sensor forces differences
        private double magnitude;

        private boolean isStatic, wasStatic, onTable;
        // Copied once when the listener is created, so a new not-static limit set later applies
        // only after the next stationary decision.
        private int stationaryExceptionsMaxCounter = stationaryExceptionsMaxCounterNotStatic;
        private int staticCounter = 0;
        private int stationaryExceptionsCounter = 0;
        // Both filters start at zero, so the low-pass output needs several samples to converge and
        // early magnitudes are large.
        private float gravitySampleLowPass[] = new float[3];
        private float gravitySampleHighPass[] = new float[3];
        private int slowSampleCounter;
        private boolean notRunningWarned;
        private boolean notListenerWarned = false;
        private int checkEachSample;
        // 1 after the first knock, 2 after the first quiet sample, 3 after the second knock, 4
        // once the gesture is raised.
        private int knockKnockStepCounter = 0;
        // Samples counted since the first knock; stored with each step for the notifications.
        private int sample = 0;
        private int knockKnockSamples[] = new int[3];
        private long knockKnockTimes[] = new long[3];
        // Time in ms from the wait start to the accepted first knock.
        private long recordKnockTime;

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // Warns once per idle period; the first sample processed while listening clears
                // the flag.
                if (!listening) {
                    if (!notRunningWarned) {
                        NotificationUtility.sendNotification(context, "Accelerometer not running, skip events", TAG, TocTocGestureAnalyzer.this.getClass(), false, false, true, true);
                        notRunningWarned = true;
                    }

                    return;
                }

                if (callback == null) {
                    if (!notListenerWarned) {
                        NotificationUtility.sendNotification(context, "NO listener, skip events", TAG, TocTocGestureAnalyzer.this.getClass(), false, false, true, true);
                        notListenerWarned = true;
                    }

                    return;
                }

                notRunningWarned = false;
                // Sensor timestamps are in nanoseconds; dividing by 1,000,000 gives milliseconds.
                timestampMs = event.timestamp / 1000000;

                // Isolate the force of gravity with the low-pass filter.
                gravitySampleLowPass[0] = 0.8f * gravitySampleLowPass[0] + 0.19999999f * event.values[0];
                // The factor 0.8 keeps most of the previous estimate; for a still device reading
                // (0, 0, 9.8), the first sample gives low-pass Z 1.96 and the second 3.53.
                gravitySampleLowPass[1] = 0.8f * gravitySampleLowPass[1] + 0.19999999f * event.values[1];
                gravitySampleLowPass[2] = 0.8f * gravitySampleLowPass[2] + 0.19999999f * event.values[2];

                // Remove the gravity contribution with the high-pass filter.
                gravitySampleHighPass[0] = event.values[0] - gravitySampleLowPass[0];
                gravitySampleHighPass[1] = event.values[1] - gravitySampleLowPass[1];
                // Continuing that example, high-pass Z is 7.84 and then 6.27, falling toward zero
                // as the gravity estimate converges.
                gravitySampleHighPass[2] = event.values[2] - gravitySampleLowPass[2];

                // Length of the gravity-free vector, which is compared with magnitudeThreshold to
                // count non-stationary samples.
                magnitude = Math.sqrt(Math.pow(gravitySampleHighPass[0], 2) + Math.pow(gravitySampleHighPass[1], 2) + Math.pow(gravitySampleHighPass[2], 2));

                // save first update time
                if (referenceSampleTime == 0) {
                    // referenceSampleTime is never reset to 0, so this branch runs only for the
                    // listener's first sample, and the reference forces copied here are still the
                    // zero-initialized raw values.
                    referenceSampleTime = timestampMs;
                    lastKnockTime = timestampMs;
                    knockWaitStart = timestampMs;
                    staticX = rawX;
                    staticY = rawY;
                    staticZ = rawZ;
                    LogHelperLib.d(TAG + "TocTocTest", "first update");
                } else {
                    // This must run before the reference is saved again, because it measures the
                    // gap to the previous sample through referenceSampleTime. Its result is not used
                    // here; it only reports and drives the sampling test.
                    checkSamplePeriod();

                    rawX = event.values[0]; // get current sensor values
                    rawY = event.values[1];
                    rawZ = event.values[2];
                    // Differences from the last saved reference, which is usually the previous
                    // sample, so a sharp jolt shows up, not a steady tilt.
                    forceX = Math.abs(rawX - staticX); // x axis forces
                    forceY = Math.abs(rawY - staticY); // y axis forces
                    forceZ = Math.abs(rawZ - staticZ); // z axis forces

                    // Inside the wait window, samples only refresh the reference and still reach
                    // onAccelerationChanged, even outside background mode.
                    if (timestampMs - knockWaitStart <= knockWaitMs) {
                        saveReferenceForces();
                    } else {
                        // referenceSampleTime holds the previous processed sample's time, so this is
                        // the sample period, and a repeated timestamp gives 0 and skips analysis.
                        // Returning when not in background skips both the reference save and the
                        // acceleration callback.
                        scanInterval = timestampMs - referenceSampleTime;

                        // work only in background
                        if (!background)
                            return;

                        // do actual accelerometer elaboration
                        if (scanInterval > 0) {
                            // check if device is static
                            // compare magnitude
                            if (magnitude > magnitudeThreshold)
                                stationaryExceptionsCounter++;

                            // This counts every sample in a window of stationarySamplesMaxCounter.
                            // stationaryExceptionsCounter counts only those whose filtered magnitude
                            // exceeds magnitudeThreshold.
                            staticCounter++;
                            // A decision is made only at the end of a window and only while no
                            // knock is in progress. Example with defaults: 6 of 20 samples over
                            // threshold keeps a non-static device non-static (limit 5), but an
                            // already static device stays static (limit 10).
                            if (knockCount == 0 && staticCounter >= stationarySamplesMaxCounter) {
                                // static if few samples exceeded the magnitude threshold
                                isStatic = stationaryExceptionsCounter <= stationaryExceptionsMaxCounter;
                                if (wasStatic != isStatic) {
                                    LogHelperLib.d(TAG, "I'm static ? " + isStatic);

                                    // The beep sounds only on the transition into static, not on
                                    // every static window.
                                    if (isStatic && NotificationUtility.STATIONARY_SOUND_ENABLED)
                                        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
                                }

                                wasStatic = isStatic;

                                if (isStatic) {
                                    stationaryExceptionsMaxCounter = stationaryExceptionsMaxCounterStatic;
                                } else {
                                    stationaryExceptionsMaxCounter = stationaryExceptionsMaxCounterNotStatic;
                                }
                            }

                            // The window counters reset every time the window fills, even when a
                            // running knock skipped the decision above, so that window's counts
                            // are discarded.
                            if (staticCounter == stationarySamplesMaxCounter) {
                                staticCounter = 0;
                                stationaryExceptionsCounter = 0;
                            }

                            lastStaticTime = timestampMs;

                            // do NOT work if not static
                            if (!isStatic && knockCount == 0) {
                                saveReferenceForces();

                                return;
                            }

                            // reset knock-knock counter and do not accept a knock-knock
                            // if last knock more than <some> ms ago
                            if ((timestampMs - lastKnockTime >= knockKnockMaxInterval) && knockCount == 1) {
                                LogHelperLib.d(TAG, "RESET knock-knock counter because last knock was more than " + knockKnockMaxInterval + "ms ago");
                                knockCount = 0;

                                saveReferenceForces();

                                return;
                            }

                            // check if device is on a flat surface
                            // when on a table, accelerometer should output about 1g on Z axis
                            if (skipOnTable && 9 < rawZ && rawZ < 11 && -1 < rawX && rawX < 1 && -1 < rawY && rawY < 1) {
                                if (!onTable)
                                    LogHelperLib.d(TAG, "*** on a TABLE, skip");

                                onTable = true;

                                saveReferenceForces();

                                return;
                            } else if (onTable) {
                                // Lifting the device starts a knockTimeoutMs wait; knockWaitMs
                                // keeps this value until a gesture sets knockWaitDefault.
                                knockWaitStart = timestampMs;
                                knockWaitMs = knockTimeoutMs;
                                LogHelperLib.d(TAG, "*** move from TABLE, wait... " + knockWaitMs + "ms");
                                onTable = false;

                                saveReferenceForces();

                                return;
                            }

                            if (knockCount == 0) {

                                long now = timestampMs;

                                // knock on the Z axis
                                if (Float.compare(forceZ, forceZThreshold) > 0) {

                                    // X and Y forces must stay below threshold
                                    if (Float.compare(forceX, forceXYThreshold) < 0 && Float.compare(forceY, forceXYThreshold) < 0) {
                                        // lastKnockTime is updated after every accepted or
                                        // rejected Z spike. With a 300 ms minimum, spikes at 1000,
                                        // 1200 and 1400 ms give gaps of 200 each, so all after the
                                        // first are rejected.
                                        lastKnockGap = now - lastKnockTime;

                                        LogHelperLib.d(TAG, "KNOCK #" + (knockCount + 1) + " last time : " + lastKnockGap + (lastKnockGap < minKnockInterval ? " ... too quick!" : " OK!"));

                                        // reset knock-knock counter and do not accept a knock-knock
                                        // if last knock more than <some> ms ago
                                        if (lastKnockGap >= knockKnockMaxInterval && knockCount > 0) {
                                            LogHelperLib.d(TAG, "RESET knock-knock counter because last knock too late: " + lastKnockGap);
                                            knockCount = 0;

                                            saveReferenceForces();

                                            return;
                                        }

                                        // An accepted first knock vibrates briefly and starts the
                                        // state machine at step 1 with its time in
                                        // knockKnockTimes[0].
                                        if (lastKnockGap >= minKnockInterval) {
                                            knockCount++;

                                            recordKnockTime = timestampMs - knockWaitStart;

                                            vibrator.vibrate(100);

                                            knockKnockStepCounter = 1;
                                            sample = 0;
                                            knockKnockSamples[0] = sample;
                                            knockKnockTimes[0] = timestampMs;
                                            NotificationUtility.sendNotification(context, "!!! sample: " + sample + ", knockKnockStepCounter: " + knockKnockStepCounter + " DONE !!!" + String.format(Locale.getDefault(), " (Z: %.4f, X: %.4f, Y: %.4f)", forceZ, forceX, forceY), TAG, TocTocGestureAnalyzer.this.getClass(), false, false, true, true);
                                        }

                                        lastKnockTime = now;
                                    } else {
                                        if (Float.compare(forceZ, forceZThreshold) > 0) {
                                            LogHelperLib.d(TAG, "*** cannot KNOCK because forceX: " + forceX + ", forceY: " + forceY);
                                        }
                                    }
                                }
                            } else if (knockCount == 1) {
                                // Each step waits a minimum gap from the previous step's time
                                // before testing this sample. Example: knock at 0 ms, quiet at
                                // 200, second knock at 500, quiet at 700 raises the gesture at
                                // 700, the earliest possible time.
                                switch (knockKnockStepCounter) {
                                    case 1:
                                        if (timestampMs - knockKnockTimes[knockKnockStepCounter - 1] >= 200) {
                                            // Holds when all three differences are below 0.5,
                                            // meaning this sample barely moved from the previous
                                            // one.
                                            if (Math.abs(forceZ) > -0.5f && Math.abs(forceZ) < 0.5f && Math.abs(forceX) > -0.5f && Math.abs(forceX) < 0.5f && Math.abs(forceY) > -0.5f && Math.abs(forceY) < 0.5f) {
                                                knockKnockStepCounter++;
                                                knockKnockTimes[knockKnockStepCounter - 1] = timestampMs;
                                                knockKnockSamples[knockKnockStepCounter - 1] = sample;
                                                LogHelperLib.d(TAG, "!!! sample: " + sample + ", knockKnockStepCounter: " + knockKnockStepCounter + " DONE !!!");
                                            }
                                        }
                                        break;
                                    case 2:
                                        if (timestampMs - knockKnockTimes[knockKnockStepCounter - 1] >= 300) {
                                            // The second knock uses the same Z and X/Y thresholds
                                            // as the first.
                                            if (Float.compare(forceZ, forceZThreshold) > 0 && Float.compare(forceX, forceXYThreshold) < 0 && Float.compare(forceY, forceXYThreshold) < 0) {
                                                knockKnockStepCounter++;
                                                knockKnockTimes[knockKnockStepCounter - 1] = timestampMs;
                                                knockKnockSamples[knockKnockStepCounter - 1] = sample;
                                                NotificationUtility.sendNotification(context, "!!! sample: " + sample + ", knockKnockStepCounter: " + knockKnockStepCounter + " DONE !!!" + String.format(" (Z: %.4f, X: %.4f, Y: %.4f)", forceZ, forceX, forceY), TAG, TocTocGestureAnalyzer.this.getClass(), false, false, true, true);
                                            }
                                        }
                                        break;
                                    case 3:
                                        if (timestampMs - knockKnockTimes[knockKnockStepCounter - 1] >= 200) {
                                            if (Math.abs(forceZ) > -0.5f && Math.abs(forceZ) < 0.5f && Math.abs(forceX) > -0.5f && Math.abs(forceX) < 0.5f && Math.abs(forceY) > -0.5f && Math.abs(forceY) < 0.5f) {
                                                knockKnockStepCounter++;
                                                vibrator.vibrate(200);
                                                LogHelperLib.d(TAG, "!!! sample: " + sample + ", knockKnockStepCounter: " + knockKnockStepCounter + " DONE !!!");

                                                if (callback != null) {
                                                    callback.onKnockKnock();
                                                } else {
                                                    NotificationUtility.sendNotification(context, "NO listener for accelerometer !!!", TAG, TocTocGestureAnalyzer.this.getClass(), false, false, true, true);
                                                }
                                                LogHelperLib.d(TAG, "RAISE KNOCK-KNOCK !!!");
                                                // After a gesture, a new knockWaitDefault wait
                                                // starts, and isStatic is cleared so a full static
                                                // window must pass before the next first knock.
                                                knockWaitMs = knockWaitDefault;
                                                isStatic = false;
                                                knockCount = 0;
                                                knockWaitStart = timestampMs;
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }

                                // Checked on every sample while a knock is in progress, including
                                // the one that raised the gesture, against the time of the first
                                // knock.
                                if ((timestampMs - knockKnockTimes[0]) >= knockKnockMaxInterval) {
                                    LogHelperLib.d(TAG, "!!! RESET knockKnockStepCounter, max execution time (" + knockKnockMaxInterval + ") reached !!!");
                                    knockKnockStepCounter = 0;
                                    knockCount = 0;
                                }

                                sample++;
                            }

                            if (knockCount > 2) {
                                LogHelperLib.d(TAG, "RESET knock-knock counter because max knock reached: " + knockCount);
                                knockCount = 0;
                            }
                        }
                    }

                    // keep reference forces for next sample
                    saveReferenceForces();
                }

                // notify callback with the current forces
                callback.onAccelerationChanged(rawX, rawY, rawZ);
            } else {
                LogHelperLib.w(TAG, "this is not an accelerometer sensor event");
            }
        }

        /** Check if samples arrive too slowly during the sampling test */
        private boolean checkSamplePeriod() {
            // Outside the sampling test, ok starts true and nothing is measured.
            boolean ok = !sampling;

            // sampling test?
            if (sampling) {
                // The gap since the last saved reference, which is normally the previous sample; a
                // 40 ms gap is at or above minSamplePeriod and counts as slow.
                scanPeriod = timestampMs - referenceSampleTime;

                ok = scanPeriod < minSamplePeriod;
                if (!ok) {
                    slowSampleCounter++;
                    NotificationUtility.sendNotification(context, "TocTocTest Accelerometer sample too slow " + scanPeriod + " counter " +
                            slowSampleCounter, TAG, TocTocGestureAnalyzer.this.getClass(), false, false, true, true);
                }

                // when sample test is over evaluate adequacy
                if (checkEachSample <= stationaryCheckCount)
                    checkEachSample++;

                if (checkEachSample == stationaryCheckCount) {
                    // possible if fewer than stationaryCheckCount samples were too slow
                    boolean knockKnockIsPossible = slowSampleCounter < stationaryCheckCount;

                    NotificationUtility.sendNotification(context, "TocTocTest Can detect knock knock? " + knockKnockIsPossible + ", scan period: " + scanPeriod + " knockKnockIsPossible: " + slowSampleCounter, TAG, TocTocGestureAnalyzer.this.getClass(), false, false, true, true);
                    toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
                    // The callback is non-null here because onSensorChanged returns earlier when
                    // none is set.
                    callback.onKnockKnockTestEnd(knockKnockIsPossible);
                }
            }

            // true when not sampling, or when the period is fine and the test is over
            return ok && (!sampling || checkEachSample == stationaryCheckCount);
        }

        /** Save reference forces coordinates */
        private void saveReferenceForces() {
            // This also moves referenceSampleTime, so the next sample period is measured from this
            // sample.
            staticX = rawX;
            staticY = rawY;
            staticZ = rawZ;

            referenceSampleTime = timestampMs;
        }
    };

    /**
     * Registered by startListening for screen on and off broadcasts.
     */
    public class ScreenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                // nothing to refresh if not listening
                if (!listening) {
                    return;
                }

                // display off, refresh the listener after a short delay
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again because listening may have stopped during the delay.
                        if (!listening) {
                            return;
                        }
                        NotificationUtility.sendNotification(TocTocGestureAnalyzer.this.context, "Display OFF, refresh Accelerometer listeners", TAG, TocTocGestureAnalyzer.this.getClass(), false, false, true, true);
                        // Unregisters and registers the sensor again and re-acquires the wake
                        // lock.
                        refreshListener();
                    }
                }, refreshDelayMs);
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                // nothing to do when the display turns on
            }
        }
    }
}
