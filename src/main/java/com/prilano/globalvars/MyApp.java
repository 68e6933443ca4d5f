package com.prilano.globalvars;

import android.app.Application;
import android.database.Cursor;
import android.media.MediaRecorder;

import com.example.zoompage2.MainActivity;
import com.example.zoompage2.cache.Loader;
import com.example.zoompage2.page.BookDisplay;
import com.example.zoompage2.page.PageInfo;
import com.example.zoompage2.pageitem.LinkItem;
import com.example.zoompage2.pageitem.NoteItem;
import com.prilano.configs.myConfig;
import com.prilano.database.Database;
import com.prilano.loader.Downloader;
import com.prilano.reader.ThumbLoader;
import com.prilano.shelf.ShelfLoader;
import com.prilano.thread.AutoFilpThread;

import java.io.File;
import java.util.ArrayList;

/**
 * The state the screens share: server addresses, the open book, its notes, links and bookmarked
 * pages, the loaders and the reader's auto page turn and recorder.
 */
public class MyApp extends Application {

	public String URL_DRM;
	public String URL_MOBLILE_MYLIBRARY;
	public String URL_MOBLILE_STORE;
	public String URL_DOWNLOAD_BOOK;
	public String URL_ATTACH_FILE;
	public String URL_REGISTER = myConfig.urlStore + "/user/register";

	public ArrayList<PageInfo> pageList = new ArrayList<PageInfo>();
	public BookDisplay book;
	public ArrayList<ArrayList<LinkItem>> links = new ArrayList<ArrayList<LinkItem>>();
	public ArrayList<ArrayList<NoteItem>> notes = new ArrayList<ArrayList<NoteItem>>();
	/** The bookmarked pages of the open book. */
	public ArrayList<Integer> bookmarkedPages = new ArrayList<Integer>();

	public Loader vLoader;
	public ShelfLoader shelfLoader;
	public Downloader vDownloader;
	public ThumbLoader thumbLoader;

	public AutoFilpThread vAutoFilpThread;
	public int vFlagAutofilp = 0;
	public MediaRecorder vRecorder;
	public int vRecorderCounter = 0;

	private MainActivity mainActivity;

	@Override
	public void onCreate() {
		super.onCreate();
		vLoader = new Loader(this);
		shelfLoader = new ShelfLoader(this);
		vDownloader = new Downloader();
	}

	/** The book folder, made when missing. */
	public String getPathFileBMO() {
		File folder = new File(myConfig.internalStorage);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		return folder.getPath();
	}

	/**
	 * The stored user as [0] name, [1] shelf display type, [2] uid, [3] session id, read fresh
	 * from the database; null when no user is stored.
	 */
	public ArrayList<String> getUserAndDDcode() {
		Database database = new Database(this).open();
		try {
			Object[] result = database.onFetchUser();
			if (!(Boolean) result[0]) {
				return null;
			}
			Cursor cursor = (Cursor) result[1];
			if (cursor.getCount() == 0) {
				cursor.close();
				return null;
			}
			ArrayList<String> user = new ArrayList<String>();
			user.add(cursor.getString(cursor.getColumnIndex("_name")));
			user.add(String.valueOf(cursor.getInt(cursor.getColumnIndex("_type_shelf_display"))));
			user.add(cursor.getString(cursor.getColumnIndex("_uid")));
			user.add(cursor.getString(cursor.getColumnIndex("_sessid")));
			cursor.close();
			return user;
		} finally {
			database.close();
		}
	}

	/** The notes of the open book, one list per page number (index 0 unused). */
	public ArrayList<ArrayList<NoteItem>> getNotes() {
		while (notes.size() <= pageList.size()) {
			notes.add(new ArrayList<NoteItem>());
		}
		return notes;
	}

	/** The links of the open book, one list per page number (index 0 unused). */
	public ArrayList<ArrayList<LinkItem>> getLinks() {
		while (links.size() <= pageList.size()) {
			links.add(new ArrayList<LinkItem>());
		}
		return links;
	}

	public void setMainActivity(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	public boolean isPlayingSound() {
		return mainActivity != null && mainActivity.vMediaPlayer != null
				&& mainActivity.vMediaPlayer.isPlaying();
	}

	public void stopSound() {
		mainActivity.onMedisPlayerStop(null);
	}

	/** Shows a message as a toast on the reader. */
	public void onShownDialog(String message) {
		if (mainActivity != null) {
			mainActivity.onShownDialog(message);
		}
	}
}
