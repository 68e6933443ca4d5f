/*
 * getView inflates the layout given to the constructor only when no view is recycled, then sets
 * each cell's text and image from the Item at that position.
 */
package com.prilano.store;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ilovelibrary.v3.patch1.ebooksignal.R;
import com.prilano.settings.Item;

import java.util.ArrayList;

/**
 * Cells of the store's home grid: each item's title under its image (the launcher icon when the
 * item has none).
 */
public class FragmentGridViewHomeAdapter extends ArrayAdapter<Item> {

	private Context cContext;
	private int mLayoutResourceId;

	public FragmentGridViewHomeAdapter(Context cContext, int mLayoutResourceId, ArrayList<Item> vItems) {
		super(cContext, mLayoutResourceId, vItems);
		this.cContext = cContext;
		this.mLayoutResourceId = mLayoutResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vRow = convertView;
		if (vRow == null) {
			// The parent is passed with false so the layout's own params apply without adding the
			// row here; the grid adds it.
			vRow = LayoutInflater.from(cContext).inflate(mLayoutResourceId, parent, false);
		}
		Item vItem = getItem(position);
		((TextView) vRow.findViewById(R.id.item_text)).setText(vItem.getTitle());
		ImageView vImage = (ImageView) vRow.findViewById(R.id.item_image);
		// Both branches set an image, so a recycled cell never keeps the previous item's bitmap.
		if (vItem.getImage() != null) {
			vImage.setImageBitmap(vItem.getImage());
		} else {
			vImage.setImageResource(R.drawable.ic_launcher);
		}
		return vRow;
	}
}
