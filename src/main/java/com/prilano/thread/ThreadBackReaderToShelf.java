/*
 * run calls stopLoader on this background thread, then posts a message to the reader's
 * handlerBackReaderToShelf.
 */
package com.prilano.thread;

import android.os.Message;

import com.example.zoompage2.MainActivity;
import com.prilano.globalvars.MyApp;
import com.prilano.utils.Logger;

/**
 * Stops the open book's page loading, then tells the reader to go back to the shelf.
 */
public class ThreadBackReaderToShelf extends Thread {

	private String TAG = ThreadBackReaderToShelf.class.getName();
	private MainActivity vMainActivity;
	private MyApp vMyApp;

	public ThreadBackReaderToShelf(MainActivity vMainActivity) {
		super("ThreadBackReaderToShelf");
		this.vMainActivity = vMainActivity;
		this.vMyApp = (MyApp) vMainActivity.getApplicationContext();
	}

	@Override
	public void run() {
		super.run();
		try {
			vMyApp.book.stopLoader();
		} catch (Exception e) {
			Logger.appendLog(vMainActivity, TAG + " : " + e.toString());
		}

		// Sent even when stopLoader throws, so the reader always gets it; the message carries no
		// data.
		Message msg = vMainActivity.handlerBackReaderToShelf.obtainMessage();
		vMainActivity.handlerBackReaderToShelf.sendMessage(msg);
	}
}
