package com.prilano.handler;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.prilano.store.MyLibrary;

/**
 * Receives MyLibraryThread's result: hides the loading dialog, then opens the library page or
 * shows the message.
 */
public class HandlerMyLibrary extends Handler {

	private MyLibrary cMyLibrary;

	public HandlerMyLibrary(MyLibrary cMyLibrary) {
		this.cMyLibrary = cMyLibrary;
	}

	@Override
	public void handleMessage(Message msg) {
		Bundle b = msg.getData();
		cMyLibrary.dismissDialog(cMyLibrary.DIALOG_LOADING);
		if (b.getBoolean("status")) {
			cMyLibrary.onViewWeb(b.getString("url"));
		} else {
			Toast.makeText(cMyLibrary, b.getString("message"), Toast.LENGTH_SHORT).show();
		}
	}
}
