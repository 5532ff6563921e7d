package com.obdevan.app.ui;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obdevan.client.history.ResultStore;
import com.obdevan.core.ScanResult;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored results, newest first; a tap shows one again.
 */
public class HistoryFragment extends ListFragment {

    private List<ScanResult> items;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ResultStore resultStore = new ResultStore(getActivity());
        resultStore.initialize();
        items = resultStore.getItems();
        List<String> lines = new ArrayList<String>();
        for (ScanResult item : items) {
            lines.add(item.getText());
        }
        setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, lines));
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        ((BarcodeCaptureActivity) getActivity()).showResult(items.get(position), null, true);
    }
}
