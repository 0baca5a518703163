/*
 * Lets the user edit, test, save and share by QR code the host, port and path suffix of a SOAP web
 * service. init fills the fields from SharedPreferences or from built-in defaults. A QR code,
 * scanned with the camera or decoded from a picked image, overwrites the fields through
 * setWebFromQRCode. The test button starts a SearchQueryThread that calls the service off the UI
 * thread and posts the reply to QueryReturnHandler, which parses it with SAXXmlService and reports
 * success or failure; isLoadFlagBoolean and the progress bar mark a test in flight. Saving writes
 * the fields to preferences and to globaldata.webServerURLString, then closes the screen.
 */
package com.zallelio.aQrRock;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zallelio.util.QRCodeUtil;
import com.zallelio.util.WebserviceUtiler;
import com.zallelio.xmldata.globaldata;
import com.yzq.zxinglibrary.android.CaptureActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 服务器连接设置界面
 */
public class SetWebServiceActivity extends Activity {

	private Button mCancelButton; // 取消按钮
	private Button mBackButton; //设置返回按钮
	private Button mtestConnectButton; // 测试服务器连接
	private Button msaveWebService; // 保存服务器连接地址
	private Button mAdvancedButton; // 显示/隐藏服务器后缀
	private Button btnScannerQRCode; //扫描二维码
	private Button btnImportQRCode; //导入二维码图片
	private Button btnCreateQRCode; //生成连接配置二维码
	private EditText mwebIP; // 服务器IP地址
	private EditText mwebPort; // 服务器端口号
	private EditText mSuffixURLEditText; 	//服务器后缀
	private TextView mSuffixLabel; 				//后缀切换标识
	private ProgressBar mSearchProgressBar;

