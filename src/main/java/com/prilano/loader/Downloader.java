/*
 * Downloads files in the background, one queued task per book code, and shows each task's progress
 * on a ProgressBar through a Handler. startDownload records the shelf and its MyApp, then
 * queuePhoto submits a PhotosLoader unless that book code is already listed, storing its Future
 * and runner in vArrayListFuture. The runner streams the URL in 1 KB chunks into a .bmo.download
 * file and posts BitmapDisplayer updates through mHandler. Those updates move the bar, prune the
 * list and refresh the shelf. onCancelTask raises the runner's stop flag; a stopped or failed
 * download posts a hide update and deletes its partial file.
 */
package com.prilano.loader;

import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.prilano.globalvars.MyApp;
import com.prilano.items.DownloadItem;
import com.prilano.shelf.ShelfListView;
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

public class Downloader {

	private String TAG = Downloader.class.getName();
	private ShelfListView vMyShelf;
	private MyApp vMyApp;
	/**
	 * Bound to the Looper of the thread that runs the constructor, so every posted BitmapDisplayer
	 * runs on that thread; building a Downloader on a thread without a Looper makes this
	 * initializer throw.
	 */
	final Handler mHandler = new Handler();

	public ExecutorService executorService;
	/**
	 * One entry per queued book code, holding the task's Future and its PhotosLoader; callers and
	 * BitmapDisplayer both read and change it.
	 */
	public ArrayList<DownloadItem> vArrayListFuture = new ArrayList<DownloadItem>();

	public Downloader() {

		try {
			// A single worker thread, so queued downloads run one after another in submission
			// order.
			executorService = Executors.newFixedThreadPool(1);
		} catch (Exception e) {
		}
	}

	public void startDownload(ShelfListView pMyShelf, String pId, String pUrl,
			List<String> pUser, ProgressBar prog) {

		// Overwritten on every call; the worker and BitmapDisplayer read these fields when they
		// run, so they use the shelf given most recently.
		this.vMyShelf = pMyShelf;
		this.vMyApp = (MyApp) vMyShelf.getApplication();

		queuePhoto(pId, pUrl, pUser, prog);

		// Shown even when queuePhoto skipped a duplicate or failed, because its exceptions are
		// swallowed.
		prog.setVisibility(View.VISIBLE);
	}

	private void queuePhoto(String pId, String pUrl, List<String> pUser,
			ProgressBar prog) {

		try {

			boolean vResult = false;

			// A case-insensitive match means this book is already listed, so nothing new is
			// submitted and its bar is not reset to 0.
			for (int i = 0; i < vArrayListFuture.size(); i++) {
				if (vArrayListFuture.get(i).vBookCode.equalsIgnoreCase(pId))
					vResult = true;
			}

			if (!vResult) {
				prog.setProgress(0);
				PhotoToLoad p = new PhotoToLoad(pId, pUrl, pUser, prog);
				PhotosLoader pl = new PhotosLoader(p);
				// The runner is kept as the item's third value so onCancelTask can cast it back
				// and set its stop flag.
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
					// The worker checks the flag once per chunk, so it stops after its next read,
					// then hides the bar and deletes the partial file.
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
		 * volatile so a stop set from the caller's thread is seen by the worker thread.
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
				urlConnection.setConnectTimeout(2000);
				urlConnection.connect();

				// getContentLength gives -1 when the server reports no length.
				int lenghtOfFile = urlConnection.getContentLength();
				Log.d("ANDRO_ASYNC", "Lenght of file: " + lenghtOfFile);

				if (lenghtOfFile == -1)
					urlConnection.connect();

				// download the file
				InputStream input = new BufferedInputStream(url.openStream());
				// Cancel and failure paths delete this same path, so they must build it the same
				// way.
				OutputStream output = new FileOutputStream(
						vMyApp.getPathFileBMO() + "/" + photoToLoad.vBookId
								+ ".bmo.download");

				byte data[] = new byte[1024];
				// long, so total * 100 stays exact past about 21 MB, where an int product would
				// overflow.
				long total = 0;
				int count, percent, lastPercent = 0;

				while ((count = input.read(data)) != -1) {

					if (vStop)
						break;

					total += count;
					output.write(data, 0, count);

					Log.e("Progress ", "" + (total * 100) / lenghtOfFile);
					// Example: for a 2048-byte file the first 1024-byte chunk gives 1024 * 100 /
					// 2048 = 50.
					percent = (int) ((total * 100) / lenghtOfFile);

					if ((percent >= 0) && (percent <= 100)) {

						// Posts only when the whole percent rises, so the UI thread gets at most
						// one update per step; as lastPercent starts at 0, a 0% value is never
						// posted.
						if (percent > lastPercent) {
							BitmapDisplayer bd = new BitmapDisplayer(true,
									percent, photoToLoad);
							mHandler.post(bd);
							lastPercent = percent;
						}

					}
				}

				// No post follows a normal finish; the last in-loop post, at 99 or 100, is what
				// triggers cleanup.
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

				// Any failure, such as a malformed URL or a connect timeout, hides the bar and
				// removes the partial file.
				BitmapDisplayer bd = new BitmapDisplayer(false, -1, photoToLoad);
				mHandler.post(bd);
				if(new File(vMyApp.getPathFileBMO()	+ "/" + photoToLoad.vBookId+ ".bmo.download").exists())
					Utils.deleteDirectory(new File(vMyApp.getPathFileBMO()	+ "/" + photoToLoad.vBookId+ ".bmo.download"));

			}
		}
	}

	/**
	 * Runs on the thread that created mHandler, so every change to vArrayListFuture made here
	 * happens on that thread. vStatus true with a value of 99 or more, or false, clears finished
	 * tasks and this book's own. Only the false case also hides the bar.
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
					// From 99% on, the download counts as complete: finished futures and this book's
					// are dropped and the shelf is refreshed.
					if (vValue >= 99) {

						removeFinishedAndOwnTasks();

						vMyShelf.onNotifyDataSetChanged();

					} else {
						vPhotoToLoad.vProgressBar.setVisibility(View.VISIBLE);
						vPhotoToLoad.vProgressBar.setProgress(vValue);
					}
				} else {

					vPhotoToLoad.vProgressBar.setVisibility(View.GONE);

					removeFinishedAndOwnTasks();

					vMyShelf.onNotifyDataSetChanged();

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
	 * Per-download data passed from queuePhoto to the worker and to every BitmapDisplayer it
	 * posts, all updating the same ProgressBar.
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
