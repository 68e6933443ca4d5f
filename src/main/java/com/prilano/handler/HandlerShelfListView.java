package com.prilano.handler;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.prilano.shelf.ShelfListView;

/**
 * The shelf's handler: removes the shelf's "Loading..." dialog 0, shows the "message" of a
 * failure, then calls onResult, which reloads the shelf's list (also on failure, so the list
 * replaces the progress view). The shelf's other handlers extend it and change onResult.
 */
public class HandlerShelfListView extends Handler {

	protected ShelfListView vShelfListView;

	public HandlerShelfListView(ShelfListView pShelfListView) {
		this.vShelfListView = pShelfListView;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		vShelfListView.removeDialog(vShelfListView.DIALOG_LOADING);
		Bundle bundle = msg.getData();
		boolean status = bundle.getBoolean("status");
		String message = bundle.getString("message");
		if (!status && !TextUtils.isEmpty(message)) {
			vShelfListView.onShowMessage(message);
		}
		onResult(status);
	}

	protected void onResult(boolean status) {
		vShelfListView.setListViewAdapter();
	}
}
