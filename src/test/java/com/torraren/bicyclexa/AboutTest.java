/*
 * Drives AboutActivity against the local AppServer from AppTestBase: the version label and upgrade
 * dialog, logout with its broadcast, and log upload. Each test registers a fresh user first. The
 * first test raises the server's advertised app version to 3.0.0, and it is set back to 1.0.0
 * after every test so no later test is offered an upgrade.
 */
package com.torraren.bicyclexa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TextView;

import com.torraren.bicyclexa.model.UserInfo;
import com.torraren.bicyclexa.service.WebService;

import app.update.CrashHandler;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AboutTest extends AppTestBase {

	/**
	 * Runs after every test, failing ones included, because the server is static and shared with
	 * the other test classes.
	 */
	@After
	public void oldServerVersion() {
		server.setAppVersion("1.0.0");
	}

	@Test
	public void aboutShowsVersionAndUpgradeDialog() {
		server.setAppVersion("3.0.0");
		registerUser(newMobile(), "abc123");
		Robolectric.buildActivity(MainActivity.class).setup();
		UmApplication app = (UmApplication) RuntimeEnvironment.getApplication();
		// The About screen is opened only once the application's UpdateManager holds a latest
		// version, since the check that MainActivity starts answers from another thread.
		waitUntil(() -> app.getUpdateManager() != null && app.getUpdateManager().getLatestVersion() != null);
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals("当前版本: 2.18.56", ((TextView) about.findViewById(R.id.tv_version)).getText().toString());
		TextView upgrade = (TextView) about.findViewById(R.id.btn_upgrade);
		assertEquals("升级版本: 3.0.0", upgrade.getText().toString());
		upgrade.performClick();
		assertEquals("软件版本更新", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void logoutConfirmedBroadcastsLogoutAndServerEndsSession() {
		UserInfo user = registerUser(newMobile(), "abc123");
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		// The click opens a confirm dialog, and the OK button on that dialog carries out the
		// logout.
		about.findViewById(R.id.btn_logout).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.btn_ok).performClick();
		assertTrue(about.isFinishing());
		assertEquals("com.jslt.app.logout", shadowOf(about.getApplication()).getBroadcastIntents().get(0).getAction());
		// MainActivity's receiver answers it with this call, then exitApp ends the process
		call(c -> WebService.getInstance().logout(user.userId, c));
		// A refresh after logout must fail with code 5000, which shows the server ended the
		// session.
		assertTrue(call(c -> WebService.getInstance().refreshAccountInfo(user, 0, c)).toString().startsWith("error 5000"));
	}

	@Test
	public void uploadLogSendsZippedLogs() throws Exception {
		registerUser(newMobile(), "abc123");
		File dir = new File(CrashHandler.getLogDirectory());
		dir.mkdirs();
		Files.write(new File(dir, "crash-1.log").toPath(), "trace".getBytes());
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		about.findViewById(R.id.btn_uploadlog).performClick();
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("日志上传成功", ShadowToast.getTextOfLatestToast());
		// The zip built for the upload must not be left in the log directory.
		assertFalse(String.join(",", dir.list()).contains(".zip"));
	}
}
