/*
 * Switches the shelf screen to another account off the main thread. run logs out the user held by
 * MyApp, logs in with the given email and password, and only if that login succeeds fetches the
 * user's books with onGetMyBook. The outcome reaches ShelfListView's vAnonymousLoginHandler as
 * "status" plus "message", which is empty on success. The constructor shows the loading dialog,
 * and an exception there is only logged.
 */
package com.prilano.thread;

import android.os.Bundle;
import android.os.Message;

import com.prilano.globalvars.MyApp;
import com.prilano.services.myService;
import com.prilano.shelf.ShelfListView;
import com.prilano.utils.Logger;
import com.prilano.utils.Utils;

public class AnonymousLoginThread extends Thread {
	private String TAG = LoginThread.class.getName();
	private ShelfListView vShelfListView;
	private MyApp myApp;
	private String email;
	private String password;
	private String mDDCode;
	private Bundle b;
	private myService service;
	private Object[] result;
	private Boolean mCompleted = true;

	public AnonymousLoginThread(ShelfListView vShelfListView, String email,
			String password) {
		super("LoginThread");
		try {
			this.vShelfListView = vShelfListView;
			myApp = (MyApp) this.vShelfListView.getApplication();

			this.email = email;
			this.password = password;

			service = new myService(this.vShelfListView);
			b = new Bundle();

			this.vShelfListView.showDialog(this.vShelfListView.DIALOG_LOADING);
		} catch (Exception e) {
			Logger.appendLog(this.vShelfListView.getApplicationContext(), TAG
					+ " : " + e.toString());
		}
	}

	@Override
	public void run() {
		super.run();
		try {
			// The logout result is not checked, so a failed logout does not stop the login that
			// follows.
			service.onUserLogout((String)myApp.getUserAndDDcode().get(0), Utils.getUUID(vShelfListView));// LogOut
																		// original

			// Login 2 time, สำหรับการ get mybook
			result = service.onUserLogin(email, password, Utils.getUUID(vShelfListView));

			if ((Boolean) result[0]) {// Anonymous Login

				// Uses the new email together with element 1 of MyApp's user list and the device
				// UUID.
				result = service.onGetMyBook(email, (String)myApp.getUserAndDDcode()
						.get(1), Utils.getUUID(vShelfListView));// Get MyBook

				if ((Boolean) result[0]) {

					b.putBoolean("status", true);
					b.putString("message", "");

				} else {
					b.putBoolean("status", false);
					b.putString("message", (String) result[1]);
				}

			} else {
				b.putBoolean("status", false);
				b.putString("message", (String) result[1]);
			}

		} catch (Exception e) {
			// Any exception in the three calls is logged and reported as failure with the
			// exception text as message.
			Logger.appendLog(
					vShelfListView.getApplicationContext(),
					TAG + " : " + e.toString());
			b.putBoolean("status", false);
			b.putString("message", e.toString());
		}

		// Reached on every path, so the screen always gets one reply.
		Message msg = vShelfListView.vAnonymousLoginHandler.obtainMessage();
		msg.setData(b);
		vShelfListView.vAnonymousLoginHandler.sendMessage(msg);
	}

}
