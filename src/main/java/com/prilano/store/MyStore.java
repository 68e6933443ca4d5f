/*
 * Runs a full-screen, portrait-locked WebView screen for the store page and returns to its caller
 * with a result when the page or the user leaves. onCreate shows a non-cancelable spinner, adds an
 * activity-context WebView to web_container, registers the AndroidFunction JavaScript bridge, and
 * starts MyStoreThread with the stored uid when the database reports a user. onViewWeb loads a
 * base URL plus "/tm/ebookall/searchtm", and MyWebViewClient dismisses the spinner on each
 * finished page. Exits clear the WebView cache and databases, then set RESULT_OK with an
 * "activity" extra naming where the caller should go next. The deprecated showDialog ID scheme
 * drives the message, loading and no-connection dialogs.
 */
package com.prilano.store;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ilovelibrary.v3.patch1.ebooksignal.R;
import com.prilano.configs.myConfig;
import com.prilano.database.Database;
import com.prilano.globalvars.MyApp;
import com.prilano.handler.HandlerMyStore;
import com.prilano.thread.MyStoreThread;
import com.prilano.utils.Logger;
import com.prilano.utils.Utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.http.util.EncodingUtils;

public class MyStore extends Activity {

	/**
	 * Built on the activity itself in onCreate; lifecycle pause and resume reach it by reflection,
	 * and it is destroyed in onDestroy.
	 */
	private WebView myWebView;
	private String TAG = MyStore.class.getName();
	private MyApp myApp;
	private ProgressDialog progDialog;
	private AlertDialog alertDialog;
	private LinearLayout mFrameLayout;
	private Database vDatabase;

	private String email;
	private String deviceId;
	
