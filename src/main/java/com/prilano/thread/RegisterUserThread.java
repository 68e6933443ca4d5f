/*
 * The constructor runs on the caller's thread and shows the shelf's loading dialog there. run
 * calls myService.onRegister and always sends exactly one message with "status" and "message". An
 * exception is logged and reported as a failure with its text.
 */
package com.prilano.thread;

import android.os.Bundle;
import android.os.Message;

import com.prilano.services.myService;
import com.prilano.shelf.ShelfListView;
import com.prilano.utils.Logger;

/**
 * Registers a new account from the shelf's register dialog and reports back through the shelf
 * screen's handlerRegisterUser.
 */
public class RegisterUserThread extends Thread {

	private String TAG = RegisterUserThread.class.getName();

	private ShelfListView vShelfListView;
	private String userLogin;
	private String email;
	private String password;
	private myService service;
	private Bundle b;

	public RegisterUserThread(ShelfListView vShelfListView, String userLogin, String email,
			String password) {
		super("RegisterUserThread");
		this.vShelfListView = vShelfListView;
		this.userLogin = userLogin;
		this.email = email;
		this.password = password;
		service = new myService(this.vShelfListView);
		b = new Bundle();
		// Shown before start, on the thread that builds this object, so the dialog is up before
		// any reply can arrive.
		this.vShelfListView.showDialog(this.vShelfListView.DIALOG_LOADING);
	}

	@Override
	public void run() {
		super.run();
		try {
			// onRegister takes the password before the email, unlike this constructor.
			Object[] result = service.onRegister(userLogin, password, email);

			if ((Boolean) result[0]) {
				b.putBoolean("status", true);
				b.putString("message", "");
			} else {
				b.putBoolean("status", false);
				b.putString("message", (String) result[1]);
			}

		} catch (Exception e) {
			Logger.appendLog(vShelfListView.getApplicationContext(), TAG + " : " + e.toString());
			b.putBoolean("status", false);
			b.putString("message", e.toString());
		}

		Message msg = vShelfListView.handlerRegisterUser.obtainMessage();
		msg.setData(b);
		vShelfListView.handlerRegisterUser.sendMessage(msg);
	}
}
