package com.prilano.handler;

import com.prilano.shelf.ShelfListView;

/**
 * The shelf's handler for ThreadPreOpenBook: the same work as HandlerParserPagesXML3.
 */
public class HandlerPreOpenBook extends HandlerParserPagesXML3 {

	public HandlerPreOpenBook(ShelfListView pShelfListView) {
		super(pShelfListView);
	}
}
