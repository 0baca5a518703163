/*
 * Wraps the ZXing core QR writer and reader for Android bitmaps. createImage encodes text as UTF-8
 * with the highest error correction and a quiet zone one module wide. It paints the matrix into a
 * black-and-white ARGB bitmap and can draw a logo over the centre. decode reads a bitmap's pixels
 * and first tries a normal search. If that fails, it treats the whole image as a bare code.
 */
package com.zallelio.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Map;

/* Program name: QRCodeUtil.java
 * 功能:生成中间带logo的二维码图片，识别图片中的二维码(zxing core)
 */
public class QRCodeUtil {

	//生成width*height的二维码，logo(可为null)缩放到宽度的1/5画在中央；内容为空或编码失败返回null
	public static Bitmap createImage(String content, int width, int height, Bitmap logo) {
		if (content == null || content.length() == 0) {
			return null;
		}
		Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);	// 容错率高，中间有logo也能识别
		hints.put(EncodeHintType.MARGIN, 1);
		BitMatrix matrix;
		try {
			matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
		} catch (WriterException e) {
			e.printStackTrace();
			return null;
		}
		// The loops read exactly width by height cells, one per pixel in row-major order, which
		// matches the row stride of width passed to setPixels.
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		if (logo != null) {
			// The logo takes one fifth of the code's width and keeps its aspect ratio. For
			// example, width 400 with a 100x50 logo gives 80x40, drawn at left 160 and top 180.
			// Math.max prevents division by zero for a logo of zero width.
			int logoW = width / 5;
			int logoH = logoW * logo.getHeight() / Math.max(logo.getWidth(), 1);
			int left = (width - logoW) / 2;
			int top = (height - logoH) / 2;
			Canvas canvas = new Canvas(bitmap);
			canvas.drawBitmap(logo, null, new Rect(left, top, left + logoW, top + logoH), null);
		}
		return bitmap;
	}

	//识别图片中的二维码，返回其文字；图片为null或没有可识别的二维码返回null
	public static String decode(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		Map<DecodeHintType, Object> hints = new HashMap<DecodeHintType, Object>();
		hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		try {
			// RGBLuminanceSource turns the ARGB pixels into luminance and HybridBinarizer
			// thresholds them; the same BinaryBitmap is reused for the second attempt.
			BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
			try {
				return new QRCodeReader().decode(binaryBitmap, hints).getText();
			} catch (NotFoundException | ChecksumException | FormatException e) {
				// 定位图案偶尔估错模块大小；整幅图只是二维码时按模块直接取样再试
				hints.put(DecodeHintType.PURE_BARCODE, Boolean.TRUE);
				return new QRCodeReader().decode(binaryBitmap, hints).getText();
			}
		} catch (NotFoundException | ChecksumException | FormatException e) {
			// A failure of the second attempt also ends here, so null means neither search found a
			// readable code.
			return null;
		}
	}
}