	private final int DIALOG_NO_CONNECT_INTERNET = 99;
	private final int DIALOG_SHOWMESSAGE = 0;
	/**
	 * Public, unlike the other two IDs, so code outside the class can refer to the loading dialog.
	 */
	public final int DIALOG_LOADING = 1;
	/**
	 * Built with this activity during field initialisation, before onCreate.
	 */
	public HandlerMyStore cHandlerMyStore=new HandlerMyStore(this);
	/**
	 * Fixed once per instance: the int cast of a sum below 302 gives a suffix from 0 to 301, e.g.
	 * draws 0.9 and 0.4 give 270.9 + 0.4 = 271.3, so the path ends "solution271".
	 */
	private String path_payment = "/bookstore/payment/uid/"
			+ "solution"
			+ (int) (Math.random() * 301 + Math.random());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		onActionBar();
		myApp = (MyApp) getApplicationContext();
		getWindowManager().getDefaultDisplay();
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.my_store);
		
		try {
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		// Stays up until onPageFinished dismisses it.
		showDialog(DIALOG_LOADING);
		mFrameLayout = (LinearLayout) findViewById(R.id.web_container);
		myWebView = new WebView(this);
		mFrameLayout.addView(myWebView);
		class JavaScriptInterface {
			Context mContext;
			/** Instantiate the interface and set the context */
			JavaScriptInterface(Context c) {
				mContext = c;
			}
		    
			/** Show a message dialog from the web page */
			@JavascriptInterface
			public void showToast(String toast) {
				try
				{
					Bundle bundle = new Bundle();
					// The text goes under the "message" key, which onPrepareDialog copies into the
					// alert before it appears.
					bundle.putString("message", toast);
					showDialog(DIALOG_SHOWMESSAGE, bundle);
				}
				catch(Exception ex)
				{
					Logger.appendLog(MyStore.this,ex.toString());
				}
			}

			@JavascriptInterface
			public void backToShelf() {

				try
				{
				// true also drops on-disk cache files, and the two WebView database files are
				// deleted before returning "mystore".
				myWebView.clearCache(true);
				deleteDatabase("webview.db");
				deleteDatabase("webviewCache.db");
				
				Intent intent = new Intent();
				intent.putExtra("activity", "mystore");
				setResult(RESULT_OK, intent);
				finish();
				}
				catch(Exception ex)
				{
					Log.e(TAG, ex.toString());
				}
			}

			@JavascriptInterface
			public void backToRegister() {
				
				try
				{
				myWebView.clearCache(true);
				deleteDatabase("webview.db");
				deleteDatabase("webviewCache.db");
				Intent intent = new Intent();
				// The only bridge exit that tells the caller "register" instead of "mystore".
				intent.putExtra("activity", "register");
				setResult(RESULT_OK, intent);
				finish();
				}
				catch(Exception ex)
				{
					Log.e(TAG, ex.toString());
				}
			}

			@JavascriptInterface
			public void backToOpenBook(String bookId) {
				// Same teardown and result as backToShelf, without a try/catch; bookId is not
				// read.
				myWebView.clearCache(true);
				deleteDatabase("webview.db");
				deleteDatabase("webviewCache.db");

				Intent intent = new Intent();
				intent.putExtra("activity", "mystore");
				setResult(RESULT_OK, intent);
				finish();

			}

			@JavascriptInterface
			public void showProgressBar(String str) {
				// A null string shows as "null" because of the "" + concatenation.
				Toast.makeText(getApplicationContext(), "" + str,
						Toast.LENGTH_SHORT).show();
			}

		}

		myWebView.addJavascriptInterface(new JavaScriptInterface(this),
				"AndroidFunction");

		WebSettings webSettings = myWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		myWebView.setWebViewClient(new MyWebViewClient());
		
		vDatabase = new Database(this).open();
		// Element 0 is a Boolean success flag and element 1 a Cursor positioned on the row with
		// "_uid".
		Object[] userObj = vDatabase.onFetchUser();
		if((Boolean)userObj[0])
		{
			Cursor user = (Cursor) userObj[1];
			String uid = user.getString(user.getColumnIndex("_uid"));
			// The cursor is released once the uid is copied out, before the thread starts.
			user.close();
			MyStoreThread cMyStoreThread = new  MyStoreThread(this, uid);
			cMyStoreThread.start();
		}
		vDatabase.close();
		}
		catch(Exception ex)
		{
			// Setup failures are only logged, and the screen stays open.
			Logger.appendLog(this, ex.toString());
			
		}
	}

	private class MyWebViewClient extends WebViewClient {

		/**
		 * Set false by the first finished page and never reset.
		 */
		boolean vTimeout = true;

		public MyWebViewClient() {

		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {

			super.onPageStarted(view, url, favicon);

			// Waits out the load timeout; the timeout flag is not acted on here
			Thread cTimeOut = new Thread(new Runnable() {
				public void run() {

					try {
						Thread.sleep(50000L);
					} catch (Exception ex) {

					}
				}
			});
			cTimeOut.start();
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);	
			// The spinner is dismissed again on every later page finish.
			vTimeout = false;
			dismissDialog(DIALOG_LOADING);
		
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Failures reported through this four-argument callback are logged under TAG with an
			// empty message.
			Log.e(TAG, "");
		}

	}

	public void onViewWeb(String url) {
		// Appends a fixed path to the caller's base, e.g. base B becomes "B/tm/ebookall/searchtm".
		myWebView.loadUrl(url + "/tm/ebookall/searchtm");
	}

	void onActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setTitle("คลังหนังสือ");
		actionBar.setBackgroundDrawable(new ColorDrawable(
				Color.parseColor("#660066")));

		actionBar.setDisplayHomeAsUpEnabled(true);
		// This call replaces every display option, so the custom header_mystore layout and its
		// vBtnBack are what the user sees.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.header_mystore);
		actionBar.setIcon(new ColorDrawable(getResources().getColor(
				android.R.color.transparent)));
		
		LinearLayout btnBack=(LinearLayout) actionBar.getCustomView().findViewById(R.id.vBtnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// A non-null view makes onBack report "mystore".
				onBack(view);
			}
		});

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
		case android.R.id.home:

			myWebView.clearCache(true);
			deleteDatabase("webview.db");
			deleteDatabase("webviewCache.db");
			Intent intent = new Intent();
			intent.putExtra("activity", "mystore");
			setResult(RESULT_OK, intent);
			finish();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			// The back key is consumed whether or not the teardown throws.
			try
			{
				myWebView.clearCache(true);
				deleteDatabase("webview.db");
				deleteDatabase("webviewCache.db");
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("activity", "mystore");
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
				finish();
			} catch (Exception ex)
			{
				Log.e(TAG, ex.toString());
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	public void onBack(View v) {
		
		try
		{
			// The header button passes a view and reports "mystore"; a null view reports an empty
			// "activity" extra after the same teardown.
			if(v!=null)
			{
			myWebView.clearCache(true);
			deleteDatabase("webview.db");
			deleteDatabase("webviewCache.db");
		
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("activity", "mystore");
			intent.putExtras(bundle);
			setResult(RESULT_OK, intent);
			}
			else
			{
				myWebView.clearCache(true);
				deleteDatabase("webview.db");
				deleteDatabase("webviewCache.db");
			
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("activity", "");
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
			}
			
			finish();
		} catch (Exception ex)
		{
			Log.e(TAG, ex.toString());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		callHiddenWebViewMethod("onResume");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		callHiddenWebViewMethod("onPause");
	}

	// Invokes a WebView method by name through reflection
	private void callHiddenWebViewMethod(String name) {
		try
		{
			if (myWebView != null) {
				// getMethod resolves only public no-argument WebView methods; a null WebView skips
				// the call.
				Method method = WebView.class.getMethod(name);
				method.invoke(myWebView);
			}
		} catch (NoSuchMethodException nsme) {
			Log.e("No such method: " + name, nsme.toString());
		} catch (IllegalAccessException iae) {
			Log.e("Illegal Access: " + name, iae.toString());
		} catch (InvocationTargetException ite) {
			Log.e("Invocation Target: " + name, ite.toString());
		}catch(Exception ex)
		{
			Log.e(TAG, ex.toString());
		}
	}

	@Override
	@Deprecated
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		super.onPrepareDialog(id, dialog, args);
		switch (id) {
		case DIALOG_SHOWMESSAGE :
			// A null bundle leaves the message from the last showing in place.
			if (args != null) {
				
				try
				{
					AlertDialog myAlertDialog = (AlertDialog)dialog;
					myAlertDialog.setMessage(args.getString("message"));
				} catch (Exception ex)
				{
					Log.e(TAG, ex.toString());
				}
			}
			break;
		default :
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id)
		{
		   case DIALOG_SHOWMESSAGE :
			return new AlertDialog.Builder(this).setIcon(R.drawable.ic_launcher)
					.setMessage("")
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									String postData = "email="
											+ Uri.encode(myApp.getUserAndDDcode().get(0))
											+ "&device=an|"+Utils.getUUID(MyStore.this);
									
									myWebView.postUrl(myConfig.urlStore+path_payment, EncodingUtils.getBytes(postData,
											"UTF-8"));
								}}).create();
		case DIALOG_LOADING :
			progDialog = new ProgressDialog(this);
			progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progDialog.setMessage("Loading...");
			
			// Non-cancelable, so the back key cannot close the spinner.
			progDialog.setCancelable(false);
			return progDialog;
		case DIALOG_NO_CONNECT_INTERNET:
			AlertDialog vAlertDialog = new AlertDialog.Builder(this).setIcon(R.drawable.ic_launcher)
					.setTitle(R.string._caption_defualt)
					.setMessage(R.string._cannot_download_book_please_check_internet_connection)
					.setPositiveButton("OK", new DialogInterface.OnClickListener()
					         {
						       public void onClick(DialogInterface dialog, int whichButton)
						       {
							        dialog.dismiss();
							       // Leaves with result code 1 and no intent, without clearing the
							       // WebView cache.
							       setResult(1);
                                    finish();
						       }
					}).create();
			return vAlertDialog;
		default :
			break;
		}
		// Unrecognised IDs fall through to the superclass, which returns null.
		return super.onCreateDialog(id);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try
		{
			if(mFrameLayout!=null)
			{
				// Unbinding empties the container, so the WebView is detached before destroy is
				// called.
				unbindDrawables(mFrameLayout);
			}
			myWebView.destroy();
		} catch(Exception ex)
		{
			Log.e(TAG, ex.toString());
		}finally
		{
			// Requests a collection whether or not the cleanup threw.
			System.gc();
		}
	}

	/**
	 * Recurses depth-first, clearing each background drawable's callback so it no longer points at
	 * its view. Children are visited before removeAllViewsInLayout empties the group, which would
	 * otherwise leave nothing to visit.
	 */
	public void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViewsInLayout();
		}
	}
}
