package com.prilano.items;

import java.util.concurrent.Future;

/** One queued image load: the book, the url it loads, its Future and its runnable. */
public class LoaderItem {
	public String vBookId;
	public String vNamePage;
	public Future<?> vFuture;
	public Object vObject;

	public LoaderItem(String vBookId, String vNamePage, Future<?> vFuture, Object vObject) {
		this.vBookId = vBookId;
		this.vNamePage = vNamePage;
		this.vFuture = vFuture;
		this.vObject = vObject;
	}
}
