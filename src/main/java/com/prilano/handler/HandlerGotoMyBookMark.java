package com.prilano.handler;

import android.os.Handler;
import android.os.Message;

import com.example.zoompage2.MainActivity;

/**
 * The reader's handler for GotoMyBookMark: removes the "Loading..." dialog 0 and redraws the page.
 */
public class HandlerGotoMyBookMark extends Handler {

	private MainActivity vMainActivity;

	public HandlerGotoMyBookMark(MainActivity vMainActivity) {
		this.vMainActivity = vMainActivity;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		vMainActivity.removeDialog(vMainActivity.DIALOG_LOADING);
		MainActivity.panel.invalidate();
	}
}
