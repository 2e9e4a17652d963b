package com.solmeria.solmeria.utilities;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class ActivityRecognitionIntentService extends IntentService {
    private static final String TAG = ActivityRecognitionIntentService.class.getSimpleName();

    /**
     * Services are created on the main thread, so Runnables posted here run there and not on the
     * IntentService worker.
     */
    private Handler handler = new Handler();
    /**
     * Kept as a field, so an activity type not matched in the switch keeps the previous intent's
     * label, or null on the first intent.
     */
    private String detectedType;

    public ActivityRecognitionIntentService() {
        super("ActivityRecognitionIntentService");
    }

    public ActivityRecognitionIntentService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Toast.makeText(this.getBaseContext(), "on activity recognition intent", Toast.LENGTH_SHORT).show();

        // Intents that carry no recognition result are ignored.
        if (ActivityRecognitionResult.hasResult(intent)) {
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            DetectedActivity mostProbableActivity = result.getMostProbableActivity();

            // Get the confidence % (probability)
            final int confidence = mostProbableActivity.getConfidence();

            // Get the type. Type should be the highest included
            // which can be: DetectedActivity.UNKNOWN, DetectedActivity.TILTING,
            // DetectedActivity.ON_FOOT, DetectedActivity.WALKING,
            // DetectedActivity.RUNNING, DetectedActivity.IN_VEHICLE,
            // DetectedActivity.ON_BICYCLE

            switch(mostProbableActivity.getType()) {
                case DetectedActivity.IN_VEHICLE:
                    detectedType = "in vehicle";
                    break;
                case DetectedActivity.ON_BICYCLE:
                    detectedType = "on bicycle";
                    break;
                case DetectedActivity.ON_FOOT:
                    detectedType = "on foot";
                    break;
                case DetectedActivity.STILL:
                    detectedType = "still";
                    break;
                case DetectedActivity.UNKNOWN:
                    detectedType = "unknown";
                    break;
                case DetectedActivity.TILTING:
                    detectedType = "tiling";
                    break;
            }

            // The label is captured now, so the Runnable shows it with this confidence 100 ms later.
            final String type = detectedType;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), "confidence: "+confidence+", type: "+type, Toast.LENGTH_SHORT).show();
                }
            }, 100);
            LogHelperApp.d(TAG, "confidence: "+confidence+", type: "+detectedType);
        }

    }
}
