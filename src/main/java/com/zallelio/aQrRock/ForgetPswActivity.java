/*
 * Lets a user reset a forgotten password by phone. One button asks the web service to send a
 * verification code to the entered number, and another sends the number and code back for
 * confirmation. Each request runs on a SearchQueryThread, which posts the raw SOAP body to
 * QueryReturnHandler on the main thread. The handler trims that body and feeds it to
 * SAXXmlService, whose callbacks write the static errorcode and veriftystr fields that the handler
 * then reads. isLoadFlagBoolean blocks a second request while one is running, and a one-second
 * Runnable counts down 30 seconds before the code button works again.
 */
package com.zallelio.aQrRock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zallelio.util.WebserviceUtiler;
import com.zallelio.xmldata.globaldata;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlPullParserException;

public class ForgetPswActivity extends Activity {

	/**
	 * Created in init(), so init() must run before any button can start a request; the worker
	 * threads post their results to it.
	 */
	Handler QueryReturnHandler;
	/**
	 * Main-thread handler that drives the resend countdown; onDestroy removes the pending runnable
	 * from it.
	 */
	private Handler handler = new Handler();

	private ProgressBar mProgressBar;
	private Button mCancelButton, mbt_forgetpswComfi, mbt_getverifyno;
	private EditText metPhoneNoStr, metverifyno;
	private String mPhoneNoStr, mverifyno;

	/**
	 * True from dostart() until QueryReturnHandler receives a message; both buttons ignore clicks
	 * while it is set.
	 */
	private boolean isLoadFlagBoolean = false;

