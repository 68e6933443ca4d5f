/*
 * Tests the screen that downloads a book before the reader opens. In the success case, the server
 * holds the archive partway, so the progress bar can be seen visible at 40 or more before it is
 * released. Afterwards the test checks that the reader starts with the same book code, the
 * pre-reader finishes, four pages and the book are loaded, and earlier notes are emptied. In the
 * failure case, a toast names the failed download and nothing starts.
 */
package com.prilano.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

import com.example.zoompage2.MainActivity;
import com.example.zoompage2.pageitem.NoteItem;
import com.ilovelibrary.v3.patch1.ebooksignal.R;
import com.prilano.ServerTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class PreReaderTest extends ServerTest {

	@Test
	public void downloadsWithItsBarUnpacksAndOpensTheReader() {
		startSignedIn();
		// Seeds a note so the later emptiness check shows the book load cleared the notes.
		app.getNotes().add(new ArrayList<NoteItem>(Arrays.asList(new NoteItem(1, 40, 40, "text", "read before"))));
		// The server stalls archive responses until this latch counts down, keeping the download
		// mid-way while the bar is checked.
		CountDownLatch held = server.holdArchives();
		PreReader preReader = open("B001");
		ProgressBar bar = (ProgressBar) preReader.findViewById(R.id.vProgressBar);
		waitFor("half the archive", () -> bar.getProgress() >= 40);
		assertEquals(View.VISIBLE, bar.getVisibility());
		// Releases the archive so the download can finish and the reader start.
		held.countDown();

		Intent intent = nextStarted(preReader);
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("B001", intent.getStringExtra("book_code"));
		assertTrue(preReader.isFinishing());
		assertEquals(4, app.pageList.size());
		assertEquals("B001", app.book.bookCode);
		assertTrue(app.getNotes().get(1).isEmpty());
	}

	@Test
	public void aFailedDownloadReportsItsMessage() {
		startSignedIn();
		// A code whose download the server fails, so the toast carries the download's name.
		PreReader preReader = open("B404");
		assertTrue(nextToast().contains("B404.bmo.download"));
		assertFalse(preReader.isFinishing());
		assertNull(shadowOf(preReader).getNextStartedActivity());
	}

	private PreReader open(String code) {
		// Passes the code as the "book_code" extra, the same key the started reader's intent is
		// checked for.
		return launch(PreReader.class, new Intent(app, PreReader.class).putExtra("book_code", code));
	}
}
