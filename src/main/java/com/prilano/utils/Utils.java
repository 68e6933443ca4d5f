/*
 * Static helpers with no shared state apart from the "device" preferences file, where getUUID
 * keeps one generated id under "uuid" and reuses it on every later call. The rest are stand-alone:
 * network state, an HTTP client with timeouts, recursive delete, stream copy, screen size, total
 * memory, version name and an email check.
 */
package com.prilano.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class Utils {

	private static final Pattern EMAIL = Pattern
			.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");

	/** A device id made once and kept in the app's preferences, so it stays the same. */
	public static String getUUID(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("device", Context.MODE_PRIVATE);
		String uuid = preferences.getString("uuid", null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			// commit() writes before returning, so a call straight after sees the same id.
			preferences.edit().putString("uuid", uuid).commit();
		}
		return uuid;
	}

	public static boolean isOnline(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// getActiveNetworkInfo() gives null when there is no active network, hence the null check.
		return info != null && info.isConnected();
	}

	public static HttpClient getNewHttpClient() {
		HttpParams params = new BasicHttpParams();
		// Both the connect and the socket read timeouts are 10000 ms.
		HttpConnectionParams.setConnectionTimeout(params, 10000);
		HttpConnectionParams.setSoTimeout(params, 10000);
		return new DefaultHttpClient(params);
	}

	/** Deletes a file, or a folder with everything in it. */
	public static boolean deleteDirectory(File path) {
		// listFiles() is null for a plain file, so recursion stops there; children go first
		// because a folder only deletes once empty.
		File[] files = path.listFiles();
		if (files != null) {
			for (File file : files) {
				deleteDirectory(file);
			}
		}
		// The result covers only this path, not whether every child was removed.
		return path.delete();
	}

	public static void CopyStream(InputStream is, OutputStream os) {
		try {
			byte[] bytes = new byte[1024];
			for (int count; (count = is.read(bytes, 0, bytes.length)) != -1;) {
				os.write(bytes, 0, count);
			}
		} catch (Exception ex) {
		}
	}

	public static Point getWHScreen(Activity activity) {
		Point point = new Point();
		activity.getWindowManager().getDefaultDisplay().getSize(point);
		return point;
	}

	/** The memory of the device in bytes, from /proc/meminfo, or the VM's limit when unreadable. */
	public static long getTotalRAM() {
		try {
			BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"));
			String line = reader.readLine();
			reader.close();
			// Only the first line is read, and its digits are taken as kilobytes: "MemTotal:
			// 2048000 kB" gives 2048000 * 1024 = 2097152000.
			return Long.parseLong(line.replaceAll("[^0-9]", "")) * 1024;
		} catch (Exception e) {
			return Runtime.getRuntime().maxMemory();
		}
	}

	public static String getApplicationVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			// An empty string when the package info can't be read.
			return "";
		}
	}

	public static boolean isValidEmailAddress(String email) {
		return email != null && EMAIL.matcher(email).matches();
	}
}
