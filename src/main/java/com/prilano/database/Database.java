package com.prilano.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's SQLite store: config, user, book, bookmark, note and library. Every call returns
 * {Boolean ok, value-or-message}; fetches give a cursor moved to its first row.
 */
public class Database {

	private static final String DATABASE_NAME = "ebooksignal.db";
	private static final int DATABASE_VERSION = 1;

	private static final String[] USER_COLUMNS = { "_uid", "_sessid", "_token", "_token2",
			"_session_name", "_mail", "_status", "_theme", "_data", "_user_type", "_access",
			"_picture", "_timezone", "_created", "_name", "_login", "_language" };

	private final Context context;
	private DatabaseHelper helper;
	private SQLiteDatabase db;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE config (_id INTEGER PRIMARY KEY AUTOINCREMENT, _revision TEXT,"
					+ " _drm_url TEXT, _url_mobile_mylibrary TEXT, _url_mobile_store TEXT,"
					+ " _url_download_book TEXT, _url_attach_file TEXT)");
			StringBuilder user = new StringBuilder("CREATE TABLE user (_id INTEGER PRIMARY KEY AUTOINCREMENT");
			for (String column : USER_COLUMNS) {
				user.append(", ").append(column).append(" TEXT");
			}
			db.execSQL(user.append(", _type_shelf_display INTEGER DEFAULT 0)").toString());
			db.execSQL("CREATE TABLE book (_id INTEGER PRIMARY KEY AUTOINCREMENT, _user TEXT, _code TEXT,"
					+ " _name TEXT, _category TEXT, _short_description TEXT, _cover TEXT, _side_cover TEXT,"
					+ " _download_url TEXT, _licence TEXT, _show INTEGER)");
			db.execSQL("CREATE TABLE bookmark (_id INTEGER PRIMARY KEY AUTOINCREMENT, _user TEXT,"
					+ " _book TEXT, _page_id INTEGER, _name TEXT)");
			db.execSQL("CREATE TABLE note (_id INTEGER PRIMARY KEY AUTOINCREMENT, _user TEXT, _book TEXT,"
					+ " _page_id INTEGER, _type TEXT, _x TEXT, _y TEXT, _message TEXT)");
			db.execSQL("CREATE TABLE library (_id INTEGER PRIMARY KEY AUTOINCREMENT, _name TEXT, _url TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	public Database(Context context) {
		this.context = context;
	}

	public Database open() {
		helper = new DatabaseHelper(context);
		db = helper.getWritableDatabase();
		return this;
	}

	public void close() {
		helper.close();
	}

	private Object[] fetch(String sql, String... args) {
		try {
			Cursor cursor = db.rawQuery(sql, args);
			cursor.moveToFirst();
			return new Object[] { true, cursor };
		} catch (Exception e) {
			return new Object[] { false, e.toString() };
		}
	}

	private Object[] insert(String table, ContentValues values) {
		try {
			return new Object[] { true, db.insertOrThrow(table, null, values) };
		} catch (Exception e) {
			return new Object[] { false, e.toString() };
		}
	}

	private Object[] update(String table, ContentValues values, String where, String... args) {
		try {
			return new Object[] { true, db.update(table, values, where, args) };
		} catch (Exception e) {
			return new Object[] { false, e.toString() };
		}
	}

	private Object[] delete(String table, String where, String... args) {
		try {
			return new Object[] { true, db.delete(table, where, args) };
		} catch (Exception e) {
			return new Object[] { false, e.toString() };
		}
	}

	// ---- config

	public Object[] onFetchConfig() {
		return fetch("SELECT * FROM config");
	}

	public Object[] onInsertConfig(String revision, String drmUrl, String urlMobileMylibrary,
			String urlMobileStore, String urlDownloadBook, String urlAttachFile) {
		ContentValues values = new ContentValues();
		values.put("_revision", revision);
		values.put("_drm_url", drmUrl);
		values.put("_url_mobile_mylibrary", urlMobileMylibrary);
		values.put("_url_mobile_store", urlMobileStore);
		values.put("_url_download_book", urlDownloadBook);
		values.put("_url_attach_file", urlAttachFile);
		return insert("config", values);
	}

	public Object[] onDeleteConfig() {
		return delete("config", null);
	}

