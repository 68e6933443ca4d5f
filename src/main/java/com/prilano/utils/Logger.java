package com.prilano.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends one dated line per call to the app's log file, log.txt in its files folder.
 */
public class Logger {

	public static void appendLog(Context context, String text) {
		Log.e("Logger", text);
		try {
			File logFile = new File(context.getFilesDir(), "log.txt");
			FileWriter writer = new FileWriter(logFile, true);
			writer.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()))
					.append(" ").append(text).append("\n");
			writer.close();
		} catch (Exception e) {
			Log.e("Logger", e.toString());
		}
	}
}
