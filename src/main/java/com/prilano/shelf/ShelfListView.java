/*
 * Shows the reader's book shelf as a list and handles the shelf's actions: menus, account dialogs,
 * search, and opening or downloading books. A load starts when a ShelfListViewThread is launched,
 * which hides the list behind a progress layout. setListViewAdapter later reads the books from
 * Database using per-user values from MyApp.getUserAndDDcode() and shows the list again. Dialogs
 * use the Activity's managed showDialog/onCreateDialog scheme, keyed by the int constants below.
 * Results from the store, library and search screens return through onActivityResult, which
 * pre-opens a book when its pages.xml is already on disk and otherwise downloads it first.
 */
package com.prilano.shelf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ilovelibrary.v3.patch1.ebooksignal.R;
import com.prilano.adapter.MyAnonynousNewAdapter;
import com.prilano.adapter.MyUserNewAdapter;
import com.prilano.adapter.ShelfCustomListViewAdapter;
import com.prilano.database.Database;
import com.prilano.globalvars.MyApp;
import com.prilano.handler.AnonymousLoginHandler;
import com.prilano.handler.HandlerForgotPassword;
import com.prilano.handler.HandlerGetMyBook;
import com.prilano.handler.HandlerLogout;
import com.prilano.handler.HandlerParserPagesXML;
import com.prilano.handler.HandlerParserPagesXML3;
import com.prilano.handler.HandlerPreOpenBook;
import com.prilano.handler.HandlerRegisterUser;
import com.prilano.handler.HandlerShelfListView;
import com.prilano.handler.HandlerThreadPreloadingShelf;
import com.prilano.handler.SyncMyShelfHandler;
import com.prilano.handler.UnZipHandler;
import com.prilano.other.MyMenuAdapter;
import com.prilano.store.MyLibrary;
import com.prilano.store.MyStore;
import com.prilano.thread.ForgotPasswordThread;
import com.prilano.loader.DownloadFileShelf;
import com.prilano.thread.AnonymousLoginThread;
import com.prilano.thread.LogoutThread;
import com.prilano.thread.RegisterUserThread;
import com.prilano.thread.ShelfListViewThread;
import com.prilano.thread.ThreadPreOpenBook;
import com.prilano.thread.ThreadSyncMyShelf;
import com.prilano.utils.Logger;
import com.prilano.utils.Utils;

import java.io.File;

/**
 * Lifecycle: onCreate builds the views and shows the progress layout, but starts no load itself.
 * onResume starts a shelf load every time the activity comes to the front, so the first load
 * begins there.
 */
public class ShelfListView extends Activity {
    /**
     * Prefixed to most log lines written through Logger.appendLog. Several catch blocks log the
     * bare exception text without it.
     */
    private String TAG = ShelfListView.class.getName();
    private ListView vListView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Reassigned whenever onCreateDialog builds DIALOG_LOADING or dialog 1, so it points at the
     * most recently created progress dialog.
     */
    private ProgressDialog progDialog;
    /**
     * Dialog ids for showDialog and removeDialog, each picked up by a case in onCreateDialog. Ids
     * 1 and 2 are also handled there, but as bare literals with no named constant.
     */
    public final int DIALOG_LOADING = 0;
    public final int DIALOG_STOP_DOWNLOAD = 50;

    public final int DIALOG_DELETE_BOOK = 51;


    /**
     * Used both as the request code for the search screen in onSearch and as a dialog id. As a
     * dialog id, onCreateDialog builds nothing for it and returns null.
     */
    public final int SEARCH_RESULT = 100;
    private final int DIALOG_MENU = 4;

    private final int DIALOG_SETTING_ANONYMOUS = 5;
    private final int DIALOG_SETTING_USER = 6;
    public final int DIALOG_REGISTER = 7;
    public final int DIALOG_LOGIN = 8;
    public final int DIALOG_ABOUT = 9;
    public final int DIALOG_SHOWMESSAGE = 10;
    public final int DIALOG_FORGOT_PASSWORD = 11;
    public final int DIALOG_SETTING_ANONYMOUS_NEW = 111;
    public final int DIALOG_SETTING_USER_NEW = 112;
    public final int DIALOG_NO_CONNECT_INTERNET = 113;
    /**
     * Set only by setListViewAdapter. It is null until the first successful fetch, and
     * onNotifyDataSetChanged acts on whatever is here.
     */
    private ShelfCustomListViewAdapter vShelfListViewAdapter;

    public ProgressDialog mProgressDialog;
    /**
     * Application object, cast in onCreate. This screen reads shared state from it:
     * getUserAndDDcode(), shelfLoader, vDownloader, getPathFileBMO() and URL_ATTACH_FILE.
     */
    private MyApp vMyApp;

    /**
     * The list layout and the progress layout. Each place in this class that changes one of them
     * sets the other to the opposite state, so only one shows at a time.
     */
    public RelativeLayout vMainListView, vMainProgressbar;

    /**
     * These handlers are built during instance initialisation, before onCreate runs, each with
     * this activity as its argument. Being public fields, they are reachable from any code that
     * holds the activity.
     */
    public HandlerThreadPreloadingShelf handlerThreadPreloadingShelf = new HandlerThreadPreloadingShelf(this);
    public HandlerGetMyBook handlerGetMyBook = new HandlerGetMyBook(this);
    public HandlerLogout handlerLogout = new HandlerLogout(this);

