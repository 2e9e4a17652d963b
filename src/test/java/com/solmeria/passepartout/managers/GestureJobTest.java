package com.solmeria.passepartout.managers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.util.Random;

/**
 * J23: the hands-free gestures. The analyzers listen to the phone's accelerometer as the app starts
 * them (in background, with the callback that opens the lock); the samples reach them as sensor
 * events, one every 20 ms: a knock-knock or a shake is recognised, random motion is not.
 */
@RunWith(RobolectricTestRunner.class)
public class GestureJobTest {

    private static final float G = SensorManager.GRAVITY_EARTH;
    private Context context;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private long timeMs;
    private int knocks;
    private int shakes;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(accelerometer);
        // the analyzers are the app's singletons: a fresh app each test
        for (Class<?> type : new Class<?>[]{TocTocGestureAnalyzer.class, ShakeAndOpenAnalyzer.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** One accelerometer sample, 20 ms after the last one. */
    private void sample(float x, float y, float z) {
        timeMs += 20;
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{x, y, z}).setTimestamp(timeMs * 1000000L).build());
    }

    /** The phone held still, face up, until the given time. */
    private void still(long untilMs) {
        while (timeMs < untilMs) {
            sample(0, 0, G);
        }
    }

    private void randomMotion(long untilMs, float amplitude) {
        Random random = new Random(7);
        while (timeMs < untilMs) {
            sample(amplitude * (random.nextFloat() - 0.5f), amplitude * (random.nextFloat() - 0.5f), G + amplitude * (random.nextFloat() - 0.5f));
        }
    }

    private void listenForKnocks() {
        TocTocGestureAnalyzer analyzer = TocTocGestureAnalyzer.getInstance(context);
        analyzer.setIsBackground(true); // as SCKApplication does when the app goes to background
        analyzer.startListening(new TocTocGestureCallback() {
            @Override
            public void onKnockKnock() {
                knocks++;
            }

            @Override
            public void onAccelerationChanged(float x, float y, float z) {
            }

            @Override
            public void onKnockKnockTestEnd(boolean completed) {
            }
        });
    }

    private void listenForShakes() {
        ShakeAndOpenAnalyzer.getInstance(context).startListening(() -> shakes++);
    }

    @Test
    public void aKnockKnockOnTheStillPhoneIsRecognised() {
        listenForKnocks();
        still(2000);
        sample(0, 0, G + 8); // first knock
        still(2500);
        sample(0, 0, G + 8); // second knock
        still(4000);

        assertEquals(1, knocks);
    }

    @Test
    public void randomMotionIsNoKnockKnock() {
        listenForKnocks();
        randomMotion(6000, 20f);

        assertEquals(0, knocks);
    }

    @Test
    public void threeShakesOpenAndRandomMotionDoesNot() {
        listenForShakes();
        randomMotion(3000, 12f); // below 2.3 g
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shakes);

        for (int peak = 0; peak < 3; peak++) {
            sample(2 * G, 2 * G, 2 * G);
            still(timeMs + 600);
        }
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, shakes);
    }
}
