/* Stand-in for com.yzq.zxinglibrary's encode.CodeCreator (the zxinglibrary is served by no
 * registry here), written from the app's callers: the QR code is made with com.google.zxing:core
 * by the app's own com.zallelio.util.QRCodeUtil.
 */
package com.yzq.zxinglibrary.encode;

import android.graphics.Bitmap;

import com.zallelio.util.QRCodeUtil;

/* Program name: CodeCreator.java
 * 功能: 生成中间带logo的二维码图片，编码失败返回null
 */
public class CodeCreator {
	public static Bitmap createQRCode(String content, int widthPix, int heightPix, Bitmap logoBm) {
		return QRCodeUtil.createImage(content, widthPix, heightPix, logoBm);
	}
}
