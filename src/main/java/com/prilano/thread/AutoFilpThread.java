package com.prilano.thread;

import com.example.zoompage2.MainActivity;
import com.prilano.globalvars.MyApp;
import com.prilano.utils.Logger;

/**
 * Turns the reader to the next page every few seconds until stopped; the pace can change while it
 * runs.
 */
public class AutoFilpThread extends Thread {

	private String TAG = AutoFilpThread.class.getName();
	private MainActivity vMainActivity;
	private MyApp vMyApp;
	private volatile int vTime;
	private volatile boolean vStop = false;

	public AutoFilpThread(MainActivity vMainActivity, int vTime) {
		super("AutoFilpThread");
		this.vMainActivity = vMainActivity;
		this.vMyApp = (MyApp) vMainActivity.getApplicationContext();
		this.vTime = vTime;
	}

	/**
	 * true ends the thread; false lets it go on (with the pace set by onSetTime).
	 */
	public void onStop(boolean vStop) {
		this.vStop = vStop;
		if (vStop)
			interrupt();
	}

	/**
	 * The new pace counts from now.
	 */
	public void onSetTime(int vTime) {
		this.vTime = vTime;
		interrupt();
	}

	@Override
	public void run() {
		super.run();
		while (!vStop) {
			try {
				Thread.sleep(vTime);
			} catch (InterruptedException e) {
				// a new pace or the end: wait again or leave
				continue;
			}
			try {
				if (!vStop)
					MainActivity.panel.changeToPage(vMyApp.book.getNextPageIndex());
			} catch (Exception e) {
				Logger.appendLog(vMainActivity, TAG + " : " + e.toString());
			}
		}
	}
}