	/**
	 * Static because SAXXmlService is a static nested class: the parser writes it and the handler
	 * reads it right after parsing. It is reset to -1 before each parse, so a reply with no
	 * ErrCode element counts as a failure.
	 */
	private static int errorcode = -1;
	public static String veriftystr;
	/**
	 * Seconds left before another code may be requested; 30 means no countdown is running.
	 */
	int nextsenttimecount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		globaldata.setTranslucentStatus(this.getWindow());
		setContentView(R.layout.activity_forget_psw);
		findViewById();
		setListener();
		init();
	}

	@Override
	protected void onDestroy() {
		// Stops the countdown so it no longer updates the button once the activity is gone.
		handler.removeCallbacks(runnable);
		super.onDestroy();
	}

	private void findViewById() {
		mCancelButton = findViewById(R.id.forgetpswuCancel);
		mProgressBar = findViewById(R.id.forgetpswProgressBar);
		mbt_forgetpswComfi = findViewById(R.id.bt_forgetpswComfi);
		mbt_getverifyno = findViewById(R.id.bt_forgetpswgetverifyno);
		metPhoneNoStr = findViewById(R.id.et_forgetpswphoneno);
		metverifyno = findViewById(R.id.et_forgetpswverifyno);
	}

	private void setListener() {

		mCancelButton.setOnClickListener(view -> finish());

		mbt_forgetpswComfi.setOnClickListener(view -> {
			if (isLoadFlagBoolean == false) {
				mPhoneNoStr = metPhoneNoStr.getText().toString().trim();
				mverifyno = metverifyno.getText().toString().trim();

				// Both fields must be non-empty before confirming. The phone number is read again
				// here, so confirmation uses the current text rather than the value the focus
				// listener saved.
				if(mPhoneNoStr.equals("")){
					Toast.makeText(ForgetPswActivity.this, getString(R.string.gsp_InputPhoneNoString), Toast.LENGTH_SHORT).show();
					return;
				}
				if(mverifyno.equals("")){
					Toast.makeText(ForgetPswActivity.this, getString(R.string.gsp_InputVerifityCodeString), Toast.LENGTH_SHORT).show();
					return;
				}

				SearchQueryThread mSearchQueryThread = new SearchQueryThread(
						QueryReturnHandler);
				mSearchQueryThread.dostart(2);
			}
		});

		mbt_getverifyno.setOnClickListener(view -> {
			if (isLoadFlagBoolean == false) {
				// Disabled at once and enabled again only when the countdown ends, so requests are
				// at least 30 seconds apart. The number sent is the one the focus listener saved,
				// not one read again from the field.
				mbt_getverifyno.setEnabled(false);
				nextsenttimecount = 30;
				handler.postDelayed(runnable, 1000);
				SearchQueryThread mSearchQueryThread = new SearchQueryThread(
						QueryReturnHandler);
				mSearchQueryThread.dostart(1);
			}
		});

		metPhoneNoStr.setOnFocusChangeListener((v, hasFocus) -> {
			if (!hasFocus) {
				String phoneNumber = metPhoneNoStr.getText().toString().trim();
				// Only numbers of six or more characters unlock the code button, and only while no
				// countdown is running (count still 30). A shorter entry clears the saved number
				// and shows an error.
				if(phoneNumber.length() >= 6) {
					if (nextsenttimecount == 30) {
						mPhoneNoStr = phoneNumber;
						mbt_getverifyno.setEnabled(true);
					}
				}else{
					mPhoneNoStr = "";
					Toast.makeText(ForgetPswActivity.this, getString(R.string.gsInputPhoneNoErrString), Toast.LENGTH_SHORT).show();
				}
			}
		});

	}

	private void init() {
		isLoadFlagBoolean = false;
		errorcode = -1;
		nextsenttimecount = 30;
		// Stays disabled until the focus listener accepts a phone number.
		mbt_getverifyno.setEnabled(false);

		// Runs on the main thread. A what of 1 carries the code-request reply, 4 the confirmation
		// reply and 3 a failed call. Every message first clears the load flag and hides the
		// progress bar.
		QueryReturnHandler = new Handler() {
			@Override
			public void handleMessage(final Message msg) {
				super.handleMessage(msg);
				isLoadFlagBoolean = false;
				mProgressBar.setVisibility(View.INVISIBLE);

				switch (msg.what) {
					case 1:
						String strResult = msg.getData().getString("message");
						// Keeps only the text between the first '=' and the first ';' of the SOAP
						// body string; for example "a=<x/>; b" yields "<x/>". If either character
						// is missing, substring throws and the catch below shows the error toast.
						int resultStart = strResult.indexOf("=");
						int resultEnd = strResult.indexOf(";");
						strResult = strResult.substring(resultStart + 1, resultEnd);
						try {
							errorcode = -1;
							// getDealOKInfos returns 0 whenever parsing completes, so the outcome
							// depends on errorcode, which the parser sets from the ErrCode
							// element.
							int parseResult = SAXXmlService.getDealOKInfos(strResult);
							if (parseResult == 0) {
								isLoadFlagBoolean = false;

								if (errorcode == 0) {
									// An ErrCode of 0 means the request was accepted, and the
									// VerifyNo text the parser stored is placed straight into the
									// code field.
									metverifyno.setText(veriftystr);
								} else {
									Toast.makeText(ForgetPswActivity.this, getString(R.string.gsGetVerificatyErrString),
											Toast.LENGTH_SHORT).show();
								}

							}
						} catch (IOException | SAXException e) {
							e.printStackTrace();
							Toast.makeText(ForgetPswActivity.this, getString(R.string.gsGetVerificatyErrString), Toast.LENGTH_SHORT).show();
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(ForgetPswActivity.this, getString(R.string.gsGetVerificatyErrString), Toast.LENGTH_SHORT).show();
						}
						break;

					case 2:
						break;

					case 3:
						// Skips the dialog when the activity is already closing.
						if (isFinishing()) break;
						TextView title = new TextView(ForgetPswActivity.this);
						title.setText(getString(R.string.gsPrompt));
						title.setPadding(0, 25, 0, 0);
						title.setGravity(Gravity.CENTER);
						title.setTextSize(18);
						title.setTextColor(Color.BLACK);
						new AlertDialog.Builder(ForgetPswActivity.this, R.style.AlertDialogCustom)
								.setCustomTitle(title)
								.setMessage(getString(R.string.gsConnectFailed))
								.setNegativeButton(getString(R.string.ucancel),
										(dialog, which) -> {

										}).show().getWindow().setBackgroundDrawableResource(R.drawable.shape_bg_waring);
						break;

					case 4:
						String confirmResult = msg.getData().getString("message");
						int confirmStart = confirmResult.indexOf("=");
						int confirmEnd = confirmResult.indexOf(";");
						confirmResult = confirmResult.substring(confirmStart + 1, confirmEnd);
						try {
							errorcode = -1;
							int parseResult = SAXXmlService.getDealOKInfos(confirmResult);
							if (parseResult == 0) {

								// On success the phone number and reset flag are left in
								// globaldata for the next screen. This activity then closes, so
								// Back does not return to it.
								if(errorcode == 0) {
									globaldata.gsRetrievePswFlag = true;
									globaldata.gRetrievePswPhoneNoString = mPhoneNoStr;
									startActivity(new Intent(ForgetPswActivity.this, AccountManageActivity.class));
									finish();
								}else{
									Toast.makeText(ForgetPswActivity.this, getString(R.string.gsPhoneVerificationErrString),
											Toast.LENGTH_SHORT).show();
								}
							}
						} catch (IOException | SAXException e) {
							e.printStackTrace();
							Toast.makeText(ForgetPswActivity.this, getString(R.string.gsPhoneVerificationErrString), Toast.LENGTH_SHORT).show();
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(ForgetPswActivity.this, getString(R.string.gsPhoneVerificationErrString), Toast.LENGTH_SHORT).show();
						}
						break;

					default:
						break;
				}

			}
		};

	}

	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// Ticks once a second. Starting from 30, the first run shows "29s" plus the resend
			// text; after the 30th run the count returns to 30 and the button gets its label back
			// and is enabled.
			nextsenttimecount--;
			if(nextsenttimecount == 0){
				nextsenttimecount = 30;
				mbt_getverifyno.setText(R.string.gsverificationString);
				mbt_getverifyno.setEnabled(true);
			}else{
				mbt_getverifyno.setText(nextsenttimecount + "s " +
						getString(R.string.gsResendString));
				handler.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * One-shot worker. dostart() must be called on the main thread because it changes the progress
	 * bar, and a Thread can start only once, so each request makes a new instance.
	 */
	public class SearchQueryThread extends Thread {

		public Handler handler;
		public int vtId;

		public SearchQueryThread(Handler handler) {
			this.handler = handler;
		}

		/**
		 * vtId 1 requests a code and 2 confirms it; callWeb() does nothing for any other value.
		 */
		public void dostart(int vtId){
			mProgressBar.setVisibility(View.VISIBLE);
			isLoadFlagBoolean = true;
			this.vtId = vtId;
			start();
		}

		public void callWeb() {
			SoapSerializationEnvelope result = null;

			if (vtId == 1) {
				String operatorName = "PhoneMSGVerifyNo";
				String[] propertyName = {"PhoneNo"};
				Object[] properValue = {mPhoneNoStr};
				WebserviceUtiler utiler = new WebserviceUtiler(
						globaldata.NAMESPACE, operatorName, globaldata.webServerURLString, propertyName,
						properValue);

				try {
					result = utiler.getWebServicesReturner();
				} catch (IOException | XmlPullParserException e) {
					e.printStackTrace();
				}

				// If the call above threw, result is still null and getResponse() throws here.
				// That exception is caught below and posted as what 3, which shows the
				// connection-failed dialog.
				try {
					if (result.getResponse() != null) {
						String strResult = result.bodyIn.toString();

						Message dmesg = handler.obtainMessage();
						Bundle bund = new Bundle();
						dmesg.what = 1;
						bund.putString("message", strResult);
						dmesg.setData(bund);
						handler.sendMessage(dmesg);
					} else {
						System.out.println(" vote faile");
					}
				} catch (Exception err) {
					Message dmesg = handler.obtainMessage();
					Bundle bund = new Bundle();
					dmesg.what = 3;
					bund.putString("error", err.getMessage());
					dmesg.setData(bund);
					handler.sendMessage(dmesg);
					err.printStackTrace();
				}
			}
			else if (vtId == 2) {
				String operatorName = "ConfirmPhoneVerifyCode";
				String[] propertyName = {"PhoneNo", "VerifyCode"};
				Object[] properValue = {mPhoneNoStr, mverifyno};
				WebserviceUtiler utiler = new WebserviceUtiler(
						globaldata.NAMESPACE, operatorName, globaldata.webServerURLString,
						propertyName,
						properValue);

				try {
					result = utiler.getWebServicesReturner();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				}
				try {
					if (result.getResponse() != null) {
						String strResult = result.bodyIn.toString();
						Message dmesg = handler.obtainMessage();
						Bundle bund = new Bundle();
						dmesg.what = 4;
						bund.putString("message", strResult);
						dmesg.setData(bund);
						handler.sendMessage(dmesg);

					} else {
						System.out.println(" vote faile");
					}
				} catch (Exception err) {
					Message dmesg = handler.obtainMessage();
					Bundle bund = new Bundle();
					dmesg.what = 3;
					bund.putString("error", err.getMessage());
					dmesg.setData(bund);
					handler.sendMessage(dmesg);
					err.printStackTrace();
				}
			}
		}

		public void run() {
			super.run();
			callWeb();
		}
	}

	public static class SAXXmlService extends DefaultHandler {
		private globaldata gsdata = null;

		private String currentTag = null;

		private StringBuffer soapResults;

		/**
		 * Parses the trimmed XML with a new handler instance. Results go into the enclosing
		 * activity's static fields, not into the return value, and any parse error leaves as an
		 * exception.
		 */
		public static int getDealOKInfos(String resp) throws Exception {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser = factory.newSAXParser();
			SAXXmlService xmlservice = new SAXXmlService();
			InputStream inputStream = globaldata.readXmlInputStream(resp);
			parser.parse(inputStream, xmlservice);
			return 0;
		}

		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
			gsdata = new globaldata();
		}

		public void endDocument() throws SAXException {

		}

		public void startElement(String uri, String localName, String qName,
								 Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);

			// Opening any element resets the buffer, so text is kept only for the innermost
			// element; a parent's text before its child is lost.
			this.currentTag = localName;

			this.soapResults = new StringBuffer();
		}

		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			super.endElement(uri, localName, qName);

			// The buffer is null after any closing tag, so a parent closing after its child has no
			// text and is ignored.
			if (this.soapResults != null) {
				String resultstr = this.soapResults.toString();

				if ("ErrCode".equalsIgnoreCase(this.currentTag)) {
					// Non-numeric ErrCode text makes parseInt throw, and the caller's catch blocks
					// turn that into the error toast.
					errorcode = Integer.parseInt(resultstr);
				} else if ("VerifyNo".equalsIgnoreCase(this.currentTag)) {
					gsdata.setresultVerifyNoString(resultstr);
					veriftystr = resultstr;
				}

			}
			this.currentTag = null;

			this.soapResults = null;
		}

		public void characters(char[] ch, int start, int length)
				throws SAXException {
			super.characters(ch, start, length);
			// characters may be called several times for one element, so the pieces are appended
			// rather than assigned.
			if (currentTag != null) {
				String result = new String(ch, start, length);
				this.soapResults.append(result);
			}
		}

	}

}
