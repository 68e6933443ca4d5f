/*
 * Reacts to any message the same way, ignoring its content, by calling the reader's onBackToShelf
 * on the handler's thread.
 */
package com.prilano.handler;

import android.os.Handler;
import android.os.Message;

import com.example.zoompage2.MainActivity;

/**
 * The reader's handler for ThreadBackReaderToShelf: returns to the shelf.
 */
public class HandlerBackReaderToShelf extends Handler {

	private MainActivity vMainActivity;

	public HandlerBackReaderToShelf(MainActivity vMainActivity) {
		this.vMainActivity = vMainActivity;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		vMainActivity.onBackToShelf();
	}
}
