/*
 * Runs the whole app-update path. The server offers a newer version, the update dialog is
 * accepted, and the download request's file is written from its URL. A download-complete broadcast
 * then leads to an install intent for that file. The @After step puts the server's version back
 * for the other tests.
 */
package com.torraren.bicyclexa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class UpdateTest extends AppTestBase {

	/**
	 * Other tests share this server, and a newer version left in place would show the update
	 * dialog on their screens.
	 */
	@After
	public void oldServerVersion() {
		server.setAppVersion("1.0.0");
	}

	@Test
	public void downloadedUpdateIsInstalled() throws Exception {
		server.setAppVersion("3.0.0");
		registerUser(newMobile(), "abc123");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		UmApplication app = (UmApplication) RuntimeEnvironment.getApplication();
		// The update check runs in the background, so the dialog is looked for only after a latest
		// version is known.
		waitUntil(() -> app.getUpdateManager() != null && app.getUpdateManager().getLatestVersion() != null);
		// Running the main looper for a second lets any delayed posting of the dialog happen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		AlertDialog dialog = null;
		// The update dialog is picked out by its title among all dialogs shown. If several match,
		// the last one wins.
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			if (shown instanceof AlertDialog && "软件版本更新".equals(String.valueOf(shadowOf((AlertDialog) shown).getTitle()))) {
				dialog = (AlertDialog) shown;
			}
		}
		// Accepting the update queues a download whose id the update manager keeps.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		long id = app.getUpdateManager().getDownloadId();
		DownloadManager.Request request = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(id);
		String source = shadowOf(request).getUri().toString();
		assertTrue(source.endsWith("/bicyclexa-3.0.0.apk"));
		File apk = new File(shadowOf(request).getDestination().getPath());
		try (InputStream in = new URL(source).openStream()) { // the system download service's part
			Files.copy(in, apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		// The id in the broadcast must match the stored download id for the update manager to act
		// on it.
		main.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		shadowOf(Looper.getMainLooper()).idle();
		Intent install = shadowOf(main).getNextStartedActivity();
		// Other activities may have been started before this point, so intents are skipped until
		// the ACTION_VIEW install intent appears.
		while (!Intent.ACTION_VIEW.equals(install.getAction())) {
			install = shadowOf(main).getNextStartedActivity();
		}
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The install intent points at the same file the download request named as its
		// destination.
		assertEquals(apk.getPath(), install.getData().getPath());
		assertTrue(apk.length() > 0);
	}
}
