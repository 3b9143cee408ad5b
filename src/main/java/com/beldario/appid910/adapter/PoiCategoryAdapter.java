/*
 * Lists one level of a map catalog as single-line rows, each labelled from the map's name column
 * for the language fixed when the adapter is built.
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
 * A level of the map catalog (map_list_first or map_list rows, keyed by position): each row shows
 * the map's name in the given language ("map_name_<lang>").
 */
public class PoiCategoryAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Only getCount guards against null here; with null the list has no rows, so getItem and
     * getView are not asked for a position.
     */
    private final SparseArray<HashMap<String, String>> maps;
    private final String nameColumn;

    public PoiCategoryAdapter(Context context, SparseArray<HashMap<String, String>> maps, String lang) {
        this.context = context;
        this.maps = maps;
        // The key is built once: for lang "en" every row reads "map_name_en", so showing another
        // language takes a new adapter.
        this.nameColumn = "map_name_" + lang;
    }

    @Override
    public int getCount() {
        // No catalog was read yet when maps is null.
        return maps == null ? 0 : maps.size();
    }

    @Override
    public Object getItem(int position) {
        // Looked up by key, so the catalog's keys must run from 0 to size-1 like the positions.
        return maps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        // A missing name shows as empty text.
        ((TextView) view.findViewById(android.R.id.text1)).setText(maps.get(position).get(nameColumn));
        return view;
    }
}
