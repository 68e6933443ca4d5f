/*
 * Supplies the rows of the book shelf list from a cursor of books, in one of three layouts picked
 * by the display type given at construction: a cover grid with three books per row, a spine grid
 * with ten books per row, or a detail list with one book per row. getCount works out the row count
 * and stores the cursor's book count in numCountBook, and the two grid builders read that count to
 * decide which slots hold a book, so getCount must run before getView, as ListView does. Each
 * builder inflates a row or reuses one, marks the row with its layout number so that a recycled
 * row of another layout is replaced, moves the shared cursor to each book, and wires taps that
 * open a downloaded book or start its download. Cover images are requested from the app's
 * shelfLoader. A slot's download bar is shown when its book code is in the downloader's queue.
 */
package com.prilano.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ilovelibrary.v3.patch1.ebooksignal.R;
import com.prilano.globalvars.MyApp;
import com.prilano.loader.DownloadFileShelf;
import com.prilano.shelf.ShelfListView;
import com.prilano.thread.ThreadPreOpenBook;
import com.prilano.utils.Logger;
import com.prilano.utils.Utils;

import java.io.File;
import java.util.ArrayList;

/**
 * BaseAdapter whose positions are rows, not books. In the grid modes one position covers several
 * cursor rows, so getItem and getItemId give no data and callers must read books through the
 * cursor.
 */
public class ShelfCustomListViewAdapter extends BaseAdapter {

	/**
	 * Log tag. It takes the activity's class name, so log lines from this adapter carry the shelf
	 * screen's name.
	 */
	private String TAG = ShelfListView.class.getName();
	/**
	 * Owning activity. It serves as the Context for inflation, file paths, online checks and
	 * logging, and it opens the dialogs and receives the download task.
	 */
	private ShelfListView shelfListView = null;
	private LayoutInflater inflater = null;
	/**
	 * Shared by every getView call; each builder moves it with moveToPosition before reading, so
	 * no code may rely on where the cursor was left.
	 */
	private Cursor vCursor;
	private Point pointWH;

	/**
	 * Cached views of one cover row, found once per inflation and kept as the row's tag. Fields 4
	 * and 5 of each group are never looked up in this adapter, so they stay null.
	 */
	static class ViewCoverHolder {
		public LinearLayout linearlayoutMainImageview_1;
		public LinearLayout linearlayoutMainImageview_2;
		public LinearLayout linearlayoutMainImageview_3;
		public LinearLayout linearlayoutMainImageview_4;
		public LinearLayout linearlayoutMainImageview_5;
		public ImageView imageView_item_1;
		public ImageView imageView_item_2;
		public ImageView imageView_item_3;
		public ImageView imageView_item_4;
		public ImageView imageView_item_5;
		public ProgressBar progressbarPredownloadCover_1;
		public ProgressBar progressbarPredownloadCover_2;
		public ProgressBar progressbarPredownloadCover_3;
		public ProgressBar progressbarPredownloadCover_4;
		public ProgressBar progressbarPredownloadCover_5;
		public ProgressBar vProgressBarDownload1;
		public ProgressBar vProgressBarDownload2;
		public ProgressBar vProgressBarDownload3;
		public ImageView iconDownload_item_1;
		public ImageView iconDownload_item_2;
		public ImageView iconDownload_item_3;
		public ImageView iconDownload_item_4;
		public ImageView iconDownload_item_5;
	}

	/**
	 * Cached views of one detail row: the clickable container, the cover image with its loading
	 * spinner, the two text fields and the download bar.
	 */
	static class ViewDetailHolder {
		public LinearLayout linearlayoutMain;
		public ImageView imageView;
		public ProgressBar progressbar_predownload;
		public TextView txtName;
		public TextView txtShortDescription;
		public ProgressBar vProgressbarDownload;
	}

	/**
	 * Cached views of one spine row. The spine builder binds only slots 1 to 10 of each group and
	 * never binds the icon fields, so fields past 10 and the icons stay null.
	 */
	static class ViewSpineHolder {
		public LinearLayout linearlayoutMainImageview_1;
		public LinearLayout linearlayoutMainImageview_2;
		public LinearLayout linearlayoutMainImageview_3;
		public LinearLayout linearlayoutMainImageview_4;
		public LinearLayout linearlayoutMainImageview_5;
		public LinearLayout linearlayoutMainImageview_6;
		public LinearLayout linearlayoutMainImageview_7;
		public LinearLayout linearlayoutMainImageview_8;
		public LinearLayout linearlayoutMainImageview_9;
		public LinearLayout linearlayoutMainImageview_10;
		public LinearLayout linearlayoutMainImageview_11;
		public LinearLayout linearlayoutMainImageview_12;
		public LinearLayout linearlayoutMainImageview_13;
		public LinearLayout linearlayoutMainImageview_14;
		public LinearLayout linearlayoutMainImageview_15;

		public ImageView imageView_item_1;
		public ImageView imageView_item_2;
		public ImageView imageView_item_3;
		public ImageView imageView_item_4;
		public ImageView imageView_item_5;
		public ImageView imageView_item_6;
		public ImageView imageView_item_7;
		public ImageView imageView_item_8;
		public ImageView imageView_item_9;
		public ImageView imageView_item_10;
		public ImageView imageView_item_11;
		public ImageView imageView_item_12;
		public ImageView imageView_item_13;
		public ImageView imageView_item_14;
		public ImageView imageView_item_15;

		public ProgressBar progressbarPredownloadCover_1;
		public ProgressBar progressbarPredownloadCover_2;
		public ProgressBar progressbarPredownloadCover_3;
		public ProgressBar progressbarPredownloadCover_4;
		public ProgressBar progressbarPredownloadCover_5;
		public ProgressBar progressbarPredownloadCover_6;
		public ProgressBar progressbarPredownloadCover_7;
		public ProgressBar progressbarPredownloadCover_8;
		public ProgressBar progressbarPredownloadCover_9;
		public ProgressBar progressbarPredownloadCover_10;
		public ProgressBar progressbarPredownloadCover_11;
		public ProgressBar progressbarPredownloadCover_12;
		public ProgressBar progressbarPredownloadCover_13;
		public ProgressBar progressbarPredownloadCover_14;
		public ProgressBar progressbarPredownloadCover_15;

