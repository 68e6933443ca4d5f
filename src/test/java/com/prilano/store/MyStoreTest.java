/*
 * Tests the store and library web screens opened from the shelf's menu. Each loads a page for the
 * user from the server, closes its loading dialog, and on back returns "mystore"; handed to the
 * shelf, the store's result makes it reload its books. When the server refuses the user, its
 * message is toasted and the web view loads nothing.
 */
package com.prilano.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ilovelibrary.v3.patch1.ebooksignal.R;
import com.prilano.ServerTest;
import com.prilano.database.Database;
import com.prilano.shelf.ShelfListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class MyStoreTest extends ServerTest {

	@Test
	public void storeLoadsTheUsersStorePageAndBackReloadsTheShelf() {
		ShelfListView shelf = startAtShelf();
		// Row 0 of the menu opens the store and row 1 the library.
		Intent opened = openFromMenu(shelf, 0);
		MyStore store = launch(MyStore.class, opened);
		WebView web = webOf(store);
		waitFor("the store page", () -> shadowOf(web).getLastLoadedUrl() != null);
		assertEquals(server.baseUrl() + "/store/tm/ebookall/searchtm", shadowOf(web).getLastLoadedUrl());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// Deleting the books before going back means the final count of 2 can come only from the
		// shelf's reload.
		Database database = new Database(app).open();
		database.onDeleteBook("1", null);
		database.close();
		store.getActionBar().getCustomView().findViewById(R.id.vBtnBack).performClick();
		assertTrue(store.isFinishing());
		Intent result = shadowOf(store).getResultIntent();
		assertEquals("mystore", result.getStringExtra("activity"));
		shadowOf(shelf).receiveResult(opened, Activity.RESULT_OK, result);
		// The progress bar shows at once, and the list returns once the reload is done.
		assertEquals(View.VISIBLE, shelf.vMainProgressbar.getVisibility());
		waitFor("the shelf to reload", () -> shelf.vMainListView.getVisibility() == View.VISIBLE);
		assertEquals(2, storedBooks());
	}

	@Test
	public void libraryLoadsTheUsersLibraryPageAndBackReturnsToTheShelf() {
		ShelfListView shelf = startAtShelf();
		MyLibrary library = launch(MyLibrary.class, openFromMenu(shelf, 1));
		WebView web = webOf(library);
		waitFor("the library page", () -> shadowOf(web).getLastLoadedUrl() != null);
		assertEquals(server.baseUrl() + "/store/tm/my_library", shadowOf(web).getLastLoadedUrl());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// The back key finishes with RESULT_OK and the same "mystore" result as the store's back
		// button.
		library.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(library.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(library).getResultCode());
		assertEquals("mystore", shadowOf(library).getResultIntent().getStringExtra("activity"));
	}

	@Test
	public void aRefusalShowsTheServersMessageAndLoadsNothing() {
		// Uid "77" is a user the server does not know; its refusal text "Unknown user" is shown as
		// a toast.
		storeUser("77", "stranger");
		startApp();
		MyLibrary library = launch(MyLibrary.class, new Intent(app, MyLibrary.class));
		assertEquals("Unknown user", nextToast());
		assertNull(shadowOf(webOf(library)).getLastLoadedUrl());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** Starts the app with the reader stored and returns the shelf once it shows its books. */
	private ShelfListView startAtShelf() {
		storeReader();
		ShelfListView shelf = launch(ShelfListView.class, startApp());
		waitFor("the shelf", () -> shelf.vMainListView.getVisibility() == View.VISIBLE);
		assertEquals(2, storedBooks());
		return shelf;
	}

	/** Clicks the shelf's Menu button, then a row of its menu; returns the screen it opens. */
	private static Intent openFromMenu(ShelfListView shelf, int row) {
		((ViewGroup) shelf.findViewById(R.id.vEdtSearch).getParent()).getChildAt(0).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(row);
		return nextStarted(shelf);
	}

	private static WebView webOf(Activity screen) {
		return (WebView) ((ViewGroup) screen.findViewById(R.id.web_container)).getChildAt(0);
	}

	private int storedBooks() {
		Database database = new Database(app).open();
		// The second element of the returned array holds the cursor, which is closed after
		// counting.
		Cursor books = (Cursor) database.onFetchBook("1", null)[1];
		int count = books.getCount();
		books.close();
		database.close();
		return count;
	}
}
