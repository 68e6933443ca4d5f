/*
 * Unzips a downloaded book archive into its folder on a worker thread and rebuilds the shared
 * MyApp page list, per-page link lists and per-page note lists from pages.xml and each page's
 * section file. The constructor shows ShelfListView's loading dialog and fixes the folder and
 * pages.xml paths. run() extracts the archive, asks the service for pages.xml if it is missing,
 * parses it with a SAX handler, then reads one section file per page and turns AUTOPLAY or
 * PLAYFLASH entries into notes. BookDisplay is created through the handler bound to the
 * constructing thread. The outcome reaches ShelfListView through vHandlerParserPagesXML3.
 */
package com.prilano.thread;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.example.zoompage2.page.BookDisplay;
import com.example.zoompage2.page.PageInfo;
import com.example.zoompage2.pageitem.LinkItem;
import com.example.zoompage2.pageitem.NoteItem;
import com.prilano.globalvars.MyApp;
import com.prilano.handler.PagesParserXMLHandler;
import com.prilano.items.PagesParserXMLData;
import com.prilano.services.myService;
import com.prilano.shelf.ShelfListView;
import com.prilano.utils.Logger;
import com.prilano.utils.Utils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class UpZipThread3 extends Thread {
	private String TAG = UnZipThread.class.getName();

	private myService vMyService;
	private Context vContext;
	private ShelfListView vShelfListView;
	private Bundle vBundle;
	private MyApp vMyApp;

	private Object[] result = null;
	private String vBookId;
	private String vPath;
	/**
	 * This Handler binds to the Looper of the thread that creates this object, so the Runnable
	 * posted at the end of run() executes there rather than on this worker thread.
	 */
	private Handler handler = new Handler();
	private File pathFilePage;
	private PagesParserXMLData vDataXML;

	public UpZipThread3(ShelfListView vShelfListView, String pBookId) {
		this.vShelfListView = vShelfListView;
		this.vMyApp = ((MyApp) vShelfListView.getApplication());
		this.vBookId = pBookId;
		this.vContext = vShelfListView.getApplicationContext();
		this.vBundle = new Bundle();
		this.vMyService = new myService(this.vContext);
		this.vPath = vMyApp.getPathFileBMO() + "/" + vBookId;
		this.pathFilePage = new File(vPath + "/" + "pages.xml");
		// The loading dialog appears when the thread object is created, before start() is called.
		this.vShelfListView.showDialog(this.vShelfListView.DIALOG_LOADING);
	}

	@Override
	public void run() {
		super.run();
		try {
			String downloadPath = this.vMyApp.getPathFileBMO() + "/" + this.vBookId
					+ ".bmo.download";

			ZipInputStream zin = new ZipInputStream(new FileInputStream(
					this.vMyApp.getPathFileBMO() + "/" + this.vBookId
							+ ".bmo.download"));
			byte[] buffer = new byte[2048];
			File fo = new File(this.vMyApp.getPathFileBMO() + "/"
					+ this.vBookId);
			if (!fo.exists())
				fo.mkdirs();

			ZipEntry ze = null;

			while ((ze = zin.getNextEntry()) != null) {
				Log.e(TAG, "Unzipping: " + ze.getName());
				try {
					// Canonicalising resolves "..", so an entry like "../x" falls outside fo and
					// is skipped. The trailing separator stops a sibling such as "<bookId>2/x"
					// from matching the prefix.
					File outFile = new File(fo, ze.getName());
					if (!outFile.getCanonicalPath().startsWith(
							fo.getCanonicalPath() + File.separator)) {
						Log.e(TAG, "Skipping entry outside book folder: " + ze.getName());
						continue;
					}
					FileOutputStream fout = new FileOutputStream(outFile);
					BufferedOutputStream bufout = new BufferedOutputStream(
							fout, buffer.length);
					int read = 0;
					// Reads stop at the end of the current entry, so each pass copies one entry
					// into its own file.
					while ((read = zin.read(buffer, 0, buffer.length)) != -1) {
						bufout.write(buffer, 0, read);
					}
					bufout.flush();
					bufout.close();
				} catch (Exception exc) {
					// A single entry that cannot be written is logged and does not stop extraction
					// of the others.
					Logger.appendLog(vShelfListView, exc.toString());
				}
			}
			zin.close();

			if (new File(this.vMyApp.getPathFileBMO() + "/" + this.vBookId
					+ ".bmo.download").exists()) {
				Utils.deleteDirectory(new File(this.vMyApp.getPathFileBMO()
						+ "/" + this.vBookId + ".bmo.download"));
			}

			// parser pages.xml
			this.vMyApp.pageList.clear();
			this.vMyApp.book = null;
			// If pages.xml did not come with the archive, the service is asked for it. If the file
			// is still absent, opening it below throws and the outer catch reports failure.
			if (!pathFilePage.exists())
				result = this.vMyService.onGetBookStructure(this.vMyApp.getUserAndDDcode().get(0), vBookId, vPath, "pages.xml");
			SAXParserFactory saxPF = SAXParserFactory.newInstance();
			SAXParser saxP = saxPF.newSAXParser();
			XMLReader xmlR = saxP.getXMLReader();
			// The entity features are disabled where the parser supports them; otherwise the
			// exception is ignored and parsing goes on.
			try {
				xmlR.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xmlR.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception ignored) {
				// parser does not support these features
			}
			PagesParserXMLHandler psaxHandler = new PagesParserXMLHandler();
			xmlR.setContentHandler(psaxHandler);
			FileInputStream pages = new FileInputStream(pathFilePage);
			xmlR.parse(new InputSource(pages));
			pages.close();
			vDataXML = psaxHandler.getPagesXMLData();
			/*
			 * Set Links, Notes
			 */
			this.vMyApp.links.clear();
			// links and notes both use page numbers as indexes, with index 0 as a placeholder.
			this.vMyApp.links.add(0, new ArrayList<LinkItem>());
			this.vMyApp.notes.clear();
			// The loop runs to pageCount inclusive, so notes has pageCount + 1 lists and
			// notes.get(temppage + 1) is valid. For example, 3 pages gives indexes 0 to 3.
			for (int p=0;p<=vDataXML.getPageCount();p++){
				this.vMyApp.notes.add(new ArrayList<NoteItem>());
			}

			List<String> tempParamList = this.vMyApp.getUserAndDDcode();
			// Page numbers are 1-based. Index 0 becomes page 1, whose full and mini URLs use the
			// first Fdata and Fmini entries with the first user entry and Utils.getUUID.
			for (int temppage = 0; temppage < vDataXML.getPageCount(); temppage++) {
				/*
				 * Fill Page List
				 */
				this.vMyApp.pageList.add(new PageInfo(
						vBookId,
						(temppage + 1),
						vMyApp.URL_DOWNLOAD_BOOK + "?pBook=" + vBookId
								+ "&pBookPage="
								+ vDataXML.getFdata().get(temppage) + "&pUser="
								+ tempParamList.get(0) + "&pDevice="
								+ Utils.getUUID(this.vContext),
						vMyApp.URL_DOWNLOAD_BOOK + "?pBook=" + vBookId
								+ "&pBookPage="
								+ vDataXML.getFmini().get(temppage) + "&pUser="
								+ tempParamList.get(0) + "&pDevice="
								+ Utils.getUUID(this.vContext)));
				/*
				 * Fill Links, Notes
				 */
				ArrayList<LinkItem> tempLinks = new ArrayList<LinkItem>();
				// Failures while reading a page's section file are caught per page. Notes added
				// before the failure stay, and the remaining pages are still processed.
				try {
					FileInputStream fstream = new FileInputStream(new File(this.vMyApp.getPathFileBMO() + "/" + this.vBookId + "/" + vDataXML.getFsections().get(temppage)));
					int intAvailable = fstream.available();
					if (intAvailable > 0) {
						DataInputStream in = new DataInputStream(fstream);
						BufferedReader br = new BufferedReader(
								new InputStreamReader(in));
						String strLine;

						/*
						 * Read File Line By Line
						 */
						while ((strLine = br.readLine()) != null) {
							// Print the content on the console
							System.out.println(strLine);

							String[] tempstrLine = strLine.split("\\t");
							String tempstrObject = tempstrLine[0];
							// A line without a tab has only one element, so this index throws and
							// ends reading for that page.
							String tempstrEvent = tempstrLine[1];
							/*
							 * Get Event Info
							 */
							String[] tempEventsplit = tempstrEvent.split("#");
							/*
							 * Get Object Info
							 */
							String[] tempObjectsplit = tempstrObject.split(":");

							String tempvTypeNote = null, tempvTextHighLight = null;
							int tempvPageIndex;
							// A type, a highlight text and a page index are taken only from object
							// parts with three or more ':' fields. With fewer fields,
							// tempvTypeNote stays null and no note is added.
							if (tempObjectsplit.length >= 3) { // if (not a
																// background)
								tempvTypeNote = tempObjectsplit[2] == "" ? "" : tempObjectsplit[2];
								// Only the first two characters become the page index, e.g. "07xy"
								// gives 7, and a shorter field throws.
								tempvPageIndex = Integer.parseInt(tempObjectsplit[0] == "" ? "": tempObjectsplit[0].substring(0, 2));
								tempvTextHighLight = tempObjectsplit[1] == "" ? "" : tempObjectsplit[1];
							}
							/*
							 * Get Regions Info
							 */
							int i = 0;
							// At least four '#' groups are required, in the order physical, type,
							// address, menu search, and each is split on commas.
							String[] tempPhysicalsplit = tempEventsplit[i++]
									.split(",");
							String[] tempTypesplit = tempEventsplit[i++]
									.split(",");
							String[] tempAddressplit = tempEventsplit[i++]
									.split(",");
							String[] tempMenuSearchsplit = tempEventsplit[i++]
									.split(",");
							NoteItem noteItem = new NoteItem();
							/*
							 * Add Note Item
							 */
							if (tempvTypeNote != null
									&& (tempvTypeNote.equalsIgnoreCase("AUTOPLAY") || tempvTypeNote.equalsIgnoreCase("PLAYFLASH"))) {
								this.vMyApp.notes.get(temppage + 1).add(new NoteItem((temppage + 1), Integer.parseInt(tempPhysicalsplit[0]), Integer.parseInt(tempPhysicalsplit[1]), "voice_auto", tempvTextHighLight));
							}
						}
					}
					fstream.close();
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}
				// Every page gets a links entry at index page number, even when its section file
				// failed.
				this.vMyApp.links.add((temppage + 1), tempLinks);
			}

			// After the loop, book is rebuilt from pageList starting at page 1, and success is
			// sent with status true, the book id and an empty message.
			this.handler.post(new Runnable() {
				public void run() {
					vMyApp.book = new BookDisplay(vShelfListView
							.getApplicationContext(), vMyApp.pageList, 1);
					vBundle.putBoolean("status", true);
					vBundle.putString("book_code", vBookId);
					vBundle.putString("message", "");
					Message msg = vShelfListView.vHandlerParserPagesXML3.obtainMessage();
					msg.setData(vBundle);
					vShelfListView.vHandlerParserPagesXML3.sendMessage(msg);
				}
			});
		} catch (Exception exc) {
			// The failure bundle carries status false and the exception text but no book_code, and
			// it is sent from this worker thread.
			this.vBundle.putBoolean("status", false);
			this.vBundle.putString("message", exc.toString());

			Message msg = vShelfListView.vHandlerParserPagesXML3.obtainMessage();
			msg.setData(vBundle);
			vShelfListView.vHandlerParserPagesXML3.sendMessage(msg);
		}
	}
}
