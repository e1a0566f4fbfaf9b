/*
 * Checks that ZipUtil.zip stores each given file as one entry named after the file alone, with its
 * bytes intact.
 */
package app.update.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipUtilTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void zipHoldsEachFileUnderItsName() throws Exception {
		File a = folder.newFile("a.log");
		Files.write(a.toPath(), "first".getBytes());
		File b = folder.newFile("b.log");
		// The 20000-byte file checks that the entry holds the whole content, not just a first
		// chunk.
		Files.write(b.toPath(), new byte[20000]);
		String zipPath = new File(folder.getRoot(), "logs.zip").getPath();
		ZipUtil.zip(new File[] { a, b }, zipPath);
		// try-with-resources closes the ZipFile, so the temporary folder can be deleted after the
		// test.
		try (ZipFile zip = new ZipFile(zipPath)) {
			assertEquals(2, zip.size());
			assertEquals("first", new String(zip.getInputStream(zip.getEntry("a.log")).readAllBytes()));
			assertEquals(20000, zip.getInputStream(zip.getEntry("b.log")).readAllBytes().length);
		}
	}
}