	/**
	 * The two request codes let onActivityResult tell a camera scan from an image pick, so they
	 * only need to differ from each other.
	 */
	private final int REQUEST_CODE_SCAN = 111;
	private final int REQUEST_CODE_IMPORT = 112;
	// 是否正在连接服务器的标志
	private Boolean isLoadFlagBoolean = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        globaldata.setTranslucentStatus(this.getWindow());
		setContentView(R.layout.activity_set_web_service);
		// findViewById must run first because setListener and init dereference the view fields it
		// assigns.
		findViewById();
		setListener();
		init();
         // Locales whose language code ends in "zh" get 13sp text on the create-QR button, and all
         // others get 9sp.
         if(this.getResources().getConfiguration() .locale.getLanguage().endsWith("zh"))
         {
        	 btnCreateQRCode.setTextSize(13);
         }
         else
         {
        	 btnCreateQRCode.setTextSize(9);
         }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The scanner returns its decoded text in the "codedContent" extra, and a cancelled scan
		// is ignored.
		if (requestCode == REQUEST_CODE_SCAN && resultCode == RESULT_OK) {
			if (data != null) {
				String content = data.getStringExtra("codedContent");
				setWebFromQRCode(content);
			}
		}
		if (requestCode == REQUEST_CODE_IMPORT && resultCode == RESULT_OK && data != null) {
			String content = null;
			// try-with-resources closes the picked image's stream. An IOException leaves content
			// null, so setWebFromQRCode still shows the QR error toast.
			try (InputStream in = getContentResolver().openInputStream(data.getData())) {
				content = QRCodeUtil.decode(BitmapFactory.decodeStream(in));
			} catch (IOException e) {
				e.printStackTrace();
			}
			setWebFromQRCode(content);
		}
	}	

	//二维码内容(JSON)填入服务器IP、端口和后缀，不是该JSON(或没有内容)时提示
	private void setWebFromQRCode(String content) {
		try {
			// A null content is turned into a JSONException so it shares the single error toast
			// with malformed JSON.
			if (content == null)
				throw new JSONException("no QR code");
			JSONObject jsonObj = new JSONObject(content);
			// All three keys are read before any field is set, so a missing key throws
			// JSONException and leaves every field unchanged; e.g. {"Host":"h","Port":"80"}
			// without "Address" changes nothing. The keys match those written by the create-QR
			// button, so a code generated here can be scanned back.
			String Host = jsonObj.getString("Host");
			String Port = jsonObj.getString("Port");
			String Address = jsonObj.getString("Address");
			mwebIP.setText(Host);
			mwebPort.setText(Port);
			mSuffixURLEditText.setText(Address);						
		} catch (JSONException e) {
			Toast.makeText(this, R.string.gsQRError, Toast.LENGTH_LONG).show();
		}
	}


	//绑定Layout里的UI控件
	private void findViewById()
	{
		mCancelButton = findViewById(R.id.websetuCancel);
		mBackButton =  findViewById(R.id.bt_websetback);
		mSearchProgressBar = findViewById(R.id.websetProgressBar);
		mtestConnectButton = findViewById(R.id.bt_websettestConnectButton);
		msaveWebService = findViewById(R.id.bt_webseturlsaveButton);
		mwebIP = findViewById(R.id.et_websetServerIP);
		mwebPort = findViewById(R.id.et_websetServerPort);
		mAdvancedButton = findViewById(R.id.bt_websetAdvanced);
		mSuffixURLEditText = findViewById(R.id.et_websetsuffixURLString);
		mSuffixLabel = findViewById(R.id.websetsuffixLabel);
		btnScannerQRCode = findViewById(R.id.bt_scanner);
		btnImportQRCode= findViewById(R.id.bt_importQRCode);
		btnCreateQRCode= findViewById(R.id.bt_createCfgCode);
	}
	//设置控件的响应事件
	private void setListener()
	{
		mCancelButton.setOnClickListener((v) ->
		{
			finish();
		});

		mBackButton.setOnClickListener((v) ->
		{
			finish();
		});

		mtestConnectButton.setOnClickListener((v) ->
		{
			// The flag is set in dostart and cleared when QueryReturnHandler receives a message,
			// so repeated taps during a test start no second thread.
			if (isLoadFlagBoolean==false)
			{
				SearchQueryThread searchQueryThread=new SearchQueryThread( QueryReturnHandler);
				searchQueryThread.dostart( 1); // 开始一个线程连服务的
			}
		});
		msaveWebService.setOnClickListener((v) ->
		{
			String webaddr = "http://" + mwebIP.getText().toString() + ":" + mwebPort.getText().toString();
			SharedPreferences userDataPreferences;
			SharedPreferences.Editor editPreferences;
			// 将数据存入Preferences
			userDataPreferences = this.getSharedPreferences("AccessBLT_UserData", Context.MODE_PRIVATE);
			editPreferences = userDataPreferences.edit();
			editPreferences.putString("WebServerIP", mwebIP.getText().toString());
			editPreferences.putString("WebServerPort", mwebPort.getText().toString());
			editPreferences.putString("WebServerSuffix", mSuffixURLEditText.getText().toString());
			// WebServerURL holds only the scheme, host and port, without the suffix; init uses it
			// just to tell whether anything was saved.
			editPreferences.putString("WebServerURL", webaddr);
			editPreferences.apply();
			globaldata.webServerURLString = "http://" + mwebIP.getText().toString() + ":" + mwebPort.getText().toString()+"/"+mSuffixURLEditText.getText().toString();
			Toast.makeText(this, getString(R.string.gsSaveWebServerIP), Toast.LENGTH_SHORT).show();
			finish();
		});
		mAdvancedButton.setOnClickListener((v) ->
		{
			// Only the label's visibility is tested, and both views are always switched together
			// so they stay in step.
			if (mSuffixLabel.getVisibility() == View.INVISIBLE)
			{
				mSuffixURLEditText.setVisibility(View.VISIBLE);
				mSuffixLabel.setVisibility(View.VISIBLE);
			}
			else
			{
				mSuffixURLEditText.setVisibility(View.INVISIBLE);
				mSuffixLabel.setVisibility(View.INVISIBLE);
			}
		});
		btnScannerQRCode.setOnClickListener(v -> {
			// The list is rebuilt on each tap so only the permissions still missing are requested.
			// The code 1001 must match the one checked in onRequestPermissionsResult.
			mPermissionList.clear();
			for (int i = 0; i < permissions.length; i++) {
				if (ContextCompat.checkSelfPermission(this, permissions[i])!= PackageManager.PERMISSION_GRANTED) {
					mPermissionList.add(permissions[i]);
				}
			}
			if (!mPermissionList.isEmpty()) {//存在未授予的权限，需要申请
				ActivityCompat.requestPermissions(this, mPermissionList.toArray(new String[mPermissionList.size()]), 1001);
			} else {
				//请求的权限全部授权了
				Intent intent = new Intent(this, CaptureActivity.class);
				startActivityForResult(intent, REQUEST_CODE_SCAN);
			}
		});
		
		btnImportQRCode.setOnClickListener(v -> {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			// ACTION_GET_CONTENT with an image MIME type lets the user pick any image, and
			// onActivityResult decodes the returned content URI.
			intent.setType("image/*");
			startActivityForResult(intent, REQUEST_CODE_IMPORT);
		});
		
		btnCreateQRCode.setOnClickListener(v -> {
			JSONObject jsonObj = new JSONObject();
			
			try {
				jsonObj.put("Host", mwebIP.getText().toString().trim());
				jsonObj.put("Port", mwebPort.getText().toString().trim());
				jsonObj.put("Address", mSuffixURLEditText.getText().toString().trim());
				// The JSON is handed over through globaldata.ConnectCfg, not through intent
				// extras. On a JSONException, ConnectCfg keeps its previous value but the QR
				// screen still opens.
				globaldata.ConnectCfg=jsonObj.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Intent intent = new Intent(this, ShowConnectQRCodeActivity.class);//跳转到展现二维码界面
			startActivity(intent);
		});
	}
	
	private void init()
	{
		// The suffix field starts hidden until the Advanced button reveals it.
		mSuffixLabel.setVisibility(View.INVISIBLE);
		mSuffixURLEditText.setVisibility(View.INVISIBLE);

		SharedPreferences userDataPreferences;
		// 从Preferences读取数据
		userDataPreferences = this.getSharedPreferences("AccessBLT_UserData", Context.MODE_PRIVATE);
		// 根据key"WebServerURL"取得数据，若无则为""
		if (userDataPreferences.getString("WebServerURL", "").equals(""))
		{
			// An empty or absent WebServerURL means nothing was saved, so the defaults are shown.
			// Otherwise the three saved parts are restored separately.
			mwebIP.setText("203.0.113.4");
			mwebPort.setText("902");
			mSuffixURLEditText.setText("WebService/BlueToothWS.asmx");
		}
		else
		{
			mwebIP.setText(userDataPreferences.getString("WebServerIP", ""));
			mwebPort.setText(userDataPreferences.getString("WebServerPort", ""));
			mSuffixURLEditText.setText(userDataPreferences.getString("WebServerSuffix", ""));
		}
	}
	
	
	/**
	 * 检查给定的权限是否都已授予
	 */
	private boolean checkPermissions(String[] permissions) {
		if (permissions == null || permissions.length == 0) {
			return true;
		}
		boolean flag = true;
		for (String p : permissions) {
			if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
				flag &= false;
			}
		}
		return flag;
	}
		
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode ==1001) {
			// flag starts true and is ANDed with each result, so a single denial shows the denied
			// toast instead of opening the scanner.
			boolean flag = true;
			for (int i : grantResults) {
				flag &=(i == PackageManager.PERMISSION_GRANTED);
			}
			if (flag) {
				//请求的权限全部授权了
				Intent intent = new Intent(this, CaptureActivity.class);
				startActivityForResult(intent, REQUEST_CODE_SCAN);
			} else {
				Toast.makeText(this, R.string.permission_denied, Toast.LENGTH_SHORT).show();
			}
		}
	}
	

	/**
	 * XML文件处理类，继承DefaultHandler，以事件流的方式读取xml文件
	 *
	 */
	public class SAXXmlService extends DefaultHandler
	{
		/**
		 * errcode is -1 from startDocument until an ErrCode element is parsed.
		 */
		private int errcode;
		//声明出一个拼接信息用的字符串
		private StringBuffer soapResults;
		// 标记目前解析到了xml文件的什么部分
		private String currentTag = null;

		@Override
		// 实现DefaultHandler的回调函数
		public void startDocument() throws SAXException
		{
			// 文档解析开始时执行
			setErrcode(-1);
		}

		/**
		 * endDocument runs only when the whole reply has parsed without throwing, so reaching it
		 * is what reports a successful test.
		 */
		@Override
		public void endDocument() throws SAXException
		{
			// 文档解析结束时执行，提示连接测试成功
			Toast.makeText(SetWebServiceActivity.this, getString(R.string.gsTestConnectSucceeded), Toast.LENGTH_SHORT).show();
		}

		@Override
		public void startElement(String uri, String localName, String qName,
								 Attributes attributes)
		{
			// 元素开始时的事件
			currentTag = localName;
			// A fresh buffer per start tag means only text after the most recent opening tag is
			// collected.
			soapResults = new StringBuffer();
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException
		{
			// 元素结束时的事件
			if (currentTag != null)
			{
				//元素内容转换为字符串
				String soapString = soapResults.toString();
				// ErrCode is matched case-insensitively, and Integer.parseInt throws
				// NumberFormatException if its text is not a plain integer.
				if ("ErrCode".equalsIgnoreCase(currentTag) )
				{
					setErrcode(Integer.parseInt(soapString));
				}
			}
			// 置空
			currentTag = null;
			soapResults = null;

		} // endElement()

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException
		{
			super.characters(ch, start, length);
			if (currentTag != null)
			{
				String valueString = new String(ch, start, length);
				// A parser may deliver one element's text over several calls, so chunks are
				// appended rather than assigned.
				soapResults.append(valueString);
			}
		}

		// Gets点函数
		public int getErrcode()
		{
			return errcode;
		}

		// Sets点函数
		public void setErrcode(int errcode)
		{
			this.errcode = errcode;
		}

		@Override
		public void endPrefixMapping(String prefix) {
		}

		@Override
		public void startPrefixMapping(String prefix, String uri) {
		}
	}

	String[] permissions = {//要校验的权限
			Manifest.permission.CAMERA,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_EXTERNAL_STORAGE};
	List<String> mPermissionList = new ArrayList<>();//存放没有授权过的权限


	/**
	 * A Handler built without a Looper binds to the thread creating the activity, here the main
	 * thread, so handleMessage may touch views. The progress bar and busy flag are reset for every
	 * message before the switch.
	 */
	Handler QueryReturnHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			mSearchProgressBar.setVisibility(View.INVISIBLE);
			isLoadFlagBoolean=false;

			switch (msg.what)
			{
				// Cases 0 and 2 get only the reset done above the switch.
				case 0:
				{
					break;
				}

				case 1:
				{//xml解析部分
					Bundle b = msg.getData();
					String str = b.getString("message");
					// Keeps the text between the first "=" and the first ";" of the SOAP body's
					// string form; e.g. "R{X=<a/>; }" yields "<a/>", which is then parsed as XML.
					str=str.substring(str.indexOf("=")+1,str.indexOf(";"));
					try {
						// 使用SAXParseFactory创建一个SAXParser实例
						SAXParser saxParser = SAXParserFactory.newInstance().newSAXParser();
						// 创建一个Handler，用于接收XML文件的事件流，也就是真正处理XML文件的类
						SAXXmlService saxXmlService = new SAXXmlService();

						// Parsing runs synchronously on the main thread, and SAXXmlService's
						// endDocument shows the success toast.
						saxParser.parse(globaldata.readXmlInputStream(str), saxXmlService);

					} catch (IOException e) {
						e.printStackTrace();
						Toast.makeText(SetWebServiceActivity.this, getString(R.string.gsTestConnectFailed), Toast.LENGTH_SHORT).show();
					} catch (SAXException e) {
						// The dialog is skipped once the activity is finishing, since a dialog
						// then has no live window to attach to.
						if (isFinishing()) break;
						TextView tvTitle = new TextView(SetWebServiceActivity.this);
						tvTitle.setText(getString(R.string.gsPrompt));
						tvTitle.setPadding(0, 25, 0, 0);
	                    tvTitle.setGravity(Gravity.CENTER);
						tvTitle.setTextSize(18);
						tvTitle.setTextColor(Color.BLACK);
						//创建一个对话框
						new AlertDialog.Builder(SetWebServiceActivity.this, R.style.AlertDialogCustom).
						setCustomTitle(tvTitle).
						setMessage(getString(R.string.gsTestConnectFailed)).
						setNegativeButton(getString(R.string.ucancel), (dia, i) ->{}).
						show().getWindow().setBackgroundDrawableResource(R.drawable.shape_bg_waring);
						
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(SetWebServiceActivity.this, getString(R.string.gsTestConnectFailed), Toast.LENGTH_SHORT).show();
					}

					break;
				}
				case 2:
				{
					break;
				}
				case 3:
				{//错误信息输出
					// Message 3 is posted by callWeb's catch block, including when the SOAP call
					// threw and left result null. Only the generic failure text is shown.
					if (isFinishing()) break;
					TextView tvTitle = new TextView(SetWebServiceActivity.this);
					tvTitle.setText(getString(R.string.gsPrompt));
					tvTitle.setPadding(0, 25, 0, 0);
					tvTitle.setGravity(Gravity.CENTER);
					tvTitle.setTextSize(18);
					tvTitle.setTextColor(Color.BLACK);
					//创建一个对话框
					new AlertDialog.Builder(SetWebServiceActivity.this, R.style.AlertDialogCustom).
					setCustomTitle(tvTitle).
					setMessage(getString(R.string.gsTestConnectFailed)).
					setNegativeButton(getString(R.string.ucancel), (dia, i) ->{}).
					show().getWindow().setBackgroundDrawableResource(R.drawable.shape_bg_waring);
					break;
				}
				default:
					break;
			}
		}
	};
	
	public class SearchQueryThread extends Thread
	{
		public Handler handler;
		public int vtId;

		public SearchQueryThread( Handler handler)
		{
			this.handler = handler;
		}

		public void dostart( int vtid)
		{
			// dostart runs on the UI thread: it sets the busy flag and shows the progress bar
			// before start() hands the work to run().
			isLoadFlagBoolean=true;
			mSearchProgressBar.setVisibility(View.VISIBLE);
			this.vtId = vtid;
			start();
		}

		public void callWeb()
		{
			SoapSerializationEnvelope result = null;
			String webaddr;

			String authName="";
			String authPassword="";
			String ActType="1";

			// Names and values pair by index: PhoneNo and UserName both receive the empty
			// authName, Password the empty authPassword and OperateType "1".
			String[] auth_paramName =
			{ "PhoneNo","UserName","Password","OperateType" };
			Object[] auth_paramValue =
			{ authName,authName,
			  authPassword,
			  ActType
			};
			// Built the same way as the globaldata.webServerURLString written on save, so the test
			// calls the address that saving would store.
			webaddr = "http://" + mwebIP.getText().toString()+ ":" + mwebPort.getText().toString() + "/" + mSuffixURLEditText.getText().toString();
			WebserviceUtiler auth_WSUtil = null;
			//调用服务测试连接
			auth_WSUtil = new WebserviceUtiler(globaldata.NAMESPACE,"SetUserPassword", webaddr, auth_paramName,auth_paramValue);
			try
			{
				// If this throws, result stays null, and result.getResponse() below throws
				// NullPointerException, which the catch turns into message 3.
				result = auth_WSUtil.getWebServicesReturner();
			} catch (IOException e)
			{
				e.printStackTrace();
			} catch (XmlPullParserException e)
			{
				e.printStackTrace();
			}
			try
			{
				// A non-null response is sent as message 1, carrying the body's string form under
				// "message".
				if (result.getResponse() != null)
				{
					String textResult = result.bodyIn.toString();
					Message msg = this.handler.obtainMessage();
					Bundle b = new Bundle();
					msg.what = 1;
					b.putString("message", textResult);
					msg.setData(b);
					this.handler.sendMessage(msg);
				}
				else
				{
					System.out.println(" vote faile");
				}
			}
			catch (Exception e)
			{
				System.out.println("IO error");
				Message msg = this.handler.obtainMessage();
				Bundle b = new Bundle();
				msg.what = 3;
				b.putString("error", e.getMessage());
				msg.setData(b);
				this.handler.sendMessage(msg);
				e.printStackTrace();
			}
		}

		@Override
		public void run()
		{
			super.run();
			// run only performs callWeb, so each worker thread makes exactly one request and then
			// ends.
			callWeb();
		}
	}

}