	// ---- user

	public Object[] onFetchUser() {
		return fetch("SELECT * FROM user");
	}

	public Object[] onInsertUser(String uid, String sessid, String token, String token2,
			String sessionName, String mail, String status, String theme, String data,
			String userType, String access, String picture, String timezone, String created,
			String name, String login, String language) {
		String[] fields = { uid, sessid, token, token2, sessionName, mail, status, theme, data,
				userType, access, picture, timezone, created, name, login, language };
		ContentValues values = new ContentValues();
		for (int i = 0; i < USER_COLUMNS.length; i++) {
			values.put(USER_COLUMNS[i], fields[i]);
		}
		return insert("user", values);
	}

	public Object[] onDeleteUser() {
		return delete("user", null);
	}

	public Object[] onUpdateUserTypeShelfDisplay(String user, int type) {
		ContentValues values = new ContentValues();
		values.put("_type_shelf_display", type);
		return update("user", values, "_name = ?", user);
	}

	// ---- book

	/** The shown books of a user, or the one with the given code. */
	public Object[] onFetchBook(String user, String code) {
		if (code == null) {
			return fetch("SELECT * FROM book WHERE _user = ? AND _show = 1 ORDER BY _id", user);
		}
		return fetch("SELECT * FROM book WHERE _user = ? AND _show = 1 AND _code = ?", user, code);
	}

	public Object[] onInsertBook(String user, String code, String name, String category,
			String shortDescription, String cover, String sideCover, String downloadUrl,
			String licence, int show) {
		ContentValues values = new ContentValues();
		values.put("_user", user);
		values.put("_code", code);
		values.put("_name", name);
		values.put("_category", category);
		values.put("_short_description", shortDescription);
		values.put("_cover", cover);
		values.put("_side_cover", sideCover);
		values.put("_download_url", downloadUrl);
		values.put("_licence", licence);
		values.put("_show", show);
		return insert("book", values);
	}

	public Object[] onDeleteBook(String user, String code) {
		if (code == null) {
			return delete("book", "_user = ?", user);
		}
		return delete("book", "_user = ? AND _code = ?", user, code);
	}

	public Object[] onUpdateShowBook(String user, String code, int show) {
		ContentValues values = new ContentValues();
		values.put("_show", show);
		return update("book", values, "_user = ? AND _code = ?", user, code);
	}

	public Object[] onSearchBook(String text) {
		return fetch("SELECT * FROM book WHERE _user = (SELECT _uid FROM user LIMIT 1) AND _show = 1"
				+ " AND _name LIKE ? ORDER BY _id", "%" + text + "%");
	}

	// ---- bookmark

	public Object[] onFetchBookMark(String user, String book) {
		return fetch("SELECT * FROM bookmark WHERE _user = ? AND _book = ? ORDER BY _page_id", user, book);
	}

	public Object[] onInsertBookMark(String user, String book, int page, String name) {
		ContentValues values = new ContentValues();
		values.put("_user", user);
		values.put("_book", book);
		values.put("_page_id", page);
		values.put("_name", name);
		return insert("bookmark", values);
	}

	// ---- note

	public Object[] onInsertNote(String user, String book, int page, String type, String x,
			String y, String message) {
		ContentValues values = new ContentValues();
		values.put("_user", user);
		values.put("_book", book);
		values.put("_page_id", page);
		values.put("_type", type);
		values.put("_x", x);
		values.put("_y", y);
		values.put("_message", message);
		return insert("note", values);
	}

	public Object[] onDeleteNote(String user, String book, int page, String type, String x, String y) {
		return delete("note", "_user = ? AND _book = ? AND _page_id = ? AND _type = ? AND _x = ? AND _y = ?",
				user, book, String.valueOf(page), type, x, y);
	}

	// ---- library

	public Object[] onInsertLibrary(String name, String url) {
		ContentValues values = new ContentValues();
		values.put("_name", name);
		values.put("_url", url);
		return insert("library", values);
	}

	public Object[] onUpdateLibrary(String id, String name, String url) {
		ContentValues values = new ContentValues();
		values.put("_name", name);
		values.put("_url", url);
		return update("library", values, "_id = ?", id);
	}
}
