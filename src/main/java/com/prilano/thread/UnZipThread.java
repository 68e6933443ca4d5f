/*
 * Extracts the downloaded archive <PathFileBMO>/<bookId>.bmo.download into the folder
 * <PathFileBMO>/<bookId>, then deletes the archive and reports to the shelf through
 * vHandlerParserPagesXML3. Each entry is checked against the folder's canonical path before it is
 * written. An entry that fails to write is logged and skipped without stopping the loop. The
 * result Bundle carries "status" and "message", plus "book_code" on success.
 */
package com.prilano.thread;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.prilano.globalvars.MyApp;
import com.prilano.items.PagesParserXMLData;
import com.prilano.services.myService;
import com.prilano.shelf.ShelfListView;
import com.prilano.utils.Logger;
import com.prilano.utils.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnZipThread extends Thread {
	private String TAG = UnZipThread.class.getName();

	private ShelfListView vShelfListView;
	private MyApp vMyApp;
	private File pathFilePage;
	private myService vMyService;
	private Bundle vBundle;
	private String vBookId;
	private Context vContext;
	private Handler handler = new Handler();
	private String vPath;
	private PagesParserXMLData vDataXML;
	private Object[] result = null;

	public UnZipThread(ShelfListView vShelfListView, String vBookId) {
		super();
		this.vShelfListView = vShelfListView;
		this.vMyApp = (MyApp) this.vShelfListView.getApplication();
		this.vBookId = vBookId;
		vContext = this.vShelfListView.getApplicationContext();
		vBundle = new Bundle();
		vMyService = new myService(vContext);
		vPath = this.vMyApp.getPathFileBMO() + "/" + this.vBookId;
		// Points at the pages.xml that extraction places inside the book's folder.
		pathFilePage = new File(vPath + "/pages.xml");
		this.vShelfListView.showDialog(this.vShelfListView.DIALOG_LOADING);
	}

	public void run() {
		super.run();

		try {
			 String downloadPath = this.vMyApp.getPathFileBMO()+"/"+this.vBookId+".bmo.download";
			ZipInputStream zin = new ZipInputStream(new FileInputStream(this.vMyApp.getPathFileBMO()+"/"+this.vBookId+".bmo.download"));
            ZipEntry ze = null;
            // This one 2048-byte buffer is reused for every entry and also sets each
            // BufferedOutputStream's size.
            byte[] buffer = new byte[2048];
            // Create the folder with book_id for unzip
            File file = new File(this.vMyApp.getPathFileBMO()+"/"+this.vBookId);
            if(!file.exists())
            	file.mkdirs();
			
            while ((ze = zin.getNextEntry()) != null) {
                Log.e(TAG, "Unzipping: " + ze.getName());
            	try {
                    // skip entries whose path escapes the target folder
                    File outFile = new File(file, ze.getName());
                    // The added File.separator stops a sibling such as <bookId>x from passing the
                    // prefix test. An entry named ../a resolves outside the folder and is logged
                    // and skipped.
                    if (!outFile.getCanonicalPath().startsWith(file.getCanonicalPath() + File.separator)) {
                        Logger.appendLog(this.vShelfListView, "Skipping entry outside target: " + ze.getName());
                        continue;
                    }
                    FileOutputStream fout = new FileOutputStream(file+"/" + ze.getName());
                    BufferedOutputStream bufout = new BufferedOutputStream(fout, buffer.length);
                    int read = 0;
                    // zin.read returns -1 at the end of the current entry, not the whole archive,
                    // so this loop copies exactly one entry.
                    while((read = zin.read(buffer, 0, buffer.length)) != -1) {
                        bufout.write(buffer, 0, read);
                    }
                    bufout.flush();
                    bufout.close();
                } catch(Exception ex){
                	// Because a failed entry is only logged, status can still end true with some
                	// files missing.
                	Logger.appendLog(this.vShelfListView, ex.toString()); 
                }
            }
            zin.close();

			 // The archive is removed only after the whole stream has been read, and
			 // Utils.deleteDirectory is given the archive file itself.
			 if(new File(this.vMyApp.getPathFileBMO()+"/"+this.vBookId+".bmo.download").exists()){
			 	Utils.deleteDirectory(new File(this.vMyApp.getPathFileBMO()+"/"+this.vBookId+".bmo.download"));
			}
			 
			this.vBundle.putBoolean("status", true);
			this.vBundle.putString("book_code", this.vBookId);
			this.vBundle.putString("message", "");
			Message message = vShelfListView.vHandlerParserPagesXML3
					.obtainMessage();
			message.setData(this.vBundle);
			vShelfListView.vHandlerParserPagesXML3.sendMessage(message);

		} catch (Exception e) {
			// A failure opening or reading the archive skips deletion and reports status false
			// with no book_code.
			this.vBundle.putBoolean("status", false);
			this.vBundle.putString("message", e.toString());
			Message message = vShelfListView.vHandlerParserPagesXML3
					.obtainMessage();
			message.setData(this.vBundle);
			vShelfListView.vHandlerParserPagesXML3.sendMessage(message);
		}

	}
}
