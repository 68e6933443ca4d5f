/*
 * Robolectric tests of bookmarks and page notes on book B001, driven as a user would: openReader
 * goes from a signed-in start through the shelf to MainActivity, and the helpers then send touches
 * to the static MainActivity.panel, pick items in the latest alert dialog and idle the main
 * looper. Results are read back from the app's own database with read-only SQL, and note markers
 * from the circles the panel draws onto a fresh canvas. screenPoint and hasMarker rely on the
 * display and panel that openReader leaves, so every test calls openReader first.
 */
package com.example.zoompage2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.VideoView;

import com.example.zoompage2.page.PageDisplay;
import com.example.zoompage2.pageitem.NoteItem;
import com.ilovelibrary.v3.patch1.ebooksignal.R;
import com.prilano.ServerTest;
import com.prilano.database.Database;
import com.prilano.reader.BookMark;
import com.prilano.reader.PlayVideo;
import com.prilano.shelf.ShelfListView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubserver.StandInServer;

public class BookmarksAndNotesTest extends ServerTest {

	@Test
	public void addBookmarkInPortraitKeepsTheCurrentPageOnce() {
		MainActivity reader = openReader();
		chooseBookmarkItem(reader, 0);
		// A second choice on the same page must add nothing; the expected list holds "1:" once.
		chooseBookmarkItem(reader, 0);
		showPage(reader, 3);
		chooseBookmarkItem(reader, 0);
		assertEquals(Arrays.asList("1:", "3:"), bookmarks());

		// the next reading of the book knows its bookmarks
		MainActivity again = launch(MainActivity.class, reader.getIntent());
		// Still on page 1, so the stored "1:" keeps a new row out even in a freshly launched
		// reader.
		chooseBookmarkItem(again, 0);
		assertEquals(Arrays.asList("1:", "3:"), bookmarks());
	}

