/*
 * Keeps app-wide state in public static fields that any screen can read or overwrite: server URL,
 * login user, operation type, QR settings and the selected DPU, card and visitor records. It also
 * gives three static helpers: turning an XML string into a byte stream, checking for an active
 * network, and making the status bar transparent. One instance field with a getter and setter
 * holds a verify code.
 */
package com.zallelio.xmldata;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/* Program name: globaldata.java
 * 功能: 全局变量
 */
public class globaldata {
	public static String ConnectCfg;//连接配置字符串	
	public static final String NAMESPACE = "http://tempuri.org/";//命名空间
	public static String webServerURLString;// webService 地址
	public static String gUserNameString;// 登录用户名
	public static String gUserCardNoString;// 登录用户的卡号
	public static int	gIrssi=-88;//当前的信号强度 
	public static Boolean CancelAccountFlag=false;//保存注销账号标志
	public static String  	gPasswardString;//登录用户密码
	public static int giOperateType;//操作命令类型
	public static String gQRCodeTypeString;//二维码类型
	public static int gQRCodeValidMinutes = 0;//授权码有效时长，单位分
	public static String gVistQRCodeCardNoString;//作为授权码使用的卡号
	public static String gsetupStartString,gsetupEndString;//访客卡有效起止时间
	public static ControlListdata gSelectControlListdata;//选择的DPU
	public static TransCarddata gSelectCarddataDetail;//选择的卡信息
	public static VisitorListdata gSelectVisitorListdata;//选择的访客卡信息
	//忘记密码
	public static Boolean gsRetrievePswFlag = false;//保存找回账号标志
	public static String  	gRetrievePswPhoneNoString;//保存找回密码电话号码
	
	//导入数据
	private String resultVerifyNo;//数据校验码
	public String getresultVerifyNoString() {
		return resultVerifyNo;
	}
	public void setresultVerifyNoString(String eVCodeString) {
		this.resultVerifyNo = eVCodeString;
	}
	
	public static InputStream readXmlInputStream(String xml) throws Exception {//读取xml字符串
		// A null, empty or whitespace-only string returns null, so callers must check before
		// parsing.
		if (xml != null && !xml.trim().equals("")) {
			// Collapses a doubly escaped ampersand back to a single escape so the XML parser sees
			// one "&amp;".
			xml = xml.replaceAll("&amp;amp;", "&amp;");
			// getBytes() with no argument uses the platform default charset, which is UTF-8 on
			// Android.
			ByteArrayInputStream inputStream = new ByteArrayInputStream(xml
					.getBytes());
			return inputStream;
		}
		return null;
	}

	public static boolean isConn(Context context) { // 判断是否连接上Internet,即有网络连接存在
		boolean bisConnFlag = false; // 是否联网
		ConnectivityManager conManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
		// With no active network, getActiveNetworkInfo returns null and the result is false;
		// otherwise it is that network's availability flag.
		if (networkInfo != null) {
			bisConnFlag = conManager.getActiveNetworkInfo().isAvailable();
		}
		return bisConnFlag;
	}

	// 全局设置透明状态栏
	public static void setTranslucentStatus(Window window) {
		// Clearing the translucent flag and enabling system bar backgrounds lets setStatusBarColor
		// take effect, while the layout flags let content extend under the status bar.
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(Color.TRANSPARENT);
	}
}
