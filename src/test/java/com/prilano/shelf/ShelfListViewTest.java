/*
 * Drives the shelf screen through Robolectric as a user would, against the server that ServerTest
 * provides. Each test seeds the app's database with a user, passes the splash screen, opens
 * ShelfListView, and checks the rows, covers, dialogs and stored books that follow. Loads are
 * asynchronous, so the helpers wait until the list's adapter differs from the one held before an
 * action; any step that reloads the list must capture that adapter first. Covers are told apart by
 * bitmap width, and menu dialogs are read and tapped through their own list views.
 */
package com.prilano.shelf;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.ilovelibrary.v3.patch1.ebooksignal.R;
import com.prilano.ServerTest;
import com.prilano.database.Database;
import com.prilano.intro.SplashScreen;
import com.prilano.utils.Utils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StandInServer;

public class ShelfListViewTest extends ServerTest {

	/** Widths of the server's covers and side covers (the placeholder is 90 wide). */
	private static final int COVER = 60, SIDE_COVER = 15;

	@Test
	public void openingTheShelfListsTheUsersBooksWithTheirCovers() throws Exception {
		storeUser("reader");
		ShelfListView shelf = openShelf();
		assertEquals(asList("B001", "B002"), storedBooks());
		assertEquals(5, list(shelf).getAdapter().getCount());
		ImageView first = image(shelf, R.id.imageview_1), second = image(shelf, R.id.imageview_2);
		assertEquals("B001", first.getTag(R.string.items_book_code));
		assertEquals("B002", second.getTag(R.string.items_book_code));
		// Row images carry book codes as tags: the first two slots hold B001 and B002, and with
		// only two books the third slot of the first row stays invisible.
		assertEquals(View.INVISIBLE, row(shelf).findViewById(R.id.linearlayout_main_imageview_3).getVisibility());
		// Covers arrive later on another thread; a width of 60 means the server's cover has
		// replaced the 90-wide placeholder, and 0 means no bitmap yet.
		waitFor("the covers", () -> width(first) == COVER && width(second) == COVER);

		// With the stored rows gone, the books can come back only if the refresh fetches them from
		// the server again.
		deleteStoredBooks();
		// Captured before the pull so that loaded() waits for a new adapter and not the one
		// already shown.
		ListAdapter before = list(shelf).getAdapter();
		pullToRefresh(shelf);
		loaded(shelf, before);
		assertEquals(asList("B001", "B002"), storedBooks());
	}

	@Test
	public void withNoUserTheShelfMakesAnAnonymousAccount() {
		ShelfListView shelf = openShelf();
		// The tests read index 0 of this list as the account name, index 1 as the stored view
		// choice and index 2 as the uid that storedBooks() takes.
		List<String> user = app.getUserAndDDcode();
		// The anonymous account is named from the device UUID plus the "@anon-user" domain, and it
		// must also exist on the server.
		assertEquals(Utils.getUUID(app) + "@anon-user", user.get(0));
		assertTrue(server.hasUser(user.get(0)));
		assertEquals(asList("B001"), storedBooks(user.get(2)));
		assertEquals("B001", image(shelf, R.id.imageview_1).getTag(R.string.items_book_code));
		// Both the Account and Settings buttons must offer the same setting_anonymous rows.
		List<String> anonymous = asList(app.getResources().getStringArray(R.array.setting_anonymous));
		click(shelf, "Account");
		assertEquals(anonymous, items(latestDialog()));
		click(shelf, "Settings");
		assertEquals(anonymous, items(latestDialog()));
	}

	@Test
	public void theMenuSwitchesTheViewAndKeepsTheChoice() {
		storeUser("reader");
		ShelfListView shelf = openShelf();
		// Picking Spine stores "1" as the view choice and turns the list into three rows whose
		// first image gets a 15-wide side cover.
		pick(shelf, "Menu", "Spine");
		assertEquals(3, list(shelf).getAdapter().getCount());
		assertEquals("1", app.getUserAndDDcode().get(1));
		ImageView spine = image(shelf, R.id.imageview_1);
		waitFor("the side cover", () -> width(spine) == SIDE_COVER);

		app.openOrCreateDatabase("ebooksignal.db", 0, null) // a book stored with no description
				.execSQL("UPDATE book SET _short_description = NULL WHERE _code = 'B002'");
		pick(shelf, "Menu", "Detail");
		// Detail gives one row per stored book: two here.
		assertEquals(2, list(shelf).getAdapter().getCount());
		assertTrue(texts(row(shelf)).startsWith("The First Book\n"));
		assertEquals("Second Book\n-\n", texts(list(shelf).getChildAt(1)));

		// A fresh shelf still shows Detail's two rows, so the choice survives a relaunch; null
		// lets loaded() accept the first adapter set.
		ShelfListView reopened = loaded(launch(ShelfListView.class, new Intent(app, ShelfListView.class)), null);
		assertEquals(2, list(reopened).getAdapter().getCount());
		pick(reopened, "Menu", "Cover");
		assertEquals(5, list(reopened).getAdapter().getCount());
		// Switching back to Cover restores five rows and stores "0".
		assertEquals("0", app.getUserAndDDcode().get(1));
	}

