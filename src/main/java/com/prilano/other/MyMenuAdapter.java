package com.prilano.other;

import android.widget.ArrayAdapter;

import com.prilano.shelf.ShelfListView;

/**
 * Rows of the shelf's menu dialog (DIALOG_MENU), in the order its listener maps: store, library,
 * cover, spine, detail. The dialog's listener does the work.
 */
public class MyMenuAdapter extends ArrayAdapter<String> {

	public MyMenuAdapter(ShelfListView shelfListView) {
		super(shelfListView, android.R.layout.simple_list_item_1,
				new String[] { "My Store", "My Library", "Cover", "Spine", "Detail" });
	}
}
