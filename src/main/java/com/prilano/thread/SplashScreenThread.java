/*
 * Runs the splash screen's startup check on a worker thread. It loads the app's server URLs into
 * the shared MyApp object, taking them from the stored config row or, when that table is empty,
 * from the remote config service. It then checks whether a user row is stored. The outcome goes
 * back to the splash screen's handler as a Bundle holding a boolean "status" and a "message"
 * string. The database is opened in the constructor and closed at the end of run, so each instance
 * serves one run.
 */
package com.prilano.thread;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;

import com.prilano.database.Database;
import com.prilano.globalvars.MyApp;
import com.prilano.intro.SplashScreen;
import com.prilano.services.myService;
import com.prilano.utils.Utils;

public class SplashScreenThread extends Thread {
	private String TAG = SplashScreenThread.class.getName();

	private SplashScreen vSplashScreen;
	private myService service;
	private MyApp cmyapp;
	private Database database = null;
	private Bundle bundle;

	private Object[] result;
	/**
	 * Becomes true once URLs have been loaded from either source, and gates the user lookup
	 * further down.
	 */
	Boolean flag = false;

	public SplashScreenThread(SplashScreen vSplashScreen) {
		this.setName("SplashScreen Thread");
		this.vSplashScreen = vSplashScreen;
		this.cmyapp = (MyApp) this.vSplashScreen.getApplication();
		this.service = new myService(this.vSplashScreen);
		// Opened on the constructing thread and kept open until the finally block in run closes
		// it.
		this.database = new Database(this.vSplashScreen).open();
		bundle = new Bundle();
	}

	public void run() {
		super.run();
		try {
			// fetch static config
			Object[] fetch_config = this.database.onFetchConfig();
			// onFetchConfig returns {Boolean success, Cursor}; a false first element goes straight
			// to the config error message.
			if ((Boolean) fetch_config[0]) {
				Cursor cs = (Cursor) fetch_config[1];
				// An empty config table means nothing is cached yet, so the URLs must come from
				// the service.
				if (cs.getCount() == 0) {
					result = this.service.onGetConfig();
					if ((Boolean) result[0]) {
						// The service's second element is a String array whose slots 1 to 5 hold
						// DRM, store, my library, download and attachment URLs; store is slot 2
						// and my library is slot 3.
						String URL_DRM = ((String[]) result[1])[1];
						String URL_MOBLILE_MYLIBRARY = ((String[]) result[1])[3];
						String URL_MOBLILE_STORE = ((String[]) result[1])[2];
						String URL_DOWNLOAD_BOOK = ((String[]) result[1])[4];
						String URL_ATTACH_FILE = ((String[]) result[1])[5];
						this.cmyapp.URL_DRM = URL_DRM;
						this.cmyapp.URL_MOBLILE_MYLIBRARY = URL_MOBLILE_MYLIBRARY;
						this.cmyapp.URL_MOBLILE_STORE = URL_MOBLILE_STORE;
						this.cmyapp.URL_DOWNLOAD_BOOK = URL_DOWNLOAD_BOOK;
						this.cmyapp.URL_ATTACH_FILE = URL_ATTACH_FILE;
						flag = true;
					} else {
						flag = false;
					}
				} else {
					if (cs.moveToFirst()) {
						// Online or not, the URLs assigned below are read from the cached row, not
						// from this fetch.
						if (Utils.isOnline(this.vSplashScreen)) {
							result = this.service.onGetConfig();
						}
						String URL_DRM = cs.getString(cs
								.getColumnIndex("_drm_url"));
						String URL_MOBLILE_MYLIBRARY = cs
								.getString(cs
										.getColumnIndex("_url_mobile_mylibrary"));
						String URL_MOBLILE_STORE = cs
								.getString(cs
										.getColumnIndex("_url_mobile_store"));
						String URL_DOWNLOAD_BOOK = cs
								.getString(cs
										.getColumnIndex("_url_download_book"));
						String URL_ATTACH_FILE = cs
								.getString(cs
										.getColumnIndex("_url_attach_file"));
						this.cmyapp.URL_DRM = URL_DRM;
						this.cmyapp.URL_MOBLILE_MYLIBRARY = URL_MOBLILE_MYLIBRARY;
						this.cmyapp.URL_MOBLILE_STORE = URL_MOBLILE_STORE;
						this.cmyapp.URL_DOWNLOAD_BOOK = URL_DOWNLOAD_BOOK;
						this.cmyapp.URL_ATTACH_FILE = URL_ATTACH_FILE;
					}
					// flag is set here even when moveToFirst fails, and in that case the MyApp
					// URLs keep whatever they already held.
					flag = true;
				}
				cs.close();
				// Status ends true only when URLs were loaded and at least one user row exists.
				// Every false path leaves an empty message except the config-fetch failure and
				// exceptions.
				if (flag) {
					Object[] fetch_user = this.database.onFetchUser();
					if ((Boolean) fetch_user[0]) {
						if (((Cursor) fetch_user[1]).getCount() > 0) {
							this.bundle.putBoolean("status", true);
							this.bundle.putString("message", "");
						} else {
							this.bundle.putBoolean("status", false);
							this.bundle.putString("message", "");
						}
						((Cursor) fetch_user[1]).close();
					} else {
						this.bundle.putBoolean("status", false);
						this.bundle.putString("message", "");
					}
				} else {
					this.bundle.putBoolean("status", false);
					this.bundle.putString("message", "");
				}
			} else {
				this.bundle.putBoolean("status", false);
				this.bundle.putString("message", "error : get database fetch config");
			}
		} catch (Exception e) {
			this.bundle.putBoolean("status", false);
			this.bundle.putString("message", e.toString());
		} finally {
			// Runs on both the success and exception paths, so the message below is always sent
			// after the database has been closed.
			this.database.close();
		}
		// Sent even after an exception, in which case the message holds e.toString().
		Message message = this.vSplashScreen.vHandlerSplashScreen
				.obtainMessage();
		message.setData(this.bundle);
		this.vSplashScreen.vHandlerSplashScreen.sendMessage(message);
	}
}
