package com.example.zoompage2.page;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.example.zoompage2.cache.Loader;

/**
 * One page of the open book: a detached ImageView that the Loader fills with the page image, and
 * the size the image is drawn at to fit its screen area.
 */
public class PageObject {

	public int pageNum;

	private String bookId;
	private String urlFdata;
	private String urlFmini;
	private ImageView imageView;

	private boolean isLoaded = false;
	private boolean isQueued = false;

	private float screenWidth, screenHeight;   //  the screen area of the page
	private float scaledWidth, scaledHeight;   //  the image size fitted to that area

	public PageObject(Context context, String bookId, String urlFdata, String urlFmini, int pageNum) {
		this.bookId = bookId;
		this.urlFdata = urlFdata;
		this.urlFmini = urlFmini;
		this.pageNum = pageNum;
		this.imageView = new ImageView(context);
	}

	//  ask the loader for the page once, unless already loaded or queued
	public void loadBitmap(Loader loader) {
		if (isLoaded || isQueued)
			return;
		isQueued = true;
		loader.DisplayImage(bookId, urlFdata, imageView, this);
	}

	//  drop the image so the page is loaded again later; the bitmap is left to the collector
	public void clearBitmap() {
		imageView.setImageDrawable(null);
		isLoaded = false;
		isQueued = false;
	}

	public void bitmapLoaded() {
		isLoaded = true;
		isQueued = false;
	}

	//  fit the image to the page's screen area, keeping its aspect
	public void scaleBitmap() {
		float w = getBitmapWidth();
		float h = getBitmapHeight();
		if (w <= 0 || h <= 0 || screenWidth <= 0 || screenHeight <= 0) {
			scaledWidth = 0;
			scaledHeight = 0;
			return;
		}
		float scale = Math.min(screenWidth / w, screenHeight / h);
		scaledWidth = w * scale;
		scaledHeight = h * scale;
	}

	public void setScreenDimension(float width, float height) {
		screenWidth = width;
		screenHeight = height;
		scaleBitmap();
	}

	public Drawable getDrawable() {
		return imageView.getDrawable();
	}

	//  size of the image itself, the unit of the page coordinates
	public float getBitmapWidth() {
		Drawable d = getDrawable();
		return d == null ? 0 : d.getIntrinsicWidth();
	}

	public float getBitmapHeight() {
		Drawable d = getDrawable();
		return d == null ? 0 : d.getIntrinsicHeight();
	}

	public float getScaledWidth() {
		return scaledWidth;
	}

	public float getScaledHeight() {
		return scaledHeight;
	}

	public void draw(Canvas canvas, RectF rect) {
		Drawable d = getDrawable();
		if (d == null)
			return;
		d.setBounds((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom);
		d.draw(canvas);
	}
}
