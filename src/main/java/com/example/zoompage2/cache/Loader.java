/*
 * Loads page images for a book on one background thread and hands them back to the UI thread.
 * DisplayImage queues a PhotosLoader per URL unless that URL is already pending. The worker reads
 * the page's zip from the file cache, or downloads it into that cache file, opens the encrypted
 * entry with a password built from the entry and book, and decodes a downsampled bitmap.
 * BitmapDisplayer then shows the bitmap or the placeholder, tells the book, and removes the URL
 * from vArrayListFuture. Load errors are logged and shown as a dialog through errorHandler.
 */
package com.example.zoompage2.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import com.example.zoompage2.page.PageObject;
import com.ilovelibrary.v3.patch1.ebooksignal.R;
import com.prilano.globalvars.MyApp;
import com.prilano.items.LoaderItem;
import com.prilano.utils.Logger;
import com.prilano.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.io.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;

public class Loader
{
	private String TAG=Loader.class.getName();
	
	private MemoryCache memoryCache=new MemoryCache();
	private FileCache fileCache;
    private ExecutorService executorService;
    /**
     * Both handlers use the no-argument constructor, so they post to the Looper of the thread that
     * builds the Loader; displaying bitmaps and showing dialogs both depend on that being the UI
     * thread.
     */
    private Handler handler=new Handler();
    private Handler errorHandler=new Handler();
    private Context vContext;
    
    /**
     * Placeholder drawable shown while a page loads and again after a load that produced no
     * bitmap.
     */
    private int stub_id = R.drawable.page_load;
    private MyApp vMyApp;

	/**
	 * One entry per pending URL, holding its Future and its PhotosLoader. queuePhoto reads it to
	 * avoid double submission, and entries leave when BitmapDisplayer finishes or all tasks are
	 * stopped.
	 */
	public ArrayList<LoaderItem> vArrayListFuture = new ArrayList<LoaderItem>();
    
    public Loader(Context context)
    {
    	this.vMyApp = (MyApp) context.getApplicationContext();
    	this.fileCache = new FileCache(context);
    	// A single worker means pages are fetched and decoded strictly in submission order, one
    	// bitmap in memory at a time.
    	this.executorService = Executors.newFixedThreadPool(1);
    	this.vContext = context;
    }
    
    /**
     * Queues before showing the stub. Reporting true (failed) to the book makes it rescale the
     * page to the stub until the displayer reports the real result.
     */
    public void DisplayImage(String vCodeBook, String url, ImageView imageView,PageObject page)
    {
    	queuePhoto(vCodeBook,url, imageView,page);
    	imageView.setImageResource(stub_id);//loading bitmap
    	vMyApp.book.bitmapLoaded(page,true);
    }
    
    private float screenHeight;
    private float screenWidth;
    
    /**
     * Stores the dimensions in portrait order, so (1920, 1080) becomes width 1080 and height 1920.
     */
    public void setScreenDimension(float width, float height)
    {
    	if(width>height)
    	{
    		screenHeight = width;
    		screenWidth = height;
    	}
    	else
    	{
    		screenWidth = width;
    		screenHeight = height;	
    	}
    }
    
    private void queuePhoto(String vCodeBook, String url, ImageView imageView,PageObject page)
	{
    	try
    	{
    		//  queue the page only once
    		boolean vAlreadyQueued = false;
    		// The match ignores case. A URL still pending is not resubmitted, so repeated calls
    		// only reset the placeholder.
    		for(int i=0;i<vArrayListFuture.size();i++)
    		{
    			if(vArrayListFuture.get(i).vNamePage.equalsIgnoreCase(url))
    			{
    				vAlreadyQueued = true;
    			}
    		}
    		if(vAlreadyQueued == false)
    		{
    			PhotoToLoad photoToLoad=new PhotoToLoad(vCodeBook,url, imageView);
    			PhotosLoader photoLoaderQueue = new PhotosLoader(photoToLoad,page);
    			// The runnable is kept next to its Future so the stop methods can set its flag.
    			vArrayListFuture.add(new LoaderItem(vCodeBook,url, executorService.submit(photoLoaderQueue), photoLoaderQueue));
    		}
    	}
    	catch(Exception e)
    	{
    		
    	}
	}
    
    
    /**
     * Walks backwards so remove(i) never shifts an entry not yet visited. Stopping only sets the
     * flag, so a task that has not started skips loading, while one already running still
     * finishes; no Future is cancelled.
     */
    public void onStopAllTask()
	{
		try
		{
			for(int i=vArrayListFuture.size()-1;i>=0;i--)
			{
				((PhotosLoader) vArrayListFuture.get(i).vObject).onStop(true);
				vArrayListFuture.remove(i);
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, e.toString());
		}
	}
    
