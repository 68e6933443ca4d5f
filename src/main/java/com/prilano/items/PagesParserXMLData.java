package com.prilano.items;

import java.util.ArrayList;

/**
 * A book's pages.xml as PagesParserXMLHandler reads it: the page count and, per page, its
 * number, page file (fdata), thumbnail file (fmini) and section file (same index in each list).
 */
public class PagesParserXMLData {
	private int pageCount;
	private ArrayList<String> fpage = new ArrayList<String>();
	private ArrayList<String> fdata = new ArrayList<String>();
	private ArrayList<String> fmini = new ArrayList<String>();
	private ArrayList<String> fsections = new ArrayList<String>();

	public int getPageCount() {
		return pageCount;
	}

	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}

	public ArrayList<String> getFpage() {
		return fpage;
	}

	public ArrayList<String> getFdata() {
		return fdata;
	}

	public ArrayList<String> getFmini() {
		return fmini;
	}

	public ArrayList<String> getFsections() {
		return fsections;
	}
}
