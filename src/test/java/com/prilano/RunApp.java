package com.prilano;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.example.zoompage2.MainActivity;
import com.ilovelibrary.v3.patch1.ebooksignal.R;
import com.prilano.database.Database;
import com.prilano.intro.SplashScreen;

import dalvik.system.CloseGuard;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubserver.StandInServer;

/**
 * Starts the app as its users do, under Robolectric: the stand-in server, the splash screen, the
 * Login screen with the seeded account, the shelf, and the reader on the first book, printing what
 * each screen shows. Run by itself: mvn -B -q test -Dtest=RunApp
 */
public class RunApp extends ServerTest {

	/**
	 * Prints the activity's simple class name, then every visible, non-empty text in its window,
	 * one per line, as texts collects them.
	 */
	private static void show(Activity screen) {
		System.out.println("== " + screen.getClass().getSimpleName());
		System.out.print(texts(screen.getWindow().getDecorView()));
	}

	/**
	 * Passes the started intent to the new activity, so extras such as the book code reach it, and
	 * runs it through setup. The always-true waitFor still idles the main looper once, so work
	 * posted during start-up runs before the screen is returned. A class name that cannot be
	 * loaded fails the test with an AssertionError.
	 */
	private static Activity next(Activity from) {
		Intent intent = nextStarted(from);
		try {
			Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent()
					.getClassName()).asSubclass(Activity.class), intent).setup().get();
			waitFor("the screen", () -> true);
			return screen;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void run() {
		// Turns off the platform's close-guard reporting for the rest of the run.
		CloseGuard.setEnabled(false);
		System.out.println("Stand-in server at " + server.baseUrl());
		// With nothing stored yet, the splash screen opens Login, which is the screen next
		// returns.
		Activity screen = Robolectric.setupActivity(SplashScreen.class);
		show(screen);

		screen = next(screen);
		show(screen);
		((EditText) screen.findViewById(R.id.edtEmail)).setText(StandInServer.USER_MAIL);
		((EditText) screen.findViewById(R.id.edtPassword)).setText(StandInServer.USER_PASS);
		System.out.println("(logging in as " + StandInServer.USER_MAIL + ")");
		// The click starts the login; the shelf's intent is taken later by next, which waits for
		// it.
		screen.findViewById(R.id.btnLogin).performClick();

		Activity shelf = next(screen);
		ListView list = (ListView) shelf.findViewById(R.id.vListView);
		// The list gets its adapter only after the shelf loads, so both visibility and a non-null
		// adapter are awaited before its texts are printed.
		waitFor("the shelf", () -> list.getVisibility() == View.VISIBLE && list.getAdapter() != null);
		show(shelf);
		System.out.println("books on the shelf: " + books());

		System.out.println("(tapping the first book)");
		// Measures the list and lays it out at a fixed 1080 by 1920 before one of its rows is
		// built by hand.
		list.measure(0, 0);
		list.layout(0, 0, 1080, 1920);
		// Builds row 0 fresh, with no view to reuse, and clicks its first image as a tap would.
		list.getAdapter().getView(0, null, list).findViewById(R.id.imageview_1).performClick();
		// peek leaves the intent queued, so next can still take it.
		waitFor("the book", () -> shadowOf(shelf).peekNextStartedActivity() != null);
		Activity reader = next(shelf);
		waitFor("the first page", () -> ((MainActivity) reader).loadInit && app.book != null);
		show(reader);
		// The panel's display index starts at zero, so index 0 prints as "page 1 of" the book's
		// size.
		System.out.println("reader: page " + (MainActivity.panel.getCurrentDisplayIndex() + 1)
				+ " of " + app.book.getSize());
	}

	/**
	 * Fetches the books of the uid at index 2 of getUserAndDDcode and takes the Cursor at index 1
	 * of the result. The loop starts from the cursor's current position without moving to the
	 * first row. The result is the _name values joined by ", ", or "" when there are none.
	 */
	private String books() {
		StringBuilder names = new StringBuilder();
		Database database = new Database(app).open();
		Cursor cursor = (Cursor) database.onFetchBook(app.getUserAndDDcode().get(2), null)[1];
		for (; !cursor.isAfterLast(); cursor.moveToNext()) {
			// The separator is added only once a name is already in the builder, so two books give
			// "A, B".
			names.append(names.length() > 0 ? ", " : "").append(cursor.getString(cursor.getColumnIndex("_name")));
		}
		database.close();
		return names.toString();
	}
}
