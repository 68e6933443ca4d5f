package com.prilano.handler;

import android.content.Intent;

import com.prilano.settings2.Login;
import com.prilano.shelf.ShelfListView;

/**
 * The shelf's handler for LogoutThread: on success it opens the Login screen and closes the shelf.
 */
public class HandlerLogout extends HandlerShelfListView {

	public HandlerLogout(ShelfListView pShelfListView) {
		super(pShelfListView);
	}

	@Override
	protected void onResult(boolean status) {
		if (status) {
			vShelfListView.startActivity(new Intent(vShelfListView, Login.class));
			vShelfListView.finish();
		}
	}
}
