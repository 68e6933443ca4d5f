/*
 * Streams a book archive to a ".bmo.download" file in the book folder on the background thread,
 * publishing whole-percent progress to the shelf's dialog. A null result means success and starts
 * UpZipThread3. A non-null result is the exception text, which is shown as a toast. Cancelling the
 * dialog interrupts the task, and onCancelled then runs instead of onPostExecute and deletes the
 * file.
 */
package com.prilano.loader;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import com.prilano.globalvars.MyApp;
import com.prilano.shelf.ShelfListView;
import com.prilano.thread.UpZipThread3;
import com.prilano.utils.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads a book archive from the shelf, over (bookCode, url), into
 * "<book folder>/<bookCode>.bmo.download" with its progress in the shelf's mProgressDialog, then
 * starts UpZipThread3 to unpack and open it. Cancelling the dialog cancels the download.
 */
public class DownloadFileShelf extends AsyncTask<String, Integer, String> {

	private String TAG = DownloadFileShelf.class.getName();
	private ShelfListView vShelfListView;
	private Context vContext;
	private MyApp vMyApp;
	private String vBookCode;

	public DownloadFileShelf(ShelfListView pShelfListView, Context pContext) {
		this.vShelfListView = pShelfListView;
		this.vContext = pContext;
		this.vMyApp = (MyApp) pShelfListView.getApplication();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		vShelfListView.mProgressDialog = new ProgressDialog(vContext);
		vShelfListView.mProgressDialog.setMessage("Downloading ...");
		vShelfListView.mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		vShelfListView.mProgressDialog.setMax(100);
		vShelfListView.mProgressDialog.setCancelable(true);
		vShelfListView.mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				// Sets the cancelled flag and interrupts the worker. The read loop checks the flag
				// before each chunk.
				cancel(true);
			}
		});
		vShelfListView.mProgressDialog.show();
	}

	@Override
	protected String doInBackground(String... params) {
		vBookCode = params[0];
		// Built before the try so the catch can delete a partial file.
		File file = new File(vMyApp.getPathFileBMO() + "/" + vBookCode + ".bmo.download");
		try {
			URLConnection urlConnection = new URL(params[1]).openConnection();
			urlConnection.connect();
			// Returns -1 when the server sends no length.
			int lenghtOfFile = urlConnection.getContentLength();

			InputStream input = new BufferedInputStream(urlConnection.getInputStream());
			OutputStream output = new FileOutputStream(file);

			byte data[] = new byte[1024];
			long total = 0;
			int count, percent, lastPercent = 0;
			while ((count = input.read(data)) != -1) {
				// After the break the streams are still closed and null is returned, but
				// onCancelled runs instead of onPostExecute, so nothing is unpacked.
				if (isCancelled())
					break;
				total += count;
				output.write(data, 0, count);
				// No progress when the server sends no length.
				if (lenghtOfFile > 0) {
					// The total is a long, so total*100 cannot overflow int on large files. For
					// example, 5120 of 20480 bytes gives 512000/20480 = 25.
					percent = (int) ((total * 100) / lenghtOfFile);
					// Publishing only when the percent rises caps updates at about 100, however
					// many 1024-byte chunks arrive.
					if (percent > lastPercent) {
						publishProgress(percent);
						lastPercent = percent;
					}
				}
			}
			output.flush();
			output.close();
			input.close();
			return null;
		} catch (Exception e) {
			Logger.appendLog(vContext, TAG + " : " + e.toString());
			if (file.exists())
				file.delete();
			// This text becomes the toast in onPostExecute.
			return e.toString();
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		vShelfListView.mProgressDialog.setProgress(values[0]);
	}

	@Override
	protected void onPostExecute(String result) {
		try {
			vShelfListView.mProgressDialog.dismiss();
			if (result == null) {
				// vBookCode was set in doInBackground, which finishes before this runs on the UI
				// thread.
				new UpZipThread3(vShelfListView, vBookCode).start();
			} else {
				Toast.makeText(vContext, result, Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			Logger.appendLog(vContext, TAG + " : " + e.toString());
		}
	}

	@Override
	protected void onCancelled() {
		// Runs once doInBackground has returned, so the file it wrote goes however far it got,
		// also when the cancel came after the last byte.
		try {
			vShelfListView.mProgressDialog.dismiss();
			// The path is rebuilt the same way as in doInBackground.
			new File(vMyApp.getPathFileBMO() + "/" + vBookCode + ".bmo.download").delete();
		} catch (Exception e) {
			Logger.appendLog(vContext, TAG + " : " + e.toString());
		}
	}
}
