/*
 * onActivityCreated attaches an empty adapter and fills it from onFetchCategories. That method
 * opens the database, reads the books for element 2 of the user list and returns their categories
 * without duplicates. A failure is logged and leaves the list holding the categories gathered so
 * far.
 */
package com.prilano.store;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.widget.ArrayAdapter;

import com.ilovelibrary.v3.patch1.ebooksignal.R;
import com.prilano.database.Database;
import com.prilano.globalvars.MyApp;
import com.prilano.utils.Logger;

import java.util.ArrayList;

/**
 * Categories tab of the store: one row per distinct non-empty category of the stored user's
 * shown books.
 */
public class ListFragmentCategories extends ListFragment {

	private String TAG = ListFragmentCategories.class.getName();
	private static final String ARG_POSITION = "position";

	/**
	 * Keeps the page position in the arguments, as SuperAwesomeCardFragment does.
	 */
	public static ListFragmentCategories newInstance(int position) {
		ListFragmentCategories fragment = new ListFragmentCategories();
		Bundle args = new Bundle();
		args.putInt(ARG_POSITION, position);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				R.layout.list_column, android.support.v4.R.id.text);
		setListAdapter(adapter);
		adapter.addAll(onFetchCategories());
	}

	private ArrayList<String> onFetchCategories() {
		ArrayList<String> vCategories = new ArrayList<String>();
		Database vDatabase = new Database(getActivity()).open();
		try {
			String uid = ((MyApp) getActivity().getApplicationContext()).getUserAndDDcode().get(2);
			// result[0] tells whether a cursor is in result[1]; when it is false no category is
			// read and the list stays empty.
			Object[] result = vDatabase.onFetchBook(uid, null);
			if ((Boolean) result[0]) {
				// The cursor is already on its first row, also when it is empty.
				Cursor cursor = (Cursor) result[1];
				while (!cursor.isAfterLast()) {
					String vCategory = cursor.getString(cursor.getColumnIndex("_category"));
					// First-seen order is kept, and empty or null values are dropped: "Novel", "",
					// "Novel", "Comics" gives Novel, Comics.
					if (vCategory != null && vCategory.length() > 0 && !vCategories.contains(vCategory)) {
						vCategories.add(vCategory);
					}
					cursor.moveToNext();
				}
				cursor.close();
			}
		} catch (Exception e) {
			Logger.appendLog(getActivity(), TAG + " : " + e.toString());
		} finally {
			// Placed in finally, so the database closes on both the success and the error path.
			vDatabase.close();
		}
		return vCategories;
	}
}