    public HandlerPreOpenBook handlerPreOpenBook = new HandlerPreOpenBook(this);
    public HandlerRegisterUser handlerRegisterUser = new HandlerRegisterUser(this);

    public SyncMyShelfHandler vSyncMyShelfHandler = new SyncMyShelfHandler(this);

    public HandlerParserPagesXML vHandlerParserPagesXML = new HandlerParserPagesXML(this);
    public HandlerParserPagesXML3 vHandlerParserPagesXML3 = new HandlerParserPagesXML3(this);

    public HandlerShelfListView vHandlerShelfListView = new HandlerShelfListView(this);
    public UnZipHandler vUnZipHandler = new UnZipHandler(this);

    public HandlerForgotPassword vHandlerForgotPassword = new HandlerForgotPassword(this);

    public AnonymousLoginHandler vAnonymousLoginHandler = new AnonymousLoginHandler(this);
    /**
     * A second, separate HandlerShelfListView instance, distinct from vHandlerShelfListView above.
     */
    public HandlerShelfListView vNotifyDataSetChangedHandler = new HandlerShelfListView(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getActionBar() returns null when the theme supplies no action bar, and this line would
        // then throw. The action bar is hidden and the window made fullscreen before
        // setContentView inflates the layout.
        getActionBar().hide();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Keeps the soft keyboard closed on entry, even though the layout holds the search
        // EditText read by onSearch.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.shelf);

        // Must follow setContentView, because the lookups search the inflated layout. It also sets
        // the list/progress visibility, which the two lines below set the same way again.
        setFindViewById();
        vMyApp = (MyApp) getApplication();

        vMainListView.setVisibility(View.GONE);
        vMainProgressbar.setVisibility(View.VISIBLE);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {

                // The swipe spinner is stopped at once, so only the activity's own progress
                // layout, shown by onRefreshShelf, marks the reload in progress.
                swipeRefreshLayout.setRefreshing(false);
                onRefreshShelf();

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Caches the list and the two layouts. The screen-size TextView is looked up only to hide it.
     */
    private void setFindViewById() {
        vListView = (ListView) findViewById(R.id.vListView);
        TextView txt_screen_size = (TextView) findViewById(R.id.txt_screen_size);
        txt_screen_size.setVisibility(View.GONE);
        vMainListView = (RelativeLayout) findViewById(R.id.vMainListView);
        vMainProgressbar = (RelativeLayout) findViewById(R.id.vMainProgressbar);

        vMainListView.setVisibility(View.GONE);
        vMainProgressbar.setVisibility(View.VISIBLE);
    }

    public void setListViewAdapter() {
        try {
            // The visibility swap happens before the fetch. So the list shows even if the fetch
            // fails or throws and the old adapter stays in place. Any exception, including a
            // NumberFormatException from parsing index 1, is logged and ends the method.
            vMainListView.setVisibility(View.VISIBLE);
            vMainProgressbar.setVisibility(View.GONE);

            Database database = new Database(this).open();
            // Index 2 of getUserAndDDcode() is passed as the display-type filter for the fetch.
            // fetchResult[0] is a Boolean success flag and fetchResult[1] the Cursor. If the flag is false or
            // the cursor is null, the old adapter is kept.
            Object[] fetchResult = database.onFetchBook(vMyApp.getUserAndDDcode().get(2), null);
            if ((Boolean) fetchResult[0]) {
                Cursor cursor = (Cursor) fetchResult[1];
                if (cursor != null) {
                    // A new adapter replaces the old one on each successful fetch, rather than
                    // swapping the cursor. Index 1 is parsed to an int here; for example "2"
                    // selects the detail layout, matching the codes noted in onTypeCover.
                    vShelfListViewAdapter = new ShelfCustomListViewAdapter(this, cursor, Integer.parseInt(vMyApp.getUserAndDDcode().get(1)));
                    vListView.setAdapter(vShelfListViewAdapter);
                }
            }
            database.close();
        } catch (Exception e) {
            Logger.appendLog(this, TAG + " : " + e.toString());
        }
    }

    /**
     * Redraws rows from the current adapter without querying the database again. Before the first
     * setListViewAdapter the adapter is null, so the call throws, and the catch only logs it.
     */
    public void onNotifyDataSetChanged() {
        try {
            vShelfListViewAdapter.notifyDataSetChanged();

        } catch (Exception e) {
            Logger.appendLog(this, TAG + " : " + e.toString());
        }

    }

    /**
     * Shows a long toast. Any failure is swallowed, with nothing logged.
     */
    public void onShowMessage(String mMessage) {
        try {
            Toast.makeText(this, mMessage, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
        }
    }

    /**
     * Entry point for the older menu. Null user info means the shelf data has not been loaded yet,
     * so instead of a menu it starts a load and shows the progress layout.
     */
    public void onShelfMenu2(View view) {

        try {
            if (vMyApp.getUserAndDDcode() == null) {
                new ShelfListViewThread(this).start();
                vMainListView.setVisibility(View.GONE);
                vMainProgressbar.setVisibility(View.VISIBLE);

            } else {
                showDialog(DIALOG_MENU);
            }
        } catch (Exception e) {
            Logger.appendLog(this, e.toString());
        }

    }

    /**
     * Same null check as onShelfMenu2, but a loaded user gets one of the newer adapter-driven
     * menus. Exceptions here are swallowed without a log.
     */
    public void onShelfMenu(View view) {

        try {

            if (vMyApp.getUserAndDDcode() == null) {
                new ShelfListViewThread(this).start();
                vMainListView.setVisibility(View.GONE);
                vMainProgressbar.setVisibility(View.VISIBLE);

            } else {

                // Splits the user name on @ to spot the anonymous account. For example,
                // "u17@anon-user" gives ["u17", "anon-user"] and matches, ignoring case. "x@host",
                // or a name with no @, falls to the user menu. Only the part after the first @ is
                // compared, so "a@anon-user@b" also counts as anonymous.
                String[] Name = vMyApp.getUserAndDDcode().get(0).split("@");
                if (Name.length > 1) {
                    if (Name[1].equalsIgnoreCase("@anon-user".substring(1))) {
                        showDialog(DIALOG_SETTING_ANONYMOUS_NEW);
                    } else {
                        showDialog(DIALOG_SETTING_USER_NEW);
                    }
                } else {
                    showDialog(DIALOG_SETTING_USER_NEW);
                }

            }
        } catch (Exception e) {
        }

    }

    /**
     * Makes the same anonymous-or-user choice as onShelfMenu, but opens the older item-list
     * settings dialogs. It has no try block, so any exception thrown here goes to the caller.
     */
    public void onShelfSetting(View view) {

        if (vMyApp.getUserAndDDcode() == null) {
            new ShelfListViewThread(this).start();
            vMainListView.setVisibility(View.GONE);
            vMainProgressbar.setVisibility(View.VISIBLE);

        } else {
            // Same split-and-compare as in onShelfMenu: the text after the first @ decides between
            // the anonymous and user settings.
            String[] Name = vMyApp.getUserAndDDcode().get(0).split("@");
            if (Name.length > 1) {
                if (Name[1].equalsIgnoreCase("@anon-user".substring(1))) {
                    showDialog(DIALOG_SETTING_ANONYMOUS);
                } else {
                    showDialog(DIALOG_SETTING_USER);
                }
            } else {
                showDialog(DIALOG_SETTING_USER);
            }
        }

    }

    /**
     * A view click handler that only closes the activity. The network logout is in onLogout() with
     * no arguments.
     */
    public void onLogout(View view) {
        finish();
    }

    public void onTypeCover() {
        // The switch is posted to a Handler on the calling thread's looper rather than run inline.
        // When called from the DIALOG_MENU click, the posted work runs after that click returns,
        // by which time removeDialog(DIALOG_MENU) has already run. new Handler() throws if the
        // calling thread has no Looper.
        Handler handler = new Handler();

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Index 1 holds the current shelf display type: 0 cover, 1 spine, 2 detail. The
                // update and reload run only when the type changes, so picking the active type
                // does nothing.
                if (Integer.parseInt(vMyApp.getUserAndDDcode().get(1)) != 0) {
                    Database database = new Database(ShelfListView.this).open();
                    // The new type is stored against index 0, the user name. The rebuild below
                    // reads it back through getUserAndDDcode().get(1), so that value has to
                    // reflect the update for the new layout to show.
                    database.onUpdateUserTypeShelfDisplay(vMyApp.getUserAndDDcode().get(0), 0);
                    database.close();
                    setListViewAdapter();

                }
            }
        });
    }

