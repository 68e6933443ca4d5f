package com.example.zoompage2.page;

import android.graphics.RectF;

/**
 * Two pages side by side (landscape), each in half of the screen; a missing side (before the
 * first page, after the last) stays empty, as wide as the other page.
 */
public class DoublePageDisplay extends PageDisplay {

	public PageObject leftPage;
	public PageObject rightPage;

	public DoublePageDisplay(PageObject left, PageObject right) {
		this.leftPage = left;
		this.rightPage = right;
	}

	private float getLeftWidth() {
		if (leftPage != null)
			return leftPage.getScaledWidth();
		return rightPage == null ? 0 : rightPage.getScaledWidth();
	}

	private float getRightWidth() {
		if (rightPage != null)
			return rightPage.getScaledWidth();
		return leftPage == null ? 0 : leftPage.getScaledWidth();
	}

	@Override
	protected float getWidth() {
		return getLeftWidth() + getRightWidth();
	}

	@Override
	protected float getHeight() {
		float left = leftPage == null ? 0 : leftPage.getScaledHeight();
		float right = rightPage == null ? 0 : rightPage.getScaledHeight();
		return Math.max(left, right);
	}

	@Override
	protected PageObject[] getPages() {
		return new PageObject[] { leftPage, rightPage };
	}

	//  the left page ends and the right page starts at the middle of the spread, each centred
	//  vertically
	@Override
	protected RectF getPageRect(int index, float left, float top, float zoom) {
		PageObject page = (index == 0) ? leftPage : rightPage;
		float pageLeft = (index == 0) ? left : left + getLeftWidth() * zoom;
		float pageTop = top + (getHeight() - page.getScaledHeight()) * zoom / 2;
		return new RectF(pageLeft, pageTop, pageLeft + page.getScaledWidth() * zoom,
				pageTop + page.getScaledHeight() * zoom);
	}
}
