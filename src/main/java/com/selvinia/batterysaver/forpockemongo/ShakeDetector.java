/*
 * Recognizes a shake from sensor readings as a quick run of sharp jolts and reports it to a
 * ShakeListener. setListener must be called before events arrive, since it supplies both the
 * listener and the context used to read the minimum shake duration.
 */
package com.selvinia.batterysaver.forpockemongo;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import com.selvinia.batterysaver.common.SharedPrefs;

public class ShakeDetector implements SensorEventListener {

    private long shakeStartTime = 0;
    private int shakeCount = 0;
    private float lastX = 0f, lastY = 0f, lastZ = 0;

    private ShakeListener listener;

    private long lastEventTime;

    private Context context;

    private void resetShake(){
        shakeStartTime = 0;
        shakeCount = 0;
        lastEventTime = 0;
        lastX = 0f;
        lastY = 0f;
        lastZ = 0;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        float x = sensorEvent.values[0];
        float y = sensorEvent.values[1];
        float z = sensorEvent.values[2];
        float threshold = 20;

        // Compares the sum of the three axes with the last counted reading; after a reset, the
        // reference is zero.
        float delta = x + y + z - lastX - lastY - lastZ;

        if (Math.abs(delta) > threshold)
        {

            long currentTime = System.currentTimeMillis();
            if (shakeStartTime == 0)
            {
                shakeStartTime = currentTime;
                lastEventTime = currentTime;
            }

            long diffTime = currentTime - lastEventTime;
            // Each jolt must follow the previous one within 200 ms. A longer gap clears all state,
            // and the jolt that found the gap does not start a new run.
            if (diffTime < 200)
            {
                lastEventTime = currentTime;
                shakeCount++;

                lastX = x;
                lastY = y;
                lastZ = z;
                if (shakeCount >= 5)
                {
                    long shakingTime = currentTime - shakeStartTime;
                    long shakeDuration = SharedPrefs.getShakeLockDuration(context);
                    // Example: jolts at 0, 150, 300, 450 and 600 ms reach a count of 5 at 600 ms.
                    // With a stored duration of 500 the shake fires; with 1000, more jolts are
                    // needed until the run lasts past 1000 ms. A run that reaches 3000 ms never
                    // fires.
                    if (shakingTime > shakeDuration && shakingTime < 3000) {
                        listener.onShakeDetected();
                        resetShake();
                    }
                }
            }
            else
                resetShake();
        }
    }

    public void setListener(ShakeListener listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    public interface ShakeListener {
        void onShakeDetected();
    }
}
