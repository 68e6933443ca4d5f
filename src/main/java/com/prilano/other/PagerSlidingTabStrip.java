package com.prilano.other;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A scrollable row of tabs, one per page title of a ViewPager's adapter, with a coloured line
 * under the selected tab that follows the pager; a tab click selects its page.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

	private LinearLayout vTabsContainer;
	private ViewPager vPager;
	private Paint vIndicatorPaint = new Paint();
	private int mIndicatorHeight;
	private int mTabPadding;
	private int mCurrentPosition = 0;
	private float mCurrentPositionOffset = 0f;

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFillViewport(true);
		vTabsContainer = new LinearLayout(context);
		vTabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		addView(vTabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mIndicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
				getResources().getDisplayMetrics());
		mTabPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
				getResources().getDisplayMetrics());
		vIndicatorPaint.setColor(0xFF666666);
	}

	/**
	 * Builds one tab per page of the pager's adapter (set before) and follows its page changes.
	 */
	public void setViewPager(ViewPager pager) {
		this.vPager = pager;
		vTabsContainer.removeAllViews();
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			final int position = i;
			TextView vTab = new TextView(getContext());
			vTab.setText(pager.getAdapter().getPageTitle(i));
			vTab.setGravity(Gravity.CENTER);
			vTab.setPadding(mTabPadding, 0, mTabPadding, 0);
			vTab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					vPager.setCurrentItem(position);
				}
			});
			vTabsContainer.addView(vTab, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
		}
		mCurrentPosition = pager.getCurrentItem();
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				mCurrentPosition = position;
				mCurrentPositionOffset = positionOffset;
				invalidate();
			}

			@Override
			public void onPageSelected(int position) {
				// Brings the selected tab into view when the row is wider than the screen.
				smoothScrollTo(vTabsContainer.getChildAt(position).getLeft(), 0);
				if (mCurrentPositionOffset == 0f) {
					mCurrentPosition = position;
					invalidate();
				}
			}
		});
		invalidate();
	}

	public void setIndicatorColor(int color) {
		vIndicatorPaint.setColor(color);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (vTabsContainer.getChildCount() == 0) {
			return;
		}
		// The line slides from the current tab towards the next one while the pager is dragged.
		View vTab = vTabsContainer.getChildAt(mCurrentPosition);
		float left = vTab.getLeft();
		float right = vTab.getRight();
		if (mCurrentPositionOffset > 0f && mCurrentPosition < vTabsContainer.getChildCount() - 1) {
			View vNextTab = vTabsContainer.getChildAt(mCurrentPosition + 1);
			left += (vNextTab.getLeft() - left) * mCurrentPositionOffset;
			right += (vNextTab.getRight() - right) * mCurrentPositionOffset;
		}
		canvas.drawRect(left, getHeight() - mIndicatorHeight, right, getHeight(), vIndicatorPaint);
	}
}
