/*
 * Sizes the gallery from vMyApp.pageList and draws each cell by handing the page's urlFmini, the
 * book code, an ImageView and a spinner to a ThumbLoader kept on the application object. Cells are
 * built in code once and reused through convertView, so on reuse getView only binds the loader to
 * the existing children.
 */
package com.prilano.reader;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.example.zoompage2.MainActivity;
import com.prilano.globalvars.MyApp;

/**
 * The reader's thumbnail gallery: one image per page of the open book, from the page's mini url.
 */
public class ReaderGalleryThumbAdapter extends BaseAdapter {

	private MainActivity vMainActivity;
	private MyApp vMyApp;
	private String vBookCode;

	public ReaderGalleryThumbAdapter(MainActivity mainActivity, String bookCode) {
		this.vMainActivity = mainActivity;
		this.vMyApp = (MyApp) mainActivity.getApplicationContext();
		this.vBookCode = bookCode;
	}

	@Override
	public int getCount() {
		return vMyApp.pageList.size();
	}

	@Override
	public Object getItem(int position) {
		return vMyApp.pageList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Created on the first getView and kept in MyApp, so every adapter instance after that
		// shares the same loader.
		if (vMyApp.thumbLoader == null) {
			vMyApp.thumbLoader = new ThumbLoader(vMainActivity);
		}

		FrameLayout vItem;
		ImageView vImageView;
		ProgressBar vProgressBar;

		if (convertView == null) {
			float density = vMainActivity.getResources().getDisplayMetrics().density;
			vItem = new FrameLayout(vMainActivity);
			// The size is in dp: with density 1.5 the cell is 120 by 165 pixels.
			vItem.setLayoutParams(new Gallery.LayoutParams((int) (80 * density),
					(int) (110 * density)));
			vImageView = new ImageView(vMainActivity);
			vImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			vItem.addView(vImageView, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			vProgressBar = new ProgressBar(vMainActivity, null,
					android.R.attr.progressBarStyleSmall);
			vItem.addView(vProgressBar, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
					Gravity.CENTER));
		} else {
			vItem = (FrameLayout) convertView;
			// Child 0 is the image and child 1 the spinner, the order in which they are added
			// above; changing that order breaks this reuse path.
			vImageView = (ImageView) vItem.getChildAt(0);
			vProgressBar = (ProgressBar) vItem.getChildAt(1);
		}

		vMyApp.thumbLoader.DisplayImage(vBookCode, vMyApp.pageList.get(position).urlFmini,
				vImageView, vProgressBar);

		return vItem;
	}
}