		public ProgressBar vProgressbarDownload1;
		public ProgressBar vProgressbarDownload2;
		public ProgressBar vProgressbarDownload3;
		public ProgressBar vProgressbarDownload4;
		public ProgressBar vProgressbarDownload5;
		public ProgressBar vProgressbarDownload6;
		public ProgressBar vProgressbarDownload7;
		public ProgressBar vProgressbarDownload8;
		public ProgressBar vProgressbarDownload9;
		public ProgressBar vProgressbarDownload10;

		public ImageView iconDownload_item_1;
		public ImageView iconDownload_item_2;
		public ImageView iconDownload_item_3;
		public ImageView iconDownload_item_4;
		public ImageView iconDownload_item_5;

	}

	/**
	 * Application object that holds the book folder path, the server URLs, the user code, the
	 * image loader and the download queue, all read by the builders and click handlers.
	 */
	private MyApp vMyApp;
	/**
	 * Layout selector. 0 is the cover grid, 1 the spine grid, 2 the detail list; any other value,
	 * 3 included, is treated as the cover grid in both getCount and getView.
	 */
	private int typeShelfDisplay = 0;
	/**
	 * Written only by getCount and read by the grid builders to tell real slots from padding
	 * slots. It stays 0 until getCount runs, which would leave every grid slot hidden.
	 */
	private int numCountBook = 0;
	/**
	 * Last grid row count computed by getCount before the minimum row rule is applied.
	 */
	private int numRow = 0;

	/**
	 * The inflater is fetched from the activity's system service, and the application object is
	 * cast to MyApp, so the activity must belong to that application.
	 */
	public ShelfCustomListViewAdapter(ShelfListView pShelfListView,
			Cursor pCursor, int pTypeShelfDisplay) {
		this.shelfListView = pShelfListView;
		vMyApp = (MyApp) shelfListView.getApplication();
		this.vCursor = pCursor;
		this.typeShelfDisplay = pTypeShelfDisplay;
		this.pointWH = Utils.getWHScreen(shelfListView);
		inflater = (LayoutInflater) this.shelfListView
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Returns the row count for the layout. Grid modes round up to whole rows and then pad to a
	 * minimum so the shelf looks filled even when it holds few books; for example, 7 books in
	 * cover mode give 7 / 3 = 2 with remainder 1, so 3 rows, padded to 5. Any exception, such as a
	 * closed cursor, is logged and gives 0 rows.
	 */
	@Override
	public int getCount() {

		try {

			// Saved here because the grid builders need it and they do not ask the cursor
			// themselves.
			numCountBook = vCursor.getCount();
			switch (typeShelfDisplay) {
			case 0:
			case 3:
				// Ceiling division by 3: 16 books give 16 / 3 = 5 with remainder 1, so 6 rows, and
				// 15 books give exactly 5.
				if ((numCountBook % 3) != 0) {
					numRow = (numCountBook / 3) + 1;
				} else {
					numRow = (numCountBook / 3);
				}

				// Fewer than five real rows are padded to five; the padding rows have no books, so
				// every slot in them is hidden by getViewCover.
				if (numRow < 5) {
					return 5;
				}
				return numRow;

			case 1:
				// Ceiling division by ten books per spine row: 23 books give 2 full rows plus 1
				// partial row, so 3.
				if ((numCountBook % 10) != 0) {
					numRow = (numCountBook / 10) + 1;
				} else {
					numRow = (numCountBook / 10);
				}

				// Spine mode pads to three rows, so 0 to 30 books all give 3 rows.
				if (numRow < 3) {
					return 3;
				}
				return numRow;

			// Detail mode maps one row to one book and has no padding, so an empty cursor gives no
			// rows.
			case 2:
				return numCountBook;

			// Same rule as modes 0 and 3, so an unknown display type still renders as a three-wide
			// cover grid.
			default:
				if ((numCountBook % 3) != 0) {
					numRow = (numCountBook / 3) + 1;
				} else {
					numRow = (numCountBook / 3);
				}

				if (numRow < 5) {
					return 5;
				}
				return numRow;

			}

		} catch (Exception e) {
			Logger.appendLog(shelfListView, e.toString());
			return 0;
		}

	}

	/**
	 * No item object is available per row, because a grid row covers several books.
	 */
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Sends the row to the builder for the current layout and passes convertView through so each
	 * builder can decide whether the recycled row fits. A failure in this method or a builder
	 * gives null.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		try {

			View v = null;
			switch (typeShelfDisplay) {
			case 0:
				v = getViewCover(position, convertView);
				break;

			case 1:
				v = getViewSpineCover(position, convertView);
				break;

			case 2:
				v = getViewDetail(position, convertView, parent);
				break;

			// Matches getCount's default branch, so the row count and the row layout agree for
			// type 3 and unknown types.
			default:
				v = getViewCover(position, convertView);
				break;

			}

			return v;

		} catch (Exception e) {
			// Logged both to the app's log file and to logcat.
			Logger.appendLog(shelfListView, e.toString());
			Log.e(TAG, e.toString());
			return null;
		}

	}

