/*
 * Shows the books that match a search text in a list and hands a chosen book's tag back to the
 * caller. onCreate builds the action bar, finds the list, queries the database with the text from
 * the starting intent, and attaches an adapter over the returned cursor. onOpenBook ends the
 * screen with that tag as its result.
 */
package com.prilano.shelf;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager.LayoutParams;
import android.widget.ListView;

import com.ilovelibrary.v3.patch1.ebooksignal.R;
import com.prilano.adapter.MyShelfSearchAdapter;
import com.prilano.database.Database;

public class MyShelfSearch extends Activity{
	
	private ListView vListView;	
	private MyShelfSearchAdapter vMyShelfSearchAdapter;	
		
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.my_search);			
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,LayoutParams.FLAG_FULLSCREEN); /** Hide status bar! **/
		
		/**--------------------------------------------------------------- **/
		/** EXPLAIN : Set up action bar and find views by id               **/		
		/**--------------------------------------------------------------- **/
		onActionBar();		
		// Must run after setContentView, because the list is looked up in the inflated layout, and
		// before the adapter is set on it below.
		onFindViewById();		
		
		/**--------------------------------------------------------------- **/
		/** EXPLAIN : get search text from the intent                      **/		
		/**--------------------------------------------------------------- **/
		String vTextSearch = getIntent().getExtras().getString("key_search");		
		
		/**--------------------------------------------------------------- **/
		/** EXPLAIN : call method show my book from database               **/		
		/**--------------------------------------------------------------- **/
		Database my_database = new Database(MyShelfSearch.this).open();
		// The search returns a pair: element 0 is a Boolean telling whether a result exists, and
		// element 1 is the Cursor. When element 0 is false, no adapter is set and the list stays
		// empty.
		Object []vObjects = my_database.onSearchBook(vTextSearch);
		if((Boolean)vObjects[0]){
			vMyShelfSearchAdapter = new MyShelfSearchAdapter(MyShelfSearch.this, (Cursor)vObjects[1]);
			vListView.setAdapter(vMyShelfSearchAdapter);
		}		
		my_database.close();
	}
	
	public void onFindViewById(){
		vListView = (ListView)findViewById(R.id.vListview);
	}	
	
	void onActionBar(){
		ActionBar actionBar = getActionBar();			
		actionBar.setTitle("Search");
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#660066")));
		actionBar.setDisplayHomeAsUpEnabled(true);
	}
	
	/**
	 * Sends the given tag back under the key "result" with RESULT_OK and closes this screen, so
	 * the caller receives it in its result callback.
	 */
	public void onOpenBook(String tagname){
		Intent intent = new Intent();
		intent.putExtra("result", tagname);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	/**--------------------------------------------------------------- **/
	/** EXPLAIN : ActionBar For Back to Shelf.                         **/
	/**--------------------------------------------------------------- **/
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:       
        	onBackPressed();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }		
}
