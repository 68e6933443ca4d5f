package com.prilano.handler;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.example.zoompage2.MainActivity;
import com.prilano.shelf.ShelfListView;
import com.prilano.utils.Logger;

/**
 * The shelf's handler for a book that is unpacked and parsed: dismisses dialog 0, then opens the
 * reader on the bundle's "book_code", or toasts the "message" on failure.
 */
public class HandlerParserPagesXML3 extends Handler {

	private String TAG = HandlerParserPagesXML3.class.getName();
	private ShelfListView vShelfListView;

	public HandlerParserPagesXML3(ShelfListView pShelfListView) {
		this.vShelfListView = pShelfListView;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		try {
			vShelfListView.removeDialog(vShelfListView.DIALOG_LOADING);
			Bundle bundle = msg.getData();
			if (bundle.getBoolean("status")) {
				Intent intent = new Intent(vShelfListView, MainActivity.class);
				intent.putExtra("activity", "shelf");
				intent.putExtra("book_code", bundle.getString("book_code"));
				vShelfListView.startActivity(intent);
			} else {
				Toast.makeText(vShelfListView, bundle.getString("message"), Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			Logger.appendLog(vShelfListView, TAG + " : " + e.toString());
		}
	}
}
