/*
 * Shows a read-only detail view of one card swipe event. It copies fourteen text fields of the
 * record held in globaldata.gSelectCarddataDetail into labels, and a cancel button closes the
 * screen.
 */
package com.zallelio.aQrRock;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zallelio.xmldata.globaldata;

//刷卡记录详细
public class CardEventsDetailActivity extends Activity {
	/**
	 * One label per record field, bound in findViewById to textView17 through textView30 in
	 * declaration order.
	 */
	private TextView mEventTimeText, mEventCodeText, mEventNameText, mAddressNameText, mLineIdText, mDpuIdText, mDpuNameText, mDotIdText,
			mDotNameText, mCardNoText, mDeptNameText, mPersonnalIdText, mPersonnalCodeText, mPersonnalNameText;

	private Button mCancelButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		globaldata.setTranslucentStatus(this.getWindow());
		setContentView(R.layout.activity_card_events_detail);
		findViewById();
		setListener();
		// init must follow findViewById because it writes into the labels found there.
		init();
	}

	private void findViewById() {
		mEventTimeText = findViewById(R.id.textView17);
		mEventCodeText = findViewById(R.id.textView18);
		mEventNameText = findViewById(R.id.textView19);
		mAddressNameText = findViewById(R.id.textView20);
		mLineIdText = findViewById(R.id.textView21);
		mDpuIdText = findViewById(R.id.textView22);
		mDpuNameText = findViewById(R.id.textView23);
		mDotIdText = findViewById(R.id.textView24);
		mDotNameText = findViewById(R.id.textView25);
		mCardNoText = findViewById(R.id.textView26);
		mDeptNameText = findViewById(R.id.textView27);
		mPersonnalIdText = findViewById(R.id.textView28);
		mPersonnalCodeText = findViewById(R.id.textView29);
		mPersonnalNameText = findViewById(R.id.textView30);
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
		// Reads the shared selected record without a null check, so it must be set before this
		// screen starts; values are shown as they are, without formatting.
		mEventTimeText.setText(globaldata.gSelectCarddataDetail.geteVTimeString());
		mEventCodeText.setText(globaldata.gSelectCarddataDetail.geteVCodeString());
		mEventNameText.setText(globaldata.gSelectCarddataDetail.geteVNameString());
		mAddressNameText.setText(globaldata.gSelectCarddataDetail.getAddressNameString());
		mLineIdText.setText(globaldata.gSelectCarddataDetail.getLineidString());
		mDpuIdText.setText(globaldata.gSelectCarddataDetail.getdPUIDString());
		mDpuNameText.setText(globaldata.gSelectCarddataDetail.getdPUNameString());
		mDotIdText.setText(globaldata.gSelectCarddataDetail.getDotIDString());
		mDotNameText.setText(globaldata.gSelectCarddataDetail.getDotNameString());
		mCardNoText.setText(globaldata.gSelectCarddataDetail.getCardNOString());
		mDeptNameText.setText(globaldata.gSelectCarddataDetail.getDeptNameString());
		mPersonnalIdText.setText(globaldata.gSelectCarddataDetail.getPersonnalIDString());
		mPersonnalCodeText.setText(globaldata.gSelectCarddataDetail.getPersonnalCodeString());
		mPersonnalNameText.setText(globaldata.gSelectCarddataDetail.getPersonnalNameString());
	}

}
