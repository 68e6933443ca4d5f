package com.prilano.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ilovelibrary.v3.patch1.ebooksignal.R;
import com.prilano.shelf.ShelfListView;
import com.prilano.thread.ThreadSyncMyShelf;
import com.prilano.utils.Logger;

/**
 * Rows of the shelf's settings dialog for an anonymous account (R.array.setting_anonymous: login,
 * register, sync my shelf, about, forgot password). A click on a row closes the dialog and does
 * the row's action itself.
 */
public class MyAnonynousNewAdapter extends BaseAdapter {

	private String TAG = MyAnonynousNewAdapter.class.getName();
	protected ShelfListView shelfListView;
	private LayoutInflater inflater;
	private String[] vItems;
	private int vDialogId;

	public MyAnonynousNewAdapter(ShelfListView shelfListView) {
		this(shelfListView, R.array.setting_anonymous, shelfListView.DIALOG_SETTING_ANONYMOUS_NEW);
	}

	protected MyAnonynousNewAdapter(ShelfListView shelfListView, int arrayId, int dialogId) {
		this.shelfListView = shelfListView;
		this.inflater = LayoutInflater.from(shelfListView);
		this.vItems = shelfListView.getResources().getStringArray(arrayId);
		this.vDialogId = dialogId;
	}

	@Override
	public int getCount() {
		return vItems.length;
	}

	@Override
	public Object getItem(int position) {
		return vItems[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		if (vi == null) {
			vi = inflater.inflate(android.R.layout.select_dialog_item, parent, false);
		}
		TextView text = (TextView) vi.findViewById(android.R.id.text1);
		text.setText(vItems[position]);

		vi.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					shelfListView.removeDialog(vDialogId);
					onItemClick(position);
				} catch (Exception e) {
					Logger.appendLog(shelfListView, TAG + " : " + e.toString());
				}
			}
		});
		return vi;
	}

	/**
	 * The action of row position: 0 login, 1 register, 2 sync my shelf, 3 about, 4 forgot
	 * password.
	 */
	protected void onItemClick(int position) {
		switch (position) {
		case 0:
			shelfListView.showDialog(shelfListView.DIALOG_LOGIN);
			break;
		case 1:
			shelfListView.showDialog(shelfListView.DIALOG_REGISTER);
			break;
		case 2:
			new ThreadSyncMyShelf(shelfListView).start();
			break;
		case 3:
			shelfListView.showDialog(shelfListView.DIALOG_ABOUT);
			break;
		case 4:
			shelfListView.showDialog(shelfListView.DIALOG_FORGOT_PASSWORD);
			break;
		}
	}
}
