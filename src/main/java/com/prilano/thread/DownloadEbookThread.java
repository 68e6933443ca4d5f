/*
 * Downloads an ebook by uid off the main thread with onDownloadEbook and reports to
 * EbookDownloadActivity's DEHandler. Success sends "status" true, "output" holding result[1] and
 * an empty "message"; failure or an exception sends "status" false with a message. Unlike the
 * sibling threads, its constructor shows no dialog.
 */
package com.prilano.thread;

import android.os.Bundle;
import android.os.Message;

import com.prilano.download.EbookDownloadActivity;
import com.prilano.globalvars.MyApp;
import com.prilano.services.myService;
import com.prilano.utils.Logger;

public class DownloadEbookThread extends Thread {

	private String TAG = LoginThread.class.getName();
	private EbookDownloadActivity vEbookDownloadActivity;
	private MyApp myApp;
	private Bundle b;
	private String uid;
	private myService vService;
	private Object[] result;
	private String mDDCode;
	private Boolean mCompleted = true;

	public DownloadEbookThread(EbookDownloadActivity vEbookDownloadActivity, String uid) {
		super("LoginThread");

		this.vEbookDownloadActivity = vEbookDownloadActivity;
		vService = new myService(this.vEbookDownloadActivity);
		b = new Bundle();

		this.uid = uid;
	}

	@Override
	public void run() {
		super.run();
		try {

			result = vService.onDownloadEbook(uid);

			// "output" is only put on success, so a receiver should read it only when "status" is
			// true.
			if ((Boolean) result[0]) {
				b.putBoolean("status", true);
				b.putString("output", (String) result[1]);
				b.putString("message", "");
			} else {
				b.putBoolean("status", false);
				b.putString("message", (String) result[1]);
			}
		} catch (Exception e) {
			// An exception is logged and turned into a failure reply instead of ending the thread
			// without one.
			Logger.appendLog(vEbookDownloadActivity.getApplicationContext(), TAG + " : "
					+ e.toString());
			b.putBoolean("status", false);
			b.putString("message", e.toString());
		}

		Message msg = vEbookDownloadActivity.DEHandler.obtainMessage();
		msg.setData(b);
		vEbookDownloadActivity.DEHandler.sendMessage(msg);
	}
}
