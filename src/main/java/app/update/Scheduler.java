/*
 * File helpers for the app's private storage and for removing old files from a folder.
 */
package app.update;

import android.content.Context;

import java.io.File;

public class Scheduler {
    // deletes the files in dir last modified more than days days ago
    public static void purgeOldFiles(String dir, int days) {
        // listFiles gives null when dir is missing or is not a directory, and then nothing is
        // deleted.
        File[] files = new File(dir).listFiles();
        if (files == null) {
            return;
        }
        // 24L makes the product long: 30 days is 2,592,000,000 ms, beyond int's 2,147,483,647.
        long cutoff = System.currentTimeMillis() - days * 24L * 3600 * 1000;
        for (File file : files) {
            // Subdirectories are never entered or removed.
            if (file.isFile() && file.lastModified() < cutoff) {
                file.delete();
            }
        }
    }

    public static void deleteFile(String path) {
        new File(path).delete();
    }

    // the app's private files folder
    public static String getStorageDir(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }
}
