/*
 * Hosts the club web page in a WebView and turns the page's script calls and back actions into a
 * result for the calling activity. onCreate shows a loading dialog, builds the WebView with a
 * script bridge and a client, and loads the club URL. The client records each page URL, and the
 * bridge checks it so that only club or store pages can trigger its actions. Each exit clears the
 * WebView cache and deletes its two databases, sets RESULT_OK with an "activity" extra, and
 * finishes. A 50 second timer closes the screen if no page finishes loading.
 */
package com.prilano.store;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ilovelibrary.v3.patch1.ebooksignal.R;
import com.prilano.configs.myConfig;
import com.prilano.globalvars.MyApp;
import com.prilano.utils.Logger;
import com.prilano.utils.Utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.http.util.EncodingUtils;

public class EBookClub extends Activity {

	private String TAG = MyStore.class.getName();
	private WebView myWebView;
	private MyApp myApp;
	private String deviceId;
	private AlertDialog alertDialog;
	private ProgressDialog progDialog;
	private final int DIALOG_NO_CONNECT_INTERNET = 99;
	private final int DIALOG_SHOWMESSAGE = 0;
	private final int DIALOG_LOADING = 1;
	private String email;
	private LinearLayout mFrameLayout;
	/**
	 * A number is appended to the payment path. Math.random()*301 lies in [0,301) and the second
	 * Math.random() in [0,1), so the int cast yields 0 to 301; for example, 150.7 + 0.4 gives 151.
	 */
	private String path_payment = "/bookstore/payment/uid/solution" + ((int) (Math.random() * 301 + Math.random()));
	/**
	 * Written by the client's onPageStarted on the UI thread and read by the bridge methods, which
	 * the WebView runs on another thread, so it is volatile. It stays null until the first page
	 * starts.
	 */
	private volatile String vPageUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		onActionBar();
		myApp = (MyApp) getApplicationContext();
		Display display = getWindowManager().getDefaultDisplay();
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,LayoutParams.FLAG_FULLSCREEN); /** Hide status bar! **/
		setContentView(R.layout.my_ebookclub);
		try {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			// The spinner is built in onCreateDialog and stays up until
			// MyWebViewClient.onPageFinished dismisses it.
			showDialog(DIALOG_LOADING);
			mFrameLayout = (LinearLayout) findViewById(R.id.web_container);
			myWebView = new WebView(getApplicationContext());
			mFrameLayout.addView(myWebView);
			// Scripts in the loaded page reach the JavaScriptInterface methods through the global
			// name AndroidFunction.
			myWebView.addJavascriptInterface(new JavaScriptInterface(this), "AndroidFunction");
			myWebView.getSettings().setJavaScriptEnabled(true);
			myWebView.setWebViewClient(new MyWebViewClient());
			// The query carries the URL-encoded first entry of getUserAndDDcode as the email, the
			// display size, and a fixed density of 160; a 720 by 1280 display gives
			// &w=720&h=1280&d=160.
			String clubUrl = myConfig.urlEBookClud
					+ "?email=" + Uri.encode(myApp.getUserAndDDcode().get(0)) + "&w="
					+ display.getWidth() + "&h=" + display.getHeight()
					+ "&d=160";
			myWebView.loadUrl(clubUrl);
			Log.e(TAG, "");
		} catch (Exception e) {
			Logger.appendLog(EBookClub.this, e.toString());
		}
	}
	
	void onActionBar(){
		ActionBar actionBar = getActionBar();			
		actionBar.setTitle("");
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#660066")));
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);		
		actionBar.setCustomView(R.layout.header_ebookclub);
		actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		LinearLayout vBtnBack = (LinearLayout) actionBar.getCustomView().findViewById(R.id.vBtnBack);
		vBtnBack.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		        onBack(v);
		    }
		});
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // The Up button clears web data and returns "activity"=mystore, as the back key and the
        // header button do.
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
		// The back key does not step back through the WebView history; it ends the screen. It
		// returns true, so the key is consumed even if the cleanup throws.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			try {
				myWebView.clearCache(true);
				deleteDatabase("webview.db");
				deleteDatabase("webviewCache.db");
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("activity", "mystore");
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
				finish();
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// For Back from linearlayout Back (Header bar).
	public void onBack(View v) {
		try {
			// A real view means the header button was pressed, and the caller is sent to
			// "mystore". Null comes from the load timeout and returns an empty "activity" value.
			if (v != null) {
				myWebView.clearCache(true);
				deleteDatabase("webview.db");
				deleteDatabase("webviewCache.db");
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("activity", "mystore");
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
			} else {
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
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}

	/**
	 * Gate for the script bridge: true only when the current page's host equals, ignoring case,
	 * the host of the club URL or of the store URL. A missing page URL or a URL without a host
	 * gives false.
	 */
	private boolean isStorePage() {
		String page = vPageUrl;
		if (page == null) {
			return false;
		}
		String host = Uri.parse(page).getHost();
		if (host == null) {
			return false;
		}
		String clubHost = Uri.parse(String.valueOf(myConfig.urlEBookClud)).getHost();
		String storeHost = Uri.parse(String.valueOf(myConfig.urlStore)).getHost();
		return host.equalsIgnoreCase(clubHost) || host.equalsIgnoreCase(storeHost);
	}

	public class JavaScriptInterface {

		Context mContext;

		/** Instantiate the interface and set the context */
		JavaScriptInterface(Context c) {
			mContext = c;
		}		
		/**
		 * This function can be called in js to show a message dialog.
		 * 
		 * @param toast
		 *            message text
		 */
		@JavascriptInterface
		public void showToast(String toast) {
			// Passes the text in the dialog bundle; onPrepareDialog copies it into the reused
			// alert each time it is shown.
			if (!isStorePage()) {
				return;
			}
			try {
				Bundle bundle = new Bundle();
				bundle.putString("message", toast);
				showDialog(DIALOG_SHOWMESSAGE, bundle);
			} catch (Exception e) {
				Logger.appendLog(EBookClub.this, e.toString());
			}
		}

		/**
		 * This function can be called in js for back to Shelf after buying.
		 */
		@JavascriptInterface
		public void backToShelf() {
			if (!isStorePage()) {
				return;
			}
			try {
				myWebView.clearCache(true);
				deleteDatabase("webview.db");
				deleteDatabase("webviewCache.db");
				Intent intent = new Intent();
				intent.putExtra("activity", "mystore");
				setResult(RESULT_OK, intent);
				finish();
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
		}

		/**
		 * This function can be called in js; returns to the store.
		 */
		@JavascriptInterface
		public void backToRegister() {
			if (!isStorePage()) {
				return;
			}
			try {
				myWebView.clearCache(true);
				deleteDatabase("webview.db");
				deleteDatabase("webviewCache.db");
				Intent intent = new Intent();
				intent.putExtra("activity", "mystore");
				setResult(RESULT_OK, intent);
				finish();
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
		}

		/**
		 * This function can be called in js for back to Openbook
		 */
		@JavascriptInterface
		public void backToOpenBook(String result) {
			// Returns the script's result string together with "activity"=openbook; this is the
			// only exit that names openbook.
			if (!isStorePage()) {
				return;
			}
			myWebView.clearCache(true);
			deleteDatabase("webview.db");
			deleteDatabase("webviewCache.db");
			Intent intent = new Intent();
			intent.putExtra("result", result);			
			intent.putExtra("activity", "openbook");
			setResult(RESULT_OK, intent);
			finish();
		}
		
		/**
		 * Shows a short toast with the given text.
		 * 
		 * @param toast
		 *            text to show
		 */
		@SuppressLint("ShowToast")
		@JavascriptInterface
		public void showProgressBar(String toast) {
			if (!isStorePage()) {
				return;
			}
			// Shows the argument as a short toast; concatenating with "" turns a null argument
			// into the text null instead of failing.
			Toast.makeText(getApplicationContext(), "" + toast, Toast.LENGTH_SHORT).show();
		};
	}

	private class MyWebViewClient extends WebViewClient {
		/**
		 * Starts true and is cleared by the first onPageFinished. It is never set back, so timers
		 * from later page starts fire only if no page has finished yet.
		 */
		volatile boolean vTimeout = true;

		public MyWebViewClient() {
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			vPageUrl = url;
			super.onPageStarted(view, url, favicon);
			// Each page start launches its own thread, which sleeps 50000 ms and then, if vTimeout
			// is still set, runs onBack(null) on the UI thread.
			Thread vCountTimeThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(50000);
					} catch (Exception e) {
					}
					if (vTimeout)
						runOnUiThread(new Runnable() {
							public void run() {
								onBack(null);
							}
						});
				}
			});
			vCountTimeThread.start();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			vTimeout = false;
			dismissDialog(DIALOG_LOADING);
		}

		@Override
		public void onReceivedError(final WebView view, int errorCode, final String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			Log.e(TAG, "");
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();
		callHiddenWebViewMethod("onResume");
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPause() {
		super.onPause();
		callHiddenWebViewMethod("onPause");
	}

	/**
	 * Calls a public no-argument WebView method by name through reflection, so the WebView pauses
	 * and resumes with the activity; a missing or failing method is only logged.
	 */
	private void callHiddenWebViewMethod(String name) {
		try{
			if (myWebView != null) {
				try {
					Method method = WebView.class.getMethod(name);
					method.invoke(myWebView);
				} catch (NoSuchMethodException e) {
					Log.e("No such method: " + name, e.toString());
				} catch (IllegalAccessException e) {
					Log.e("Illegal Access: " + name, e.toString());
				} catch (InvocationTargetException e) {
					Log.e("Invocation Target Exception: " + name, e.toString());
				}
			}			
		}catch(Exception ex){
			Log.e(TAG, ex.toString());
		}
	}
	
	@Override
	@Deprecated
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		super.onPrepareDialog(id, dialog, args);
		// Managed dialogs are created once, with an empty message, and then reused, so the text
		// sent by showToast is set here before each showing. Other ids and a null bundle leave the
		// dialog unchanged.
		if (id == DIALOG_SHOWMESSAGE && args != null) {
			try {
				((AlertDialog) dialog).setMessage(args.getString("message"));
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_SHOWMESSAGE:
			return new AlertDialog.Builder(EBookClub.this).setIcon(R.drawable.ic_launcher).setMessage("").setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// OK posts a UTF-8 form to the store URL joined with the randomized payment
					// path. The form holds the encoded email and a device value of "an|" followed
					// by the UUID.
					String postData = "email=" + Uri.encode(myApp.getUserAndDDcode().get(0)) + "&device=an|" + Utils.getUUID(EBookClub.this);
					myWebView.postUrl(myConfig.urlStore + path_payment, EncodingUtils.getBytes(postData, "UTF-8"));					
				}
			}).create();
		case DIALOG_LOADING:
			progDialog = new ProgressDialog(this);
			progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progDialog.setMessage("Loading...");
			progDialog.setCancelable(false);
			return progDialog;
		case DIALOG_NO_CONNECT_INTERNET:
			return new AlertDialog.Builder(EBookClub.this).setIcon(R.drawable.ic_launcher).setTitle(R.string._caption_defualt).setMessage(R.string._cannot_download_book_please_check_internet_connection).setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Ends with result code 1 and no data intent, unlike the other exits.
							EBookClub.this.setResult(1);
							EBookClub.this.finish();
						}
					}).create();
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {			
            // Children are unbound first, then the WebView is destroyed; an exception is only
            // logged, and garbage collection is still requested.
            if (mFrameLayout != null) {
            	unbindDrawables(mFrameLayout);
            }
            myWebView.destroy();
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		} finally{
			System.gc();
		}
	}
		
	/**
	 * Walks the tree depth first and detaches each background drawable's callback. Children are
	 * removed only after the loop, because removing them inside it would shift indexes and skip
	 * views.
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
