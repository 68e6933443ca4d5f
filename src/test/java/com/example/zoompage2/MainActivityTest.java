/*
 * Every test starts with open, which sets the controller, reader and panel fields that the gesture
 * helpers use; the landscape test sets them again after the activity is recreated. Gestures are
 * built as MotionEvents sent straight to the panel, with the main looper idled between steps so
 * gesture timeouts pass. A page is recognised by the colour of its bitmap's top-left pixel,
 * matched against PAGE_COLOUR. Some tests lower the static MainActivity.CACHE_DISTANCE, and
 * restoreCacheDistance puts back the value copied when the class loaded.
 */
package com.example.zoompage2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;

import com.example.zoompage2.page.DoublePageDisplay;
import com.example.zoompage2.page.PageDisplay;
import com.example.zoompage2.page.PageObject;
import com.example.zoompage2.pageitem.LinkItem;
import com.example.zoompage2.pageitem.NoteItem;
import com.ilovelibrary.v3.patch1.ebooksignal.R;
import com.prilano.ServerTest;
import com.prilano.reader.PreReader;
import com.prilano.shelf.ShelfListView;
import com.prilano.thread.AutoFilpThread;
import com.prilano.utils.Utils;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The reader on book B001 of the stand-in server, downloaded and unpacked by PreReader: pages,
 * swipes, zoom, menu and thumbnails, auto page turn and the way back to the shelf.
 */
public class MainActivityTest extends ServerTest {

	//  the stand-in server's colours of B001's pages 1 to 4
	private static final int[] PAGE_COLOUR = { 0, 0xE57373, 0x64B5F6, 0x81C784, 0xFFD54F };

	private static final int CACHE_DISTANCE = MainActivity.CACHE_DISTANCE;

	private ActivityController<MainActivity> controller;
	private MainActivity reader;
	private Panel panel;

	@After
	public void restoreCacheDistance() {
		MainActivity.CACHE_DISTANCE = CACHE_DISTANCE;
	}

	@Test
	public void opensOnPage1DecryptedAndDrawnKeepingOnlyNearPagesLoaded() {
		// A distance of 1 keeps only the shown page and its direct neighbours loaded.
		MainActivity.CACHE_DISTANCE = 1;
		open();
		PageObject page1 = shownPage();
		assertEquals(1, page1.pageNum);
		Canvas canvas = new Canvas();
		panel.draw(canvas);
		// The canvas's recorded drawing includes page 1's bitmap, so that page was decrypted and
		// drawn.
		assertTrue(shadowOf(canvas).getDescription()
				.contains(shadowOf(((BitmapDrawable) page1.getDrawable()).getBitmap()).getDescription()));
		//  pages 4 and 2 are near page 1 (the book wraps), page 3 is not
		waitFor("the near pages", () -> app.vLoader.vArrayListFuture.isEmpty());
		assertTrue(fetched(4) && fetched(2));
		assertFalse(fetched(3));

		// From page 3 of the four, page 1 is two pages away, so its image is released.
		panel.changeToPage(3);
		waitFor("page 3", () -> colour(shownPage()) == PAGE_COLOUR[3]);
		assertNull(page1.getDrawable());

		//  a page that fails to open (here under another device id) is asked for again later
		String device = Utils.getUUID(app);
		// Loads under another device id fail; restoring the id and turning away and back asks for
		// page 1 again.
		app.getSharedPreferences("device", 0).edit().putString("uuid", "another device").commit();
		panel.changeToPage(1);
		waitFor("the failed loads to end", () -> app.vLoader.vArrayListFuture.isEmpty());
		app.getSharedPreferences("device", 0).edit().putString("uuid", device).commit();
		panel.changeToPage(3);
		panel.changeToPage(1);
		waitFor("page 1", () -> colour(shownPage()) == PAGE_COLOUR[1]);
	}

	@Test
	public void swipesTurnPagesInSlideAndFlipMode() {
		open();
		// A swipe from x 160 to 20 turns forward, 160 to 300 turns back, and the book wraps
		// between pages 1 and 4.
		swipe(160, 20);
		assertShown(2);
		swipe(160, 300);
		assertShown(1);
		swipe(160, 300);
		assertShown(4);
		swipe(160, 20);
		assertShown(1);
		// Moves of 40 and 30 pixels are too short to turn.
		swipe(160, 200);
		swipe(160, 130);
		assertShown(1);

		reader.findViewById(R.id.toggleFlipAndSlip).performClick();
		assertTrue(panel.isFlipPage());
		// In flip mode the same leftward and rightward swipes turn forward and back.
		swipe(300, 100);
		assertShown(2);
		swipe(100, 300);
		assertShown(1);
	}

