/*
 * Tests the jobs of the shelf's Account menu, each run by tapping the Account button and then a
 * menu row. With no stored user, the shelf makes an anonymous account with its own session and one
 * book. From there, the register and forgot-password dialogs check their fields locally before
 * showing the server's answer as a toast. Logging in replaces the anonymous account, ending its
 * session, and the shelf lists the new account's books. Logging out of a stored user ends the
 * session, clears the user and opens Login.
 */
package com.prilano.shelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.ilovelibrary.v3.patch1.ebooksignal.R;
import com.prilano.ServerTest;
import com.prilano.settings2.Login;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StandInServer;

/** The account jobs of the shelf's Account menu: register, forgot password, log in, log out. */
public class ShelfAccountsTest extends ServerTest {

	@Test
	public void registerFromTheAnonymousMenuMakesTheAccountAndOpensTheLoginDialog() {
		ShelfListView shelf = openShelf();
		// register returns the toast that follows pressing the dialog's Register button.
		assertEquals("Register Success !", register(shelf, "newreader", "new@example.com", "pw", "pw"));
		assertTrue(server.hasUser("newreader"));
		// After a successful register, the latest dialog is the shelf's Login dialog, still
		// showing.
		AlertDialog login = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(login.isShowing());
		assertEquals("Login", shadowOf(login).getTitle().toString());
	}

	@Test
	public void registerDialogChecksItsFieldsAndShowsTheServerRefusal() {
		ShelfListView shelf = openShelf();
		// With only the user name filled, the three empty fields give one combined message.
		assertEquals("Email and Password and Repeat Password Empty !", register(shelf, "newreader", "", "", ""));
		assertEquals("User Login Empty !", register(shelf, "", "new@example.com", "pw", "pw"));
		assertEquals("Email Empty !", register(shelf, "newreader", "", "pw", "pw"));
		assertEquals("Password Empty !", register(shelf, "newreader", "new@example.com", "", "pw"));
		assertEquals("Repeat Password Empty !", register(shelf, "newreader", "new@example.com", "pw", ""));
		assertEquals("Password and Repeat Password not Match !", register(shelf, "newreader", "new@example.com", "pw", "px"));
		// Passes the local checks, so the refusal comes from the server, which already has
		// "reader".
		assertEquals("The name reader is already taken.", register(shelf, "reader", "new@example.com", "pw", "pw"));
		assertFalse(server.hasUser("newreader"));
	}

	@Test
	public void forgotPasswordIsAcceptedForAKnownEmail() {
		ShelfListView shelf = openShelf();
		assertEquals("Password reset mail sent, please check your email.", forgotPassword(shelf, StandInServer.USER_MAIL));
	}

	@Test
	public void forgotPasswordShowsTheRefusalOfAnUnknownEmailAndAnEmptyField() {
		ShelfListView shelf = openShelf();
		// The refusal carries more text around the address, so only its containing the address is
		// checked.
		assertTrue(forgotPassword(shelf, "nobody@example.com").contains("nobody@example.com is not recognized"));
		assertEquals("User Login or Email Empty !", forgotPassword(shelf, ""));
	}

	@Test
	public void logoutFromTheUserMenuEndsTheSessionAndOpensLogin() {
		String session = storeSeededUser();
		ShelfListView shelf = launchShelf();
		// Logout opens no dialog of its own; the result is seen through the started Login screen.
		account(shelf, "Logout");
		assertEquals(Login.class.getName(), nextStarted(shelf).getComponent().getClassName());
		assertTrue(shelf.isFinishing());
		assertFalse(server.hasSession(session));
		// The stored user is cleared, so getUserAndDDcode returns null.
		assertNull(app.getUserAndDDcode());
	}

	@Test
	public void loginFromTheAnonymousMenuReplacesTheAccountAndListsItsBooks() {
		ShelfListView shelf = openShelf();
		// Index 3 holds the anonymous account's session, checked later to have ended.
		String anonymousSession = app.getUserAndDDcode().get(3);
		// The anonymous account holds only B001.
		assertEquals(Arrays.asList("B001"), booksShown(shelf));
		login(shelf, StandInServer.USER_MAIL, StandInServer.USER_PASS);
		// The list reloads after the login, so it is polled until it shows both of the account's
		// books.
		waitFor("the account's books", () -> booksShown(shelf).equals(Arrays.asList("B001", "B002")));
		assertFalse(server.hasSession(anonymousSession));
		// After a login from the shelf, index 0 holds the email address typed into the dialog.
		assertEquals(StandInServer.USER_MAIL, app.getUserAndDDcode().get(0));
	}

