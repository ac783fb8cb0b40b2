/*
 * Process-wide singleton that, once init is called, becomes the default uncaught exception
 * handler. On a crash it appends a timestamped device header and stack trace to a fixed log file,
 * then passes the crash on to the handler it replaced.
 */
package com.lornevio.sdk;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 未捕获异常写入 /sdcard/lornevio/Lornevio_LogCrash.log，下次启动时由GMApp上传
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	public static final String LOG_FILE = "/sdcard/lornevio/Lornevio_LogCrash.log";
	private static CrashHandler instance;
	private Thread.UncaughtExceptionHandler defaultHandler;
	private Context mContext;

	public static synchronized CrashHandler getInstance() {
		if (instance == null) {
			instance = new CrashHandler();
		}
		return instance;
	}

	public void init(Context context) {
		mContext = context;
		// The check stops a second init from storing this handler as its own previous handler,
		// which would make uncaughtException call itself.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			File file = new File(LOG_FILE);
			// Creates the log directory if needed; the writer opens in append mode, so earlier
			// crashes stay in the same file.
			file.getParentFile().mkdirs();
			PrintWriter pw = new PrintWriter(new FileWriter(file, true));
			pw.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())
					+ " " + Build.MODEL + " Android " + Build.VERSION.RELEASE + " " + mContext.getPackageName());
			ex.printStackTrace(pw);
			pw.close();
		} catch (Exception e) {
			Log.e("CrashHandler", "GMLog_ " + e.getMessage());
		}
		// Chaining to the earlier handler lets the usual crash handling go ahead once the log is
		// written.
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}
}
