/*
 * Turns gyroscope rates into aim deltas for native game code. update registers or unregisters the
 * listener according to the allowed flag, the selected mode and a sensitivity percent. Each sensor
 * event checks the native touch context and aim state, then remaps axes to the display rotation.
 * It then turns the rate over the elapsed interval into clamped degree deltas. lastSample is
 * zeroed whenever input stops counting, so the next event only restarts timing.
 */
package org.brinovik.port;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.Surface;
import android.view.View;

final class GyroInput implements SensorEventListener {
    private static final float SENSITIVITY = 3.1f;
    /**
     * The dead zone is in degrees per second and is subtracted from the rate's magnitude.
     */
    private static final float DEADZONE = 0.4f;
    /**
     * Caps the output of one event at 25 degrees.
     */
    private static final float DEGREES = 25f;

    private final View view;
    private final SensorManager sensors;
    private final Sensor gyro;
    private boolean listening;
    private int mode;
    /**
     * -1 matches no Surface rotation, so the first event only records the rotation and restarts
     * timing.
     */
    private int rotation = -1;
    private long lastSample;
    private float gain = 1f;

    GyroInput(View view) {
        this.view = view;
        sensors = (SensorManager)
                view.getContext().getSystemService(Context.SENSOR_SERVICE);
        gyro = sensors == null ? null : sensors.getDefaultSensor(
                Sensor.TYPE_GYROSCOPE);
    }

    boolean available() {
        return gyro != null;
    }

    void update(boolean allowed, int selectedMode, int percent) {
        // A mode change zeroes the timestamp so an interval spanning the old mode is not
        // integrated.
        if (mode != selectedMode) lastSample = 0;
        mode = selectedMode;
        gain = percent / 100f;
        boolean want = available() && allowed && mode != 0;
        if (want && !listening) {
            lastSample = 0;
            // registerListener returns false on failure; listening then stays false and a later
            // update tries again.
            listening = sensors.registerListener(this, gyro,
                    SensorManager.SENSOR_DELAY_GAME);
        } else if (!want && listening) {
            sensors.unregisterListener(this);
            listening = false;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (!listening) return;
        long activeContext = GameActivity.nativeTouchContext();
        Display display = view.getDisplay();
        int current = display == null
                ? Surface.ROTATION_0 : display.getRotation();
        // Only a touch context whose low two bits equal MODE_WORLD lets gyro aim through. Any other
        // context, a mode not enabled for the aim state, or a rotation change drops the event and
        // restarts timing.
        if ((activeContext & 3L) != GameControls.MODE_WORLD
                || !enabled(mode, GameActivity.nativeAimState())
                || rotation != current) {
            rotation = current;
            lastSample = 0;
            return;
        }

        long previous = lastSample;
        lastSample = event.timestamp;
        float seconds = (event.timestamp - previous) * 1e-9f;
        // The first sample after a reset, a non-positive interval, or a gap over 0.1 s gives no
        // movement, which avoids a jump after pauses.
        if (previous == 0 || seconds <= 0 || seconds > 0.1f) return;

        // Remap the sensor axes to the current display rotation.
        float phi = event.values[0], theta = event.values[1];
        if (rotation == Surface.ROTATION_90) {
            phi = event.values[1];
            theta = -event.values[0];
        } else if (rotation == Surface.ROTATION_180) {
            phi = -event.values[0];
            theta = -event.values[1];
        } else if (rotation == Surface.ROTATION_270) {
            phi = -event.values[1];
            theta = event.values[0];
        }
        float scale = gain * SENSITIVITY;
        GameActivity.nativeGyro(delta(theta, seconds) * scale,
                delta(phi, seconds) * scale, activeContext);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Mode 4 is enabled regardless of aim state. Otherwise the mode is a bit mask tested against
     * aimState: mode 2 with aimState 3 is enabled, but with aimState 1 it is not.
     */
    static boolean enabled(int selected, int aimState) {
        return selected == 4 || (selected & aimState) != 0;
    }

    /**
     * Example: 1 rad/s is about 57.3 deg/s. Minus the 0.4 dead zone that is 56.9, and times 0.016
     * s it gives about 0.91 degrees, with the sign kept. A NaN or infinite rate gives 0.
     */
    static float delta(float radians, float seconds) {
        if (!Float.isFinite(radians)) return 0;
        float degrees = (float) Math.toDegrees(radians);
        float value = Math.min(DEGREES,
                Math.max(0, Math.abs(degrees) - DEADZONE) * seconds);
        return Math.copySign(value, degrees);
    }
}
