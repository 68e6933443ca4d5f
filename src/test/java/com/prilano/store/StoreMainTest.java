/*
 * Tests the store's main screen: a tab strip of eight tabs over a ViewPager that opens on Home,
 * whose grid has 27 entries; a Categories page built from the database; and a colour button that
 * tints the action bar. The Categories page lists only the distinct, non-empty categories of uid
 * "1"'s books stored with a last argument of 1. Because Robolectric never draws, the pager's
 * scroll is driven by hand, frame by frame, and fragments and the action bar's background are read
 * directly.
 */
package com.prilano.store;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.ilovelibrary.v3.patch1.ebooksignal.R;
import com.prilano.ServerTest;
import com.prilano.database.Database;
import com.prilano.services.myService;
import com.prilano.utils.Utils;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class StoreMainTest extends ServerTest {

	@Test
	public void tabsSelectTheirPagesOverTheUsersCategoriesAndTheHomeGrid() {
		storeReader();
		// Fetching the reader's books first fills the database that the Categories page reads.
		new myService(app).onGetMyBook("1", "", Utils.getUUID(app));
		StoreMain store = launch(StoreMain.class, new Intent(app, StoreMain.class));
		ViewPager pager = (ViewPager) store.findViewById(R.id.pager);
		ViewGroup tabs = (ViewGroup) ((ViewGroup) store.findViewById(R.id.tabs)).getChildAt(0);
		assertEquals("Categories\nHome\nTop Paid\nTop Free\nTop Grossing\nTop New Paid\nTop New Free\nTrending\n",
				texts(tabs));
		// The pager opens on index 1, the Home tab, not on Categories.
		assertEquals(1, pager.getCurrentItem());
		GridView home = (GridView) store.findViewById(R.id.gridView1);
		assertEquals(27, home.getAdapter().getCount());
		// The first grid entry's view shows the text "Home".
		assertEquals("Home\n", texts(home.getAdapter().getView(0, null, home)));

		tabs.getChildAt(0).performClick();
		assertEquals(0, pager.getCurrentItem());
		assertEquals("Novel\nScience\n", categories(store));
		showTab(tabs, pager, 7);
		showTab(tabs, pager, 1);
		// After the pager has scrolled to the last tab and back, the Home grid still holds 27
		// entries.
		assertEquals(27, ((GridView) store.findViewById(R.id.gridView1)).getAdapter().getCount());

		View decor = store.getWindow().getDecorView();
		// The colour button is found by its tag, the same colour that the action bar must then
		// carry.
		find(decor, v -> "#FF96AA39".equals(v.getTag())).performClick();
		Drawable bar = ReflectionHelpers.getField(
				find(decor, v -> v.getClass().getSimpleName().equals("ActionBarContainer")), "mBackground");
		// The new background is a transition whose second layer is a layer list with the colour as
		// its first drawable.
		Drawable colour = ((LayerDrawable) ((TransitionDrawable) bar).getDrawable(1)).getDrawable(0);
		assertEquals(0xFF96AA39, ((ColorDrawable) colour).getColor());
	}

	@Test
	public void categoriesAreTheDistinctNonEmptyOnesOfTheUsersShownBooks() {
		storeReader();
		Database database = new Database(app).open();
		database.onInsertBook("1", "B001", "One", "Novel", "", "", "", "", "", 1);
		database.onInsertBook("1", "B002", "Two", "Science", "", "", "", "", "", 1);
		database.onInsertBook("1", "B003", "Three", "Novel", "", "", "", "", "", 1);
		database.onInsertBook("1", "B004", "Four", "", "", "", "", "", "", 1);
		database.onInsertBook("1", "B005", "Five", "Poetry", "", "", "", "", "", 0);
		// Novel appears twice but is listed once, the empty category is skipped, Poetry is stored
		// with 0, and History belongs to uid "2", leaving "Novel\nScience\n".
		database.onInsertBook("2", "B006", "Six", "History", "", "", "", "", "", 1);
		database.close();
		assertEquals("Novel\nScience\n", categories(launch(StoreMain.class, new Intent(app, StoreMain.class))));
	}

	/** A tap on a tab, then the pager's scroll to its page, frame by frame, to the end. */
	private static void showTab(ViewGroup tabs, ViewPager pager, int position) {
		tabs.getChildAt(position).performClick();
		// Fifty frames of 20 ms each advance one second; computeScroll on each frame moves the
		// pager, because the scroll is never drawn.
		for (int frame = 0; frame < 50; frame++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			pager.computeScroll();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The rows of the store's Categories page. */
	private static String categories(StoreMain store) {
		// Finds the Categories fragment among those attached, whatever its position, and fails
		// with an AssertionError if none is attached.
		for (Fragment page : store.getSupportFragmentManager().getFragments()) {
			if (page instanceof ListFragmentCategories) {
				ListAdapter rows = ((ListFragmentCategories) page).getListAdapter();
				StringBuilder out = new StringBuilder();
				for (int i = 0; i < rows.getCount(); i++) {
					out.append(rows.getItem(i)).append('\n');
				}
				return out.toString();
			}
		}
		throw new AssertionError("no Categories page");
	}
}
