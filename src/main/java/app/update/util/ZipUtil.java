/*
 * Packs files flat into one zip, each under its bare name, streaming each through an 8 KB buffer.
 */
package app.update.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtil {
    // writes the files, each under its own name, into a new zip at zipPath
    public static void zip(File[] files, String zipPath) {
        byte[] buffer = new byte[8192];
        // An IOException ends the run, is printed and is not rethrown, so entries written before
        // it stay. Two files with the same name make putNextEntry throw ZipException, an
        // IOException, with the same result.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath))) {
            for (File file : files) {
                out.putNextEntry(new ZipEntry(file.getName()));
                try (FileInputStream in = new FileInputStream(file)) {
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                }
                out.closeEntry();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
