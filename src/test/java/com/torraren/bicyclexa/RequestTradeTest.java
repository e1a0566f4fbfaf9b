/*
 * Opens the rent-code screen for a user ready to ride, decodes the QR code it draws and checks the
 * code's length and prefix.
 */
package com.torraren.bicyclexa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.torraren.bicyclexa.model.UserInfo;

import org.junit.Test;
import org.robolectric.Robolectric;

public class RequestTradeTest extends AppTestBase {

	@Test
	public void rentCodeShownAsQrWithCountdown() throws Exception {
		UserInfo user = readyUser();
		RequestTradeActivity screen = Robolectric.buildActivity(RequestTradeActivity.class).setup().get();
		ImageView qr = (ImageView) screen.findViewById(R.id.iv_qrcode);
		TextView countdown = (TextView) screen.findViewById(R.id.tv_request_time);
		// Waiting for a countdown of "178" means both the image and the timer have been updated at
		// least once.
		waitUntil(() -> qr.getDrawable() != null && "178".equals(countdown.getText().toString()));
		Bitmap image = ((BitmapDrawable) qr.getDrawable()).getBitmap();
		int[] pixels = new int[image.getWidth() * image.getHeight()];
		// getPixels fills the array with one ARGB int per pixel in row order, which is the layout
		// RGBLuminanceSource expects.
		image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		String code = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)))).getText();
		assertEquals(14, code.length());
		// The code begins with the user id padded with zeros to eight digits. For example, user 42
		// gives "00000042", followed by six more characters.
		assertTrue(code.startsWith(String.format("%08d", user.userId)));
		screen.finish();
	}
}
