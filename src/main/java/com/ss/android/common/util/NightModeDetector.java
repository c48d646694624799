/*
 * Turns accelerometer readings into night-mode toggle requests. start() registers for events and
 * stop() unregisters. In between, onSensorChanged filters each reading first by its magnitude and
 * then by the time since the last accepted shake. The time of the last accepted shake is the only
 * state kept between events.
 */
package com.ss.android.common.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Lets the user switch night mode by shaking the device: between start() and stop() the
 * accelerometer is watched, and a shake (at most one per second) asks the listener to toggle.
 */
public class NightModeDetector implements SensorEventListener {
    public interface Listener {
        void toggleNightMode();
    }

    /**
     * About 24.5 m/s². The magnitude includes gravity, so a device at rest reads about 9.8 and
     * stays well below it.
     */
    static final float SHAKE_ACCELERATION = 2.5f * SensorManager.GRAVITY_EARTH;
    static final long MIN_INTERVAL_MS = 1000;

    private final SensorManager sensorManager;
    private final Listener listener;
    /**
     * Starts at 0, so the first strong reading always passes the one-second check.
     */
    private long lastShake;

    public NightModeDetector(Context context, Listener listener) {
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.listener = listener;
    }

    public void start() {
        Sensor sensor = sensorManager != null ? sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) : null;
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void stop() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        // Uses the length of the whole acceleration vector, so the direction of the shake does not
        // matter.
        if (Math.sqrt(x * x + y * y + z * z) < SHAKE_ACCELERATION) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now - lastShake >= MIN_INTERVAL_MS) {
            lastShake = now;
            if (listener != null) {
                listener.toggleNightMode();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
