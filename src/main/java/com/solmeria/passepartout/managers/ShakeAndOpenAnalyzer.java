/*
 * Detects a shake gesture from the accelerometer and calls a listener when one happens.
 * startListening registers the sensor listener once, holds a partial wake lock for up to five
 * minutes and registers a screen on/off receiver. stopListening unregisters the sensor and
 * releases the lock, and dispose also removes the receiver. Each sample is reduced to its
 * magnitude in g. Strong peaks are counted, and when the count reaches three inside the time
 * window, fired is set and onShakeDetected is posted to the main thread. fired blocks further
 * counting until a delayed reset two seconds later, or until listening stops.
 */
package com.solmeria.passepartout.managers;

import android.annotation.TargetApi;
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
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.util.Log;

import com.solmeria.passepartout.utils.LogHelperLib;
import com.solmeria.passepartout.utils.NotificationUtility;

import java.util.List;

public class ShakeAndOpenAnalyzer {

	private static final String TAG = ShakeAndOpenAnalyzer.class.getName();
	
	private static ShakeAndOpenAnalyzer instance;
	
	/**
	 * Public flag shared by the sensor callback, the main-thread reset and stopListening; while it
	 * is true, every sample is dropped.
	 */
	public boolean fired;

    private Sensor accelerometer;
    private ShakeAndOpenAnalyzerListener listener;
    private List<Sensor> sensors;
    private SensorManager sensorManager;
    /**
     * Set once registerListener succeeds, which keeps startListening from registering twice; only
     * stopListening clears it.
     */
    private boolean registered;
    private boolean background;
    private final int refreshDelayMs = 1000;
    private BroadcastReceiver screenReceiver;
    
    private int shakeCount = 0;
    private long lastSampleTime;
    private Context context = null;
    /**
     * The number of peaks needed inside the window; detection fires when shakeCount equals it
     * exactly.
     */
    private int requiredShakes = 3;
    /**
     * A counted peak arriving more than this many milliseconds after the previous one restarts the
     * count.
     */
    private int shakeWindowMs = 2000;
    private Handler handler;
    
    private Vibrator vibrator;
    private ToneGenerator toneGenerator;
    
    private PowerManager.WakeLock wakeLock = null;
    
    private boolean listening=false;
    
    private Boolean supported;

