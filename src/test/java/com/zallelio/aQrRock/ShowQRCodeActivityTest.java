/*
 * Walks from the visitor list to the first visitor's edit screen and on to its QR screen. It then
 * checks what the QR image decodes to for each QR type, that the screenshot button stores a PNG
 * through MediaStore, that sharing launches WeChat's launcher activity, and that a missing storage
 * permission blocks saving. The QR type and selected visitor live in static globaldata fields, so
 * setUp and qrCodeOfFirstVisitor set them before any activity is built. Saved images are counted
 * through Robolectric's recorded content-resolver inserts.
 */
package com.zallelio.aQrRock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zallelio.util.QRCodeUtil;
import com.zallelio.widget.PullDownListView;
import com.zallelio.xmldata.VisitorListdata;
import com.zallelio.xmldata.globaldata;

import java.io.InputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

/** A visitor's QR code, its screenshot and sharing it to WeChat. */
@RunWith(RobolectricTestRunner.class)
public class ShowQRCodeActivityTest extends ServerTest {
	/**
	 * Order matters: the denied-permission test compares this array, as a list, with the
	 * permissions the activity requested.
	 */
	private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

	@Before
	public void setUp() {
		ServerTestSupport.loggedIn("test", "123456", "10000001");
		// globaldata is static and outlives each test, so a fresh empty selection keeps one test's
		// chosen visitor out of the next.
		globaldata.gSelectVisitorListdata = new VisitorListdata();
		globaldata.gQRCodeValidMinutes = 0;
	}

	private static ShowQRCodeActivity qrCodeOfFirstVisitor(String qrType) throws InterruptedException {
		globaldata.gQRCodeTypeString = qrType;
		VisitorListActivity list = Robolectric.buildActivity(VisitorListActivity.class).setup().get();
		ListView rows = ((PullDownListView) list.findViewById(R.id.sreach_vistor_list)).mListView;
		ServerTestSupport.idleUntil(() -> rows.getCount() > rows.getHeaderViewsCount());
		// Position getHeaderViewsCount is the first data row, here Chen Qi.
		ServerTestSupport.tap(rows, rows.getHeaderViewsCount());
		CreateVisitorActivity visitor = ServerTestSupport.started(list, CreateVisitorActivity.class);
		return ServerTestSupport.startedBy(visitor, R.id.bt_goShowQRCode, ShowQRCodeActivity.class);
	}

	private static String decodedQr(Activity activity) {
		ImageView image = activity.findViewById(R.id.showQRCodeImg);
		// Reads the bitmap back off the ImageView and decodes it, so the assertion checks the
		// drawn image itself.
		return QRCodeUtil.decode(((BitmapDrawable) image.getDrawable()).getBitmap());
	}

	private static List<ShadowContentResolver.InsertStatement> saved(Activity activity) {
		return shadowOf(activity.getContentResolver()).getInsertStatements();
	}

	@Test
	public void qrCodeCarriesTheVisitorCardAndScreenshotIsSaved() throws Exception {
		ShowQRCodeActivity activity = qrCodeOfFirstVisitor("1");
		assertEquals("Chen Qi", ((TextView) activity.findViewById(R.id.tw_showNameStr)).getText().toString());
		assertEquals("2024-03-05 09:00:00~2024-03-05 18:00:00",
				((TextView) activity.findViewById(R.id.tw_showCreateTimeStr)).getText().toString());
		assertEquals("20000001", decodedQr(activity));

		// Granting both storage permissions first lets the screenshot button save instead of
		// asking.
		shadowOf(activity.getApplication()).grantPermissions(STORAGE);
		activity.findViewById(R.id.bt_showCut).performClick();
		assertEquals(activity.getString(R.string.gsQRCodeSaveOKString), ShadowToast.getTextOfLatestToast());
		assertEquals(1, saved(activity).size());
		ShadowContentResolver.InsertStatement picture = saved(activity).get(0);
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picture.getUri());
		assertEquals(Environment.DIRECTORY_PICTURES, picture.getContentValues().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
		assertEquals("image/png", picture.getContentValues().getAsString(MediaStore.MediaColumns.MIME_TYPE));
		// The display name must be exactly ten digits followed by .png.
		assertTrue(picture.getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches("\\d{10}\\.png"));
		// Id 1 is appended to the insert URI to read the first stored image back, and its decoded
		// text must equal the card number shown on screen.
		try (InputStream png = activity.getContentResolver().openInputStream(ContentUris.withAppendedId(picture.getUri(), 1))) {
			assertEquals("20000001", QRCodeUtil.decode(BitmapFactory.decodeStream(png)));
		}
	}

	@Test
	public void encodedQrTypeShowsTheKkqcPayload() throws Exception {
		assertTrue(decodedQr(qrCodeOfFirstVisitor("2")).startsWith("kkqc://v01"));
	}

	@Test
	public void weChatShareStartsWeChatAndQqShareNeedsQq() throws Exception {
		PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
		PackageInfo weChat = new PackageInfo();
		weChat.packageName = "com.tencent.mm";
		// Only WeChat is registered, with a main launcher activity; QQ is left uninstalled.
		shadowOf(packageManager).installPackage(weChat);
		ComponentName launcher = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
		shadowOf(packageManager).addActivityIfNotPresent(launcher);
		IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
		main.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(packageManager).addIntentFilterForActivity(launcher, main);
		ShowQRCodeActivity activity = qrCodeOfFirstVisitor("1");
		shadowOf(activity.getApplication()).grantPermissions(STORAGE);

		// With QQ absent, the QQ share starts no activity.
		activity.findViewById(R.id.bt_showShareQQ).performClick();
		assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());

		activity.findViewById(R.id.bt_showWeChat).performClick();
		Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(launcher, started.getComponent());
		// The launch intent must carry FLAG_ACTIVITY_NEW_TASK.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// The two share taps leave two stored images between them.
		assertEquals(2, saved(activity).size());
	}

	@Test
	public void withoutStoragePermissionItAsksAndSavesNothing() throws Exception {
		ShowQRCodeActivity activity = qrCodeOfFirstVisitor("1");
		activity.findViewById(R.id.bt_showCut).performClick();
		assertEquals(List.of(STORAGE), List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
		assertTrue(saved(activity).isEmpty());
		// Hands back request code 1001 with both permissions denied, as a user refusal would; the
		// activity shows permission_denied and still stores nothing.
		activity.onRequestPermissionsResult(1001, STORAGE, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
		assertEquals(activity.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast());
		assertTrue(saved(activity).isEmpty());
	}
}
