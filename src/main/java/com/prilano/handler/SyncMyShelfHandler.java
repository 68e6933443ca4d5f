package com.prilano.handler;

import com.prilano.shelf.ShelfListView;

/**
 * The shelf's handler for ThreadSyncMyShelf: the same work as HandlerShelfListView.
 */
public class SyncMyShelfHandler extends HandlerShelfListView {

	public SyncMyShelfHandler(ShelfListView pShelfListView) {
		super(pShelfListView);
	}
}
