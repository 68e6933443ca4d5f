/*
 * Adds a library entry off the main thread. The constructor opens the database and shows dialog 0
 * on the caller's thread; run first checks the URL with myService.onVerifiedDRM and only on
 * success inserts name and URL with onInsertLibrary. The outcome goes back to AddNetWork's
 * vHandlerAddNetWork as a Bundle with "status" and, on failure, "message"; success carries no
 * message key.
 */
package com.prilano.thread;

import android.os.Bundle;
import android.os.Message;

import com.prilano.database.Database;
import com.prilano.services.myService;
import com.prilano.settings2.AddNetWork;

public class AddNetWorkThread extends Thread {
	
	private String TAG = LoginThread.class.getName();
	
	private Bundle vBundle = null;
	private AddNetWork vAddNetWork = null;
	private myService vMyService = null;
	private Database vDatabase = null;
	
	private String vName, vURL;
	
	public AddNetWorkThread(AddNetWork vAddNetWork, String vName, String vURL) {
		super("AddNetWorkThread");

		this.vAddNetWork = vAddNetWork;
		this.vName = vName;
		this.vURL = vURL;
		this.vMyService = new myService(this.vAddNetWork);
		this.vBundle = new Bundle();
		// The database is opened here on the caller's thread; run closes it when it ends.
		this.vDatabase = new Database(this.vAddNetWork.getApplicationContext());
		this.vDatabase = this.vDatabase.open();

		this.vAddNetWork.showDialog(0);
	}
	
	@Override
	public void run() {
		super.run();
		Object[] result = null;
		try {

			result = vMyService.onVerifiedDRM(vURL);

			// Results are Object arrays whose element 0 is a Boolean success flag and element 1 a
			// String message on failure, as the casts here require.
			if((Boolean)result[0]) {
				
				result = vDatabase.onInsertLibrary(vName, vURL);
				
				if((Boolean)result[0]) {
					vBundle.putBoolean("status", true);
				}else {
					vBundle.putBoolean("status", false);
					vBundle.putString("message", (String)result[1]);
				}
			}else {
				vBundle.putBoolean("status", false);
				vBundle.putString("message", (String)result[1]);
			}

		} catch (Exception e) {

			vBundle.putBoolean("status", false);
			vBundle.putString("message", e.toString());
		}
		// After the try/catch, so the database is closed whether the work succeeded, failed or
		// threw.
		vDatabase.close();

		// Sending through the handler delivers the Bundle on the handler's thread instead of this
		// worker.
		Message msg = vAddNetWork.vHandlerAddNetWork.obtainMessage();
		msg.setData(vBundle);
		vAddNetWork.vHandlerAddNetWork.sendMessage(msg);
	}
}
