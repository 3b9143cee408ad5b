/*
 * Shows a fixed three-row RecyclerView list of route-input choices, taking each row's title and
 * icon from two parallel resource arrays at the same position.
 */
package com.beldario.appid910.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.appid910.R;

/**
 * The ways to fill a route field, in the order DirectionFragment reads the positions: my
 * location (0), search on the map (1), favourites (2).
 */
public class RouteInputAdapter extends RecyclerView.Adapter<RouteInputAdapter.RowHolder> {

    /**
     * TITLES and ICONS are indexed together in onBindViewHolder, so a new choice needs an entry at
     * the same index in both arrays, and its position must also match what DirectionFragment
     * expects.
     */
    private static final int[] TITLES = {
            R.string.route_input_my_location,
            R.string.route_input_search_on_map,
            R.string.route_input_favorites
    };
    private static final int[] ICONS = {
            android.R.drawable.ic_menu_mylocation,
            android.R.drawable.ic_menu_search,
            android.R.drawable.btn_star_big_off
    };

    private final Context context;

    public RouteInputAdapter(Context context) {
        this.context = context;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.route_input_adapter, parent, false);
        return new RowHolder(view);
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        holder.title.setText(TITLES[position]);
        holder.icon.setImageResource(ICONS[position]);
    }

    @Override
    public int getItemCount() {
        // The count follows TITLES only; if ICONS were shorter, binding the last rows would throw
        // ArrayIndexOutOfBoundsException.
        return TITLES.length;
    }

    /**
     * Keeps the two views looked up once per row, so binding on scroll does not search the layout
     * again.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title;

        RowHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.route_input_adapter_icon);
            title = itemView.findViewById(R.id.route_input_adapter_title);
        }
    }
}
