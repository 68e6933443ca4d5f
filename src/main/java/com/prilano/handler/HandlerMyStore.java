package com.prilano.handler;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.prilano.store.MyStore;

/**
 * Receives MyStoreThread's result: hides the loading dialog, then opens the store page or shows
 * the message.
 */
public class HandlerMyStore extends Handler {

	private MyStore cMyStore;

	public HandlerMyStore(MyStore cMyStore) {
		this.cMyStore = cMyStore;
	}

	@Override
	public void handleMessage(Message msg) {
		Bundle b = msg.getData();
		cMyStore.dismissDialog(cMyStore.DIALOG_LOADING);
		if (b.getBoolean("status")) {
			cMyStore.onViewWeb(b.getString("url"));
		} else {
			Toast.makeText(cMyStore, b.getString("message"), Toast.LENGTH_SHORT).show();
		}
	}
}