    public void onTypeSpine() {
        // Same flow as onTypeCover, with display type 1. It is skipped when index 1 already parses
        // to 1; otherwise type 1 is stored for the user and the list is rebuilt.
        Handler handler = new Handler();

        handler.post(new Runnable() {
            @Override
            public void run() {

                if (Integer.parseInt(vMyApp.getUserAndDDcode().get(1)) != 1) {
                    Database database = new Database(ShelfListView.this).open();
                    database.onUpdateUserTypeShelfDisplay(vMyApp.getUserAndDDcode().get(0), 1);
                    database.close();
                    setListViewAdapter();
                }
            }
        });
    }

    public void onTypeDetail() {
        // Same flow with type 2. After the rebuild it also calls onNotifyDataSetChanged, which
        // acts on the adapter that setListViewAdapter has just installed.
        Handler handler = new Handler();

        handler.post(new Runnable() {
            @Override
            public void run() {

                if (Integer.parseInt(vMyApp.getUserAndDDcode().get(1)) != 2) {
                    Database database = new Database(ShelfListView.this).open();
                    database.onUpdateUserTypeShelfDisplay(vMyApp.getUserAndDDcode().get(0), 2);
                    database.close();
                    setListViewAdapter();
                    onNotifyDataSetChanged();


                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On Back, stops the shelf loader's executor if there is one, then finishes the activity.
        // The event is still passed to super.onKeyDown afterwards and its result returned; other
        // keys go straight there.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                // shelfLoader can be null; its executor is stopped only when it is set.
                if (vMyApp.shelfLoader != null) {
                    vMyApp.shelfLoader.stopExecutorService();
                }
                finish();

            } catch (Exception e) {
                Logger.appendLog(this, e.toString());
            }

        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        // Runs before every show of a managed dialog, while onCreateDialog runs only once per id
        // until removeDialog is called. That is why DIALOG_SHOWMESSAGE gets its text here, from
        // the "message" entry of args. With null args, the previous message stays.
        super.onPrepareDialog(id, dialog, args);

        try {
            if (id == DIALOG_SHOWMESSAGE) {
                if (args != null) {
                    String sMessage = args.getString("message");
                    AlertDialog alert = (AlertDialog) dialog;
                    alert.setMessage(sMessage);
                }
            }

        } catch (Exception e) {
            Logger.appendLog(this, e.toString());
        }

    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {

        // Called by the managed-dialog machinery the first time showDialog(id) is used, or again
        // after removeDialog(id); the dialog it returns is cached per id. A null return happens
        // for SEARCH_RESULT, for a DIALOG_ABOUT that threw, or for an unknown id, and showDialog
        // then throws IllegalArgumentException.
        switch (id) {
            case DIALOG_LOADING:

                progDialog = new ProgressDialog(this);
                progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progDialog.setMessage("Loading...");
                progDialog.setCancelable(false);
                return progDialog;

            // Literal id 1 builds a horizontal progress dialog and, like DIALOG_LOADING, also
            // stores it in progDialog.
            case 1:

                progDialog = new ProgressDialog(this);
                progDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progDialog.setMessage("Dollars in checking account:");
                return progDialog;

            case 2:

                // Both button handlers are empty, so either choice only dismisses the dialog.
                return new AlertDialog.Builder(this).setTitle("Delete entry")
                        .setMessage("Are you sure you want to delete this entry?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).setNegativeButton("No", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();

            // Needs args that carry "book_code". The code is stored as the tag of a view inside
            // the dialog, so the Yes handler can read it later. Both buttons call removeDialog, so
            // the next showDialog builds a fresh dialog with the new code instead of reusing the
            // cached one.
            case DIALOG_STOP_DOWNLOAD:
                LayoutInflater Factory = LayoutInflater.from(getApplicationContext());
                final View viewLayoutDialog = Factory.inflate(
                        R.layout.pass_data_between_dialog, null);


                final TextView txt_1 = (TextView) viewLayoutDialog.findViewById(R.id.txt_1);
                txt_1.setTag(args.get("book_code"));

                AlertDialog.Builder builder2 = new Builder(this);
                builder2.setTitle(R.string.app_name);
                builder2.setView(viewLayoutDialog);
                builder2.setMessage("Are you sure stop download book?");
                builder2.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeDialog(DIALOG_STOP_DOWNLOAD);
                        // args.get returns an Object, so String.valueOf turns the tag back into
                        // the text key given to vDownloader.onCancelTask. A null tag would become
                        // the text "null".
                        vMyApp.vDownloader.onCancelTask(String.valueOf(txt_1.getTag()));
                    }
                });
                builder2.setNegativeButton("No", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeDialog(DIALOG_STOP_DOWNLOAD);
                    }
                });
                AlertDialog alert2 = builder2.create();
                alert2.setCanceledOnTouchOutside(true);

                return alert2;

            // Same pattern as DIALOG_STOP_DOWNLOAD: "book_code" from args is kept as a view tag,
            // and both buttons remove the dialog.
            case DIALOG_DELETE_BOOK:
                LayoutInflater Factory1 = LayoutInflater.from(getApplicationContext());
                final View viewLayoutDialog1 = Factory1.inflate(
                        R.layout.pass_data_between_dialog, null);

                final TextView txt_2 = (TextView) viewLayoutDialog1.findViewById(R.id.txt_1);
                txt_2.setTag(args.get("book_code"));

                AlertDialog.Builder builder3 = new Builder(this);
                builder3.setTitle(R.string.app_name);
                builder3.setView(viewLayoutDialog1);
                builder3.setMessage("Are you sure delete book?");
                builder3.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeDialog(DIALOG_DELETE_BOOK);
                        // Deletes the book's whole folder: book code B12 gives getPathFileBMO() +
                        // "/B12". It then redraws rows from the existing adapter without
                        // re-querying the database.
                        File file = new File(vMyApp.getPathFileBMO() + "/" + txt_2.getTag());
                        Utils.deleteDirectory(file);
                        onNotifyDataSetChanged();
                    }
                });
                builder3.setNegativeButton("No", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeDialog(DIALOG_DELETE_BOOK);
                    }
                });
                AlertDialog alert3 = builder3.create();
                alert3.setCanceledOnTouchOutside(true);

                return alert3;

            case SEARCH_RESULT:

                break;

            // Rows come from MyMenuAdapter, and click positions 0 to 4 map to store, library,
            // cover, spine and detail. Store and library start with request code 1, so their
            // results land in the requestCode == 1 branch of onActivityResult.
            case DIALOG_MENU:

                LayoutInflater mInflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

                AlertDialog.Builder dialog = new Builder(this);
                dialog.setTitle(getString(R.string._header_menu_title));
                dialog.setAdapter(new MyMenuAdapter(this), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                try {
                                    startActivityForResult(new Intent(ShelfListView.this,
                                            MyStore.class), 1);
                                } catch (Exception e) {
                                }
                                break;

                            case 1:
                                try {
                                    startActivityForResult(new Intent(ShelfListView.this,
                                            MyLibrary.class), 1);
                                } catch (Exception e) {
                                }
                                break;

                            case 2:
                                try {
                                    onTypeCover();
                                } catch (Exception e) {
                                }
                                break;

                            case 3:
                                try {

                                    onTypeSpine();

                                } catch (Exception e) {
                                }
                                break;

                            case 4:
                                try {

                                    onTypeDetail();

                                } catch (Exception e) {
                                }
                                break;

                        }

                        // Runs after whatever the chosen row did. The cached menu is dropped, so
                        // it is rebuilt from scratch the next time it is shown.
                        removeDialog(DIALOG_MENU);
                    }
                });
                Dialog myDlog = dialog.create();
                myDlog.setCanceledOnTouchOutside(true);
                return myDlog;

            case DIALOG_SETTING_ANONYMOUS:

                AlertDialog.Builder mbuilder_setting_anonymous = new Builder(this);
                mbuilder_setting_anonymous.setTitle(R.string._header_settings);
                mbuilder_setting_anonymous.setCancelable(true);
                // Item order follows R.array.setting_anonymous: 0 login, 1 register, 2 sync, 3
                // about, 4 forgot password.
                mbuilder_setting_anonymous.setItems(R.array.setting_anonymous, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:

                                try {
                                    showDialog(DIALOG_LOGIN);

                                } catch (Exception e) {
                                    Logger.appendLog(ShelfListView.this, TAG + " : " + e.toString());
                                }

                                break;

                            case 1:
                                try {
                                    showDialog(DIALOG_REGISTER);
                                } catch (Exception e) {
                                    Logger.appendLog(ShelfListView.this, TAG + " : " + e.toString());
                                }
                                break;

                            case 2:
                                try {

                                    // Starts a shelf sync on its own thread; nothing here waits
                                    // for it.
                                    new ThreadSyncMyShelf(ShelfListView.this).start();

                                } catch (Exception e) {
                                    Logger.appendLog(ShelfListView.this, TAG + " : " + e.toString());
                                }
                                break;

                            case 3:
                                try {
                                    showDialog(DIALOG_ABOUT);
                                } catch (Exception e) {
                                    Logger.appendLog(ShelfListView.this, TAG + " : " + e.toString());
                                }
                                break;

                            case 4:
                                // Unlike the other cases in this switch, this call has no try
                                // block of its own.
                                showDialog(DIALOG_FORGOT_PASSWORD);
                                break;

                        }
                    }
                });
                Dialog myDlog_setting_anonymous = mbuilder_setting_anonymous.create();


                myDlog_setting_anonymous.setCanceledOnTouchOutside(true);

                return myDlog_setting_anonymous;

            case DIALOG_SETTING_USER:

                AlertDialog.Builder mbuilder_setting_user = new Builder(this);
                mbuilder_setting_user.setTitle(R.string._header_settings);
                mbuilder_setting_user.setCancelable(true);
                // Items come from R.array.setting_login: 0 logout (only when online, otherwise a
                // toast), 1 register, 2 sync, 3 about. Each case has its own try block, and an
                // outer try logs anything thrown outside them.
                mbuilder_setting_user.setItems(R.array.setting_login, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            switch (which) {

                                case 0:
                                    try {
                                        // Checks connectivity before starting the logout thread,
                                        // the same check onLogout() makes.
                                        if (Utils.isOnline(ShelfListView.this)) {
                                            new LogoutThread(ShelfListView.this).start();
                                        } else {
                                            Toast.makeText(getApplicationContext(),
                                                    "No Connect Internet", Toast.LENGTH_LONG).show();
                                        }

                                    } catch (Exception e) {
                                        Logger.appendLog(ShelfListView.this, TAG + " : " + e.toString());
                                    }

                                    break;

                                case 1:

                                    try {
                                        showDialog(DIALOG_REGISTER);

                                    } catch (Exception e) {
                                        Logger.appendLog(ShelfListView.this, TAG + " : " + e.toString());
                                    }
                                    break;

                                case 2:
                                    try {

                                        new ThreadSyncMyShelf(ShelfListView.this).start();
                                    } catch (Exception e) {
                                        Logger.appendLog(ShelfListView.this, TAG + " : " + e.toString());
                                    }

                                    break;
                                case 3:
                                    try {
                                        showDialog(DIALOG_ABOUT);
                                    } catch (Exception e) {
                                        Logger.appendLog(ShelfListView.this, TAG + " : " + e.toString());
                                    }
                                    break;

                            }

                        } catch (Exception e) {
                            Logger.appendLog(ShelfListView.this, TAG + " : " + e.toString());
                        }
                    }
                });
                Dialog myDlog_setting_user = mbuilder_setting_user.create();
                myDlog_setting_user.setCanceledOnTouchOutside(true);
                return myDlog_setting_user;

            case DIALOG_REGISTER:
                LayoutInflater layoutInflater_register = getLayoutInflater();
                final View vi_register = layoutInflater_register.inflate(R.layout.register2, null);

                // This dialog is created once and cached by id, and no button calls removeDialog.
                // Reopening it therefore shows the same view, with whatever was typed before.
                final AlertDialog mAlertDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.dialog_header_register).setView(vi_register)
                        .setPositiveButton(R.string.dialog_header_register, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                EditText edtUserLogin = (EditText) vi_register.findViewById(R.id.edtUserLogin);
                                EditText edtEmail = (EditText) vi_register.findViewById(R.id.edtEmail);
                                EditText edtPassword = (EditText) vi_register.findViewById(R.id.edtPassword);
                                EditText edtRetypePassword = (EditText) vi_register
                                        .findViewById(R.id.edtRepeatPassword);

                                String userLogin = edtUserLogin.getText().toString().trim();
                                String email = edtEmail.getText().toString().trim();
                                String password = edtPassword.getText().toString().trim();
                                String retypePassword = edtRetypePassword.getText().toString().trim();

                                // The checks run in this order, and only the first failing one is
                                // reported. The first check ignores the login name: with login
                                // "u17" and the other three blank, it gives the combined message;
                                // with login blank and email filled, it gives "User Login Empty
                                // !". Values are trimmed, so spaces alone count as empty, and the
                                // trimmed values are what RegisterUserThread receives.
                                if (email.length() == 0 && password.length() == 0 && retypePassword.length() == 0) {
                                    Toast.makeText(getApplicationContext(),
                                            "Email and Password and Repeat Password Empty !", Toast.LENGTH_LONG).show();
                                } else if (userLogin.length() == 0) {
                                    Toast.makeText(getApplicationContext(), "User Login Empty !", Toast.LENGTH_LONG)
                                            .show();
                                } else if (email.length() == 0) {
                                    Toast.makeText(getApplicationContext(), "Email Empty !", Toast.LENGTH_LONG).show();
                                } else if (password.length() == 0) {
                                    Toast.makeText(getApplicationContext(), "Password Empty !", Toast.LENGTH_LONG)
                                            .show();
                                } else if (retypePassword.length() == 0) {
                                    Toast.makeText(getApplicationContext(), "Repeat Password Empty !", Toast.LENGTH_LONG)
                                            .show();
                                } else if (!password.equals(retypePassword)) {
                                    Toast.makeText(getApplicationContext(),
                                            "Password and Repeat Password not Match !", Toast.LENGTH_LONG).show();
                                } else if (Utils.isOnline(ShelfListView.this)) {
                                    new RegisterUserThread(ShelfListView.this, userLogin, email, password).start();
                                } else {
                                    Toast.makeText(getApplicationContext(), "Please check Internet.", Toast.LENGTH_LONG)
                                            .show();
                                }
                            }
                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create();

                return mAlertDialog;

            case DIALOG_LOGIN:

                LayoutInflater layoutInflater_login = getLayoutInflater();
                final View vi_login = layoutInflater_login.inflate(R.layout.login2, null);

                // Like the register dialog, this one is never removed, so its fields keep their
                // text between opens.
                AlertDialog.Builder mbuilder_login = new Builder(this);
                mbuilder_login.setTitle(R.string.dialog_header_login);
                mbuilder_login.setView(vi_login);

                mbuilder_login.setPositiveButton(R.string.dialog_header_login, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EditText edtEmail = (EditText) vi_login.findViewById(R.id.edtEmail);
                        EditText edtPassword = (EditText) vi_login.findViewById(R.id.edtPassword);

                        // Unlike register, these fields are not trimmed. Valid input logs in
                        // with them in place of the anonymous account.
                        String email = edtEmail.getText().toString();
                        String password = edtPassword.getText().toString();
                        if (email.length() == 0 && password.length() == 0) {
                            Toast.makeText(getApplicationContext(),
                                    "Email and Password Empty !", Toast.LENGTH_LONG).show();
                        } else if (email.length() == 0) {
                            Toast.makeText(getApplicationContext(), "Email Empty !", Toast.LENGTH_LONG).show();
                        } else if (password.length() == 0) {
                            Toast.makeText(getApplicationContext(), "Password Empty !", Toast.LENGTH_LONG).show();
                        } else {
                            new AnonymousLoginThread(ShelfListView.this, email, password).start();
                        }
                    }

                });

                mbuilder_login.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                Dialog myDlog_login = mbuilder_login.create();
                myDlog_login.setCanceledOnTouchOutside(true);

                return myDlog_login;

            case DIALOG_FORGOT_PASSWORD:

                LayoutInflater mlayoutInflater_forgotPassword = getLayoutInflater();
                final View vi_forgot_password = mlayoutInflater_forgotPassword.inflate(R.layout.forgot_password, null);

                // Both buttons call removeDialog, so each open starts with an empty field.
                // Touching outside does not cancel this dialog.
                AlertDialog.Builder mbuilder_forgotPassword = new Builder(this);

                mbuilder_forgotPassword.setTitle("Forgot Password");
                mbuilder_forgotPassword.setView(vi_forgot_password);

                mbuilder_forgotPassword.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EditText edtEmail = (EditText) vi_forgot_password.findViewById(R.id.edtEmail);

                        String email = edtEmail.getText().toString();
                        // Any non-empty text is sent untrimmed. An empty field shows a toast, and
                        // the dialog is removed in either case.
                        if (email.length() == 0) {
                            Toast.makeText(getApplicationContext(),
                                    "User Login or Email Empty !", Toast.LENGTH_LONG).show();
                        } else {
                            new ForgotPasswordThread(ShelfListView.this, email).start();
                        }
                        removeDialog(DIALOG_FORGOT_PASSWORD);
                    }

                });

                mbuilder_forgotPassword.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeDialog(DIALOG_FORGOT_PASSWORD);
                    }
                });

                AlertDialog myDlog_forgotPassword = mbuilder_forgotPassword.create();

                myDlog_forgotPassword.setCanceledOnTouchOutside(false);

                return myDlog_forgotPassword;

            case DIALOG_ABOUT:
                try {

                    // Fills the about view from fixed strings, the user name at index 0, the
                    // device maker and model, and the app version name. Any exception is swallowed
                    // and the case breaks out, so onCreateDialog returns null for this id.
                    LayoutInflater mLayoutInflater_about = getLayoutInflater();
                    View vAbout = mLayoutInflater_about.inflate(R.layout.about, null);

                    TextView mId_library = (TextView) vAbout.findViewById(R.id.id_library);
                    TextView mId_library_url = (TextView) vAbout.findViewById(R.id.id_library_url);
                    TextView mId_name = (TextView) vAbout.findViewById(R.id.id_name);
                    TextView mId_device = (TextView) vAbout.findViewById(R.id.id_device);
                    TextView mId_viewer_version = (TextView) vAbout.findViewById(R.id.id_viewer_version);
                    TextView main_web_url = (TextView) vAbout.findViewById(R.id.main_web_url);
                    TextView copy_right = (TextView) vAbout.findViewById(R.id.copy_right);

                    mId_library.setText("Example Reading Room");

                    mId_library_url.setText("reader.example");

                    mId_name.setText(vMyApp.getUserAndDDcode().get(0));
                    mId_device.setText(android.os.Build.MANUFACTURER + " - " + android.os.Build.MODEL);
                    mId_viewer_version.setText(Utils.getApplicationVersionName(this));

                    main_web_url.setText("reader.example");
                    copy_right.setText("Example Reading Room");

                    AlertDialog alert = new AlertDialog.Builder(this).setView(vAbout)
                            .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    removeDialog(DIALOG_ABOUT);
                                }
                            }).create();
                    return alert;
                } catch (Exception e) {
                }

                break;

            case DIALOG_SHOWMESSAGE:

                // Creating and Building the Dialog
                AlertDialog alert = new AlertDialog.Builder(this).setTitle("MESSAGE").setMessage("")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                removeDialog(DIALOG_SHOWMESSAGE);
                            }
                        }).show();

                return alert;

            case DIALOG_SETTING_ANONYMOUS_NEW:

                // Menu for anonymous users, opened by onShelfMenu, with its rows supplied by
                // MyAnonynousNewAdapter.
                LayoutInflater mInflater_setting_anonymous_new = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

                AlertDialog.Builder dialog_setting_anonymous_new = new Builder(this);
                dialog_setting_anonymous_new.setTitle(getString(R.string._header_menu_title));
                dialog_setting_anonymous_new.setAdapter(new MyAnonynousNewAdapter(this), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeDialog(DIALOG_MENU);
                    }
                });
                Dialog myDlog_menu = dialog_setting_anonymous_new.create();
                myDlog_menu.setCanceledOnTouchOutside(true);
                return myDlog_menu;

            case DIALOG_SETTING_USER_NEW:

                // Counterpart for signed-in users, opened by onShelfMenu, with rows from
                // MyUserNewAdapter.
                LayoutInflater mInflater_user = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

                AlertDialog.Builder dialog_user_setting = new Builder(this);
                dialog_user_setting.setTitle(getString(R.string._header_menu_title));
                dialog_user_setting.setAdapter(new MyUserNewAdapter(this), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeDialog(DIALOG_MENU);
                    }
                });
                Dialog myDlog_menu_user = dialog_user_setting.create();
                myDlog_menu_user.setCanceledOnTouchOutside(true);
                return myDlog_menu_user;

            case DIALOG_NO_CONNECT_INTERNET:
                // Creating and Building the Dialog
                AlertDialog alertNoInternet = new AlertDialog.Builder(this).setTitle(R.string.app_name)
                        .setMessage("Please Check Internet Connection.")
                        .setPositiveButton("Close", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();

                return alertNoInternet;
        }

        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Request code 1 comes from the store and library started by DIALOG_MENU; their result
            // names its source in the "activity" extra. Any exception, such as from a null data
            // Intent or a missing "activity" extra, is caught and only logged.
            if (requestCode == 1) {
                if (data.getExtras() != null) {
                    Bundle bundle = data.getExtras();
                    // A "logout" result is matched but does nothing here.
                    if (bundle.getString("activity").equalsIgnoreCase("logout")) {

                    } else if (bundle.getString("activity").equalsIgnoreCase("mystore")) {
                        new ShelfListViewThread(this).start();
                        vMainListView.setVisibility(View.GONE);
                        vMainProgressbar.setVisibility(View.VISIBLE);
                    } else if (bundle.getString("activity").equalsIgnoreCase("register")) {
                        new ShelfListViewThread(this).start();
                        vMainListView.setVisibility(View.GONE);
                        vMainProgressbar.setVisibility(View.VISIBLE);
                        // After registration the shelf is reloaded and the login dialog opens on
                        // top of the progress layout.
                        showDialog(DIALOG_LOGIN);
                    } else if (bundle.getString("activity").equalsIgnoreCase("openbook")) {
                        // The book code arrives in the "result" extra. A pages.xml under the
                        // book's folder marks a book already on the device: if present, the book
                        // is pre-opened; if absent, it is downloaded when online, otherwise the
                        // no-internet dialog is shown.
                        String bookCode = data.getStringExtra("result");
                        String path_unzip = vMyApp.getPathFileBMO() + "/" + bookCode + "/" + "pages.xml";
                        File file2 = new File(path_unzip);
                        if (file2.exists()) {
                            new ThreadPreOpenBook(this, bookCode).start();
                        } else {
                            if (Utils.isOnline(this)) {
                                // The query is built by concatenation. For example, code B12 for
                                // user u17@anon-user gives URL_ATTACH_FILE +
                                // "?pBook=B12&pUser=u17@anon-user&pDevice=" + the device UUID.
                                String mURL = vMyApp.URL_ATTACH_FILE + "?pBook=" + bookCode + "&pUser="
                                        + vMyApp.getUserAndDDcode().get(0) + "&pDevice" + "=" + Utils.getUUID(this);
                                new DownloadFileShelf(ShelfListView.this, this).execute(bookCode, mURL);
                            } else {
                                showDialog(DIALOG_NO_CONNECT_INTERNET);
                            }
                        }
                    }
                }
            } else if ((requestCode == SEARCH_RESULT) && (resultCode == RESULT_OK)) {
                // A search result counts only with RESULT_OK. The returned code then gets the same
                // choice as the openbook case: pre-open if pages.xml exists, otherwise download
                // when online.
                String cBookCode = data.getStringExtra("result");

                String path_unzip = vMyApp.getPathFileBMO() + "/" + cBookCode + "/" + "pages.xml";

                File file2 = new File(path_unzip);
                if (file2.exists()) {
                    new ThreadPreOpenBook(ShelfListView.this, cBookCode).start();
                } else {
                    if (Utils.isOnline(this)) {
                        String vURL = vMyApp.URL_ATTACH_FILE + "?pBook=" + cBookCode + "&pUser="
                                + vMyApp.getUserAndDDcode().get(0) + "&pDevice" + "=" + Utils.getUUID(this);

                        new DownloadFileShelf(ShelfListView.this, this).execute(cBookCode, vURL);
                    } else {
                        showDialog(DIALOG_NO_CONNECT_INTERNET);
                    }
                }
            }
        } catch (Exception e) {
            Logger.appendLog(this, e.toString());
        }
    }

    /**
     * Network logout. Offline, it only shows a toast and starts no thread.
     */
    public void onLogout() {
        try {
            if (Utils.isOnline(this)) {
                new LogoutThread(this).start();
            } else {
                Toast.makeText(getApplicationContext(), "No Connect Internet", Toast.LENGTH_LONG)
                        .show();
            }
        } catch (Exception e) {
            Logger.appendLog(this, TAG + " : " + e.toString());
        }
    }

    /**
     * Reads the trimmed search text: "  history " becomes "history" and opens MyShelfSearch with
     * it under "key_search", while blank text shows a toast. The pick comes back to
     * onActivityResult under SEARCH_RESULT. Exceptions are swallowed.
     */
    public void onSearch(View view) {
        try {
            EditText vEdtSearch = (EditText) findViewById(R.id.vEdtSearch);
            String key_search = vEdtSearch.getText().toString().trim();
            if (key_search.length() > 0) {
                Intent intent = new Intent(this, MyShelfSearch.class);
                Bundle mbundle = new Bundle();
                mbundle.putString("key_search", key_search);
                intent.putExtras(mbundle);
                startActivityForResult(intent, SEARCH_RESULT);
            } else {
                Toast.makeText(this, "Empty Key Search ...", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
        }

    }

    /**
     * Starts a reload on a background thread and shows the progress layout. The swipe-to-refresh
     * listener calls this.
     */
    public void onRefreshShelf() {
        try {
            new ShelfListViewThread(this).start();
            vMainListView.setVisibility(View.GONE);
            vMainProgressbar.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            Logger.appendLog(this, e.toString());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts a fresh load on every resume, including the first one after onCreate and each
        // return from another screen. onActivityResult runs just before onResume, so a "mystore"
        // or "register" result starts one load there and another here.
        new ShelfListViewThread(this).start();
        vMainListView.setVisibility(View.GONE);
        vMainProgressbar.setVisibility(View.VISIBLE);
    }
}
