/*
 * Splash screen: it resets the shared globaldata fields to their start values and, from a
 * background thread, waits one second before opening LoginActivity and closing itself.
 * gQRCodeTypeString "1" sends ShowQRCodeActivity down its plain card-number path.
 */
package com.zallelio.aQrRock;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.zallelio.xmldata.TransCarddata;
import com.zallelio.xmldata.VisitorListdata;
import com.zallelio.xmldata.globaldata;

public class StartActivity extends Activity implements Runnable{
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		//设置窗口全屏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		//沉浸式状态栏
		globaldata.setTranslucentStatus(getWindow());
        setContentView(R.layout.activity_start);
		//开启一个线程处理界面切换
		Thread thread = new Thread(this);
		// The thread starts before the resets below, but its one-second sleep lets them finish
		// before the login screen opens.
		thread.start();
		globaldata.webServerURLString = "";
		globaldata.gUserNameString = "";
		globaldata.gPasswardString = "";
		globaldata.CancelAccountFlag = false;
		globaldata.gSelectCarddataDetail = new TransCarddata();
		globaldata.gsetupStartString = "1900-01-01";
		globaldata.gsetupEndString = "1900-01-07";
		globaldata.gSelectVisitorListdata = new VisitorListdata();
		globaldata.giOperateType = 0;
		globaldata.gQRCodeTypeString = "1";
    }
    @Override
    public void run() {
        try {
            //让程序休眠1秒
            Thread.sleep(1000);
            //切换到登录界面LoginActivity
            Intent intent = new Intent(StartActivity.this,LoginActivity.class);
            // startActivity and finish are called from the worker thread; finish removes the
            // splash from the back stack.
            startActivity(intent);
            //结束当前的StartActivity类
            StartActivity.this.finish();
        } catch (InterruptedException e) {
            // If the sleep is interrupted, the login screen is never opened and the splash stays.
            e.printStackTrace();
        }
    }
}
