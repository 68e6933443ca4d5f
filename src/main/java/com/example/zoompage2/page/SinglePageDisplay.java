package com.example.zoompage2.page;

import android.graphics.RectF;

/**
 * One page alone on the screen (portrait).
 */
public class SinglePageDisplay extends PageDisplay {

	private PageObject page;

	public SinglePageDisplay(PageObject page) {
		this.page = page;
	}

	@Override
	protected float getWidth() {
		return page == null ? 0 : page.getScaledWidth();
	}

	@Override
	protected float getHeight() {
		return page == null ? 0 : page.getScaledHeight();
	}

	@Override
	protected PageObject[] getPages() {
		return new PageObject[] { page };
	}

	@Override
	protected RectF getPageRect(int index, float left, float top, float zoom) {
		return new RectF(left, top, left + getWidth() * zoom, top + getHeight() * zoom);
	}
}
