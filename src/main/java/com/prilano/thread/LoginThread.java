/*
 * Logs a user in with email and password off the main thread. The constructor shows dialog 0 on
 * the Login screen, run calls the two-argument onUserLogin, and Login's vHandlerLogin receives
 * "status" plus "message", which is empty on success. Exceptions are logged and reported as a
 * failure carrying their text.
 */
package com.prilano.thread;

import android.os.Bundle;
import android.os.Message;

import com.prilano.globalvars.MyApp;
import com.prilano.services.myService;
import com.prilano.settings2.Login;
import com.prilano.utils.Logger;

public class LoginThread extends Thread {
	private String TAG = LoginThread.class.getName();
	private Login vLogin;
	private MyApp myApp;
	private String email;
	private String password;
	private String mDDCode;
	private String vURL; 
	private Bundle b;
	private myService vService;
	private Object[] result;
	
	private Boolean mCompleted = true;

	public LoginThread(Login vLogin, String email, String password) {
		super("LoginThread");

		this.vLogin = vLogin;
		myApp = (MyApp) vLogin.getApplication();

		this.email = email;
		this.password = password;

		vService = new myService(this.vLogin);
		b = new Bundle();
		this.vLogin.showDialog(0);
	}
	
	@Override
	public void run() {
		super.run();
		try {

			result = vService.onUserLogin(email, password);

			// Element 0 of the result is the Boolean success flag and element 1 the failure
			// message, as the casts require.
			if ((Boolean) result[0]) {
				
				b.putBoolean("status", true);
				b.putString("message", "");
				
			} else {
				b.putBoolean("status", false);
				b.putString("message", (String) result[1]);
			}

		} catch (Exception e) {
			// An exception is logged and then turned into a failure reply, so the handler is
			// always called.
			Logger.appendLog(vLogin.getApplicationContext(), TAG + " : " + e.toString());
			b.putBoolean("status", false);
			b.putString("message", e.toString());
		}

		// The reply is delivered on the handler's thread instead of this worker.
		Message msg = vLogin.vHandlerLogin.obtainMessage();
		msg.setData(b);
		vLogin.vHandlerLogin.sendMessage(msg);
	}
}