	@Test
	public void addBookmarkInLandscapeNamesTheLeftAndRightPages() {
		// Set before openReader, so the reader starts in landscape and page 2 is shown beside page
		// 3.
		RuntimeEnvironment.setQualifiers("+land");
		MainActivity reader = openReader();
		showPage(reader, 2);
		chooseBookmarkItem(reader, 0);
		AlertDialog dialog = latestAlert();
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.mainLinearLayoutLandscape).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.mainLinearLayoutPortrait).getVisibility());
		((CheckBox) dialog.findViewById(R.id.checkBox1)).setChecked(true);
		((EditText) dialog.findViewById(R.id.editText1)).setText(" Start ");
		((CheckBox) dialog.findViewById(R.id.checkBox2)).setChecked(true);
		((EditText) dialog.findViewById(R.id.editText2)).setText("Next");
		// One ticked box per page gives one row each, and the padded " Start " is stored trimmed
		// as "Start".
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("2:Start", "3:Next"), bookmarks());
	}

	@Test
	public void theBookmarkListShowsTheBooksBookmarksAndGoesToThePickedPage() {
		// Rows are stored before the reader opens, and the B002 row shows that the list keeps to
		// its own book.
		Database database = new Database(app).open();
		database.onInsertBookMark(StandInServer.USER_NAME, "B001", 3, "Chapter two");
		database.onInsertBookMark(StandInServer.USER_NAME, "B002", 2, "Other book");
		database.onInsertBookMark(StandInServer.USER_NAME, "B001", 1, "");
		database.close();
		MainActivity reader = openReader();

		// Item 1 starts the list for a result, so the test launches BookMark itself with that
		// intent.
		chooseBookmarkItem(reader, 1);
		ShadowActivity.IntentForResult started = shadowOf(reader).getNextStartedActivityForResult();
		BookMark list = launch(BookMark.class, started.intent);
		ListView rows = list.getListView();
		// Page 1 comes first though stored last, so the list runs by page; its empty name drops
		// the " : " part.
		assertEquals("Page 1\nPage 3 : Chapter two\n", texts(rows));

		// Position 1 is the "Page 3" row.
		rows.performItemClick(rows.getChildAt(1), 1, 1);
		assertTrue(list.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		// Robolectric does not hand results back on its own, so the test gives the list's result
		// intent to the reader.
		shadowOf(reader).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
		// Page 3 is display index 2 in portrait; the wait also needs the last dialog to be closed.
		waitFor("page 3", () -> app.book.getCurrentDisplayIndex() == 2 && !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aLongPressAddsATextNoteThatATapShowsAndDeletes() {
		openReader();
		// Both points are in page image pixels, turned into screen points for the page shown now.
		PointF spot = screenPoint(60, 250), other = screenPoint(200, 60);
		longPress(screenPoint(200, 280));
		cancelLatest(); // a touch outside, as below for Add Note and the shown note
		addTextNote(spot, "Read again");
		NoteItem note = app.notes.get(1).get(1); // after the book's own voice note
		assertEquals("text", note.type);
		// The stored x is in page pixels, matching the 60 passed to screenPoint rather than a
		// screen position.
		assertEquals(60, note.x, 0.01);
		assertEquals(Arrays.asList("1 text " + note.x + " " + note.y + " Read again"), noteRows());
		// The note is also drawn as a circle at the screen point.
		assertTrue(hasMarker(spot));

		longPress(other);
		// Starting a note at another point and cancelling it stores nothing; addTextNote then also
		// checks that the typed text was not kept for the next note.
		shadowOf(latestAlert()).clickOnItem(0);
		((EditText) latestAlert().findViewById(R.id.EditTextNote)).setText("typed");
		cancelLatest();
		addTextNote(other, "Later");
		// A tap on the "Later" note opens its dialog, which is closed untouched, so only the note
		// at spot is deleted below.
		tap(other);
		cancelLatest();
		tap(spot);
		AlertDialog shown = latestAlert();
		assertEquals("Read again", shadowOf(shown).getMessage().toString());
		// The positive button deletes the shown note from the page list, the database and the
		// drawing.
		press(shown, AlertDialog.BUTTON_POSITIVE);
		// Two left: the book's own voice note and "Later".
		assertEquals(2, app.notes.get(1).size());
		assertEquals(1, noteRows().size());
		assertTrue(noteRows().get(0).endsWith(" Later"));
		assertFalse(hasMarker(spot));
		assertTrue(hasMarker(other));
	}

	@Test
	public void aVoiceNoteIsRecordedThenPlayedOrDeleted() {
		MainActivity reader = openReader();
		PointF spot = screenPoint(200, 80), other = screenPoint(60, 280);
		// Recording through the long-press menu; see record.
		File recording = record(reader, spot);
		// Stop hides the recording panel again.
		assertEquals(View.GONE, reader.vMainRecord.getVisibility());
		NoteItem note = app.notes.get(1).get(1);
		// The note's message is the recording's file name inside the book's folder.
		assertEquals(new File(bookFolder("B001"), note.message), recording);
		assertEquals(Arrays.asList("1 voice_custom " + note.x + " " + note.y + " " + note.message), noteRows());
		assertTrue(hasMarker(spot));

		tap(spot); // the shadowed recorder wrote nothing
		// The play path checks that the file exists and shows this toast when it does not.
		assertEquals("File not found !", nextToast());
		write(recording);
		// One byte makes the file exist, and the media info gives its path a 60 second duration so
		// the player can prepare it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
		write(record(reader, other));
		// The second recording at other is tapped and closed first, so the later choice clearly
		// belongs to spot.
		tap(other);
		cancelLatest(); // a touch outside
		tap(spot);
		// Item 0 of a voice note's menu plays it.
		shadowOf(latestAlert()).clickOnItem(0);
		assertTrue(reader.vMediaPlayer.isPlaying());
		assertEquals(DataSource.toDataSource(recording.getPath()), shadowOf(reader.vMediaPlayer).getDataSource());

		tap(spot);
		// Item 1 deletes the sound file as well as the note and its row.
		shadowOf(latestAlert()).clickOnItem(1);
		assertEquals("Delete Sound Success.", nextToast());
		assertFalse(recording.exists());
		// Two notes remain: the book's voice note and the one at other; only the latter has a
		// stored row.
		assertEquals(2, app.notes.get(1).size());
		assertEquals(1, noteRows().size());
	}

	@Test
	public void theBooksVoiceNotePlaysAndAVideoNoteOpensTheVideo() {
		MainActivity reader = openReader();
		File media = new File(bookFolder("B001"), "intro.mp4");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(media.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
		PointF voice = screenPoint(120, 200); // where the book's section file puts it
		assertTrue(hasMarker(voice));
		tap(voice);
		// The book's voice note plays on a single tap, with no menu first.
		assertTrue(reader.vMediaPlayer.isPlaying());
		assertEquals(DataSource.toDataSource(media.getPath()), shadowOf(reader.vMediaPlayer).getDataSource());

		// nothing in the app makes video notes yet; one on the same media
		app.notes.get(1).add(new NoteItem(1, 40, 40, "video_auto", "intro.mp4"));
		// A "video_auto" note opens PlayVideo instead of playing in the reader.
		tap(screenPoint(40, 40));
		Intent started = nextStarted(reader);
		assertEquals(PlayVideo.class.getName(), started.getComponent().getClassName());
		PlayVideo player = launch(PlayVideo.class, started);
		// The player's VideoView points at the file named by the note, inside the book's folder.
		assertEquals(media.getPath(), shadowOf((VideoView) find(player.getWindow().getDecorView(), v -> v instanceof VideoView)).getVideoPath());
	}

	// ---- helpers

	/** Opens B001 as its user does: signed in, the app's start, the shelf, a tap on the book. */
	private MainActivity openReader() {
		ShelfListView shelf = launch(ShelfListView.class, startSignedIn());
		// A one-slot array lets the lambda hand the found view out.
		View[] book = new View[1];
		waitFor("the book on the shelf", () -> (book[0] = find(shelf.getWindow().getDecorView(),
				v -> "B001".equals(v.getTag(R.string.items_book_code)))) != null);
		book[0].performClick();
		MainActivity reader = launch(MainActivity.class, nextStarted(shelf));
		// Waits until the reader is set up, its display is laid out (right edge past 0) and the
		// loader queue is empty, so later steps see no pending page loads.
		waitFor("the pages", () -> reader.loadInit && app.book.getCurrentDisplay().getRight() > 0
				&& app.vLoader.vArrayListFuture.isEmpty());
		return reader;
	}

	private static Button button(Activity activity, String text) {
		// Found by label anywhere in the activity's window.
		return (Button) viewWithText(activity.getWindow().getDecorView(), text);
	}

	/** The reader's Bookmark button (a tap on the page shows the menu first), then an item. */
	private static void chooseBookmarkItem(MainActivity reader, int item) {
		// The corner tap is kept away from notes so it only toggles the menu.
		if (reader.mHeaderMenu.getVisibility() != View.VISIBLE)
			tap(new PointF(5, 5));
		button(reader, "Bookmark").performClick();
		shadowOf(latestAlert()).clickOnItem(item);
		// Runs the work the choice posted before the caller checks its outcome.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A tap on a page's thumbnail. */
	private void showPage(MainActivity reader, int page) {
		Gallery gallery = (Gallery) reader.findViewById(R.id.gallery_thumb);
		// Gallery positions are zero-based, so page 3 is position 2.
		gallery.performItemClick(null, page - 1, page - 1);
		// getDisplayIndex maps a page to its display, which in landscape is the spread holding it.
		waitFor("page " + page, () -> app.book.getCurrentDisplayIndex() == app.book.getDisplayIndex(page));
	}

	private static void addTextNote(PointF at, String text) {
		longPress(at);
		// Item 0 of the long-press menu opens the note editor, which must start empty.
		shadowOf(latestAlert()).clickOnItem(0);
		AlertDialog add = latestAlert();
		assertEquals("", ((EditText) add.findViewById(R.id.EditTextNote)).getText().toString());
		((EditText) add.findViewById(R.id.EditTextNote)).setText(text);
		press(add, AlertDialog.BUTTON_POSITIVE);
	}

	/** A voice note recorded at a point; its file. */
	private File record(MainActivity reader, PointF at) {
		longPress(at);
		shadowOf(latestAlert()).clickOnItem(1);
		// The path is read from the recorder while it runs, before Stop.
		File recording = new File(shadowOf(app.vRecorder).getOutputPath());
		button(reader, "Stop").performClick();
		// Stop saves the recording and confirms with this toast.
		assertEquals("Record Save Success.", nextToast());
		return recording;
	}

	private static AlertDialog latestAlert() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Runs what the button click posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Closes the dialog shown as a touch outside it does. */
	private static void cancelLatest() {
		latestAlert().cancel();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The screen point of a point of the one page shown, in page image pixels. */
	private PointF screenPoint(float x, float y) {
		PageDisplay display = app.book.getCurrentDisplay();
		float cx = MainActivity.panel.getWidth() / 2f, cy = MainActivity.panel.getHeight() / 2f;
		PointF a = display.toPageCoordinates(cx, cy);
		PointF b = display.toPageCoordinates(cx + 10, cy + 10);
		// The page is taken to map linearly, so two samples 10 px apart give the scale: say the
		// centre (160, 235) is page (120, 160) and (170, 245) is (127.5, 167.5); then page (60,
		// 250) is screen (160 - 60 * 10 / 7.5, 235 + 90 * 10 / 7.5) = (80, 355).
		return new PointF(cx + (x - a.x) * 10 / (b.x - a.x), cy + (y - a.y) * 10 / (b.y - a.y));
	}

	/** Whether the reader draws a note marker at a screen point. */
	private static boolean hasMarker(PointF at) {
		// The panel is drawn onto a new canvas so its shadow records only this frame's circles.
		Canvas canvas = new Canvas(Bitmap.createBitmap(MainActivity.panel.getWidth(), MainActivity.panel.getHeight(),
				Bitmap.Config.ARGB_8888));
		MainActivity.panel.draw(canvas);
		ShadowCanvas drawn = shadowOf(canvas);
		for (int i = 0; i < drawn.getCirclePaintHistoryCount(); i++) {
			ShadowCanvas.CirclePaintHistoryEvent circle = drawn.getDrawnCircle(i);
			// A circle within one pixel of the point counts as the marker.
			if (Math.hypot(circle.centerX - at.x, circle.centerY - at.y) < 1)
				return true;
		}
		return false;
	}

	private static void touch(int action, PointF at, long down, long time) {
		// Meta state 0: no modifier keys.
		MotionEvent event = MotionEvent.obtain(down, time, action, at.x, at.y, 0);
		MainActivity.panel.dispatchTouchEvent(event);
		event.recycle();
	}

	private static void tap(PointF at) {
		long down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, at, down, down);
		// Up 50 ms after down; the one second idle lets a single tap be confirmed once the double
		// tap wait is over.
		touch(MotionEvent.ACTION_UP, at, down, down + 50);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static void longPress(PointF at) {
		long down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, at, down, down);
		// Holding down for a second passes the long-press timeout before the finger lifts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		touch(MotionEvent.ACTION_UP, at, down, SystemClock.uptimeMillis());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The stored bookmarks of B001 as "page:name". */
	private List<String> bookmarks() {
		// SQLite's || joins the page and name into one text column.
		return rows("SELECT _page_id || ':' || _name FROM bookmark WHERE _user = ? AND _book = 'B001' ORDER BY _id");
	}

	/** The stored notes of B001 as "page type x y message". */
	private List<String> noteRows() {
		// Reals such as x and y come out as SQLite writes them, which is why tests build the
		// expected row from note.x and note.y.
		return rows("SELECT _page_id || ' ' || _type || ' ' || _x || ' ' || _y || ' ' || _message FROM note"
				+ " WHERE _user = ? AND _book = 'B001' ORDER BY _id");
	}

	private List<String> rows(String sql) {
		// Read-only on the app's own database file, separate from the app's Database object.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("ebooksignal.db").getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		List<String> rows = new ArrayList<String>();
		// Each query has exactly one ?, bound to the server's user name.
		Cursor cursor = db.rawQuery(sql, new String[] { StandInServer.USER_NAME });
		while (cursor.moveToNext())
			rows.add(cursor.getString(0));
		cursor.close();
		db.close();
		return rows;
	}

	private static void write(File file) {
		try {
			// One byte, enough for the file to exist and be read.
			Files.write(file.toPath(), new byte[] { 1 });
		} catch (IOException e) {
			// An I/O failure fails the test rather than being declared by it.
			throw new AssertionError(e);
		}
	}
}
