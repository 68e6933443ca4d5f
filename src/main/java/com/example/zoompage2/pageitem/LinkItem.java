package com.example.zoompage2.pageitem;

/**
 * A link on a page, pointing at the page it leads to.
 */
public class LinkItem {

	public int pageNum;

	public LinkItem(int pageNum) {
		this.pageNum = pageNum;
	}
}
