package com.prilano.shelf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.example.zoompage2.cache.FileCache;
import com.example.zoompage2.cache.MemoryCache;
import com.ilovelibrary.v3.patch1.ebooksignal.R;
import com.prilano.items.LoaderItem;
import com.prilano.utils.Logger;
import com.prilano.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ShelfLoader {

	private String TAG = ShelfLoader.class.getName();	
	private MemoryCache memoryCache = new MemoryCache();
	private FileCache fileCache;
	/**
	 * Weak keys let recycled or destroyed ImageViews be collected; the map is synchronized because
	 * it is touched from callers on several threads.
	 */
	private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private Handler handler = new Handler();
	private int stub_id = R.drawable.default_cover;	
	private Context vContext;
	public ExecutorService vExecutorService;	
	public ArrayList<LoaderItem> vArrayListFuture = new ArrayList<LoaderItem>();	
	
	public ShelfLoader(Context context) {
		fileCache = new FileCache(context);
		this.vContext = context;
		// A single worker thread means covers download one at a time, in queue order.
		vExecutorService = Executors.newFixedThreadPool(1);
	}

	/**
	 * @desc Main Entry Point to get image from Cache or Network.
	 * */
	public void DisplayImage(String book_id, String url, ImageView imageView, ProgressBar progressBar) {
		/** desc : remember the url wanted by this image view (weak reference) **/
		imageViews.put(imageView, url);
		/** desc : set image from memoryCache**/
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			progressBar.setVisibility(View.INVISIBLE);
		} else {
			queuePhoto(book_id, url, imageView, progressBar);
			// The placeholder is shown until BitmapDisplayer replaces it on the UI thread.
			imageView.setImageResource(stub_id);
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * @desc Queue a load task for the url unless one is already queued.
	 * */
	private void queuePhoto(String book_id, String url, ImageView imageView, ProgressBar progressBar) {
		try {			
			// Caps the queue at 11 entries: once there are more than 10, the oldest task is
			// stopped and cancelled before a new one can be added.
			if(vArrayListFuture.size() > 10){				
				((PhotosLoader)vArrayListFuture.get(0).vObject).onStop(true);
				vArrayListFuture.get(0).vFuture.cancel(true);
				vArrayListFuture.remove(0);
			}			
			boolean vAlreadyQueued = false;
			// A url already queued (compared ignoring case) for the same view is not queued again;
			// another view asking for it gets its own task, which finds the file cached.
			for(int i=0;i < vArrayListFuture.size();i++){
				/** desc : check same name loader page. **/
				if(isQueuedFor(i, url, imageView)){
					vAlreadyQueued = true;					
				}
			}			
			if(vAlreadyQueued == false){								
				PhotoToLoad p 		= new PhotoToLoad(book_id, url, imageView, progressBar);
				PhotosLoader vPhotosLoader = new PhotosLoader(p);
				Future<?> vFuture =	vExecutorService.submit(vPhotosLoader);				
				vArrayListFuture.add(new LoaderItem(book_id, url, vFuture, vPhotosLoader));
			}
		} catch (Exception e) {
			Logger.appendLog(vContext, TAG + " : " + e.toString());
		}
	}	
	
	/**
	 * @desc Stop all queued and running downloads.
	 * */
	private void onStopAllTask(){
		try{
			// Walks backwards so remove(i) does not shift entries that are still to be visited.
			for (int i = vArrayListFuture.size() - 1;i >= 0; i--){														
				((PhotosLoader)vArrayListFuture.get(i).vObject).onStop(true);
				vArrayListFuture.get(i).vFuture.cancel(true);
				vArrayListFuture.remove(i);
			}
		}catch(Exception e){
			Logger.appendLog(vContext, TAG + " : " + e.toString());
		}
	}
	
	/**
	 * @desc Whether entry i loads the url (compared ignoring case) for the view.
	 * */
	private boolean isQueuedFor(int i, String url, ImageView imageView){
		return vArrayListFuture.get(i).vNamePage.equalsIgnoreCase(url)
				&& ((PhotosLoader) vArrayListFuture.get(i).vObject).photoToLoad.imageView == imageView;
	}
	
	/**
	 * @desc Stop download current page by url, for the view that asked for it
	 * */
	private void onStopFutureByURL(String url, ImageView imageView){		
		// Removing inside this forward loop shifts the next entry into index i, so that entry is
		// not checked in this pass.
		for (int i = 0;i < vArrayListFuture.size(); i++){
			if(isQueuedFor(i, url, imageView)){
				((PhotosLoader)vArrayListFuture.get(i).vObject).onStop(true);
				vArrayListFuture.get(i).vFuture.cancel(true);
				vArrayListFuture.remove(i);
			}
		}		
	}	
	
	/**
	 * @desc Get Bitmap for url from the file cache, else download it.
	 * */
	private Bitmap getBitmap(String book_id, String url) {
		// The file cache is tried first; a file that exists but fails to decode falls through to a
		// fresh download.
		File f = fileCache.getFile(url);
		/** desc : from SDCard**/
		if (f.exists()) {
			Bitmap b = decodeFile(f);			
			if (b != null){
				return b;
			}
		}
		/** desc : from web**/
		try {			
			Bitmap bitmap = null;
			if(Utils.isOnline(vContext)){
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setInstanceFollowRedirects(true);
				InputStream is = conn.getInputStream();
				OutputStream os = new FileOutputStream(f);
				Utils.CopyStream(is, os);
				is.close();
				os.close();
				conn.disconnect();
				if(f.exists()){
					bitmap = decodeFile(f);
					if (bitmap == null) {
						// A downloaded file that is not a valid image is deleted so the next
						// request downloads it again instead of reusing it.
						Utils.deleteDirectory(f);
					}
					return bitmap;
				}
			}
		} catch (Exception e) {
			Logger.appendLog(vContext, TAG + " : " + e.toString());
		}		
		// Returns null when offline, on any network error, or when the file is missing after the
		// copy.
		return null;
	}

	/**
	 * @desc decodes image file
	 * */
	private Bitmap decodeFile(File f) {
		Bitmap bitmap = null;
		try {
			BitmapFactory.Options option = new BitmapFactory.Options();
			// A sample size of 1 decodes at full resolution with no downscaling.
			option.inSampleSize = 1;
			FileInputStream stream = new FileInputStream(f);
			bitmap = BitmapFactory.decodeStream(stream, null, option);
			stream.close();
			return bitmap;            
		} catch (Exception e) {
			Logger.appendLog(vContext, "getBitmap : " + e.toString());
		}
		return null;
	}

	// Task for the queue
	private class PhotoToLoad {
		
		public String book_id;
		public String url;
		public ImageView imageView;
		public ProgressBar progressBar;

		public PhotoToLoad(String book_id, String url, ImageView imageView, ProgressBar progressBar) {
			this.book_id 		= book_id;		
			this.url 			= url;
			this.imageView 		= imageView;
			this.progressBar	= progressBar;
		}
	}

	class PhotosLoader implements Runnable {
		
		PhotoToLoad photoToLoad;
		/**
		 * Set through onStop from other threads; it is checked once, before the download starts.
		 */
		volatile Boolean vStop = false;		
		
		PhotosLoader(PhotoToLoad photoToLoad) {
			this.photoToLoad = photoToLoad;
		}
		
		public void onStop(Boolean status){
			this.vStop = status;
		}
		
		@Override
		public void run() {
			try {
				if(!vStop){
					Bitmap bmp 			= getBitmap(photoToLoad.book_id, photoToLoad.url);
					// A null bitmap is stored as well, under the same url.
					memoryCache.put(photoToLoad.url, bmp);
					BitmapDisplayer bd 	= new BitmapDisplayer(bmp, photoToLoad);
					handler.post(bd);
				}
			} catch (Throwable th) {				
				Logger.appendLog(vContext, th.toString());
			}
		}
	}

	// Used to display bitmap in the UI thread
	class BitmapDisplayer implements Runnable {

		Bitmap bitmap;
		PhotoToLoad photoToLoad;

		public BitmapDisplayer(Bitmap b, PhotoToLoad p) {
			bitmap 		= b;
			photoToLoad = p;
		}

		@Override
		public void run() {
			try{
				if (!photoToLoad.url.equals(imageViews.get(photoToLoad.imageView))) {
					// The view was reused for another book, whose own load paints it.
				} else if (bitmap != null) {
					photoToLoad.imageView.setImageBitmap(bitmap);
					photoToLoad.imageView.postInvalidate();
					photoToLoad.progressBar.setVisibility(View.INVISIBLE);
				} else {
					photoToLoad.imageView.setImageResource(stub_id);
					photoToLoad.progressBar.setVisibility(View.INVISIBLE);
				}
				// Once the image is displayed, the finished task is dropped so the same url can be
				// queued again later; other views' tasks for the url still run.
				onStopFutureByURL(photoToLoad.url, photoToLoad.imageView);
				Log.e(TAG, "++++>" + vArrayListFuture.size());	
				
			}catch(Exception e){
				Logger.appendLog(vContext, e.toString());
			}
		}
	}

	/**
	 * @desc Stops service download
	 * */
	public void stopExecutorService() {
		try{
			onStopAllTask();			
			memoryCache.clear();
			Log.e(TAG, "++++>" + vArrayListFuture.size());
		}catch (Exception e) {
			Logger.appendLog(vContext, e.toString());			
		}	
	}
}
