package com.prilano.reader;

import android.content.Context;

import com.prilano.shelf.ShelfLoader;

/**
 * Loads the page thumbnails of the reader's gallery, the way the shelf loads its covers.
 */
public class ThumbLoader extends ShelfLoader {

	public ThumbLoader(Context context) {
		super(context);
	}
}
