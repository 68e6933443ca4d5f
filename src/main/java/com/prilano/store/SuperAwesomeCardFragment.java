/*
 * Supplies the generic list page used by the store pager for most tabs. newInstance stores the
 * page position in the fragment's arguments, onCreate reads it back, and onActivityCreated
 * attaches an ArrayAdapter and fills it with ten placeholder rows, "i=0" through "i=9".
 */
package com.prilano.store;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.widget.ArrayAdapter;

import com.ilovelibrary.v3.patch1.ebooksignal.R;

import java.util.ArrayList;
import java.util.List;

public class SuperAwesomeCardFragment extends ListFragment {

    private static final String ARG_POSITION = "position";

    private int position;

    /**
     * The position travels in the arguments Bundle, which the framework keeps when it recreates
     * the fragment.
     */
    public static SuperAwesomeCardFragment newInstance(int position) {
        SuperAwesomeCardFragment f = new SuperAwesomeCardFragment();
        Bundle b = new Bundle();
        b.putInt(ARG_POSITION, position);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        position = getArguments().getInt(ARG_POSITION);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                R.layout.list_column, android.support.v4.R.id.text);
        setListAdapter(adapter);
        // Rows are added after the adapter is attached; ArrayAdapter.addAll notifies the list so
        // it redraws with them.
        adapter.addAll(createDataList(10));
    }

    /**
     * Builds labels "i=0" up to "i=" + (number - 1); a number of 0 or less gives an empty list.
     */
    private static List<String> createDataList(int number) {
        List<String> data = new ArrayList<String>();

        for (int i = 0; i < number; i++) {
            data.add("i=" + i);
        }

        return data;
    }

}