	@Test
	public void doubleTapAndPinchZoomAndAZoomedPagePans() {
		open();
		PageDisplay display = app.book.getCurrentDisplay();
		doubleTap(160, 235);
		// Each double tap toggles between DOUBLE_TAP_ZOOM and 1.
		assertEquals(MainActivity.DOUBLE_TAP_ZOOM, display.getZoom(), 0f);
		doubleTap(160, 235);
		assertEquals(1f, display.getZoom(), 0f);

		for (int i = 0; i < 5; i++)
			pinch(200, 420);
		// Repeated pinches stop at MAX_ZOOM.
		assertEquals(MainActivity.MAX_ZOOM, display.getZoom(), 0f);
		int left = display.getLeft();
		swipe(160, 100);
		// Zoomed in, a swipe pans the page by its 60 pixel move instead of turning.
		assertEquals(left - 60, display.getLeft());
		assertShown(1);
	}

	@Test
	public void aTapShowsTheMenuAndThumbnailsWhichGoToTheirPage() {
		open();
		// The centre tap hits no note, so it shows the menu and thumbnails.
		tap(160, 235);
		Gallery gallery = (Gallery) reader.findViewById(R.id.gallery_thumb);
		assertEquals(View.VISIBLE, reader.findViewById(R.id.relativelayout_main_menu).getVisibility());
		assertEquals(View.VISIBLE, gallery.getVisibility());

		waitFor("the thumbnails", () -> colour(thumbnail(gallery, 2)) == PAGE_COLOUR[3]);
		// Gallery children are counted from the first visible one, hence the offset.
		gallery.performItemClick(gallery.getChildAt(2 - gallery.getFirstVisiblePosition()), 2, 2);
		waitFor("page 3", () -> colour(shownPage()) == PAGE_COLOUR[3]);

		// Index goes to the book's index page, page 1 here, and names it in a toast.
		button("Index").performClick();
		assertEquals("Index Page : 1", nextToast());
		waitFor("page 1", () -> colour(shownPage()) == PAGE_COLOUR[1]);
	}

	@Test
	public void autoPageTurnTurnsAtTheChosenPaceUntilStopped() throws Exception {
		open();
		chooseAutoTurn(4);
		AutoFilpThread thread = app.vAutoFilpThread;
		//  the pace changes from 12 to 3 seconds
		long chosen = System.currentTimeMillis();
		chooseAutoTurn(1);
		// Changing the pace reuses the running thread instead of starting another.
		assertSame(thread, app.vAutoFilpThread);
		waitFor("page 2", () -> colour(shownPage()) == PAGE_COLOUR[2]);
		// A turn within 10 seconds of the change shows the 3 second pace in use, not the 12 second
		// one.
		assertTrue(System.currentTimeMillis() - chosen < 10000);

		chooseAutoTurn(0);
		// Stopping clears the field and the thread ends within a second.
		assertNull(app.vAutoFilpThread);
		thread.join(1000);
		assertFalse(thread.isAlive());
	}

	@Test
	public void backButtonAndKeyStopLoadingAndReturnToTheShelf() throws Exception {
		open();
		// The back key alone is enough to return to the shelf.
		reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertBackOnShelf();

		MainActivity.CACHE_DISTANCE = 1;
		open();
		//  page 3 waits behind a task holding the loader's one thread, so it stays queued
		CountDownLatch busy = new CountDownLatch(1);
		ExecutorService loader = ReflectionHelpers.getField(app.vLoader, "executorService");
		loader.submit(() -> busy.await(10, TimeUnit.SECONDS));
		panel.changeToPage(3);
		// Runs posted work without moving the clock, so the page 3 load is queued but cannot
		// start.
		idle(0);
		assertFalse(app.vLoader.vArrayListFuture.isEmpty());
		chooseAutoTurn(1);
		AutoFilpThread thread = app.vAutoFilpThread;
		// Back must cancel the queued load, the auto turn and its flag as well as close the
		// reader.
		button("Back").performClick();
		assertBackOnShelf();
		// Frees the loader's thread once the checks on the queue are done.
		busy.countDown();
		assertNull(app.vAutoFilpThread);
		assertEquals(0, app.vFlagAutofilp);
		thread.join(1000);
		assertFalse(thread.isAlive());
	}

