/*
 * Runs the login screen: on first start it asks the user to accept a privacy policy, then restores
 * saved settings from the AccessBLT_UserData preferences, builds the web service address and
 * either logs in automatically or waits for the login button. A login runs on a LoginQueryThread,
 * which calls the SOAP method SetUserPassword and posts the raw response text to loginHandler on
 * the main thread. The handler cuts the XML out of that text and parses it with SAXXmlService,
 * whose endDocument saves the user data and opens MainTabsActivity when ErrCode is 0.
 * isLoadFlagBoolean is set before each request and cleared when any handler message arrives, so
 * this screen has at most one request in flight.
 */
package com.zallelio.aQrRock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zallelio.util.MD5util;
import com.zallelio.util.WebserviceUtiler;
import com.zallelio.xmldata.globaldata;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlPullParserException;

public class LoginActivity extends Activity {
    private Button mLogin;
    private Button mSetWebServerButton;
    private Button mGoActivate;
    private EditText mUserName;
    private String mUsernameStr;
    private EditText mPassword;
    private String mPasswordStr;
    private ProgressBar mloginProgressBar;
    /**
     * Card number read from the CardNo element during parsing; it is copied into globaldata and
     * saved only after a successful login.
     */
    private String mUserCardNo;

    private CheckBox mAutoLoginCheckBox;
    private Button mbt_GoForgetPsw;

    /**
     * True while a login request is outstanding; both login paths check it, so a tap in between
     * only shows the too-fast toast.
     */
    private Boolean isLoadFlagBoolean=false;
    /**
     * Created on the main thread with the no-argument constructor, so it is bound to the main
     * looper and handleMessage runs on the UI thread, where views may be touched. Message 1
     * carries the SOAP response text and message 3 a failed call.
     */
    Handler loginHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The progress bar is hidden and the guard cleared for every message, before the case
            // is chosen.
            mloginProgressBar.setVisibility(View.INVISIBLE);
            isLoadFlagBoolean=false;
            switch (msg.what) {
                case 1:
                    String loginmsgString = msg.getData().getString("message");
                    // The XML is taken from just after the first '=' up to the first ';' of the
                    // response text; for a text like abc=<r>x</r>; def the parser receives
                    // <r>x</r>.
                    loginmsgString = loginmsgString.substring(loginmsgString.indexOf("=") + 1,
                            loginmsgString.indexOf(";"));

                    // Parsing drives SAXXmlService, which leaves the screen on ErrCode 0 in
                    // endDocument; a read or parse error, including a non-numeric ErrCode or
                    // QRCodeValidMinutes, lands in one of the catches and shows the login-failed
                    // toast.
                    try {
                        // 得到解析器SAXParserFactory的实例
                        SAXParserFactory factory = SAXParserFactory.newInstance();
                        // 从解析器工厂获取解析器SAXParser的实例
                        SAXParser parser = factory.newSAXParser();
                        // 创建Handler的对象
                        SAXXmlService handler = new SAXXmlService();
                        // 根据指定的Handler解析xml
                        parser.parse(globaldata.readXmlInputStream(loginmsgString), handler);
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(LoginActivity.this, getString(R.string.gsLoginFailed), Toast.LENGTH_LONG).show();
                    } catch (SAXException e) {
                        e.printStackTrace();
                        Toast.makeText(LoginActivity.this, getString(R.string.gsLoginFailed), Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(LoginActivity.this, getString(R.string.gsLoginFailed), Toast.LENGTH_LONG).show();
                    }

                    break;
                // Sent by callWeb when the SOAP call or reading its response throws; shows a
                // dialog with a custom centred title and a single cancel button that only closes
                // it.
                case 3:
                    TextView title= new TextView(LoginActivity.this);
                    title.setText(getString(R.string.gsPrompt));
                    title.setPadding(0,25,0,0);
                    title.setGravity(Gravity.CENTER);
                    title.setTextSize(18);
                    title.setTextColor(Color.BLACK);
                    AlertDialog dl=new AlertDialog.Builder(LoginActivity.this,R.style.AlertDialogCustom).setCustomTitle(title)
                            .setMessage(getString(R.string
                                    .gsConnectFailed))
                            .setNegativeButton(getString(R.string.ucancel),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    }).show();
                    // The background is set after show(), once the dialog window exists.
                    dl.getWindow().setBackgroundDrawableResource(R.drawable.shape_bg_waring);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        globaldata.setTranslucentStatus(getWindow());
        setContentView(R.layout.activity_login);
        findViewById();
        // Until the privacy policy has been accepted once, the dialog is shown instead of
        // initLoad; accepting stores PrivacyPolicyFlag so later starts go straight to initLoad.
        if(!getSharedPreferences("AccessBLT_UserData",Context.MODE_PRIVATE).getBoolean("PrivacyPolicyFlag",false))PrivacyPolicyDialog();
        else initLoad();
    }

