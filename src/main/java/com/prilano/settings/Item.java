package com.prilano.settings;

import android.graphics.Bitmap;

/**
 * One cell of the store's home grid: an image (null when there is none) and a title.
 */
public class Item {

	private Bitmap vImage;
	private String vTitle;

	public Item(Bitmap vImage, String vTitle) {
		this.vImage = vImage;
		this.vTitle = vTitle;
	}

	public Bitmap getImage() {
		return vImage;
	}

	public String getTitle() {
		return vTitle;
	}
}
