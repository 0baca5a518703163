/*
 * Drives OpenDoorActivity under Robolectric with a shadowed Bluetooth stack. setUp grants the scan
 * and connect permissions, enables the adapter, binds BluetoothLeService and seeds globaldata with
 * a card number, QR type and signal threshold. Each test opens the screen, plants advertisements
 * through door and triggers a scan by button, list or shake. It then plays the door's part:
 * doorConnects offers a writable and a notifying characteristic and reports the connection, and
 * doorReplies pushes a notification back. The helpers idle the main looper after each step so that
 * posted work runs before the asserts.
 */
package com.zallelio.aQrRock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Base64;
import android.widget.ImageView;

import com.zallelio.util.QRCodeUtil;
import com.zallelio.xmldata.globaldata;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** OpenDoorActivity's door QR code and Bluetooth door opening, Robolectric's shadows standing for the door. */
@RunWith(RobolectricTestRunner.class)
public class OpenDoorActivityTest {
	/**
	 * Exact bytes the activity must write to the door with the card number set to 123456 in setUp;
	 * the button, shake and list tests compare the first write against them.
	 */
	private static final byte[] OPEN_123456 = {0x1A, 0x4B, 0x31, 0x39, 0x44, 0x08, 0, 0, 0, 0, 0, 0x01, (byte) 0xE2, 0x40, (byte) 0xB6};
	private Application app;
	private BluetoothAdapter adapter;
	/**
	 * Notifying characteristic made by doorConnects; doorReplies sends through it, so doorConnects
	 * must run first for each connection.
	 */
	private BluetoothGattCharacteristic reply;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		adapter = app.getSystemService(BluetoothManager.class).getAdapter();
		shadowOf(adapter).setEnabled(true);
		// The service is created directly and its binder is registered, so a bind to
		// BluetoothLeService from the activity gets this instance's binder.
		BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
				service.onBind(null));
		// Registers a 500 ms duration for the raw awe sound, so a player preparing that resource
		// finds media info in ShadowMediaPlayer.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.awe),
				new ShadowMediaPlayer.MediaInfo(500, 0));
		shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		// globaldata is static and shared by all tests, so every field a test changes is reset
		// here. Type "1" gives the plain card-number QR, and -88 is low enough for the -60 rssi
		// doors that door(address, name) makes.
		globaldata.gUserCardNoString = "123456";
		globaldata.gQRCodeTypeString = "1";
		globaldata.gQRCodeValidMinutes = 0;
		globaldata.gIrssi = -88;
	}

	private OpenDoorActivity open() {
		// setup() runs create, start, resume and visible; the idle then drains the work posted
		// during those steps.
		OpenDoorActivity activity = Robolectric.buildActivity(OpenDoorActivity.class).setup().get();
		idle();
		return activity;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void clickAndScan(OpenDoorActivity activity, int button) {
		activity.findViewById(button).performClick();
		idle();
		// Advances the clock five seconds so work the activity delayed, up to that far ahead, runs
		// before the asserts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
	}

	private static String qrText(OpenDoorActivity activity) {
		ImageView image = activity.findViewById(R.id.QRCodeImg);
		// Reads the bitmap back through QRCodeUtil.decode, so the tests check the encoded text
		// rather than pixels.
		return QRCodeUtil.decode(((BitmapDrawable) image.getDrawable()).getBitmap());
	}

	/**
	 * Registers a scan result for a named device: a 23-byte advertisement with a fixed head in its
	 * first 11 bytes, zeros after it and signatureLrc as the last byte;
	 * weakOrUnsignedDoorsAreNotConnected shows 0x16 accepted and 0x17 refused.
	 */
	private BluetoothDevice door(String address, String name, int rssi, byte signatureLrc) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		byte[] adv = new byte[23];
		byte[] head = {0x02, 0x01, 0x06, 0x13, (byte) 0xFF, 0x00, 0x00, 0x4B, 0x4B, 0x52, 0x44};
		System.arraycopy(head, 0, adv, 0, head.length);
		adv[22] = signatureLrc;
		// Added to the shadow scanner, so any scan the activity starts reports this device with
		// the given rssi.
		shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(adv), rssi, 0));
		return device;
	}

	private BluetoothDevice door(String address, String name) {
		return door(address, name, -60, (byte) 0x16);
	}

	/**
	 * One BluetoothGatt per connection the activity opens to the device, in order, so the size
	 * counts connection attempts.
	 */
	private static List<BluetoothGatt> gatts(BluetoothDevice device) {
		return shadowOf(device).getBluetoothGatts();
	}

	private byte[] doorConnects(BluetoothGatt gatt) {
		// Builds a service with one writable and one notifying characteristic, then returns the
		// latest bytes written through this gatt after idling.
		BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		service.addCharacteristic(new BluetoothGattCharacteristic(UUID.randomUUID(),
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		reply = new BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		service.addCharacteristic(reply);
		shadowOf(gatt).addDiscoverableService(service);
		// The service is added before the connection is reported, so the discovery that follows
		// finds it.
		shadowOf(gatt).notifyConnection(gatt.getDevice().getAddress());
		idle();
		return shadowOf(gatt).getLatestWrittenBytes();
	}

	private void doorReplies(BluetoothGatt gatt, byte lrc) {
		// Delivers an eight-byte notification on reply; only the last byte differs between
		// callers: 0x1E brings the success toast, 0x1F the failure toast.
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, reply,
				new byte[] {0x1B, 0x4B, 0, 0, 0, 0x0E, 0x40, lrc});
		idle();
	}

	@Test
	public void qrCodeCarriesTheCardNumberOrTheEncodedPayload() {
		// Type "1": the QR text is the card number itself.
		assertEquals("123456", qrText(open()));

		globaldata.gQRCodeTypeString = "2";
		String payload = qrText(open());
		assertTrue(payload, payload.startsWith("kkqc://v01"));
		globaldata.gUserCardNoString = "10000001";
		String other = qrText(open());
		assertTrue(other.startsWith("kkqc://v01"));
		byte[] a = Base64.decode(payload.substring(10), Base64.DEFAULT);
		byte[] b = Base64.decode(other.substring(10), Base64.DEFAULT);
		assertEquals(26, a.length);
		// Bytes 16 to 23 of the two payloads XOR to the two card numbers XORed, low byte first;
		// this means each holds its card number under a mask that is the same in both. For
		// example, the low bytes 0x40 (123456) and 0x81 (10000001) must differ by 0xC1.
		long cards = 123456L ^ 10000001L;
		for (int i = 0; i < 8; i++) {
			assertEquals((byte) (cards >> (8 * i)), (byte) (a[16 + i] ^ b[16 + i]));
		}
	}

	@Test
	public void buttonConnectsWritesTheCardAndToastsTheDoorsReply() {
		OpenDoorActivity activity = open();
		BluetoothDevice device = door("00:11:22:33:44:01", "Door1");
		activity.findViewById(R.id.bt_bltopendoor).performClick();
		idle();
		BluetoothGatt gatt = gatts(device).get(0);
		// The first write after connecting must equal OPEN_123456.
		assertArrayEquals(OPEN_123456, doorConnects(gatt));
		doorReplies(gatt, (byte) 0x1E);
		assertEquals(activity.getString(R.string.gsBltOpenDoorOKString), ShadowToast.getTextOfLatestToast());
		// The gatt is closed once the reply has been handled.
		assertTrue(shadowOf(gatt).isClosed());

		// Moves the clock three seconds before the second press; that press must open a new,
		// second gatt.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		activity.findViewById(R.id.bt_bltopendoor).performClick();
		idle();
		assertEquals(2, gatts(device).size());
		gatt = gatts(device).get(1);
		doorConnects(gatt);
		doorReplies(gatt, (byte) 0x1F);
		assertEquals(activity.getString(R.string.gsBltOpenDoorFailedString), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void leavingTheScreenWithBluetoothBoundDoesNotThrow() {
		// Builds the screen with BluetoothLeService bound through the binder registered in setUp,
		// then takes it through pause, stop and destroy; the test passes if none of them throws.
		ActivityController<OpenDoorActivity> screen = Robolectric.buildActivity(OpenDoorActivity.class).setup();
		idle();
		screen.pause().stop().destroy();
	}

	@Test
	public void shakingScansAndConnects() {
		open();
		BluetoothDevice device = door("00:11:22:33:44:01", "Door1");
		SensorManager sensors = app.getSystemService(SensorManager.class);
		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Two accelerometer events 100 ms apart: resting gravity on z, then 20 on every axis. This
		// jump must count as a shake that scans and connects without any button.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] {0, 0, 9.8f}).setTimestamp(1_000_000_000L).build());
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] {20, 20, 20}).setTimestamp(1_100_000_000L).build());
		idle();
		assertEquals(1, gatts(device).size());
		assertArrayEquals(OPEN_123456, doorConnects(gatts(device).get(0)));
	}

	@Test
	public void twoDoorsAreOfferedInAListAndTheChosenOneIsConnected() {
		OpenDoorActivity activity = open();
		BluetoothDevice first = door("00:11:22:33:44:01", "Door1");
		BluetoothDevice second = door("00:11:22:33:44:02", "Door2");
		clickAndScan(activity, R.id.bt_listopendoor);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The item order isn't asserted, so the names are compared as a set and Door2's index is
		// looked up.
		List<String> names = Arrays.stream(shadowOf(dialog).getItems()).map(CharSequence::toString).toList();
		assertEquals(Set.of("Door1", "Door2"), Set.copyOf(names));
		assertEquals(2, names.size());
		shadowOf(dialog).clickOnItem(names.indexOf("Door2"));
		idle();
		// Only the chosen door gets a gatt.
		assertEquals(0, gatts(first).size());
		assertArrayEquals(OPEN_123456, doorConnects(gatts(second).get(0)));
	}

	@Test
	public void weakOrUnsignedDoorsAreNotConnected() {
		// Raising the threshold to -60 makes the -70 door too weak. The -50 door is strong enough
		// but carries 0x17 in place of 0x16 as its last advertisement byte.
		globaldata.gIrssi = -60;
		OpenDoorActivity activity = open();
		BluetoothDevice weak = door("00:11:22:33:44:01", "Door1", -70, (byte) 0x16);
		BluetoothDevice unsigned = door("00:11:22:33:44:02", "Door2", -50, (byte) 0x17);
		clickAndScan(activity, R.id.bt_bltopendoor);
		assertEquals(0, gatts(weak).size());
		assertEquals(0, gatts(unsigned).size());
		// With neither door accepted, the scan ends with the no-device toast.
		assertEquals(activity.getString(R.string.gsSearchNoDeviceString), ShadowToast.getTextOfLatestToast());
	}
}
