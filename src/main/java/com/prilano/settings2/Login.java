/*
 * Both buttons go through onLogin, which validates the fields and starts one of two threads. Each
 * thread reports a message whose "status" and "message" data vHandlerLogin reads. The loading
 * dialog is built by onCreateDialog under DIALOG_LOADING and dismissed by the handler; on success
 * the shelf replaces this screen.
 */
package com.prilano.settings2;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.ilovelibrary.v3.patch1.ebooksignal.R;
import com.prilano.shelf.ShelfListView;
import com.prilano.thread.LoginFacebookThread;
import com.prilano.thread.LoginThread;

/**
 * The login screen: an email and a password, logged in through LoginThread or
 * LoginFacebookThread; on success it opens the shelf.
 */
public class Login extends Activity {

	private final int DIALOG_LOADING = 0;

	private EditText vEdtEmail;
	private EditText vEdtPassword;

	/** Both logins report the same way, so both fields hold this one handler. */
	public Handler vHandlerLogin = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Dismissed first on both outcomes, so after a failure the form can be used again.
			dismissDialog(DIALOG_LOADING);
			Bundle bundle = msg.getData();
			if (bundle.getBoolean("status")) {
				startActivity(new Intent(Login.this, ShelfListView.class));
				// Finished so that Back from the shelf does not return to the login form.
				finish();
			} else {
				Toast.makeText(Login.this, bundle.getString("message"), Toast.LENGTH_LONG).show();
			}
		}
	};
	/**
	 * Field initializers run in textual order, so vHandlerLogin is already set here; declared
	 * above it, this field would be null.
	 */
	public Handler vHandlerLoginFacebook = vHandlerLogin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		vEdtEmail = (EditText) findViewById(R.id.edtEmail);
		vEdtPassword = (EditText) findViewById(R.id.edtPassword);

		findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onLogin(false);
			}
		});
		findViewById(R.id.btnLoginFacebook).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onLogin(true);
			}
		});
	}

	/** Checks the two fields as the shelf's login dialog does, then starts the chosen login. */
	private void onLogin(boolean facebook) {
		String email = vEdtEmail.getText().toString();
		String password = vEdtPassword.getText().toString();
		// The both-empty case is checked first, since the next branch would otherwise report only
		// the email; with email "" and password "x" the second branch shows "Email Empty !".
		if (email.length() == 0 && password.length() == 0) {
			Toast.makeText(getApplicationContext(), "Email and Password Empty !", Toast.LENGTH_LONG).show();
		} else if (email.length() == 0) {
			Toast.makeText(getApplicationContext(), "Email Empty !", Toast.LENGTH_LONG).show();
		} else if (password.length() == 0) {
			Toast.makeText(getApplicationContext(), "Password Empty !", Toast.LENGTH_LONG).show();
		} else if (facebook) {
			new LoginFacebookThread(this, email, password).start();
		} else {
			new LoginThread(this, email, password).start();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_LOADING:
			ProgressDialog progDialog = new ProgressDialog(this);
			progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progDialog.setMessage("Loading...");
			progDialog.setCancelable(false);
			return progDialog;
		}
		// Any other id gets no dialog.
		return null;
	}
}