	@Test
	public void turnedToLandscapeItShowsSpreadsThatTurnAndWrap() {
		open();
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		//  Robolectric does not show the window of a recreated activity by itself
		controller.visible();
		reader = controller.get();
		panel = MainActivity.panel;
		waitFor("the spread", () -> reader.loadInit && panel.getWidth() > panel.getHeight());
		DoublePageDisplay spread = (DoublePageDisplay) app.book.getCurrentDisplay();
		// The first spread has page 1 on the right and nothing on its left.
		assertNull(spread.leftPage);
		assertEquals(1, spread.rightPage.pageNum);

		swipe(400, 100);
		// Pages 2 and 3 sit in the left and right halves of the spread.
		waitFor("pages 2 and 3", () -> colour(pageAt(117, 160)) == PAGE_COLOUR[2]
				&& colour(pageAt(352, 160)) == PAGE_COLOUR[3]);
		swipe(400, 100);
		spread = (DoublePageDisplay) app.book.getCurrentDisplay();
		assertEquals(4, spread.leftPage.pageNum);
		// Page 4 stands alone on the left, and the next turn wraps to page 1.
		assertNull(spread.rightPage);
		swipe(400, 100);
		assertEquals(1, ((DoublePageDisplay) app.book.getCurrentDisplay()).rightPage.pageNum);
		// Turning back from page 1 wraps to page 4.
		swipe(100, 400);
		assertEquals(4, ((DoublePageDisplay) app.book.getCurrentDisplay()).leftPage.pageNum);
		panel.changeToPage(3); // as a thumbnail or a turn from the single page 3 leaves it
		// Back from the spread holding page 3 is the first spread.
		swipe(100, 400);
		assertEquals(1, ((DoublePageDisplay) app.book.getCurrentDisplay()).rightPage.pageNum);
		swipe(100, 400);
		assertEquals(4, ((DoublePageDisplay) app.book.getCurrentDisplay()).leftPage.pageNum);
	}

