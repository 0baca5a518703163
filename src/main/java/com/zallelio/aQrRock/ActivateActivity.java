/*
 * Activates an account in two server steps behind one screen. First the user asks for an SMS
 * verification code. Then they submit their ID card, phone, code, username and password. Each
 * click starts a SearchQueryThread, which makes a SOAP call off the UI thread and posts the
 * response body to QueryReturnHandler with a what code (1 code, 4 registry, 5 password set, 3
 * connection failure). The handler parses the XML with SAXXmlService, which writes ErrCode and
 * VerifyNo into static fields, and then shows a message or starts the next call. isLoadFlagBoolean
 * is set when a call starts and cleared when its reply arrives, so clicks in between are ignored.
 */
package com.zallelio.aQrRock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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

import org.apache.commons.lang3.math.NumberUtils;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlPullParserException;

//激活账户
public class ActivateActivity extends Activity {
	private Button mCancelButton;
	private Button mbt_getverifyno;
	private Button mbt_activate;

	private EditText metPhoneNoStr, metIDCardStr, metUsernameStr, metPasswordStr, metComfinPswStr, metverifyno;
	private String mPhoneNoStr, mIDCardStr, mUsernameStr, mPasswordStr, mComfinPswStr, mverifyno;
	private ProgressBar mProgressBar;

