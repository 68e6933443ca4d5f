/*
 * Fetches a store URL for the given id off the main thread for the MyStore screen. The constructor
 * shows its loading dialog, run calls getURLStore, and cHandlerMyStore receives "status",
 * "message" and, only on success, "url" from result[1]. Exceptions are logged and sent back as
 * failure with their text.
 */
package com.prilano.thread;

import android.os.Bundle;
import android.os.Message;

import com.prilano.globalvars.MyApp;
import com.prilano.services.myService;
import com.prilano.store.MyStore;
import com.prilano.utils.Logger;

public class MyStoreThread extends Thread {

	private String TAG = LoginThread.class.getName();
	private myService vService;
	private MyApp myApp;
	private MyStore cmystore;
	private String cuid;
	private String mDDCode;
	private Bundle b;
	private Object[] result;

	private Boolean mCompleted = true;

	public MyStoreThread(MyStore cmystore, String cuid) {
		super("LoginThread");

		this.cmystore = cmystore;
		this.cuid = cuid;

		vService = new myService(this.cmystore);
		b = new Bundle();
		this.cmystore.showDialog(this.cmystore.DIALOG_LOADING);

	}

	@Override
	public void run() {
		super.run();
		try {

			result = vService.getURLStore(cuid);

			// Element 0 is the Boolean success flag; element 1 is the URL on success and the
			// message on failure.
			if ((Boolean) result[0]) {
				b.putBoolean("status", true);
				b.putString("url", (String) result[1]);
				b.putString("message", "");
			} else {
				b.putBoolean("status", false);
				b.putString("message", (String) result[1]);
			}
		} catch (Exception e) {
			// An exception is logged and still produces a failure reply.
			Logger.appendLog(cmystore.getApplicationContext(), TAG + " : "
					+ e.toString());
			b.putBoolean("status", false);
			b.putString("message", e.toString());
		}

		// Reached on every path, so the screen always receives exactly one reply.
		Message msg = cmystore.cHandlerMyStore.obtainMessage();
		msg.setData(b);
		cmystore.cHandlerMyStore.sendMessage(msg);

	}
}
