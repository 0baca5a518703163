/*
 * Screen that opens a door either by showing a QR code or over Bluetooth LE. It renders a QR image
 * from the user's card number, which can be a timed payload that DecryptBuffer XOR-scrambles. On a
 * shake or button press, it scans for advertisers whose scan record passes a header and LRC check.
 * Control flows from the shake or click handlers to mHandler message 0 and then to scanLeDevice;
 * the scan callback fills mLeDevices, and then message 5 or the ScanRunnable timeout either
 * connects to one device or shows a pick list. The bound BluetoothLeService reports through
 * broadcasts to mGattUpdateReceiver, which calls openDoor after service discovery and then checks
 * the 8-byte reply. InitBlueServer must bind the service before any connect, and onPause/onResume
 * unbind and rebind it.
 */
package com.zallelio.aQrRock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.AppOpsManagerCompat;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zallelio.util.Converter;
import com.zallelio.util.QRCodeUtil;
import com.zallelio.xmldata.globaldata;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class OpenDoorActivity extends Activity {

	/**
	 * Set in onServiceConnected and cleared on service disconnect or in onDestroy; every connect,
	 * close and write goes through it.
	 */
	private BluetoothLeService mBluetoothLeService;
	private String mDeviceAddress;
	private boolean mConnected=false;
	// 自摇
	ShakeListener mShakeListener = null;
	// 摇动开门图片
	private RelativeLayout mImgUp, mImgDown;
	private Button mbt_telgoopendoor;
	private Button mbt_bltopendoor;
	private ImageView mimgview;
	private ProgressBar mProgressBar;
	private MediaPlayer player;
	Vibrator mVibrator;
	/**
	 * True only when the device has BLE and an adapter, and the user did not refuse to enable
	 * Bluetooth; the shake and button handlers check it before scanning.
	 */
	private Boolean mHasBluetoothFlag=false;
    /**
     * True for shake or single-button mode, where the first matching advertiser is connected to at
     * once and the RSSI threshold applies. False for list mode, where all matches are collected
     * until the timeout.
     */
    private Boolean mScanOneOpenFlag=false;
	String[] EventsNumitems;
	private ListView doorListView;
	private RadioOnClick DoorListOnClick;
	ArrayList<String> mLeDeviceNameList = new ArrayList<String>();
	private long mExitTime;
    //摇一摇开门或找所有门
	private Boolean mScanViFlag=false;
	/**
	 * Lets the first onResume skip rebinding, because onCreate has already bound the service
	 * through InitBlueServer.
	 */
	private Boolean mBindServerFirst=true;
	/**
	 * Set in onPause so the 3-second delayed tasks do not restart the shake listener while the
	 * screen is paused.
	 */
	private Boolean mPausedFlag=false;
	private BluetoothLeScanner mBluetoothLeScanner;
	private BluetoothAdapter mBluetoothAdapter;
	private boolean mScanning=false;
	/**
	 * Milliseconds a scan runs before ScanRunnable stops it and acts on what was found.
	 */
	private static final long SCAN_PERIOD = 5000;
	private ScanSettings mLeScanSettings;
	private Button mbt_listopendoor;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Double-press to exit: a press more than 2000 ms after the last recorded one only
			// shows a toast and records the time. For example, presses at t and t+1500 ms exit,
			// while a second press at t+2500 ms shows the toast again.
			if (System.currentTimeMillis() - mExitTime > 2000) {
				Toast.makeText(this, getString(R.string.gsPressAgainExit), Toast.LENGTH_SHORT).show();
				mExitTime = System.currentTimeMillis();
			} else {
				finish();
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(0);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);

	}

	/**
	 * Runtime permissions checked only on Android 12 (API S) and later, both before binding the
	 * service and before each scan.
	 */
	String[] permissions = new String[]{
			android.Manifest.permission.BLUETOOTH_SCAN,
			android.Manifest.permission.BLUETOOTH_CONNECT
	};
	List<String> mPermissionList = new ArrayList<>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_opendoor);
		findViewById();
		mVibrator = (Vibrator) getApplication()
				.getSystemService(Context.VIBRATOR_SERVICE);
		EventsNumitems = getResources().getStringArray(R.array.gsNum_ArrayString);
		// Starts with the first row checked; after a pick, the dialog reopens with the last chosen
		// row checked.
		DoorListOnClick = new RadioOnClick(0);
		mShakeListener = new ShakeListener(this);
		// A shake runs the same flow as the Bluetooth button: it stops the listener, plays the
		// animation, sound and vibration, and posts message 0 to start a single-door scan.
		mShakeListener.setOnShakeListener(() -> {
			if (mScanViFlag == false) {
				mScanViFlag=true;
				// 调用摇一摇后需要执行的动作
				mShakeListener.stop();// 关闭监听器
				startAnim(); // 开始 摇一摇手掌动画
				startVibrato(); // 开始 震动
				if(mHasBluetoothFlag == true){
                    mProgressBar.setVisibility(View.VISIBLE);
                    mScanOneOpenFlag=true;
                    mHandler.sendEmptyMessage(0);
                } else {
                    Toast.makeText(OpenDoorActivity.this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
                }
				// After 3 seconds this stops the vibration, clears the debounce flag and, unless
				// the screen is paused, resumes shake detection.
				new Handler().postDelayed(() -> {
					mVibrator.cancel();
					if(!mPausedFlag) mShakeListener.start();
					mScanViFlag=false;
				}, 3000); // 摇一摇动画结束后，重新开启
			}
		});

		//获取门开门二维码
		refreshQRCodeData();

		// Opens the control-point list only when globaldata reports a connection; otherwise it
		// shows a toast.
		mbt_telgoopendoor.setOnClickListener(view -> {
			if(globaldata.isConn(getApplicationContext())==false){
				Toast.makeText(OpenDoorActivity.this, getString(R.string.gsConnectFailed), Toast.LENGTH_SHORT).show();
			}else{
				Intent controlDotListActivity = new Intent(OpenDoorActivity.this, ControlDotListActivity.class);
				startActivity(controlDotListActivity);
			}
		});

		mbt_bltopendoor.setOnClickListener(view -> {
			if (mScanViFlag == false) {
				mScanViFlag=true;
				// 调用摇一摇后需要执行的动作
				mShakeListener.stop();// 关闭监听器
				startAnim(); // 开始 摇一摇手掌动画
				startVibrato(); // 开始 震动
				if(mHasBluetoothFlag == true){
                    mProgressBar.setVisibility(View.VISIBLE);
                    mScanOneOpenFlag=true;
                    mHandler.sendEmptyMessage(0);
                } else {
                    Toast.makeText(OpenDoorActivity.this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
                }
				new Handler().postDelayed(() -> {
					mVibrator.cancel();
					if(!mPausedFlag) mShakeListener.start();
					mScanViFlag=false;
				}, 3000); // 摇一摇动画结束后，重新开启
			}
		});

		// List mode: the same scan without the animation or the shake-listener stop, but with
		// mScanOneOpenFlag false, so ScanRunnable shows every match after the scan period.
		mbt_listopendoor.setOnClickListener(view -> {
			if(mScanViFlag == false) {
				mScanViFlag=true;
                if(mHasBluetoothFlag == true){
                    mProgressBar.setVisibility(View.VISIBLE);
                    mScanOneOpenFlag=false;
                    Toast.makeText(OpenDoorActivity.this, R.string.gsFindAllDevicesStr, Toast.LENGTH_LONG).show();
                    mHandler.sendEmptyMessage(0);
                } else {
                    Toast.makeText(OpenDoorActivity.this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
                }
				new Handler().postDelayed(() -> {
					mVibrator.cancel();
					if(!mPausedFlag) mShakeListener.start();
					mScanViFlag=false;
				}, 3000); // 摇一摇动画结束后，重新开启
			}
		});

		player = MediaPlayer.create(this, R.raw.awe);
		player.setLooping(false);
        // Bluetooth support is decided once here; without BLE or an adapter, later triggers only
        // show the not-supported toast.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            mHasBluetoothFlag=false;
        } else {
            final BluetoothManager bluetoothManager =
                    (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();
            if (mBluetoothAdapter == null) {
                Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
                mHasBluetoothFlag=false;
            } else{
                mHasBluetoothFlag=true;
                // On API S and later, the service is bound only if both Bluetooth permissions are
                // already granted; otherwise a request with code 1002 is made, and
                // onRequestPermissionsResult calls InitBlueServer once all are granted.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S){
                    mPermissionList.clear();
                    //判断哪些权限未授予
                    for (int i = 0; i < permissions.length; i++) {
                        if (ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                            mPermissionList.add(permissions[i]);
                        }
                    }
                    //判断是否为空
                    if (mPermissionList.isEmpty()) {//未授予的权限为空，表示都授予了
                        InitBlueServer();
                    } else {//请求权限方法
                        String[] ss = mPermissionList.toArray(new String[mPermissionList.size()]);//将List转为数组
                        ActivityCompat.requestPermissions(getParent(), ss, 1002);
                    }
                }else{
                    InitBlueServer();
                }
            }
        }
	}
	//开启蓝牙服务
	void InitBlueServer(){
        // If the adapter is off, this asks the user to enable it with request code 10010, and
        // onActivityResult calls this method again on success. Nothing is bound in that call.
        if (!mBluetoothAdapter.isEnabled()) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(intent, 10010);
        }else
        if (gattServiceIntent == null) {
            // gattServiceIntent doubles as the initialized marker: the scanner, settings, binding
            // and receiver registration happen only while it is null.
            mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
            // Low-latency mode gives the fastest discovery within the 5-second window.
            ScanSettings.Builder leScanSettingsBuilder = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);   //扫描模式（耗电量对比：SCAN_MODE_LOW_POWER      SCAN_MODE_BALANCED       SCAN_MODE_LOW_LATENCY）
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // On API M and later, every matching advertisement is reported, and sticky
                // matching is used.
                leScanSettingsBuilder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
                leScanSettingsBuilder.setMatchMode(ScanSettings.MATCH_MODE_STICKY);
            }
            // A report delay of 0 delivers each result at once through onScanResult instead of in
            // batches.
            if (mBluetoothAdapter.isOffloadedScanBatchingSupported()) {
                leScanSettingsBuilder.setReportDelay(0L);
            }
            mLeScanSettings=leScanSettingsBuilder.build();
            gattServiceIntent = new Intent(OpenDoorActivity.this, BluetoothLeService.class);
            // Binds and registers on the application context; onPause and onResume must use the
            // same context to unbind and rebind.
            getApplicationContext().bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
            getApplicationContext().registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        }
	}
	//设置开门数据（蓝牙），生成二维码
	public void refreshQRCodeData(){
		// By default the QR code holds the plain card-number string; only QR type "2" replaces it
		// with the timed payload.
		String openDoorDataStr=globaldata.gUserCardNoString;
		byte[] encryptData= new byte[26];
		byte[] decryptData=new byte[26];
		// Builds a 26-byte payload. Bytes 0–4 are a header, 5–11 hold the expiry time, 12–15 are a
		// second header, 16–23 hold the card number, and 24–25 hold random bytes. The payload is
		// then scrambled and Base64-encoded.
		if(globaldata.gQRCodeTypeString.equals("2")){
            long longCardNo=0;

            try
            {
                // A non-numeric card string leaves longCardNo at 0, so the payload still builds,
                // with a zero card number.
                longCardNo=Long.parseLong(globaldata.gUserCardNoString,10);
            }
            catch(NumberFormatException e)
            {
                e.printStackTrace();
            }
            Calendar cal = Calendar.getInstance();
            Date dt = new Date();
            cal.setTime(dt);
            // The expiry is now plus gQRCodeValidMinutes, or 5 minutes when that is 0. For
            // example, 14:58:30 plus 5 minutes gives 15:03:30, which wraps into the next hour.
            if(globaldata.gQRCodeValidMinutes != 0){
                cal.add(Calendar.MINUTE, globaldata.gQRCodeValidMinutes);
            }else{
                cal.add(Calendar.MINUTE, 5);
            }
			decryptData[0]=(byte) 0x01;
			decryptData[1]=(byte) 0x00;
			decryptData[2]=(byte) 0x08;
			decryptData[3]=(byte) 0x00;
			decryptData[4]=(byte) 0x00;
			// Each time field goes through Converter.HextoBCD in second, minute, hour, day,
			// week-of-month, month, year order.
			decryptData[5]=(byte) Converter.HextoBCD(cal.get(Calendar.SECOND));
			decryptData[6]=(byte) Converter.HextoBCD(cal.get(Calendar.MINUTE));
			decryptData[7]=(byte) Converter.HextoBCD(cal.get(Calendar.HOUR_OF_DAY));
			decryptData[8]=(byte) Converter.HextoBCD(cal.get(Calendar.DATE));
			decryptData[9]=(byte) Converter.HextoBCD(cal.get(Calendar.WEEK_OF_MONTH));
			// Calendar.MONTH is zero-based, so 1 is added; the year is stored as its offset from
			// 2000.
			decryptData[10]=(byte) Converter.HextoBCD(cal.get(Calendar.MONTH) + 1);
			decryptData[11]=(byte) Converter.HextoBCD(cal.get(Calendar.YEAR) - 2000);
			decryptData[12]=(byte) 0x02;
			decryptData[13]=(byte) 0x00;
			decryptData[14]=(byte) 0x08;
			decryptData[15]=(byte) 0x00;
			// The card number is stored least significant byte first. For example, 123456
			// (0x1E240) gives bytes 16–18 as 0x40, 0xE2, 0x01, with bytes 19–23 all 0.
			decryptData[16]=(byte) longCardNo;
			decryptData[17]=(byte) (longCardNo>>8);
			decryptData[18]=(byte) (longCardNo>>16);
			decryptData[19]=(byte) (longCardNo>>24);
			decryptData[20]=(byte) (longCardNo>>32);
			decryptData[21]=(byte) (longCardNo>>40);
			decryptData[22]=(byte) (longCardNo>>48);
			decryptData[23]=(byte) (longCardNo>>>56);
			// A random value from 0 to 65535, stored low byte first, so two codes built in the
			// same second still differ.
			Random rand = new Random();
			int Parm1 = rand.nextInt(65536);
			decryptData[24]=(byte) (Parm1);
			decryptData[25]=(byte) (Parm1>>>8);
			// Scrambles all 26 bytes into encryptData; decryptData is the plain input.
			DecryptBuffer(decryptData,encryptData,26,(short)0);
			openDoorDataStr="kkqc://v01"+Base64.encodeToString(encryptData,Base64.DEFAULT);
		}
		// 下面这句是与普通二维码生成唯一不同的地方，意思是将二维码图片设置在中央
		Bitmap bmp=QRCodeUtil.createImage(openDoorDataStr,200,200,BitmapFactory.decodeResource(getResources(),R.drawable.kklogo));
		// The QR bitmap is 200×200 with the logo drawable placed in its centre.
		mimgview.setImageBitmap(bmp);
	}
	/**
	 * Scrambles a buffer by XOR with a keystream from a shift register seeded with 0x5A69. The
	 * keystream does not depend on the data, so running the output through again restores the
	 * input. len must not exceed either array's length. The last argument is not read.
	 */
	private void  DecryptBuffer(byte[] Source,byte[] Dest,int len,short Parm1){
		int LFSR=0x5A69;
		int Tap;
		byte NewBit=0;
		// For each byte, feedback bit NewBit is the XOR of the register bits selected by masks 2,
		// 4, 16 and 32768.
		for(int i=0;i< len;i++){
			NewBit=0;
			for(int j=0;j< 4;j++){
				switch(j){
					case 0:
						Tap=2;
						break;
					case 1:
						Tap=4;
						break;
					case 2:
						Tap=16;
						break;
					case 3:
						Tap=32768;
						break;
					default:
						Tap=2;
						break;
				}
				// Trace: 0x5A69 has none of the four tap bits set, so NewBit is 0. The next value,
				// 0xB4D2, has three set, so NewBit is 1.
				if((LFSR&Tap)>0){
					NewBit^=1;
				}
			}
			// LFSR is an int and is never masked, so its high bits keep growing, while the 32768
			// tap still reads bit 15.
			LFSR <<=1;
			LFSR|=NewBit;
			// Each output byte is the input XOR the register's low 8 bits. The first byte uses
			// 0xD2 (from 0xB4D2), and the second uses 0xA5 (from 0x169A5).
			Dest[i] = (byte) (Source[i]^(LFSR&0xFF));
		}
	}

	/**
	 * 查找到投放广播BroadcastReceiver
	 * */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Handles service broadcasts in order: connected, services discovered, data or error,
			// disconnected. Every end state closes the service and hides the progress bar.
			final String action = intent.getAction();
			if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
				mConnected = true;
			} else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {	//蓝牙连接断开
				mConnected = false;
                mBluetoothLeService.close();
				mProgressBar.setVisibility(View.INVISIBLE);
			} else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED"
					.equals(action)) {		//完成蓝牙连接
                // Waits 200 ms after discovery before message 1 sends the open command.
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mHandler.sendEmptyMessage(1);
			} else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
				String replyString = intent
						.getStringExtra("com.example.bluetooth.le.EXTRA_DATA");
				if (replyString != null) {
                    // The reply string is turned back into bytes with the platform default
                    // charset. A valid reply has 8 bytes, starts with 0x1B 0x4B, and its byte 7
                    // equals the XOR of bytes 0–6.
                    byte btArray[] = replyString.getBytes();
                    if(btArray.length == 8){
                        if((btArray[0] == 0x1B) && (btArray[1] == 0x4B) ) {
                            byte wLRC = 0;
                            for (int i = 0; i < 7; i++) {
                                wLRC ^= btArray[i];
                            }
                            if(wLRC == btArray[7]) { //LRC校验比较
                                // Only this byte 5/6 pair shows the success toast. A reply with a
                                // valid LRC but other values in bytes 5 and 6 shows no message.
                                if ((btArray[5] == 0x0E) && (btArray[6] == (byte) 0x40)) {
                                    mHandler.sendEmptyMessage(2);
                                }
                            }else{
                                // Message 3 is an LRC mismatch, and message 4 is a wrong header or
                                // length; both show the failure toast.
                                mHandler.sendEmptyMessage(3);
                            }
                        }else{
                            mHandler.sendEmptyMessage(4);
                        }
                    }else{
                        mHandler.sendEmptyMessage(4);
                    }
                }
                // Any data reply ends the session: the connection is closed whether or not the
                // reply was valid.
                mConnected = false;
				mBluetoothLeService.close();
				mProgressBar.setVisibility(View.INVISIBLE);
			}else if ("Gatt_Status_Error_REST".equals(action)) {	//蓝牙连接失败
				mConnected = false;
                mBluetoothLeService.close();
				Toast.makeText(OpenDoorActivity.this, getString(R.string.gsBltOpenDoorFailedString), Toast.LENGTH_LONG).show();
				mProgressBar.setVisibility(View.INVISIBLE);
			}
		}
	};
	/**
	 * 查找到投放广播BroadcastReceiver 用来注册
	 *
	 */

	private static IntentFilter makeGattUpdateIntentFilter() {
		// Matches the actions handled in mGattUpdateReceiver. BluetoothDevice.ACTION_UUID is also
		// added, but the receiver has no branch for it.
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
		intentFilter
				.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
		intentFilter.addAction(BluetoothDevice.ACTION_UUID);
		intentFilter.addAction("Gatt_Status_Error_REST");
		return intentFilter;
	}
	// Code to manage Service lifecycle.
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName,
									   IBinder service) {
			// Takes the service object from its local binder; if initialize fails, the screen
			// closes.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
					.getService();
			if (!mBluetoothLeService.initialize()) {
				Log.e("ContentValues", "Unable to initialize Bluetooth");
				finish();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
		}
	};

    /**
     * 蓝牙服务
     */
	private Intent gattServiceIntent=null;

	// 扫描结果列表成员变量
	private  List<BluetoothDevice> mLeDevices = new ArrayList<BluetoothDevice>();
	/**
	 * Runs SCAN_PERIOD after a scan starts, unless message 5 has removed it first.
	 */
	private Runnable ScanRunnable =  new Runnable() {
		@Override
		public void run() {
			// If the scan is still running, this stops it and acts on the results. If the scan was
			// already stopped elsewhere, it only hides the progress bar.
			if (mScanning == true) {
				// Stops scanning after a pre-defined scan period.
				mScanning = false;
				mBluetoothLeScanner.stopScan(mLeScanCallback);	//查找结束

				if(mLeDevices.size()>0){
					if(mLeDevices.size()==1){
						// With exactly one match, it connects at once.
						mDeviceAddress = mLeDevices.get(0).getAddress(); //OTO开门
						mBluetoothLeService.connect(mDeviceAddress);
					}else{
						if(mLeDeviceNameList.size()>0){
							mLeDeviceNameList.clear();
						}
						// With several matches, at most the first 10 names are listed, in
						// mLeDevices order, so a dialog row index is also the mLeDevices index.
						if(mLeDevices.size()>10){
							for(int n=0;n<10;n++){
								mLeDeviceNameList.add(mLeDevices.get(n).getName());
							}
						}else{
							for(int n =0;n<mLeDevices.size();n++){
								mLeDeviceNameList.add(mLeDevices.get(n).getName());
							}
						}
						DispDoorListDialog();
					}
				}else{
					mProgressBar.setVisibility(View.INVISIBLE);
					Toast.makeText(OpenDoorActivity.this,getString(R.string.gsSearchNoDeviceString),Toast.LENGTH_LONG).show();
				}
			}
			else{
				mProgressBar.setVisibility(View.INVISIBLE);
			}
		}
	};

    private ScanCallback mLeScanCallback = new ScanCallback() {
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            super.onScanResult(callbackType, result);
            BluetoothDevice device = result.getDevice();
            // Ignores nameless devices and devices already collected, so each device is added once
            // per scan.
            if(device.getName()==null ){
                return;
            }else if(mLeDevices.contains(device)){
                return;
            }else{
				int Irssi = result.getRssi();
                int gIrssi = globaldata.gIrssi;
                // In list mode, the threshold is forced to -88. The check below then lets every
                // RSSI pass, as it does in single mode when gIrssi itself is -88.
                if(mScanOneOpenFlag == false) {
                    gIrssi = -88;
                }
                byte[] btBleValue = result.getScanRecord().getBytes();
                // In single mode, the advertisement must be stronger than gIrssi. For example,
                // with -70, an RSSI of -65 passes and -80 is dropped.
                if ((gIrssi == -88) || (Irssi  > gIrssi)) {	//信号强度过滤
                    if(device.getName()!=null){
						// Copies scan-record bytes 7–22 into a 16-byte frame.
						byte btTemp[] = new byte[16];
						for(int i=0;i<16;i++){
							btTemp[i]=btBleValue[i+7];
						}
						byte  wLRC = 0;
						for(int i=0;i<15;i++){
							wLRC  ^= btTemp[i];
						}
						// The frame is accepted only if byte 15 equals the XOR of bytes 0–14 and
						// bytes 0–3 match the fixed header.
						if((wLRC == btTemp[15]) && (btTemp[0] == (byte) 0x4B) && (btTemp[1] == (byte) 0x4B) &&(btTemp[2] == (byte) 0x52) &&(btTemp[3] == (byte) 0x44)) { 	//三防新广播
							mLeDevices.add(device);
							// In single mode, the first accepted device at once ends the scan
							// through message 5.
							if(mScanOneOpenFlag == true){
								mHandler.sendEmptyMessage(5);
							}
						}
                    }
                }
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            // A scan that fails to start is reported with the same failure toast as a bad reply.
            mHandler.sendEmptyMessage(3);
        }
    };

    /**
     * Runs on the main thread and is driven by the scan, receiver and button code, through message
     * codes 0 to 5.
     */
    public final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Message 0 closes any open connection and waits 500 ms, then starts a new scan.
                case 0:     //重复连接？
                    if (mConnected == true) {
                        mBluetoothLeService.close();
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
					scanLeDevice(true);
                    break;
                // Message 1 is posted after service discovery and sends the open command.
                case 1:
                    openDoor();
                    break;
				case 2:
					Toast.makeText(OpenDoorActivity.this, getString(R.string.gsBltOpenDoorOKString), Toast.LENGTH_SHORT).show();
					break;
				case 3:
					Toast.makeText(OpenDoorActivity.this, getString(R.string.gsBltOpenDoorFailedString), Toast.LENGTH_SHORT).show();
					break;
				case 4:
					Toast.makeText(OpenDoorActivity.this, getString(R.string.gsBltOpenDoorFailedString), Toast.LENGTH_SHORT).show();
					break;
				// Message 5 stops the scan and cancels the pending timeout. It then connects only
				// if exactly one device was collected.
				case 5:
					if (mScanning == true) {
						mScanning = false;
						mBluetoothLeScanner.stopScan(mLeScanCallback);
					}
					mHandler.removeCallbacks(ScanRunnable);
					if(mLeDevices.size()==1){
						mDeviceAddress = mLeDevices.get(0).getAddress(); //OTO开门
						mBluetoothLeService.connect(mDeviceAddress);
					}
					break;
                default:
                    break;
            }
        }
    };

    /**
     * OpenDoor
     */
    public void openDoor(){
        // Only sends while a GATT connection is up; otherwise it does nothing.
        if(mConnected == false){
            return;
        }
        byte[] btCmdArray = new byte[15];
        byte wLRC=0;
        long longCardNo=0;

        // Builds a 15-byte command: a 5-byte header, a length byte, the 8-byte card number and an
        // XOR check byte.
        btCmdArray[0] = 0x1A;
        btCmdArray[1] = 0x4B;   //KK
        btCmdArray[2] = 0x31;
        btCmdArray[3] = 0x39;   //19 版本
        btCmdArray[4] = 0x44;   //D 设备为门禁
        try
        {
			longCardNo=Long.parseLong(globaldata.gUserCardNoString,10);
        }
        catch(NumberFormatException e)
        {
            e.printStackTrace();
        }
        // The length byte is 0x08 for a card number of zero or more, including the 0 left after a
        // parse failure, and 0x04 for a negative one.
        if(longCardNo > (-1)){
			btCmdArray[5] = 0x08;   //长度指令
        }else{
			btCmdArray[5] = 0x04;   //长度指令
        }
        // Unlike the QR payload, the card number is sent most significant byte first. For example,
        // 123456 puts 0x01, 0xE2, 0x40 in bytes 11–13.
        btCmdArray[6]=(byte) (longCardNo>>>56);
        btCmdArray[7]= (byte) (longCardNo>>48);
        btCmdArray[8]=(byte) (longCardNo>>40);
        btCmdArray[9]= (byte) (longCardNo>>32);
        btCmdArray[10]=(byte) (longCardNo>>24);
        btCmdArray[11]=(byte) (longCardNo>>16);
        btCmdArray[12]=(byte) (longCardNo>>8);
        btCmdArray[13]= (byte) longCardNo;
        // Byte 14 is the XOR of bytes 0–13, the same LRC scheme used for the reply and the
        // advertisement frames.
        for(int i=0;i<14;i++){
            wLRC  ^= btCmdArray[i];
        }
        btCmdArray[14] = wLRC;

        mBluetoothLeService.WriteByteValue(btCmdArray);
    }

	// 开始摇一摇手掌动画
	public void startAnim() {

		/**
		 * 向上位移，并隐藏 动画集合
		 */
		AnimationSet animSetUp = new AnimationSet(true);
		// The upper panel moves up by half its height over 1000 ms, and a second translation
		// starting at 1000 ms moves it down by the same amount. The lower panel mirrors this.
		TranslateAnimation upUp = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -0.5f);
		upUp.setDuration(1000);
		TranslateAnimation upDown = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		upDown.setDuration(1000);
		upDown.setStartOffset(1000);
		animSetUp.addAnimation(upUp);
		animSetUp.addAnimation(upDown);
		mImgUp.startAnimation(animSetUp);

		/**
		 * 向下位移，并隐藏 动画集合
		 */
		AnimationSet animSetDown = new AnimationSet(true);
		TranslateAnimation downDown = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		downDown.setDuration(1000);
		TranslateAnimation downUp = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -0.5f);
		downUp.setDuration(1000);
		downUp.setStartOffset(1000);
		animSetDown.addAnimation(downDown);
		animSetDown.addAnimation(downUp);
		mImgDown.startAnimation(animSetDown);

	}

	/**
	 * 开始振动
	 */
	public void startVibrato() {
		player.start();
		// Vibrator pattern: wait 500 ms, vibrate for 200, pause 500, vibrate for 200. The -1 means
		// no repeat. The sound plays at the same time.
		mVibrator.vibrate(new long[]{500, 200, 500, 200}, -1);           //震动N次
	}

	@Override
	protected void onResume() {
		super.onResume();
		mPausedFlag=false;
		mShakeListener.start(); //摇一摇启动
		// The first resume after onCreate skips rebinding. Later resumes rebind the service and
		// receiver that onPause released, but only if InitBlueServer ran.
		if(mBindServerFirst==true){
            mBindServerFirst=false;
		}else{
		    //蓝牙再次启动
			if((mHasBluetoothFlag == true)&&(gattServiceIntent != null)) {
				getApplicationContext().bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
				getApplicationContext().registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
			}
		}
		// Rebuilds the QR code on every resume, so a timed code gets a new expiry and new random
		// bytes.
		refreshQRCodeData();
	}



	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mShakeListener!=null){
			mShakeListener.stop();  //摇一摇应用，结束前关闭
		}
		player.release();
		// Stops any scan and closes the service connection only if one exists; the pending timeout
		// is removed either way.
		if((mHasBluetoothFlag == true)&&(mBluetoothLeService != null)) {
			scanLeDevice(false);
			mProgressBar.setVisibility(View.INVISIBLE);
			mBluetoothLeService.close();
			mBluetoothLeService = null;
		}
        mHandler.removeCallbacks(ScanRunnable);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mPausedFlag=true;
		mShakeListener.stop();
        // Stops scanning and releases the receiver and binding, under the same condition used to
        // rebind them in onResume.
        if((mHasBluetoothFlag == true)&&(gattServiceIntent != null)) {
            scanLeDevice(false);
            mProgressBar.setVisibility(View.INVISIBLE);
            getApplicationContext().unregisterReceiver(mGattUpdateReceiver);
			getApplicationContext().unbindService(mServiceConnection);
        }

	}

	/**
	 * 初始化组件
	 */
	private void findViewById() {
		//实现摇一摇界面代码
		mImgUp    = findViewById(R.id.shakeImgUp);
		mImgDown   = findViewById(R.id.shakeImgDown);

		//开门二维码生成 页面显示
		mimgview=findViewById(R.id.QRCodeImg);
		//主站控制点选择
		mbt_telgoopendoor=findViewById(R.id.bt_telgoopendoor);

		//蓝牙开门
		mbt_bltopendoor=findViewById(R.id.bt_bltopendoor);
		mProgressBar=findViewById(R.id.bltopenProgressBar);

        //显示所有门禁
		mbt_listopendoor=findViewById(R.id.bt_listopendoor);
	}

	/**
	 * 设置AlertDialog的Title
	 *
	 */
	private void GetLocationPermission(String strContent) {
		// Shows a dialog explaining why location is needed, with a custom centred title. The
		// positive button opens the system location settings with request code 10030.
		TextView title = new TextView(this);
		title.setText(getString(R.string.gsgetAuthTitleString));
		title.setPadding(0, 25, 0, 0);
		title.setGravity(Gravity.CENTER);
		title.setTextSize(18);
		title.setTextColor(Color.BLACK);
		// 自定义标题
		AlertDialog.Builder btnDialog = new AlertDialog.Builder(this,R.style.AlertDialogCustom);  //设置提示框
		btnDialog.setCustomTitle(title);
		btnDialog.setMessage(strContent); //设置显示的内容
		btnDialog.setPositiveButton(getString(R.string.gsgoAuthString), (dialog, which) -> {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivityForResult(intent, 10030);
        });
		btnDialog.setNeutralButton(getString(R.string.gsCancel), (dialog, which) -> dialog.cancel());
		AlertDialog alert = btnDialog.create();
		alert.show();
        alert.getWindow().setBackgroundDrawableResource(R.drawable.shape_bg_waring);

	}

    private void DispDoorListDialog() {
        String strdeviceList[]=new String[mLeDeviceNameList.size()];
        for(int n=0;n<mLeDeviceNameList.size();n++){
            strdeviceList[n]=mLeDeviceNameList.get(n);
        }

        // Single-choice list of door names; the checked row is the index last chosen in
        // DoorListOnClick.
        AlertDialog alertdialog = new AlertDialog.Builder(OpenDoorActivity.this,R.style.AlertDialogCustom)
                .setTitle(getString(R.string.gsSelectDoorOpenString))
                .setSingleChoiceItems(strdeviceList, DoorListOnClick.getIndex(), DoorListOnClick).create();
        setDoorListView(alertdialog.getListView());
        alertdialog.show();
        alertdialog.getWindow().setBackgroundDrawableResource(R.drawable.shape_bg_waring);
    }
	// 创建单选列表（门禁列表）
	class RadioOnClick implements DialogInterface.OnClickListener {
		/**
		 * The row last chosen in the door dialog.
		 */
		private int index;
		public RadioOnClick(int index) {
			this.index = index;
		}
		public void setIndex(int index) {
			this.index = index;
		}
		public int getIndex() {
			return index;
		}

		@Override
		public void onClick(DialogInterface dialog, int whichButton) {
			setIndex(whichButton);
			// 连接选中的门禁并关闭列表对话框
            mDeviceAddress = mLeDevices.get(index).getAddress(); //OTO开门
            mBluetoothLeService.connect(mDeviceAddress);
			dialog.dismiss();
		}
	}
	public ListView getDoorListView() {
		return doorListView;
	}
	public void setDoorListView(ListView doorListView) {
		this.doorListView = doorListView;
	}
	@Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the Bluetooth-enable request (10010) is handled. On success, setup is retried; on
		// refusal, Bluetooth features are turned off for this screen.
		if(requestCode==10010){
			if(resultCode==RESULT_OK){
				InitBlueServer();
			}else {
				Toast.makeText(getApplicationContext(), getString(R.string.gsbluetooth_notEnalble), Toast.LENGTH_LONG).show();
				mHasBluetoothFlag = false;
			}
		}
	}

    /*
     * 启动/取消扫描设备
     */
    private void scanLeDevice(final boolean enable) {
        if (enable) {
            // Skips a second start while a scan is running.
            if(mScanning == true)
                return;
            if (!mBluetoothAdapter.isEnabled()) {
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(intent, 10010);
                return;
            }
            // Starting a scan first makes sure the scanner and service exist.
            if (gattServiceIntent == null) {
                InitBlueServer();
            }
            // Clears earlier results so the single/multiple decision counts only this scan.
            mLeDevices.clear();

            // With location services off, or the location op set to ignored, this shows the
            // settings dialog instead of scanning.
            if(isLocServiceEnable(OpenDoorActivity.this)==false){
                GetLocationPermission(getString(R.string.gsOpenGPSStr));
                mProgressBar.setVisibility(View.INVISIBLE);
            }else{
                // Two op codes are checked; a -1 result is never MODE_IGNORED, so the scan goes
                // ahead.
                int op = checkOp(this, 2, AppOpsManager.OPSTR_FINE_LOCATION);
                int opt = checkOp(this, 1, AppOpsManager.OPSTR_FINE_LOCATION);
                if((AppOpsManager.MODE_IGNORED == op)||(AppOpsManager.MODE_IGNORED == opt)) {
                    mProgressBar.setVisibility(View.INVISIBLE);
                    GetLocationPermission(getString(R.string.gsOpenLocalPointStr));
                }else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
						mPermissionList.clear();
						//判断哪些权限未授予
						for (int i = 0; i < permissions.length; i++) {
							if (ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
								mPermissionList.add(permissions[i]);
							}
						}
						//判断是否为空
						if (mPermissionList.isEmpty()) {//未授予的权限为空，表示都授予了
							mScanning = true;
							// Starts the scan with no filters, using the settings from
							// InitBlueServer; ScanRunnable is posted to end it after SCAN_PERIOD.
							mBluetoothLeScanner.startScan(null, mLeScanSettings, mLeScanCallback);
							mHandler.postDelayed(ScanRunnable, SCAN_PERIOD);
						} else {//请求权限方法
							String[] ss = mPermissionList.toArray(new String[mPermissionList.size()]);//将List转为数组
							ActivityCompat.requestPermissions(getParent(), ss, 1002);
						}
					}else{
						mScanning = true;
						mBluetoothLeScanner.startScan(null, mLeScanSettings, mLeScanCallback);
						mHandler.postDelayed(ScanRunnable, SCAN_PERIOD);
					}
                }
            }
        } else {
            // Stopping is a no-op when no scan is running.
            if (mScanning == true) {
                mScanning = false;
                mBluetoothLeScanner.stopScan(mLeScanCallback);
            }
        }
    }
    public static boolean isLocServiceEnable(Context context) {
        LocationManager locationManager
                = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // True if either the GPS or the network provider is enabled.
        return gps || network;
    }

    // 通过反射调用AppOpsManager.checkOp查询权限状态
    public static int checkOp(Context context, int op, String OP_LOCATION) {
        // Returns the app-op mode for op, or -1 below KitKat.
        final int version = Build.VERSION.SDK_INT;
        if (version >= Build.VERSION_CODES.KITKAT) {
            Object object = context.getSystemService(Context.APP_OPS_SERVICE);
            Class c = object.getClass();
            try {
                Class[] cArg = new Class[3];
                cArg[0] = Integer.TYPE;
                cArg[1] = Integer.TYPE;
                cArg[2] = String.class;
                // Uses reflection to call AppOpsManager.checkOp(int, int, String) with the calling
                // UID and this package.
                Method lMethod = c.getDeclaredMethod("checkOp", cArg);
                return (Integer) lMethod.invoke(object, op, Binder.getCallingUid(), context.getPackageName());
            } catch (Exception e) {
                e.printStackTrace();
                // If reflection fails, API M and later fall back to AppOpsManagerCompat.noteOp
                // with the fine-location op string; earlier versions return -1.
                if (version >= Build.VERSION_CODES.M) {
                    return AppOpsManagerCompat.noteOp(context, OP_LOCATION, context.getApplicationInfo().uid, context.getPackageName());
                } else {
                    return -1;
                }
            }
        } else
            return -1;
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1002) {
            boolean isGetAllPermission = true;
            // Every result must be granted to retry setup; an empty results array also counts as
            // all granted.
            for (int result : grantResults) {
                isGetAllPermission &= result == PackageManager.PERMISSION_GRANTED;
            }

            if (!isGetAllPermission) {
                Toast.makeText(this, R.string.permission_denied, Toast.LENGTH_SHORT).show();
            } else {
                InitBlueServer();
            }
        }
    }
}