    /**
     * Called from BitmapDisplayer once a result is shown, freeing the URL so a later DisplayImage
     * can load it again.
     */
    private void onStopFutureByURL(String url)
	{
		for(int i=0;i<vArrayListFuture.size();i++)
		{
			if(vArrayListFuture.get(i).vNamePage.equalsIgnoreCase(url))
			{
				((PhotosLoader) vArrayListFuture.get(i).vObject).onStop(true);
				vArrayListFuture.remove(i);
			}
		}
	}
    
    /**
     * Runs on the executor thread. It tries the cached zip file first, then downloads it into the
     * same file. Every failure path returns null, and errors are also posted as a dialog through
     * errorHandler.
     */
    private Bitmap getBitmap(String vCodeBook, String url,PageObject page)
    {
    	try
    	{
    		// The cache file sits under the book's folder inside the BMO path and is keyed by the
    		// URL.
    		File f = fileCache.getFile(vMyApp.getPathFileBMO()+"/"+vCodeBook, url);
    		//from file cache
    		if (f.exists())
    		{
    			ZipInputStream inputStream = decodeDecrypt(vCodeBook, f);
    			Bitmap b = decodeFile(inputStream);
    			// A cached file that decodes to null falls through to the download, which
    			// overwrites the same file.
    			if (b != null)
    				return b;
    		}
    		
    		try
    		{
    			//from web
    			URL imageUrl = new URL(url);
    			HttpURLConnection conn = (HttpURLConnection)imageUrl.openConnection();
    			// Both connect and read give up after 10 seconds, and the exception lands in the
    			// inner catch below.
    			conn.setConnectTimeout(10000);
    			conn.setReadTimeout(10000);
    			conn.setInstanceFollowRedirects(true);
    			InputStream is = conn.getInputStream();
    			
    			OutputStream os = new FileOutputStream(f);
    			CopyStream(is, os);
    			os.close();
    			conn.disconnect();
    			
    			if(f.exists())
    			{
    				ZipInputStream inputStream = decodeDecrypt(vCodeBook, f);
    				return decodeFile(inputStream);
    			}
    		}
    		catch (Exception e)
    		{
				Logger.appendLog(vContext, TAG+":"+e.toString());
				HandlerError handlerError = new HandlerError(e.toString());
				errorHandler.post(handlerError);
    		}
    	}
    	catch (Exception e)
    	{
    		Logger.appendLog(vContext, TAG+":"+e.toString());
    		HandlerError handlerError = new HandlerError(e.toString());
    		errorHandler.post(handlerError);
    	}
		return null;
    }
    
