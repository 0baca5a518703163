/*
 * Shows a QR code made from globaldata.ConnectCfg with surrounding spaces trimmed, drawn at 400 by
 * 400 with the launcher icon in the centre, and closes when Cancel is pressed.
 */
package com.zallelio.aQrRock;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;

import com.zallelio.xmldata.globaldata;
import com.yzq.zxinglibrary.encode.CodeCreator;

public class ShowConnectQRCodeActivity extends Activity {

    private  Button   btnCancel ;
    private void findView(){
        btnCancel=findViewById(R.id.webCfgCancel);
        imgQRCode=findViewById(R.id.img_codeCfg);
    }
    private  void   setLisener(){
        btnCancel.setOnClickListener(v->{
            ShowConnectQRCodeActivity.this.finish();
        });
    }

    private ImageView imgQRCode;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        globaldata.setTranslucentStatus(getWindow());
        setContentView(R.layout.activity_show_connect_qrcode);
        findView();
        setLisener();
        Bitmap icon=BitmapFactory.decodeResource(getResources(),R.drawable.ic_launcher);
        Bitmap qrCode=CodeCreator.createQRCode(globaldata.ConnectCfg.trim(),400, 400, icon);
        // When no bitmap comes back, the image view keeps whatever the layout sets, and the screen
        // still opens.
        if (qrCode != null) {
            imgQRCode.setImageBitmap(qrCode);
        }

    }
}
