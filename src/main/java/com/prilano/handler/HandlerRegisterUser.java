package com.prilano.handler;

import com.prilano.shelf.ShelfListView;

/**
 * The shelf's handler for RegisterUserThread: on success it says so and opens the login dialog.
 */
public class HandlerRegisterUser extends HandlerShelfListView {

	public HandlerRegisterUser(ShelfListView pShelfListView) {
		super(pShelfListView);
	}

	@Override
	protected void onResult(boolean status) {
		if (status) {
			vShelfListView.onShowMessage("Register Success !");
			vShelfListView.showDialog(vShelfListView.DIALOG_LOGIN);
		}
	}
}
