/*
 * Checks UpdateManager.checkUpdate. It reads androidver and androidurl from the server's JSON and
 * offers an update only when that version is newer than the installed versionName. Versions are
 * compared number by number across their dotted parts, so 2.18.100 beats 2.18.56 while 2.18.9 does
 * not.
 */
package app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {

	/**
	 * Builds the JSON a version check receives; the URL is the same in every case, so only the
	 * version differs between calls.
	 */
	private static boolean offered(UpdateManager manager, String serverVersion) throws Exception {
		return manager.checkUpdate(new JSONObject().put("androidver", serverVersion).put("androidurl", "http://host/a.apk"));
	}

	@Test
	public void checkUpdateOffersOnlyNewerServerVersion() throws Exception {
		UpdateManager manager = new UpdateManager(RuntimeEnvironment.getApplication());
		// Robolectric takes the versionName from the app's manifest, and every case below is
		// judged against 2.18.56.
		assertEquals("2.18.56", VersionUtil.getVersionName(RuntimeEnvironment.getApplication()));
		assertFalse(offered(manager, "2.18.56"));
		assertFalse(offered(manager, "2.18.9"));
		assertFalse(offered(manager, "1.99.99"));
		assertTrue(offered(manager, "2.18.100"));
		assertTrue(offered(manager, "2.19.0"));
		// getLatestVersion holds the version from the latest offer, so it moves from 2.19.0 to
		// 3.0; a version with fewer parts still wins on a higher first part.
		assertEquals("2.19.0", manager.getLatestVersion());
		assertTrue(offered(manager, "3.0"));
		assertEquals("3.0", manager.getLatestVersion());
	}

	@Test
	public void checkUpdateOffersNoServerVersionThatIsNotNumeric() throws Exception {
		// A non-numeric part makes checkUpdate decline the offer rather than throw.
		assertFalse(offered(new UpdateManager(RuntimeEnvironment.getApplication()), "2.18.beta"));
	}
}
