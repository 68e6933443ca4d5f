/*
 * Asks the book service for the user's books on a worker thread. It reports to the shelf's
 * vSyncMyShelfHandler a Bundle whose "status" is the service's success flag and whose "message" is
 * the service's error text or the exception string. The constructor shows the loading dialog on
 * the calling activity.
 */
package com.prilano.thread;

import android.os.Bundle;
import android.os.Message;

import com.prilano.globalvars.MyApp;
import com.prilano.services.myService;
import com.prilano.shelf.ShelfListView;
import com.prilano.utils.Logger;

public class ThreadSyncMyShelf extends Thread {
	private String TAG = ThreadSyncMyShelf.class.getName();
	private Object[] result = null;
	private ShelfListView vShelfListView;
	private MyApp myApp;
	private myService service;
	private Bundle bundle;
	

	public ThreadSyncMyShelf(ShelfListView vShelfListView) {
		this.vShelfListView = vShelfListView;
		this.myApp = (MyApp) this.vShelfListView.getApplication();
		this.service = new myService(this.vShelfListView);
		this.bundle = new Bundle();
		vShelfListView.showDialog(vShelfListView.DIALOG_LOADING);
	}
	
	public void run() {
		super.run();
		try {
			 // Passes element 2 of getUserAndDDcode, whereas the page URLs in the other threads
			 // use element 0.
			 result = this.service.onGetMyBook(this.myApp.getUserAndDDcode().get(2));
			// check status return is true
			if ((Boolean) this.result[0] == true) {
				
				this.bundle.putBoolean("status", true);
				this.bundle.putString("message", "");
			} else {
				this.bundle.putBoolean("status", false);
				this.bundle.putString("message",(String) this.result[1]);
			}
		} catch (Exception e) {
			Logger.appendLog(this.vShelfListView.getApplicationContext(), this.TAG + " : " +e.toString());
			this.bundle.putBoolean("status", false);
			this.bundle.putString("message", e.toString());
		}
		// Reached on every path, including after an exception.
		Message message = this.vShelfListView.vSyncMyShelfHandler.obtainMessage();
		message.setData(bundle);
		this.vShelfListView.vSyncMyShelfHandler.sendMessage(message);
	}
}
