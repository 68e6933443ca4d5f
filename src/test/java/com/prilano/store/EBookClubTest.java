/*
 * Tests the club web screen: the address it loads, the loading dialog that the page's finish
 * closes, and the JavaScript bridge named AndroidFunction. Bridge calls take effect only once a
 * page has started on the club's host or the store's host; before any page, or on another host,
 * they do nothing. Results go back to the caller as extras: "activity" says where to go and
 * "result" carries a book code.
 */
package com.prilano.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Display;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ilovelibrary.v3.patch1.ebooksignal.R;
import com.prilano.ServerTest;
import com.prilano.configs.myConfig;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class EBookClubTest extends ServerTest {

	private EBookClub club;
	private WebView web;

	private void open() {
		storeReader();
		club = launch(EBookClub.class, new Intent(app, EBookClub.class));
		// The web view is the first child of web_container.
		web = (WebView) ((ViewGroup) club.findViewById(R.id.web_container)).getChildAt(0);
	}

	@Test
	public void loadsTheClubPageWithTheUserAndScreenSize() {
		open();
		Display display = club.getWindowManager().getDefaultDisplay();
		// The address carries the stored name as email and the display's width and height.
		assertEquals(server.baseUrl() + "/club?email=reader&w=" + display.getWidth() + "&h=" + display.getHeight()
				+ "&d=160", shadowOf(web).getLastLoadedUrl());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		shadowOf(web).getWebViewClient().onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		// Starting and finishing the page closes the loading dialog.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void pageFunctionsActOnlyOnTheClubOrStoreHost() {
		open();
		EBookClub.JavaScriptInterface page = (EBookClub.JavaScriptInterface) shadowOf(web)
				.getJavascriptInterface("AndroidFunction");
		WebViewClient client = shadowOf(web).getWebViewClient();
		// Before any page has started, backToShelf does nothing.
		page.backToShelf();
		assertFalse(club.isFinishing());

		client.onPageStarted(web, "http://elsewhere.example/club", null);
		client.onPageFinished(web, "http://elsewhere.example/club");
		page.showProgressBar("from elsewhere");
		page.backToShelf();
		// On another host, neither the progress call nor backToShelf has any effect: no toast and
		// no finish.
		assertNull(ShadowToast.getLatestToast());
		assertFalse(club.isFinishing());

		client.onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
		page.backToShelf();
		// Once the club page itself has started, backToShelf finishes with "mystore" as the
		// activity.
		assertTrue(club.isFinishing());
		assertEquals("mystore", shadowOf(club).getResultIntent().getStringExtra("activity"));

		myConfig.urlStore = "http://Shop.example/store";
		client.onPageStarted(web, "http://shop.example/pay", null);
		// The store is configured as Shop.example while the page is on shop.example, so hosts are
		// compared without regard to case; backToOpenBook then returns "openbook" with the code
		// under "result".
		page.backToOpenBook("B001");
		assertEquals("openbook", shadowOf(club).getResultIntent().getStringExtra("activity"));
		assertEquals("B001", shadowOf(club).getResultIntent().getStringExtra("result"));
	}
}
