/*
 * Extracts a downloaded book archive into the book's folder on a background thread, then parses
 * its pages.xml and rebuilds the page list and per-page link lists held in the shared MyApp
 * object. The constructor fixes the folder and pages.xml paths from the book id. run() unzips the
 * archive, asks the service for pages.xml when the archive lacks it, parses it with a SAX handler
 * and reads one section file per page. BookDisplay is then built through the handler created with
 * this object. The result goes to PreReader's vHandlerParserPagesXML2 as a Bundle with status,
 * book_code and message keys.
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
import com.prilano.reader.PreReader;
import com.prilano.services.myService;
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

public class UnZipThread2 extends Thread {
	private String TAG = UnZipThread2.class.getName();

	private myService vMyService;
	private Context vContext;
	private PreReader vPreReader;
	private Bundle vBundle;
	private MyApp vMyApp;

	private Object[] result = null;
	private String vBookId;
	private String vPath;
	/**
	 * A Handler made with no Looper argument binds to the thread that constructs this object, so
	 * the Runnable posted at the end of run() runs there and not on this worker thread.
	 */
	private Handler handler = new Handler();
	private File pathFilePage;
	private PagesParserXMLData vDataXML;

	public UnZipThread2(PreReader vPreReader, String pBookId) {
		this.vPreReader = vPreReader;
		this.vMyApp = ((MyApp) vPreReader.getApplication());
		this.vBookId = pBookId;
		this.vContext = vPreReader.getApplicationContext();
		this.vBundle = new Bundle();
		this.vMyService = new myService(this.vContext);
		// vPath is the extraction folder, <bmo>/<bookId>, and pages.xml is expected directly
		// inside it.
		this.vPath = vMyApp.getPathFileBMO() + "/" + vBookId;
		this.pathFilePage = new File(vPath + "/" + "pages.xml");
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
					// The canonical form resolves "..", so an entry such as "../other/x" lands
					// outside fo and is skipped. The added separator keeps a sibling folder such
					// as "<bookId>2/x" from passing the prefix test.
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
					// zin.read returns -1 at the end of the current entry, not of the whole
					// archive, so this loop copies exactly one entry.
					while ((read = zin.read(buffer, 0, buffer.length)) != -1) {
						bufout.write(buffer, 0, read);
					}
					bufout.flush();
					bufout.close();
				} catch (Exception exc) {
					// A failing entry, such as a directory entry that cannot be opened as a file,
					// is logged and extraction continues with the next entry.
					Logger.appendLog(vPreReader, exc.toString());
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
			// When the archive had no pages.xml, the service is asked for it with the first user
			// entry, book id, target folder and file name. If the file is still missing, the
			// FileInputStream below throws and the outer catch reports failure.
			if (!pathFilePage.exists())
				result = this.vMyService.onGetBookStructure(this.vMyApp.getUserAndDDcode().get(0), vBookId, vPath, "pages.xml");
			SAXParserFactory saxPF = SAXParserFactory.newInstance();
			SAXParser saxP = saxPF.newSAXParser();
			XMLReader xmlR = saxP.getXMLReader();
			// The entity features are switched off where supported; a parser that rejects these
			// feature names keeps its defaults.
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
			// vDataXML supplies the page count and, for each page index, the values used below for
			// the two page URLs and for the section file name.
			vDataXML = psaxHandler.getPagesXMLData();
			/*
			 * Set Links
			 */
			this.vMyApp.links.clear();
			this.vMyApp.notes.clear();
			// Index 0 holds an empty placeholder and page n's list goes to index n, so page
			// numbers index links directly.
			this.vMyApp.links.add(0, new ArrayList<LinkItem>());

			List<String> tempParamList = this.vMyApp.getUserAndDDcode();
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
				ArrayList<NoteItem> tempNotes = new ArrayList<NoteItem>();
				// Any failure while reading a page's section file, such as a missing file or a
				// malformed line, is caught below. That page keeps what was gathered before the
				// failure and the loop moves on.
				try {
					FileInputStream fstream = new FileInputStream(new File(this.vMyApp.getPathFileBMO() + "/" + this.vBookId + "/" + vDataXML.getFsections().get(temppage)));
					int intAvailable = fstream.available();
					// A file reporting zero available bytes is treated as having no lines.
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

							// Each line holds an object part and an event part separated by a tab.
							// A line with no tab leaves one element, so index 1 throws.
							String[] tempstrLine = strLine.split("\\t");
							String tempstrObject = tempstrLine[0];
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
							// Only object parts with at least three ':' fields are read. For
							// example, "05ab:text:AUTOPLAY" gives page index 5 from the first two
							// characters, highlight "text" and type "AUTOPLAY".
							if (tempObjectsplit.length >= 3) { // if (not a
																// background)
								tempvTypeNote = tempObjectsplit[2] == "" ? "" : tempObjectsplit[2];
								tempvPageIndex = Integer.parseInt(tempObjectsplit[0] == "" ? "": tempObjectsplit[0].substring(0, 2));
								tempvTextHighLight = tempObjectsplit[1] == "" ? "" : tempObjectsplit[1];
							}
							/*
							 * Get Regions Info
							 */
							int i = 0;
							String[] tempPhysicalsplit = tempEventsplit[i++]
									.split(",");

							String[] tempTypesplit = tempEventsplit[i++]
									.split(",");
							String[] tempAddressplit = tempEventsplit[i++]
									.split(",");
							String[] tempMenuSearchsplit = tempEventsplit[i++]
									.split(",");
							/*
							 * Add Note Item
							 */
							tempNotes.add(new NoteItem());
						}
					}
					fstream.close();
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}
				// This runs after the try, so every page gets its list, including pages whose
				// section file failed.
				this.vMyApp.links.add((temppage + 1), tempLinks);
			}

			// After all pages are listed, building BookDisplay and replying happen on the
			// handler's thread, with status true, the book id and an empty message.
			this.handler.post(new Runnable() {
				public void run() {
					vMyApp.book = new BookDisplay(vPreReader
							.getApplicationContext(), vMyApp.pageList, 1);
					vBundle.putBoolean("status", true);
					vBundle.putString("book_code", vBookId);
					vBundle.putString("message", "");
					Message msg = vPreReader.vHandlerParserPagesXML2
							.obtainMessage();
					msg.setData(vBundle);
					vPreReader.vHandlerParserPagesXML2.sendMessage(msg);
				}
			});
		} catch (Exception exc) {
			// On failure the status and the exception text are sent to PreReader.
			this.vBundle.putBoolean("status", false);
			this.vBundle.putString("message", exc.toString());
			// On failure the message is sent straight from this worker thread, and book_code is
			// left unset.
			Message msg = vPreReader.vHandlerParserPagesXML2.obtainMessage();
			msg.setData(vBundle);
			vPreReader.vHandlerParserPagesXML2.sendMessage(msg);
		}
	}
}
