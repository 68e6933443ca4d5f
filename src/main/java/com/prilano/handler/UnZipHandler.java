package com.prilano.handler;

import com.prilano.shelf.ShelfListView;

/**
 * A handler the shelf declares under this name: the same work as HandlerParserPagesXML3.
 */
public class UnZipHandler extends HandlerParserPagesXML3 {

	public UnZipHandler(ShelfListView pShelfListView) {
		super(pShelfListView);
	}
}
