/*
 * Renders text as a QR code into a bitmap, optionally draws a logo over its centre, and saves the
 * result as a JPEG file, reporting success as a boolean.
 */
package app.update;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class QrCodeUtil {

	/**
	 * Returns null when bg is null or has zero size, and returns bg unchanged when the logo is
	 * null or has zero size; otherwise it returns a new ARGB bitmap.
	 */
	private static Bitmap overlayCenter(Bitmap bg, Bitmap ol) {
		if(bg == null)
			return null;
		if(ol == null)
			return bg;
		int bgWidth = bg.getWidth();
		int bgHeight = bg.getHeight();
		int olWidth = ol.getWidth();
		int olHeight = ol.getHeight();
		if(bgWidth == 0 || bgHeight == 0)
			return null;
		if(olWidth == 0 || olHeight == 0)
			return bg;
		// The logo is scaled to one fifth of the background width, using that one factor on both
		// axes, around the centre. For a 500 px background and a 200 px logo the scale is 0.5; the
		// logo is drawn at (150,150), and scaling about (250,250) makes it cover 200 to 300.
		float max = 1.0f * bgWidth / 5;
		float scale = max / olWidth;
		Bitmap bmp = Bitmap.createBitmap(bgWidth, bgHeight, Bitmap.Config.ARGB_8888);
		try {
			Canvas canvas = new Canvas(bmp);
			canvas.drawBitmap(bg, 0, 0, null);
			canvas.scale(scale, scale, bgWidth/2, bgHeight/2);
			canvas.drawBitmap(ol, (bgWidth - olWidth) / 2, (bgHeight - olHeight) / 2, null);
			canvas.save();
			canvas.restore();
		} catch (Exception e) {
			e.getStackTrace();
			bmp = null;
		}
		return bmp;
	}

	/**
	 * 生成二维码-带logo
	 *
	 * @param content    二维码内容
	 * @param imgWidth   生成图片宽度
	 * @param imgHeight  生成图片高度
	 * @param logo       logo图片
	 * @param picSavePath 生成图片的保存路径
	 * @return 生成成功返回true，失败返回false
	 */
	@SuppressWarnings("deprecation")
	public static boolean saveQrCode(String content, int imgWidth, int imgHeight,
			Bitmap logo, String picSavePath) {

		// Null or empty content is rejected before any encoding happens.
		if (null == content || "".equals(content)) {
			return false;
		}

		try {

			Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
			hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
			// Uses the highest error-correction level, H, which keeps the code readable with its
			// middle covered by the logo.
			hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);

			BitMatrix bitmatrix = new QRCodeWriter().encode(content,
					BarcodeFormat.QR_CODE, imgWidth, imgHeight, hints);

			int[] pixels = new int[imgWidth * imgHeight];

			// Pixels are stored row-major at index y * imgWidth + x: opaque black where a module
			// is set, opaque white elsewhere.
			for (int y = 0; y < imgHeight; y++) {
				for (int x = 0; x < imgWidth; x++) {
					if (bitmatrix.get(x, y)) {
						pixels[y * imgWidth + x] = 0xff000000;
					} else {
						pixels[y * imgWidth + x] = 0xffffffff;
					}
				}
			}

			Bitmap bitmap = Bitmap.createBitmap(imgWidth, imgHeight,
					Bitmap.Config.ARGB_8888);

			bitmap.setPixels(pixels, 0, imgWidth, 0, 0, imgWidth, imgHeight);

			if(logo != null)
				bitmap = overlayCenter(bitmap, logo);
			if(bitmap == null)
				return false;
			// try-with-resources closes the file. The return value is compress's own result, and
			// I/O or encoding errors fall through to false.
			try (FileOutputStream out = new FileOutputStream(picSavePath)) {
				return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			}
		} catch (IOException | WriterException e) {
			e.printStackTrace();
		}

		return false;
	}

}