    /**
     * Returns 1 when both sides fit, else the smaller rounded ratio. For a 3000x4000 image and
     * 1500x1500 limits: height 4000/1500 rounds to 3, width 3000/1500 gives 2, so 2 is used.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options,int reqWidth, int reqHeight)
	{
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		if (height > reqHeight || width > reqWidth)
		{
			// Calculate ratios of height and width to requested height and width
			final int heightRatio = Math.round((float) height / (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);
			// Choose the smallest ratio as inSampleSize value
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}
		return inSampleSize;
	}
    
    /**
     * Needs the whole entry in memory because the image is decoded twice, once for bounds and once
     * for pixels. A null stream makes the first read throw, which ends here as a null bitmap.
     */
    private Bitmap decodeFile(net.lingala.zip4j.io.ZipInputStream zipInputStream)
    {
    	try
    	{
    		//read the whole entry into memory
    		byte[] filebytes = new byte[0];
	        byte[] buffer = new byte[2048];
			int read;
			int totalRead = 0;
			int limitWidth = 0;
			int limitHeight = 0;
			
			// The RAM figure, divided twice by 1024, is compared with 800. Above it, images are
			// sampled against 2000 px per side, otherwise against 1500.
			long maxMemory = Utils.getTotalRAM()/1024/1024;
		 	
			if (maxMemory>800)
			{	
				limitWidth = 2000;//larger limit for devices with more RAM
				limitHeight = 2000;
			}else {
				limitWidth = 1500;
				limitHeight = 1500;
			}
			
			while ((read = zipInputStream.read(buffer)) > -1)
			{
				if (read != 0)
				{
					if (totalRead + read > filebytes.length)
					{
						// The buffer doubles past what is needed: the first 2048-byte chunk
						// allocates 4096, and a chunk that would reach 6144 allocates 12288.
						byte[] newfilebytes = new byte[(totalRead + read) * 2];
						System.arraycopy(filebytes, 0, newfilebytes, 0, totalRead);
						filebytes = newfilebytes;
					}
					System.arraycopy(buffer, 0, filebytes, totalRead, read);
					totalRead += read;
				}
			}
			// The entry stream is closed before decoding because every byte is already in
			// filebytes.
			zipInputStream.close(true);
			
    		//Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options(); 
    		// This pass only fills outWidth and outHeight, which calculateInSampleSize needs,
    		// without allocating pixels.
    		o.inJustDecodeBounds = true;
    		BitmapFactory.decodeByteArray(filebytes, 0, totalRead,o); 
    		o.inSampleSize=calculateInSampleSize(o,limitWidth,limitHeight);
    		o.inPurgeable = true;
    		o.inInputShareable = true;
    		o.inJustDecodeBounds=false;
    		o.inPreferredConfig = Bitmap.Config.ARGB_8888;
    		
    		Log.e(TAG,"");
    		//Decode with inSampleSize
    		Bitmap bitmapSource = BitmapFactory.decodeByteArray(filebytes, 0, totalRead,o);
    		return bitmapSource;
    	}
    	catch (Exception e)
    	{
    		Logger.appendLog(vContext, e.toString());
    		return null;
    	}
    }
    
    /**
     * Every encrypted header gets its own password from its file name, the book code,
     * Utils.getUUID and the first getUserAndDDcode value. If several are encrypted, the stream of
     * the last one is returned. If none is, or opening fails, the result is null.
     */
    private net.lingala.zip4j.io.ZipInputStream decodeDecrypt(String vCodeBook, File f)
    {
    	ZipInputStream inputStream = null;
    	try
    	{
    		ZipFile zipFile = new ZipFile(f);
    		List<?> fileHeaders = zipFile.getFileHeaders();
    		
    		for (int i = 0; i < fileHeaders.size(); i++) 
        	{
    			FileHeader fileHeader = (FileHeader)fileHeaders.get(i);
    			if (fileHeader.isEncrypted()) 
    			{
    				String PASSWORD =  fileHeader.getFileName()+"."+vCodeBook +"@"+ Utils.getUUID(vContext)+"."+
    						(vMyApp.getUserAndDDcode().get(0)+".OPS");
    		    	fileHeader.setPassword(PASSWORD.toCharArray());
    				 inputStream = zipFile.getInputStream(fileHeader);
    			}
    		}
        	return inputStream;
    	}
    	catch (Exception e)
    	{
    		Logger.appendLog(vContext, e.toString());
    		return inputStream;
    	}
    }
    
    /**
     * Only stops and forgets the queued tasks through onStopAllTask. The executor itself keeps
     * running and can accept later submissions.
     */
    public void stopExecutorService()
    {
    	try {
        	onStopAllTask();
		} catch (Exception e) {
			Logger.appendLog(vContext, TAG+" : "+e.toString());
		}
    }
    
