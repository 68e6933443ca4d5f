/*
 * Prepares a downloaded book for reading. It parses the book's pages.xml, builds one PageInfo per
 * page in MyApp.pageList with full-size and thumbnail download URLs, and creates MyApp.book
 * through a Handler. The constructor works on the calling activity: it shows the loading dialog,
 * locks the orientation to the current shape and creates the Handler on the calling thread, whose
 * Looper later runs the BookDisplay construction. Results reach the shelf's handlerPreOpenBook as
 * a Bundle with "status" plus either "book_code" or "message". run parses with SAX; run2 builds
 * the same kind of list with DOM.
 */
package com.prilano.thread;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;

import com.example.zoompage2.page.BookDisplay;
import com.example.zoompage2.page.PageInfo;
import com.prilano.configs.myConfig;
import com.prilano.globalvars.MyApp;
import com.prilano.handler.PagesParserXMLHandler;
import com.prilano.items.PagesParserXMLData;
import com.prilano.services.myService;
import com.prilano.shelf.ShelfListView;
import com.prilano.utils.Logger;
import com.prilano.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class ThreadPreOpenBook extends Thread {
	private String TAG = ThreadPreOpenBook.class.getName();
	private ShelfListView shelfListView;
	private MyApp myApp;
	private File pathFilePage;
	private Object[] result = null;
	/**
	 * Bound to the Looper of the thread that constructs this object, so posted runnables run
	 * there, not on this worker.
	 */
	private Handler handler = new Handler();
	private Bundle bundle;
	private myService service;
	private String bookCode;
	/**
	 * Filled by run, then emptied and set to null in its finally block.
	 */
	PagesParserXMLData dataXML;

	public ThreadPreOpenBook(ShelfListView shelfListView, String bookCode) {
		super();
		this.shelfListView = shelfListView;
		this.bookCode = bookCode;
		this.myApp = (MyApp) this.shelfListView.getApplication();
		this.service = new myService(this.shelfListView);
		this.bundle = new Bundle();
		// The path is internalStorage + bookCode + "/pages.xml" with no separator added, so
		// internalStorage itself must supply the one before the book code.
		this.pathFilePage = new File(myConfig.internalStorage + this.bookCode
				+ "/pages.xml");
		this.shelfListView.showDialog(this.shelfListView.DIALOG_LOADING);
		// get oriention
		Display display = this.shelfListView.getWindowManager()
				.getDefaultDisplay();
		// Compares the raw display size: 1280x800 locks the activity to sensor landscape, and
		// equal sides fall to portrait.
		int width = display.getWidth();
		int height = display.getHeight();
		if (width > height)
			this.shelfListView
					.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		else
			this.shelfListView
					.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
	}

	/**
	 * Each Table2 element becomes page temp+1, with its full and thumbnail URLs built from the
	 * fdata and fmini children.
	 */
	public void run2() {
		super.run();
		try {
			if (this.pathFilePage.exists()) {
				Log.e(this.getName(), "have");
			}
			this.myApp.pageList = new ArrayList<PageInfo>();
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(this.pathFilePage);
			doc.getDocumentElement().normalize();
			NodeList nList = doc.getElementsByTagName("Table1");
			Node nNode = nList.item(0);
			if (nNode.getNodeType() == Node.ELEMENT_NODE) {
				Element eElement = (Element) nNode;
			}
			NodeList nList1 = doc.getElementsByTagName("Table2");
			for (int temp = 0; temp < nList1.getLength(); temp++) {
				Node nNode1 = nList1.item(temp);
				if (nNode1.getNodeType() == Node.ELEMENT_NODE) {
					Element eElement1 = (Element) nNode1;
					this.myApp.pageList.add(new PageInfo(bookCode, temp + 1,
							this.myApp.URL_DOWNLOAD_BOOK + "?pBook="
									+ this.bookCode
									+ "&pBookPage="
									+ eElement1.getElementsByTagName("fdata")
											.item(0).getTextContent()
									+ "&pUser="
									+ this.myApp.getUserAndDDcode().get(0)
									+ "&pDevice="
									+ Utils.getUUID(this.shelfListView
											.getApplicationContext()),
							this.myApp.URL_DOWNLOAD_BOOK + "?pBook="
									+ this.bookCode
									+ "&pBookPage="
									+ eElement1.getElementsByTagName("fmini")
											.item(0).getTextContent() + "&pUser="
									+ this.myApp.getUserAndDDcode().get(0)
									+ "&pDevice="
									+ Utils.getUUID(this.shelfListView
											.getApplicationContext())));
				}
			}

			this.handler.post(new Runnable() {
				@Override
				public void run() {
					myApp.book = new BookDisplay(shelfListView
							.getApplicationContext(), myApp.pageList, 1);
				}
			});
			// Unlike run, this sends the success message from the worker thread after a 200 ms
			// sleep, not from inside the posted runnable.
			Thread.sleep(200);
			bundle.putBoolean("status", true);
			bundle.putString("book_code", bookCode);
			Message message = shelfListView.handlerPreOpenBook.obtainMessage();
			message.setData(bundle);
			shelfListView.handlerPreOpenBook.sendMessage(message);

		} catch (Exception e) {
			Logger.appendLog(this.shelfListView.getApplicationContext(),
					this.TAG + " : " + e.toString());
			this.bundle.putBoolean("status", false);
			this.bundle.putString("message", e.toString());
			Message message = shelfListView.handlerPreOpenBook.obtainMessage();
			message.setData(bundle);
			shelfListView.handlerPreOpenBook.sendMessage(message);
		}
	}

	/**
	 * Parses pages.xml with PagesParserXMLHandler and rebuilds MyApp.pageList from the parsed
	 * lists. It clears MyApp.links and notes, then posts BookDisplay creation and the success
	 * message together to the Handler's thread.
	 */
	public void run() {
		super.run();
		try {
			this.pathFilePage.exists();
			// result is never assigned in this class, so this branch is the one taken.
			if (result == null) {
				SAXParser saxParser = SAXParserFactory.newInstance()
						.newSAXParser();
				XMLReader xmlReader = saxParser.getXMLReader();

				PagesParserXMLHandler parserXML = new PagesParserXMLHandler();
				xmlReader.setContentHandler(parserXML);
				FileInputStream pages = new FileInputStream(ThreadPreOpenBook.this.pathFilePage);
				xmlReader.parse(new InputSource(pages));
				pages.close();
				dataXML = parserXML.getPagesXMLData();
				// The page count sets only the initial capacity; pages are appended below in
				// parsed order, numbered from 1.
				this.myApp.pageList = new ArrayList<PageInfo>(
						dataXML.getPageCount());
				// Links and notes from any previous book are cleared before the new book's pages
				// are built.
				this.myApp.links.clear();
				this.myApp.notes.clear();
				// Build Page in here
				for (int i = 0; i < dataXML.getPageCount(); i++) {
					// For book "B1", fdata "p1.jpg" and user "u", the URL is
					// URL_DOWNLOAD_BOOK?pBook=B1&pBookPage=p1.jpg&pUser=u&pDevice=<uuid>,
					// concatenated without URL encoding.
					this.myApp.pageList.add(new PageInfo(bookCode, i + 1,
							this.myApp.URL_DOWNLOAD_BOOK + "?pBook="
									+ this.bookCode + "&pBookPage="
									+ dataXML.getFdata().get(i) + "&pUser="
									+ this.myApp.getUserAndDDcode().get(0)
									+ "&pDevice="
									+ Utils.getUUID(this.shelfListView
											.getApplicationContext()),
							this.myApp.URL_DOWNLOAD_BOOK + "?pBook="
									+ this.bookCode + "&pBookPage="
									+ dataXML.getFmini().get(i) + "&pUser="
									+ this.myApp.getUserAndDDcode().get(0)
									+ "&pDevice="
									+ Utils.getUUID(this.shelfListView
											.getApplicationContext())));
				}

				// Because both steps share one runnable, handlerPreOpenBook gets status true only
				// after myApp.book has been assigned.
				this.handler.post(new Runnable() {
					@Override
					public void run() {
						myApp.book = new BookDisplay(shelfListView
								.getApplicationContext(), myApp.pageList, 1);
						bundle.putBoolean("status", true);
						bundle.putString("book_code", bookCode);
						Message message = shelfListView.handlerPreOpenBook
								.obtainMessage();
						message.setData(bundle);
						shelfListView.handlerPreOpenBook
								.sendMessage(message);
					}
				});
			} else {
				// result[0] is read as a Boolean success flag, and result[1] as the error text
				// when that flag is false.
				if ((Boolean) this.result[0]) {
					this.myApp.pageList = new ArrayList<PageInfo>();
					SAXParser saxParser = SAXParserFactory.newInstance()
							.newSAXParser();
					XMLReader xmlReader = saxParser.getXMLReader();

					PagesParserXMLHandler parserXML = new PagesParserXMLHandler();
					xmlReader.setContentHandler(parserXML);
					FileInputStream pages = new FileInputStream(ThreadPreOpenBook.this.pathFilePage);
					xmlReader.parse(new InputSource(pages));
					pages.close();
					dataXML = parserXML.getPagesXMLData();

					// Build Page in here
					for (int i = 0; i < dataXML.getPageCount(); i++) {
						this.myApp.pageList.add(new PageInfo(
								this.bookCode,
								i + 1,
								this.myApp.URL_DOWNLOAD_BOOK
										+ "?pBook="
										+ this.bookCode
										+ "&pBookPage="
										+ dataXML.getFdata().get(i)
										+ "&pUser="
										+ this.myApp.getUserAndDDcode()
												.get(0)
										+ "&pDevice="
										+ Utils.getUUID(this.shelfListView
												.getApplicationContext()),
								this.myApp.URL_DOWNLOAD_BOOK
										+ "?pBook="
										+ this.bookCode
										+ "&pBookPage="
										+ dataXML.getFmini().get(i)
										+ "&pUser="
										+ this.myApp.getUserAndDDcode()
												.get(0)
										+ "&pDevice="
										+ Utils.getUUID(this.shelfListView
												.getApplicationContext())));
					}
					this.handler.post(new Runnable() {
						@Override
						public void run() {
							myApp.book = new BookDisplay(shelfListView
									.getApplicationContext(),
									myApp.pageList, 1);
							bundle.putBoolean("status", true);
							bundle.putString("book_code", bookCode);
							Message message = shelfListView.handlerPreOpenBook
									.obtainMessage();
							message.setData(bundle);
							shelfListView.handlerPreOpenBook
									.sendMessage(message);
						}
					});
				} else {
					this.bundle.putBoolean("status", false);
					this.bundle.putString("message",
							(String) this.result[1]);
					Message message = shelfListView.handlerPreOpenBook
							.obtainMessage();
					message.setData(bundle);
					shelfListView.handlerPreOpenBook.sendMessage(message);
				}
			}
		} catch (Exception e) {
			// Parse, file and index errors are logged to the app log and reported with status
			// false and e.toString() as the message.
			Logger.appendLog(this.shelfListView.getApplicationContext(),
					this.TAG + " : " + e.toString());
			this.bundle.putBoolean("status", false);
			this.bundle.putString("message", e.toString());
			Message message = shelfListView.handlerPreOpenBook.obtainMessage();
			message.setData(bundle);
			shelfListView.handlerPreOpenBook.sendMessage(message);
		} finally {
			// By this point the page URLs are already plain Strings in myApp.pageList, and the
			// posted runnable reads that list rather than dataXML, so clearing here does not
			// depend on when the runnable runs.
			if (dataXML != null) {
				dataXML.getFdata().clear();
				dataXML.getFmini().clear();
				dataXML.getFpage().clear();
				dataXML.getFsections().clear();
				dataXML.setPageCount(0);
				dataXML = null;
			}
		}
	}
}
