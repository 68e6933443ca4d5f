package com.prilano.settings2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.ilovelibrary.v3.patch1.ebooksignal.R;
import com.prilano.ServerTest;
import com.prilano.shelf.ShelfListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StandInServer;

public class LoginTest extends ServerTest {

	/**
	 * Set by open; each test clicks and reads this instance.
	 */
	private Login login;

	private void open(String email, String password) {
		// Login is started directly rather than from the splash screen, so the DRM address is set
		// here first.
		app.URL_DRM = server.baseUrl() + "/drm/";
		login = Robolectric.setupActivity(Login.class);
		((EditText) login.findViewById(R.id.edtEmail)).setText(email);
		((EditText) login.findViewById(R.id.edtPassword)).setText(password);
	}

	@Test
	public void loginStoresTheUserAndOpensTheShelf() {
		open(StandInServer.USER_MAIL, StandInServer.USER_PASS);
		login.findViewById(R.id.btnLogin).performClick();
		Intent next = nextStarted(login);
		assertEquals(ShelfListView.class.getName(), next.getComponent().getClassName());
		assertEquals(StandInServer.USER_NAME, app.getUserAndDDcode().get(0));
		// Index 2 holds the uid, "1" for the seeded user, and index 3 the session id the server
		// must still know.
		assertEquals("1", app.getUserAndDDcode().get(2));
		assertTrue(server.hasSession(app.getUserAndDDcode().get(3)));
	}

	@Test
	public void wrongPasswordShowsTheRefusalAndEmptyFieldsStartNothing() {
		open(StandInServer.USER_MAIL, "wrong");
		login.findViewById(R.id.btnLogin).performClick();
		assertTrue(nextToast().contains("Wrong username or password."));
		// After a refused login, getUserAndDDcode returns null because no user is stored.
		assertNull(app.getUserAndDDcode());

		// Clears the dialogs from the refused login, so the null check later covers only the
		// empty-field presses.
		ShadowDialog.reset();
		((EditText) login.findViewById(R.id.edtPassword)).setText("");
		login.findViewById(R.id.btnLogin).performClick();
		assertEquals("Password Empty !", nextToast());
		((EditText) login.findViewById(R.id.edtEmail)).setText("");
		// With both fields empty, the other button gives the combined message.
		login.findViewById(R.id.btnLoginFacebook).performClick();
		assertEquals("Email and Password Empty !", nextToast());
		// No progress dialog appeared, so the empty fields were refused before any request.
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void facebookLoginCreatesThenReusesTheAccount() {
		// The email serves as both fields for this path.
		open("fb-friend@example.com", "fb-friend@example.com");
		login.findViewById(R.id.btnLoginFacebook).performClick();
		assertEquals(ShelfListView.class.getName(), nextStarted(login).getComponent().getClassName());
		assertTrue(server.hasUser("fb-friend@example.com"));
		String uid = app.getUserAndDDcode().get(2);

		open("fb-friend@example.com", "fb-friend@example.com");
		login.findViewById(R.id.btnLoginFacebook).performClick();
		assertEquals(ShelfListView.class.getName(), nextStarted(login).getComponent().getClassName());
		// The same uid as the first login shows the existing account was reused, not created
		// again.
		assertEquals(uid, app.getUserAndDDcode().get(2));
	}
}
