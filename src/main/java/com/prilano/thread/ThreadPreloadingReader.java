/*
 * Ends the reader's loading state: run hands the UI thread a runnable that hides the preloading
 * layout, shows the panel, sets loadInit and requests a redraw of the main reader.
 * GeneratPageStructure fills MyApp.pageList and MyApp.book with DOM from the book's pages.xml,
 * printing each page's fields to standard output as it goes.
 */
package com.prilano.thread;

import android.view.View;

import com.example.zoompage2.MainActivity;
import com.example.zoompage2.page.BookDisplay;
import com.example.zoompage2.page.PageInfo;
import com.prilano.configs.myConfig;
import com.prilano.globalvars.MyApp;
import com.prilano.services.myService;
import com.prilano.utils.Logger;
import com.prilano.utils.Utils;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ThreadPreloadingReader extends Thread {
	private String TAG = ThreadPreloadingReader.class.getName();
	private MainActivity mainActivity;
	private myService service;
	private MyApp myApp;
	private File pathFilePage;
	private String bookCode;

	public ThreadPreloadingReader(MainActivity mainActivity, String bookCode) {
		super();
		this.mainActivity = mainActivity;
		this.myApp = (MyApp) this.mainActivity.getApplication();
		this.service = new myService(this.mainActivity);
		this.bookCode = bookCode;
		this.pathFilePage = new File(myConfig.internalStorage + this.bookCode
				+ "/pages.xml");
	}

	/**
	 * Each Table2 element yields a PageInfo numbered by its zero-based position temp, with full
	 * and thumbnail URLs from its fdata and fmini children. BookDisplay is then built on the
	 * calling thread, starting at page 1.
	 */
	private void GeneratPageStructure() {
		try {
			this.myApp.pageList = new ArrayList<PageInfo>();
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(this.pathFilePage);
			doc.getDocumentElement().normalize();
			NodeList nList = doc.getElementsByTagName("Table1");
			System.out.println("---------------------------->" + nList.getLength());
			Node nNode = nList.item(0);
			System.out.println("\nCurrent Element :" + nNode.getNodeName());
			// Table1's pagecount child is only printed; the number of pages built comes from the
			// count of Table2 elements.
			if (nNode.getNodeType() == Node.ELEMENT_NODE) {
				Element eElement = (Element) nNode;
				System.out.println("pagecount : "
						+ eElement.getElementsByTagName("pagecount").item(0)
								.getTextContent());
			}
			
			
			NodeList nList1 = doc.getElementsByTagName("Table2");
			System.out.println("---------------------------->" + nList1.getLength());
			for (int temp = 0; temp < nList1.getLength(); temp++) {
				Node nNode1 = nList1.item(temp);
				System.out.println("\nCurrent Element :" + nNode1.getNodeName());
				if (nNode1.getNodeType() == Node.ELEMENT_NODE) {
					// fpage, fdata, fmini and fsections must all be present, because item(0)
					// returns null for a missing tag and getTextContent then throws into the
					// catch.
					Element eElement1 = (Element) nNode1;					
					System.out.println("fpage : "
							+ eElement1.getElementsByTagName("fpage").item(0)
									.getTextContent());
					System.out.println("fdata : "
							+ eElement1.getElementsByTagName("fdata").item(0)
									.getTextContent());
					System.out.println("fmini : "
							+ eElement1.getElementsByTagName("fmini").item(0)
									.getTextContent());
					
					System.out.println("fsections : "
							+ eElement1.getElementsByTagName("fsections")
									.item(0).getTextContent());
					
					this.myApp.pageList.add(new PageInfo(bookCode,temp,
							this.myApp.URL_DOWNLOAD_BOOK+"?pBook="+this.bookCode+
							"&pBookPage="+
							eElement1.getElementsByTagName("fdata").item(0).getTextContent()
							+"&pUser=qwww&pDevice="+Utils.getUUID(this.mainActivity.getApplicationContext()),
							this.myApp.URL_DOWNLOAD_BOOK+"?pBook="+this.bookCode+
							"&pBookPage="+
							eElement1.getElementsByTagName("fmini").item(0).getTextContent()
							+"&pUser=qwww&pDevice="+Utils.getUUID(this.mainActivity.getApplicationContext())));
				}
			}

			this.myApp.book = new BookDisplay(this.mainActivity
					.getApplicationContext(), this.myApp.pageList, 1);

		} catch (Exception e) {
			// Failures are only logged, which can leave pageList partly filled and book unchanged.
			Logger.appendLog(this.mainActivity, this.TAG + " : "
					+ e.toString());
		}
	}

	public void run() {
		super.run();
		try {
			// Views may only be changed on the UI thread, so the worker just hands this work over
			// and run returns at once.
			this.mainActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {
						mainActivity.mLinearLayoutPreloading
								.setVisibility(View.GONE);
						mainActivity.mLinearLayoutPanel
								.setVisibility(View.VISIBLE);
						// Set before postInvalidate, so the requested redraw happens after the
						// flag changes.
						mainActivity.loadInit = true;
						mainActivity.mMainReader.postInvalidate();
					} catch (Exception e) {
						Logger.appendLog(mainActivity, TAG + " : "
								+ e.toString());
					}
				}
			});
		} catch (Exception e) {
			Logger.appendLog(this.mainActivity, this.TAG + " : " + e.toString());
		}
	}
}
