package com.prilano.items;

import java.util.concurrent.Future;

/** One queued book download: the book code, its Future and its runnable. */
public class DownloadItem {
	public String vBookCode;
	public Future<?> vFuture;
	public Object vObject;

	public DownloadItem(String vBookCode, Future<?> vFuture, Object vObject) {
		this.vBookCode = vBookCode;
		this.vFuture = vFuture;
		this.vObject = vObject;
	}
}