	@Test
	public void searchListsTheFoundBooksAndReturnsThePick() {
		storeUser("reader");
		ShelfListView shelf = openShelf();
		EditText field = shelf.findViewById(R.id.vEdtSearch);
		// A key of spaces only is refused with a toast and starts no search screen.
		field.setText("  ");
		click(shelf, "Search");
		assertEquals("Empty Key Search ...", nextToast());
		assertNull(shadowOf(shelf).getNextStartedActivity());

		Database database = new Database(app).open(); // another account's copy and book
		// B002 is stored under both uids and B009 only under uid "9"; "second" matches both
		// titles, yet one row must result, so the search lists only the reader's own books, once
		// each.
		database.onInsertBook("9", "B002", "Second Book", "", "", "", "", "", "", 1);
		database.onInsertBook("9", "B009", "The Second Other", "", "", "", "", "", "", 1);
		database.close();
		field.setText("second");
		click(shelf, "Search");
		IntentForResult request = shadowOf(shelf).getNextStartedActivityForResult();
		// The search screen is launched from the very intent the shelf asked a result for, so its
		// answer can be fed back below.
		MyShelfSearch search = launch(MyShelfSearch.class, request.intent);
		ListView found = search.findViewById(R.id.vListview);
		assertEquals(1, found.getChildCount());
		assertEquals("Second Book\n", texts(found));
		found.getChildAt(0).performClick();
		assertTrue(search.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
		Intent pick = shadowOf(search).getResultIntent();
		assertEquals("B002", pick.getStringExtra("result"));

		// Handing the pick back to the shelf starts the next screen with the picked code under
		// "book_code".
		shadowOf(shelf).receiveResult(request.intent, Activity.RESULT_OK, pick);
		assertEquals("B002", nextStarted(shelf).getStringExtra("book_code"));
	}

	@Test
	public void aboutShowsTheUserAndDevice() {
		storeUser("reader");
		ShelfListView shelf = openShelf();
		click(shelf, "Settings");
		AlertDialog settings = latestDialog();
		assertEquals(asList(app.getResources().getStringArray(R.array.setting_login)), items(settings));
		clickRow(settings, "About");
		String about = texts(latestDialog().getWindow().getDecorView());
		// The About text holds the stored name on its own line, followed by the device's
		// manufacturer and model.
		assertTrue(about, about.contains("\nreader\n" + Build.MANUFACTURER + " - " + Build.MODEL + "\n"));
	}

	@Test
	public void syncMyShelfReloadsTheBooksFromTheServer() {
		storeUser("reader");
		ShelfListView shelf = openShelf();
		// With the stored books gone, only a fetch from the server can restore them.
		deleteStoredBooks();
		ListAdapter before = list(shelf).getAdapter();
		click(shelf, "Account");
		clickRow(latestDialog(), "Sync My Shelf");
		Dialog loading = ShadowDialog.getLatestDialog();
		// The sync shows a loading dialog whose only text is "Loading...", and the dialog must be
		// closed once the new list is shown.
		assertEquals("Loading...\n", texts(loading.getWindow().getDecorView()));
		loaded(shelf, before);
		assertFalse(loading.isShowing());
		assertEquals(asList("B001", "B002"), storedBooks());
	}

	@Test
	public void aLongPressOnADownloadedBookDeletesItOnYes() throws Exception {
		storeUser("reader");
		File book = bookFolder("B001");
		// Only B001 gets a folder with pages.xml, so it alone counts as downloaded.
		assertTrue(book.mkdirs() && new File(book, "pages.xml").createNewFile());
		ShelfListView shelf = openShelf();
		image(shelf, R.id.imageview_2).performLongClick();
		// A long press on B002, which has no folder, shows no dialog at all.
		assertNull(ShadowDialog.getLatestDialog());

		image(shelf, R.id.imageview_1).performLongClick();
		AlertDialog ask = latestDialog();
		assertTrue(texts(ask.getWindow().getDecorView()).contains("Are you sure delete book?"));
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs what the Yes button queued before the folder is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(book.exists());
		assertFalse(ask.isShowing());
	}

	@Test
	public void aReusedCoverViewKeepsItsLatestBookAndASecondViewGetsAQueuedCover() {
		storeUser("reader");
		ShelfListView shelf = openShelf();
		ProgressBar bar = new ProgressBar(shelf);
		ImageView first = new ImageView(shelf), reused = new ImageView(shelf), second = new ImageView(shelf);
		app.shelfLoader.DisplayImage("B001", sideCover(shelf, "B001"), first, bar);
		waitFor("the first side cover", () -> width(first) == SIDE_COVER);
		CountDownLatch busy = new CountDownLatch(1); // keeps the loader's one thread until all are asked
		app.shelfLoader.vExecutorService.submit(() -> busy.await(10, TimeUnit.SECONDS));
		// The reused view asks for B002 and then B001 while the loader's thread is held, so only
		// its latest request, B001, may end up on it.
		app.shelfLoader.DisplayImage("B002", sideCover(shelf, "B002"), reused, bar);
		app.shelfLoader.DisplayImage("B001", sideCover(shelf, "B001"), reused, bar);
		// A second view asking for B002 must still get its cover once the queue drains.
		app.shelfLoader.DisplayImage("B002", sideCover(shelf, "B002"), second, bar);
		busy.countDown();
		waitFor("the queued side cover", () -> width(second) == SIDE_COVER);
		// The reused view shows the very bitmap loaded for the first view, so the earlier B002
		// request did not overwrite it.
		assertSame(((BitmapDrawable) first.getDrawable()).getBitmap(), ((BitmapDrawable) reused.getDrawable()).getBitmap());
	}

	private String sideCover(ShelfListView shelf, String book) {
		// Builds the side-cover address from the download URL, the book code, the page
		// tconfig.fsidecover, the account name and the device UUID.
		return app.URL_DOWNLOAD_BOOK + "?pBook=" + book + "&pBookPage=tconfig.fsidecover&pUser="
				+ app.getUserAndDDcode().get(0) + "&pDevice=" + Utils.getUUID(shelf);
	}

	@Test
	public void offlineTheShelfKeepsItsBooksAndCachedCoversAndSaysWhy() {
		storeUser("reader");
		ShelfListView shelf = openShelf();
		ImageView cover = image(shelf, R.id.imageview_1);
		waitFor("the cover", () -> width(cover) == COVER);
		// Back finishes this shelf so that a new one can start after the server stops.
		shelf.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(shelf.isFinishing());

		server.stop();
		ShelfListView offline = loaded(launch(ShelfListView.class, new Intent(app, ShelfListView.class)), null);
		// The refused connection is reported in a toast, while the stored books and the cover
		// fetched on the first visit still show.
		assertTrue(nextToast().contains("Connection refused"));
		assertEquals(asList("B001", "B002"), storedBooks());
		ImageView cached = image(offline, R.id.imageview_1);
		assertEquals("B001", cached.getTag(R.string.items_book_code));
		waitFor("the cached cover", () -> width(cached) == COVER);
	}

	@Test
	public void onlyTheAnonymousDomainGetsTheAnonymousMenus() {
		// An account at the server's user mail, outside the anonymous domain, gets the
		// setting_login rows under both buttons.
		storeUser(StandInServer.USER_MAIL);
		ShelfListView shelf = openShelf();
		List<String> login = asList(app.getResources().getStringArray(R.array.setting_login));
		click(shelf, "Account");
		assertEquals(login, items(latestDialog()));
		click(shelf, "Settings");
		assertEquals(login, items(latestDialog()));
	}

	// ---- helpers

	/** Stores the seeded user (uid 1) under the given name, as a login does. */
	private void storeUser(String name) {
		Database database = new Database(app).open();
		// Uid "1" is the uid that storedBooks() and deleteStoredBooks() use by default.
		database.onInsertUser("1", "s1", "", "", "", StandInServer.USER_MAIL, "1", "", "", "", "", "", "", "", name, "",
				"");
		database.close();
	}

	/** Starts the app, whose splash screen fetches the server addresses, then opens the shelf. */
	private ShelfListView openShelf() {
		nextStarted(Robolectric.setupActivity(SplashScreen.class));
		// Null as the earlier adapter makes loaded() accept the first adapter the shelf sets.
		return loaded(launch(ShelfListView.class, new Intent(app, ShelfListView.class)), null);
	}

	/** Waits until the shelf lists a load newer than the list before. */
	private static ShelfListView loaded(ShelfListView shelf, ListAdapter before) {
		// Adapters are compared by identity, so an action that refills the same adapter never
		// counts as a new load and the wait runs out.
		waitFor("the shelf to load", () -> list(shelf).getAdapter() != null && list(shelf).getAdapter() != before
				&& shelf.vMainListView.getVisibility() == View.VISIBLE);
		return shelf;
	}

	private static ListView list(ShelfListView shelf) {
		return shelf.findViewById(R.id.vListView);
	}

	private static View row(ShelfListView shelf) {
		// Null when the list has laid out no rows yet.
		return list(shelf).getChildAt(0);
	}

	/** An image of the first row of the shelf. */
	private static ImageView image(ShelfListView shelf, int id) {
		return row(shelf).findViewById(id);
	}

	private static int width(ImageView image) {
		Drawable drawable = image.getDrawable();
		// Any drawable that is not a bitmap, or none at all, gives 0 so that the waits keep
		// polling.
		return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap().getWidth() : 0;
	}

	private List<String> storedBooks() {
		return storedBooks("1");
	}

	private List<String> storedBooks(String uid) {
		Database database = new Database(app).open();
		// The second element of the returned array holds the cursor of the uid's books.
		Cursor cursor = (Cursor) database.onFetchBook(uid, null)[1];
		List<String> codes = new ArrayList<String>();
		// An empty cursor gives an empty list; otherwise each row's _code is added in cursor
		// order.
		for (boolean more = cursor.getCount() > 0; more; more = cursor.moveToNext()) {
			codes.add(cursor.getString(cursor.getColumnIndex("_code")));
		}
		cursor.close();
		database.close();
		return codes;
	}

	private void deleteStoredBooks() {
		Database database = new Database(app).open();
		// Null as the second argument removes all of uid "1"'s books, as the assertion below
		// checks.
		database.onDeleteBook("1", null);
		database.close();
		assertEquals(asList(), storedBooks());
	}

	/**
	 * Pulls the list down. The pull ends in an animation Robolectric never draws, so the listener
	 * it calls at its end is called here.
	 */
	private static void pullToRefresh(ShelfListView shelf) throws Exception {
		// Reads SwipeRefreshLayout's private field by name; if the support library renames it,
		// this throws NoSuchFieldException.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(shelf.findViewById(R.id.swipe_refresh_layout))).onRefresh();
	}

	/** Clicks the shelf's button that shows the text. */
	private static void click(ShelfListView shelf, String text) {
		viewWithText(shelf.getWindow().getDecorView(), text).performClick();
		// Idling runs what the click queued, such as showing a dialog, before the caller looks for
		// it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the shelf's menu under the button and picks the row, then waits for the new list. */
	private static void pick(ShelfListView shelf, String button, String row) {
		// Captured before the menu opens so that loaded() waits for the list the pick produces.
		ListAdapter before = list(shelf).getAdapter();
		click(shelf, button);
		clickRow(latestDialog(), row);
		loaded(shelf, before);
	}

	private static AlertDialog latestDialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static List<String> items(AlertDialog dialog) {
		ListAdapter adapter = dialog.getListView().getAdapter();
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each item is compared by its string form.
			items.add(String.valueOf(adapter.getItem(i)));
		}
		return items;
	}

	/** Taps a row of a list dialog: a row with its own listener takes the tap, else the list. */
	private static void clickRow(AlertDialog dialog, String text) {
		ListView list = dialog.getListView();
		// A missing label gives -1, getChildAt(-1) returns null, and the next line then throws
		// NullPointerException.
		int position = items(dialog).indexOf(text);
		// Treats the list position as a child index, which holds only while the list starts at its
		// first row.
		View row = list.getChildAt(position);
		if (row.hasOnClickListeners()) {
			row.performClick();
		} else {
			// Reaches the dialog's item listener with the row's position and id.
			list.performItemClick(row, position, list.getItemIdAtPosition(position));
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
