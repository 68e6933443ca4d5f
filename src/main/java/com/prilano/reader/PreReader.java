/*
 * onCreate builds the download URL from the book code, element 0 of the user list and the device
 * UUID. It then starts Downloader2 with the progress bar and queues UnZipThread2 on the
 * downloader's executor. The outcome arrives as a message to vHandlerParserPagesXML2, which either
 * opens the reader or shows the failure text.
 */
package com.prilano.reader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.example.zoompage2.MainActivity;
import com.ilovelibrary.v3.patch1.ebooksignal.R;
import com.prilano.globalvars.MyApp;
import com.prilano.loader.Downloader2;
import com.prilano.thread.UnZipThread2;
import com.prilano.utils.Logger;
import com.prilano.utils.Utils;

/**
 * Downloads the archive of the "book_code" book with a progress bar, unpacks and parses it with
 * UnZipThread2 queued after the download, then opens the reader. Without a book code it finishes.
 */
public class PreReader extends Activity {

	private String TAG = PreReader.class.getName();
	private MyApp vMyApp;
	private ProgressBar vProgressBar;
	private Downloader2 vDownloader;

	/**
	 * Created on the main thread while the activity is built, so handleMessage runs there; it
	 * reads "status", "book_code" and "message" from the message data.
	 */
	public Handler vHandlerParserPagesXML2 = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				Bundle bundle = msg.getData();
				if (bundle.getBoolean("status")) {
					Intent intent = new Intent(PreReader.this, MainActivity.class);
					intent.putExtra("activity", "shelf");
					intent.putExtra("book_code", bundle.getString("book_code"));
					startActivity(intent);
					// Finished so that Back from the reader does not return to this progress
					// screen.
					finish();
				} else {
					// On failure the activity stays open with its progress bar and only shows the
					// message.
					Toast.makeText(PreReader.this, bundle.getString("message"), Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				Logger.appendLog(PreReader.this, TAG + " : " + e.toString());
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pre_reader);
		vMyApp = (MyApp) getApplication();
		vProgressBar = (ProgressBar) findViewById(R.id.vProgressBar);

		try {
			if (getIntent().getExtras() != null && getIntent().getExtras().getString("book_code") != null) {
				String bookCode = getIntent().getExtras().getString("book_code");
				// For book "B1" this appends "?pBook=B1&pUser=", user element 0, "&pDevice=" and
				// the UUID to URL_ATTACH_FILE.
				String url = vMyApp.URL_ATTACH_FILE + "?pBook=" + bookCode + "&pUser="
						+ vMyApp.getUserAndDDcode().get(0) + "&pDevice=" + Utils.getUUID(this);

				vDownloader = new Downloader2();
				vDownloader.startDownload(this, bookCode, url, vMyApp.getUserAndDDcode(), vProgressBar);
				// The pool has one thread, so the unpacking runs once the download has ended.
				vDownloader.executorService.submit(new UnZipThread2(this, bookCode));
			} else {
				finish();
			}
		} catch (Exception e) {
			Logger.appendLog(this, TAG + " : " + e.toString());
		}
	}
}
