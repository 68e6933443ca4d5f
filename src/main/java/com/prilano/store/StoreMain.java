/*
 * Hosts a tabbed store screen in which a ViewPager, fed by the inner MyPagerAdapter, is linked to
 * a PagerSlidingTabStrip under an action bar. onCreate wires adapter, pager and tabs in that
 * order, applies currentColor through changeColor, then styles the action bar. changeColor is the
 * single point that recolours the tab indicator and, on Honeycomb or later, the action bar
 * background, cross-fading from the previous layer after the first call. currentColor is kept
 * across recreation by onSaveInstanceState and onRestoreInstanceState, and onColorClicked lets
 * layout views pick a colour from their tag.
 */
package com.prilano.store;

import android.app.ActionBar;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.ilovelibrary.v3.patch1.ebooksignal.R;
import com.prilano.other.PagerSlidingTabStrip;

public class StoreMain extends FragmentActivity  {

    /**
     * Created with the activity, so it posts to the thread that constructs it; drawableCallback
     * uses it to run and cancel runnables a drawable schedules.
     */
    private final Handler handler = new Handler();
    /**
     * Last LayerDrawable set by changeColor; null until the first call, which makes that call set
     * the background directly instead of fading.
     */
    private Drawable oldBackground = null;
    /**
     * Opaque grey in ARGB form; this is the value written to and read back from the saved-state
     * key "currentColor".
     */
    private int currentColor = 0xFF666666;

    private PagerSlidingTabStrip tabs;
    private ViewPager pager;
    private MyPagerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.store_main);

        tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        pager = (ViewPager) findViewById(R.id.pager);
        adapter = new MyPagerAdapter(getSupportFragmentManager());

        pager.setAdapter(adapter);

        // Converts 4 dp to pixels for the current screen, e.g. a density of 2.0 gives 8 px; the
        // cast truncates any fraction.
        final int pageMargin = (int) TypedValue.applyDimension(TypedValue
                .COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        pager.setPageMargin(pageMargin);

        // The strip builds its tabs from the pager's adapter, so this must come after setAdapter.
        tabs.setViewPager(pager);

        changeColor(currentColor);

        // Runs after changeColor, so the fixed ColorDrawable set here replaces the layer
        // changeColor just installed, while oldBackground still holds that layer for the next
        // fade.
        setActionBar();
        
        // Only on a fresh start is the "Home" page at position 1 selected; on recreation the pager
        // restores its own page.
        if(savedInstanceState == null){
        	pager.setCurrentItem(1);
        }
    }

    private void setActionBar(){
    	getActionBar().setTitle("Store");
    	getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#660066")));
        getActionBar().setIcon(R.drawable.icon_logo_actionbar);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	getMenuInflater().inflate(R.menu.main, menu);
    	return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {    	
    	// The up arrow enabled in setActionBar acts as Back; the item is still passed to the
    	// superclass afterwards.
    	if(item.getItemId() == android.R.id.home){
    		onBackPressed();
    	}
    	return super.onOptionsItemSelected(item);
    }

    /**
     * Sets the tab indicator to newColor and, on Honeycomb or later, sets a colour layer over the
     * bottom-edge drawable as the action bar's background.
     */
    private void changeColor(int newColor) {

        tabs.setIndicatorColor(newColor);

        // change ActionBar color just if an ActionBar is available
        Boolean changeActionBarColor = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

        if (changeActionBarColor) {

            Drawable colorDrawable = new ColorDrawable(newColor);
            Drawable bottomDrawable = getResources().getDrawable(R.drawable.actionbar_bottom);
            LayerDrawable ld = new LayerDrawable(new Drawable[]{colorDrawable, bottomDrawable});

            // First change swaps the background at once; every later change fades over 200 ms from
            // the previous layer to the new one.
            if (oldBackground == null) {

                getActionBar().setBackgroundDrawable(ld);

            } else {

                TransitionDrawable td = new TransitionDrawable(new Drawable[]{oldBackground, ld});

                getActionBar().setBackgroundDrawable(td);
                td.startTransition(200);

            }

            // Remembered so the next change fades from this layer.
            oldBackground = ld;

            // toggle the title so the action bar is redrawn
            getActionBar().setDisplayShowTitleEnabled(false);
            getActionBar().setDisplayShowTitleEnabled(true);

        }

        currentColor = newColor;

    }

    public void onColorClicked(View v) {

        // The tag must be a colour string that Color.parseColor accepts, such as "#RRGGBB"; a null
        // tag throws NullPointerException and an unparsable one IllegalArgumentException.
        int color = Color.parseColor(v.getTag().toString());
        changeColor(color);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("currentColor", currentColor);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // getInt yields 0 if the key is absent, which would apply a fully transparent colour.
        currentColor = savedInstanceState.getInt("currentColor");
        changeColor(currentColor);
    }
    
    public class MyPagerAdapter extends FragmentPagerAdapter {
        /**
         * Array order fixes the page positions getItem switches on, and its length is the page
         * count: 0 is Categories, 1 is Home, 2 to 7 the rest.
         */
        private final String[] TITLES = { "Categories", "Home", "Top Paid", "Top Free", "Top Grossing", "Top New Paid", "Top New Free", "Trending" };

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        
        @Override
        public CharSequence getPageTitle(int position) {
            return TITLES[position];
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }

        @Override
        public Fragment getItem(int position) {
        	Fragment fragment = null;
        	switch(position){
        	case 0: //Categories
        		fragment = ListFragmentCategories.newInstance(position);
        		break;
        		
        	case 1: //Home
        		fragment = FragmentGridViewHome.newInstance(position);
        		break;
        		
        	// Positions 2 to 7 all get the same generic list fragment, told only their position.
        	default:
        		fragment = SuperAwesomeCardFragment.newInstance(position);
        		break;
        	}
        	return fragment;
        }

    }
    
    /**
     * Drawable callback implementation for the ActionBar background
     */
    private Drawable.Callback drawableCallback = new Drawable.Callback() {

        @Override
        public void invalidateDrawable(Drawable who) {
            // Setting the drawable again as the background makes the action bar redraw it with its
            // new state.
            getActionBar().setBackgroundDrawable(who);
        }

        @Override
        public void scheduleDrawable(Drawable who, Runnable what, long when) {
            // `when` is an uptime-millis time, the same clock Handler.postAtTime expects.
            handler.postAtTime(what, when);
        }

        @Override
        public void unscheduleDrawable(Drawable who, Runnable what) {
            handler.removeCallbacks(what);
        }
    };

}
