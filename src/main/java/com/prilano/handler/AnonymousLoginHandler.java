package com.prilano.handler;

import com.prilano.shelf.ShelfListView;

/**
 * The shelf's handler for AnonymousLoginThread: the same work as HandlerShelfListView.
 */
public class AnonymousLoginHandler extends HandlerShelfListView {

	public AnonymousLoginHandler(ShelfListView pShelfListView) {
		super(pShelfListView);
	}
}
