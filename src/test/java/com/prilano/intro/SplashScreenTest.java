package com.prilano.intro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;

import com.prilano.ServerTest;
import com.prilano.database.Database;
import com.prilano.settings2.Login;
import com.prilano.shelf.ShelfListView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SplashScreenTest extends ServerTest {

	@Test
	public void firstStartFetchesTheConfigAndOpensLogin() {
		SplashScreen splash = Robolectric.setupActivity(SplashScreen.class);
		Intent next = nextStarted(splash);
		assertEquals(Login.class.getName(), next.getComponent().getClassName());
		assertEquals(server.baseUrl() + "/drm/", app.URL_DRM);
		Database database = new Database(app).open();
		// onFetchConfig returns an array whose index 1 holds the Cursor; its column is read
		// without moving the cursor first.
		Cursor config = (Cursor) database.onFetchConfig()[1];
		assertEquals(server.baseUrl() + "/download/attach", config.getString(config.getColumnIndex("_url_attach_file")));
		database.close();
	}

	@Test
	public void storedUserAndConfigOpenTheShelf() {
		Database database = new Database(app).open();
		// These addresses differ from the server's, so URL_DRM shows the stored config was used
		// rather than a fetched one.
		database.onInsertConfig("1", "http://stored/drm/", "http://stored/library", "http://stored/store",
				"http://stored/book", "http://stored/attach");
		// The same shape of user row that storeUser writes for uid "1".
		database.onInsertUser("1", "s1", "", "", "", "reader@example.com", "1", "", "", "", "", "", "", "", "reader", "", "");
		database.close();
		SplashScreen splash = Robolectric.setupActivity(SplashScreen.class);
		Intent next = nextStarted(splash);
		assertEquals(ShelfListView.class.getName(), next.getComponent().getClassName());
		assertEquals("http://stored/drm/", app.URL_DRM);
		assertTrue(splash.isFinishing());
	}
}
