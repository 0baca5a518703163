/* Stand-in for com.yzq.zxinglibrary's android.CaptureActivity, the camera QR scanner (the
 * zxinglibrary is served by no registry here), written from the app's callers. The camera is a
 * device, so this plain Activity (no layout) takes the picture that stands for the camera's
 * frame from the file camera_frame.png in the app's files directory (getFilesDir()), decodes its
 * QR code with com.google.zxing:core (com.zallelio.util.QRCodeUtil.decode) and finishes at once.
 */
package com.yzq.zxinglibrary.android;

import java.io.File;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.zallelio.util.QRCodeUtil;

/* Program name: CaptureActivity.java
 * 功能: 扫描二维码: 识别到内容时返回RESULT_OK和"codedContent"，否则RESULT_CANCELED
 */
public class CaptureActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 代替摄像头画面的图片，没有该文件时decodeFile返回null
		Bitmap frame = BitmapFactory.decodeFile(new File(getFilesDir(), "camera_frame.png").getPath());
		String text = QRCodeUtil.decode(frame);
		if (text != null) {
			setResult(RESULT_OK, new Intent().putExtra("codedContent", text));
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
