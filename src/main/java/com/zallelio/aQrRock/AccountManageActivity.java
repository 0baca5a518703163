/*
 * A screen that lets the user change their password, or set a new one when
 * globaldata.gsRetrievePswFlag marks password-retrieve mode. A tap on the modify button checks the
 * fields and starts a SearchQueryThread, which calls the SetUserPassword SOAP operation off the UI
 * thread. The thread posts the response text as message 1, or an exception message as message 3,
 * to QueryReturnHandler on the UI thread. For message 1, the handler cuts an XML fragment out of
 * that text and SAX-parses it; the parser stores the ErrCode value in the static errorcode, and 0
 * means success.
 */
package com.zallelio.aQrRock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zallelio.util.MD5util;
import com.zallelio.util.WebserviceUtiler;
import com.zallelio.xmldata.globaldata;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlPullParserException;

public class AccountManageActivity extends Activity {
	private String mOldPasswordStr , mNewPasswordStr , mComfinPswStr ,mPhoneNoStr;
	private Button mAccountmodify;
	private Button mCancelButton;
	private ProgressBar mProgressBar;
	private LinearLayout mLinearLayout_OldPsw;
	/**
	 * Set true in dostart and cleared when QueryReturnHandler receives a message; while it is
	 * true, taps on the modify button are ignored.
	 */
	private boolean isLoadFlagBoolean = false;
	private EditText metOldPasswordStr , metNewPasswordStr , metComfinPswStr;
	/**
	 * Written by SAXXmlService.endElement when an ErrCode element closes, and reset to -1 before
	 * each parse, so -1 means no ErrCode was read.
	 */
	private static int errorcode = -1;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		globaldata.setTranslucentStatus(getWindow());		
		setContentView(R.layout.activity_account_manage);
		// Views must be looked up first, because setListener and init both use the fields it
		// fills.
		findViewById();
		setListener();
		init();
	}
	private void findViewById(){
		mCancelButton = findViewById(R.id.bt_accountModifyCancel);
		mProgressBar = findViewById(R.id.accountManageProgressBar);
		metNewPasswordStr = findViewById(R.id.textview_newpsw);
		metComfinPswStr = findViewById(R.id.textview_comfinpsw);
		metOldPasswordStr = findViewById(R.id.textview_oldpsw);
		mAccountmodify = findViewById(R.id.bt_accountmodify);
		mLinearLayout_OldPsw = findViewById(R.id.account_oldpsw);
	}
	private void setListener(){
		mCancelButton.setOnClickListener(cancellistener);
		mAccountmodify.setOnClickListener(accountModify);
	}
	private View.OnClickListener cancellistener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			AccountManageActivity.this.finish();
		}
	};
	private View.OnClickListener accountModify =  new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Ignores the tap while a request is still running, so only one thread is started at a
			// time.
			if(!isLoadFlagBoolean){
				mOldPasswordStr = metOldPasswordStr.getText().toString().trim();
				mNewPasswordStr = metNewPasswordStr.getText().toString().trim();
				mComfinPswStr = metComfinPswStr.getText().toString().trim();
				// The old password is required only outside retrieve mode; in retrieve mode init
				// hides its row.
				if(!globaldata.gsRetrievePswFlag && mOldPasswordStr.equals("")){
					Toast.makeText(AccountManageActivity.this, getString(R.string.gsp_InputOldPswString),Toast.LENGTH_SHORT).show();
					return;
				}
				if(mNewPasswordStr.equals("")){
					Toast.makeText(AccountManageActivity.this, getString(R.string.gsp_InputNewPswString),Toast.LENGTH_SHORT).show();
					return;
				}
				if(mComfinPswStr.equals("")){
					Toast.makeText(AccountManageActivity.this, getString(R.string.gsp_InputConfirmPswString),Toast.LENGTH_SHORT).show();
					return;
				}
				// Compares the trimmed texts, so "abc " and "abc" match and "abc" is what gets
				// sent.
				if(!mComfinPswStr.equals(mNewPasswordStr)){
					Toast.makeText(AccountManageActivity.this, getString(R.string.gsTwisPswdifString),Toast.LENGTH_SHORT).show();
					return;
				}else
					mComfinPswStr = mNewPasswordStr;
				// QueryReturnHandler is created with the activity on the main thread, so its
				// handleMessage runs there and may touch views.
				SearchQueryThread thread = new SearchQueryThread(QueryReturnHandler); 
				thread.dostart(1);
			}
		}
	};

	private void init(){
		if(globaldata.gsRetrievePswFlag){
			// INVISIBLE hides the old-password row but keeps its space in the layout.
			mLinearLayout_OldPsw.setVisibility(View.INVISIBLE);
		}
	}
	public class SearchQueryThread  extends Thread{
    	public Handler handler;
    	public int vtId;
    	public SearchQueryThread(Handler handler){
    		this.handler = handler;
    	}
    	/**
    	 * Touches the progress bar, so it must be called on the UI thread; a Thread can only be
    	 * started once, so each request needs a new instance.
    	 */
    	public void dostart(int id){
    		mProgressBar.setVisibility(View.VISIBLE);
    		isLoadFlagBoolean = true;
    		vtId = id;
    		start();   	
    	}   	
    	public void callWeb(){
    		if(vtId == 1){
    			// Fourteen digits of local time, down to the second; the same string is sent as
    			// TimeStamp and used in the MD5 input.
    			String timeStampString = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    			String validCode =null , operateTypeString = null ;
    			String temPhoneNoStr = globaldata.gRetrievePswPhoneNoString;
    			String temUserNameStr = globaldata.gUserNameString;
    			String temOldPswStr = mOldPasswordStr;
    			
    			// Retrieve mode sends operation type 3 with the phone number and no user name, old
    			// password or valid code. Otherwise it sends type 4 with the user name, the old
    			// password and a ValidCode that is the MD5 of the timestamp followed by the stored
    			// password.
    			if(globaldata.gsRetrievePswFlag){
    					temOldPswStr = null;
    					operateTypeString = "3";
    					temUserNameStr = null;
    			}else{	
    						temPhoneNoStr = null;
    						operateTypeString = "4";
    			    		try {
    							validCode = MD5util.getStringMD5String(timeStampString+globaldata.gPasswardString);
    						} catch (IOException e) {
    							e.printStackTrace();
    						}
    			}
    			
    			// Names and values are matched by index, so both arrays must keep the same order;
    			// unused parameters are passed as null.
    			String[] paramName = {"PhoneNo","UserName","TimeStamp","Password","OldPassword","OperateType","ValidCode"}; 
    			Object[] paramValue = {temPhoneNoStr,temUserNameStr,timeStampString,mComfinPswStr,temOldPswStr,operateTypeString,validCode};
    			WebserviceUtiler webutilar = new WebserviceUtiler(globaldata.NAMESPACE, "SetUserPassword", globaldata.webServerURLString, paramName, paramValue); 
    			SoapSerializationEnvelope resultLoginSSE = null;    			
    			try {
    				resultLoginSSE = webutilar.getWebServicesReturner();
    			} catch (IOException e) {
    				e.printStackTrace();
    			} catch (XmlPullParserException e) {
    				e.printStackTrace();
    			}			
    			
    			 try {  	                 		
                     if(resultLoginSSE.getResponse() != null){   
                     	 // The whole body is sent as text; the handler later takes the part
                     	 // between the first '=' and the first ';'.
                     	 String responseString = resultLoginSSE.bodyIn.toString();
                     	 Message msg = handler.obtainMessage();                        
                        Bundle bundle = new Bundle();
                        
                        msg.what = 1;
                        bundle.putString("message", responseString);
                        msg.setData(bundle);                     
                        handler.sendMessage(msg);     
                     }
                     else{
                     	System.out.println(" vote faile");
                    	}  
                     
                 } catch (Exception e) {
                     // Any exception in the try block, including a null envelope left by a failed
                     // call above, is reported as message 3 with the exception text.
                     System.out.println("IO error");
                     Message msg = handler.obtainMessage();
                     Bundle bundle = new Bundle();
                     msg.what = 3;
                     bundle.putString("error", e.getMessage());
                     msg.setData(bundle);
                     handler.sendMessage(msg);
                     
                     e.printStackTrace();
                 }
    		}
    	}
    	@Override
     public void run() {
     	super.run();
     	callWeb();
     }
 }
    
    /**
     * Builds up the text of the current element and acts only on ErrCode, whose integer value goes
     * to the outer static errorcode.
     */
    public static class SAXXmlService extends DefaultHandler {
		private globaldata gsdata = null;
		private StringBuffer soapResults;
		private String currentTag = null;

		/**
		 * Returns 0 whenever parsing finishes; parse errors throw instead, and the real result is
		 * read from errorcode.
		 */
		public static int getDealOKInfos(String resultString)
				throws Exception {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser = factory.newSAXParser();
			SAXXmlService handler = new SAXXmlService();
			parser.parse(globaldata.readXmlInputStream(resultString), handler);
			return 0;
		}

		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
			gsdata = new globaldata();
		}

		@Override
		public void endDocument() throws SAXException {
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);
			currentTag = localName;
			// A new buffer for each element keeps text from earlier elements out, since characters
			// may deliver one element's text in several chunks.
			soapResults = new StringBuffer();
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			super.endElement(uri, localName, qName);
			if (soapResults != null) {
				String results = soapResults.toString();
				if ("ErrCode".equalsIgnoreCase(currentTag)) {
					// Text that is not a number makes parseInt throw, which ends the parse and
					// reaches the handler's generic catch as a failure toast.
					errorcode = Integer.parseInt(results);
				}
			}

			// Clearing the tag stops characters from collecting the whitespace between elements.
			currentTag = null;
			soapResults = null;
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			super.characters(ch, start, length);
			if (currentTag != null) {
				String content = new String(ch, start, length);
				soapResults.append(content);
			}
		}
	}
    Handler QueryReturnHandler  = new Handler(){
    	public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            // Runs for every message, so the modify button works again after success or failure.
            isLoadFlagBoolean = false;
            mProgressBar.setVisibility(View.INVISIBLE);
            switch (msg.what) {
            case 3:
            // Skips the dialog when the activity is closing, since it would have no live window to
            // attach to.
            if (isFinishing()) break;
            TextView title = new TextView(AccountManageActivity.this);
            	title.setText(getString(R.string.gsPrompt));
            	title.setPadding(0, 25, 0, 0);
            	title.setGravity(Gravity.CENTER);
            	title.setTextSize(18.0f);
            	title.setTextColor(Color.BLACK);
            	AlertDialog alertDialog = new AlertDialog.Builder(AccountManageActivity.this,R.style.AlertDialogCustom).setCustomTitle(title)
    				.setMessage(getString(R.string.gsConnectFailed))
    				.setNegativeButton(getString(R.string.ucancel), new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int which) {
    					}								
    				}).show();
    				alertDialog.getWindow().setBackgroundDrawableResource(R.drawable.shape_bg_waring);
                 break;
            case 1:
            	     	String messageString = msg.getData().getString("message");            	     	            	     	 
 	            	    // For "Resp{Result=<R><ErrCode>0</ErrCode></R>; }" this yields
 	            	    // "<R><ErrCode>0</ErrCode></R>"; only the first '=' and the first ';' are
 	            	    // used.
 	            	    String dealInfoResultString = messageString.substring(messageString.indexOf("=")+1, messageString.indexOf(";"));
 	            	    
 	            	    try {                
 	            	    	// Reset so that a code from an earlier request can't count as success
 	            	    	// if this reply has no ErrCode.
 	            	    	errorcode = -1;
 	            	    	int parsein = SAXXmlService.getDealOKInfos(dealInfoResultString);
 	            	    	if(parsein == 0){
 	            	    		if(errorcode == 0 ){
 	            	    			// Keeps the in-memory password current, because change mode
 	            	    			// hashes it into the next ValidCode.
 	            	    			globaldata.gPasswardString = mComfinPswStr ;                 	    			
	            	    			SharedPreferences sp = getSharedPreferences("AccessBLT_UserData", MODE_PRIVATE);
	            	    			// The saved password is replaced only in change mode and only
	            	    			// when auto-login is on, since only then is a password stored
	            	    			// for reuse.
	            	    			if (!globaldata.gsRetrievePswFlag && sp.getBoolean("AutoLoginFlag", false))
	            	    				sp.edit().putString("Password", mComfinPswStr).apply();
 	            	    			Toast.makeText(AccountManageActivity.this, getString(R.string.gsAccountPswOKString),Toast.LENGTH_SHORT).show();	
 	            	    		}else{
 	            	    			Toast.makeText(AccountManageActivity.this, getString(R.string.gsAccountPswFaildString),Toast.LENGTH_SHORT).show();	
 	            	    		}
 	            	    	}
 	            	    	
 	            		} catch (IOException e) {
 	            			e.printStackTrace();
 	            			Toast.makeText(AccountManageActivity.this, getString(R.string.gsAccountPswFaildString), Toast.LENGTH_SHORT).show();
 	            		} catch (SAXException e) {
 	            			e.printStackTrace();
 	            			Toast.makeText(AccountManageActivity.this, getString(R.string.gsAccountPswFaildString), Toast.LENGTH_SHORT).show();
 	            		} catch (Exception e) {
 	            			e.printStackTrace();
 	            			Toast.makeText(AccountManageActivity.this, getString(R.string.gsAccountPswFaildString), Toast.LENGTH_SHORT).show();
 	            		}  
 	        // Case 1 has no break and falls through here, which only exits the switch.
 	        default:
 	            break;
             }
     };
    };


}
