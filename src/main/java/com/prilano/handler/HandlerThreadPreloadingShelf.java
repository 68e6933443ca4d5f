package com.prilano.handler;

import com.prilano.shelf.ShelfListView;

/**
 * A handler the shelf declares under this name: the same work as HandlerShelfListView.
 */
public class HandlerThreadPreloadingShelf extends HandlerShelfListView {

	public HandlerThreadPreloadingShelf(ShelfListView pShelfListView) {
		super(pShelfListView);
	}
}
