package com.prilano.adapter;

import com.ilovelibrary.v3.patch1.ebooksignal.R;
import com.prilano.shelf.ShelfListView;

/**
 * Rows of the shelf's settings dialog for a signed-in account (R.array.setting_login: logout,
 * register, sync my shelf, about). Rows 1 to 3 act as the anonymous ones; row 0 logs out.
 */
public class MyUserNewAdapter extends MyAnonynousNewAdapter {

	public MyUserNewAdapter(ShelfListView shelfListView) {
		super(shelfListView, R.array.setting_login, shelfListView.DIALOG_SETTING_USER_NEW);
	}

	@Override
	protected void onItemClick(int position) {
		if (position == 0) {
			shelfListView.onLogout();
		} else {
			super.onItemClick(position);
		}
	}
}
