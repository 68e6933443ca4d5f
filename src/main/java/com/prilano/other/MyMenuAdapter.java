package com.prilano.other;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prilano.shelf.ShelfListView;

/**
 * Rows of the shelf's menu dialog (DIALOG_MENU), in the order its listener maps: store, library,
 * cover, spine, detail. The dialog's listener does the work.
 */
public class MyMenuAdapter extends BaseAdapter {

	private String[] vRows = { "My Store", "My Library", "Cover", "Spine", "Detail" };
	private LayoutInflater inflater;

	public MyMenuAdapter(ShelfListView shelfListView) {
		inflater = (LayoutInflater) shelfListView.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return vRows.length;
	}

	@Override
	public Object getItem(int position) {
		return vRows[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		if (vi == null) {
			vi = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
		}
		((TextView) vi.findViewById(android.R.id.text1)).setText(vRows[position]);
		return vi;
	}
}
