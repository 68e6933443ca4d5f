package com.prilano.handler;

import com.prilano.shelf.ShelfListView;

/**
 * The shelf's handler for ForgotPasswordThread: on success it says the reset mail was sent.
 */
public class HandlerForgotPassword extends HandlerShelfListView {

	public HandlerForgotPassword(ShelfListView pShelfListView) {
		super(pShelfListView);
	}

	@Override
	protected void onResult(boolean status) {
		if (status) {
			vShelfListView.onShowMessage("Password reset mail sent, please check your email.");
		}
	}
}
