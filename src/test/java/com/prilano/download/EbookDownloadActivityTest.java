package com.prilano.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.ilovelibrary.v3.patch1.ebooksignal.R;
import com.prilano.ServerTest;

import org.junit.Test;

public class EbookDownloadActivityTest extends ServerTest {

	@Test
	public void listsTheUsersBooksFromTheServer() {
		storeReader();
		// Run only so the splash screen loads the server's addresses into the app; the intent it
		// returns is not used.
		startApp();
		EbookDownloadActivity screen = launch(EbookDownloadActivity.class, new Intent(app, EbookDownloadActivity.class));
		ListView books = (ListView) screen.findViewById(R.id.vListEbook);
		// The list fills after start-up, so rows are awaited before their texts are read.
		waitFor("the books", () -> books.getChildCount() > 0);
		assertEquals("The First Book\nSecond Book\n", texts(books));
		assertEquals("", texts(screen.findViewById(R.id.vTextMessage)));
	}

	@Test
	public void showsTheServersMessageForAUserItDoesNotKnow() {
		storeUser("77", "stranger");
		startApp();
		EbookDownloadActivity screen = launch(EbookDownloadActivity.class, new Intent(app, EbookDownloadActivity.class));
		TextView message = (TextView) screen.findViewById(R.id.vTextMessage);
		waitFor("the message", () -> message.getText().length() > 0);
		assertEquals("Unknown user", message.getText().toString());
		assertNull(((ListView) screen.findViewById(R.id.vListEbook)).getAdapter());
	}
}
