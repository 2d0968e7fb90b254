package host;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.List;

/**
 * Host stand-in for the phone's sensors, on top of Robolectric's ShadowSensorManager (which lists
 * none): a gyroscope, whose readings (a slow turn, from the clock) go to each listener registered
 * for it, on the main thread at the sampling period asked for (20 ms at least), until it is
 * unregistered.
 */
@Implements(SensorManager.class)
public class ShadowPhoneSensors extends ShadowSensorManager {

    @Implementation
    @Override
    public List<Sensor> getSensorList(int type) {
        if (super.getSensorList(Sensor.TYPE_ALL).isEmpty()) {
            addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        }
        return super.getSensorList(type);
    }

    @Implementation
    @Override
    protected boolean registerListener(final SensorEventListener listener, final Sensor sensor, final int periodUs,
                                       int maxReportLatencyUs) {
        final Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() {
            @Override
            public void run() {
                if (hasListener(listener, sensor)) {
                    double t = SystemClock.elapsedRealtime() / 1000.0;
                    listener.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(sensor)
                            .setValues(new float[] {(float) Math.sin(t), (float) Math.cos(t), 0})
                            .setTimestamp(SystemClock.elapsedRealtimeNanos()).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH)
                            .build());
                    // Readings never come faster than every 20 ms, even if a shorter period was
                    // asked for; real sensors may deliver faster than the period requested.
                    main.postDelayed(this, Math.max(20, periodUs / 1000));
                }
            }
        });
        return super.registerListener(listener, sensor, periodUs, maxReportLatencyUs);
    }
}
