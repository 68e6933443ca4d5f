/*
 * Requests a password reset for a user off the main thread. The constructor shows the shelf
 * screen's loading dialog, run calls onForgetPassword with the user value, and the result reaches
 * ShelfListView's vHandlerForgotPassword as "status" plus "message", which is empty on success.
 * Exceptions in the constructor are only logged; those in run are logged and reported as failure.
 */
package com.prilano.thread;

import android.os.Bundle;
import android.os.Message;

import com.prilano.globalvars.MyApp;
import com.prilano.services.myService;
import com.prilano.shelf.ShelfListView;
import com.prilano.utils.Logger;

public class ForgotPasswordThread extends Thread {

	private String TAG = LoginThread.class.getName();

	private ShelfListView vShelfListView;
	private MyApp myApp;
	private String vUser;
	private String mDDCode;
	private myService service;
	private Bundle b;

	private Object[] result;

	private Boolean mCompleted = true;

	public ForgotPasswordThread(ShelfListView vShelfListView, String vUser) {
		super("ForgotPasswordThread");
		try {
			this.vShelfListView = vShelfListView;
			myApp = (MyApp) this.vShelfListView.getApplication();
			this.vUser = vUser;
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

			result = service.onForgetPassword(vUser);

			// Element 0 of the result is a Boolean success flag; element 1 is read as the failure
			// message only when that flag is false.
			if ((Boolean) result[0]) {
				b.putBoolean("status", true);
				b.putString("message", "");
			} else {
				b.putBoolean("status", false);
				b.putString("message", (String) result[1]);
			}

		} catch (Exception e) {
			Logger.appendLog(
					vShelfListView.getApplicationContext(),
					TAG + " : " + e.toString());
			// The exception text becomes the message so the screen still gets a reply.
			b.putBoolean("status", false);
			b.putString("message", e.toString());
		}

		// Sent on every path after the try/catch, success or failure.
		Message msg = vShelfListView.vHandlerForgotPassword.obtainMessage();
		msg.setData(b);
		vShelfListView.vHandlerForgotPassword.sendMessage(msg);
	}
}
