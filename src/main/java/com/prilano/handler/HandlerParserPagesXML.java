package com.prilano.handler;

import com.prilano.shelf.ShelfListView;

/**
 * A handler the shelf declares under this name: the same work as HandlerParserPagesXML3.
 */
public class HandlerParserPagesXML extends HandlerParserPagesXML3 {

	public HandlerParserPagesXML(ShelfListView pShelfListView) {
		super(pShelfListView);
	}
}
