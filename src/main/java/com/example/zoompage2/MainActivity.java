/*
 * Runs the reader screen: a Panel that shows pages, a thumbnail gallery, a header menu, and
 * dialogs for text notes, voice notes, bookmarks and timed page turning. onCreate builds the
 * views, loads this book's bookmarked pages into the application object and starts a preloading
 * thread for the book code. Notes and bookmarks live both in lists on MyApp (notes per page,
 * bookmarkedPages) and in Database rows, and each add or delete updates the list first and then
 * the database. Dialogs go through showDialog/onCreateDialog; their arguments are stored as tags
 * on hidden TextViews, so a cached dialog keeps its old arguments until removeDialog drops it. The
 * recorder, its second counter and the auto-flip thread are kept on MyApp, not on the activity.
 */
package com.example.zoompage2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.example.zoompage2.pageitem.LinkItem;
import com.example.zoompage2.pageitem.NoteItem;
import com.ilovelibrary.v3.patch1.ebooksignal.R;
import com.prilano.database.Database;
import com.prilano.globalvars.MyApp;
import com.prilano.handler.HandlerBackReaderToShelf;
import com.prilano.handler.HandlerGotoMyBookMark;
import com.prilano.reader.BookMark;
import com.prilano.reader.PlayVideo;
import com.prilano.reader.ReaderGalleryThumbAdapter;
import com.prilano.reader.ThumbLoader;
import com.prilano.shelf.ShelfListView;
import com.prilano.thread.AutoFilpThread;
import com.prilano.thread.GotoMyBookMark;
import com.prilano.thread.ThreadBackReaderToShelf;
import com.prilano.thread.ThreadPreloadingReader;
import com.prilano.utils.Logger;
import com.prilano.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {

	/**
	 * Log tag: the fully qualified class name.
	 */
	private String TAG = MainActivity.class.getName();

	/**
	 * Application object that holds the shared reader state; assigned in onCreate before any
	 * method here reads it.
	 */
	private MyApp vMyApp;
	/**
	 * Taken from the "book_code" intent extra and null when the intent has no extras; names the
	 * book's folder under getPathFileBMO() and keys its database rows.
	 */
	public String vBookCode;
	private Database database;
	private Cursor cursor;

	public Boolean loadInit = false;

	/**
	 * Static, so it holds the panel of the most recently created activity; each onCreate
	 * overwrites it.
	 */
	public static Panel panel;

	public FrameLayout mMainReader;
	private Gallery mGalleryThumb;
	public ReaderGalleryThumbAdapter mGalleryThumbAdapter;
	public LinearLayout mLinearLayoutPreloading;
	public LinearLayout mLinearLayoutPanel;
	public RelativeLayout mHeaderMenu;
	private ToggleButton toggleFlipAndSlip;
	private ViewGroup.MarginLayoutParams mlp;
	private DisplayMetrics metrics;

	// Const dialog
	public final int DIALOG_LOADING = 0;
	/**
	 * Dialog ids for showDialog and onCreateDialog; each id maps to one cached dialog until
	 * removeDialog is called for it.
	 */
	private final int DIALOG_CHOICE_NOTE_OR_VOICE = 9;
	private final int DIALOG_ADD_NOTE = 10;
	private final int DIALOG_SHOW_NOTE = 11;
	private final int DIALOG_ADD_VOICE = 12;

	private final int DIALOG_CHOICE_BOOKMARK = 20;
	private final int DIALOG_ADD_BOOKMARK = 21;
	private final int DIALOG_SHOWMESSAGE = 30;
	private final int DIALOG_AUTO_FILP = 31;
	/**
	 * Request code for the BookMark activity; it is a separate namespace from the dialog ids, so
	 * sharing the value 0 with DIALOG_LOADING does not clash.
	 */
	private final int REQUESTCODE_BOOKMARK = 0;
	private final int DIALOG_DISPLAY_ERROR = 999;
	private final int DIALOG_SOUND_PLAY_OR_DELETE = 500;

	/**
	 * Public static tuning values; this class does not read them itself.
	 */
	public static float AUTO_SLIDE_SPEED = 0.1f;
	public static String BACKGROUND_COLOR = "#CC6600";
	public static float SLIDE_THRESHOLD = 0.15f;
	public static int CACHE_DISTANCE = 3;
	public static int REDRAW_DURATION = 25;
	public static int ADJUST_STEPS = 10;
	public static int MOVE_THRESHOLD = 5;
	public static float MAX_ZOOM = 8f;
	public static float DOUBLE_TAP_ZOOM = 2f;

	// Voice Note.
	public Button btnStartRecord;
	public Button btnStopRecord;

	public LinearLayout vMainRecord;
	public TextView vTextViewRecord;
	private LinearLayout vMainPlaySound;
	/**
	 * At most one player exists at a time: onPlayMediaPlayer releases any previous one before it
	 * creates the next, and onDestroy releases the last.
	 */
	public MediaPlayer vMediaPlayer;
	private Button btnPlaySound;
	private Button btnStopPlaySound;
	/**
	 * Ticks once a second while recording; doTimerTask creates it and stopTask cancels it.
	 */
	private Timer vTimer;
	/**
	 * Recordings are saved as "<millis>.mp4" directly in the book folder, which is the form
	 * onShowNote resolves without the tcontents prefix.
	 */
	private static final String AUDIO_RECORDER_FOLDER = "AudioRecorder";
	private static final String AUDIO_RECORDER_FILE_EXT_MP4 = ".mp4";

	/**
	 * The handlers are created here, while the activity is constructed, so they exist before
	 * onCreate and are never null.
	 */
	public MainActivity() {

		super();

		handlerBackReaderToShelf = new HandlerBackReaderToShelf(this);
		handlerGotoMyBookMark = new HandlerGotoMyBookMark(this);
		// A Handler made with no arguments binds to the looper of the thread that builds the
		// activity.
		handler = new Handler();

	}

	public HandlerBackReaderToShelf handlerBackReaderToShelf;
	public HandlerGotoMyBookMark handlerGotoMyBookMark;
	private Handler handler;
	/**
	 * Holds the most recently created progress dialog; the loading dialog and id 1 both assign it.
	 */
	private ProgressDialog progDialog;

	/**
	 * The order of steps matters: vMyApp must be set before onFindViewById reads vMyApp.vRecorder,
	 * setContentView must come before any findViewById, and vBookCode must be read before the
	 * gallery adapter and the bookmark load use it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getActionBar().hide();
		
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		vMyApp = (MyApp) this.getApplication();
		 Utils.getWHScreen(this);

		// Registers this instance on the application, so code that holds only MyApp can reach the
		// current reader.
		vMyApp.setMainActivity(this);

		setContentView(R.layout.reader);

		onFindViewById();

		panel = (Panel) findViewById(R.id.panel);
		mMainReader = (FrameLayout) findViewById(R.id.main_reader);
		mLinearLayoutPreloading = (LinearLayout) findViewById(R.id.linearlayout_preloading);
		mLinearLayoutPanel = (LinearLayout) findViewById(R.id.linearlayout_panel);
		mHeaderMenu = (RelativeLayout) findViewById(R.id.relativelayout_main_menu);

		toggleFlipAndSlip = (ToggleButton) findViewById(R.id.toggleFlipAndSlip);

		
		// The icon follows the toggle's own checked state, while the flip mode is the inverse of
		// the panel's current value, not of the checked state.
		toggleFlipAndSlip.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (toggleFlipAndSlip.isChecked()) {
					toggleFlipAndSlip.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.icon_menu_flip));
				} else {
					toggleFlipAndSlip.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.icon_menu_slide));
				}

				boolean isFlip = panel.isFlipPage();
				panel.setFlipPage(isFlip ? false : true);

			}
		});
		/**
		 * Bundle values from previous activity.
		 */
		if (this.getIntent().getExtras() != null) {

			String vActivity = this.getIntent().getExtras().getString("activity");
			// If the intent has no extras, vBookCode stays null and the paths and queries built
			// from it later contain null.
			vBookCode = this.getIntent().getExtras().getString("book_code");

			if (vActivity.equalsIgnoreCase("shelf")) {
			}

		}

		/**
		 * Gallery Thumbnail Controller.
		 */
		onThumbnailGallery();

		/**
		 * Get Book Mark.
		 */
		onIntBookMark();

		// Preloading runs on its own thread after the bookmarks are loaded, so onCreate returns
		// without waiting for page data.
		new ThreadPreloadingReader(this, vBookCode).start();
	}

	/**
	 * Binds the record and playback controls; because the recorder lives on MyApp, a recording
	 * still running when the activity is created again brings back the record panel with only Stop
	 * enabled.
	 */
	private void onFindViewById() {

		vMainRecord = (LinearLayout) findViewById(R.id.vMainRecord);
		vMainPlaySound = (LinearLayout) findViewById(R.id.vMainPlaySound);
		btnStartRecord = (Button) findViewById(R.id.btnStartRecord);
		btnStopRecord = (Button) findViewById(R.id.btnStopRecord);
		vTextViewRecord = (TextView) findViewById(R.id.vTextViewRecord);
		btnPlaySound = (Button) findViewById(R.id.btnPlaySound);
		btnStopPlaySound = (Button) findViewById(R.id.btnStopPlaySound);

		if(vMyApp.vRecorder != null){
			vMainRecord.setVisibility(View.VISIBLE);
			btnStartRecord.setEnabled(false);
			btnStopRecord.setEnabled(true);
		}
		else{
			vMainRecord.setVisibility(View.GONE);
			btnStartRecord.setEnabled(true);
			btnStopRecord.setEnabled(false);
		}
		
	}


	/**
	 * Releases the player only while it is playing; a player that has finished stays allocated
	 * until the next playback or onDestroy, but the panel is hidden in both cases.
	 */
	public void onMedisPlayerStop(View v) {
		try {
			if (vMediaPlayer != null) {
				if (vMediaPlayer.isPlaying()) {
					vMediaPlayer.stop();
					vMediaPlayer.release();
					vMediaPlayer = null;
				}
			}

			vMainPlaySound.setVisibility(View.GONE);
		} catch (Exception e) {
			Logger.appendLog(MainActivity.this, e.toString());
		}

	}
	
	/**
	 * Unlike the stop button, this releases the player whether or not it is playing; the recorder
	 * on MyApp is left untouched and only the second timer is cancelled.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		try {

			if (vMediaPlayer != null) {
				if (vMediaPlayer.isPlaying()) {
					vMediaPlayer.stop();
				}
				vMediaPlayer.release();
				vMediaPlayer = null;
			}
			stopTask();

		} catch (Exception e) {
			Logger.appendLog(MainActivity.this, e.toString());
		}

	}
	
	/**
	 * Switches the panel between flip and slide mode without changing the toggle's icon.
	 */
	public void on_click(View view) {
		boolean isFlip = panel.isFlipPage();
		panel.setFlipPage(isFlip ? false : true);
	}

	private void onHiddenActionBar() {
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		getActionBar().hide();
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * Rebuilds bookmarkedPages from the database for the first user code and this book; the list
	 * is cleared first, so repeated calls do not create duplicates.
	 */
	private void onIntBookMark() {

		Database vDatabase;
		Object[] vResult;
		Cursor vCursor;

		try {

			// Open Database.
			vDatabase = new Database(this).open();

			// The result array holds a Boolean success flag at index 0 and, on success, a Cursor
			// at index 1.
			vResult = vDatabase.onFetchBookMark(vMyApp
					.getUserAndDDcode().get(0), vBookCode);
			vMyApp.bookmarkedPages.clear();

			// When the fetch reports failure, the list stays empty; any exception is logged, and
			// the bookmark list is then whatever the loop added before it.
			if ((Boolean) vResult[0]) {

				vCursor = (Cursor) vResult[1];

				int vMax = vCursor.getCount();

				for (vCursor.moveToFirst(); !vCursor.isAfterLast(); vCursor
						.moveToNext()) {
					int _page_id = vCursor.getInt(vCursor
							.getColumnIndex("_page_id"));
					vMyApp.bookmarkedPages.add(_page_id);
				}
				vCursor.close();
			}

			// Close Database.
			vDatabase.close();

		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}

	}

	/**
	 * Starts the thread that returns the reader to the shelf, stops any auto flip and resets its
	 * level to 0 ("Stop" in the level dialog), and ends a recording in progress so the file is
	 * finalised.
	 */
	public void onBackToShelf(View view) {
		try {

			new ThreadBackReaderToShelf(this).start();

			if (vMyApp.vAutoFilpThread != null) {
				vMyApp.vAutoFilpThread.onStop(true);
				vMyApp.vAutoFilpThread = null;
				vMyApp.vFlagAutofilp = 0;
			}
			
			if(vMyApp.vRecorder != null){
				stopRecording();
			}
		
			
		} catch (Exception e) {
			Logger.appendLog(MainActivity.this.getApplicationContext(),
					e.toString());
		}
	}

	/**
	 * Hands RESULT_OK back to the caller and closes the reader.
	 */
	public void onBackToShelf() {
		try {

			Intent data = new Intent(this, ShelfListView.class);
			setResult(RESULT_OK, data);
			finish();

		} catch (Exception e) {
			Logger.appendLog(MainActivity.this.getApplicationContext(),
					e.toString());
		}
	}

	/**
	 * Opens the chooser for adding a bookmark or listing the bookmarks.
	 */
	public void onBookMark(View view) {

		try {
			showDialog(DIALOG_CHOICE_BOOKMARK);
		} catch (Exception e) {
		}

	}

	public void onAddNote(int page, float x, float y) {

		// These keys ("_x", "_y", "_pageNum") are the ones the note-or-voice dialog reads when it
		// is created.
		Bundle vBundle = new Bundle();
		vBundle.putFloat("_x", x);
		vBundle.putFloat("_y", y);
		vBundle.putInt("_pageNum", page);
		
		removeDialog(DIALOG_CHOICE_NOTE_OR_VOICE); // one closed by a touch outside keeps its old place
		showDialog(DIALOG_CHOICE_NOTE_OR_VOICE, vBundle);

	}

	/**
	 * Jumps to the page of the first LinkItem in the first non-empty list of vMyApp.links; for
	 * example, links [[], [item on page 5], …] gives page 5, and if every list is empty it goes to
	 * page 1.
	 */
	public void onGotoIndexPage(View v) {
		try {

			Boolean pageFound = false;

			for (int i = 0; i < vMyApp.links.size(); i++) {

				ArrayList<LinkItem> LinkItems = vMyApp.links.get(i);

				if (LinkItems.size() > 0) {
					panel.changeToPage(LinkItems.get(0).pageNum);
					Toast.makeText(
							MainActivity.this,
							"Index Page : " + LinkItems.get(0).pageNum,
							Toast.LENGTH_LONG).show();
					pageFound = true;
					break;
				}

			}

			if (!pageFound) {
				panel.changeToPage(1);
				Toast.makeText(MainActivity.this, "Index Page : 1",
						Toast.LENGTH_LONG).show();
			}

			Log.e(TAG, "");
		} catch (Exception e) {
			Logger.appendLog(MainActivity.this, e.toString());
		}
	}

	/**
	 * Chooses by note.type, ignoring case: "text" opens the note dialog, both video types start
	 * PlayVideo, "voice_auto" plays at once, "voice_custom" asks whether to play or delete, and
	 * any other type does nothing.
	 */
	public void onShowNote(NoteItem note) {
		Bundle vBundle = new Bundle();
		vBundle.putParcelable("note", note);

		if (note.type.equalsIgnoreCase("text")) {
			removeDialog(DIALOG_SHOW_NOTE); // one closed by a touch outside keeps its old note
			showDialog(DIALOG_SHOW_NOTE, vBundle);
		}
		else if (note.type.equalsIgnoreCase("video_auto") || note.type.equalsIgnoreCase("video_custom")) {
			
			try {

				
				// The message is split on '|', and the first part names the media file.
				String[] vSplitPathMessage = note.message.split("\\|");
				
				// Default path is <BMO>/<book>/tcontents.<name>.fdata; if the name's second
				// dot-separated piece is "mp4" the name is used directly, so "1400.mp4|x" gives
				// <BMO>/<book>/1400.mp4, while "abc|x" gives <BMO>/<book>/tcontents.abc.fdata.
				String vPath = vMyApp.getPathFileBMO() + "/" + vBookCode
						+ "/tcontents." + vSplitPathMessage[0] + ".fdata";
				
				// Only the piece at index 1 is compared, so "a.mp4.b" counts as mp4 and "a.b.mp4"
				// does not.
				String[] vSplitPathMessage2 = vSplitPathMessage[0].split("\\.");
				if(vSplitPathMessage2.length > 1){
					
					if(vSplitPathMessage2[1].equalsIgnoreCase("mp4")){
						vPath = vMyApp.getPathFileBMO() + "/" + vBookCode
								+ "/" + vSplitPathMessage[0];	
					}
					
				}
				
				Intent vIntent = new Intent(MainActivity.this,PlayVideo.class);
				Bundle vBundle2 = new Bundle();
				vBundle2.putString("url", vPath);					
				vIntent.putExtras(vBundle2);
				startActivity(vIntent);

			} catch (Exception e) {
				Logger.appendLog(MainActivity.this, e.toString());
			}

		}else if (note.type.equalsIgnoreCase("voice_auto")) {
			
			// Builds the path the same way as the video branch, then plays it in the in-app player
			// instead of opening another activity.
			try {

				
				String[] vSplitPathMessage = note.message.split("\\|");
				
				String vPath = vMyApp.getPathFileBMO() + "/" + vBookCode
						+ "/tcontents." + vSplitPathMessage[0] + ".fdata";
				
				String[] vSplitPathMessage2 = vSplitPathMessage[0].split("\\.");
				if(vSplitPathMessage2.length > 1){
					
					if(vSplitPathMessage2[1].equalsIgnoreCase("mp4")){
						vPath = vMyApp.getPathFileBMO() + "/" + vBookCode
								+ "/" + vSplitPathMessage[0];	
					}
					
				}
				

				onPlayMediaPlayer(vPath);
				
				
			} catch (Exception e) {
				Logger.appendLog(MainActivity.this, e.toString());
			}

		}
		else if (note.type.equalsIgnoreCase("voice_custom")) {

			// Builds the path the same way as above; recordings made here are stored as
			// "<millis>.mp4", so they resolve to <BMO>/<book>/<millis>.mp4.
			String[] vSplitPathMessage = note.message.split("\\|");
			
			String vPath = vMyApp.getPathFileBMO() + "/" + vBookCode
					+ "/tcontents." + vSplitPathMessage[0] + ".fdata";
			
			String[] vSplitPathMessage2 = vSplitPathMessage[0].split("\\.");
			if(vSplitPathMessage2.length > 1){
				
				if(vSplitPathMessage2[1].equalsIgnoreCase("mp4")){
					vPath = vMyApp.getPathFileBMO() + "/" + vBookCode
							+ "/" + vSplitPathMessage[0];	
				}
				
			}
			
			// The play-or-delete dialog opens only when the file is on disk; otherwise a toast
			// reports that it is missing.
			File vFile = new File(vPath);
			
			if(vFile.exists()){
				
				Bundle vBundle2 = new Bundle();
				vBundle2.putString("type","voice_custom");
				vBundle2.putString("path",vPath);
				vBundle2.putParcelable("note", note);
				
				removeDialog(DIALOG_SOUND_PLAY_OR_DELETE); // one closed by a touch outside keeps its old note
				showDialog(DIALOG_SOUND_PLAY_OR_DELETE,vBundle2);
				
			}
			else{
				Toast.makeText(MainActivity.this, "File not found !", Toast.LENGTH_LONG).show();
			}
			
		}

	}

	/**
	 * dismissDialog throws when this id has never been shown; that is caught and logged so the
	 * first message can still be displayed.
	 */
	public void onShowMessage(String _message) {

		Bundle vBundle = new Bundle();
		vBundle.putString("message", _message);

		try {
			// Dismissing before showing makes onPrepareDialog run again, so the cached dialog
			// picks up the new text.
			dismissDialog(DIALOG_SHOWMESSAGE);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}

		showDialog(DIALOG_SHOWMESSAGE, vBundle);

	}

	/**
	 * Always shows the fixed text "Error Download Page." in the shared message dialog.
	 */
	public void onShowMessageDownloadPage(String _message) {

		Bundle vBundle = new Bundle();
		vBundle.putString("message", "Error Download Page.");

		try {
			dismissDialog(DIALOG_SHOWMESSAGE);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}

		showDialog(DIALOG_SHOWMESSAGE, vBundle);

	}

	/**
	 * Runs before every show, including when a cached dialog is reused, so the per-show text and
	 * layout are set here and not in onCreateDialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		super.onPrepareDialog(id, dialog, args);

		switch (id) {

		case DIALOG_SHOW_NOTE: {

			try {

				// With no bundle, the dialog keeps whatever message it showed last.
				if (args != null) {

					NoteItem note = args.getParcelable("note");
					AlertDialog vDialog = (AlertDialog) dialog;
					vDialog.setMessage(note.message);

				}

			} catch (Exception e) {
				Logger.appendLog(MainActivity.this, e.toString());
			}

		}
			break;

		// The add-bookmark layout holds both a portrait and a landscape form; the current
		// orientation decides which one is visible each time the dialog opens.
		case DIALOG_ADD_BOOKMARK: {

			try {

				AlertDialog vDialog = (AlertDialog) dialog;

				LinearLayout landscapeDialog = (LinearLayout) vDialog
						.findViewById(R.id.mainLinearLayoutLandscape);
				LinearLayout portraitDialog = (LinearLayout) vDialog
						.findViewById(R.id.mainLinearLayoutPortrait);

				Configuration configuration = getResources()
						.getConfiguration();

				if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
					landscapeDialog.setVisibility(View.GONE);
					portraitDialog.setVisibility(View.VISIBLE);
				} else {
					portraitDialog.setVisibility(View.GONE);
					landscapeDialog.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				Logger.appendLog(MainActivity.this, e.toString());
			}

		}
			break;

		// An exception while setting the message is ignored, and the dialog then shows its
		// previous text.
		case DIALOG_SHOWMESSAGE: {

			if (args != null) {
				try {
					AlertDialog dialogMessage = (AlertDialog) dialog;
					dialogMessage
							.setMessage(args.getString("message"));
				} catch (Exception e) {
				}
			}

		}
			break;

		default:
			break;

		}
	}

	/**
	 * Each id is built once and then cached, so a dialog whose arguments come from the creation
	 * bundle must be removed with removeDialog before it is shown with new arguments.
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle _bundle) {
		switch (id) {

		// Cannot be cancelled, so Back does not dismiss the spinner; only code can close it.
		case DIALOG_LOADING: {

			progDialog = new ProgressDialog(this);
			progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progDialog.setMessage("Loading...");
			progDialog.setCancelable(false);

			return progDialog;

		}

		case 1:
			progDialog = new ProgressDialog(this);
			progDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progDialog.setMessage("Dollars in checking account:");

			return progDialog;
		case 2:
			return new AlertDialog.Builder(MainActivity.this)
					.setTitle("Delete entry")
					.setMessage("Are you sure you want to delete this entry?")
					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							})
					.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).show();

		case DIALOG_ADD_VOICE:

		// Portrait adds a bookmark at once with an empty name, landscape opens the dialog for
		// choosing left and right pages, and the second item opens the bookmark list for a result;
		// the chooser is removed after each choice.
		case DIALOG_CHOICE_BOOKMARK: {

			/**
			 * Customization Items list.
			 */
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Select");
			builder.setCancelable(true);
			builder.setItems(R.array.choice_bookmark,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							switch (which) {
							
							case 0: {
								try {

									if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

										// In portrait, one display is one page and pages are
										// 1-based, so display index 4 gives page 5.
										int mPage = panel.getCurrentDisplayIndex() + 1;
										onAddBookMark(mPage, "");

									} else {

										showDialog(DIALOG_ADD_BOOKMARK);
									}

									removeDialog(DIALOG_CHOICE_BOOKMARK);

								} catch (Exception e) {
									Logger.appendLog(MainActivity.this,
											TAG + " : " + e.toString());
								}

							}
								break;
								
							case 1: {
								try {

									Intent vIntent = new Intent(
											MainActivity.this,
											BookMark.class);

									Bundle vBundle = new Bundle();
									vBundle.putString("book_code",
											vBookCode);

									vIntent.putExtras(vBundle);
									// The chosen page comes back through onActivityResult under
									// REQUESTCODE_BOOKMARK.
									startActivityForResult(vIntent,REQUESTCODE_BOOKMARK);

									removeDialog(DIALOG_CHOICE_BOOKMARK);

								} catch (Exception e) {
									Logger.appendLog(MainActivity.this,TAG +" : " + e.toString());
								}

							}
								break;	
							
							default: {

							}
								break;
							}

						}
					});

			Dialog dialog = builder.create();
			dialog.setCanceledOnTouchOutside(true);

			return dialog;
		}
	
		// A missing bundle gives coordinates 0, 0 and page 0.
		case DIALOG_CHOICE_NOTE_OR_VOICE: {

			LayoutInflater factory = LayoutInflater.from(this);
			final View vSinglePass = factory.inflate(R.layout.pass_data_between_dialog,null);

			Float _x = 0f;
			Float _y = 0f;
			int _page_id = 0;

			if (_bundle != null) {
				_x = _bundle.getFloat("_x");
				_y = _bundle.getFloat("_y");
				_page_id = _bundle.getInt("_pageNum");

			}
			// Hidden views carry the dialog arguments to the click handler.
			final TextView txt_1 = (TextView) vSinglePass.findViewById(R.id.txt_1);
			final TextView txt_2 = (TextView) vSinglePass.findViewById(R.id.txt_2);
			final TextView txt_3 = (TextView) vSinglePass.findViewById(R.id.txt_3);

			// The values are stored boxed (Float, Float, Integer), and the click handler casts
			// them back to those same types.
			txt_1.setTag(_x);
			txt_2.setTag(_y);
			txt_3.setTag(_page_id);

			/**
			 * Customization Items list.
			 */
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Select");
			builder.setCancelable(true);
			builder.setView(vSinglePass);
			builder.setItems(R.array.add_note_or_voice,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {

					Bundle vBundle = new Bundle();

					Float x = (Float) txt_1.getTag();
					Float y = (Float) txt_2.getTag();
					int pageNum = (Integer) txt_3.getTag();

					switch (item) {
					// Passes the same position on to the text-note dialog; that dialog is removed
					// first so it is rebuilt with these coordinates.
					case 0: {
						
						try {

							vBundle.putFloat("_x", x);
							vBundle.putFloat("_y", y);
							vBundle.putInt("_pageNum", pageNum);

							removeDialog(DIALOG_ADD_NOTE); // one closed by a touch outside keeps its old place
							showDialog(DIALOG_ADD_NOTE, vBundle);
							removeDialog(DIALOG_CHOICE_NOTE_OR_VOICE);

						} catch (Exception e) {
							Logger.appendLog(MainActivity.this, TAG + " : "+ e.toString());
						}

					}
						break;
						
					// Items 1 and 2 both start a voice recording at the tapped spot; the
					// recording's file name becomes the note's message.
					case 1:
					case 2: {

						try {
							
							vMainRecord.setVisibility(View.VISIBLE);
							onStartRecord(x, y, pageNum);
							btnStartRecord.setEnabled(false);
							btnStopRecord.setEnabled(true);
							
							removeDialog(DIALOG_CHOICE_NOTE_OR_VOICE);

						} catch (Exception e) {
							Logger.appendLog(MainActivity.this, TAG + " : "+ e.toString());
						}

					}
						break;
						
					default: {
						break;
					}

					}

				}
			});
			Dialog dialog = builder.create();
			dialog.setCanceledOnTouchOutside(true);
			return dialog;
		}
		

		case DIALOG_ADD_NOTE: {

			LayoutInflater vLayoutInflater = LayoutInflater.from(this);
			final View vPassDialog = vLayoutInflater.inflate(R.layout.add_note,null);

			final EditText _editTextNote = (EditText) vPassDialog.findViewById(R.id.EditTextNote);

			Float _x = 0f;
			Float _y = 0f;
			int _pageNum = 0;

			if (_bundle != null) {
				_x = _bundle.getFloat("_x");
				_y = _bundle.getFloat("_y");
				_pageNum = _bundle.getInt("_pageNum");

			}
			final TextView txt_1 = (TextView) vPassDialog
					.findViewById(R.id.txt_1);
			final TextView txt_2 = (TextView) vPassDialog
					.findViewById(R.id.txt_2);
			final TextView txt_3 = (TextView) vPassDialog
					.findViewById(R.id.txt_3);

			// The tags keep the position for the Add handler, because the handler runs long after
			// this creation code.
			txt_1.setTag(_x);
			txt_2.setTag(_y);
			txt_3.setTag(_pageNum);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Add Note");
			builder.setCancelable(true);

			builder.setView(vPassDialog);

			builder.setPositiveButton("Add",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							try {

								Float _x = (Float) txt_1.getTag();
								Float _y = (Float) txt_2.getTag();
								int _pageNum = (Integer) txt_3.getTag();

								// vMyApp.notes is indexed by page number and must already hold a
								// list for this page.
								vMyApp.notes.get(_pageNum).add(
										new NoteItem(_pageNum, _x, _y, "text",
												_editTextNote.getText()
														.toString()));

								database = new Database(MainActivity.this)
										.open();

								// The coordinates are stored as Float.toString text, the same form
								// the delete paths use to find the row again.
								Object[] resultNote = database
										.onInsertNote(vMyApp
												.getUserAndDDcode().get(0),
												vBookCode, _pageNum, "text",
												Float.toString(_x),
												Float.toString(_y),
												_editTextNote.getText()
														.toString());

								// The in-memory note is added before the insert, so a failed
								// insert is shown as a message while the note stays in the list.
								if (!(Boolean) resultNote[0]) {
									onShowMessage((String) resultNote[1]);
								}

							} catch (Exception e) {
								Logger.appendLog(MainActivity.this,
										e.toString());
							} finally {
								database.close();
							}

							removeDialog(DIALOG_ADD_NOTE);
						}
					});

			builder.setNegativeButton("Close",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							removeDialog(DIALOG_ADD_NOTE);
						}
					});

			Dialog dialog = builder.create();
			dialog.setCanceledOnTouchOutside(true);
			return dialog;
		}
		

		// The note to delete is carried in a tag; onPrepareDialog sets the visible text each time
		// the dialog is shown.
		case DIALOG_SHOW_NOTE: {

			NoteItem note = null;

			LayoutInflater factory = LayoutInflater.from(this);
			final View vSinglePass = factory.inflate(R.layout.pass_data_between_dialog,null);

			if (_bundle != null) {
				note = _bundle.getParcelable("note");
			}
			TextView txt_1 = (TextView) vSinglePass.findViewById(R.id.txt_1);
			txt_1.setTag(note);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Add Note");
			builder.setCancelable(true);
			// The empty message gives the dialog a message area that onPrepareDialog fills in
			// later.
			builder.setMessage("");
			builder.setView(vSinglePass);
			builder.setPositiveButton("Delete Note",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					try {

						NoteItem _note = (NoteItem) txt_1.getTag();

						vMyApp.notes.get(_note.pageNum).remove(_note);

						database = new Database(MainActivity.this).open();

						// The row is matched by user code, book, page, type and the x and y text,
						// and not by the message.
						Object[] resultNote = database
								.onDeleteNote(vMyApp
										.getUserAndDDcode().get(0), vBookCode,
										_note.pageNum, _note.type,
										Float.toString(_note.x),
										Float.toString(_note.y));

						if (!(Boolean) resultNote[0]) {
							onShowMessage((String) resultNote[1]);
						}

					} catch (Exception e) {
						Logger.appendLog(MainActivity.this, e.toString());
					} finally {
						database.close();
					}

					removeDialog(DIALOG_SHOW_NOTE);
				}
			});

			builder.setNegativeButton("Close",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							removeDialog(DIALOG_SHOW_NOTE);
						}
					});

			Dialog dialog = builder.create();
			dialog.setCanceledOnTouchOutside(true);
			return dialog;

		}

		// Both orientation forms are inflated together; onPrepareDialog shows one of them.
		case DIALOG_ADD_BOOKMARK: {

			LayoutInflater factory = LayoutInflater.from(this);
			final View mainDialog = factory.inflate(R.layout.add_book_mark,null);

			final CheckBox chkBoxLeft = (CheckBox) mainDialog.findViewById(R.id.checkBox1);
			final CheckBox chkBoxRight = (CheckBox) mainDialog.findViewById(R.id.checkBox2);
			final EditText editTextLeftPage = (EditText) mainDialog.findViewById(R.id.editText1);
			final EditText editTextRightPage = (EditText) mainDialog.findViewById(R.id.editText2);
			final EditText editTextPortraitPage = (EditText) mainDialog.findViewById(R.id.editText3);

			AlertDialog.Builder builderDialog = new AlertDialog.Builder(this);

			builderDialog.setTitle("เพิ่มบุ๊คมาร์ค");
			builderDialog.setView(mainDialog);
			builderDialog.setPositiveButton(
					"เพิ่ม",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {

							try {

								String name = "";
								
								// Names are trimmed, and duplicate pages are skipped by
								// onAddBookMark.
								if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
									name = editTextPortraitPage.getText().toString();
									
									onAddBookMark(panel.getCurrentDisplayIndex() + 1, name.trim());
	
								} else {
	
									// In landscape a display shows two pages: index 3 gives left
									// page 6 and right page 7, and each checked box adds its own
									// page.
									if (chkBoxLeft.isChecked()) {
										name = editTextLeftPage.getText().toString();
										onAddBookMark(panel.getCurrentDisplayIndex() * 2, name.trim());
	
									}
	
									if (chkBoxRight.isChecked()) {
										name = editTextRightPage.getText().toString();
										onAddBookMark(panel.getCurrentDisplayIndex() * 2 + 1, name.trim());
										
									}
	
								}
								
							} catch (Exception e) {
								Logger.appendLog(MainActivity.this, e.toString());
							}

							removeDialog(DIALOG_ADD_BOOKMARK);

						}

					});

			builderDialog.setNegativeButton(
					"ปิด",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							removeDialog(DIALOG_ADD_BOOKMARK);
						}

					});
			Dialog dialog = builderDialog.create();
			// Tapping outside does not close this dialog, so names already typed are kept.
			dialog.setCanceledOnTouchOutside(false);
			return dialog;

		}

		case DIALOG_SHOWMESSAGE: {

			// "Yes" only dismisses the dialog; it stays cached, and onShowMessage updates its text
			// through onPrepareDialog.
			AlertDialog vDialog = new AlertDialog.Builder(this)
					.setTitle("MESSAGE")
					.setMessage("")
					.setPositiveButton(
							"Yes",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int whichButton) {
									dialog.dismiss();

								}
							}).show();

			return vDialog;
		}

		case DIALOG_AUTO_FILP: {

			CharSequence[] levels = new CharSequence[] { "Stop", "3 Sec.",
					"6 Sec.", "9 Sec.", "12 Sec." };

			/**
			 * Customization Items list.
			 */
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Select Level");
			// The list index is the stored level, so the current level is preselected; level n
			// flips every n × 3000 ms.
			builder.setSingleChoiceItems(levels, vMyApp.vFlagAutofilp,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {

							switch (item) {

							// "Stop" ends the thread and clears it, so choosing a level later
							// starts a new one.
							case 0: {
								try {

									if (vMyApp.vAutoFilpThread != null) {
										vMyApp.vAutoFilpThread.onStop(true);
										vMyApp.vAutoFilpThread = null;
									}
									vMyApp.vFlagAutofilp = item;

								} catch (Exception e) {

								}

							}
								break;

							case 1: {
								try {

									// With no thread, a new one starts at 3 s; with one running at
									// another level, its interval is changed in place. For
									// example, running at 9 s (level 3) and picking 3 s gives
									// onStop(false), onSetTime(3000) and level 1, while picking
									// the current level leaves the thread alone.
									if (vMyApp.vAutoFilpThread == null) {
										vMyApp.vAutoFilpThread = new AutoFilpThread(
												MainActivity.this, 3000);
										vMyApp.vAutoFilpThread.start();
									} else if (vMyApp.vFlagAutofilp != 1) {
										vMyApp.vAutoFilpThread.onStop(false);
										vMyApp.vAutoFilpThread.onSetTime(3000);
									}
									vMyApp.vFlagAutofilp = 1;

								} catch (Exception e) {
								}
							}
								break;
								
							case 2: {
								try {

									if (vMyApp.vAutoFilpThread == null) {
										vMyApp.vAutoFilpThread = new AutoFilpThread(
												MainActivity.this, 6000);
										vMyApp.vAutoFilpThread.start();

									} else if (vMyApp.vFlagAutofilp != 2) {
										vMyApp.vAutoFilpThread.onStop(false);
										vMyApp.vAutoFilpThread.onSetTime(6000);
									}
									vMyApp.vFlagAutofilp = 2;

								} catch (Exception e) {

								}
							}
								break;
								
							case 3: {
								try {

									if (vMyApp.vAutoFilpThread == null) {

										vMyApp.vAutoFilpThread = new AutoFilpThread(
												MainActivity.this, 9000);
										vMyApp.vAutoFilpThread.start();

									} else if (vMyApp.vFlagAutofilp != 3) {
										vMyApp.vAutoFilpThread.onStop(false);
										vMyApp.vAutoFilpThread.onSetTime(9000);
									}
									vMyApp.vFlagAutofilp = 3;

								} catch (Exception e) {

								}

							}
								break;
							case 4: {
								try {

									if (vMyApp.vAutoFilpThread == null) {
										vMyApp.vAutoFilpThread = new AutoFilpThread(
												MainActivity.this, 12000);
										vMyApp.vAutoFilpThread.start();
									} else if (vMyApp.vFlagAutofilp != 4) {
										vMyApp.vAutoFilpThread.onStop(false);
										vMyApp.vAutoFilpThread.onSetTime(12000);
									}
									vMyApp.vFlagAutofilp = 4;

								} catch (Exception e) {

								}

							}
							
								break;
								
							default: {

							}
								break;
							}

							// Removing the dialog after each choice rebuilds it next time, with
							// the preselection taken from the new level.
							removeDialog(DIALOG_AUTO_FILP);
						}
					});

			Dialog dialog = builder.create();
			dialog.setCanceledOnTouchOutside(true);

			return dialog;
		}
		
		// The tags carry the type, the resolved path and the note itself to the item handler.
		case DIALOG_SOUND_PLAY_OR_DELETE: {

			NoteItem note = null;

			LayoutInflater factory = LayoutInflater.from(this);
			final View vSinglePass = factory.inflate(R.layout.pass_data_between_dialog,null);

			String vType = null;
			String vPath = null;
			
			if (_bundle != null) {
				vType = _bundle.getString("type");
				vPath = _bundle.getString("path");
				
				note = _bundle.getParcelable("note");
			}
			
			final TextView txt_1 = (TextView) vSinglePass.findViewById(R.id.txt_1);
			final TextView txt_2 = (TextView) vSinglePass.findViewById(R.id.txt_2);
			final TextView txt_3 = (TextView) vSinglePass.findViewById(R.id.txt_3);
			
			txt_1.setTag(vType);
			txt_2.setTag(vPath);
			txt_3.setTag(note);

			/**
			 * Customization Items list.
			 */
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Select");
			builder.setCancelable(true);
			builder.setView(vSinglePass);
			builder.setItems(R.array.sound_play_or_delete,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					try {
						
						String vType = (String) txt_1.getTag();
						String vPath = (String) txt_2.getTag();
						NoteItem vNoteItem = (NoteItem) txt_3.getTag();
						
						switch (which) {

						case 0: {
							onPlayMediaPlayer(vPath);
						}
							break;

						case 1: {
							
							// The note leaves the in-memory list first, and then its row is
							// deleted by page, type and coordinate text.
							vMyApp.notes.get(vNoteItem.pageNum).remove(vNoteItem);	
							
							database = new Database(MainActivity.this).open();
							
							Object[] resultNote = database
									.onDeleteNote(vMyApp
											.getUserAndDDcode().get(0), vBookCode,
											vNoteItem.pageNum, vNoteItem.type,
											Float.toString(vNoteItem.x),
											Float.toString(vNoteItem.y));

							if (!(Boolean) resultNote[0]) {
								onShowMessage((String) resultNote[1]);
								
							}else{
								
								// The Handler is created on the thread running this click and
								// posts the delete to run after the handler returns.
								Handler handler = new Handler();
								handler.post(new Runnable() {
									public void run() {
									    try{
									        
									    	// The file deleted is <BMO>/<book>/<message>; for a
									    	// recording the message is the file name alone, so
									    	// this matches the path that was played.
									    	Utils.deleteDirectory(new File(vMyApp.getPathFileBMO() + "/" + vBookCode
											+ "/"
											+ vNoteItem.message)); 
									    	
									    }catch(Exception e){
									    	
									    	Logger.appendLog(MainActivity.this, e.toString());
									    }
									}

								});
								
							Toast.makeText(MainActivity.this, "Delete Sound Success.", Toast.LENGTH_LONG).show();
								
							}
							
							database.close();

						}
							break;

						default: {
							break;
						}

						}
						
						removeDialog(DIALOG_SOUND_PLAY_OR_DELETE);

					} catch (Exception e) {
						Logger.appendLog(MainActivity.this, TAG + " : "+ e.toString());
					}

				}
			});
			Dialog dialog = builder.create();
			dialog.setCanceledOnTouchOutside(true);
			return dialog;
		}
		
		// Any id not listed here yields null.
		default: {

			return null;
		}

		}
	}

	/**
	 * Open Gallery thumbnail.
	 * @param view
	 */
	public void onMenu(View view) {

		
		// The gallery and the header are each toggled on their own; the ThumbLoader is created the
		// first time the gallery is shown and then kept on MyApp.
		try {
			if (mGalleryThumb.getVisibility() == View.GONE) {
				mGalleryThumb.setVisibility(View.VISIBLE);
				if (vMyApp.thumbLoader == null) {
					vMyApp.thumbLoader = new ThumbLoader(this);
				}
			} else {
				mGalleryThumb.setVisibility(View.GONE);
			}

			if (mHeaderMenu.getVisibility() == View.GONE) {
				mHeaderMenu.setVisibility(View.VISIBLE);
			} else {
				mHeaderMenu.setVisibility(View.GONE);
			}

			// Sets the toggle's icon from the panel's current mode each time the menu opens or
			// closes.
			if (panel.isFlipPage()) {

				toggleFlipAndSlip.setBackgroundDrawable(getResources()
						.getDrawable(R.drawable.icon_menu_flip));

			} else {

				toggleFlipAndSlip.setBackgroundDrawable(getResources()
						.getDrawable(R.drawable.icon_menu_slide));
			}

			Log.e(TAG, "");
		} catch (Exception e) {
			Logger.appendLog(MainActivity.this, e.toString());
		}
	}
	
	/**
	 * Always plays from a new player; an existing one is stopped if it is playing and then
	 * released, so only one player is ever held.
	 */
	private void onPlayMediaPlayer(final String Path){
		
		try{
					
		    // If setDataSource or prepare fails, the error is logged and start still runs;
		    // whatever start then throws is swallowed by the outer catch, and nothing is shown.
		    if (vMediaPlayer == null) {		    	
		    	vMediaPlayer = new MediaPlayer();					
				try {
					vMediaPlayer.setDataSource(Path);
				} catch (IllegalArgumentException e) {
					Log.e(TAG, e.toString());
				} catch (IllegalStateException e) {
					Log.e(TAG, e.toString());
				} catch (IOException e) {
					Log.e(TAG, e.toString());
				}
				try {
					vMediaPlayer.prepare();
				} catch (IllegalStateException e) {
					Log.e(TAG, e.toString());
				} catch (IOException e) {
					Log.e(TAG, e.toString());
				}							
				// Completion only hides the panel; the player is kept until the next playback or
				// onDestroy releases it.
				vMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer mp) {
						
						vMainPlaySound.setVisibility(View.GONE);
						
					}
				});
				
				vMediaPlayer.start();
				vMainPlaySound.setVisibility(View.VISIBLE);
				btnPlaySound.setEnabled(false);
				btnStopPlaySound.setEnabled(true);
				
		    }else
			{	
				// The player is released before the new one replaces it, so the old instance does
				// not keep its resources.
				if(vMediaPlayer.isPlaying()){
					vMediaPlayer.stop();
				} 							
				vMediaPlayer.release();
				vMediaPlayer = null;							
				vMediaPlayer = new MediaPlayer();					
				try {
					vMediaPlayer.setDataSource(Path);
				} catch (IllegalArgumentException e) {
					Log.e(TAG, e.toString());
				} catch (IllegalStateException e) {
					Log.e(TAG, e.toString());
				} catch (IOException e) {
					Log.e(TAG, e.toString());
				}
				try {
					vMediaPlayer.prepare();
				} catch (IllegalStateException e) {
					Log.e(TAG, e.toString());
				} catch (IOException e) {
					Log.e(TAG, e.toString());
				}							
				vMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer mp) {
						
						vMainPlaySound.setVisibility(View.GONE);
						
					}
				});
				
				vMediaPlayer.start();
				
				vMainPlaySound.setVisibility(View.VISIBLE);
				btnPlaySound.setEnabled(false);
				btnStopPlaySound.setEnabled(true);
					
			}
		}catch(Exception e){
			
		}
	    
					
	}

	public void onAnimate(View v) {

		LinearLayout layout3 = (LinearLayout) findViewById(R.id.linearLayout3);
		// Slides linearLayout3 down 200 px over 200 ms; its visibility becomes INVISIBLE right
		// away, and there is no fill-after.
		TranslateAnimation anim = new TranslateAnimation(0, 0, 0, 200);
		anim.setDuration(200);
		layout3.startAnimation(anim);
		layout3.setVisibility(View.INVISIBLE);
	}

	/**
	 * Gallery Thumbnail Controller
	 */
	public void onThumbnailGallery() {

		// The adapter takes vBookCode, so this must run after the intent extras have been read.
		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		mGalleryThumb = (Gallery) findViewById(R.id.gallery_thumb);

		mGalleryThumbAdapter = new ReaderGalleryThumbAdapter(this, vBookCode);
		mGalleryThumb.setAdapter(mGalleryThumbAdapter);

		mGalleryThumb.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View src, int position,
					long id) {
				// Gallery positions start at 0 and pages at 1, so position 0 opens page 1.
				panel.changeToPage(position + 1);
			}
		});

	}

	/**
	 * Back starts the return thread and stops auto flip, then lets the default handling continue,
	 * so the activity still handles Back as usual.
	 */
	@Override
	public boolean onKeyDown(int KeyCode, KeyEvent event) {

		if (KeyCode == KeyEvent.KEYCODE_BACK) {

			new ThreadBackReaderToShelf(this).start();

			if (vMyApp.vAutoFilpThread != null) {
				vMyApp.vAutoFilpThread.onStop(true);
				vMyApp.vAutoFilpThread = null;
				vMyApp.vFlagAutofilp = 0;
			}

		}

		return super.onKeyDown(KeyCode, event);

	}

	/**
	 * Only the bookmark request is handled; the page number arrives as the "page_num" string
	 * extra.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUESTCODE_BOOKMARK) {

			try {

				if (resultCode == Activity.RESULT_OK) {

					// A null intent or a value that is not a number throws, and the exception is
					// logged without any navigation.
					int mPageNum = Integer.parseInt(data.getStringExtra("page_num"));
					// The jump to the page runs on its own thread with the shared panel.
					new GotoMyBookMark(this, panel,mPageNum).start();
					
				}

				if (resultCode == Activity.RESULT_CANCELED) {
					Log.e(TAG, "");
				}

				
			} 
			catch (Exception e) {
				Log.e(TAG, e.toString());
			}

		}

	}

	/**
	 * Adds page to the bookmark list and the database unless it is already present; for example,
	 * with bookmarkedPages [3, 7], page 7 changes nothing and page 9 is added and inserted with
	 * the trimmed name.
	 */
	private void onAddBookMark(int page, String note) {

		boolean is_duplicate = false;

		try {

			// The list holds bookmarked page numbers; a page already present is
			// not inserted again, so each page has at most one bookmark.
			for (int i = 0; i < vMyApp.bookmarkedPages.size(); i++) {
				if (vMyApp.bookmarkedPages.get(i).equals(page)) {
					is_duplicate = true;
				}
			}

			// The list is updated before the insert, and the insert's result is not checked, so
			// the list can hold a page that has no database row.
			if (!is_duplicate) {
				
				vMyApp.bookmarkedPages.add(page);
				
				// ADD TO DATABASE
				Database db = new Database(MainActivity.this).open();
				db.onInsertBookMark(vMyApp.getUserAndDDcode().get(0),
						vBookCode, page, note);
				db.close();				
			}

		} catch (Exception e) {

			Log.e(TAG, e.toString());

		}

	}

	/**
	 * Opens the level dialog for timed page turning.
	 */
	public void onAutoFilp(View view) {
		showDialog(DIALOG_AUTO_FILP);

	}

	/**
	 * Shows the given text as a long toast.
	 */
	public void onShownDialog(String _message){
		Toast.makeText(MainActivity.this, _message, Toast.LENGTH_LONG).show();
		
	}
	
	/**
	 * Start and Stop Record Voices File.
	 */
	private MediaRecorder.OnErrorListener errorListener = new MediaRecorder.OnErrorListener() {
		@Override
		public void onError(MediaRecorder mr, int what, int extra) {
			// Shows the recorder's what and extra error codes as a short toast.
			Toast.makeText(MainActivity.this,
					"Error: " + what + ", " + extra, Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * Set on the recorder, but it ignores every info event.
	 */
	private MediaRecorder.OnInfoListener infoListener = new MediaRecorder.OnInfoListener() {
		@Override
		public void onInfo(MediaRecorder mr, int what, int extra) {
		}
	};

	/**
	 * Starts a recording and at once stores a "voice_custom" note whose message is the new file
	 * name, both in memory and in the database.
	 */
	public void onStartRecord(float _x  ,float _y, int _pageNum){

		try {
			
			String vFileName = startRecording();			
    		vMyApp.notes.get(_pageNum).add(
    				new NoteItem(_pageNum, _x, _y, "voice_custom", vFileName));
			
			Database database = new Database(MainActivity.this).open();
			// String.valueOf(float) gives the same text as Float.toString, so the delete paths can
			// match this row; the insert result is not checked.
			Object[] resultNote = database
					.onInsertNote(vMyApp
							.getUserAndDDcode().get(0), vBookCode, _pageNum, "voice_custom",
							String.valueOf(_x),
							String.valueOf(_y),vFileName);
			database.close();
    		
			Log.e(TAG, "");
			
		} catch (Exception e) {
			Log.e(TAG, "");
		}

	}

	/**
	 * Finalises the recording and hides the record panel; the success toast appears whenever
	 * stopRecording does not throw.
	 */
	public void onStopRecord(View view){

		try {
			
		    stopRecording();
		    
		    vMainRecord.setVisibility(View.GONE);	    
		    btnStartRecord.setEnabled(true);
			btnStopRecord.setEnabled(false);
			
			Toast.makeText(MainActivity.this, "Record Save Success.", Toast.LENGTH_LONG).show();
			
		} catch (Exception e) {
			
		}
		
	}
	
	private String startRecording() {

		// The name is the current time in milliseconds plus ".mp4", which keeps names unique
		// unless two recordings start in the same millisecond.
		String vFileName = System.currentTimeMillis() + AUDIO_RECORDER_FILE_EXT_MP4;
		
		vMyApp.vRecorder = new MediaRecorder();
	    // MediaRecorder needs this order: audio source, then output format, then encoder and
	    // output file, and prepare before start.
	    vMyApp.vRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
	    vMyApp.vRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
	    vMyApp.vRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
	    
	    // The file goes directly into the book folder, so onShowNote and the delete path can find
	    // it from the note message.
	    vMyApp.vRecorder.setOutputFile(vMyApp.getPathFileBMO() + "/" + vBookCode
				+ "/" + vFileName);
	   
	    vMyApp.vRecorder.setOnErrorListener(errorListener);
	    vMyApp.vRecorder.setOnInfoListener(infoListener);

	    // If prepare or start fails, the stack trace is printed, but the name is still returned
	    // and the timer still starts, so the note is recorded either way.
	    try {
	    	
	    	vMyApp.vRecorder.prepare();
	    	vMyApp.vRecorder.start();
	    	
	    	
	    } catch (IllegalStateException e) {
	    	
	    	e.printStackTrace();
	    	
	    } catch (IOException e) {
	    	
	    	e.printStackTrace();
	    	
	    }

	    // Only Stop is usable while a recording runs.
	    btnStartRecord.setEnabled(false);
	    btnStopRecord.setEnabled(true);
	    
	    doTimerTask();

	    return vFileName;
	    
	}
	
	
	private void stopRecording() {
		
		
		if(vMyApp.vRecorder != null){		
			try {
				vMyApp.vRecorder.stop();
			} catch (RuntimeException e) {
				// stop throws when the recorder never started; it is still reset and released
				Log.e(TAG, e.toString());
			}
			vMyApp.vRecorder.reset();
			vMyApp.vRecorder.release();
		}
		// Cleared even when no recorder existed, so later checks see that no recording is in
		// progress.
		vMyApp.vRecorder = null;
		
		stopTask();
		
	}
	
	/**
	 * Timer running...
	 */
	public void doTimerTask(){
		
				// The TimerTask runs on the Timer's background thread, so the counter and label
				// are updated through runOnUiThread; the first tick comes after 1 s and then one
				// each second.
				vTimer = new Timer();
				vTimer.scheduleAtFixedRate(
						new TimerTask() {
							public void run() {
								runOnUiThread(new Runnable() {
									public void run() {
										
										vMyApp.vRecorderCounter++;
										vTextViewRecord.setText("Timer: " + vMyApp.vRecorderCounter + " Seconds.");
										
									}
								});
							}
						}, 1 * 1000, 1 * 1000);
			
	}

	/**
	 * Resets the shared counter to 0 and cancels the timer; when no timer exists, the counter is
	 * left unchanged.
	 */
	public void stopTask(){

		if (vTimer != null) {
			vMyApp.vRecorderCounter = 0;
			vTimer.cancel();
			
		}
	}

}
