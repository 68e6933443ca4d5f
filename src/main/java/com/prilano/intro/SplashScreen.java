package com.prilano.intro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.ilovelibrary.v3.patch1.ebooksignal.R;
import com.prilano.settings2.Login;
import com.prilano.shelf.ShelfListView;
import com.prilano.thread.SplashScreenThread;

/**
 * The start screen: shows the app name while SplashScreenThread loads the server addresses, then
 * opens the shelf when a user is stored, else the Login screen.
 */
public class SplashScreen extends Activity {

	public Handler vHandlerSplashScreen = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle bundle = msg.getData();
			String message = bundle.getString("message");
			if (message.length() > 0) {
				Toast.makeText(SplashScreen.this, message, Toast.LENGTH_LONG).show();
			}
			if (bundle.getBoolean("status")) {
				startActivity(new Intent(SplashScreen.this, ShelfListView.class));
			} else {
				startActivity(new Intent(SplashScreen.this, Login.class));
			}
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		new SplashScreenThread(this).start();
	}
}
