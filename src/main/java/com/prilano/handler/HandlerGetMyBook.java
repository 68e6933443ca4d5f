package com.prilano.handler;

import com.prilano.shelf.ShelfListView;

/**
 * A handler the shelf declares under this name: the same work as HandlerShelfListView.
 */
public class HandlerGetMyBook extends HandlerShelfListView {

	public HandlerGetMyBook(ShelfListView pShelfListView) {
		super(pShelfListView);
	}
}
