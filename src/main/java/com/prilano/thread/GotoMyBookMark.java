/*
 * Jumps a reader panel to a bookmarked page off the main thread. The constructor shows the loading
 * dialog, run waits 500 ms, calls changeToPage on the worker thread, then signals MainActivity's
 * handlerGotoMyBookMark.
 */
package com.prilano.thread;

import android.os.Message;

import com.example.zoompage2.MainActivity;
import com.example.zoompage2.Panel;

public class GotoMyBookMark extends Thread {

	private String TAG = LoginThread.class.getName();
	private int vPage;
	private MainActivity vMainActivity;
	private Panel vPanel;

	public GotoMyBookMark(MainActivity vMainActivity, Panel vPanel, int vPage) {
		super("GotoMyBookMark");
		this.vMainActivity = vMainActivity;
		this.vPage = vPage;
		this.vPanel = vPanel;
		this.vMainActivity.showDialog(this.vMainActivity.DIALOG_LOADING);

	}

	@Override
	public void run() {
		super.run();
		try {

			// Any exception from the wait or the page change is ignored and the signal below is
			// still sent.
			Thread.sleep(500);
			vPanel.changeToPage(this.vPage);
			
		} catch (Exception e) {
		}

		Message msg = vMainActivity.handlerGotoMyBookMark.obtainMessage();
		// The message carries no data; its arrival alone tells the activity the jump finished.
		vMainActivity.handlerGotoMyBookMark.sendMessage(msg);
	}
}