	/**
	 * Builds one cover row of three slots. The row's view id is the marker 0; a recycled row with
	 * another id came from a different layout, so a new row is inflated instead of casting its tag
	 * to the wrong holder type. Each slot shows the book at index position * 3 + slot, or is
	 * hidden past the end of the cursor.
	 */
	private View getViewCover(int position, View convertView) {

		try {

			View vi = convertView;
			ArrayList<LinearLayout> vArrayListLinearlayout_main_imageview = new ArrayList<LinearLayout>();
			ArrayList<ImageView> vArrayListLinearlayoutImageview = new ArrayList<ImageView>();
			ArrayList<ProgressBar> vArrayListProgressBarLoadImage = new ArrayList<ProgressBar>();
			ArrayList<ProgressBar> vArrayProgressBarDownload = new ArrayList<ProgressBar>();
			ArrayList<ImageView> vArrayImageViewIconDownload = new ArrayList<ImageView>();

			final ViewCoverHolder holder;
			// With no recycled row, inflate one and look up its views once, storing them in the
			// holder tag so later reuse skips findViewById.
			if (convertView == null) {
				vi = inflater.inflate(
						R.layout.shelf_each_row_type_cover_items, null);
				// Marks the row as a cover row, which the reuse test in the else-if below checks.
				vi.setId(0);

				holder = new ViewCoverHolder();

				holder.linearlayoutMainImageview_1 = (LinearLayout) vi
						.findViewById(R.id.linearlayout_main_imageview_1);
				holder.linearlayoutMainImageview_2 = (LinearLayout) vi
						.findViewById(R.id.linearlayout_main_imageview_2);
				holder.linearlayoutMainImageview_3 = (LinearLayout) vi
						.findViewById(R.id.linearlayout_main_imageview_3);

				holder.imageView_item_1 = (ImageView) vi
						.findViewById(R.id.imageview_1);
				holder.imageView_item_2 = (ImageView) vi
						.findViewById(R.id.imageview_2);
				holder.imageView_item_3 = (ImageView) vi
						.findViewById(R.id.imageview_3);

				holder.progressbarPredownloadCover_1 = (ProgressBar) vi
						.findViewById(R.id.progressbar_predownload_cover_1);
				holder.progressbarPredownloadCover_2 = (ProgressBar) vi
						.findViewById(R.id.progressbar_predownload_cover_2);
				holder.progressbarPredownloadCover_3 = (ProgressBar) vi
						.findViewById(R.id.progressbar_predownload_cover_3);

				holder.vProgressBarDownload1 = (ProgressBar) vi
						.findViewById(R.id.vProgressBarDownload1);
				holder.vProgressBarDownload2 = (ProgressBar) vi
						.findViewById(R.id.vProgressBarDownload2);
				holder.vProgressBarDownload3 = (ProgressBar) vi
						.findViewById(R.id.vProgressBarDownload3);

				holder.iconDownload_item_1 = (ImageView) vi
						.findViewById(R.id.icondownload_1);
				holder.iconDownload_item_2 = (ImageView) vi
						.findViewById(R.id.icondownload_2);
				holder.iconDownload_item_3 = (ImageView) vi
						.findViewById(R.id.icondownload_3);

				vi.setTag(holder);

			} else if (convertView.getId() != 0) {

				// The recycled row belongs to another layout (spine or detail), so its tag is not
				// a ViewCoverHolder; a new cover row is inflated and the recycled one is left
				// unused.
				vi = inflater.inflate(
						R.layout.shelf_each_row_type_cover_items, null);
				vi.setId(0);

				holder = new ViewCoverHolder();

				holder.linearlayoutMainImageview_1 = (LinearLayout) vi
						.findViewById(R.id.linearlayout_main_imageview_1);
				holder.linearlayoutMainImageview_2 = (LinearLayout) vi
						.findViewById(R.id.linearlayout_main_imageview_2);
				holder.linearlayoutMainImageview_3 = (LinearLayout) vi
						.findViewById(R.id.linearlayout_main_imageview_3);

				holder.imageView_item_1 = (ImageView) vi
						.findViewById(R.id.imageview_1);
				holder.imageView_item_2 = (ImageView) vi
						.findViewById(R.id.imageview_2);
				holder.imageView_item_3 = (ImageView) vi
						.findViewById(R.id.imageview_3);

				holder.progressbarPredownloadCover_1 = (ProgressBar) vi
						.findViewById(R.id.progressbar_predownload_cover_1);
				holder.progressbarPredownloadCover_2 = (ProgressBar) vi
						.findViewById(R.id.progressbar_predownload_cover_2);
				holder.progressbarPredownloadCover_3 = (ProgressBar) vi
						.findViewById(R.id.progressbar_predownload_cover_3);

				holder.vProgressBarDownload1 = (ProgressBar) vi
						.findViewById(R.id.vProgressBarDownload1);
				holder.vProgressBarDownload2 = (ProgressBar) vi
						.findViewById(R.id.vProgressBarDownload2);
				holder.vProgressBarDownload3 = (ProgressBar) vi
						.findViewById(R.id.vProgressBarDownload3);

				holder.iconDownload_item_1 = (ImageView) vi
						.findViewById(R.id.icondownload_1);
				holder.iconDownload_item_2 = (ImageView) vi
						.findViewById(R.id.icondownload_2);
				holder.iconDownload_item_3 = (ImageView) vi
						.findViewById(R.id.icondownload_3);

				vi.setTag(holder);

			} else {
				// Only reached when the recycled row carries the marker 0, so the tag is sure to
				// be a ViewCoverHolder.
				holder = (ViewCoverHolder) vi.getTag();
			}

			// The five lists line up slot by slot, so index i picks the container, image, loading
			// spinner, download bar and download icon of the same slot.
			vArrayListLinearlayout_main_imageview.add(holder.linearlayoutMainImageview_1);
			vArrayListLinearlayout_main_imageview.add(holder.linearlayoutMainImageview_2);
			vArrayListLinearlayout_main_imageview.add(holder.linearlayoutMainImageview_3);

			vArrayListLinearlayoutImageview.add(holder.imageView_item_1);
			vArrayListLinearlayoutImageview.add(holder.imageView_item_2);
			vArrayListLinearlayoutImageview.add(holder.imageView_item_3);

			vArrayListProgressBarLoadImage.add(holder.progressbarPredownloadCover_1);
			vArrayListProgressBarLoadImage.add(holder.progressbarPredownloadCover_2);
			vArrayListProgressBarLoadImage.add(holder.progressbarPredownloadCover_3);

			vArrayProgressBarDownload.add(holder.vProgressBarDownload1);
			vArrayProgressBarDownload.add(holder.vProgressBarDownload2);
			vArrayProgressBarDownload.add(holder.vProgressBarDownload3);

			vArrayImageViewIconDownload.add(holder.iconDownload_item_1);
			vArrayImageViewIconDownload.add(holder.iconDownload_item_2);
			vArrayImageViewIconDownload.add(holder.iconDownload_item_3);

			// Reassigned for every slot, so the anonymous listeners cannot capture it; they read
			// the book code from the view's tag instead.
			String bookCode = "";
			boolean hasBookDownloadInQueue = false;

			int pPosition = 0;
			for (int i = 0; i < 3; i++) {

				// Maps the row and slot to a cursor index: row 2, slot 1 gives 2 * 3 + 1 = 7, the
				// eighth book.
				pPosition = position * 3;
				pPosition += i;

				// Slots beyond the last book, including every slot of a padding row, take the else
				// branch and are hidden.
				if (pPosition < numCountBook) {

					// Set back to VISIBLE because a reused row may have had this slot hidden when
					// it last showed a shorter row.
					vArrayListLinearlayout_main_imageview.get(i).setVisibility(View.VISIBLE);

					// Moves the shared cursor to this slot's book before reading the code column.
					vCursor.moveToPosition(pPosition);
					bookCode = vCursor.getString(vCursor.getColumnIndex("_code"));

					// Stored on the image so the click handlers, which are shared code, read the
					// current book even after the row is reused for another position.
					vArrayListLinearlayoutImageview.get(i).setTag(R.string.items_book_code, bookCode);
					// Keeps this slot's download bar on the image view, under a second tag key,
					// next to the book code.
					vArrayListLinearlayoutImageview.get(i).setTag(R.string._temp_object, vArrayProgressBarDownload.get(i));
					// A book counts as downloaded when its pages.xml exists in the folder named by
					// its code under the book path. A downloaded book is opened on a new
					// ThreadPreOpenBook; otherwise a download starts if the device is online, or
					// the no-connection dialog is shown.
					vArrayListLinearlayoutImageview.get(i).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {

							String bookCode = (String) v.getTag(R.string.items_book_code);
							// Checks pages.xml rather than the folder, so a folder without that
							// file still counts as not downloaded and a tap starts the download
							// again.
							File f = new File(vMyApp.getPathFileBMO() + "/" + bookCode + "/pages.xml");
							if (f.exists()) {
								ThreadPreOpenBook mThread = new ThreadPreOpenBook(shelfListView, bookCode);
								mThread.start();
							} else {
								if (Utils.isOnline(shelfListView)) {
									// Request URL with the book code, the first entry of the user
									// code list and the device UUID as query parameters; the book
									// code goes in unencoded.
									String downloadLink = vMyApp.URL_ATTACH_FILE + "?pBook=" + bookCode + "&pUser=" + vMyApp.getUserAndDDcode().get(0) + "&pDevice=" + Utils.getUUID(shelfListView);
									new DownloadFileShelf(shelfListView, shelfListView).execute(bookCode, downloadLink);
								} else {
									// not-online dialog
									shelfListView.showDialog(shelfListView.DIALOG_NO_CONNECT_INTERNET);
								}
							}
						}

					});
					// Long press offers the delete dialog when the book folder exists. If there is
					// no folder, it offers the stop dialog when the book is queued, and does
					// nothing otherwise. The dialog gets the code in a Bundle under "book_code".
					vArrayListLinearlayoutImageview.get(i).setOnLongClickListener(new View.OnLongClickListener() {

						public boolean onLongClick(View v) {

							String bookCode = (String) v.getTag(R.string.items_book_code);
							Bundle bundle = new Bundle();
							bundle.putString("book_code", bookCode);
							// Tests the folder itself, not pages.xml, so a partly written book
							// with a folder but no pages.xml gets the delete dialog, not the stop
							// dialog.
							File f = new File(vMyApp.getPathFileBMO() + "/" + bookCode);
							if (f.exists()) {
								// delete-book dialog
								shelfListView.showDialog(shelfListView.DIALOG_DELETE_BOOK, bundle);
							} else {
								// Case-insensitive scan of the downloader's queue for this code;
								// it keeps going after a match, so duplicates in the queue give
								// the same result.
								boolean statusBookDownloading = false;
								for (int i = 0; i < vMyApp.vDownloader.vArrayListFuture.size(); i++) {
									if (vMyApp.vDownloader.vArrayListFuture.get(i).vBookCode.equalsIgnoreCase(bookCode)) {
										statusBookDownloading = true;
									}
								}
								if (statusBookDownloading) {
									// stop-download dialog
									shelfListView.showDialog(shelfListView.DIALOG_STOP_DOWNLOAD, bundle);
								}
							}
							// Consumes the long press even when no dialog was shown, so the click
							// listener is not fired after it.
							return true;
						}
					});

					// Asks the shared image loader to fill this slot's image from the
					// book-download URL, naming the front cover page, with the slot's spinner
					// passed along.
					vMyApp.shelfLoader.DisplayImage(bookCode, vMyApp.URL_DOWNLOAD_BOOK + 
							"?pBook=" + bookCode + "&pBookPage=tconfig.fcover&pUser=" + vMyApp.getUserAndDDcode().get(0) + "&pDevice=" + Utils.getUUID(shelfListView), vArrayListLinearlayoutImageview.get(i),
							vArrayListProgressBarLoadImage.get(i));

					// kiem tra co dang download hay khong?
					hasBookDownloadInQueue = false;
					for (int j = 0; j < vMyApp.vDownloader.vArrayListFuture.size(); j++) {
						if (vMyApp.vDownloader.vArrayListFuture.get(j).vBookCode.equalsIgnoreCase(bookCode)) {
							hasBookDownloadInQueue = true;
						}
					}
					// Hidden first and shown again only for queued books, so a reused row never
					// keeps a bar from the book it showed before. The progress is reset to 0 here,
					// and this adapter does not update it later.
					vArrayProgressBarDownload.get(i).setVisibility(View.GONE);
					if (hasBookDownloadInQueue) {
						vArrayProgressBarDownload.get(i).setProgress(0);
						vArrayProgressBarDownload.get(i).setVisibility(View.VISIBLE);
					} else {

						vArrayProgressBarDownload.get(i).setVisibility(View.GONE);
					}
					// The download icon is always hidden in cover rows.
					vArrayImageViewIconDownload.get(i).setVisibility(View.GONE);

				} else {
					// INVISIBLE rather than GONE keeps the empty slot's width, so a last row with
					// one or two books stays aligned with the full rows above it.
					vArrayListLinearlayout_main_imageview.get(i).setVisibility(View.INVISIBLE);
				}
			}

