/*
 * Turns accelerometer readings into shake callbacks. start registers this listener for the default
 * accelerometer at game rate; stop unregisters it and does nothing unless start found a sensor
 * manager. Each event is checked at most once per 70 ms of sensor time. A shake is reported when
 * the summed axis change per millisecond, scaled by 10000, reaches 3000.
 */
package com.zallelio.aQrRock;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/* Program name: ShakeListener.java
 * 功能:摇一摇监听，加速度变化够快时回调onShake()
 */
public class ShakeListener implements SensorEventListener {
	private static final int SPEED_THRESHOLD = 3000;	//速度阈值，摇动速度超过它算一次摇动
	private static final int UPDATE_INTERVAL_TIME = 70;	//两次检测的最短时间间隔（毫秒）

	private SensorManager sensorManager;
	private Sensor sensor;
	private OnShakeListener onShakeListener;
	private Context mContext;
	//上一次的加速度和时间（时间取自传感器事件的timestamp，毫秒）
	private float lastX;
	private float lastY;
	private float lastZ;
	private long lastUpdateTime;

	public ShakeListener(Context c) {
		mContext = c;
	}

	//开始监听加速度传感器
	public void start() {
		sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
		if (sensorManager != null) {
			sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		}
		if (sensor != null) {
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	//停止监听
	public void stop() {
		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
		}
	}

	public void setOnShakeListener(OnShakeListener listener) {
		onShakeListener = listener;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		long currentUpdateTime = event.timestamp / 1000000;	//纳秒转毫秒
		long timeInterval = currentUpdateTime - lastUpdateTime;
		// Events closer than the interval are dropped without updating the stored values, so the
		// next kept event measures the change across the whole gap.
		if (timeInterval < UPDATE_INTERVAL_TIME) {
			return;
		}
		lastUpdateTime = currentUpdateTime;

		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		float deltaX = x - lastX;
		float deltaY = y - lastY;
		float deltaZ = z - lastZ;
		lastX = x;
		lastY = y;
		lastZ = z;

		// Example: a summed change of 28 over 70 ms gives 28 / 70 * 10000 = 4000, a shake, while 6
		// over 100 ms gives 600. Changes of opposite sign on different axes cancel out in the sum.
		double speed = Math.abs(deltaX + deltaY + deltaZ) / timeInterval * 10000;
		if ((speed >= SPEED_THRESHOLD) && (onShakeListener != null)) {
			onShakeListener.onShake();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	//摇动回调接口
	public interface OnShakeListener {
		void onShake();
	}
}
