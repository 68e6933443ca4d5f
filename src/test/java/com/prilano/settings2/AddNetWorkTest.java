/*
 * Tests the form that adds or edits a library by name and URL. Saving asks the server whether the
 * URL is its DRM service. Only a verified URL is stored, after which the form finishes with
 * RESULT_OK and its progress dialog is closed. Each refusal shows its reason as a toast and stores
 * nothing. libraries reads the resulting rows straight from the app's database file.
 */
package com.prilano.settings2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import com.ilovelibrary.v3.patch1.ebooksignal.R;
import com.prilano.ServerTest;
import com.prilano.database.Database;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class AddNetWorkTest extends ServerTest {

	@Test
	public void addsALibraryWhoseURLTheServerVerifies() {
		AddNetWork form = launch(AddNetWork.class, new Intent(app, AddNetWork.class));
		save(form, "Town library", server.baseUrl() + "/drm/");
		assertEquals("Saved", nextToast());
		assertTrue(form.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		// The dialog shown while verifying is closed once the save finishes.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Town library " + server.baseUrl() + "/drm/\n", libraries());
	}

	@Test
	public void withAnIdEditsThatLibrary() {
		Database database = new Database(app).open();
		// onInsertLibrary returns an array whose index 1 holds the new row id as a Long.
		long id = (Long) database.onInsertLibrary("Old name", "http://old.example/drm/")[1];
		database.onInsertLibrary("Other", "http://other.example/drm/");
		database.close();
		// The id goes in as a string extra, which makes the form edit that row.
		Intent edit = new Intent(app, AddNetWork.class).putExtra("id", String.valueOf(id))
				.putExtra("name", "Old name").putExtra("url", "http://old.example/drm/");
		AddNetWork form = launch(AddNetWork.class, edit);
		// texts shows an EditText's content followed by a newline, proving the extras prefilled
		// both fields.
		assertEquals("Old name\n", texts(form.findViewById(R.id.vEditName)));
		assertEquals("http://old.example/drm/\n", texts(form.findViewById(R.id.vEditURL)));
		save(form, "New name", server.baseUrl() + "/drm/");
		assertEquals("Saved", nextToast());
		// Rows are ordered by _id, so the edited library staying first shows it was updated in
		// place rather than added.
		assertEquals("New name " + server.baseUrl() + "/drm/\nOther http://other.example/drm/\n", libraries());
	}

	@Test
	public void aURLThatIsNotTheDRMShowsWhyAndStoresNothing() {
		AddNetWork form = launch(AddNetWork.class, new Intent(app, AddNetWork.class));
		// An unknown service name under /drm/ is answered with the server's own message.
		save(form, "Shop", server.baseUrl() + "/drm/no_such_service");
		assertEquals("Unknown service no_such_service", nextToast());
		save(form, "Shop", server.baseUrl() + "/store");
		// The /store page is not a JSON object, so the parse error's message, which names
		// JSONObject, is shown.
		assertTrue(nextToast().contains("JSONObject"));
		// An empty name is refused before any request is made.
		save(form, "", server.baseUrl() + "/drm/");
		assertEquals("Please enter the name and the URL.", nextToast());
		assertFalse(form.isFinishing());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// None of the three attempts stored a library.
		assertEquals("", libraries());
	}

	private static void save(AddNetWork form, String name, String url) {
		((EditText) form.findViewById(R.id.vEditName)).setText(name);
		((EditText) form.findViewById(R.id.vEditURL)).setText(url);
		form.findViewById(R.id.vBtnSave).performClick();
	}

	/** The stored libraries, one "name url" a line. */
	private String libraries() {
		// Opens the database file read-only, apart from the app's Database class, so the rows are
		// read exactly as stored.
		SQLiteDatabase database = SQLiteDatabase.openDatabase(app.getDatabasePath("ebooksignal.db").getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		Cursor rows = database.rawQuery("SELECT _name, _url FROM library ORDER BY _id", null);
		StringBuilder out = new StringBuilder();
		// moveToNext starts before the first row, so an empty table gives "".
		while (rows.moveToNext()) {
			out.append(rows.getString(0)).append(' ').append(rows.getString(1)).append('\n');
		}
		rows.close();
		database.close();
		return out.toString();
	}
}
