/*
 * Tests what a tap on a shelf book does. A book with no folder is downloaded under a progress
 * dialog, unpacked and opened in the reader; a downloaded book or a search pick opens at once;
 * without a network, or when the download fails, nothing opens. Each test reaches the shelf
 * through startSignedIn() and finds a cover by its book-code tag, polling because the list fills
 * asynchronously. The last test calls the service's book-structure fetch directly.
 */
package com.prilano.shelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.example.zoompage2.MainActivity;
import com.example.zoompage2.pageitem.NoteItem;
import com.ilovelibrary.v3.patch1.ebooksignal.R;
import com.prilano.ServerTest;
import com.prilano.globalvars.MyApp;
import com.prilano.services.myService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.function.Predicate;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ShelfOpenBookTest extends ServerTest {

	@Test
	public void tappingANewBookDownloadsUnpacksAndOpensTheReaderOnPageOne() {
		ShelfListView shelf = openShelf();
		cover(shelf, "B001").performClick();
		// The progress dialog shows as soon as the tap starts the download.
		assertTrue(shelf.mProgressDialog.isShowing());

		Intent intent = nextStarted(shelf);
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("B001", intent.getStringExtra("book_code"));
		// By the time the reader's intent is taken, progress has reached 100, the dialog is
		// closed, the archive is unpacked into the book folder and its .bmo.download file is gone.
		assertEquals(100, shelf.mProgressDialog.getProgress());
		assertFalse(shelf.mProgressDialog.isShowing());
		assertTrue(new File(bookFolder("B001"), "pages.xml").exists());
		assertFalse(new File(app.getPathFileBMO(), "B001.bmo.download").exists());
		assertEquals(4, app.pageList.size());
		// Every page's address carries the book, the page archive and the user; B001 has four
		// pages.
		assertTrue(app.pageList.get(3).urlFdata.contains("pBook=B001&pBookPage=page4.zip&pUser=reader"));
		// Index 1 of app.notes holds page 1's notes, here an automatic voice note with its
		// position and file.
		NoteItem voice = app.notes.get(1).get(0);
		assertEquals("voice_auto 120 200 intro.mp4", voice.type + " " + (int) voice.x + " " + (int) voice.y + " " + voice.message);

		MainActivity reader = launch(MainActivity.class, intent);
		waitFor("the reader's pages", () -> reader.loadInit);
		// Launched with that intent, the reader starts at display index 0 once its pages are in.
		assertEquals(0, MainActivity.panel.getCurrentDisplayIndex());
	}

	@Test
	public void cancellingTheDownloadStopsItAndLeavesNoFile() {
		ShelfListView shelf = openShelf();
		// The returned latch keeps the server from sending the rest of each archive until it
		// counts down.
		CountDownLatch held = server.holdArchives();
		cover(shelf, "B001").performClick();
		File partial = new File(app.getPathFileBMO(), "B001.bmo.download");
		// At 40 percent the partial file already exists, so the cancel below lands mid-download.
		waitFor("half the archive", () -> shelf.mProgressDialog.getProgress() >= 40);
		assertTrue(partial.exists());

		// The cancel reaches the task while the rest of the archive is still held back.
		shelf.mProgressDialog.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		// Once the rest is released, the download must stop, close the dialog, and leave neither
		// the partial file nor the book folder.
		held.countDown();
		waitFor("the download to stop", () -> !shelf.mProgressDialog.isShowing() && !partial.exists());
		assertFalse(bookFolder("B001").exists());
		assertNull(shadowOf(shelf).getNextStartedActivity());
	}

	@Test
	public void tappingADownloadedBookOrASearchPickOpensIt() throws Exception {
		ShelfListView shelf = openShelf();
		// Copying B002's files into its folder makes the shelf treat it as downloaded.
		bookFolder("B002").mkdirs();
		for (File f : new File("stubs/books/B002").listFiles()) {
			Files.copy(f.toPath(), new File(bookFolder("B002"), f.getName()).toPath());
		}
		// A voice note of the book read before, on page 1.
		app.notes.add(new ArrayList<NoteItem>());
		app.notes.add(new ArrayList<NoteItem>(Arrays.asList(new NoteItem(1, 120, 200, "voice_auto", "intro.mp4"))));

		cover(shelf, "B002").performClick();
		assertReaderOpens(shelf, "B002");
		assertEquals(3, app.pageList.size());
		// Opening B002 replaces the pages with its three and clears the notes left from the
		// earlier book.
		assertTrue(app.getNotes().get(1).isEmpty());

		((EditText) shelf.findViewById(R.id.vEdtSearch)).setText("second");
		// A search pick goes through the same opening path and ends in the reader with the same
		// code.
		find(shelf.getWindow().getDecorView(), withText("Search")).performClick();
		Intent search = nextStarted(shelf);
		MyShelfSearch searchScreen = launch(MyShelfSearch.class, search);
		View row = waitForView(searchScreen.getWindow().getDecorView(), withText("Second Book"));
		row.performClick();
		shadowOf(shelf).receiveResult(search, Activity.RESULT_OK, shadowOf(searchScreen).getResultIntent());
		assertReaderOpens(shelf, "B002");
	}

	@Test
	public void offlineTappingANewBookShowsTheNoConnectionDialog() {
		ShelfListView shelf = openShelf();
		View cover = cover(shelf, "B001");
		ConnectivityManager connectivity = (ConnectivityManager) shelf.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the tap shows the alert instead, and no progress dialog is ever
		// created.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		cover.performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Please Check Internet Connection.", shadowOf(dialog).getMessage().toString());
		assertNull(shelf.mProgressDialog);
	}

	@Test
	public void aFailedDownloadToastsAndOpensNothing() {
		ShelfListView shelf = openShelf();
		View cover = cover(shelf, "B001");
		// Stopped after the shelf has loaded, the server refuses only the download, which must
		// toast the ConnectException, close the dialog and leave no partial file.
		server.stop();
		cover.performClick();
		assertTrue(nextToast().contains("ConnectException"));
		assertFalse(shelf.mProgressDialog.isShowing());
		assertFalse(new File(app.getPathFileBMO(), "B001.bmo.download").exists());
		assertNull(shadowOf(shelf).getNextStartedActivity());
	}

	@Test
	public void theBookStructureComesFromTheBookAddress() throws Exception {
		startSignedIn();
		File folder = bookFolder("B002");
		// Element 0 of the result tells success; on success the named file is written into the
		// folder, byte for byte as the server holds it.
		Object[] got = new myService(app).onGetBookStructure("reader", "B002", folder.getPath(), "pages.xml");
		assertEquals(true, got[0]);
		assertEquals(new String(Files.readAllBytes(new File("stubs/books/B002/pages.xml").toPath())),
				new String(Files.readAllBytes(new File(folder, "pages.xml").toPath())));
		// For an unknown code the result is false, the message names the code, and no file is
		// written.
		got = new myService(app).onGetBookStructure("reader", "B404", bookFolder("B404").getPath(), "pages.xml");
		assertEquals(false, got[0]);
		assertTrue(String.valueOf(got[1]).contains("B404"));
		assertFalse(new File(bookFolder("B404"), "pages.xml").exists());
	}

	private static void assertReaderOpens(ShelfListView shelf, String code) {
		Intent intent = nextStarted(shelf);
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(code, intent.getStringExtra("book_code"));
		// The app's current book must also be set to the opened code.
		assertEquals(code, ((MyApp) shelf.getApplication()).book.bookCode);
	}

	/** The seeded user's shelf, through the app's start. */
	private ShelfListView openShelf() {
		return launch(ShelfListView.class, startSignedIn());
	}

	/** The cover of a book on the shelf, once the shelf shows it. */
	private View cover(ShelfListView shelf, String code) {
		// Matching by the tag rather than by position finds the book whichever row or slot it
		// lands in.
		return waitForView(shelf.findViewById(R.id.vListView), v -> code.equals(v.getTag(R.string.items_book_code)));
	}

	private static View waitForView(View root, Predicate<View> which) {
		// A one-element array lets the lambda keep the view it found, since a lambda can only read
		// effectively final locals.
		View[] found = new View[1];
		waitFor("a view", () -> (found[0] = find(root, which)) != null);
		return found[0];
	}
}