    private class PhotoToLoad
    {
    	public String url;
    	public ImageView imageView;
    	public String bookCode;
    	
    	public PhotoToLoad(String vCodeBook,String u, ImageView i)
    	{
    		bookCode = vCodeBook;
    		url=u; 
    		imageView=i;
    	}
    }
	
	class PhotosLoader implements Runnable
	{
		PhotoToLoad photoToLoad;
		PageObject page;
		/**
		 * Volatile so a flag set by onStop from another thread is seen by the worker. It is
		 * checked only once, before loading begins.
		 */
		volatile Boolean vStop = false;
		
		PhotosLoader(PhotoToLoad photoToLoad,PageObject page)
		{
			this.photoToLoad=photoToLoad;
			this.page = page;
		}
		
		public void onStop(Boolean vSet)
		{
			this.vStop = vSet;
		}
    
		@Override
		public void run()
		{
			try
			{
				if(vStop==false)
				{
					Bitmap bmp=getBitmap(photoToLoad.bookCode,photoToLoad.url,page);
					// A null bitmap goes through the displayer too, which shows the placeholder
					// on the UI thread and frees the URL.
					BitmapDisplayer bd=new BitmapDisplayer(bmp, photoToLoad, page);
					handler.post(bd);
				}
			}
			catch(Throwable th)
			{
				// Throwable also covers errors such as running out of memory while decoding. The
				// placeholder is still posted so the URL gets released.
				handler.post(new BitmapDisplayer(null, photoToLoad, page));
				Logger.appendLog(vContext, TAG+" : "+th.toString());
			}
		}
	}
	
    //Shows a loaded bitmap in its ImageView
	class BitmapDisplayer implements Runnable
	{
		/**
		 * May be null, which selects the placeholder branch in run.
		 */
		Bitmap bitmap;
		PhotoToLoad photoToLoad;
		PageObject page;
		
		public BitmapDisplayer(Bitmap b, PhotoToLoad p,PageObject page)
		{
			bitmap=b;
			photoToLoad=p;
			this.page = page;
		}
		
		@Override
		public void run()
		{
    		try
    		{
    			// Reports false only for a real bitmap, so the book calls page.bitmapLoaded only
    			// then. Both branches still rescale and refresh.
    			if(bitmap!=null)
    			{
    				photoToLoad.imageView.setImageBitmap(bitmap);
    				vMyApp.book.bitmapLoaded(page, false);
    			}
    			else
    			{
    				photoToLoad.imageView.setImageResource(stub_id);
    				vMyApp.book.bitmapLoaded(page, true);
    			}
    			
    			// Runs after either outcome. Without it the URL would stay listed, and queuePhoto
    			// would never load that page again.
    			onStopFutureByURL(photoToLoad.url);
    		}
    		catch(Exception e)
    		{
    			Logger.appendLog(vContext, e.toString());
    		}
    	}
	}
    
	/**
	 * Copies in 1 KB chunks until read returns -1. It closes neither stream, and a read or write
	 * error is logged and ends the copy early.
	 */
	private void CopyStream(InputStream is, OutputStream os)
    {
    	try
    	{
    		final int buffer_size=1024;
	    	byte[] bytes=new byte[buffer_size];
	        for(;;)
	        {
	          //Read byte from input stream
	          int count=is.read(bytes, 0, buffer_size);
	          if(count==-1)
	              break;
	          //Write byte from output stream
	          os.write(bytes, 0, count);
	        }
    	}
    	catch(Exception ex)
    	{
    		Logger.appendLog(vContext, TAG+" : "+ex.toString());
    	}
    }
	
	/**
	 * Posted to errorHandler, so the dialog is raised on that handler's thread rather than on the
	 * worker.
	 */
	class HandlerError implements Runnable
	{
		String vMessage;
		
		public HandlerError(String vError)
		{
			vMessage = vError;
		}
		
		@Override
		public void run()
		{
			vMyApp.onShownDialog(vMessage);
		}
	}
	
}
