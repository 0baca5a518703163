/*
 * Shows a QR code for the visitor held in globaldata.gSelectVisitorListdata, and lets the user
 * save a screenshot of the screen or save one and then launch another installed app. onCreate
 * finds the views, wires the buttons and then fills the text and image, in that order.
 * refreshQRCodeData either encodes the raw card number or builds a 26-byte record (expiry time,
 * card number, random bytes), XORs it with a keystream in DecryptBuffer, Base64-encodes it and
 * renders it. The three button handlers share mPermissionList and request storage permissions
 * before saving through CopyScreenImg and fileSaveToPublic.
 */
package com.zallelio.aQrRock;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zallelio.util.Converter;
import com.zallelio.util.QRCodeUtil;
import com.zallelio.xmldata.globaldata;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class ShowQRCodeActivity extends Activity {
	private TextView mTextView_NameStr;
	private TextView mtw_showCreateTimeStr;
	private TextView mtw_showValidTimeStr;
	private Context mContext;
	private ImageView mimgview;
	private Button mCancelButton;
	private Button mshowCut;
	private Button mshowShareQQ;
	private Button mshowShareWeChat;

	// 用于申请权限
	String[] permissions = new String[]{
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_EXTERNAL_STORAGE,
	};
	/**
	 * Scratch list reused by all three click handlers: each clears it, then fills it with the
	 * permissions not yet granted.
	 */
	List<String> mPermissionList = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		globaldata.setTranslucentStatus(getWindow());
		setContentView(R.layout.activity_show_qrcode);
		// Views must be bound before setListener and init use them, or those calls hit null
		// fields.
		findViewById();
		setListener();
		init();
	}
	private void findViewById() {
		mCancelButton = findViewById(R.id.qrcodeuCancel);
		mimgview = findViewById(R.id.showQRCodeImg);
		mTextView_NameStr = findViewById(R.id.tw_showNameStr);
		mtw_showCreateTimeStr = findViewById(R.id.tw_showCreateTimeStr);
		mtw_showValidTimeStr = findViewById(R.id.tw_showValidTimeStr);
		mshowShareQQ = findViewById(R.id.bt_showShareQQ);
		mshowShareWeChat = findViewById(R.id.bt_showWeChat);
		mshowCut = findViewById(R.id.bt_showCut);
	}
	private void setListener() {
		// 取消
		mCancelButton.setOnClickListener(view -> finish());
		//  截屏
		mshowCut.setOnClickListener(v -> {
			// 清空没有通过的权限
			mPermissionList.clear();
			for (int i = 0; i < permissions.length; i++) {
				if (ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
					mPermissionList.add(permissions[i]);
				}
			}
			// When anything is missing, permissions are requested and the handler returns; the
			// screenshot is not taken after a later grant, so the user has to tap again.
			if (!mPermissionList.isEmpty()) {
				// 判空
				// 请求权限方法
				String[] permissions = mPermissionList.toArray(new String[mPermissionList.size()]);//将List转为数组
				ActivityCompat.requestPermissions(this, permissions, 1001);//1001请求码
				return;
			}else
			{   CopyScreenImg(v);}
		});
		// 分享QQ
		mshowShareQQ.setOnClickListener(v -> {
			// 清空没有通过的权限
			mPermissionList.clear();
			for (int i = 0; i < permissions.length; i++) {
				if (ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
					mPermissionList.add(permissions[i]);
				}
			}
			if (!mPermissionList.isEmpty()) {
				// 判空
				// 请求权限方法
				String[] permissions = mPermissionList.toArray(new String[mPermissionList.size()]);//将List转为数组
				ActivityCompat.requestPermissions(this, permissions, 1001);//1001就是请求码
				return;
			}else
			{
				// The screenshot is saved first, so it exists before the other app opens.
				CopyScreenImg(v);
				openApp("com.tencent.mobileqq");
			}
		});
		// 分享WeChat
		mshowShareWeChat.setOnClickListener(v -> {
			// 清空没有通过的权限
			mPermissionList.clear();
			for (int i = 0; i < permissions.length; i++) {
				if (ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
					mPermissionList.add(permissions[i]);
				}
			}
			if (!mPermissionList.isEmpty()) {
				// 判空
				// 请求权限方法
				String[] permissions = mPermissionList.toArray(new String[mPermissionList.size()]);//将List转为数组
				ActivityCompat.requestPermissions(this, permissions, 1001);//1001请求码
				return;
			}else
			{
				CopyScreenImg(v);
				openApp("com.tencent.mm");
			}
		});
	}
	private void init() {
		// Application context, used later by openApp; starting activities from it needs
		// FLAG_ACTIVITY_NEW_TASK.
		mContext = getApplicationContext();
		mTextView_NameStr.setText(globaldata.gSelectVisitorListdata.getVisitorUserNameString());
		// The view in mtw_showValidTimeStr gets the creation time after a label, and
		// mtw_showCreateTimeStr gets the "begin~end" range.
		mtw_showValidTimeStr.setText(getString(R.string.gsQRCodeCreateTimeString)+"："+globaldata.gSelectVisitorListdata.getVisitorCreateTimeString());
		mtw_showCreateTimeStr.setText(globaldata.gSelectVisitorListdata.getVisitorBeginTimeStirng() +"~"+
				globaldata.gSelectVisitorListdata.getVisitorEndTimeString());
		// Runs last because it reads the same selected visitor and needs mimgview bound.
		refreshQRCodeData();
	}
	/**
	 * Uses the default locale; on a ParseException the stack trace is printed and the current time
	 * is returned instead of failing.
	 */
	public static Date getStringToDate(String dateString, String pattern) {
		SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
		Date date = new Date();
		try{
			date = dateFormat.parse(dateString);
		} catch(ParseException e){
			e.printStackTrace();
		}
		return  date;
	}
	/**
	 * Returns true for a null or empty array; otherwise it is true only if every listed permission
	 * is granted.
	 */
	private boolean checkPermissions(String[] permissions) {
		if (permissions == null || permissions.length == 0) {
			return true;
		}
		boolean allGranted = true;
		for (String permission : permissions) {
			allGranted &= ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
		}
		return allGranted;
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 1001) {
			boolean allGranted = true;
			// An empty result array (request cancelled) leaves allGranted true, so no toast is
			// shown; nothing here retries the action.
			for (int result : grantResults) {
				allGranted &= result == PackageManager.PERMISSION_GRANTED;
			}
			if (!allGranted) {
				Toast.makeText(this, R.string.permission_denied, Toast.LENGTH_SHORT).show();
			}
		}
	}
	/**
	 * Rebuilds the QR bitmap from global state; the random bytes make each call give a different
	 * image.
	 */
	public void refreshQRCodeData() {
		byte[] InBuffer = new byte[26];
		byte[] OutBuffer = new byte[26];
		String carString;
		// Only type "2" gets the encoded record; any other value shows the card number string
		// as-is.
		if(globaldata.gQRCodeTypeString.equals("2")) {
			Date endDate = ShowQRCodeActivity.getStringToDate(globaldata.gSelectVisitorListdata.getVisitorEndTimeString(),
					"yyyy-MM-dd HH:mm:ss");
			long cardLong;
			try {
				// A card number that is not a base-10 long becomes 0, so the record is still
				// built.
				cardLong = Long.parseLong(globaldata.gSelectVisitorListdata.getVisitorCardNoString(), 10);
			} catch (NumberFormatException e) {
				cardLong = 0;
				e.printStackTrace();
			}
			Calendar cal = java.util.Calendar.getInstance();
			// With 0 minutes the code stays valid until one day after the visitor's end time;
			// otherwise it is now plus the minutes, e.g. 30 gives now + 30 minutes.
			if(globaldata.gQRCodeValidMinutes == 0){
				cal.setTime(endDate);
				cal.add(Calendar.DATE, 1);
			}else {
				cal.setTime(new Date());
				cal.add(Calendar.MINUTE, globaldata.gQRCodeValidMinutes);
			}

			// Layout: bytes 0–4 and 12–15 are fixed constants, 5–11 the expiry time fields, 16–23
			// the card number, 24–25 random.
			InBuffer[0] = 0x01;
			InBuffer[1] = 0x00;
			InBuffer[2] = 0x08;
			InBuffer[3] = 0X00;
			InBuffer[4] = 0x00;
			InBuffer[5] = (byte)Converter.HextoBCD(cal.get(Calendar.SECOND));
			InBuffer[6] = (byte)Converter.HextoBCD(cal.get(Calendar.MINUTE));
			InBuffer[7] = (byte)Converter.HextoBCD(cal.get(Calendar.HOUR_OF_DAY));
			InBuffer[8] = (byte)Converter.HextoBCD(cal.get(Calendar.DATE));
			InBuffer[9] = (byte)Converter.HextoBCD(cal.get(Calendar.WEEK_OF_MONTH));
			// Calendar.MONTH is zero-based, so 1 is added.
			InBuffer[10] = (byte)Converter.HextoBCD(cal.get(Calendar.MONTH)+1);
			// Years in the 2000s become 0–99 before conversion.
			InBuffer[11] = (byte)Converter.HextoBCD(cal.get(Calendar.YEAR)-2000);
			InBuffer[12] = 0x02;
			InBuffer[13] = 0x00;
			InBuffer[14] = 0x08;
			InBuffer[15] = 0x00;
			// Card number stored low byte first: 258 gives byte 16 = 0x02, byte 17 = 0x01, bytes
			// 18–23 = 0; the last shift is unsigned, so the sign bit lands in byte 23.
			InBuffer[16] = (byte)cardLong;
			InBuffer[17] = (byte)(cardLong>>8);
			InBuffer[18] = (byte)(cardLong>>16);
			InBuffer[19] = (byte)(cardLong>>24);
			InBuffer[20] = (byte)(cardLong>>32);
			InBuffer[21] = (byte)(cardLong>>40);
			InBuffer[22] = (byte)(cardLong>>48);
			InBuffer[23] = (byte)(cardLong>>>56);
			// A value 0–65535 split low byte then high byte.
			int i = new Random().nextInt(65536);
			InBuffer[24] = (byte) i;
			InBuffer[25] = (byte)(i >>> 8);
			DecryptBuffer(InBuffer,OutBuffer,26, (short) 0);
			// Base64.DEFAULT appends a newline; 26 bytes give 36 characters plus that newline
			// after the literal prefix.
			carString = "kkqc://v01" + Base64.encodeToString(OutBuffer,Base64.DEFAULT);
		}else
		{
			carString = globaldata.gSelectVisitorListdata.getVisitorCardNoString();
		}
		// The bitmap is built at 250×250, and the app logo drawable is passed along to
		// QRCodeUtil.createImage.
		Bitmap bitmap = QRCodeUtil.createImage(carString, 250, 250,
				BitmapFactory.decodeResource(getResources(), R.drawable.kklogo));
		mimgview.setImageBitmap(bitmap);
	}

	/**
	 * XORs each input byte with the low byte of a shift register stepped once per byte; since the
	 * keystream does not depend on the data, running the output through again restores the input.
	 * wKey is not read.
	 */
	private void DecryptBuffer(byte[] InBuffer,byte[] OutBuffer,int iSize,short wKey)
	{
		int newBit,tap,i,j;
		int lfsr = 0x5a69;
		for(i=0;i<iSize;i++)
		{
			newBit = 0;
			// The new bit is the XOR (parity) of register bits 1, 2, 4 and 15.
			for (j=0;j<4;j++)
			{
				switch(j)
				{
					case 0: tap = 0x0002;
						break;
					case 1: tap = 0x0004;
						break;
					case 2: tap = 0x0010;
						break;
					case 3: tap = 0x8000;
						break;
					default: tap = 0;
				}
				if((lfsr & tap)>0) newBit = newBit ^ 1;
			}
			// The register is shifted left with no mask, so it keeps growing in an int; only its
			// low byte is used below.
			lfsr = (lfsr << 1) | newBit;
			OutBuffer[i] = (byte)(InBuffer[i] ^ (lfsr & 0XFF));
		}
	}
	/**
	 * 启动包名中含有指定字符串的已安装应用
	 * @param packageName
	 */
	private void openApp(String packageName) {
		// Lists launcher activities, sorts them by display name and starts every one whose package
		// name contains the given fragment, so several matches open several activities in that
		// order.
		Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		final PackageManager packageManager = mContext.getPackageManager();//获取packagemanager
		List<ResolveInfo> pinfo = packageManager.queryIntentActivities(intent,0);//获取所有已安装程序的包信息
        //按name排序
		Collections.sort(pinfo, new ResolveInfo.DisplayNameComparator(packageManager));
		for(ResolveInfo reInfo:pinfo){
			String pkName = reInfo.activityInfo.packageName;//获得应用程序的包名
			String appName = reInfo.activityInfo.name;//获得应用程序的主activity名称
			if (pkName.contains(packageName)) {
				ComponentName cp = new ComponentName(pkName, appName);
				Intent i = new Intent();
				i.setComponent(cp);
				// Required because the start comes from the application context, not an activity.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(i);
			}
		}
	}
	private void CopyScreenImg(View view)
	{
		// Names the file after month, day and time to the second, so two saves in the same second
		// get the same name.
		SimpleDateFormat formatter = new SimpleDateFormat("MMddHHmmss", Locale.US);
		// The root view captures the whole window, not only the tapped button.
		View v = view.getRootView();
		v.setDrawingCacheEnabled(true);
		v.buildDrawingCache();    //启用DrawingCache并创建位图
		Bitmap bitmap = v.getDrawingCache();
		if(bitmap!=null)
		{
			// A null return means saving failed and selects the error toast.
			String filename = fileSaveToPublic(this,formatter.format(new Date())+".png",bitmap);
			if ( filename != null) {
				Toast.makeText(this,getString(R.string.gsQRCodeSaveOKString),Toast.LENGTH_LONG).show();
			}else {
				Toast.makeText(this,getString(R.string.gsQRCodeSaveErrString),Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			System.out.println("bitmap is NULL!");
		}
	}
	/**
	 * 保存文件的指定文件夹
	 *
	 * @param context     上下文
	 * @param fileName    文件名
	 * @param sourceBitmap Bitmap资源
	 */
	public static String fileSaveToPublic(Context context, String fileName, Bitmap sourceBitmap) {
		// 保存到公共目录
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// From Android 10 the image is inserted through MediaStore into the public Pictures
			// collection.
			String appLocationDir = Environment.DIRECTORY_PICTURES;
			Uri insertUri = null;
			OutputStream os = null;
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
			values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, appLocationDir);
			try {
				insertUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				if (insertUri == null) {
					return null;
				}
				os = context.getContentResolver().openOutputStream(insertUri);
				sourceBitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
				os.flush();
				// Returns the content URI's path, not a file system path.
				return insertUri.getPath();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (os != null) {
					try {
						os.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// Reached only after an IOException.
			return null;
		} else {
			String filePath = null;
			OutputStream fos = null;
			try {
				// Before Android 10 the file is written directly into the public Pictures
				// directory, replacing any file of that name.
				File appLocationDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
				if (!appLocationDir.exists()) {
					// Only one level is created; if mkdir fails, null is returned.
					if (!appLocationDir.mkdir()) {
						return null;
					}
				}
				File file = new File(appLocationDir, fileName);
				fos = new FileOutputStream(file);
				sourceBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.flush();
				filePath = file.getAbsolutePath();
				return filePath;
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return null;
		}

	}
}
