/*
 * Tests the Register screen. The birth-date field is filled from a date picker, and a valid form
 * leaves an active account on the server, logs in and opens the shelf. Bad or mismatched input and
 * a taken name are each refused with a toast, leaving no account. Messages from the page's script
 * bridge appear as toasts.
 */
package com.prilano.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import com.ilovelibrary.v3.patch1.ebooksignal.R;
import com.prilano.ServerTest;
import com.prilano.shelf.ShelfListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The Register screen's form: register, activate and log in over SOAP. */
public class RegisterTest extends ServerTest {

	@Test
	public void formRegistersActivatesLogsInAndOpensTheShelf() {
		Register register = launch(Register.class, new Intent());
		EditText birthDate = (EditText) register.findViewById(R.id.birthDateDayPicker);
		birthDate.performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months start at zero, so month 2 is March, and the field shows "05/03/1990"
		// as day, month, year.
		picker.updateDate(1990, 2, 5);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The date is written into the field through the looper, so the wait is for the field to
		// be non-empty.
		waitFor("the picked date", () -> birthDate.length() > 0);
		assertEquals("05/03/1990", birthDate.getText().toString());

		fill(register, "newreader", "pw", "pw", "new@example.com");
		Intent next = nextStarted(register);
		assertEquals(ShelfListView.class.getName(), next.getComponent().getClassName());
		// The shelf is opened with the "activity" extra set to "login".
		assertEquals("login", next.getStringExtra("activity"));
		assertTrue(server.isActive("new@example.com"));
		// Index 0 of the stored user holds the user name given in the form.
		assertEquals("newreader", app.getUserAndDDcode().get(0));
	}

	@Test
	public void formRefusesABadEmailAMismatchAndATakenName() {
		Register register = launch(Register.class, new Intent());
		// An address with no dot after the @ is refused before anything reaches the server.
		fill(register, "newreader", "pw", "pw", "new@example");
		assertEquals("Wrong Email Address!", nextToast());
		fill(register, "newreader", "pw", "px", "new@example.com");
		assertEquals("Password && ConfirmPassword not match!", nextToast());
		// "pw" against "PW" shows the password match is case-sensitive.
		fill(register, "newreader", "pw", "PW", "new@example.com");
		assertEquals("Password && ConfirmPassword not match!", nextToast());
		fill(register, "reader", "pw", "pw", "new@example.com");
		assertEquals("The name reader is already taken.", nextToast());
		// None of the refused forms left an account on the server.
		assertFalse(server.hasUser("newreader"));
	}

	@Test
	public void thePageMessageShowsAsAToast() throws InterruptedException {
		Register register = launch(Register.class, new Intent());
		WebView page = (WebView) find(register.getWindow().getDecorView(), v -> v instanceof WebView);
		// Takes the object registered on the page under "AndroidFunction", the bridge page scripts
		// call.
		Register.JavaScriptInterface bridge = (Register.JavaScriptInterface) shadowOf(page)
				.getJavascriptInterface("AndroidFunction");
		// Calls the bridge from a separate thread, as a page script's call would arrive, and joins
		// it so the call is done before nextToast idles the main looper to show the toast.
		Thread script = new Thread(() -> bridge.showToast("Check your mail."));
		script.start();
		script.join();
		assertEquals("Check your mail.", nextToast());
	}

	/** Fills the form and presses Submit. */
	private static void fill(Register register, String user, String password, String confirm, String mail) {
		((EditText) register.findViewById(R.id.edtUserName)).setText(user);
		((EditText) register.findViewById(R.id.edtPassword)).setText(password);
		((EditText) register.findViewById(R.id.edtConfirmPassword)).setText(confirm);
		((EditText) register.findViewById(R.id.edtEmail)).setText(mail);
		// The Submit button is found by its shown text.
		viewWithText(register.getWindow().getDecorView(), "Submit").performClick();
	}
}
