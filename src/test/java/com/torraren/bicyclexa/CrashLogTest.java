/*
 * Tests crash and trace logging. An uncaught exception on a worker thread must write a crash- file
 * holding the exception message into the crash handler's log directory and kill the process.
 * Writing a trace line must leave the JVM's default time zone as it was.
 */
package com.torraren.bicyclexa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Process;

import app.update.AppLogger;
import app.update.CrashHandler;

import java.io.File;
import java.nio.file.Files;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

public class CrashLogTest extends AppTestBase {

	@Test
	public void uncaughtExceptionWritesCrashLog() throws Exception {
		Thread worker = new Thread(() -> {
			throw new IllegalStateException("crash for the log");
		});
		worker.start();
		// Joining ensures the uncaught-exception handler has finished writing before the directory
		// is listed.
		worker.join();
		// listFiles returns null when the directory does not exist, and only the first matching
		// file is read.
		File[] logs = new File(CrashHandler.getLogDirectory()).listFiles((dir, name) -> name.startsWith("crash-"));
		assertTrue(new String(Files.readAllBytes(logs[0].toPath()), "UTF-8").contains("crash for the log"));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void traceLogKeepsTheDeviceTimeZone() {
		TimeZone device = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
		try {
			AppLogger.info("a trace line");
			assertEquals("Europe/Paris", TimeZone.getDefault().getID());
		} finally {
			// The default zone is JVM-wide, so it is restored even if the assertion fails.
			TimeZone.setDefault(device);
		}
	}
}
