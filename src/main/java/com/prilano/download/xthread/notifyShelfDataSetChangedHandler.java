package com.prilano.download.xthread;

import com.prilano.handler.HandlerShelfListView;
import com.prilano.shelf.ShelfListView;

/**
 * A handler the shelf declares under this name: the same work as HandlerShelfListView.
 */
public class notifyShelfDataSetChangedHandler extends HandlerShelfListView {

	public notifyShelfDataSetChangedHandler(ShelfListView pShelfListView) {
		super(pShelfListView);
	}
}
