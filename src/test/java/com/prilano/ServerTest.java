package com.prilano;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prilano.configs.myConfig;
import com.prilano.database.Database;
import com.prilano.globalvars.MyApp;
import com.prilano.intro.SplashScreen;
import com.prilano.services.myService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import stubserver.StandInServer;

/**
 * Base of the tests: a fresh stand-in server per test with the app's settings pointed at it, a
 * fresh book folder, and helpers to wait for the app's worker threads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServerTest.ManagedDialogs.class)
public abstract class ServerTest {

	/**
	 * Android's own showDialog, dismissDialog and removeDialog. Robolectric's build a dialog with
	 * onCreateDialog(id) alone, never onCreateDialog(id, args), which the shelf and the reader
	 * override, and its removeDialog leaves the dialog showing.
	 */
	@Implements(Activity.class)
	public static class ManagedDialogs extends ShadowActivity {

		@ForType(Activity.class)
		interface Real {
			@Direct
			boolean showDialog(int id, Bundle args);

			@Direct
			void dismissDialog(int id);

			@Direct
			void removeDialog(int id);
		}

		@Implementation
		@Override
		protected boolean showDialog(int id, Bundle args) {
			return reflector(Real.class, realActivity).showDialog(id, args);
		}

		@Implementation
		@Override
		protected void dismissDialog(int id) {
			reflector(Real.class, realActivity).dismissDialog(id);
		}

		@Implementation
		@Override
		protected void removeDialog(int id) {
			reflector(Real.class, realActivity).removeDialog(id);
		}
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	protected StandInServer server;
	protected MyApp app;

	@Before
	public void startServer() throws Exception {
		server = StandInServer.start(0);
		server.pointAppAt();
		myConfig.internalStorage = folder.newFolder("books").getPath() + "/";
		app = (MyApp) RuntimeEnvironment.getApplication();
		app.URL_REGISTER = myConfig.urlStore + "/user/register"; // worked out before the pointing
	}

	/** Ends the app's background work within its own test, so none of it lands in the next. */
	@After
	public void stopServer() {
		for (Thread thread : appThreads()) {
			thread.interrupt(); // a waiting timer or watchdog acts now
		}
		waitFor("the app's threads to end", () -> appThreads().isEmpty());
		server.stop();
	}

	/** The threads, other than this one, that are running the app's code. */
	private static List<Thread> appThreads() {
		List<Thread> threads = new ArrayList<Thread>();
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement frame : thread.getValue()) {
				String name = frame.getClassName();
				if (thread.getKey() != Thread.currentThread()
						&& (name.startsWith("com.prilano.") || name.startsWith("com.example.zoompage2."))) {
					threads.add(thread.getKey());
					break;
				}
			}
		}
		return threads;
	}

	/** Runs the main looper until the condition holds, failing after thirty seconds. */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits for the next activity an activity starts and returns its intent. */
	public static Intent nextStarted(Activity from) {
		Intent[] started = new Intent[1];
		waitFor("an activity to start", () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
		return started[0];
	}

	/** Waits for a toast and returns its text. */
	public static String nextToast() {
		waitFor("a toast", () -> ShadowToast.getLatestToast() != null);
		String text = ShadowToast.getTextOfLatestToast();
		ShadowToast.reset();
		return text;
	}

	/** Starts the screen of an intent through its whole start-up. */
	public static <T extends Activity> T launch(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent);
		return controller.setup().get();
	}

	/** Stores a signed-in user as the app keeps one (uid, name). */
	public void storeUser(String uid, String name) {
		Database database = new Database(app).open();
		database.onInsertUser(uid, "s" + uid, "", "", "", name + "@example.com", "1", "", "", "", "", "", "", "",
				name, "", "");
		database.close();
	}

	/** Stores the server's seeded user "reader" (uid "1") as the signed-in user. */
	public void storeReader() {
		storeUser("1", StandInServer.USER_NAME);
	}

	/** Runs the app's start (the splash screen loads the server addresses) and returns what it opens. */
	public static Intent startApp() {
		return nextStarted(Robolectric.setupActivity(SplashScreen.class));
	}

	/** Stores the seeded user as signed in, starts the app and returns the screen it opens. */
	public Intent startSignedIn() {
		storeReader();
		return startApp();
	}

	public File bookFolder(String code) {
		return new File(app.getPathFileBMO(), code);
	}

	/** Gives the app the server's addresses, as the splash screen does from the web config. */
	public void useServerConfig() {
		app.URL_DRM = server.baseUrl() + "/drm/";
		app.URL_MOBLILE_STORE = server.baseUrl() + "/store";
		app.URL_MOBLILE_MYLIBRARY = server.baseUrl() + "/library";
		app.URL_DOWNLOAD_BOOK = server.baseUrl() + "/download/book";
		app.URL_ATTACH_FILE = server.baseUrl() + "/download/attach";
	}

	/** Logs the seeded user in as the Login screen does, storing it; returns its session id. */
	public String storeSeededUser() {
		useServerConfig();
		new myService(app).onUserLogin(StandInServer.USER_NAME, StandInServer.USER_PASS);
		return app.getUserAndDDcode().get(3);
	}

	/** The first shown view of a tree that matches, or null. */
	public static View find(View view, Predicate<View> which) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (which.test(view)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), which);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public static Predicate<View> withText(String text) {
		return v -> v instanceof TextView && text.contentEquals(((TextView) v).getText());
	}

	/** The shown view of a tree whose text is the given one, or null. */
	public static View viewWithText(View view, String text) {
		return find(view, withText(text));
	}

	/** Every text a view tree shows, one per line. */
	public static String texts(View view) {
		StringBuilder out = new StringBuilder();
		if (view.getVisibility() == View.VISIBLE) {
			if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
				out.append(((TextView) view).getText()).append('\n');
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					out.append(texts(((ViewGroup) view).getChildAt(i)));
				}
			}
		}
		return out.toString();
	}
}