	@Test
	public void notesAndLinksOfThePageAreFoundAtTheirPagePoint() {
		open();
		//  the page (240 x 320 pixels) is fitted to 320 x 427, centred: page point (120, 160) is
		//  the centre of the screen
		app.notes.get(1).add(new NoteItem(1, 120, 160, "text", "A note"));
		tap(160, 235);
		// The tap lands on the note, so the note is shown and the menu with its thumbnails stays
		// hidden.
		assertEquals("A note", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(View.GONE, reader.findViewById(R.id.gallery_thumb).getVisibility());

		long down = SystemClock.uptimeMillis();
		// Scale 240 / 320 = 0.75 page pixels per screen pixel: screen (80, 129) is page (120 + (80
		// - 160) * 0.75, 160 + (129 - 235) * 0.75) = (60, 80.5), checked below within 0.8.
		touch(down, MotionEvent.ACTION_DOWN, 80, 129);
		idle(1000);
		touch(down, MotionEvent.ACTION_UP, 80, 129);
		Dialog choice = ShadowDialog.getLatestDialog();
		assertEquals(60f, (Float) choice.findViewById(R.id.txt_1).getTag(), 0.8f);
		assertEquals(80f, (Float) choice.findViewById(R.id.txt_2).getTag(), 0.8f);
		// The third tag holds the page number.
		assertEquals(1, choice.findViewById(R.id.txt_3).getTag());

		// A link on page 2's list leading to page 3; Index now follows it instead of going to page
		// 1.
		app.links.get(2).add(new LinkItem(3));
		button("Index").performClick();
		assertEquals("Index Page : 3", nextToast());
		waitFor("page 3", () -> colour(shownPage()) == PAGE_COLOUR[3]);
	}

	// ---- helpers

	//  the stored user, the server's addresses, then PreReader downloads and unpacks B001 and the
	//  reader it opens shows page 1
	private void open() {
		// A stored user is kept, so a second open in the same test does not store it again.
		if (app.getUserAndDDcode() == null)
			storeReader();
		useServerConfig();
		PreReader preReader = launch(PreReader.class, new Intent(app, PreReader.class).putExtra("book_code", "B001"));
		// setup() takes the reader that PreReader started through create, start, resume and
		// visible.
		controller = Robolectric.buildActivity(MainActivity.class, nextStarted(preReader)).setup();
		reader = controller.get();
		panel = MainActivity.panel;
		waitFor("page 1", () -> reader.loadInit && colour(shownPage()) == PAGE_COLOUR[1]);
	}

	private boolean fetched(int page) {
		// Pages are saved under the hash code of their data URL in the book's folder.
		return new File(bookFolder("B001"), String.valueOf(app.pageList.get(page - 1).urlFdata.hashCode())).exists();
	}

	private PageObject pageAt(float x, float y) {
		return app.book.getCurrentDisplay().getPageAt(x, y);
	}

	private PageObject shownPage() {
		return pageAt(panel.getWidth() / 2f, panel.getHeight() / 2f);
	}

	private void assertShown(int page) {
		assertEquals(page, shownPage().pageNum);
	}

	private static int colour(PageObject page) {
		// A missing page counts as colour 0, which no page of PAGE_COLOUR uses.
		return page == null ? 0 : colour(page.getDrawable());
	}

	private static int colour(Drawable drawable) {
		// The pixel at (0, 0) with alpha masked off, so it compares with PAGE_COLOUR's plain RGB
		// values.
		return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap().getPixel(0, 0) & 0xFFFFFF : 0;
	}

	private static Drawable thumbnail(Gallery gallery, int position) {
		View item = gallery.getChildAt(position - gallery.getFirstVisiblePosition());
		// Null when the position is scrolled out of view.
		return item == null ? null : ((ImageView) ((ViewGroup) item).getChildAt(0)).getDrawable();
	}

	//  a button of the menu, which a tap on the page (away from notes) shows when hidden
	private Button button(String text) {
		View menu = reader.findViewById(R.id.relativelayout_main_menu);
		if (menu.getVisibility() != View.VISIBLE)
			tap(160, 400);
		return (Button) viewWithText(menu, text);
	}

	//  "Auto", then an item of its list: 0 stop, 1 to 4 for 3, 6, 9 and 12 seconds
	private void chooseAutoTurn(int item) {
		button("Auto").performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The choice takes effect at once; nothing is idled after it.
		shadowOf(dialog).clickOnItem(item);
	}

	private void assertBackOnShelf() {
		waitFor("the reader to close", () -> reader.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(reader).getResultCode());
		assertEquals(ShelfListView.class.getName(), shadowOf(reader).getResultIntent().getComponent().getClassName());
		// No page load is left queued once the reader closes.
		assertTrue(app.vLoader.vArrayListFuture.isEmpty());
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private void touch(long downTime, int action, float x, float y) {
		MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
		panel.dispatchTouchEvent(event);
		event.recycle();
	}

	//  a single tap, confirmed once the double tap time has passed
	private void tap(float x, float y) {
		long down = SystemClock.uptimeMillis();
		touch(down, MotionEvent.ACTION_DOWN, x, y);
		idle(50);
		touch(down, MotionEvent.ACTION_UP, x, y);
		idle(500);
	}

	private void doubleTap(float x, float y) {
		long down = SystemClock.uptimeMillis();
		touch(down, MotionEvent.ACTION_DOWN, x, y);
		idle(50);
		touch(down, MotionEvent.ACTION_UP, x, y);
		// The second tap starts 100 ms after the first ends, inside the double tap wait.
		idle(100);
		down = SystemClock.uptimeMillis();
		touch(down, MotionEvent.ACTION_DOWN, x, y);
		idle(50);
		touch(down, MotionEvent.ACTION_UP, x, y);
		idle(500);
	}

	//  one finger across the middle of the panel, then the turn settles
	private void swipe(float fromX, float toX) {
		float y = panel.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		touch(down, MotionEvent.ACTION_DOWN, fromX, y);
		for (int i = 1; i <= 4; i++) {
			idle(10);
			// Four evenly spaced moves; 160 to 20 passes 125, 90, 55 and 20.
			touch(down, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 4, y);
		}
		touch(down, MotionEvent.ACTION_UP, toX, y);
		// A second of idling lets the turn or pan settle.
		idle(1000);
	}

	//  two fingers on a vertical line through the centre, from span `from` to span `to`
	private void pinch(float from, float to) {
		long down = SystemClock.uptimeMillis();
		float x = panel.getWidth() / 2f, y = panel.getHeight() / 2f;
		touch2(down, MotionEvent.ACTION_DOWN, 1, x, y - from / 2, y + from / 2);
		// The pointer index 1 is packed into the action, marking the second finger.
		touch2(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, x, y - from / 2, y + from / 2);
		idle(10);
		// The first move widens the span by 60 before going to `to`; from 200 to 420 that is 260,
		// then 420.
		touch2(down, MotionEvent.ACTION_MOVE, 2, x, y - (from + 60) / 2, y + (from + 60) / 2);
		idle(10);
		touch2(down, MotionEvent.ACTION_MOVE, 2, x, y - to / 2, y + to / 2);
		touch2(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, x, y - to / 2, y + to / 2);
		// The second finger lifts before the first, as the pointer-up then up order needs.
		touch2(down, MotionEvent.ACTION_UP, 1, x, y - to / 2, y + to / 2);
		idle(1000);
	}

	private void touch2(long downTime, int action, int count, float x, float y0, float y1) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = x;
			// Pointer 0 sits at y0 and pointer 1 at y1, both on the same x.
			coords[i].y = i == 0 ? y0 : y1;
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, count, properties, coords,
				0, 0, 1, 1, 0, 0, 0, 0);
		panel.dispatchTouchEvent(event);
		event.recycle();
	}
}