	public ShakeAndOpenAnalyzer(@NonNull Context context) {

        // Bound to the main looper, so onShakeDetected and its delayed reset run on the main
        // thread whichever thread delivers sensor events.
        handler = new Handler(Looper.getMainLooper());
        
    	try {    	
			if (context == null) {
				LogHelperLib.e(TAG,"ILLEGAL ARGUMENT, context is NULL");
			}
			else {
		        this.context = context;
		        
		        sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
		        
		        if (vibrator == null)
		        	vibrator = (Vibrator) this.context.getSystemService(Context.VIBRATOR_SERVICE);
		        
		        if (toneGenerator == null)
		        	toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);

		    	if (wakeLock == null) {
					PowerManager powerManager = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);					
					// A partial wake lock keeps the CPU running while the screen is off.
					wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
				}		
			}    		
    	} 
    	catch (Exception e) {
    		LogHelperLib.e(TAG, "cannot start accelerometer manager: "+e.getMessage());
    	}
    }
    
    
    
	private boolean findAccelerometer() {
		
		boolean ret = false;
		
		if (sensors==null)
			sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
		    
		// With no accelerometer, a notification is sent each time this runs and false is returned.
		if (sensors==null || sensors.size()<=0) {
			
			NotificationUtility.sendNotification(context, "No sensors found, cannot use accelerometer", TAG, this.getClass(), false, false, true, true);
		}
		else {
			if (accelerometer == null)
				accelerometer = sensors.get(0);	
			
			if (accelerometer == null) {
				NotificationUtility.sendNotification(context, "Accelerometer Sensor is NULL, cannot start listening!", TAG, this.getClass(), false, false, true, true);
			}
			else {
				// found accelerometer
				ret = true;
			}
		}
    	
    	return ret;
    }
	
	public static ShakeAndOpenAnalyzer getInstance(@NonNull Context context) {
		if (instance == null) {
			instance = new ShakeAndOpenAnalyzer(context);
		}
		
		return instance;
	}
    
	public void dispose() {
		stopListening();
		try {
			if(screenReceiver!=null)
				context.unregisterReceiver(screenReceiver);
		} catch(Exception e ) {
			LogHelperLib.e(TAG, "cannot unregister listener: "+e.getMessage());
		}
	}
	
    public boolean isListening() {
    	return listening;
    }
    
    public boolean isSupported() {
    	
    	// Computed once and cached, with null meaning not yet checked. Support depends only on the
    	// sensor list being non-empty.
    	if (supported==null) {
    		supported = false;
            
            if (context!=null && sensorManager!=null) {
            	
            	findAccelerometer();
                
                if (sensors.size()>0) {
                	supported = true;
                }                 
            }
    	}
    	
    	if (!supported) {
    		LogHelperLib.e(TAG, "Accelerometer NOT supported");
    	}
    	
		return supported;
    }
    	
	public void refreshListener() {
        
    	stopListening();	
        
    	startListening();
	}

	public void setAccelerometerListener(ShakeAndOpenAnalyzerListener listener) {
 		this.listener = listener;
 	}
	
	public void setIsBackground(boolean bg) {
        this.background = bg;
        if (!bg) {
            stopListening();
        }
    }

    public void startListening() {

        // findAccelerometer runs even when already registered, but registration happens only once
        // until stopListening clears the flag.
        if (findAccelerometer()==true && !registered) {
        	registered = sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        }
            
        if (!listening && registered) {
            if (sensorManager!=null) {

            	// Acquired with a five-minute timeout, so the lock ends on its own if
            	// stopListening is never called.
            	if (wakeLock!=null && !wakeLock.isHeld())
					wakeLock.acquire(5*60*1000L /*5 minutes*/);

                LogHelperLib.i(TAG, "Registered accelerometer");
            }
            else {
            	LogHelperLib.e(TAG, "ILLEGAL ARGUMENT: sensorManager is NULL");
            }
            
            // The screen receiver is registered at most once per instance, and stopListening
            // leaves it in place.
            if (null == screenReceiver) {
            	IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            	filter.addAction(Intent.ACTION_SCREEN_OFF);
            	screenReceiver = new ShakeAndOpenAnalyzer.ScreenReceiver();
            	context.registerReceiver(screenReceiver, filter);
            }

            listening = true;
            fired = false;
        }
    }
    
    public synchronized void startListening(ShakeAndOpenAnalyzerListener listener) {
    	
    	if (this.isListening())  {
			LogHelperLib.e(TAG, "ILLEGAL STATE: TocTocGestureAnalyzer already listening. skipping...");
		}
		else {
			this.setAccelerometerListener(listener);
			this.startListening();
		}
    }

    public void stopListening() {
        try {	
        	
            if ((null != sensorManager) && (null != sensorListener) && (listening)) {
            	
                sensorManager.unregisterListener(sensorListener);
                registered = false;
                
                LogHelperLib.i(TAG, "Unregistered accelerometer");
            }
            
            if (wakeLock!=null && wakeLock.isHeld()) {

            	wakeLock.release();    
            }
        } 
        catch (Exception e) {
            LogHelperLib.e(TAG, "error stop listening", e);
        }
        finally {
        	
        	listening=false;
            fired = false;
        }
    }

    
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void onShakeDetected() {

		Log.i(TAG,"detected Shake and open movement: opening nearest solmeria");

		// Vibration pattern: wait 0 ms, vibrate 100 ms, pause 100 ms, vibrate 100 ms; -1 means no
		// repeat. This three-argument vibrate needs API 21, which the TargetApi annotation marks.
		long[] pattern = {0, 100, 100, 100};
		vibrator.vibrate(pattern, -1, null);

        if (this.listener != null) {
            this.listener.onShake();
        }

        // Re-arms detection two seconds after the shake with a short buzz; shakeCount is not reset
        // here.
        handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				vibrator.vibrate(100);

				fired = false;
				Log.i(TAG,"Shake and open resetted");
			}
		}, 2000);
	}

    private SensorEventListener sensorListener =
            new SensorEventListener() {
                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                }

                @Override
                public void onSensorChanged(SensorEvent event) {

                	if (fired)
                		return;
                	
                    // Values arrive in m/s². Dividing by standard gravity gives g, so a phone at
                    // rest measures about 1.
                    float x = event.values[0];
                    float y = event.values[1];
                    float z = event.values[2];

                    // Convert to G-force
                    x = x / SensorManager.GRAVITY_EARTH;
                    y = y / SensorManager.GRAVITY_EARTH;
                    z = z / SensorManager.GRAVITY_EARTH;

                    float val = x + y + z;
                    // Magnitude of the acceleration vector. For example, x=2, y=1, z=1 gives
                    // sqrt(6) ≈ 2.45 g, which is above the 2.3 g threshold.
                    float force = (float) Math.sqrt(x * x + y * y + z * z);

                    if (force > 2.3f) {
						// check for timeout
						long millis = event.timestamp / 1000000L;
						// Event timestamps are in nanoseconds and are converted to milliseconds
						// just above. A peak more than 2000 ms after the last counted one first
						// resets the count, then is itself counted.
						if ((lastSampleTime + shakeWindowMs) < millis) {
							shakeCount = 0;
							Log.d(TAG, "    resetted samples");
						}

						// debouncing mechanism
						// max 2 samples x second
						int debounceTime = 500;
						// Peaks within 500 ms of the last counted one are dropped without updating
						// the time. For example, peaks at 0, 300, 600 and 1200 ms are counted at
						// 0, 600 and 1200, and the third one fires.
						if ((lastSampleTime + debounceTime) > millis) {
							return;
						}

						// store
						Log.d(TAG,"force: " + force + " val: " + val + " x:" + x + " y: " + y + " z: " + z + " count: "+shakeCount);
						lastSampleTime = millis;
						shakeCount++;

						// The check is equality, not greater-or-equal. After a shake the count
						// stays at 3, so later peaks within the window push it past 3, and another
						// shake needs a gap longer than 2000 ms to reset the count.
						if (requiredShakes == shakeCount) {
							fired = true;
						    handler.post(new Runnable() {
								@Override
								public void run() {
									onShakeDetected();
								}
							});
						}
					}
                }
    };

    public class ScreenReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            	if (!listening)
            		return;

            	// re-register the sensor listener shortly after the screen turns off
                new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (!listening)
							return;
		                // refresh sensor listener
				        NotificationUtility.sendNotification(ShakeAndOpenAnalyzer.this.context, "Display OFF, refresh Accelerometer listeners", TAG, ShakeAndOpenAnalyzer.this.getClass(), false, false, true, true);
						// Stopping then starting unregisters and re-registers the sensor, releases
						// and re-acquires the wake lock, and clears fired.
						refreshListener();						
					}
				}, refreshDelayMs);	            	
            }
            else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            }
        }
    }

    public interface ShakeAndOpenAnalyzerListener {

    	public void onShake();
    }
}
