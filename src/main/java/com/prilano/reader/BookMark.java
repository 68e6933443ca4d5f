/*
 * Reads the bookmarks of the "book_code" book for element 0 of the application's user list, then
 * returns the clicked row's page as the "page_num" result. The labels and the page numbers sit in
 * two parallel lists that are joined by position.
 */
package com.prilano.reader;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.prilano.database.Database;
import com.prilano.globalvars.MyApp;
import com.prilano.utils.Logger;

import java.util.ArrayList;

/**
 * The bookmarks of one book for the user; a click hands the page back to the reader.
 */
public class BookMark extends ListActivity {

	private String TAG = BookMark.class.getName();
	/**
	 * Filled in the same loop pass as the labels, so index i here is row i of the list.
	 */
	private ArrayList<Integer> vPages = new ArrayList<Integer>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ArrayList<String> vRows = new ArrayList<String>();

		try {

			String vBookCode = getIntent().getExtras().getString("book_code");
			MyApp vMyApp = (MyApp) getApplication();

			Database vDatabase = new Database(this).open();
			Object[] vResult = vDatabase.onFetchBookMark(
					vMyApp.getUserAndDDcode().get(0), vBookCode);

			if ((Boolean) vResult[0]) {
				Cursor vCursor = (Cursor) vResult[1];
				for (vCursor.moveToFirst(); !vCursor.isAfterLast(); vCursor.moveToNext()) {
					int vPage = vCursor.getInt(vCursor.getColumnIndex("_page_id"));
					String vName = vCursor.getString(vCursor.getColumnIndex("_name"));
					vPages.add(vPage);
					// Page 12 named "Intro" shows "Page 12 : Intro"; a null or blank name shows
					// "Page 12".
					if (vName != null && vName.trim().length() > 0)
						vRows.add("Page " + vPage + " : " + vName);
					else
						vRows.add("Page " + vPage);
				}
				vCursor.close();
			}

			vDatabase.close();

		} catch (Exception e) {
			Logger.appendLog(this, TAG + " : " + e.toString());
		}

		// This is outside the try, so a failed query still gets a list, either empty or holding
		// the rows read before the failure.
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, vRows));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent data = new Intent();
		data.putExtra("page_num", String.valueOf(vPages.get(position)));
		setResult(RESULT_OK, data);
		finish();
	}
}
