package com.prilano.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prilano.shelf.MyShelfSearch;

/**
 * Rows of the shelf search: one per found book, showing its name; a click opens the book through
 * MyShelfSearch.onOpenBook with its code.
 */
public class MyShelfSearchAdapter extends BaseAdapter {

	private MyShelfSearch vMyShelfSearch;
	private Cursor vCursor;
	private LayoutInflater inflater;

	public MyShelfSearchAdapter(MyShelfSearch pMyShelfSearch, Cursor pCursor) {
		this.vMyShelfSearch = pMyShelfSearch;
		this.vCursor = pCursor;
		inflater = (LayoutInflater) vMyShelfSearch.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return vCursor.getCount();
	}

	@Override
	public Object getItem(int position) {
		return null;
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
		vCursor.moveToPosition(position);
		final String bookCode = vCursor.getString(vCursor.getColumnIndex("_code"));
		((TextView) vi.findViewById(android.R.id.text1)).setText(
				vCursor.getString(vCursor.getColumnIndex("_name")));
		vi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				vMyShelfSearch.onOpenBook(bookCode);
			}
		});
		return vi;
	}
}
