package com.prilano.items;

import java.util.ArrayList;

/**
 * The aGetMyBooks answer as GetMyBookHandler reads it: found flag, message, book count and, per
 * book, its code, name, category and short description (same index in each list).
 */
public class GetMyBookData {
	private String found;
	private String fMessage;
	private int fqty;
	private ArrayList<String> fBOOKCODE = new ArrayList<String>();
	private ArrayList<String> fNAME = new ArrayList<String>();
	private ArrayList<String> fCATEGORY = new ArrayList<String>();
	private ArrayList<String> fSHORT_DESCRIPTION = new ArrayList<String>();

	public String getFound() {
		return found;
	}

	public void setFound(String found) {
		this.found = found;
	}

	public String getFMessage() {
		return fMessage;
	}

	public void setFMessage(String fMessage) {
		this.fMessage = fMessage;
	}

	public int getFqty() {
		return fqty;
	}

	public void setFqty(int fqty) {
		this.fqty = fqty;
	}

	public ArrayList<String> getfBOOKCODE() {
		return fBOOKCODE;
	}

	public ArrayList<String> getfNAME() {
		return fNAME;
	}

	public ArrayList<String> getfCATEGORY() {
		return fCATEGORY;
	}

	public ArrayList<String> getfSHORT_DESCRIPTION() {
		return fSHORT_DESCRIPTION;
	}
}