    /**
     * Restores saved state and decides how the session starts. With no stored server URL only a
     * prompt is shown. Offline with auto-login on, the saved credentials and settings are loaded
     * into globaldata and MainTabsActivity opens without contacting the server; online with
     * auto-login on, the saved name and password fill the fields and a login request is started.
     * In every case the button listeners are attached at the end.
     */
    private void initLoad(){
        SharedPreferences sp=getSharedPreferences("AccessBLT_UserData",Context.MODE_PRIVATE);
        if(sp.getString("WebServerURL","").equals("")){
            Toast.makeText(LoginActivity.this,
                    getString(R.string.gsSetIP), Toast.LENGTH_SHORT).show();
        }else{
            //获取web服务路径
            if(sp.getString("WebServerSuffix","").equals("")){
                // A missing suffix is replaced by the default and saved for later starts.
                SharedPreferences.Editor editor=sp.edit();
                editor.putString("WebServerSuffix","WebService/AccessWS.asmx");
                editor.apply();
            }
            // The address is base + / + suffix; a stored base B with no stored suffix yields
            // B/WebService/AccessWS.asmx, since the default suffix was written just above.
            globaldata.webServerURLString=sp.getString("WebServerURL","")+ "/" +sp.getString("WebServerSuffix","");
        }
        globaldata.gUserNameString=sp.getString("UserName","");
        mUserName.setText(globaldata.gUserNameString);
        // Without a connection the stored data is used as is; with one, the user is logged in
        // again against the server.
        if(!globaldata.isConn(getApplicationContext())){
            if(sp.getBoolean("AutoLoginFlag",false)){
                globaldata.gPasswardString=sp.getString("Password","");
                globaldata.gUserCardNoString=sp.getString("UserCardNo","");
                globaldata.gQRCodeTypeString=sp.getString("QRCodeType","");
                // -88 is used when no threshold has been saved.
                globaldata.gIrssi=sp.getInt("gUserSetRssiThreshold",-88);
                globaldata.gQRCodeValidMinutes=sp.getInt("gQRCodeValidMinutes",0);
                mUsernameStr=globaldata.gUserNameString;
                mPasswordStr=globaldata.gPasswardString;
                mAutoLoginCheckBox.setChecked(true);
                // CancelAccountFlag gates automatic login: it runs only while the flag is false,
                // and the flag is set to true before leaving, so the automatic path is skipped
                // while it stays true.
                if(!globaldata.CancelAccountFlag){
                    globaldata.CancelAccountFlag=true;
                    Intent intent = new Intent(LoginActivity.this, MainTabsActivity.class);
                    startActivity( intent);
                    finish();
                }
            }
        }else{
            if(sp.getBoolean("AutoLoginFlag",false)){
                globaldata.gPasswardString=sp.getString("Password","");
                mUserName.setText(globaldata.gUserNameString);
                mPassword.setText(globaldata.gPasswardString);
                globaldata.gIrssi=sp.getInt("gUserSetRssiThreshold",-88);
                globaldata.gQRCodeValidMinutes=sp.getInt("gQRCodeValidMinutes",0);
                mUsernameStr=globaldata.gUserNameString;
                mPasswordStr=globaldata.gPasswardString;
                mAutoLoginCheckBox.setChecked(true);
                // The online branch restores only the name, password and the two numeric settings;
                // card number and QR code type come from the server reply instead.
                if(!globaldata.CancelAccountFlag){
                    globaldata.CancelAccountFlag=true;
                    if(!isLoadFlagBoolean){
                        isLoadFlagBoolean=true;
                        mloginProgressBar.setVisibility(View.VISIBLE);
                        LoginQueryThread queryThread = new LoginQueryThread(loginHandler);
                        queryThread.dostart(1);
                    }
                    else Toast.makeText(LoginActivity.this, getString(R.string.gsOperationFast), Toast.LENGTH_SHORT).show();
                }
            }
        }
        setListener();
    }

