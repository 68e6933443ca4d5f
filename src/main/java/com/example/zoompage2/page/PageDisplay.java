package com.example.zoompage2.page;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.example.zoompage2.pageitem.NoteItem;

import java.util.ArrayList;

/**
 * What the reader shows at once (one page, or two side by side): where it is on the screen, its
 * zoom, and the drawing of it, of its note markers and of a page turn towards another display.
 */
public abstract class PageDisplay {

	protected static final float NOTE_RADIUS = 12f;          //  marker size on the screen
	protected static final float NOTE_TOUCH_RADIUS = 30f;    //  how near a tap must be to a marker

	private static Paint textNotePaint;
	private static Paint mediaNotePaint;

	protected float x, y;        //  screen position of the shown area's top-left corner
	protected float zoom = 1f;
	protected float screenWidth, screenHeight;

	//  size of the shown area at zoom 1
	protected abstract float getWidth();

	protected abstract float getHeight();

	//  the pages shown, from left to right; an empty side is null
	protected abstract PageObject[] getPages();

	//  screen area of getPages()[index] when the shown area's corner is at (left, top)
	protected abstract RectF getPageRect(int index, float left, float top, float zoom);

	public int getLeft() {
		return (int) x;
	}

	public int getRight() {
		return (int) (x + getWidth() * zoom);
	}

	public float getZoom() {
		return zoom;
	}

	//  centre on the screen at zoom 1
	public void restoreDefaultPosition(float width, float height) {
		screenWidth = width;
		screenHeight = height;
		zoom = 1f;
		x = (width - getWidth()) / 2;
		y = (height - getHeight()) / 2;
	}

	//  zoom keeping the screen point (focusX, focusY) in place
	public void zoomTo(float newZoom, float focusX, float focusY) {
		x = focusX - (focusX - x) * newZoom / zoom;
		y = focusY - (focusY - y) * newZoom / zoom;
		zoom = newZoom;
		pan(0, 0);
	}

	//  move the zoomed area, keeping the screen covered where it is larger than the screen
	public void pan(float dx, float dy) {
		x = keepInScreen(x + dx, getWidth() * zoom, screenWidth);
		y = keepInScreen(y + dy, getHeight() * zoom, screenHeight);
	}

	private float keepInScreen(float pos, float size, float screen) {
		if (size <= screen)
			return (screen - size) / 2;
		return Math.max(screen - size, Math.min(0, pos));
	}

	public void draw(Canvas canvas) {
		drawAt(canvas, x, y);
	}

	//  slide: the target comes in from the right, both move by offset (negative)
	public void drawSlideNext(Canvas canvas, PageDisplay target, int offset) {
		drawAt(canvas, x + offset, y);
		target.drawAt(canvas, target.x + screenWidth + offset, target.y);
	}

	//  slide: the target comes in from the left, both move by offset (positive)
	public void drawSlidePrevious(Canvas canvas, PageDisplay target, int offset) {
		drawAt(canvas, x + offset, y);
		target.drawAt(canvas, target.x - screenWidth + offset, target.y);
	}

	//  flip: the target stays in place underneath, the current display moves left over it
	public void drawFlipNext(Canvas canvas, PageDisplay target, int offset) {
		target.draw(canvas);
		drawAt(canvas, x + offset, y);
	}

	//  flip: the target stays in place underneath, the current display moves right over it
	public void drawFlipPrevious(Canvas canvas, PageDisplay target, int offset) {
		target.draw(canvas);
		drawAt(canvas, x + offset, y);
	}

	protected void drawAt(Canvas canvas, float left, float top) {
		PageObject[] pages = getPages();
		for (int i = 0; i < pages.length; i++) {
			if (pages[i] == null)
				continue;
			RectF rect = getPageRect(i, left, top, zoom);
			pages[i].draw(canvas, rect);
			drawNotes(canvas, pages[i], rect);
		}
	}

	//  note markers of a page, at the notes' page positions
	private void drawNotes(Canvas canvas, PageObject page, RectF rect) {
		ArrayList<NoteItem> pageNotes = getNotes(page);
		if (pageNotes == null || page.getBitmapWidth() <= 0 || page.getBitmapHeight() <= 0)
			return;
		if (textNotePaint == null) {
			textNotePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			textNotePaint.setStyle(Paint.Style.FILL);
			textNotePaint.setColor(Color.parseColor("#FFCC00"));
			mediaNotePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			mediaNotePaint.setStyle(Paint.Style.FILL);
			mediaNotePaint.setColor(Color.parseColor("#CC0000"));
		}
		for (NoteItem note : pageNotes) {
			float nx = rect.left + note.x * rect.width() / page.getBitmapWidth();
			float ny = rect.top + note.y * rect.height() / page.getBitmapHeight();
			boolean isText = note.type != null && note.type.equalsIgnoreCase("text");
			canvas.drawCircle(nx, ny, NOTE_RADIUS, isText ? textNotePaint : mediaNotePaint);
		}
	}

	private ArrayList<NoteItem> getNotes(PageObject page) {
		ArrayList<ArrayList<NoteItem>> notes = BookDisplay.notes;
		if (notes == null || page.pageNum < 0 || page.pageNum >= notes.size())
			return null;
		return notes.get(page.pageNum);
	}

	private int getPageIndexAt(float sx, float sy) {
		PageObject[] pages = getPages();
		for (int i = 0; i < pages.length; i++) {
			if (pages[i] != null && getPageRect(i, x, y, zoom).contains(sx, sy))
				return i;
		}
		return -1;
	}

	//  the page under a screen point, or null
	public PageObject getPageAt(float sx, float sy) {
		int i = getPageIndexAt(sx, sy);
		return i < 0 ? null : getPages()[i];
	}

	//  a screen point in the page coordinates (pixels of the page image) of the page under it,
	//  or null when no page is there
	public PointF toPageCoordinates(float sx, float sy) {
		int i = getPageIndexAt(sx, sy);
		if (i < 0)
			return null;
		PageObject page = getPages()[i];
		RectF rect = getPageRect(i, x, y, zoom);
		if (rect.width() <= 0 || rect.height() <= 0)
			return null;
		return new PointF((sx - rect.left) * page.getBitmapWidth() / rect.width(),
				(sy - rect.top) * page.getBitmapHeight() / rect.height());
	}

	//  the note whose marker is under a screen point, or null
	public NoteItem getNoteAt(float sx, float sy) {
		int i = getPageIndexAt(sx, sy);
		if (i < 0)
			return null;
		PageObject page = getPages()[i];
		ArrayList<NoteItem> pageNotes = getNotes(page);
		if (pageNotes == null || page.getBitmapWidth() <= 0 || page.getBitmapHeight() <= 0)
			return null;
		RectF rect = getPageRect(i, x, y, zoom);
		for (NoteItem note : pageNotes) {
			float nx = rect.left + note.x * rect.width() / page.getBitmapWidth();
			float ny = rect.top + note.y * rect.height() / page.getBitmapHeight();
			if (Math.hypot(sx - nx, sy - ny) <= NOTE_TOUCH_RADIUS)
				return note;
		}
		return null;
	}
}
