/*
 * Shows the account section of the preferences screen. The login entry's summary shows the first
 * value of myApp.getUserAndDDcode(). Clicking logout opens confirmation dialog 0, and its OK
 * button starts LogoutThread. LogoutThread calls onUserLogout off the UI thread and posts the
 * outcome to mHandlerLogout. On success the handler returns RESULT_OK with "logout" as the
 * activity extra and finishes; otherwise it toasts the service message.
 */
package com.prilano.settings;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import com.ilovelibrary.v3.patch1.ebooksignal.R;
import com.prilano.globalvars.MyApp;
import com.prilano.services.myService;
import com.prilano.utils.Logger;
import com.prilano.utils.Utils;

public class Settings extends PreferenceActivity {
	// Preference keys
	public static final String KEY_FILTER_REGISTER = "filterRegister";
	public static final String KEY_FILTER_LOGIN = "filterLogin";
	public static final String KEY_FILTER_LOGOUT = "filterLogout";
	public static final String KEY_FILTER_FORGOTYOURPASSWORD = "filterForgotYourPassword";
	public static final String KEY_FILTER_LISTPREFERENCE = "filterListPreference";

	private String TAG = Settings.class.getName();
	private PreferenceScreen mFilterRegister;
	private PreferenceScreen mFilterLogin;
	private Preference mFilterLogout;

	private PreferenceScreen mFilterForgotYourPassword;
	private ListPreference mFilterListPreference;
	private MyApp myApp;

	private ProgressDialog progDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The preference XML must be loaded before any findPreference lookup below, or those
		// lookups find nothing.
		addPreferencesFromResource(R.xml.preferences);
		myApp = (MyApp) this.getApplication();
		setActionBar();
		try {
			mFilterRegister = (PreferenceScreen) getPreferenceScreen()
					.findPreference(KEY_FILTER_REGISTER);
			mFilterRegister.setSummary("");

			mFilterLogin = (PreferenceScreen) getPreferenceScreen()
					.findPreference(KEY_FILTER_LOGIN);

			// Index 0 of getUserAndDDcode() holds the user value shown here. LogoutThread sends
			// the same value when it logs out.
			mFilterLogin.setSummary(myApp.getUserAndDDcode().get(0));

			String USER_STATUS = myApp.getUserAndDDcode().get(0);
			String DDCODE_STATUS = myApp.getUserAndDDcode().get(1);

			String[] cls = USER_STATUS.split("@");
			int CountCls = cls.length;

			mFilterLogout = findPreference(KEY_FILTER_LOGOUT);

			mFilterLogout.setSummary("");
			mFilterLogout
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

						@Override
						public boolean onPreferenceClick(Preference preference) {
							// Opens the confirmation dialog from onCreateDialog case 0. Returning
							// true marks the click as handled.
							showDialog(0);
							return true;
						}
					});

			mFilterForgotYourPassword = (PreferenceScreen) getPreferenceScreen()
					.findPreference(KEY_FILTER_FORGOTYOURPASSWORD);

			mFilterListPreference = (ListPreference) findPreference(KEY_FILTER_LISTPREFERENCE);
			mFilterListPreference
					.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(Preference preference,
								Object newValue) {

							// The chosen value becomes the summary, and returning true lets the
							// preference store the new value.
							preference.setSummary(newValue + "");
							Log.e(TAG, "");
							return true;

						}
					});

		} catch (Exception e) {
			// A failure here, such as a missing key that makes a lookup return null, is only
			// logged. Preferences after the failing line keep their default setup.
			Log.e(TAG, e.toString());
		}

	}

	private void setActionBar() {
		android.app.ActionBar actionBar = getActionBar();
		actionBar.setTitle("Settings");
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setBackgroundDrawable(new ColorDrawable(Color
				.parseColor("#660066")));
		actionBar.setIcon(R.drawable.icon_logo_actionbar);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Home goes through onBackPressed, so no "logout" result is set on this path.
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 0:
			// OK starts a LogoutThread, which reports to mHandlerLogout.
			return new AlertDialog.Builder(this)
					.setTitle(R.string.app_name)
					.setMessage("ยันยืนการออกจากระบบ")
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									new LogoutThread(Settings.this).start();
								}
							})

					.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Cancel only closes the confirmation, and nothing is sent to
									// the service.
									dismissDialog(0);
								}
							}).create();
		case 1:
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
	 * The constructor runs on the UI thread when OK is pressed. run() performs the logout request
	 * in the background and always posts a Bundle to mHandlerLogout.
	 */
	class LogoutThread extends Thread {
		Settings mSettings;
		Bundle bundle;
		MyApp myApp;
		myService service;

		public LogoutThread(Settings pSettings) {
			mSettings = pSettings;
			myApp = (MyApp) mSettings.getApplicationContext();
			bundle = new Bundle();
			service = new myService(mSettings);
		}

		@Override
		public void run() {
			super.run();
			try {
				Object[] clsResult = service.onUserLogout(myApp
						.getUserAndDDcode().get(0), Utils.getUUID(mSettings));
				// clsResult[0] is the Boolean success flag and clsResult[1] the failure message.
				// On success only "status" is stored and no message is set.
				if ((Boolean) clsResult[0] == true) {
					bundle.putBoolean("status", true);
				} else {
					bundle.putBoolean("status", false);
					bundle.putString("message", (String) clsResult[1]);
				}
			} catch (Exception e) {
				// Exceptions become a failed status with the exception text as the message, so the
				// handler always has something to toast.
				Logger.appendLog(mSettings.getApplicationContext(),
						e.toString());
				bundle.putBoolean("status", false);
				bundle.putString("message", e.toString());
			}

			// Posting through the Handler moves the result handling onto the main thread, where
			// finish() and Toast are called.
			Message setData = mSettings.mHandlerLogout.obtainMessage();
			setData.setData(bundle);
			mSettings.mHandlerLogout.sendMessage(setData);
		}

	}

	public Handler mHandlerLogout = new Handler() {
		public void handleMessage(Message pMessage) {

			// On success the caller receives RESULT_OK with activity "logout", and this screen
			// closes. On failure the screen stays open with a long toast.
			if (pMessage.getData().getBoolean("status")) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("activity", "logout");
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
				finish();
			} else {
				Toast.makeText(getApplicationContext(),
						pMessage.getData().getString("message"),
						Toast.LENGTH_LONG).show();
			}

		}
	};
}
