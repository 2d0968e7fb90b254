/*
 * Exposes the device's sensors to the remote side by numbering them 1..n in the order returned by
 * SensorManager. It applies batch and activate commands for those numbers and sends readings back
 * through the session. Per-sensor rates are kept in sensorStates: a batch command stores them, and
 * a later activate command registers the shared listener with them. Readings go through
 * dispatchSensorEvent, which drops some sensor types and all events while there is no session.
 */
package com.galtenor.yungame.weiduan.model;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import com.galtenor.yungame.weiduan.beans.game.DisplaySize;
import com.galtenor.yungame.weiduan.flags.GlobalFlags;
import com.galtenor.yungame.weiduan.presenter.GamePresenter;

import java.util.HashMap;
import java.util.List;

/**
 * 云端SensorManager代理类
 */
public class SensorModel {
    private static final boolean DEBUG = GlobalFlags.enabled;

    private final GamePresenter presenter;

    private final SensorManager sensorManager;
    /**
     * Position i in this list is handle i + 1, both in sensorStates and in the handle sent with
     * each event.
     */
    private final List<Sensor> sensors;

    /** 传感器监听状态，客户端传递，表示微端应用层Sensor监听状态 */
    private final HashMap<Integer, DisplaySize> sensorStates = new HashMap<>();

    /**
     * One state is created per sensor under its 1-based handle, so handles without a state are
     * rejected by the checks in handleSensorOp.
     */
    public SensorModel(GamePresenter presenter) {
        this.presenter = presenter;
        this.sensorManager = (SensorManager)presenter.getContext().getSystemService(Context.SENSOR_SERVICE);
        this.sensors = this.sensorManager.getSensorList(Sensor.TYPE_ALL);

        if (this.sensors != null) {
            for (int i = 0; i < this.sensors.size(); i++) {
                sensorStates.put(i + 1, new DisplaySize(sensors.get(i),
                        false, 0, 0));
            }
        }
    }

    /** 传感器事件监听器 */
    private final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (GlobalFlags.enabled)
                Log.i("YunSensor", "onSensorChanged:" + event.toString() +
                        ", sensor:" + event.sensor.toString());

            dispatchSensorEvent(event);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            Log.i("YunSensor", "onAccuracyChanged to " + accuracy + " on sensor:" + sensor.toString());
        }
    };

    /** 找到云端Sensor管理器返回的传感器句柄 */
    private int findSensorHandle(Sensor sensor) {
        // Sensors are matched by reference. A sensor not in the list gets -1, and that value is
        // still sent as the handle.
        if (this.sensors != null) {
            for (int i = 0; i < this.sensors.size(); i++) {
                if (this.sensors.get(i) == sensor)
                    return i + 1;
            }
        }

        return -1;
    }

    /**
     * 处理SensorManager返回的Sensor事件，并回传客户端
     * @param sensorEvent 事件包含的实际数据
     */
    private void dispatchSensorEvent(SensorEvent sensorEvent) {
        // Events that arrive while there is no session are dropped.
        if (presenter.getStreamController().getSession() == null)
            return;

        // Accelerometer and device orientation (type 27) events are not forwarded.
        if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
            return;
        if (sensorEvent.sensor.getType() == 27)
            return;

        // The values array is passed as it was received from the event.
        presenter.getStreamController().getSession().sendSensorEvent(findSensorHandle(sensorEvent.sensor), sensorEvent.sensor.getType(),
                sensorEvent.accuracy, sensorEvent.timestamp, sensorEvent.values);
    }

    /**
     * 返回当前微端SensorManager支持的传感器列表
     */
    public List<Sensor> getSensors() {
        return this.sensors;
    }

    /**
     * 传感器控制相关
     * @param subOp 具体操作：1为激活传感器，2为批量传输
     * @param handle 传感器句柄，用于唯一确定特定传感器
     * @param samplingPeriodNs 定义按纳秒为单位提取样本的速率；激活操作时为是否启用
     * @param maxReportLatencyNs 用于定义在通过onSensorChanged()返回事件之前，一批已生成的传感器事件最长可延迟多少纳秒
     */
    public void handleSensorOp(int subOp, int handle, int samplingPeriodNs, int maxReportLatencyNs) {
        switch (subOp) {
            case 2: {
                if (DEBUG)
                    Log.i("YunSensor", "batchSensor(handle=" + handle + ", sampling_period_ns=" +
                            samplingPeriodNs + ", max_report_latency_ns=" + maxReportLatencyNs);

                // Batch only stores the rates and does not re-register. For example, 20,000,000 ns
                // and 100,000,000 ns are stored as 20000 µs and 100000 µs, which take effect at
                // the next activate.
                DisplaySize s = sensorStates.get(handle);
                // A handle must be between 1 and the sensor count, so 0, negative numbers and
                // numbers beyond the list are logged and ignored.
                if (handle <= 0 || handle > sensors.size() || s == null)
                    Log.w("lbclda:YunSensor", "invalid sensor handle:" + handle);
                else {
                    // Note: sensorState.width is sampling period, .height is max report latency (microseconds).
                    s.width = samplingPeriodNs / 1000;
                    s.height = maxReportLatencyNs / 1000;
                }
                break;
            }
            case 1: {
                if (DEBUG)
                    Log.i("YunSensor", "activateSensor(handle=" + handle + ", enabled=" + samplingPeriodNs + ")");

                DisplaySize s = sensorStates.get(handle);
                if (handle <= 0 || handle > sensors.size() || s == null)
                    Log.w("lbclda:YunSensor", "invalid sensor handle:" + handle);
                else {
                    Sensor sensor = sensors.get(handle - 1);
                    // For activate, samplingPeriodNs acts as an enable flag: any non-zero value
                    // registers the listener using the stored rates, and 0 unregisters it for this
                    // sensor only.
                    if (samplingPeriodNs != 0)
                        sensorManager.registerListener(sensorListener, sensor, s.width, s.height);
                    else
                        sensorManager.unregisterListener(sensorListener, sensor);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Unregisters the listener from every sensor at once. The stored rates are kept, so a later
     * activate uses them again.
     */
    public void stopListening() {
        sensorManager.unregisterListener(sensorListener);
    }
}
