/*
 * Fetches a store URL for the given id off the main thread for the MyLibrary screen. The
 * constructor shows its loading dialog, run calls getURLStore, and cHandlerMyLibrary receives
 * "status", "message" and, only on success, "url" holding result[1]. Exceptions are logged and
 * reported as failure with their text.
 */
package com.prilano.thread;

import android.os.Bundle;
import android.os.Message;

import com.prilano.globalvars.MyApp;
import com.prilano.services.myService;
import com.prilano.store.MyLibrary;
import com.prilano.utils.Logger;

public class MyLibraryThread extends Thread {
	
	private String TAG = LoginThread.class.getName();
	private myService vService;
	private MyApp myApp;
	private MyLibrary cMyLibrary;
	private String cuid;
	private String mDDCode;
	private Bundle b;
	private Object[] result;

	private Boolean mCompleted = true;

	public MyLibraryThread(MyLibrary cMyLibrary, String cuid) {
		super("LoginThread");

		this.cMyLibrary = cMyLibrary;
		this.cuid = cuid;

		vService = new myService(this.cMyLibrary);
		b = new Bundle();
		this.cMyLibrary.showDialog(this.cMyLibrary.DIALOG_LOADING);
		
	}
	
	@Override
	public void run() {
		super.run();
		try {

			result = vService.getURLStore(cuid);

			// Element 0 of the result is the Boolean success flag; element 1 is the URL on success
			// and the message on failure.
			if ((Boolean) result[0]) {
				b.putBoolean("status", true);
				b.putString("url", (String) result[1]);
				b.putString("message", "");
			} else {
				b.putBoolean("status", false);
				b.putString("message", (String) result[1]);
			}
		} catch (Exception e) {
			// Logged before the failure reply so the cause is kept even if the screen ignores the
			// message.
			Logger.appendLog(cMyLibrary.getApplicationContext(), TAG + " : "
					+ e.toString());
			b.putBoolean("status", false);
			b.putString("message", e.toString());
		}

		// Sent on every path after the try/catch, so the screen always gets one reply.
		Message msg = cMyLibrary.cHandlerMyLibrary.obtainMessage();
		msg.setData(b);
		cMyLibrary.cHandlerMyLibrary.sendMessage(msg);
		
	}

}
