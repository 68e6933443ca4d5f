/*
 * The mode is fixed in onCreate by the "id" extra. With it, the fields are filled from the "name"
 * and "url" extras and Save starts EditNetWorkThread; without it, Save starts AddNetWorkThread.
 * The thread's outcome returns as a message to vHandlerAddNetWork, which closes the loading dialog
 * and either ends the screen with RESULT_OK or shows the error.
 */
package com.prilano.settings2;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ilovelibrary.v3.patch1.ebooksignal.R;
import com.prilano.thread.AddNetWorkThread;
import com.prilano.thread.EditNetWorkThread;

/**
 * Form for a library (a name and the URL of its DRM service): adds one, or with an "id" extra
 * edits that one; the URL is checked before it is saved.
 */
public class AddNetWork extends Activity {

	private EditText vEditName;
	private EditText vEditURL;
	private String vID;

	public Handler vHandlerAddNetWork = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			// Dialog 0 is the spinner built in onCreateDialog; it is dismissed before either
			// outcome, so the form is usable again after a failure.
			dismissDialog(0);
			if (b.getBoolean("status")) {
				Toast.makeText(AddNetWork.this, "Saved", Toast.LENGTH_SHORT).show();
				// RESULT_OK lets the calling screen tell a completed save apart from leaving with
				// Back.
				setResult(RESULT_OK);
				finish();
			} else {
				Toast.makeText(AddNetWork.this, b.getString("message"), Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_network);
		vEditName = (EditText) findViewById(R.id.vEditName);
		vEditURL = (EditText) findViewById(R.id.vEditURL);
		vID = getIntent().getStringExtra("id");
		if (vID != null) {
			vEditName.setText(getIntent().getStringExtra("name"));
			vEditURL.setText(getIntent().getStringExtra("url"));
		}
		Button vBtnSave = (Button) findViewById(R.id.vBtnSave);
		vBtnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String vName = vEditName.getText().toString();
				String vURL = vEditURL.getText().toString();
				// Only empty fields are refused; a name made only of spaces passes this check.
				if (vName.length() == 0 || vURL.length() == 0) {
					Toast.makeText(AddNetWork.this, "Please enter the name and the URL.", Toast.LENGTH_SHORT).show();
				} else if (vID != null) {
					new EditNetWorkThread(AddNetWork.this, vID, vName, vURL).start();
				} else {
					new AddNetWorkThread(AddNetWork.this, vName, vURL).start();
				}
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 0:
			ProgressDialog progDialog = new ProgressDialog(this);
			progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progDialog.setMessage("Loading...");
			// Not cancelable, so the user waits for the thread's message.
			progDialog.setCancelable(false);
			return progDialog;
		}
		return super.onCreateDialog(id);
	}
}
