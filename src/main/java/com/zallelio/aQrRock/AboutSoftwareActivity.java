/*
 * Shows the application's label and the installed package's version name on an About screen.
 * onCreate makes the status bar translucent and inflates the layout before anything else. It then
 * binds the three views, so the back listener and the texts set by init always find them.
 */
package com.zallelio.aQrRock;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.zallelio.xmldata.globaldata;

//关于软件:软件名称和版本
public class AboutSoftwareActivity extends Activity {

	private Button mBackButton;
	private TextView mTw_aboutAppName;
	private TextView mTw_aboutVersion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		globaldata.setTranslucentStatus(this.getWindow());
		setContentView(R.layout.activity_about_software);
		findViewById();
		setListener();
		init();
	}

	private void findViewById() {
		mBackButton = findViewById(R.id.bt_aboutBack);
		mTw_aboutAppName = findViewById(R.id.tw_aboutAppName);
		mTw_aboutVersion = findViewById(R.id.tw_aboutVersion);
	}

	private void setListener() {
		mBackButton.setOnClickListener(v -> finish());
	}

	private void init() {
		mTw_aboutAppName.setText(getApplicationInfo().loadLabel(getPackageManager()));
		try {
			mTw_aboutVersion.setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