    private void findViewById() {
        mLogin = this.findViewById(R.id.bt_login);
        mSetWebServerButton = this.findViewById(R.id.bt_loginsetWebServer);
        mUserName = this.findViewById(R.id.et_loginusename);
        mPassword = this.findViewById(R.id.et_loginPassward);
        mloginProgressBar = this.findViewById(R.id.loginProgressBar);
        mGoActivate = this.findViewById(R.id.bt_logingoactivate);
        mAutoLoginCheckBox=this.findViewById(R.id.AutoLogincheckBox);
        mbt_GoForgetPsw=this.findViewById(R.id.bt_loginforgetpsw);
    }

    private void setListener() {
        // Manual login: connectivity is checked first, then the guard flag, then non-empty trimmed
        // name and password; an empty field returns before the flag is set. The trimmed values go
        // into mUsernameStr and mPasswordStr, which the worker thread reads.
        mLogin.setOnClickListener(v -> {
            if(!globaldata.isConn(getApplicationContext())){
                Toast.makeText(LoginActivity.this, getString(R.string.gsDetectedNetFailed), Toast.LENGTH_LONG).show();
            }else {
                if(!isLoadFlagBoolean){
                    mUsernameStr = mUserName.getText().toString().trim();
                    mPasswordStr = mPassword.getText().toString().trim();
                    if(mUsernameStr.equals("")){
                        Toast.makeText(LoginActivity.this, getString(R.string.gsp_InputUsernameString), Toast.LENGTH_SHORT).show();
                        return;
                    }else if(mPasswordStr.equals("")){
                        Toast.makeText(LoginActivity.this, getString(R.string.gsp_InputPswString), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    isLoadFlagBoolean=true;
                    mloginProgressBar.setVisibility(View.VISIBLE);
                    LoginQueryThread queryThread = new LoginQueryThread(loginHandler);
                    queryThread.dostart(1);
                }else {
                    Toast.makeText(LoginActivity.this, getString(R.string.gsOperationFast), Toast.LENGTH_SHORT).show();
                }

            }
        });

        mSetWebServerButton.setOnClickListener(v -> {
            Intent intent = new Intent(LoginActivity.this, SetWebServiceActivity.class);
            startActivity(intent);
        });

        mGoActivate.setOnClickListener(v -> {
            Intent intent = new Intent(LoginActivity.this, ActivateActivity.class);
            startActivity(intent);
        });

        mbt_GoForgetPsw.setOnClickListener(v -> {
            Intent intent = new Intent(LoginActivity.this, ForgetPswActivity.class);
            startActivity(intent);
        });
    }

    /**
     * Time of the last Back press that showed the exit hint; it starts at 0, so the first press
     * always shows the hint.
     */
    private long mExitTime;
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A second Back within 2000 ms finishes the activity and ends the whole process; otherwise
        // the time is recorded and the hint shown. Returning true consumes Back in both cases, so
        // the default handling does not close the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if ((System.currentTimeMillis() - mExitTime) > 2000) {
                Toast.makeText(LoginActivity.this, getString(R.string.gsPressAgainExit), Toast.LENGTH_SHORT).show();
                mExitTime = System.currentTimeMillis();
            } else {
                this.finish();
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Worker thread for one login request; it reads the activity's mUsernameStr and mPasswordStr
     * and reports only through the given handler.
     */
    public class LoginQueryThread extends Thread {
        public Handler handler;
        public int vtId;

        public LoginQueryThread(Handler handler) {
            super();
            this.handler = handler;
        }

        /**
         * Called from the main thread, since it touches the progress bar; start() then runs
         * callWeb on this thread.
         */
        public void dostart(int vtId) {
            mloginProgressBar.setVisibility(View.VISIBLE);
            this.vtId = vtId;
            this.start();
        }

        /**
         * Builds and sends the SetUserPassword request. A yyyyMMddHHmmss stamp of the current
         * local time is concatenated with the plain password and hashed with MD5util to form
         * ValidCode, sent together with that same TimeStamp. On a non-null response the text of
         * envelope.bodyIn goes to the handler as message 1; any exception while reading the
         * response sends message 3.
         */
        public void callWeb() {
            String PswString=null;
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
            Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
            String formatTime = formatter.format(curDate);
            try {
                PswString=MD5util.getStringMD5String(formatTime+mPasswordStr);
            } catch (IOException e) {
                e.printStackTrace();
            }
            String METHOD_NAME = "SetUserPassword";
            // names and objects are paired by index: PhoneNo is sent as null, OldPassword as empty
            // text and OperateType as 2.
            String[] names= { "PhoneNo", "UserName", "TimeStamp", "Password","OldPassword", "OperateType", "ValidCode" };
            Object[] objects= { null, mUsernameStr, formatTime, mPasswordStr,
                    "", "2", PswString };
            WebserviceUtiler mwt=new WebserviceUtiler(globaldata.NAMESPACE,METHOD_NAME,globaldata.webServerURLString,names,objects);
            SoapSerializationEnvelope envelope = null;
            try {
                envelope = mwt.getWebServicesReturner();
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
            }
            try {
                if (envelope.getResponse() != null) {

                    String loginws = envelope.bodyIn.toString();
                    // 封装msg消息
                    Message msg = handler.obtainMessage();
                    Bundle bundle = new Bundle();
                    msg.what = 1;
                    bundle.putString("message", loginws);
                    msg.setData(bundle);
                    // 发送msg消息
                    handler.sendMessage(msg);

                }else {
                    System.out.println(" vote faile");
                }

            } catch (Exception e) {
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

        @Override
        public void run() {
            super.run();
            callWeb();

        }

    }

    /**
     * SAX handler for the login reply: it gathers the text of leaf elements, keeps ErrCode,
     * CardNo, QRCodeType and QRCodeValidMinutes, and acts on the result in endDocument.
     */
    public class SAXXmlService extends DefaultHandler {
        @Override
        public void startDocument() throws SAXException {
            // 文档解析开始
        }

        /**
         * Runs on the main thread inside loginHandler. Only ErrCode 0 counts as success; errcode
         * starts at -1, so a reply without ErrCode fails. The name and password are re-read from
         * the text fields, which initLoad filled on auto-login; the name is always saved, the
         * password, card number and QR settings only when auto-login is ticked, and the flag is
         * stored either way.
         */
        @Override
        public void endDocument() throws SAXException {
            // 文档解析结束，登录成功则保存用户信息并进入主界面
            if(errcode==0){
                globaldata.gUserNameString=mUserName.getText().toString().trim();
                globaldata.gPasswardString=mPassword.getText().toString().trim();
                globaldata.gUserCardNoString=mUserCardNo;
                SharedPreferences.Editor editor=getSharedPreferences("AccessBLT_UserData",Context.MODE_PRIVATE)
                        .edit();
                editor.putString("UserName", globaldata.gUserNameString);
                if(mAutoLoginCheckBox.isChecked()){
                    editor.putString("Password",  globaldata.gPasswardString);
                    editor.putString("UserCardNo",  globaldata.gUserCardNoString);
                    editor.putString("QRCodeType",  globaldata.gQRCodeTypeString);
                    editor.putInt("gQRCodeValidMinutes",  globaldata.gQRCodeValidMinutes);
                    editor.putBoolean("AutoLoginFlag", true);
                }else{
                    editor.putBoolean("AutoLoginFlag", false);
                }
                editor.apply();
                globaldata.CancelAccountFlag=true;
                Intent intent = new Intent(LoginActivity.this, MainTabsActivity.class);
                startActivity( intent);
                LoginActivity.this.finish();
            }else {
                Toast.makeText(LoginActivity.this, getString(R.string.gsLoginFailed), Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Every external entity resolves to empty text, so the parser reads nothing beyond the
         * response string.
         */
        @Override
        public InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException {
            // 不加载外部实体
            return new InputSource(new StringReader(""));
        }

        @Override
        public void startPrefixMapping(String prefix, String uri) {
        }

        @Override
        public void endPrefixMapping(String prefix) {
        }

        /**
         * currentTag and soapResults are set together in startElement and cleared together in
         * endElement, so text is gathered only between a start tag and the next end tag.
         */
        private String currentTag = null;
        private StringBuffer soapResults;
        private int errcode=-1;
        @Override
        public void startElement(String uri, String localName,
                                 String qName, Attributes attributes) {
            // 当遇到开始标记开始解析一个元素
            this.currentTag = localName;
            soapResults = new StringBuffer();
        }

        /**
         * For a nested reply such as <A><ErrCode>0</ErrCode></A>, the end of ErrCode stores 0 and
         * clears currentTag, so the later end of A is ignored; tag names match case-insensitively.
         */
        @Override
        public void endElement(String uri, String localName, String qName)
                throws SAXException {
            // 当遇到结束标记，会触发这个方法
            if(currentTag != null){
                String curtext = soapResults.toString();

                    if ("ErrCode".equalsIgnoreCase(currentTag)) {
                        errcode=Integer.parseInt(curtext);
                    }else if ("CardNo".equalsIgnoreCase(currentTag)) {
                        mUserCardNo=curtext;
                    }else if ("QRCodeType".equalsIgnoreCase(currentTag)) {
                        globaldata.gQRCodeTypeString=curtext;
                    }else if ("QRCodeValidMinutes".equalsIgnoreCase(currentTag)) {
                        globaldata.gQRCodeValidMinutes=Integer.parseInt(curtext);
                    }

            }
            soapResults = null;
            this.currentTag = null;
        }

        @Override
        public void characters(char[] ch, int start, int length)
                throws SAXException {
            // 方法用来接收标记之间的数据，当遇到开始标记和结束标记之间存在字符数据，会触发characters()方法
            super.characters(ch, start, length);
            // The parser may deliver one element's text in several chunks, so each chunk is
            // appended rather than assigned.
            if (this.currentTag != null) {
                String tempString=new String(ch, start, length);
                soapResults.append(tempString);
            }
        }
    }

    /**
     * Shows the privacy policy from an asset, in Chinese when the locale language ends with zh and
     * in English otherwise, and sizes the dialog to the screen.
     */
    private void PrivacyPolicyDialog(){
        TextView title= new TextView(LoginActivity.this);
        title.setText(getString(R.string.gsPrivacyPolicyStr));
        title.setPadding(0,30,0,0);
        title.setGravity(Gravity.CENTER);
        title.setTextSize(18);
        title.setTextColor(Color.BLACK);
        AlertDialog.Builder mAlertDialogBuilder=new AlertDialog.Builder(LoginActivity.this,R.style.AlertDialogCustom);
        mAlertDialogBuilder.setCustomTitle(title);
        String language= getResources().getConfiguration().locale.getLanguage();
        if(language.endsWith("zh")) mAlertDialogBuilder.setMessage(initAssets("privacyPolicy_zh.txt"));
        else mAlertDialogBuilder.setMessage(initAssets("privacyPolicy_en.txt"));
        mAlertDialogBuilder.setPositiveButton(getString(R.string.gsAgreementStr),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        SharedPreferences sp=getSharedPreferences("AccessBLT_UserData",Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor=sp.edit();
                        editor.putBoolean("PrivacyPolicyFlag", true);
                        editor.apply();
                        dialog.dismiss();
                        // initLoad runs from here only when no server URL is stored; it then shows
                        // the same prompt again and attaches the button listeners.
                        if(sp.getString("WebServerURL","").equals("")){
                            Toast.makeText(LoginActivity.this,
                                    getString(R.string.gsSetIP), Toast.LENGTH_SHORT).show();
                            initLoad();
                        }

                    }
                });
        // Declining closes the activity and ends the process.
        mAlertDialogBuilder.setNeutralButton(getString(R.string.gsDisAgreementStr), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                dialog.cancel();
                finish();
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);

            }
        });
        // 显示消息
        AlertDialog alertDialog= mAlertDialogBuilder.create();
        alertDialog.show();
        // Window changes are made after show(), once the dialog window has been created.
        alertDialog.getWindow().setBackgroundDrawableResource(R.drawable.shape_bg_waring);
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);

        // 屏幕宽度and高度
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        // 屏幕密度
        float density = metrics.density;

        //获取对话框当前的参数值
        android.view.WindowManager.LayoutParams p = alertDialog.getWindow().getAttributes();

        // Margins are given in dp and converted with the density: at density 3 on a 1080x2340
        // screen the dialog is 1080-96=984 wide and 2340-384=1956 high.
        p.width = width - (int) (32 * density);
        p.height = height - (int) (128 * density);
        alertDialog.getWindow().setAttributes(p);     //设置生效
    }

    /**
     * Reads a whole asset file as text; returns null if the file cannot be opened.
     */
    public String initAssets(String str){
        InputStream is = null;
        String retStr = null;
        try {
            is = getAssets().open(str);
            retStr=getString(is);
        } catch (IOException e) {
            e.printStackTrace();
        }



        return retStr;
    }

    /**
     * Decodes the stream as UTF-8 line by line and puts a newline after every line, so a non-empty
     * result always ends with one and an empty stream gives the empty string. The reader is closed
     * after the last line.
     */
    public static String getString(InputStream inputStream) {
        InputStreamReader inputStreamReader = null;
        try {
            inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        BufferedReader reader = new BufferedReader(inputStreamReader);
        StringBuffer sb = new StringBuffer("");
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

}
