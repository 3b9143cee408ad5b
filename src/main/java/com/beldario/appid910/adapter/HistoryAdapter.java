/*
 * Binds a position-keyed history of name and address maps to the platform's two-line list rows,
 * and inflates a row only when no recycled one is offered.
 */
package com.beldario.appid910.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.HashMap;

/**
 * The search history (easy_search_history rows, keyed by position): each row shows the place's
 * name and address.
 */
public class HistoryAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Rows are read by key, not by index: getCount uses size() while getItem and getView call
     * get(position), so the keys must run from 0 to size-1 with no gaps.
     */
    private final SparseArray<HashMap<String, String>> history;

    public HistoryAdapter(Context context, SparseArray<HashMap<String, String>> history) {
        this.context = context;
        this.history = history;
    }

    @Override
    public int getCount() {
        return history.size();
    }

    @Override
    public Object getItem(int position) {
        return history.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is only the position, so ids do not follow a row when the history is rebuilt in
        // another order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row already holds text1 and text2, so only a null convertView needs
        // inflating.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        HashMap<String, String> item = history.get(position);
        TextView name = view.findViewById(android.R.id.text1);
        TextView address = view.findViewById(android.R.id.text2);
        // A missing value shows as empty text.
        name.setText(item.get("name"));
        address.setText(item.get("address"));
        return view;
    }
}
