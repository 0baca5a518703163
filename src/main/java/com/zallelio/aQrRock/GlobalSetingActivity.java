/*
 * Settings screen that opens the other configuration screens and signs the user out. The account
 * management, fault repair and visitor entries check connectivity first and show a toast instead
 * when offline. Back must be pressed twice within two seconds to exit, and exiting ends the whole
 * process.
 */
package com.zallelio.aQrRock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zallelio.xmldata.globaldata;

public class GlobalSetingActivity extends Activity {

    private Button mCancelAccountButton;
	private LinearLayout mAboutSoftware, mAccountManage, mAccountFaultRepair, mCreateVisitor, mSetingShortcutDoorLayout, mDistanceSetting;
	/**
	 * Time of the last Back press that showed the exit toast. It starts at 0, so the first press
	 * always shows the toast.
	 */
	private long mExitTime;


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// For example, a first press at time t shows the toast. A second press at t+1500 ms
			// exits, while one at t+2500 ms only shows the toast again and restarts the window.
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				Toast.makeText(GlobalSetingActivity.this, getString(R.string.gsPressAgainExit),
						Toast.LENGTH_SHORT).show();
				mExitTime = System.currentTimeMillis();
			} else {
				finish();
				// Kills the process after finishing, so no other activity or in-memory state of
				// the app survives.
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(0);
			}
			// Returning true consumes Back, so the default finish on the first press never
			// happens.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_global_seting);
        findViewById();
		setListener();
    }

	private void findViewById(){
		mCancelAccountButton = findViewById(R.id.setup_cancel_account);
		mAboutSoftware = findViewById(R.id.setup_about);
		mDistanceSetting = findViewById(R.id.setup_BluetoothDistance);
		mAccountManage = findViewById(R.id.setup_AccountManag);
		mCreateVisitor = findViewById(R.id.setup_GuestAuth);
		mAccountFaultRepair = findViewById(R.id.setup_AccountFaultRepair);
		mSetingShortcutDoorLayout = findViewById(R.id.setup_ShortcutDoor);
	}

	private void setListener(){
		mCancelAccountButton.setOnClickListener(view -> CancelAccountDialog());

		mAboutSoftware.setOnClickListener(view -> startActivity( new Intent(GlobalSetingActivity.this, AboutSoftwareActivity.class)));

		mAccountManage.setOnClickListener(v -> {
			if(globaldata.isConn(getApplicationContext()) == false) {
				Toast.makeText(GlobalSetingActivity.this, getString(R.string.gsConnectFailed),
						Toast.LENGTH_SHORT).show();
			}else {
				// Set false here and true by the password-reset screen, which also opens
				// AccountManageActivity, so the flag shows which route led there.
				globaldata.gsRetrievePswFlag = false;
				startActivity(new Intent(GlobalSetingActivity.this, AccountManageActivity.class));
			}
		});

		mAccountFaultRepair.setOnClickListener(v -> {
			if(globaldata.isConn(getApplicationContext()) == false) {
				Toast.makeText(GlobalSetingActivity.this, getString(R.string.gsConnectFailed),
						Toast.LENGTH_SHORT).show();
			}else {
				startActivity(new Intent(GlobalSetingActivity.this, FaultRepairActivity.class));
			}
		});

		mCreateVisitor.setOnClickListener(v -> {
			if(globaldata.isConn(getApplicationContext()) == false) {
				Toast.makeText(GlobalSetingActivity.this, getString(R.string.gsConnectFailed),
						Toast.LENGTH_SHORT).show();
			}else {
				startActivity(new Intent(GlobalSetingActivity.this, VisitorListActivity.class));
			}
		});

		mSetingShortcutDoorLayout.setOnClickListener(v -> startActivity(new Intent(GlobalSetingActivity.this, ShortcutDoorControllerActivity.class)));

		mDistanceSetting.setOnClickListener(view -> startActivity(new Intent(GlobalSetingActivity.this, BluetoothDistanceSettingActivity.class)));
	}

	// 退出账号
	private void CancelAccountDialog() {
		TextView title = new TextView(GlobalSetingActivity.this);
		title.setText(getString(R.string.gsLoginOut));
		title.setPadding(0, 25, 0, 0);
		title.setGravity(Gravity.CENTER);
		title.setTextSize(18);
		title.setTextColor(Color.BLACK);
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
		alertBuilder.setCustomTitle(title);
		alertBuilder.setMessage(getString(R.string.gsIsLoginOut));
		alertBuilder.setPositiveButton(
				getString(R.string.gsDone),(dialog, which) -> {
					// Sign-out blanks the stored password, card number and QR settings in the same
					// preferences file and turns off auto-login, then returns to the login screen.
					SharedPreferences.Editor editor = getSharedPreferences("AccessBLT_UserData", MODE_PRIVATE).edit();
					editor.putString("Password", "");
					editor.putString("UserCardNo", "");
					editor.putString("QRCodeType", "");
					editor.putInt("gQRCodeValidMinutes", 0);
					editor.putBoolean("AutoLoginFlag", false);
					editor.apply();

					startActivity(new Intent(GlobalSetingActivity.this, LoginActivity.class));
					finish();
					dialog.dismiss();
				});

		alertBuilder.setNeutralButton(
				getString(R.string.gsCancel),
				(dialog, which) -> dialog.cancel());

		AlertDialog alert = alertBuilder.create();

		alert.show();

		// The dialog's window is used only after show(), so the background is set last.
		alert.getWindow().setBackgroundDrawableResource(R.drawable.shape_bg_waring);

	}
}