	@Test
	public void loginDialogShowsTheRefusalOfAWrongPassword() {
		ShelfListView shelf = openShelf();
		login(shelf, StandInServer.USER_MAIL, "wrong");
		assertEquals("Wrong username or password.", nextToast());
		// A refused login leaves the anonymous account and its single book in place.
		assertEquals(Arrays.asList("B001"), booksShown(shelf));
	}

	/** Starts the shelf and waits for its first load. */
	private ShelfListView launchShelf() {
		ShelfListView shelf = launch(ShelfListView.class, new Intent());
		// vMainListView becoming visible marks the end of the shelf's first load.
		waitFor("the shelf to load", () -> shelf.vMainListView.getVisibility() == View.VISIBLE);
		return shelf;
	}

	/** Starts the shelf with no stored user, so it makes an anonymous account. */
	private ShelfListView openShelf() {
		// The shelf is started without the splash screen, so the server's addresses are given to
		// the app here.
		useServerConfig();
		ShelfListView shelf = launchShelf();
		// An anonymous account's index 0 ends with "@anon-user".
		assertTrue(app.getUserAndDDcode().get(0).endsWith("@anon-user"));
		return shelf;
	}

	/** Clicks the Account button, then the menu row with the given text; the dialog shown next. */
	private static AlertDialog account(ShelfListView shelf, String row) {
		// The Account button is found by its text; its menu is the latest dialog's list.
		viewWithText(shelf.getWindow().getDecorView(), "Account").performClick();
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// The menu rows may not be built yet, so the row's text is awaited first.
		waitFor("the menu row " + row, () -> viewWithText(menu, row) != null);
		viewWithText(menu, row).performClick();
		// For a row that opens no dialog of its own, this is whatever dialog was latest.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void type(AlertDialog dialog, int id, String text) {
		((EditText) dialog.findViewById(id)).setText(text);
	}

	/** Fills the register dialog and presses Register; the toast that follows. */
	private static String register(ShelfListView shelf, String user, String mail, String password, String repeat) {
		AlertDialog dialog = account(shelf, "Register");
		type(dialog, R.id.edtUserLogin, user);
		type(dialog, R.id.edtEmail, mail);
		type(dialog, R.id.edtPassword, password);
		type(dialog, R.id.edtRepeatPassword, repeat);
		// The positive button submits the dialog's fields; the result shows as a toast.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return nextToast();
	}

	private static String forgotPassword(ShelfListView shelf, String mail) {
		AlertDialog dialog = account(shelf, "Forgot Password");
		type(dialog, R.id.edtEmail, mail);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return nextToast();
	}

	private static void login(ShelfListView shelf, String mail, String password) {
		AlertDialog dialog = account(shelf, "Login");
		type(dialog, R.id.edtEmail, mail);
		type(dialog, R.id.edtPassword, password);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** The codes of the books the shelf's rows show. */
	private static List<String> booksShown(ShelfListView shelf) {
		ListView list = (ListView) shelf.findViewById(R.id.vListView);
		List<String> codes = new ArrayList<String>();
		// The adapter is re-read on each pass, so a null adapter ends the loop and gives an empty
		// list.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			// Each row is built fresh from the adapter, with no view to reuse.
			collectBooks(list.getAdapter().getView(i, null, list), codes);
		}
		return codes;
	}

	/**
	 * Walks the row depth first, adding the items_book_code tag of each visible view that carries
	 * one and skipping hidden branches whole.
	 */
	private static void collectBooks(View view, List<String> codes) {
		// getView gives null for a row it fails to read, as while the login replaces the stored account
		if (view == null || view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view.getTag(R.string.items_book_code) != null) {
			codes.add((String) view.getTag(R.string.items_book_code));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectBooks(((ViewGroup) view).getChildAt(i), codes);
			}
		}
	}
}
