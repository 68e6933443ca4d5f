/*
 * Shows the stored user's e-book list: onCreate starts DownloadEbookThread with the stored uid and
 * this activity, and DEHandler takes the answer. On a true "status" it fills the list with each
 * row's category_name from the "output" JSON array. Otherwise it shows the bundle's "message" in
 * the text view.
 */
package com.prilano.download;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ilovelibrary.v3.patch1.ebooksignal.R;
import com.prilano.globalvars.MyApp;
import com.prilano.thread.DownloadEbookThread;
import com.prilano.utils.Logger;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Lists the names of the stored user's e-books as the server gives them, or the server's message.
 */
public class EbookDownloadActivity extends Activity {

	private String TAG = EbookDownloadActivity.class.getName();
	private ListView vListEbook;
	private TextView vTextMessage;

	public Handler DEHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			// A bundle without "status" reads as false and falls to the message branch.
			if (b.getBoolean("status")) {
				try {
					// The same array myService.onGetMyBook reads: each row's "data" holds the
					// book code and its name.
					JSONArray jsonArray = new JSONArray(b.getString("output"));
					ArrayList<String> vNames = new ArrayList<String>();
					for (int i = 0; i < jsonArray.length(); i++) {
						// A row without "data" or "category_name" throws a JSONException, caught
						// below, so no adapter is set and no names are shown, not even the rows
						// already read.
						vNames.add(jsonArray.getJSONObject(i).getJSONObject("data").getString("category_name"));
					}
					vListEbook.setAdapter(new ArrayAdapter<String>(EbookDownloadActivity.this,
							android.R.layout.simple_list_item_1, vNames));
				} catch (Exception e) {
					Logger.appendLog(EbookDownloadActivity.this, TAG + " : " + e.toString());
				}
			} else {
				vTextMessage.setText(b.getString("message"));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ebook_download);
		vListEbook = (ListView) findViewById(R.id.vListEbook);
		vTextMessage = (TextView) findViewById(R.id.vTextMessage);
		try {
			// Index 2 is the uid. When no user is stored, getUserAndDDcode returns null and get(2)
			// throws. The catch logs it, no thread starts, and the screen stays empty.
			String uid = ((MyApp) getApplicationContext()).getUserAndDDcode().get(2);
			new DownloadEbookThread(this, uid).start();
		} catch (Exception e) {
			Logger.appendLog(this, TAG + " : " + e.toString());
		}
	}
}
