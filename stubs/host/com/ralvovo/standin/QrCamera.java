/*
 * Stand-in of the phone's camera pointed at a device's QR label, for the barcode screens built on
 * zxing-android-embedded (Robolectric has no camera frames): it draws the label (zxing's QR writer)
 * into a preview frame as the camera delivers it (NV21), decodes the frame with the view's own
 * decoder as the library's decoder thread does, and hands the result to the view's result handler.
 */
package com.ralvovo.standin;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.Decoder;
import com.journeyapps.barcodescanner.SourceData;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class QrCamera {
	private static final int WIDTH = 320, HEIGHT = 240;

	private QrCamera() {
	}

	/** Shows the label with this text to the scanner; false when the frame does not decode. */
	public static boolean show(BarcodeView scanner, String text) throws Exception {
		SourceData frame = new SourceData(frame(text), WIDTH, HEIGHT, ImageFormat.NV21, 0);
		frame.setCropRect(new Rect(0, 0, WIDTH, HEIGHT));
		Map<com.google.zxing.DecodeHintType, Object> hints = new HashMap<>();
		Decoder decoder = scanner.getDecoderFactory().createDecoder(hints);
		Result result = decoder.decode(frame.createSource());
		if (result == null) {
			return false;
		}
		Field f = BarcodeView.class.getDeclaredField("resultHandler");
		f.setAccessible(true);
		Handler resultHandler = (Handler) f.get(scanner);
		Message.obtain(resultHandler, com.google.zxing.client.android.R.id.zxing_decode_succeeded,
				new BarcodeResult(result, frame)).sendToTarget();
		return true;
	}

	/** A grey preview frame (NV21: luminance, then neutral chroma) with the QR code in its middle. */
	private static byte[] frame(String text) throws Exception {
		Map<EncodeHintType, Object> hints = new HashMap<>();
		hints.put(EncodeHintType.MARGIN, 2);
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 160, 160, hints);
		byte[] nv21 = new byte[WIDTH * HEIGHT * 3 / 2];
		Arrays.fill(nv21, 0, WIDTH * HEIGHT, (byte) 200);
		Arrays.fill(nv21, WIDTH * HEIGHT, nv21.length, (byte) 128);
		int left = (WIDTH - code.getWidth()) / 2, top = (HEIGHT - code.getHeight()) / 2;
		for (int y = 0; y < code.getHeight(); y++) {
			for (int x = 0; x < code.getWidth(); x++) {
				nv21[(top + y) * WIDTH + left + x] = code.get(x, y) ? (byte) 16 : (byte) 235;
			}
		}
		return nv21;
	}
}