	/**
	 * Main-thread Handler that drives the resend countdown; onDestroy removes its pending
	 * runnable.
	 */
	private Handler handler = new Handler();
	/**
	 * Seconds left before a new code may be requested; 30 means no countdown is running, which the
	 * phone field's focus listener checks before re-enabling the code button.
	 */
	int nextsenttimecount;
	private boolean isLoadFlagBoolean = false;
	/**
	 * Static so the static SAX handler can write it; each reply branch resets it to -1 before
	 * parsing, so a reply without an ErrCode element is read as -1.
	 */
	private static int errorcode = -1;
	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			// handler自带方法实现定时器
			if (--nextsenttimecount == 0) {
				nextsenttimecount=30;
				mbt_getverifyno.setText(R.string.gsverificationString);
				mbt_getverifyno.setEnabled(true);
			}
			else {
				mbt_getverifyno.setText(nextsenttimecount + "s " + getString(R.string.gsResendString));
				handler.postDelayed(this, 1000);
			}

		}
	};

	protected void onDestroy() {
		// Without this, a queued tick could run after the activity is gone and touch its buttons.
		handler.removeCallbacks(runnable);
		super.onDestroy();
	}

	/*
	 * xml数据读取－－－－－－－－－－－－－－－－－－－－－－－－－－－－
	 */
	public static class SAXXmlService extends DefaultHandler {
		/**
		 * Created fresh for each document in startDocument; receives the VerifyNo text.
		 */
		private globaldata gsdata = null;
		private String currentTag = null;
		private StringBuffer soapResults;

		/**
		 * Parses one XML reply with a new handler. Results travel only through the outer class's
		 * static errorcode and veriftystr, not the return value, which is 0 whenever parsing
		 * finishes. Parser and stream failures propagate to the caller's catch blocks.
		 */
		public static int getDealOKInfos(String xmlstring) throws Exception {
			// 创建SAXParserFactory实例。
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// 创建SAXParser实例。
			SAXParser parse = factory.newSAXParser();
			// 创建Handler。
			SAXXmlService handler = new SAXXmlService();
			InputStream is = globaldata.readXmlInputStream(xmlstring);
			// 分析XML文档。
			parse.parse(is, handler);
			return 0;
		}

		public void startDocument() throws SAXException {
			super.startDocument();
			// 创建一个globaldata对象。
			gsdata = new globaldata();
		}

		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);
			// Each element start resets the buffer, so collected text belongs only to the latest
			// element opened; the end of a nested element clears currentTag, so any parent text
			// after it is dropped.
			currentTag = localName;
			soapResults = new StringBuffer();
		}

		/**
		 * 处理元素的结束。
		 */
		public void endElement(String uri, String localName, String qName) throws SAXException {
			super.endElement(uri, localName, qName);
			if (soapResults != null) {
				String strcurrentchar = soapResults.toString();
				if ("ErrCode".equalsIgnoreCase(currentTag)) {
					// Integer.parseInt throws NumberFormatException on non-numeric text, which
					// reaches the caller's catch blocks.
					errorcode = Integer.parseInt(strcurrentchar);
				}
				else if ("VerifyNo".equalsIgnoreCase(currentTag)) {
					gsdata.setresultVerifyNoString(strcurrentchar);
					// Also kept in the static veriftystr, which the case 1 reply branch copies
					// into the code field.
					veriftystr = strcurrentchar;
				}
			}
			currentTag = null;
			soapResults = null;
		}

		public void characters(char[] ch, int start, int length) throws SAXException {
			super.characters(ch, start, length);
			// Text for one element can arrive in several chunks, hence appending; text outside a
			// tracked element is ignored.
			if (currentTag != null) {
				String tempdata = new String(ch, start, length);
				soapResults.append(tempdata);
			}
		}

		public void endDocument() throws SAXException {

		}

	}

	/**
	 * Created on the main thread with no Looper argument, so every reply posted by
	 * SearchQueryThread is handled there.
	 */
	Handler QueryReturnHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The busy flag and progress bar are cleared first so case 4 can start the next call,
			// which sets both back.
			isLoadFlagBoolean = false;
			// A Thread can be started only once, so a new one is built for each message; only case
			// 4 uses it.
			SearchQueryThread searchQueryThread = new SearchQueryThread(QueryReturnHandler);
			mProgressBar.setVisibility(View.INVISIBLE);
			switch (msg.what) {
			// 获取验证码
				case 1: {
					Bundle dataBundle = msg.getData();
					String str = dataBundle.getString("message");
					// Keeps the text between the first '=' and the first ';' of the response body;
					// for a body like "R{X=<a/>; }" that is "<a/>", the XML parsed next.
					String subResult = str.substring(str.indexOf("=") + 1, str.indexOf(";"));
					try {
						errorcode = -1;
						// isflag is true whenever parsing completes, since getDealOKInfos then
						// returns 0.
						boolean isflag = SAXXmlService.getDealOKInfos(subResult) == 0;
						if (isflag) {
							isLoadFlagBoolean=false;
							if (errorcode == 0) {
								// ErrCode 0 means a code came back; it is filled into the field
								// for the user.
								metverifyno.setText(veriftystr);
							} else {
								Toast.makeText(ActivateActivity.this, getString(R.string.gsGetVerificatyErrString),
										Toast.LENGTH_SHORT).show();
							}
						}
					} catch (IOException e1) {
						e1.printStackTrace();
						Toast.makeText(ActivateActivity.this, getString(R.string.gsGetVerificatyErrString), Toast.LENGTH_SHORT).show();
					} catch (SAXException e1) {
						e1.printStackTrace();
						Toast.makeText(ActivateActivity.this, getString(R.string.gsGetVerificatyErrString), Toast.LENGTH_SHORT).show();
					} catch (Exception e1) {
						e1.printStackTrace();
						Toast.makeText(ActivateActivity.this, getString(R.string.gsGetVerificatyErrString), Toast.LENGTH_SHORT).show();
					}

				}
					break;
				// 注册
				case 4: {
					// Registry reply: ErrCode 0 and -5 both go on to SetUserPassword, -1 to -4
					// each show their own message, and any other value shows a generic failure.
					Bundle dataBundle = msg.getData();
					String str = dataBundle.getString("message");
					String subResult = str.substring(str.indexOf("=") + 1, str.indexOf(";"));
					try {
						errorcode = -1;
						boolean isflag = SAXXmlService.getDealOKInfos(subResult) == 0;
						if (isflag) {
							if (errorcode == 0) {
								// dostart sets the busy flag and the progress bar again, so the
								// user cannot resubmit while the second call runs.
								searchQueryThread.dostart(4);
							}else if (errorcode == -5){
								searchQueryThread.dostart(4);
							} else if (errorcode == -1) {
								Toast.makeText(ActivateActivity.this, getString(R.string.gsRegisterErrIDorPhoneString),
										Toast.LENGTH_SHORT).show();
							} else if (errorcode == -2) {
								Toast.makeText(ActivateActivity.this,
										getString(R.string.gsRegisterErrNoOpenCardString), Toast.LENGTH_SHORT).show();
							} else if (errorcode == -3) {
								Toast.makeText(ActivateActivity.this, getString(R.string.gsRegisterExceptionString),
										Toast.LENGTH_SHORT).show();
							} else if (errorcode == -4) {
								Toast.makeText(ActivateActivity.this,
										getString(R.string.gsPhoneVerificationErrString),
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(ActivateActivity.this, getString(R.string.gsActivationfailedString),
										Toast.LENGTH_SHORT).show();
							}
						}
					} catch (IOException e1) {
						e1.printStackTrace();
						Toast.makeText(ActivateActivity.this, getString(R.string.gsActivationfailedString), Toast.LENGTH_SHORT).show();
					} catch (SAXException e1) {
						e1.printStackTrace();
						Toast.makeText(ActivateActivity.this, getString(R.string.gsActivationfailedString), Toast.LENGTH_SHORT).show();
					} catch (Exception e1) {
						e1.printStackTrace();
						Toast.makeText(ActivateActivity.this, getString(R.string.gsActivationfailedString), Toast.LENGTH_SHORT).show();
					}

				}
					break;

				// 异常显示
				case 3: {
					// Keeps a dialog from being attached to an activity that is closing.
					if (isFinishing()) break;
					TextView title = new TextView(ActivateActivity.this);
					title.setText(getString(R.string.gsPrompt));
					title.setPadding(0, 25, 0, 0);
					title.setGravity(Gravity.CENTER);
					title.setTextSize(18);
					title.setTextColor(Color.BLACK);
					// The background is set on the dialog's window after show(), which returns
					// that window; the negative button only dismisses the dialog.
					new AlertDialog.Builder(ActivateActivity.this,R.style.AlertDialogCustom).setCustomTitle(title).setMessage(getString(R.string.gsConnectFailed))
							.setNegativeButton(getString(R.string.ucancel), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							}).show().getWindow().setBackgroundDrawableResource(R.drawable.shape_bg_waring);
				}
					break;
				// 修改用户信息
				case 5:{
					// SetUserPassword reply: 0 ends activation with a success message and closes
					// the screen, -3 means the username is taken, and anything else is a general
					// failure.
					Bundle dataBundle = msg.getData();
					String str = dataBundle.getString("message");
					String subResult = str.substring(str.indexOf("=") + 1, str.indexOf(";"));
					try {
						errorcode = -1;
						boolean isflag = SAXXmlService.getDealOKInfos(subResult) == 0;
						if (isflag) {
							if (errorcode == 0) {
								Toast.makeText(ActivateActivity.this, getString(R.string.gsActivationOKString),
										Toast.LENGTH_SHORT).show();
								finish();
							} else if (errorcode == -3) {//对应更新方法
								Toast.makeText(ActivateActivity.this,
										getString(R.string.gsRegisterUserNameExistString), Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(ActivateActivity.this, getString(R.string.gsActivationfailedString),
										Toast.LENGTH_SHORT).show();
							}
						}
					} catch (Exception e1) {
						e1.printStackTrace();
						Toast.makeText(ActivateActivity.this, getString(R.string.gsActivationfailedString), Toast.LENGTH_SHORT).show();
					}
				}
					break;

			}
		}

	};

	// 启动webservices 线程
	public class SearchQueryThread extends Thread {
		/**
		 * Every SearchQueryThread in this class is given QueryReturnHandler.
		 */
		public Handler handler;
		/**
		 * Chooses the call in callWeb: 1 requests an SMS code, 2 calls Registry and 4 calls
		 * SetUserPassword; any other value makes no call.
		 */
		public int vtId;

		public SearchQueryThread(Handler handler) {
			this.handler = handler;
		}

		/**
		 * Must be called on the main thread because it touches the progress bar; the type is
		 * stored before start() so run() sees it.
		 */
		public void dostart(int typeid) {
			mProgressBar.setVisibility(View.VISIBLE);
			isLoadFlagBoolean = true;
			vtId = typeid;
			super.start();
		}

		@Override
		public void run() {
			super.run();
			callWeb();
		}

		public void callWeb() {
			// Each branch builds parameter names and values in matching order, calls the service,
			// and posts the response body with a what code for QueryReturnHandler.
			SoapSerializationEnvelope envelope = null;
			if (vtId == 1) {
				String[] PropertyName = { "PhoneNo" };
				Object[] PropertyNameValues = { mPhoneNoStr };
				WebserviceUtiler sws = new WebserviceUtiler(globaldata.NAMESPACE, "PhoneMSGVerifyNo",
						globaldata.webServerURLString, PropertyName, PropertyNameValues);

				try {
					// If this throws, envelope stays null, the getResponse call below throws into
					// the catch, and what 3 brings up the connection-failed dialog.
					envelope = sws.getWebServicesReturner();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				}
				try {
					if (envelope.getResponse() != null) {
						// bodyIn's string form is sent, and the handler trims it between '=' and
						// ';' before parsing.
						String ss = envelope.bodyIn.toString();
						Message msg = handler.obtainMessage();
						Bundle dataBundle = new Bundle();
						msg.what = 1;
						dataBundle.putString("message", ss);
						msg.setData(dataBundle);
						handler.sendMessage(msg);
					} else {
						System.out.println(" vote faile");
					}
				} catch (Exception e) {
					Message msg = handler.obtainMessage();
					Bundle dataBundle = new Bundle();
					msg.what = 3;
					dataBundle.putString("error", e.getMessage());
					msg.setData(dataBundle);
					handler.sendMessage(msg);
					e.printStackTrace();
				}

			} else if (vtId == 2) {
				String[] PropertyName = { "IDCardNo", "PhoneNo", "VerifyCode" };
				// Uses the fields read by the activate click on the main thread just before this
				// thread started.
				Object[] PropertyNameValues = { mIDCardStr, mPhoneNoStr, mverifyno };
				WebserviceUtiler sws = new WebserviceUtiler(globaldata.NAMESPACE, "Registry",
						globaldata.webServerURLString, PropertyName, PropertyNameValues);

				try {
					envelope = sws.getWebServicesReturner();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				}
				try {
					if (envelope.getResponse() != null) {
						String ss = envelope.bodyIn.toString();
						Message msg = handler.obtainMessage();
						Bundle dataBundle = new Bundle();
						msg.what = 4;
						dataBundle.putString("message", ss);
						msg.setData(dataBundle);
						handler.sendMessage(msg);
					} else {
						System.out.println(" vote faile");
					}
				} catch (Exception e) {
					Message msg = handler.obtainMessage();
					Bundle dataBundle = new Bundle();
					msg.what = 3;
					dataBundle.putString("error", e.getMessage());
					msg.setData(dataBundle);
					handler.sendMessage(msg);
					e.printStackTrace();
				}

			} else if (vtId == 4) {
				String[] PropertyName = { "PhoneNo", "UserName", "Password", "OldPassword", "OperateType" };
				// The confirmed password is sent as Password, with no old password and operation
				// type "1"; the username comes from the same activate click.
				Object[] PropertyNameValues = { mPhoneNoStr, mUsernameStr, mComfinPswStr, null, "1" };
				WebserviceUtiler sws = new WebserviceUtiler(globaldata.NAMESPACE, "SetUserPassword",
						globaldata.webServerURLString, PropertyName, PropertyNameValues);

				try {
					envelope = sws.getWebServicesReturner();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				}
				try {
					if (envelope.getResponse() != null) {
						String ss = envelope.bodyIn.toString();
						Message msg = handler.obtainMessage();
						Bundle dataBundle = new Bundle();
						msg.what = 5;
						dataBundle.putString("message", ss);
						msg.setData(dataBundle);
						handler.sendMessage(msg);
					} else {
						System.out.println(" vote faile");
					}
				} catch (Exception e) {
					System.out.println("IO error");
					Message msg = handler.obtainMessage();
					Bundle dataBundle = new Bundle();
					msg.what = 3;
					dataBundle.putString("error", e.getMessage());
					msg.setData(dataBundle);
					handler.sendMessage(msg);
					e.printStackTrace();
				}

			}

		}

	}


	/**
	 * Order matters: views must be found before listeners are set and before init disables the
	 * code button.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		globaldata.setTranslucentStatus(this.getWindow());
		setContentView(R.layout.activity_activate);
		findViewById();
		setListener();
		init();
	}

	private void findViewById() {
		mCancelButton = findViewById(R.id.regestuCancel);
		mProgressBar = findViewById(R.id.regestProgressBar);//等待
		mbt_activate = findViewById(R.id.bt_regestactivate);//入口
		mbt_getverifyno = findViewById(R.id.bt_regestgetverifyno);//验证码
		metPhoneNoStr = findViewById(R.id.et_regestphoneno);
		metIDCardStr = findViewById(R.id.et_regestidcardno);
		metUsernameStr = findViewById(R.id.et_regestacount);//账号注册
		metPasswordStr = findViewById(R.id.et_regestpsw);
		metComfinPswStr = findViewById(R.id.et_regestcomfirepsw);
		metverifyno = findViewById(R.id.et_regestverifyno);
	}

	private void setListener() {
		mCancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ActivateActivity.this.finish();
			}
		});
		mbt_activate.setOnClickListener(new View.OnClickListener() {//入口
			public void onClick(View v) {
				// Ignored while a call is running, including the SetUserPassword step that follows
				// Registry.
				if (isLoadFlagBoolean)
				{
					return;
				}
				mIDCardStr = metIDCardStr.getText().toString().trim();// 身份证
				mPhoneNoStr = metPhoneNoStr.getText().toString().trim();// 手机号
				mverifyno = metverifyno.getText().toString().trim();// 验证码
				if (mIDCardStr.equals("")) {
					Toast.makeText(ActivateActivity.this, getString(R.string.gsp_InputIDCardNoString),
							Toast.LENGTH_SHORT).show();
					return;
				}
				if (mPhoneNoStr.equals("")) {
					Toast.makeText(ActivateActivity.this, getString(R.string.gsp_InputPhoneNoString),
							Toast.LENGTH_SHORT).show();
					return;
				}
				if (mverifyno.equals("")) {
					Toast.makeText(ActivateActivity.this, getString(R.string.gsp_InputVerifityCodeString),
							Toast.LENGTH_SHORT).show();
					return;
				}
				mUsernameStr = metUsernameStr.getText().toString().trim();//注册获取账号
				mComfinPswStr = metComfinPswStr.getText().toString().trim();
				if (mUsernameStr.equals("")) {
					Toast.makeText(ActivateActivity.this, getString(R.string.gsp_InputUsernameString),
							Toast.LENGTH_SHORT).show();
					return;
				}
				else if (NumberUtils.isDigits(mUsernameStr)){
					Toast.makeText(ActivateActivity.this, getString(R.string.gsUsernameNotAllNoString),
							Toast.LENGTH_SHORT).show();
					return;
				}
				if (mComfinPswStr.equals("")) {
					Toast.makeText(ActivateActivity.this, getString(R.string.gsp_InputPswString),
							Toast.LENGTH_SHORT).show();
					return;
				}
				// Both fields are trimmed before comparing, unlike the focus check on the confirm
				// field.
				if (!mComfinPswStr.equals(metPasswordStr.getText().toString().trim())) {
					Toast.makeText(ActivateActivity.this, getString(R.string.gsTwisPswdifString),
							Toast.LENGTH_SHORT).show();
					return;
				}

				SearchQueryThread searchQueryThread = new SearchQueryThread(QueryReturnHandler);
				// Starts Registry; on success its reply branch chains to SetUserPassword.
				searchQueryThread.dostart(2);

			}
		});
		mbt_getverifyno.setOnClickListener(new View.OnClickListener() {//动态验证码
			public void onClick(View v) {
				if(isLoadFlagBoolean){
					return;
				}
				mbt_getverifyno.setEnabled(false);
				nextsenttimecount=30;
				handler.postDelayed(runnable, 1000);
				SearchQueryThread searchQueryThread = new SearchQueryThread(QueryReturnHandler);
				// Sends mPhoneNoStr as last set by the phone field's focus listener, not re-read
				// here.
				searchQueryThread.dostart(1);
			}
		});
		metPhoneNoStr.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {

				} else {
					String phoneno = metPhoneNoStr.getText().toString().trim();
					// Fewer than 6 characters clears the stored number and warns; otherwise the
					// number is stored and the code button is enabled unless a countdown is
					// running.
					if (phoneno.length() < 6) {
						mPhoneNoStr = "";
						Toast.makeText(ActivateActivity.this, getString(R.string.gsInputPhoneNoErrString),
								Toast.LENGTH_SHORT).show();
					} else {
						mPhoneNoStr = phoneno;
						if (nextsenttimecount == 30) mbt_getverifyno.setEnabled(true);
					}

				}
			}
		});

		metComfinPswStr.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
				} else {
					// Compares untrimmed text and stores the value only on a match; the activate
					// click re-reads the field anyway.
					String comfpsw = metComfinPswStr.getText().toString();
					if (!comfpsw.equals(metPasswordStr.getText().toString())) {
						Toast.makeText(ActivateActivity.this, getString(R.string.gsTwisPswdifString),
								Toast.LENGTH_SHORT).show();
					} else {
						mComfinPswStr = comfpsw;
					}
				}
			}
		});

	}

	/**
	 * Static so the static SAX handler can set it; holds the last VerifyNo parsed.
	 */
	public static String veriftystr;

	/**
	 * The code button starts disabled and is enabled only after the phone field loses focus
	 * holding at least 6 characters.
	 */
	private void init() {
		isLoadFlagBoolean=false;
		errorcode = -1;
		nextsenttimecount = 30;
		mbt_getverifyno.setEnabled(false);
	}
}
