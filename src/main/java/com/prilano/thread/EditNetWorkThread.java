/*
 * Updates an existing library entry off the main thread. The constructor opens the database and
 * shows dialog 0 on the caller's thread; run verifies the new URL with myService.onVerifiedDRM and
 * only then calls onUpdateLibrary with the entry's id, name and URL. The result reaches
 * AddNetWork's vHandlerAddNetWork as "status" and, on failure, "message", the same reply shape
 * AddNetWorkThread sends.
 */
package com.prilano.thread;

import android.os.Bundle;
import android.os.Message;

import com.prilano.database.Database;
import com.prilano.services.myService;
import com.prilano.settings2.AddNetWork;

public class EditNetWorkThread extends Thread {

	private String TAG = LoginThread.class.getName();
	private Bundle vBundle = null;
	private AddNetWork vAddNetWork = null;
	private myService vMyService = null;
	private Database vDatabase = null;
	private String vName, vURL, vID;

	public EditNetWorkThread(AddNetWork vAddNetWork, String vID, String vName,
			String vURL) {
		super("AddNetWorkThread");

		this.vAddNetWork = vAddNetWork;
		this.vID = vID;
		this.vName = vName;
		this.vURL = vURL;
		this.vMyService = new myService(this.vAddNetWork);
		this.vBundle = new Bundle();
		this.vDatabase = new Database(this.vAddNetWork.getApplicationContext());
		// Opened here on the caller's thread; run closes it when it ends.
		this.vDatabase = this.vDatabase.open();

		this.vAddNetWork.showDialog(0);
	}

	@Override
	public void run() {
		super.run();
		Object[] result = null;
		try {

			result = vMyService.onVerifiedDRM(vURL);

			// Element 0 is the Boolean success flag and element 1 the failure message; the
			// database is untouched if verification fails.
			if ((Boolean) result[0]) {

				result = vDatabase.onUpdateLibrary(vID, vName, vURL);

				if ((Boolean) result[0]) {
					vBundle.putBoolean("status", true);
				} else {
					vBundle.putBoolean("status", false);
					vBundle.putString("message", (String) result[1]);
				}
			} else {
				vBundle.putBoolean("status", false);
				vBundle.putString("message", (String) result[1]);
			}

		} catch (Exception e) {

			vBundle.putBoolean("status", false);
			vBundle.putString("message", e.toString());
		}
		// Placed after the try/catch so the database opened in the constructor is closed on every
		// path.
		vDatabase.close();

		// The reply goes through the same handler as an add, so the screen receives an edit result
		// just as it would an add result.
		Message msg = vAddNetWork.vHandlerAddNetWork.obtainMessage();
		msg.setData(vBundle);
		vAddNetWork.vHandlerAddNetWork.sendMessage(msg);
	}
}
