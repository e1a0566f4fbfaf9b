/*
 * Checks that Scheduler.purgeOldFiles deletes files in a directory by their modification age,
 * using a JUnit temporary folder that is removed after the test.
 */
package app.update;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SchedulerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void purgeOldFilesDeletesOnlyFilesOlderThanTheDays() throws Exception {
		File old = folder.newFile("old.log");
		old.setLastModified(System.currentTimeMillis() - 3 * 24 * 3600 * 1000L);
		File recent = folder.newFile("recent.log");
		// At 23 hours this file is just inside the one-day limit passed below, and the 3-day file
		// is well past it, so each falls clearly on one side.
		recent.setLastModified(System.currentTimeMillis() - 23 * 3600 * 1000L);
		Scheduler.purgeOldFiles(folder.getRoot().getPath(), 1);
		assertFalse(old.exists());
		assertTrue(recent.exists());
	}
}
