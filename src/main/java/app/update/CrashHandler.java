/*
 * Process-wide uncaught-exception handler. It shows a short toast, writes a crash report (the
 * time, any extraInfo entries and the stack traces) to the xbike folder on external storage, and
 * then kills the app after a pause. The crash file takes over the day's trace.log by renaming it,
 * so the crash log holds that day's trace followed by the report.
 */
package app.update;

import android.os.Environment;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.torraren.bicyclexa.UmApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private Thread.UncaughtExceptionHandler defaultHandler;

	private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

	UmApplication app;

	private Map<String, String> extraInfo = new HashMap<String, String>();

	/**
	 * Because it installs itself as the default handler, creating one instance is enough for it to
	 * take effect; the handler it replaces is kept for the null-throwable fallback in
	 * uncaughtException.
	 */
	public CrashHandler(UmApplication app, boolean release) {
		this.app = app;
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	public static String getLogDirectory() {
		String path = Environment.getExternalStorageDirectory().getAbsolutePath();
		path += File.separator + "xbike" + File.separator;
		return path;
	}

	private boolean handleException(Throwable ex) {
		if (ex == null) return false;
		// A Toast needs a thread with a Looper, so a new thread prepares one and loops to show the
		// message while this thread goes on to write the report.
		new Thread() {
			public void run() {
				Looper.prepare();
				Toast.makeText(app.getApplicationContext(), "很抱歉,程序出现异常,即将退出.", Toast.LENGTH_SHORT).show();
				Looper.loop();
			}
		}.start();
		buildCrashReport(ex);
		return true;
	}

	/**
	 * Builds a blank line, the time, one key=value line per extraInfo entry and then each stack
	 * trace. It returns the crash file name, or null if building the report threw; in that case
	 * the partial text plus an error line is still written.
	 */
	private String buildCrashReport(Throwable ex) {
		StringBuffer sb = new StringBuffer();
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			sb.append("\r\n" + sdf.format(new Date()) + "\n");
			for (Map.Entry<String, String> entry : extraInfo.entrySet()) {
				sb.append(entry.getKey() + "=" + entry.getValue() + "\n");
			}
			Writer writer = new StringWriter();
			PrintWriter printWriter = new PrintWriter(writer);
			ex.printStackTrace(printWriter);
			Throwable cause = ex.getCause();
			while (cause != null) {
				cause.printStackTrace(printWriter);
				cause = cause.getCause();
			}
			printWriter.flush();
			printWriter.close();
			sb.append(writer.toString());
			String fileName = writeCrashFile(sb.toString());
			return fileName;
		} catch (Exception e) {
			Log.e("CatchExcep", "an error occured while writing file...", e);
			sb.append("an error occured while writing file...\r\n");
			writeCrashFile(sb.toString());
		}
		return null;
	}

	private String writeCrashFile(String info) {
		// The name is "crash-" plus yyyy-MM-dd-HH-mm-ss plus ".log", so two crashes in the same
		// second share a file.
		String file = "crash-" + dateFormat.format(new Date()) + ".log";
		if (Environment.getExternalStorageDirectory().exists()) {
			String path = getLogDirectory();
			File dir = new File(path);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			String crash = path + file;
			SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
			String name = dayFormat.format(new Date());
			File origin = new File(getLogDirectory()+ name +"trace.log");
			// Renaming first and appending second places the day's trace before the report. If
			// there is no trace file, the rename fails quietly and the append creates a new file.
			origin.renameTo(new File(crash));
			FileOutputStream fos;
			try {
				fos = new FileOutputStream(crash, true);
				fos.write(info.getBytes());
				fos.flush();
				fos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The name is returned even when external storage is missing or the write failed.
		return file;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// handleException returns false only for a null throwable, so only then does the previous
		// handler run. Every other crash waits 2000 ms, leaving time for the toast to appear, and
		// then calls app.killApp.
		if (!handleException(ex) && defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		} else {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				Log.e("CatchExcep", "error : ", e);
			}
			app.killApp();
		}
	}
}
