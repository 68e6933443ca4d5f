/*
 * Models a book as a list of pages and decides which page, or pair of pages, is on screen and how
 * swipes move between them. Each PageInfo becomes a PageObject, and two display arrays are built
 * over them: one SinglePageDisplay per page and DoublePageDisplay pairs. dimensionChanged chooses
 * the array by orientation, so it must run before any method that reads currentMode. The 1-based
 * pageNum and isDoublePage together pick the display index, and navigation wraps around at both
 * ends. Bitmaps within MainActivity.CACHE_DISTANCE of pageNum are loaded through the app's Loader
 * and the rest are cleared; the Loader reports back through bitmapLoaded.
 */
package com.example.zoompage2.page;

import android.content.Context;
import android.graphics.Canvas;
import android.util.Log;

import com.example.zoompage2.MainActivity;
import com.example.zoompage2.pageitem.LinkItem;
import com.example.zoompage2.pageitem.NoteItem;
import com.prilano.globalvars.MyApp;
import com.prilano.utils.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BookDisplay
{
	Context context;
	
	/**
	 * Page n is stored at index n-1.
	 */
	ArrayList<PageObject> _objPageList = new ArrayList<PageObject>();

	MyApp vMyApp;
	
	public String bookCode;

	int pageNum;
	boolean isDoublePage;   //  this flag is set in dimensionChanged
	boolean isFlipPage;    // flag for flip type display
	
	//  combination of page information to draw page, for single page should be same as number of pages
	//  for double page should be half the number of pages plus one
	SinglePageDisplay[] singleMode;
	/**
	 * Pair i holds pages 2i and 2i+1, so pair 0 is (null, 1). With 5 pages there are 5/2+1 = 3
	 * pairs: (null,1), (2,3), (4,5). With 4 pages the last pair is (4, null).
	 */
	DoublePageDisplay[] doubleMode;
	PageDisplay[] currentMode;   // current mode display, either single or double mode
	
	/**
	 * Static, so they are shared by every BookDisplay. They are filled on the first
	 * dimensionChanged call.
	 */
	public static ArrayList<ArrayList<LinkItem>> links;
	public static ArrayList<ArrayList<NoteItem>> notes;
	
	public BookDisplay(Context con, List<PageInfo> pgLst, int startPageNum)
	{
	    context = con;
	    
	    //  wrap each page info in a PageObject, the image itself is loaded through the Loader
	    for ( PageInfo pgI : pgLst )
	    {
	    	PageObject obj = new PageObject(con, pgI.bookId, pgI.urlFdata, pgI.urlFmini, pgI.pageNum);
	        _objPageList.add(obj);
        }
        
		//  create single mode displays
        singleMode = new SinglePageDisplay[getSize()];
        for (int i = 0; i < singleMode.length; i++)
        {
            singleMode[i] = new SinglePageDisplay(getPage(i + 1));
        }
        
        //  create double mode displays
        doubleMode = new DoublePageDisplay[(getSize() / 2) + 1];
        for (int i = 0, j = 0; i < doubleMode.length; i++, j = j + 2)
        {
            doubleMode[i] = new DoublePageDisplay(getPage(j), getPage(j + 1)); 
        }
        
       	if ( pgLst.size() > 0 )
       		bookCode = pgLst.get(0).bookId;
       	
        //  set default flip page is disable (slide page setting)
        isFlipPage = false;
        
        pageNum = startPageNum;
        vMyApp = (MyApp) con.getApplicationContext();
        // Lets the first dimensionChanged call run the one-time setup.
        init = false;
	}
	
	public int getSize()
    {
        return _objPageList.size();
    }
    
    private boolean pageExists(int pgNum)
    {
        if ( pgNum < 1 || pgNum > getSize() )
            return false;
        
        return true;
    }
    
    //  get the current displayed index from pageNum, if double then divide 2
    public int getCurrentDisplayIndex()
    {
        // In double mode pages 2 and 3 both map to index 1, and 4 and 5 to index 2, matching the
        // pairing. Page 1 maps to 0.
        return (isDoublePage ? pageNum / 2 : pageNum - 1);
    }
    
    //  get the display index for pgNum
    public int getDisplayIndex(int pgNum)
    {
        return (isDoublePage ? pgNum / 2 : pgNum - 1);
    }
	
	//  get page according to pgNum (1, 2, ...)
	private PageObject getPage(int pgNum)
	{
	    // Returns null outside 1..getSize, which is how the empty slot at either end of a pair
	    // arises.
	    if ( pageExists(pgNum) )
		    return _objPageList.get(pgNum - 1);
	    else
	    	return null;
	}
	
	//  get current display from currentMode
    public PageDisplay getCurrentDisplay()
    {
        return currentMode[getCurrentDisplayIndex()];
    }
	
	//  check if ready for previous display
    public boolean readyForPreviousDisplay(int offset, int swipePageNum)
    {
        // Previous swipes carry a positive offset. Slide mode is ready once the offset reaches the
        // target display's right edge; flip mode first subtracts the current display's left edge.
        PageDisplay swipePageDisplay = currentMode[getDisplayIndex(swipePageNum)]; 
        PageDisplay cur = getCurrentDisplay();   
        
        if ( isFlipPage )  //  for flip page condition is set differently
        {
            if ( offset >= swipePageDisplay.getRight() - cur.getLeft() )
                return true;
            else
                return false;
        }
        else
        {
            if ( offset >= swipePageDisplay.getRight() )
                return true;
            else
                return false;
        } 
    }
    
    //  check if ready for next display
    public boolean readyForNextDisplay(int offset, int swipePageNum)
    {
        // Next swipes carry a negative offset, so it is negated before being compared with the
        // current display's right edge.
        PageDisplay swipePageDisplay = currentMode[getDisplayIndex(swipePageNum)];
        PageDisplay cur = getCurrentDisplay();   
        
        if ( isFlipPage )  //  for flip page condition is set differently
        {
            if ( -offset >= cur.getRight() - swipePageDisplay.getLeft() )
                return true;
            else
                return false;
        }
        else
        {
            if ( -offset >= cur.getRight() )
                return true;
            else
                return false;
        }
    }	
	
	//////////////////////////   Reset current page index   /////////////////////////////
    public void changeToPage(int pgNum)
    {
	    MyApp vMyApp = (MyApp) context.getApplicationContext();
		if ( vMyApp.isPlayingSound() )
			vMyApp.stopSound();
		
		// The outgoing display is reset before pageNum changes, and the cache is then refreshed
		// around the new page.
		getCurrentDisplay().restoreDefaultPosition(screenWidth, screenHeight);
    	pageNum = pgNum;
    	updateCache();
    }			

    private boolean isLeftPage(int pgNum)
    {
        // Even pages are left pages, in line with pairs (2,3), (4,5).
        return ((pgNum % 2) == 0);
    }

    /**
     * In double mode the result may be either page of the target pair, since getDisplayIndex maps
     * both to one pair. From page 1 with 6 pages it gives 6, pair (6,null); with 5 pages it gives
     * 4, pair (4,5). From 6 it gives 4, from 7 it gives 4, from 2 or 3 it gives 1.
     */
    public int getPreviousPageIndex()
    {
        if ( !isDoublePage )
        {
            if ( pageNum == 1 )
                return getSize();
            else
                return pageNum - 1;
        }
        else
        {
            if ( pageNum == 1 )
            {
                if ( isLeftPage(getSize()) )
                    return getSize();
                else 
                    return getSize() - 1;
            }
            else if (pageNum == 2 || pageNum == 3)
            {
                return 1;
            }
            else if ( isLeftPage(pageNum) )
            {
               return pageNum - 2;
            }
            else
            {
               return pageNum - 3;
            }
        }
    }
    
    public int getNextPageIndex()
    {
        if ( !isDoublePage )
        {
            if ( pageNum == getSize() )
                return 1;
            else
                return pageNum + 1;
        }
        else
        {
            // Wraps to 1 at the last page, or at a left page whose partner is the last page (4 of
            // 5). Otherwise 4 goes to 6, and right pages 1 and 5 go to 2 and 6.
            if ( pageNum == getSize() || ( pageNum + 1 == getSize() && isLeftPage(pageNum) ) )
                return 1;
            else
            {
                if ( isLeftPage(pageNum) )
                    return pageNum + 2;
                else
                   return pageNum + 1;
            }
        }
    }
	
    
    /////////////////////////////////////// Draw
    
	public void draw(Canvas canvas)
	{
		getCurrentDisplay().draw(canvas);
	}
	
	public void drawPrevious(Canvas canvas, int offset, int swipePageNum)
	{
	    if ( isFlipPage )
	       getCurrentDisplay().drawFlipPrevious(canvas, currentMode[getDisplayIndex(swipePageNum)], offset);
	    else
	       getCurrentDisplay().drawSlidePrevious(canvas, currentMode[getDisplayIndex(swipePageNum)], offset);
	}
    
    public void drawNext(Canvas canvas, int offset, int swipePageNum)
    {
        if ( isFlipPage )
           getCurrentDisplay().drawFlipNext(canvas, currentMode[getDisplayIndex(swipePageNum)], offset);
        else
           getCurrentDisplay().drawSlideNext(canvas, currentMode[getDisplayIndex(swipePageNum)], offset);
    }

	///////////////////////////////////////
	
	public void setFlipPage(boolean flag)
	{
	    isFlipPage = flag;
	}

    public boolean isFlipPage()
    {
        return isFlipPage;
    }
	
    /////////////////////////////////     Cache management
    private int pageDistance(int pgNum)
    {
        int distance1, distance2;
        if ( pgNum <= pageNum )
        {
           distance1 = pageNum - pgNum;
           distance2 = pgNum + getSize() - pageNum;
        }
        else
        {
            distance1 = pgNum - pageNum;
            distance2 = pageNum + getSize() - pgNum;
        }
        return Math.min(distance1, distance2);
    }
    
    //  check and update cache, delete and recycle the bitmap if necessary
    private void updateCache()
    {
        // Every page is visited on each call: nearby ones are loaded and all others have their
        // bitmap cleared.
        for (int i = 1; i <= getSize(); i++)
        {
        	if ( pageDistance(i) <= MainActivity.CACHE_DISTANCE ) 
        		getPage(i).loadBitmap(vMyApp.vLoader);
        	else
        		getPage(i).clearBitmap();
        }
    }
    
    public void loadCache(int swipePageNum)
    {
		try {
			if ( isDoublePage )
			{
	            // Preloads both halves of the target pair, skipping the null slot of an end pair.
	            DoublePageDisplay swipePageDisplay = doubleMode[getDisplayIndex(swipePageNum)];
	            if ( swipePageDisplay.leftPage != null )
                    swipePageDisplay.leftPage.loadBitmap(vMyApp.vLoader);
	            if ( swipePageDisplay.rightPage != null )
                    swipePageDisplay.rightPage.loadBitmap(vMyApp.vLoader);
			}
			else
			{
				PageObject pg = getPage(swipePageNum);
				pg.loadBitmap(vMyApp.vLoader);
			}
		} catch (Exception e) {
			Log.e("BookDisplay",e.toString());
		}
	}
    

	/**
	 * Kept for changeToPage and bitmapLoaded, which restore positions outside dimensionChanged.
	 */
	float screenHeight, screenWidth;   //  current screen width and height
	
	boolean init;
	
	//  method called when screen orientation changed
	public void dimensionChanged(Context context, float width, float height)
	{
        // Landscape means two pages per screen.
        isDoublePage = ( width > height );
        if ( isDoublePage )
        	currentMode = doubleMode;
        else
        	currentMode = singleMode;
		
        // Runs once: loads notes and links, passes the size to the Loader, and fills the first
        // cache window.
        if ( !init )
        {
        	init = true;
        	final MyApp vMyApp = (MyApp) context.getApplicationContext();
        	
        	//  get notes and links and store them in static variables, they are used
        	//  for the drawing of those images
        	notes = vMyApp.getNotes();
        	links = vMyApp.getLinks();
        	
        	vMyApp.vLoader.setScreenDimension(width, height);
        	updateCache();  // update cache
        }
        
        
		screenWidth = width;
		screenHeight = height;
        
        Iterator<PageObject> pgLst = _objPageList.iterator();
        while ( pgLst.hasNext() )
        {
            PageObject pg = pgLst.next();
            if ( isDoublePage )
	            pg.setScreenDimension(width/2, height);   //  for landscape orientation
			else
				pg.setScreenDimension(width, height);
        		
        }
        
        for ( PageDisplay display : currentMode )
        {
            display.restoreDefaultPosition(width, height);
        }            
	}

	public void bitmapLoaded(PageObject page,boolean vFailLoading)
	{
		// A failed or placeholder load skips page.bitmapLoaded but still rescales the page.
		if(vFailLoading==false)page.bitmapLoaded();
		
		page.scaleBitmap();
		
		try
		{
	        // The panel is redrawn only when the page belongs to the display on screen. The catch
	        // covers currentMode being unset or an index out of range.
	        PageDisplay display = currentMode[getDisplayIndex(page.pageNum)];
            if (display == getCurrentDisplay())
            	MainActivity.panel.bitmapUpdated();
            display.restoreDefaultPosition(screenWidth, screenHeight);
		}catch(Exception e)
		{
			Log.e("BookDisplay",e.toString());
		}
	}

	public void stopLoader()
	{
		try {
			// Afterwards _objPageList is null, so this BookDisplay must not be used again.
			vMyApp.vLoader.stopExecutorService();
			
			_objPageList.clear();
			_objPageList = null;
			Log.e("", "");
		} catch (Exception e) {
			Logger.appendLog(context, e.toString());
		}
	}
}
