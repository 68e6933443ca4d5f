package com.example.zoompage2.page;

/**
 * What the reader knows of one page before it is loaded: its book, number and the urls of the
 * page (fdata) and of its thumbnail (fmini).
 */
public class PageInfo {

	public String bookId;
	public int pageNum;
	public String urlFdata;
	public String urlFmini;

	public PageInfo(String bookId, int pageNum, String urlFdata, String urlFmini) {
		this.bookId = bookId;
		this.pageNum = pageNum;
		this.urlFdata = urlFdata;
		this.urlFmini = urlFmini;
	}
}
