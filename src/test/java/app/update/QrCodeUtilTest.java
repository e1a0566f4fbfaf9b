/*
 * Runs QrCodeUtil.saveQrCode under Robolectric, so the Android bitmap classes it uses are
 * available, and writes into the application's files directory.
 */
package app.update;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QrCodeUtilTest {

	@Test
	public void saveQrCodeRefusesEmptyContent() {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "qr.jpg");
		assertFalse(QrCodeUtil.saveQrCode("", 200, 200, null, file.getPath()));
		assertFalse(QrCodeUtil.saveQrCode(null, 200, 200, null, file.getPath()));
		// Both refusals must leave no file behind, so this check has to come before the successful
		// save below, which creates the file.
		assertFalse(file.exists());
		assertTrue(QrCodeUtil.saveQrCode("0000000123456", 200, 200, null, file.getPath()));
		assertTrue(file.length() > 0);
	}
}
