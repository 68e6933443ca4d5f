/*
 * Tests the account entries of the Settings list, each reached by clicking the row with that
 * title. Confirming Logout ends the session on the server, finishes the screen with RESULT_OK and
 * returns "logout" in the "activity" extra. The Register and Login rows start their screens, and a
 * Shelf display choice is saved in the default preferences.
 */
package com.prilano.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.prilano.ServerTest;
import com.prilano.settings2.Login;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The Settings screen's account entries: logout, Register and Login. */
public class SettingsTest extends ServerTest {

	@Test
	public void logoutConfirmationLogsOutOverSoapAndReturnsLogout() {
		// Logs the seeded user in through the app's service and keeps the session id it stored, so
		// the server can be checked afterwards.
		String session = storeSeededUser();
		Settings settings = launch(Settings.class, new Intent());
		click(settings, "Logout");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The logout completes through the looper, so finishing is awaited rather than checked at
		// once.
		waitFor("the settings to close", settings::isFinishing);
		assertFalse(server.hasSession(session));
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
		assertEquals("logout", shadowOf(settings).getResultIntent().getStringExtra("activity"));
	}

	@Test
	public void registerAndLoginEntriesOpenTheirScreens() {
		storeSeededUser();
		Settings settings = launch(Settings.class, new Intent());
		click(settings, "Register");
		assertEquals(Register.class.getName(), nextStarted(settings).getComponent().getClassName());
		click(settings, "Login");
		assertEquals(Login.class.getName(), nextStarted(settings).getComponent().getClassName());
	}

	@Test
	public void aShelfDisplayChoiceIsSaved() {
		storeSeededUser();
		Settings settings = launch(Settings.class, new Intent());
		click(settings, "Shelf display");
		AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
		// Item 2 is the third choice, which the wait expects to be saved as "Detail".
		shadowOf(choices).clickOnItem(2);
		choices.dismiss(); // the list posts this to its window, which Robolectric leaves waiting
		waitFor("the choice to be saved", () -> "Detail".equals(PreferenceManager
				.getDefaultSharedPreferences(app).getString(Settings.KEY_FILTER_LISTPREFERENCE, null)));
	}

	/** Clicks the entry of the settings list with the given title. */
	private static void click(Settings settings, String title) {
		// The rows may not be built yet, so the title is awaited first. The click goes through
		// performItemClick with the row's own position and id, reaching the list's item listener
		// the way a tap does.
		ListView list = settings.getListView();
		waitFor("the settings entry " + title, () -> viewWithText(list, title) != null);
		View entry = viewWithText(list, title);
		int position = list.getPositionForView(entry);
		list.performItemClick(entry, position, list.getItemIdAtPosition(position));
	}
}
