/*
 * Bound service that holds one GATT client to a door controller. A bound activity calls initialize
 * and then connect with a device address; every outcome reaches it only as a broadcast sent from
 * mGattCallback. After a connection, services are discovered, and the first service with both a
 * writable and a notifying characteristic supplies the write target and gets notifications
 * switched on. WriteByteValue then sends bytes, and each notification is broadcast as a string
 * extra. close drops the client and the chosen characteristic, and connect calls it first, so at
 * most one client is held.
 */
package com.zallelio.aQrRock;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.UUID;

/* Program name: BluetoothLeService.java
 * 功能:蓝牙BLE服务，连接门禁、写开门指令、把门禁应答广播给OpenDoorActivity
 */
@SuppressLint("MissingPermission")	//蓝牙权限由OpenDoorActivity检查
public class BluetoothLeService extends Service {
	//客户端特征配置描述符（蓝牙联盟标准UUID 0x2902），用来打开通知
	private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;
	private BluetoothGattCharacteristic mWriteCharacteristic;	//写开门指令的特征

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// Any non-success status is sent as this single error action, whatever newState is, so
			// receivers get no separate disconnect action in that case.
			if (status != BluetoothGatt.GATT_SUCCESS) {	//连接失败
				broadcastUpdate("Gatt_Status_Error_REST");
			} else if (newState == BluetoothProfile.STATE_CONNECTED) {
				broadcastUpdate("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
				// Discovery starts only after a successful connect; onServicesDiscovered then
				// chooses the characteristics.
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				broadcastUpdate("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// On failed discovery nothing is broadcast, and mWriteCharacteristic stays null
			// because connect cleared it through close.
			if (status != BluetoothGatt.GATT_SUCCESS) {
				return;
			}
			//代码中没有UUID：按属性找同一服务中的写特征和通知特征
			for (BluetoothGattService gattService : gatt.getServices()) {
				BluetoothGattCharacteristic writeChar = null;
				BluetoothGattCharacteristic notifyChar = null;
				for (BluetoothGattCharacteristic characteristic : gattService.getCharacteristics()) {
					int properties = characteristic.getProperties();
					// One characteristic with both write and notify properties can fill both
					// roles; within a service only the first match of each kind is kept.
					if ((writeChar == null) && ((properties & (BluetoothGattCharacteristic.PROPERTY_WRITE
							| BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0)) {
						writeChar = characteristic;
					}
					if ((notifyChar == null) && ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)) {
						notifyChar = characteristic;
					}
				}
				// A service lacking either kind is skipped. If no service has both, WriteByteValue
				// does nothing, yet the discovered action below is still sent.
				if ((writeChar != null) && (notifyChar != null)) {
					mWriteCharacteristic = writeChar;	//写开门指令
					//打开门禁应答特征的通知
					gatt.setCharacteristicNotification(notifyChar, true);
					BluetoothGattDescriptor descriptor = notifyChar.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
					// Without the configuration descriptor only the local notification flag is
					// set.
					if (descriptor != null) {
						descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
						gatt.writeDescriptor(descriptor);
					}
					break;
				}
			}
			broadcastUpdate("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			broadcastData(characteristic.getValue());
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
			broadcastData(value);	//API 33起的回调，直接带值
		}
	};

	private void broadcastUpdate(final String action) {
		final Intent intent = new Intent(action);
		sendBroadcast(intent);
	}

	//门禁应答：字节按默认字符集转成字符串，OpenDoorActivity用getBytes()取回
	private void broadcastData(byte[] value) {
		final Intent intent = new Intent("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
		if (value != null) {
			intent.putExtra("com.example.bluetooth.le.EXTRA_DATA", new String(value));
		}
		sendBroadcast(intent);
	}

	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	private final IBinder mBinder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * 初始化蓝牙适配器
	 * @return 成功返回true
	 */
	public boolean initialize() {
		// The manager is fetched once and then reused, while the adapter is read again on every
		// call; false means either no Bluetooth service or no adapter.
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				return false;
			}
		}
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		return mBluetoothAdapter != null;
	}

	/**
	 * 连接门禁GATT服务，结果由mGattCallback广播
	 */
	public boolean connect(final String address) {
		if ((mBluetoothAdapter == null) || (address == null)) {
			return false;
		}
		// Closing first drops any earlier client and clears the write characteristic, so writes do
		// nothing until the new connection's discovery picks one.
		close();
		final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
		// True means only that a connection attempt started; success or failure arrives later as
		// broadcasts.
		return true;
	}

	/**
	 * 写开门指令
	 */
	public void WriteByteValue(byte[] value) {
		// Writes made before discovery has found a write characteristic are dropped without
		// notice.
		if ((mBluetoothGatt == null) || (mWriteCharacteristic == null)) {
			return;
		}
		mWriteCharacteristic.setValue(value);
		mBluetoothGatt.writeCharacteristic(mWriteCharacteristic);
	}

	/**
	 * 关闭GATT客户端
	 */
	public void close() {
		if (mBluetoothGatt == null) {
			return;
		}
		mBluetoothGatt.close();
		mBluetoothGatt = null;
		mWriteCharacteristic = null;
	}
}
