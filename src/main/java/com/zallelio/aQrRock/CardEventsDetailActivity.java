package com.zallelio.aQrRock;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zallelio.xmldata.globaldata;

//刷卡记录详细
public class CardEventsDetailActivity extends Activity {
	private TextView mTextView2, mTextView3, mTextView4, mTextView5, mTextView6, mTextView7, mTextView8, mTextView9,
			mTextView10, mTextView11, mTextView12, mTextView13, mTextView14, mTextView15;

	private Button mCancelButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		globaldata.setTranslucentStatus(this.getWindow());
		setContentView(R.layout.activity_card_events_detail);
		findViewById();
		setListener();
		init();
	}

	private void findViewById() {
		mTextView2 = findViewById(R.id.textView17);
		mTextView3 = findViewById(R.id.textView18);
		mTextView4 = findViewById(R.id.textView19);
		mTextView5 = findViewById(R.id.textView20);
		mTextView6 = findViewById(R.id.textView21);
		mTextView7 = findViewById(R.id.textView22);
		mTextView8 = findViewById(R.id.textView23);
		mTextView9 = findViewById(R.id.textView24);
		mTextView10 = findViewById(R.id.textView25);
		mTextView11 = findViewById(R.id.textView26);
		mTextView12 = findViewById(R.id.textView27);
		mTextView13 = findViewById(R.id.textView28);
		mTextView14 = findViewById(R.id.textView29);
		mTextView15 = findViewById(R.id.textView30);
		mCancelButton = findViewById(R.id.bt_eventuCancel);
	}

	private void setListener() {
		mCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				CardEventsDetailActivity.this.finish();
			}
		});
	}

	private void init() {
		mTextView2.setText(globaldata.gSelectCarddataDetail.geteVTimeString());
		mTextView3.setText(globaldata.gSelectCarddataDetail.geteVCodeString());
		mTextView4.setText(globaldata.gSelectCarddataDetail.geteVNameString());
		mTextView5.setText(globaldata.gSelectCarddataDetail.getAddressNameString());
		mTextView6.setText(globaldata.gSelectCarddataDetail.getLineidString());
		mTextView7.setText(globaldata.gSelectCarddataDetail.getdPUIDString());
		mTextView8.setText(globaldata.gSelectCarddataDetail.getdPUNameString());
		mTextView9.setText(globaldata.gSelectCarddataDetail.getDotIDString());
		mTextView10.setText(globaldata.gSelectCarddataDetail.getDotNameString());
		mTextView11.setText(globaldata.gSelectCarddataDetail.getCardNOString());
		mTextView12.setText(globaldata.gSelectCarddataDetail.getDeptNameString());
		mTextView13.setText(globaldata.gSelectCarddataDetail.getPersonnalIDString());
		mTextView14.setText(globaldata.gSelectCarddataDetail.getPersonnalCodeString());
		mTextView15.setText(globaldata.gSelectCarddataDetail.getPersonnalNameString());
	}

}
