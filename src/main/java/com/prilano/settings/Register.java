/*
 * Runs a registration screen that combines a native sign-up form with a WebView showing the page
 * at myApp.URL_REGISTER. The loading dialog opened in onCreate stays up until MyWebViewClient
 * reports the first finished page. onSubmit validates the form and hands the values to
 * RegisterThread. RegisterThread registers, activates and logs in the user off the UI thread, then
 * posts a status/message Bundle to mHandlerRegister. On success the handler opens ShelfListView,
 * and on failure it toasts the message. onBack clears the WebView's cache and databases before it
 * returns RESULT_OK to the caller.
 */
package com.prilano.settings;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.ilovelibrary.v3.patch1.ebooksignal.R;
import com.prilano.globalvars.MyApp;
import com.prilano.services.myService;
import com.prilano.shelf.ShelfListView;
import com.prilano.utils.DateDisplayPicker;
import com.prilano.utils.Logger;
import com.prilano.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Register extends Activity {
	// ---//declare widget---\\

	private EditText edtUserName, edtPassword, edtConfirmPassword;
	private EditText edtFirstname, edtLastname, edtEmail;
	private Spinner spinnerPrefix;
	private RadioGroup radioGroup;
	private DateDisplayPicker birthDateDayPicker;
	private WebView myWebView;
	private MyApp myApp;
	private LinearLayout mFrameLayout;

	// ---//Declare Variable---\\
	private String TAG = Register.class.getName();
	private final int DIALOG_NO_CONNECT_INTERNET = 99;
	/**
	 * These ids are keys for onCreateDialog. DIALOG_SHOWMESSAGE (0) stays up while RegisterThread
	 * runs, and mHandlerRegister dismisses it. DIALOG_LOADING (1) covers the first WebView page
	 * load.
	 */
	private final int DIALOG_SHOWMESSAGE = 0;
	public final int DIALOG_LOADING = 1;
	/**
	 * Whichever case of onCreateDialog runs overwrites this field, so it only refers to the most
	 * recently created dialog.
	 */
	private ProgressDialog progDialog;

	// ---//On Create Method---\\
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		onActionBar();
		// The application object must be a MyApp, because the cast fails otherwise. It supplies
		// URL_REGISTER for both onCreate and onViewWeb.
		myApp = (MyApp) getApplicationContext();
		getWindowManager().getDefaultDisplay();
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.my_register);
		edtUserName = (EditText) findViewById(R.id.edtUserName);
		edtPassword = (EditText) findViewById(R.id.edtPassword);
		edtConfirmPassword = (EditText) findViewById(R.id.edtConfirmPassword);
		edtFirstname = (EditText) findViewById(R.id.edtFirstname);
		edtLastname = (EditText) findViewById(R.id.edtLastname);
		edtEmail = (EditText) findViewById(R.id.edtEmail);
		spinnerPrefix = (Spinner) findViewById(R.id.spinnerPrefix);
		radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
		birthDateDayPicker = (DateDisplayPicker) findViewById(R.id.birthDateDayPicker);

		try {
			// === Set Screen Portrait===\\
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			// ===ShowDialog===\\
			showDialog(DIALOG_LOADING);
			// ===Set WebView===\\
			mFrameLayout = (LinearLayout) findViewById(R.id.web_container);
			// The WebView is created in code and placed inside the web_container layout rather
			// than being declared in my_register.
			myWebView = new WebView(getApplicationContext());
			mFrameLayout.addView(myWebView);
			// The AndroidFunction bridge is added only on API 17 and later, where pages can call
			// only the @JavascriptInterface methods; on older versions the page gets no bridge at
			// all.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				myWebView.addJavascriptInterface(new JavaScriptInterface(this),
						"AndroidFunction");
			}
			myWebView.getSettings().setJavaScriptEnabled(true);
			myWebView.setWebViewClient(new MyWebViewClient());
			myWebView.loadUrl(myApp.URL_REGISTER);
		} catch (Exception e) {
			// Any setup failure is only logged, and the activity stays open, so the loading dialog
			// shown above may never be dismissed.
			Logger.appendLog(this, e.toString());
		}
	}// ---//End onCreate---\\

	// ---/Create Custom ActionBar/---\\

	private void onActionBar() {
		android.app.ActionBar actionBar = getActionBar();
		actionBar.setTitle("Register");
		actionBar.setBackgroundDrawable(new ColorDrawable(Color
				.parseColor("#660066")));
		actionBar.setDisplayHomeAsUpEnabled(true);
		// setDisplayOptions(int) replaces every display flag, so only the custom header_register
		// view is shown and the title and home-as-up set above are cleared.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.header_register);
		actionBar.setIcon(new ColorDrawable(getResources().getColor(
				android.R.color.transparent)));

		LinearLayout mBtnBack = (LinearLayout) actionBar.getCustomView()
				.findViewById(R.id.vBtnBack);
		// The header's back button passes a non-null view, so onBack reports "register" as the
		// activity extra.
		mBtnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBack(v);
			}
		});

	}

	// ---/Create Custom ActionBar/---\\

	// ----Method Select Icon ActionBar---\\

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The home item goes through onBackPressed, not onBack, so the WebView cache is not
			// cleared on this path and no result extras are set here.
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// ----Method Select Icon ActionBar---\\

	@Override
	protected Dialog onCreateDialog(int id) {
		// Both dialogs are non-cancelable, so only an explicit dismissDialog closes them.
		switch (id) {
		case DIALOG_SHOWMESSAGE:
			progDialog = new ProgressDialog(this);
			progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progDialog.setMessage("Register.");
			progDialog.setCancelable(false);
			return progDialog;
		case DIALOG_LOADING:
			progDialog = new ProgressDialog(this);
			progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progDialog.setMessage("Loading...");
			progDialog.setCancelable(false);
			return progDialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * The constructor runs on the caller's thread and shows DIALOG_SHOWMESSAGE before start(), and
	 * run() performs the service calls in the background. The outcome always reaches
	 * mHandlerRegister as a Bundle holding "status" and "message".
	 */
	class RegisterThread extends Thread {
		private Register register;
		private myService service;
		private Bundle bundle;
		private String user, password, prefix, firstName, lastName, email,
				birthday, sex;

		public RegisterThread(Register pRegister, String pUser, String pPassword,
				String pPrefix, String pFirstName, String pLastName,
				String pEmail, String pBirthday, String pSex) {
			register = pRegister;
			user = pUser;
			password = pPassword;
			prefix = pPrefix;
			firstName = pFirstName;
			lastName = pLastName;
			email = pEmail;
			birthday = pBirthday;
			sex = pSex;
			bundle = new Bundle();
			service = new myService(pRegister);
			pRegister.showDialog(DIALOG_SHOWMESSAGE);
		}

		@Override
		public void run() {
			super.run();
			try {
				// Each service result is an Object[] with a Boolean success flag at [0] and a
				// failure message at [1]. The three steps run in order, and each runs only if the
				// previous one succeeded. For example, if registration succeeds but activation
				// fails, the status is false, the message is clsResultActive[1], and login is
				// never attempted.
				Object[] clsResultRegister = service.onRegisterUserOps(user,
						password, prefix, firstName, lastName, sex, birthday,
						email);

				if ((Boolean) clsResultRegister[0] == true) {
					Object[] clsResultActive = service.onActivateUser(user);
					if ((Boolean) clsResultActive[0] == true) {
						Object[] clsResultLogin = service.onUserLogin(user,
								password, Utils.getUUID(register));
						if ((Boolean) clsResultLogin[0] == true) {
							bundle.putBoolean("status", true);
							bundle.putString("message", "");
						} else {
							bundle.putBoolean("status", false);
							bundle.putString("message",
									(String) clsResultLogin[1]);
						}
					} else {
						bundle.putBoolean("status", false);
						bundle.putString("message",
								(String) clsResultActive[1]);
					}
				} else {
					bundle.putBoolean("status", false);
					bundle.putString("message", (String) clsResultRegister[1]);
				}

				Log.e(getName(), "");

			} catch (Exception e) {
				// Any exception, including a failed cast of a result element, becomes a failed
				// status with the exception text as the message, so the handler always receives a
				// message to show.
				Logger.appendLog(getApplicationContext(), TAG + " : "
						+ e.toString());
				bundle.putBoolean("status", false);
				bundle.putString("message", e.toString());
			}

			// The message goes through the Handler so that the dialog and activity changes below
			// run on the main thread, not on this worker thread.
			Message setData = register.mHandlerRegister.obtainMessage();
			setData.setData(bundle);
			register.mHandlerRegister.sendMessage(setData);
		}
	}

	/**
	 * The Handler is created while the activity is constructed on the main thread, so
	 * handleMessage runs on the main looper.
	 */
	public Handler mHandlerRegister = new Handler() {
		public void handleMessage(Message pMessage) {
			// The dialog is dismissed on both outcomes, matching the showDialog call in the
			// RegisterThread constructor.
			dismissDialog(DIALOG_SHOWMESSAGE);
			if (pMessage.getData().getBoolean("status")) {
				Bundle bundle = new Bundle();
				// ShelfListView receives "login" as its activity extra, and finish() removes this
				// screen, so Back from the shelf does not return here.
				bundle.putString("activity", "login");
				Intent intent = new Intent(Register.this, ShelfListView.class);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
			} else {
				Toast.makeText(getApplicationContext(),
						pMessage.getData().getString("message"),
						Toast.LENGTH_LONG).show();
			}

		}
	};

	/**
	 * The checks run in order, and the first one that fails shows a toast and stops. Only input
	 * that passes every check reaches the date conversion and RegisterThread.
	 */
	public void onSubmit(View pView) {
		String user = edtUserName.getText().toString();
		String password = edtPassword.getText().toString();
		String confirmPassword = edtConfirmPassword.getText().toString();
		String prefix = "";
		String firstName = edtFirstname.getText().toString();
		String lastName = edtLastname.getText().toString();
		String email = edtEmail.getText().toString();
		// Falls back to the hint when no birth date was entered
		String vText = ((birthDateDayPicker.getText().toString().length() == 0) ? birthDateDayPicker
				.getHint() : birthDateDayPicker.getText()).toString();

		// Spinner positions 0 to 2 map to "0" to "2". Any other position, including
		// INVALID_POSITION (-1) when nothing is selected, leaves the prefix as "".
		switch (spinnerPrefix.getSelectedItemPosition()) {
		case 0:
			prefix = "0";
			break;
		case 1:
			prefix = "1";
			break;
		case 2:
			prefix = "2";
			break;
		default:
			break;
		}

		String sex = "";
		// radio0 sends "m", radio1 sends "f" and radio2 sends null. With no button checked (-1),
		// sex stays "".
		switch (radioGroup.getCheckedRadioButtonId()) {
		case R.id.radio0:
			sex = "m";
			break;
		case R.id.radio1:
			sex = "f";
			break;
		case R.id.radio2:
			sex = null;
			break;
		default:
			break;
		}

		// Only the trimmed values are tested, but the untrimmed user and password are the ones
		// sent to the service.
		if ((user.trim().length() < 1) && (password.trim().length() < 1)) {
			Toast.makeText(getApplicationContext(),
					"User Name And Password Empty !", Toast.LENGTH_LONG).show();
		} else if (user.trim().length() < 1) {
			Toast.makeText(getApplicationContext(), "User Name Empty !",
					Toast.LENGTH_LONG).show();
		} else if (password.trim().length() < 1) {
			Toast.makeText(getApplicationContext(), "Password Empty !",
					Toast.LENGTH_LONG).show();
		} else if (!password.trim().equals(confirmPassword.trim())) {
			Toast.makeText(getApplicationContext(),
					"Password && ConfirmPassword not match!",
					Toast.LENGTH_LONG).show();
		} else if (!Utils.isValidEmailAddress(email.trim())) {
			Toast.makeText(getApplicationContext(), "Wrong Email Address!",
					Toast.LENGTH_LONG).show();
		} else {

			try {
				// Converts a day/month/year date to a compact form, so "05/03/1990" becomes
				// "19900305". The default lenient parse rolls "31/02/1990" over to "19900303".
				// Unparseable text, including a non-date hint, becomes "", and registration still
				// proceeds.
				SimpleDateFormat vSdfInput = new SimpleDateFormat("dd/MM/yyyy");
				Date vDate = vSdfInput.parse(vText);

				SimpleDateFormat vSdfOutput = new SimpleDateFormat("yyyyMMdd");
				vText = vSdfOutput.format(vDate).toString();
			} catch (Exception e) {
				Logger.appendLog(getApplicationContext(), TAG + " : "
						+ e.toString());
				vText = "";

			}

			// The thread is started and onSubmit returns at once, and the result arrives later
			// through mHandlerRegister.
			new RegisterThread(Register.this, user, password, prefix, firstName,
					lastName, email, vText, sex).start();

		}
	}

	/**
	 * Clears only the five text fields. The email, prefix, sex and birth date keep their current
	 * values.
	 */
	public void onReset(View pView) {

		edtUserName.setText("");
		edtPassword.setText("");
		edtConfirmPassword.setText("");
		edtFirstname.setText("");
		edtLastname.setText("");

	}

	public void onViewWeb(String pUrl) {
		StringBuilder vStringBuilder = new StringBuilder();
		// pUrl is put in front of URL_REGISTER rather than replacing it, so the loaded address is
		// pUrl immediately followed by that URL.
		vStringBuilder.append(pUrl).append(myApp.URL_REGISTER);
		myWebView.loadUrl(vStringBuilder.toString());
	}

	/**
	 * Both branches clear the WebView cache, delete the two WebView databases, set RESULT_OK and
	 * finish. The only difference is the activity extra: "register" when called from the header
	 * button with a view, and "" when called with null.
	 */
	public void onBack(View pView) {
		if (pView != null) {
			try {
				myWebView.clearCache(true);
				deleteDatabase("webview.db");
				deleteDatabase("webviewCache.db");
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("activity", "register");
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
				finish();
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
		} else {
			try {

				myWebView.clearCache(true);
				deleteDatabase("webview.db");
				deleteDatabase("webviewCache.db");
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("activity", "");
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
				finish();

			} catch (Exception e) {
				Log.e(TAG, e.toString());

			}

		}
	}

	/**
	 * This object is exposed to the page as AndroidFunction. The WebView calls its methods on a
	 * background thread, which is why showToast posts its work to the UI thread.
	 */
	public class JavaScriptInterface {
		Context mContext;

		/** Instantiate the interface and set the context */
		JavaScriptInterface(Context c) {
			mContext = c;
		}

		/** Show a toast with the web page's message */
		@JavascriptInterface
		public void showToast(final String message) {
			try {
				runOnUiThread(new Runnable() {
					public void run() {
						// Prefixing "" turns a null message from the page into the text "null"
						// instead of failing.
						Toast.makeText(getApplicationContext(), "" + message,
								Toast.LENGTH_LONG).show();
					}
				});
			} catch (Exception e) {
				Logger.appendLog(Register.this, e.toString());
			}
		}

		/** Show a toast from the web page */
		@JavascriptInterface
		public void showProgressBar(String message) {
			Toast.makeText(getApplicationContext(), "" + message,
					Toast.LENGTH_SHORT).show();
		}
	}

	private class MyWebViewClient extends WebViewClient {
		/**
		 * Starts true and is cleared when a page finishes loading.
		 */
		boolean vTimeout = true;

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						Thread.sleep(50000);
					} catch (Exception e) {
					}
				}
			}).start();
		}

		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			vTimeout = false;
			// Closes the loading dialog that onCreate opened, and this runs again for every later
			// page that finishes.
			dismissDialog(DIALOG_LOADING);
		}

		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			Log.e(TAG, "");
		}
	}

}// ---//End Class
