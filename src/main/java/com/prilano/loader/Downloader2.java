/*
 * Runs the same single-thread, per-book download queue for a PreReader screen, writing each URL to
 * a .bmo.download file under the app's BMO path. startDownload stores the PreReader and its MyApp;
 * queuePhoto then submits a PhotosLoader unless that book code is already listed. The runner
 * copies bytes in 1 KB chunks and posts percent updates through mHandler to BitmapDisplayer, which
 * moves the bar or prunes vArrayListFuture. onCancelTask sets the runner's stop flag, and a
 * stopped or failed run hides the bar and deletes its partial file.
 */
package com.prilano.loader;

import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.prilano.globalvars.MyApp;
import com.prilano.items.DownloadItem;
import com.prilano.reader.PreReader;
import com.prilano.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Downloader2 {

	private String TAG = Downloader2.class.getName();
	private PreReader vPreReader;
	private MyApp vMyApp;
	/**
	 * Created on the constructing thread, whose Looper must exist; all BitmapDisplayer posts run
	 * there.
	 */
	final Handler mHandler = new Handler();

	public ExecutorService executorService;
	/**
	 * Holds each listed book's Future and runner; changed by callers and by BitmapDisplayer on
	 * mHandler's thread.
	 */
	public ArrayList<DownloadItem> vArrayListFuture = new ArrayList<DownloadItem>();

	public Downloader2() {

		try {
			// One thread, so downloads proceed strictly one at a time in submission order.
			executorService = Executors.newFixedThreadPool(1);
		} catch (Exception e) {
		}
	}

	public void startDownload(PreReader pPreReader, String pId, String pUrl,
			List<String> pUser, ProgressBar prog) {

		this.vPreReader = pPreReader;
		// Replaced on each call, and the worker resolves the output path from whichever app was
		// stored last.
		this.vMyApp = (MyApp) this.vPreReader.getApplication();

		queuePhoto(pId, pUrl, pUser, prog);

		// Made visible regardless of whether queuePhoto queued anything.
		prog.setVisibility(View.VISIBLE);
	}

	private void queuePhoto(String pId, String pUrl, List<String> pUser,
			ProgressBar prog) {

		try {

			boolean vResult = false;

			// Book codes compare ignoring case; a listed code blocks a second submission and
			// leaves the bar's progress as it is.
			for (int i = 0; i < vArrayListFuture.size(); i++) {
				if (vArrayListFuture.get(i).vBookCode.equalsIgnoreCase(pId))
					vResult = true;
			}

			if (!vResult) {
				prog.setProgress(0);
				PhotoToLoad p = new PhotoToLoad(pId, pUrl, pUser, prog);
				PhotosLoader pl = new PhotosLoader(p);
				// Storing the PhotosLoader itself lets onCancelTask reach its stop method later.
				vArrayListFuture.add(new DownloadItem(pId, executorService
						.submit(pl), pl));
			}

		} catch (Exception e) {
		}
	}

	public void onCancelTask(String pBookCode) {

		try {

			for (int i = 0; i < vArrayListFuture.size(); i++) {

				if (vArrayListFuture.get(i).vBookCode
						.equalsIgnoreCase(pBookCode)) {

					PhotosLoader pl = (PhotosLoader) vArrayListFuture.get(i).vObject;
					// Takes effect at the worker's next chunk, after which it posts a hide update
					// and deletes the partial file.
					pl.stop(true);
					vArrayListFuture.remove(i);
				}
			}

		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}

	}

	class PhotosLoader implements Runnable {
		PhotoToLoad photoToLoad;
		/**
		 * volatile so the flag written by onCancelTask is visible to the worker thread.
		 */
		volatile Boolean vStop = false;

		PhotosLoader(PhotoToLoad photoToLoad) {
			this.photoToLoad = photoToLoad;
		}

		public void stop(Boolean pValue) {
			vStop = pValue;
		}

		@Override
		public void run() {

			try {
				URL url = new URL(photoToLoad.vUrl);
				URLConnection urlConnection = url.openConnection();
				int first = 0;
				urlConnection.setRequestProperty("Range", "bytes=" + first
						+ "-");
				urlConnection.setDoInput(true);
				urlConnection.setDoOutput(true);
				urlConnection.setRequestProperty("Range", "bytes=" + first
						+ "-");
				// Connecting may take at most two seconds before a timeout exception ends the run.
				urlConnection.setConnectTimeout(2000);
				urlConnection.connect();

				// -1 here means the server sent no length.
				int lenghtOfFile = urlConnection.getContentLength();
				Log.d("ANDRO_ASYNC", "Lenght of file: " + lenghtOfFile);

				if (lenghtOfFile == -1)
					urlConnection.connect();

				// download the file
				InputStream input = new BufferedInputStream(url.openStream());
				// Output is <BMO path>/<book id>.bmo.download; both cleanup paths rebuild this
				// exact name.
				OutputStream output = new FileOutputStream(
						vMyApp.getPathFileBMO() + "/" + photoToLoad.vBookId
								+ ".bmo.download");

				byte data[] = new byte[1024];
				// Kept as long so total * 100 does not overflow for files larger than about 21 MB.
				long total = 0;
				int count, percent, lastPercent = 0;

				while ((count = input.read(data)) != -1) {

					if (vStop)
						break;

					total += count;
					output.write(data, 0, count);

					Log.e("Progress ", "" + (total * 100) / lenghtOfFile);
					// Example: 3 chunks of 1024 bytes from a 4096-byte file give 3072 * 100 / 4096
					// = 75.
					percent = (int) ((total * 100) / lenghtOfFile);

					if ((percent >= 0) && (percent <= 100)) {

						// Only rising whole percents are posted, limiting UI work to one update
						// per step.
						if (percent > lastPercent) {
							BitmapDisplayer bd = new BitmapDisplayer(true,
									percent, photoToLoad);
							mHandler.post(bd);
							lastPercent = percent;
						}

					}
				}

				// A normal finish posts nothing further; the final 99 or 100 update already pruned
				// the list.
				output.flush();
				output.close();
				input.close();

				if (vStop) {
					BitmapDisplayer bd = new BitmapDisplayer(false, -1,
							photoToLoad);
					mHandler.post(bd);
					if(new File(vMyApp.getPathFileBMO()	+ "/" + photoToLoad.vBookId + ".bmo.download").exists())
						Utils.deleteDirectory(new File(vMyApp.getPathFileBMO()	+ "/" + photoToLoad.vBookId + ".bmo.download"));
				}


			} catch (Exception e) {

				// Failures such as a bad URL or an I/O error hide the bar and remove whatever was
				// written.
				BitmapDisplayer bd = new BitmapDisplayer(false, -1, photoToLoad);
				mHandler.post(bd);
				if(new File(vMyApp.getPathFileBMO()	+ "/" + photoToLoad.vBookId+ ".bmo.download").exists())
					Utils.deleteDirectory(new File(vMyApp.getPathFileBMO()	+ "/" + photoToLoad.vBookId+ ".bmo.download"));

			}
		}
	}

	/**
	 * Runs on mHandler's thread. Unlike Downloader, it refreshes no view on completion and only
	 * drops finished tasks and this book's own.
	 */
	class BitmapDisplayer implements Runnable {
		Boolean vStatus = false;
		PhotoToLoad vPhotoToLoad;
		int vValue = 0;

		public BitmapDisplayer(Boolean pStatus, int pValue,
				PhotoToLoad pPhotoToLoad) {
			vStatus = pStatus;
			vValue = pValue;
			vPhotoToLoad = pPhotoToLoad;
		}

		@Override
		public void run() {

			try {

				if (vStatus) {
					// 99% or more counts as done: finished futures and this book's are removed and the
					// bar is left as it is.
					if (vValue >= 99) {

						removeFinishedAndOwnTasks();

					} else {
						vPhotoToLoad.vProgressBar.setVisibility(View.VISIBLE);
						vPhotoToLoad.vProgressBar.setProgress(vValue);
					}
				} else {

					// Both cancel and failure reach this branch, so the bar is hidden before the
					// list is pruned.
					vPhotoToLoad.vProgressBar.setVisibility(View.GONE);

					removeFinishedAndOwnTasks();
				}

			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
		}

		/** Drops finished tasks and this book's own, stepping back after each removal. */
		private void removeFinishedAndOwnTasks() {
			for (int i = 0; i < vArrayListFuture.size(); i++) {
				if (vArrayListFuture.get(i).vFuture.isDone()
						|| vArrayListFuture.get(i).vBookCode.equalsIgnoreCase(vPhotoToLoad.vBookId))
					vArrayListFuture.remove(i--);
			}
		}
	}

	/**
	 * Carries one download's id, URL, user list and bar from queuePhoto to the worker and its
	 * updates.
	 */
	private class PhotoToLoad {

		public String vBookId;
		public String vUrl;
		List<String> vUser;
		public ProgressBar vProgressBar;

		public PhotoToLoad(String pId, String pUrl, List<String> pUser,
				ProgressBar prog) {
			vBookId = pId;
			vUrl = pUrl;
			vUser = pUser;
			vProgressBar = prog;
		}
	}

}
