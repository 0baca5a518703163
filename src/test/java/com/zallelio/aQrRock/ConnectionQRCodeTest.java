/*
 * Robolectric tests for the connection QR code on SetWebServiceActivity. The typed host, port and
 * address suffix are encoded as a JSON code with three keys. Reading such a code back fills the
 * three fields, whether it comes from a scan of a saved frame or from an imported picture.
 * Pictures are made with QRCodeUtil and written as PNG files to the app's files directory. Other
 * tests cover frames and pictures with no valid connection code, a cancelled import, a missing
 * file, and the permission request made before scanning.
 */
package com.zallelio.aQrRock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;

import com.yzq.zxinglibrary.android.CaptureActivity;
import com.zallelio.util.QRCodeUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The server address as a connection QR code, scanned back or imported as a picture. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionQRCodeTest {
	/**
	 * The three permissions the scan button asks for, in request order; tests grant them through
	 * the application shadow.
	 */
	private static final String[] CAMERA_PERMISSIONS = {Manifest.permission.CAMERA,
			Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
	private static final String SUFFIX = ServerTestSupport.SUFFIX;

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The last permission request started, kept so that answer can return a result to it.
	 */
	private Intent permissionDialog;

	private SetWebServiceActivity screen(String ip, String port, String suffix) {
		SetWebServiceActivity activity = Robolectric.buildActivity(SetWebServiceActivity.class).setup().get();
		field(activity, R.id.et_websetServerIP).setText(ip);
		field(activity, R.id.et_websetServerPort).setText(port);
		field(activity, R.id.et_websetsuffixURLString).setText(suffix);
		return activity;
	}

	private static EditText field(Activity activity, int id) {
		return (EditText) activity.findViewById(id);
	}

	private static void assertFields(Activity activity, String ip, String port, String suffix) {
		assertEquals(ip, field(activity, R.id.et_websetServerIP).getText().toString());
		assertEquals(port, field(activity, R.id.et_websetServerPort).getText().toString());
		assertEquals(suffix, field(activity, R.id.et_websetsuffixURLString).getText().toString());
	}

	private static String connectionJson(String host, String port, String address) throws JSONException {
		return new JSONObject().put("Host", host).put("Port", port).put("Address", address).toString();
	}

	/**
	 * With null text the picture is plain white and has no code; otherwise it is a 400x400 code
	 * with the launcher icon drawn over its centre.
	 */
	private File picture(String name, String text) throws IOException {
		Bitmap bitmap;
		if (text == null) {
			bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(Color.WHITE);
		} else {
			Bitmap icon = BitmapFactory.decodeResource(app.getResources(), R.drawable.ic_launcher);
			bitmap = QRCodeUtil.createImage(text, 400, 400, icon);
		}
		File file = new File(app.getFilesDir(), name);
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	private void scan(SetWebServiceActivity activity, String frameText) throws IOException {
		// The frame is saved as camera_frame.png before the scan starts, and the returned file is
		// not used.
		picture("camera_frame.png", frameText);
		activity.findViewById(R.id.bt_scanner).performClick();
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		// The scan button must start CaptureActivity for a result. That screen is then built from
		// the same intent, and its result code and data are handed back as if it had returned.
		assertEquals(CaptureActivity.class.getName(), started.intent.getComponent().getClassName());
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, started.intent).setup().get();
		shadowOf(activity).receiveResult(started.intent, shadowOf(capture).getResultCode(),
				shadowOf(capture).getResultIntent());
	}

	private void importPicture(SetWebServiceActivity activity, int resultCode, Uri picture) {
		activity.findViewById(R.id.bt_importQRCode).performClick();
		Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, started.getAction());
		assertEquals("image/*", started.getType());
		// When no picture is given, the result carries no data intent.
		shadowOf(activity).receiveResult(started, resultCode, picture == null ? null : new Intent().setData(picture));
	}

	private ShadowActivity.PermissionsRequest askForPermissions(SetWebServiceActivity activity) {
		activity.findViewById(R.id.bt_scanner).performClick();
		// Under Robolectric the permission request shows up as a started activity with the
		// request-permissions action.
		permissionDialog = shadowOf(activity).getNextStartedActivity();
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, permissionDialog.getAction());
		return shadowOf(activity).getLastRequestedPermission();
	}

	/**
	 * Replies with the names and one result per name, the two extras a permission result carries.
	 */
	private void answer(SetWebServiceActivity activity, String[] names, int... results) {
		Intent data = new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
		shadowOf(activity).receiveResult(permissionDialog, Activity.RESULT_OK, data);
	}

	@Test
	public void createdCodeHoldsTypedAddress() throws Exception {
		SetWebServiceActivity activity = screen("127.0.0.1", "8080", SUFFIX);
		ShowConnectQRCodeActivity shown = ServerTestSupport.startedBy(activity, R.id.bt_createCfgCode, ShowConnectQRCodeActivity.class);
		ImageView image = (ImageView) shown.findViewById(R.id.img_codeCfg);
		// The shown image is decoded with QRCodeUtil, so this checks the encoded content and not
		// the exact pixels.
		JSONObject json = new JSONObject(QRCodeUtil.decode(((BitmapDrawable) image.getDrawable()).getBitmap()));
		// Only the three keys Host, Port and Address are present.
		assertEquals(3, json.length());
		assertEquals("127.0.0.1", json.getString("Host"));
		assertEquals("8080", json.getString("Port"));
		assertEquals(SUFFIX, json.getString("Address"));
	}

	@Test
	public void scannedConnectionCodeFillsFields() throws Exception {
		shadowOf(app).grantPermissions(CAMERA_PERMISSIONS);
		SetWebServiceActivity activity = screen("", "", "");
		// A valid connection code fills all three fields and shows no toast.
		scan(activity, connectionJson("127.0.0.1", "8080", SUFFIX));
		assertFields(activity, "127.0.0.1", "8080", SUFFIX);
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void scannedFramesWithoutConnectionCodeLeaveFields() throws Exception {
		shadowOf(app).grantPermissions(CAMERA_PERMISSIONS);
		SetWebServiceActivity activity = screen("127.0.0.1", "8080", SUFFIX);

		// A blank frame gives no toast. A readable code that is not the connection JSON shows the
		// QR error toast. Neither one changes the fields.
		scan(activity, null);
		assertNull(ShadowToast.getLatestToast());

		scan(activity, "127.0.0.1:8080");
		assertEquals(activity.getString(R.string.gsQRError), ShadowToast.getTextOfLatestToast());
		assertFields(activity, "127.0.0.1", "8080", SUFFIX);
	}

	@Test
	public void scanWithoutPermissionsAsksForThem() {
		SetWebServiceActivity activity = screen("127.0.0.1", "8080", SUFFIX);
		ShadowActivity.PermissionsRequest request = askForPermissions(activity);
		// The request uses code 1001 and asks for all three permissions, since none is granted
		// yet.
		assertEquals(1001, request.requestCode);
		assertArrayEquals(CAMERA_PERMISSIONS, request.requestedPermissions);
		// One denial among the answers is enough to show the permission-denied toast and start
		// nothing.
		answer(activity, CAMERA_PERMISSIONS, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED,
				PackageManager.PERMISSION_DENIED);
		assertEquals(activity.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// Once the camera is granted, only the two storage permissions are requested, and after
		// they are granted the scanner starts.
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
		assertArrayEquals(storage, askForPermissions(activity).requestedPermissions);
		shadowOf(app).grantPermissions(storage);
		answer(activity, storage, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
		assertEquals(CaptureActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void importedConnectionPictureFillsFields() throws Exception {
		SetWebServiceActivity activity = screen("", "", "");
		// The picture is passed as a file Uri, the way a picker would return it.
		importPicture(activity, Activity.RESULT_OK, Uri.fromFile(picture("connection.png",
				connectionJson("127.0.0.1", "8080", SUFFIX))));
		assertFields(activity, "127.0.0.1", "8080", SUFFIX);
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void importedPicturesWithoutConnectionCodeLeaveFields() throws Exception {
		SetWebServiceActivity activity = screen("127.0.0.1", "8080", SUFFIX);
		String error = activity.getString(R.string.gsQRError);

		// A cancelled pick shows nothing, while a blank picture and a missing file each show the
		// QR error toast and leave the fields as typed.
		importPicture(activity, Activity.RESULT_CANCELED, null);
		assertNull(ShadowToast.getLatestToast());

		importPicture(activity, Activity.RESULT_OK, Uri.fromFile(picture("blank.png", null)));
		assertEquals(error, ShadowToast.getTextOfLatestToast());
		assertFields(activity, "127.0.0.1", "8080", SUFFIX);

		// Resetting makes the missing-file check see a new toast rather than the one from the
		// blank picture.
		ShadowToast.reset();
		importPicture(activity, Activity.RESULT_OK, Uri.fromFile(new File(app.getFilesDir(), "missing.png")));
		assertEquals(error, ShadowToast.getTextOfLatestToast());
		assertFields(activity, "127.0.0.1", "8080", SUFFIX);
	}
}