			// Null is returned when anything in the try fails, for example a missing "_code"
			// column, since getColumnIndex then gives -1 and getString throws.
			return vi;

		} catch (Exception e) {
			Log.e(TAG, e.toString());
			return null;
		}

	}

	/**
	 * Builds one spine row of ten slots from the side cover images. It follows the cover builder
	 * with the view id marker 1 and index position * 10 + slot, and has no long-press handler, so
	 * spine slots offer no delete or stop dialog.
	 */
	private View getViewSpineCover(int position, View convertView) {

		try {

			View vi = convertView;
			ArrayList<LinearLayout> vArrayListLinearlayout_main_imageview = new ArrayList<LinearLayout>();
			ArrayList<ImageView> vArrayListLinearlayoutImageview = new ArrayList<ImageView>();
			ArrayList<ProgressBar> vArrayListProgressBarLoadImage = new ArrayList<ProgressBar>();
			ArrayList<ProgressBar> vArrayProgressBarDownload = new ArrayList<ProgressBar>();

			final ViewSpineHolder holder;

			// Inflates a new spine row when none is recycled and caches slots 1 to 10 in a
			// ViewSpineHolder tag.
			if (convertView == null) {
				vi = inflater.inflate(
						R.layout.shelf_each_row_type_spine_items, null);
				// Marker 1 identifies a spine row when views are recycled.
				vi.setId(1);

				holder = new ViewSpineHolder();

				holder.linearlayoutMainImageview_1 = (LinearLayout) vi
						.findViewById(R.id.linearlayout_main_imageview_1);
				holder.linearlayoutMainImageview_2 = (LinearLayout) vi
						.findViewById(R.id.linearlayout_main_imageview_2);
				holder.linearlayoutMainImageview_3 = (LinearLayout) vi
						.findViewById(R.id.linearlayout_main_imageview_3);
				holder.linearlayoutMainImageview_4 = (LinearLayout) vi
						.findViewById(R.id.linearlayout_main_imageview_4);
				holder.linearlayoutMainImageview_5 = (LinearLayout) vi
						.findViewById(R.id.linearlayout_main_imageview_5);
				holder.linearlayoutMainImageview_6 = (LinearLayout) vi
						.findViewById(R.id.linearlayout_main_imageview_6);
				holder.linearlayoutMainImageview_7 = (LinearLayout) vi
						.findViewById(R.id.linearlayout_main_imageview_7);
				holder.linearlayoutMainImageview_8 = (LinearLayout) vi
						.findViewById(R.id.linearlayout_main_imageview_8);
				holder.linearlayoutMainImageview_9 = (LinearLayout) vi
						.findViewById(R.id.linearlayout_main_imageview_9);
				holder.linearlayoutMainImageview_10 = (LinearLayout) vi
						.findViewById(R.id.linearlayout_main_imageview_10);

				holder.imageView_item_1 = (ImageView) vi
						.findViewById(R.id.imageview_1);
				holder.imageView_item_2 = (ImageView) vi
						.findViewById(R.id.imageview_2);
				holder.imageView_item_3 = (ImageView) vi
						.findViewById(R.id.imageview_3);
				holder.imageView_item_4 = (ImageView) vi
						.findViewById(R.id.imageview_4);
				holder.imageView_item_5 = (ImageView) vi
						.findViewById(R.id.imageview_5);
				holder.imageView_item_6 = (ImageView) vi
						.findViewById(R.id.imageview_6);
				holder.imageView_item_7 = (ImageView) vi
						.findViewById(R.id.imageview_7);
				holder.imageView_item_8 = (ImageView) vi
						.findViewById(R.id.imageview_8);
				holder.imageView_item_9 = (ImageView) vi
						.findViewById(R.id.imageview_9);
				holder.imageView_item_10 = (ImageView) vi
						.findViewById(R.id.imageview_10);

				holder.progressbarPredownloadCover_1 = (ProgressBar) vi
						.findViewById(R.id.progressbar_predownload_cover_1);
				holder.progressbarPredownloadCover_2 = (ProgressBar) vi
						.findViewById(R.id.progressbar_predownload_cover_2);
				holder.progressbarPredownloadCover_3 = (ProgressBar) vi
						.findViewById(R.id.progressbar_predownload_cover_3);
				holder.progressbarPredownloadCover_4 = (ProgressBar) vi
						.findViewById(R.id.progressbar_predownload_cover_4);
				holder.progressbarPredownloadCover_5 = (ProgressBar) vi
						.findViewById(R.id.progressbar_predownload_cover_5);
				holder.progressbarPredownloadCover_6 = (ProgressBar) vi
						.findViewById(R.id.progressbar_predownload_cover_6);
				holder.progressbarPredownloadCover_7 = (ProgressBar) vi
						.findViewById(R.id.progressbar_predownload_cover_7);
				holder.progressbarPredownloadCover_8 = (ProgressBar) vi
						.findViewById(R.id.progressbar_predownload_cover_8);
				holder.progressbarPredownloadCover_9 = (ProgressBar) vi
						.findViewById(R.id.progressbar_predownload_cover_9);
				holder.progressbarPredownloadCover_10 = (ProgressBar) vi
						.findViewById(R.id.progressbar_predownload_cover_10);

				holder.vProgressbarDownload1 = (ProgressBar) vi
						.findViewById(R.id.vProgressbarDownload1);
				holder.vProgressbarDownload2 = (ProgressBar) vi
						.findViewById(R.id.vProgressbarDownload2);
				holder.vProgressbarDownload3 = (ProgressBar) vi
						.findViewById(R.id.vProgressbarDownload3);
				holder.vProgressbarDownload4 = (ProgressBar) vi
						.findViewById(R.id.vProgressbarDownload4);
				holder.vProgressbarDownload5 = (ProgressBar) vi
						.findViewById(R.id.vProgressbarDownload5);
				holder.vProgressbarDownload6 = (ProgressBar) vi
						.findViewById(R.id.vProgressbarDownload6);
				holder.vProgressbarDownload7 = (ProgressBar) vi
						.findViewById(R.id.vProgressbarDownload7);
				holder.vProgressbarDownload8 = (ProgressBar) vi
						.findViewById(R.id.vProgressbarDownload8);
				holder.vProgressbarDownload9 = (ProgressBar) vi
						.findViewById(R.id.vProgressbarDownload9);
				holder.vProgressbarDownload10 = (ProgressBar) vi
						.findViewById(R.id.vProgressbarDownload10);

				vi.setTag(holder);

			} else if (convertView.getId() != 1) {

				// Replaces a recycled row of a different layout, whose tag holds another holder
				// type.
				vi = inflater.inflate(
						R.layout.shelf_each_row_type_spine_items, null);
				vi.setId(1);

				holder = new ViewSpineHolder();

				holder.linearlayoutMainImageview_1 = (LinearLayout) vi
						.findViewById(R.id.linearlayout_main_imageview_1);
				holder.linearlayoutMainImageview_2 = (LinearLayout) vi
						.findViewById(R.id.linearlayout_main_imageview_2);
				holder.linearlayoutMainImageview_3 = (LinearLayout) vi
						.findViewById(R.id.linearlayout_main_imageview_3);
				holder.linearlayoutMainImageview_4 = (LinearLayout) vi
						.findViewById(R.id.linearlayout_main_imageview_4);
				holder.linearlayoutMainImageview_5 = (LinearLayout) vi
						.findViewById(R.id.linearlayout_main_imageview_5);
				holder.linearlayoutMainImageview_6 = (LinearLayout) vi
						.findViewById(R.id.linearlayout_main_imageview_6);
				holder.linearlayoutMainImageview_7 = (LinearLayout) vi
						.findViewById(R.id.linearlayout_main_imageview_7);
				holder.linearlayoutMainImageview_8 = (LinearLayout) vi
						.findViewById(R.id.linearlayout_main_imageview_8);
				holder.linearlayoutMainImageview_9 = (LinearLayout) vi
						.findViewById(R.id.linearlayout_main_imageview_9);
				holder.linearlayoutMainImageview_10 = (LinearLayout) vi
						.findViewById(R.id.linearlayout_main_imageview_10);

				holder.imageView_item_1 = (ImageView) vi
						.findViewById(R.id.imageview_1);
				holder.imageView_item_2 = (ImageView) vi
						.findViewById(R.id.imageview_2);
				holder.imageView_item_3 = (ImageView) vi
						.findViewById(R.id.imageview_3);
				holder.imageView_item_4 = (ImageView) vi
						.findViewById(R.id.imageview_4);
				holder.imageView_item_5 = (ImageView) vi
						.findViewById(R.id.imageview_5);
				holder.imageView_item_6 = (ImageView) vi
						.findViewById(R.id.imageview_6);
				holder.imageView_item_7 = (ImageView) vi
						.findViewById(R.id.imageview_7);
				holder.imageView_item_8 = (ImageView) vi
						.findViewById(R.id.imageview_8);
				holder.imageView_item_9 = (ImageView) vi
						.findViewById(R.id.imageview_9);
				holder.imageView_item_10 = (ImageView) vi
						.findViewById(R.id.imageview_10);

				holder.progressbarPredownloadCover_1 = (ProgressBar) vi
						.findViewById(R.id.progressbar_predownload_cover_1);
				holder.progressbarPredownloadCover_2 = (ProgressBar) vi
						.findViewById(R.id.progressbar_predownload_cover_2);
				holder.progressbarPredownloadCover_3 = (ProgressBar) vi
						.findViewById(R.id.progressbar_predownload_cover_3);
				holder.progressbarPredownloadCover_4 = (ProgressBar) vi
						.findViewById(R.id.progressbar_predownload_cover_4);
				holder.progressbarPredownloadCover_5 = (ProgressBar) vi
						.findViewById(R.id.progressbar_predownload_cover_5);
				holder.progressbarPredownloadCover_6 = (ProgressBar) vi
						.findViewById(R.id.progressbar_predownload_cover_6);
				holder.progressbarPredownloadCover_7 = (ProgressBar) vi
						.findViewById(R.id.progressbar_predownload_cover_7);
				holder.progressbarPredownloadCover_8 = (ProgressBar) vi
						.findViewById(R.id.progressbar_predownload_cover_8);
				holder.progressbarPredownloadCover_9 = (ProgressBar) vi
						.findViewById(R.id.progressbar_predownload_cover_9);
				holder.progressbarPredownloadCover_10 = (ProgressBar) vi
						.findViewById(R.id.progressbar_predownload_cover_10);

				holder.vProgressbarDownload1 = (ProgressBar) vi
						.findViewById(R.id.vProgressbarDownload1);
				holder.vProgressbarDownload2 = (ProgressBar) vi
						.findViewById(R.id.vProgressbarDownload2);
				holder.vProgressbarDownload3 = (ProgressBar) vi
						.findViewById(R.id.vProgressbarDownload3);
				holder.vProgressbarDownload4 = (ProgressBar) vi
						.findViewById(R.id.vProgressbarDownload4);
				holder.vProgressbarDownload5 = (ProgressBar) vi
						.findViewById(R.id.vProgressbarDownload5);
				holder.vProgressbarDownload6 = (ProgressBar) vi
						.findViewById(R.id.vProgressbarDownload6);
				holder.vProgressbarDownload7 = (ProgressBar) vi
						.findViewById(R.id.vProgressbarDownload7);
				holder.vProgressbarDownload8 = (ProgressBar) vi
						.findViewById(R.id.vProgressbarDownload8);
				holder.vProgressbarDownload9 = (ProgressBar) vi
						.findViewById(R.id.vProgressbarDownload9);
				holder.vProgressbarDownload10 = (ProgressBar) vi
						.findViewById(R.id.vProgressbarDownload10);

				vi.setTag(holder);

			} else {
				// The id check above ensures the tag here is a ViewSpineHolder.
				holder = (ViewSpineHolder) vi.getTag();
			}

			// Index i of each list refers to the same spine slot; the spine layout has no download
			// icons.
			vArrayListLinearlayout_main_imageview.add(holder.linearlayoutMainImageview_1);
			vArrayListLinearlayout_main_imageview.add(holder.linearlayoutMainImageview_2);
			vArrayListLinearlayout_main_imageview.add(holder.linearlayoutMainImageview_3);
			vArrayListLinearlayout_main_imageview.add(holder.linearlayoutMainImageview_4);
			vArrayListLinearlayout_main_imageview.add(holder.linearlayoutMainImageview_5);
			vArrayListLinearlayout_main_imageview.add(holder.linearlayoutMainImageview_6);
			vArrayListLinearlayout_main_imageview.add(holder.linearlayoutMainImageview_7);
			vArrayListLinearlayout_main_imageview.add(holder.linearlayoutMainImageview_8);
			vArrayListLinearlayout_main_imageview.add(holder.linearlayoutMainImageview_9);
			vArrayListLinearlayout_main_imageview.add(holder.linearlayoutMainImageview_10);

			vArrayListLinearlayoutImageview.add(holder.imageView_item_1);
			vArrayListLinearlayoutImageview.add(holder.imageView_item_2);
			vArrayListLinearlayoutImageview.add(holder.imageView_item_3);
			vArrayListLinearlayoutImageview.add(holder.imageView_item_4);
			vArrayListLinearlayoutImageview.add(holder.imageView_item_5);
			vArrayListLinearlayoutImageview.add(holder.imageView_item_6);
			vArrayListLinearlayoutImageview.add(holder.imageView_item_7);
			vArrayListLinearlayoutImageview.add(holder.imageView_item_8);
			vArrayListLinearlayoutImageview.add(holder.imageView_item_9);
			vArrayListLinearlayoutImageview.add(holder.imageView_item_10);

			vArrayListProgressBarLoadImage.add(holder.progressbarPredownloadCover_1);
			vArrayListProgressBarLoadImage.add(holder.progressbarPredownloadCover_2);
			vArrayListProgressBarLoadImage.add(holder.progressbarPredownloadCover_3);
			vArrayListProgressBarLoadImage.add(holder.progressbarPredownloadCover_4);
			vArrayListProgressBarLoadImage.add(holder.progressbarPredownloadCover_5);
			vArrayListProgressBarLoadImage.add(holder.progressbarPredownloadCover_6);
			vArrayListProgressBarLoadImage.add(holder.progressbarPredownloadCover_7);
			vArrayListProgressBarLoadImage.add(holder.progressbarPredownloadCover_8);
			vArrayListProgressBarLoadImage.add(holder.progressbarPredownloadCover_9);
			vArrayListProgressBarLoadImage.add(holder.progressbarPredownloadCover_10);

			vArrayProgressBarDownload.add(holder.vProgressbarDownload1);
			vArrayProgressBarDownload.add(holder.vProgressbarDownload2);
			vArrayProgressBarDownload.add(holder.vProgressbarDownload3);
			vArrayProgressBarDownload.add(holder.vProgressbarDownload4);
			vArrayProgressBarDownload.add(holder.vProgressbarDownload5);
			vArrayProgressBarDownload.add(holder.vProgressbarDownload6);
			vArrayProgressBarDownload.add(holder.vProgressbarDownload7);
			vArrayProgressBarDownload.add(holder.vProgressbarDownload8);
			vArrayProgressBarDownload.add(holder.vProgressbarDownload9);
			vArrayProgressBarDownload.add(holder.vProgressbarDownload10);

			String bookCode = "";
			boolean hasBookDownloadInQueue = false;
			int pPosition = 0;
			// Ten slots per spine row, matching the divisor used in getCount's spine branch.
			for (int i = 0; i < 10; i++) {

				// Row 2, slot 3 maps to book 2 * 10 + 3 = 23.
				pPosition = position * 10;
				pPosition += i;

				if (pPosition < numCountBook) {

					vArrayListLinearlayout_main_imageview.get(i).setVisibility(View.VISIBLE);

					vCursor.moveToPosition(pPosition);
					// Read after moveToPosition so the code belongs to this slot's book.
					bookCode = vCursor.getString(vCursor.getColumnIndex("_code"));

					vArrayListLinearlayoutImageview.get(i).setTag(R.string.items_book_code, bookCode);
					vArrayListLinearlayoutImageview.get(i).setTag(R.string._temp_object, vArrayProgressBarDownload.get(i));
					vArrayListLinearlayoutImageview.get(i).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {

							String bookCode = (String) v.getTag(R.string.items_book_code);
							// The download bar is fetched from the tag but not used; the tap only
							// opens the book, starts its download or shows the no-connection
							// dialog.
							@SuppressWarnings("unused")
							ProgressBar vProgressbar = (ProgressBar) v.getTag(R.string._temp_object);

							File f = new File(vMyApp.getPathFileBMO() + "/" + bookCode + "/pages.xml");
							if (f.exists()) {
								ThreadPreOpenBook mThread = new ThreadPreOpenBook(shelfListView, bookCode);
								mThread.start();
							} else {
								if (Utils.isOnline(shelfListView)) {
									String downloadLink = vMyApp.URL_ATTACH_FILE + "?pBook=" + bookCode + "&pUser=" + vMyApp.getUserAndDDcode().get(0) + "&pDevice=" + Utils.getUUID(shelfListView);
									new DownloadFileShelf(shelfListView, shelfListView).execute(bookCode, downloadLink);
								} else {
									// not-online dialog
									shelfListView.showDialog(shelfListView.DIALOG_NO_CONNECT_INTERNET);
								}
							}

						}
					});

					// Same loader call as cover rows but with a different pBookPage value, so
					// spine rows ask for the side cover image.
					vMyApp.shelfLoader.DisplayImage(bookCode, vMyApp.URL_DOWNLOAD_BOOK + 
							"?pBook=" + bookCode + "&pBookPage=tconfig.fsidecover&pUser=" + vMyApp.getUserAndDDcode().get(0) + "&pDevice=" + Utils.getUUID(shelfListView), vArrayListLinearlayoutImageview.get(i),
							vArrayListProgressBarLoadImage.get(i));

					// kiem tra co dang download hay khong?
					hasBookDownloadInQueue = false;
					for (int j = 0; j < vMyApp.vDownloader.vArrayListFuture.size(); j++) {
						if (vMyApp.vDownloader.vArrayListFuture.get(j).vBookCode.equalsIgnoreCase(bookCode)) {
							hasBookDownloadInQueue = true;
						}
					}
					// Hide first, then show for queued books, so a reused row does not keep a bar
					// from the book it showed before.
					vArrayProgressBarDownload.get(i).setVisibility(View.GONE);
					if (hasBookDownloadInQueue) {
						vArrayProgressBarDownload.get(i).setProgress(0);
						vArrayProgressBarDownload.get(i).setVisibility(View.VISIBLE);
					} else {
						vArrayProgressBarDownload.get(i).setVisibility(View.GONE);
					}

				} else {
					// Keeps the slot's space so partial rows stay aligned.
					vArrayListLinearlayout_main_imageview.get(i).setVisibility(View.INVISIBLE);
				}

			}

			return vi;

		} catch (Exception e) {

			// Logged with the tag as prefix; the method then falls through to return null.
			Logger.appendLog(shelfListView.getApplicationContext(), TAG + " : " + e.toString());

		}

		return null;

	}

	/**
	 * Builds one detail row for the book at the same cursor index, showing its name, short
	 * description and front cover. The view id marker 2 marks the layout; unlike the grids, a tap
	 * anywhere on the row container acts, and there is no long-press handler.
	 */
	private View getViewDetail(int position, View convertView, ViewGroup parent) {

		try {

			View vi = convertView;
			final ViewDetailHolder holder;

			// No recycled row: inflate a detail row and cache its views in a ViewDetailHolder tag.
			if (convertView == null) {
				vi = inflater.inflate(
						R.layout.shelf_each_row_type_detail_items, null);
				// Marker 2 identifies a detail row when views are recycled.
				vi.setId(2);

				holder = new ViewDetailHolder();

				holder.linearlayoutMain = (LinearLayout) vi
						.findViewById(R.id.linearlayout_main);
				holder.imageView = (ImageView) vi.findViewById(R.id.imageView);
				holder.progressbar_predownload = (ProgressBar) vi
						.findViewById(R.id.progressbar_predownload);

				holder.txtName = (TextView) vi.findViewById(R.id.txt_name);
				holder.txtShortDescription = (TextView) vi
						.findViewById(R.id.txt_short_description);

				holder.vProgressbarDownload = (ProgressBar) vi
						.findViewById(R.id.vProgressbarDownload);

				vi.setTag(holder);

			} else if (convertView.getId() != 2) {

				vi = inflater.inflate(
						R.layout.shelf_each_row_type_detail_items, null);
				vi.setId(2);

				holder = new ViewDetailHolder();

				holder.linearlayoutMain = (LinearLayout) vi
						.findViewById(R.id.linearlayout_main);
				holder.imageView = (ImageView) vi.findViewById(R.id.imageView);
				holder.progressbar_predownload = (ProgressBar) vi
						.findViewById(R.id.progressbar_predownload);

				holder.txtName = (TextView) vi.findViewById(R.id.txt_name);
				holder.txtShortDescription = (TextView) vi
						.findViewById(R.id.txt_short_description);

				holder.vProgressbarDownload = (ProgressBar) vi
						.findViewById(R.id.vProgressbarDownload);

				vi.setTag(holder);

			} else {
				// The id check ensures a matching holder type.
				holder = (ViewDetailHolder) vi.getTag();
			}

			String bookCode = "";
			String bookName = "";
			String bookShortDescription = "";

			// Row and cursor index match one to one in this mode, and getCount returned the cursor
			// count, so the position is in range.
			vCursor.moveToPosition(position);
			bookCode = vCursor.getString(vCursor.getColumnIndex("_code"));
			bookName = vCursor.getString(vCursor.getColumnIndex("_name"));
			bookShortDescription = vCursor
					.getString(vCursor
							.getColumnIndex("_short_description"));

			holder.txtName.setText(bookName);
			// A missing, blank or whitespace-only description is shown as "-".
			if (bookShortDescription == null || bookShortDescription.trim().equalsIgnoreCase("")) {

				bookShortDescription = "-";
			}
			holder.txtShortDescription.setText(bookShortDescription);

			// Tags live on the container because the container is the click target; they are
			// refreshed on each bind so a reused row acts on its new book.
			holder.linearlayoutMain.setTag(R.string.items_book_code, bookCode);
			holder.linearlayoutMain.setTag(R.string._temp_object,
					holder.vProgressbarDownload);
			// Same open, download or no-connection rule as the grid slots, keyed on pages.xml
			// inside the book's folder.
			holder.linearlayoutMain.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {

					String bookCode = (String) v.getTag(R.string.items_book_code);
					@SuppressWarnings("unused")
					ProgressBar vProgressbar = (ProgressBar) v
							.getTag(R.string._temp_object);

					File f = new File(vMyApp.getPathFileBMO() + "/" + bookCode
							+ "/pages.xml");
					// An existing pages.xml means the book is on disk, so it is opened on a new
					// thread rather than downloaded.
					if (f.exists()) {
						ThreadPreOpenBook mThread = new ThreadPreOpenBook(
								shelfListView, bookCode);
						mThread.start();
					} else {

						if (Utils.isOnline(shelfListView)) {

							String downloadLink = vMyApp.URL_ATTACH_FILE
									+ "?pBook=" + bookCode + "&pUser="
									+ vMyApp.getUserAndDDcode().get(0) + "&pDevice="
									+ Utils.getUUID(shelfListView);
							new DownloadFileShelf(shelfListView, shelfListView)
									.execute(bookCode, downloadLink);
						} else {
							// not-online dialog
							shelfListView.showDialog(shelfListView.DIALOG_NO_CONNECT_INTERNET);
						}
					}

				}
			});

			// Loads the front cover into the row's image with its loading spinner, the same
			// request the cover grid makes.
			vMyApp.shelfLoader
					.DisplayImage(
							bookCode,
							vMyApp.URL_DOWNLOAD_BOOK
									+ "?pBook=" + bookCode
									+ "&pBookPage=tconfig.fcover&pUser="
									+ vMyApp.getUserAndDDcode().get(0) + "&pDevice="
									+ Utils.getUUID(shelfListView),
							holder.imageView, holder.progressbar_predownload);

			// Case-insensitive scan of the downloader's queue; any match counts as queued.
			boolean hasBookDownloadInQueue = false;
			for (int i = 0; i < vMyApp.vDownloader.vArrayListFuture.size(); i++) {
				if (vMyApp.vDownloader.vArrayListFuture.get(i).vBookCode
						.equalsIgnoreCase(bookCode)) {
					hasBookDownloadInQueue = true;
				}
			}
			// Both branches set visibility, so a reused row does not keep the bar state of its
			// earlier book.
			if (hasBookDownloadInQueue) {
				holder.vProgressbarDownload.setProgress(0);
				holder.vProgressbarDownload.setVisibility(View.VISIBLE);
			} else {
				holder.vProgressbarDownload.setVisibility(View.GONE);
			}

			return vi;

		} catch (Exception e) {

			// Logged through the application context; null is then returned.
			Logger.appendLog(shelfListView.getApplicationContext(), TAG + " : "
					+ e.toString());
			return null;
		}

	}
}
