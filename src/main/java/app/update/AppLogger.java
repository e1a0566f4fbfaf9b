/*
 * Static logger that stamps each message with the thread name and time, echoes it to logcat and
 * standard output, and appends it to a per-day trace file in the xbike folder of external storage.
 * debug and info differ only in the level they pass; log drops anything below minLevel before
 * writeLog formats and writes it.
 */
package app.update;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class AppLogger {
	private static boolean enabled = true;

	private static OutputStream out;

	/**
	 * Stays 0, so both info (level 0) and debug (level 1) messages pass the check in log.
	 */
	private static int minLevel;

	private static int debugLevel = 1;

	private static int infoLevel = 0;

	public static String getDeviceBrand() {
		return Build.BRAND;
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	public synchronized static void debug(String msg) {
		log(debugLevel, msg);
	}

	public static void info(String msg) {
		log(infoLevel, msg);
	}

	public static void log(int level, String msg) {
		if (level >= minLevel) {
			writeLog(msg);
		}
	}

	/**
	 * A line looks like "main\t14:05:09:123\tmsg\r\n", with the time taken in GMT+8. The file
	 * stream opens on the first write and stays open for the process, so the file name comes from
	 * the date of that first write: a process started before midnight keeps appending to the
	 * earlier day's file.
	 */
	public static synchronized void writeLog(String msg) {

		Calendar rightNow = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss:SSS");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
		StringBuffer info = new StringBuffer();
		info.append(Thread.currentThread().getName() + "\t");

		info.append(sdf.format(rightNow.getTime()) + "\t");

		info.append(msg);
		info.append("\r\n");
		Log.i("bike", info.toString());
		System.out.println(info);
		if (enabled) {
			try {
				if (out == null) {
					String root = Environment.getExternalStorageDirectory().toString();
					String path = root + File.separator + "xbike" + File.separator;
					File dir = new File(path);
					if (!dir.exists()) {
						dir.mkdirs();
					}
					SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
					String file = dayFormat.format(new Date());
					File logfile = new File(path + file + "trace.log");
					out = new FileOutputStream(logfile, true);
				}
				writeBytes(out, info.toString());
			} catch (IOException e) {
				e.printStackTrace();
				// After the first I/O failure, file logging stays off for the rest of the process,
				// and later lines go only to logcat and standard output.
				enabled = false;
			}
		} else {
			System.out.print(info.toString());
		}
	}

	private synchronized static void writeBytes(OutputStream out, String msg)
			throws IOException {
		out.write(msg.getBytes());
	}
}
