/*
 * Fills a grid with a fixed list of twenty-seven labelled items that have no image. newInstance
 * stores the position in the arguments; onCreateView inflates the grid layout, and
 * onActivityCreated builds the list and attaches the adapter.
 */
package com.prilano.store;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.ilovelibrary.v3.patch1.ebooksignal.R;
import com.prilano.settings.Item;

import java.util.ArrayList;

public class FragmentGridViewHome extends Fragment{
	
	private String TAG = FragmentGridViewHome.class.getName();
    /**
     * Key under which newInstance saves the position in the fragment's argument bundle, which the
     * framework keeps when it recreates the fragment.
     */
    private static final String ARG_POSITION = "position";
    private ArrayList<Item> gridArray = new ArrayList<Item>();  
    private FragmentGridViewHomeAdapter fragmentGridViewHomeAdapter;
    
    public static FragmentGridViewHome newInstance(int position) {
    	
    	FragmentGridViewHome fragment = new FragmentGridViewHome();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        fragment.setArguments(args);
        return fragment;        
    }
    
    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /**
         * Inflate the grid layout.
         */
        return inflater.inflate(R.layout.fragment_gridview_home, container, false);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        /**
         * Initialize Views and Actions.
         */     
        
        GridView gridView = (GridView) getView().findViewById(R.id.gridView1);    
        
        /** set data item**/
        gridArray.clear();
        // The list was cleared just above because the field lives with the fragment and this
        // method runs again whenever the view is recreated; without the clear, the items would
        // accumulate.
        gridArray.add(new Item(null, "Home")); 
        gridArray.add(new Item(null, "User"));
        gridArray.add(new Item(null, "House"));
        gridArray.add(new Item(null, "Friend"));
        gridArray.add(new Item(null, "Home"));  
        gridArray.add(new Item(null, "Personal"));
        gridArray.add(new Item(null, "Home"));
        gridArray.add(new Item(null, "User"));
        gridArray.add(new Item(null, "Building"));  
        
        // The same nine labels repeat three times, giving 27 items: Home appears nine times and
        // User six.
        gridArray.add(new Item(null, "Home")); 
        gridArray.add(new Item(null, "User"));
        gridArray.add(new Item(null, "House"));
        gridArray.add(new Item(null, "Friend"));
        gridArray.add(new Item(null, "Home"));  
        gridArray.add(new Item(null, "Personal"));
        gridArray.add(new Item(null, "Home"));
        gridArray.add(new Item(null, "User"));
        gridArray.add(new Item(null, "Building")); 
        
        gridArray.add(new Item(null, "Home")); 
        gridArray.add(new Item(null, "User"));
        gridArray.add(new Item(null, "House"));
        gridArray.add(new Item(null, "Friend"));
        gridArray.add(new Item(null, "Home"));  
        gridArray.add(new Item(null, "Personal"));
        gridArray.add(new Item(null, "Home"));
        gridArray.add(new Item(null, "User"));
        gridArray.add(new Item(null, "Building"));
        
        // The adapter turns each Item into a grid cell built from the
        // item_fragment_gridview_home_adapter layout.
        fragmentGridViewHomeAdapter = new FragmentGridViewHomeAdapter(getActivity(), R.layout.item_fragment_gridview_home_adapter, gridArray);
        gridView.setAdapter(fragmentGridViewHomeAdapter);
    }
}
