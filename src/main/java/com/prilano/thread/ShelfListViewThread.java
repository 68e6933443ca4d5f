package com.prilano.thread;

import android.os.Bundle;
import android.os.Message;

import com.prilano.globalvars.MyApp;
import com.prilano.services.myService;
import com.prilano.shelf.ShelfListView;
import com.prilano.utils.Logger;
import com.prilano.utils.Utils;

/**
 * Loads the shelf: with no stored user it makes an anonymous account, then, when online, fetches
 * the user's books, and reports to the shelf's vHandlerShelfListView. It shows no dialog; the
 * shelf shows its progress view itself.
 */
public class ShelfListViewThread extends Thread {
	private String TAG = ShelfListViewThread.class.getName();
	private ShelfListView vShelfListView;
	private MyApp myApp;
	private myService service;
	private Bundle bundle;
	private Object[] result;

	public ShelfListViewThread(ShelfListView vShelfListView) {
		super("ShelfListViewThread");
		this.vShelfListView = vShelfListView;
		this.myApp = (MyApp) this.vShelfListView.getApplication();
		this.service = new myService(this.vShelfListView);
		this.bundle = new Bundle();
	}

	@Override
	public void run() {
		super.run();
		try {
			boolean status = true;
			String message = "";
			if (myApp.getUserAndDDcode() == null) {
				result = service.onAnonymousLogin();
				if (!(Boolean) result[0]) {
					status = false;
					message = String.valueOf(result[1]);
				}
			}
			if (status && Utils.isOnline(vShelfListView)) {
				result = service.onGetMyBook(myApp.getUserAndDDcode().get(2));
				if (!(Boolean) result[0]) {
					status = false;
					message = (String) result[1];
				}
			}
			if (!status) {
				Logger.appendLog(vShelfListView.getApplicationContext(), TAG + " : " + message);
			}
			bundle.putBoolean("status", status);
			bundle.putString("message", message);
		} catch (Exception e) {
			Logger.appendLog(vShelfListView.getApplicationContext(), TAG + " : " + e.toString());
			bundle.putBoolean("status", false);
			bundle.putString("message", e.toString());
		}

		// One message on every path, so the shelf always leaves its progress view.
		Message msg = vShelfListView.vHandlerShelfListView.obtainMessage();
		msg.setData(bundle);
		vShelfListView.vHandlerShelfListView.sendMessage(msg);
	}
}
