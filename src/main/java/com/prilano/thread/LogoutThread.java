/*
 * Logs the current user out off the main thread. The constructor shows the shelf screen's loading
 * dialog; run calls onUserLogout with element 3 of MyApp's user list, deletes the locally stored
 * user through Database.onDeleteUser, and reports "status" and "message" to ShelfListView's
 * handlerLogout.
 */
package com.prilano.thread;

import android.os.Bundle;
import android.os.Message;

import com.prilano.database.Database;
import com.prilano.globalvars.MyApp;
import com.prilano.services.myService;
import com.prilano.shelf.ShelfListView;
import com.prilano.utils.Logger;

public class LogoutThread extends Thread {

	String TAG = LogoutThread.class.getName();

	ShelfListView shelfListView;
	Bundle b;
	myService service;
	MyApp vMyApp;

	public LogoutThread(ShelfListView shelfListView) {
		super();
		this.shelfListView = shelfListView;
		// The application context is cast to MyApp to reach the shared user list.
		vMyApp = ((MyApp) this.shelfListView.getApplicationContext());
		b = new Bundle();
		service = new myService(this.shelfListView);
		this.shelfListView.showDialog(this.shelfListView.DIALOG_LOADING);
	}

	@Override
	public void run() {
		super.run();
		try {

			// If the remote logout throws, the local delete below is skipped and a failure is
			// reported.
			service.onUserLogout(vMyApp.getUserAndDDcode().get(3));

			// The database is opened and closed here on the worker thread, around the single
			// delete.
			Database database = new Database(this.shelfListView);
			database = database.open();
			database.onDeleteUser();
			database.close();

			b.putBoolean("status", true);
			b.putString("message", "");

		} catch (Exception e) {
			Logger.appendLog(
					shelfListView.getApplicationContext(),
					TAG + " : " + e.toString());
			b.putBoolean("status", false);
			b.putString("message", e.toString());
		}

		Message msg = shelfListView.handlerLogout.obtainMessage();
		msg.setData(b);
		shelfListView.handlerLogout.sendMessage(msg);
	}
}
