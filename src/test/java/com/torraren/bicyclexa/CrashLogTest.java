package com.torraren.bicyclexa;

import static org.junit.Assert.assertTrue;

import android.os.Process;

import app.update.CrashHandler;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

public class CrashLogTest extends AppTestBase {

	@Test
	public void uncaughtExceptionWritesCrashLog() throws Exception {
		Thread worker = new Thread(() -> {
			throw new IllegalStateException("crash for the log");
		});
		worker.start();
		worker.join();
		File[] logs = new File(CrashHandler.getLogDirectory()).listFiles((dir, name) -> name.startsWith("crash-"));
		assertTrue(new String(Files.readAllBytes(logs[0].toPath()), "UTF-8").contains("crash for the log"));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
