/*
 * Binds an array of sorted markers to list rows, showing name, icon, distance, map type,
 * description and a favorite star; an entry with no item becomes a native ad. The constructor
 * reads the local routes and the favorite count once to set up the optional circle views. Each row
 * then asks FavoriteHelper for its star state and wires its button. Map type names are looked up
 * in MapList and cached per map id. Tapping a row in a FavoriteListActivity returns the marker's
 * position, name and server id to the caller.
 */
package com.beldario.appid910.map_module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.appid910.R;
import com.beldario.appid910.ads.NativeAdViewFactory;
import com.beldario.appid910.theme.BackgroundColorProvider;
import com.beldario.appid910.database.MapList;
import com.beldario.appid910.database.RouteTable;
import com.beldario.appid910.helper.FlurryUtil;
import com.beldario.appid910.helper.Settings;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Locale;

@SuppressWarnings({"unchecked", "TryWithIdenticalCatches"})
public class MarkersAdapter extends BaseAdapter {

    // Holds a row's views; a new holder is filled on every getView call and is not attached to the
    // view.
    static class ViewHolder {
        TextView title;
        ImageView icon;
        TextView distanceTv;
        TextView descriptionTv;
        TextView itemType;
        ImageView favoriteButton;
    }

    Context context;
    MarkersSorted[] array;
    int mainColor;
    // True when the routes table exists and has at least one row. It is passed to the favorite
    // click handler and decides whether the small circle appears.
    boolean isUserHaveRoutes = false;

    FavoriteHelper favoriteHelper;

    SparseArray<HashMap<String, String>> routes;
    CircleView circleView;
    CircleSmallView circleSmallView;

    NativeAdViewFactory nativeAdsHelper;
    // Cache from map id to map type name, filled by getTypeByMapId and kept for the adapter's
    // lifetime.
    HashMap<String, String> itemTypes = new HashMap<>();

    public MarkersAdapter(Context context, MarkersSorted[] array, CircleView circleView, CircleSmallView circleSmallView){
        this.context = context;
        this.array = array;
        BackgroundColorProvider colorsManager = new BackgroundColorProvider(this.context);
        mainColor = colorsManager.getMainColor();
        this.circleView = circleView;
        this.circleSmallView = circleSmallView;
        RouteTable localRoutes = new RouteTable(this.context);
        // Routes are read only when the table exists; otherwise routes stays null and
        // isUserHaveRoutes stays false.
        if(localRoutes.isTableExists()){
            routes = localRoutes.select(new String[]{"id", "name"}, "id ASC");
            if(routes.size() > 0){
                isUserHaveRoutes = true;
            }
        }
        localRoutes.closeDatabase();
        favoriteHelper = new FavoriteHelper(this.context);
        int favoriteCount = favoriteHelper.getFavoriteCount();
        // The large circle shows the favorite count and vibrates when it is zero.
        if(circleView != null) {
            circleView.setCircleText("" + favoriteCount);
            if(favoriteCount == 0){
                circleView.startVibration();
            }
        }
        // The small circle appears only with at least one favorite and no routes.
        if(circleSmallView != null && favoriteCount > 0 && !isUserHaveRoutes){
            circleSmallView.showCircleWithAnimate();
        }
        nativeAdsHelper = new NativeAdViewFactory(this.context);
        Log.d("MarkersAdapter", "array.length 1 = " + this.array.length);
    }

    @Override
    public int getCount() {
        return array.length;
    }

    // No item object or id is exposed; row data is reached only through the array.
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final HashMap<String, String> item = array[position].item;
        // An entry with a null item is an ad slot. If creating the ad view throws
        // IllegalArgumentException, the error is reported and an empty TextView takes its place.
        if (item == null) {
            View adView = null;
            try {
                adView = this.nativeAdsHelper.createAdView(inflater, parent);
            } catch (IllegalArgumentException e) {
                FlurryUtil.onError("ads", "getAdForList", e);
                adView = new TextView(context);
            }
            return adView;
        }
        ViewHolder holder = new ViewHolder();
        View resultView;
        // A recycled ad view (a FrameLayout, or the fallback TextView) is never reused; a fresh row
        // is inflated instead.
        if (convertView == null || convertView instanceof FrameLayout || convertView instanceof TextView) {
            resultView = inflater.inflate(
                    R.layout.contacts_listview_item,
                    parent,
                    false
            );
        }else{
            resultView = convertView;
        }
        // result view render
        holder.title = resultView.findViewById(R.id.contacts_listview_title);
        holder.icon = resultView.findViewById(R.id.contacts_listview_icon);
        holder.distanceTv = resultView.findViewById(R.id.contacts_listview_cite);
        holder.itemType = resultView.findViewById(R.id.contacts_listview_type);
        holder.descriptionTv = resultView.findViewById(R.id.markers_adapter_description);
        holder.favoriteButton = resultView.findViewById(R.id.contacts_listview_favorite_button);
        Object nameObj = item.get("name");
        if (nameObj != null) {
            holder.title.setText(nameObj.toString());
        }
        String imagePath = item.get("icon_url");
        if(imagePath != null && !imagePath.equals("")) {
            holder.icon.setVisibility(View.VISIBLE);
            // The placeholder shows while Picasso loads the icon from its url.
            Picasso.with(context).load(imagePath).placeholder(R.drawable.ic_noimage_small).into(holder.icon);
        } else {
            holder.icon.setVisibility(View.GONE);

        }
        // A distance of 0 shows no distance.
        if (array[position].distance != 0) {
            // Distances are stored in kilometers; US and GB locales convert them to miles. For
            // example, 5 km shows as 5 / 1.609344 = 3.11 miles there and as 5.00 km elsewhere.
            // String.format uses the default locale, so the decimal separator follows it.
            if (!Locale.getDefault().getCountry().equals("US")
                    && !Locale.getDefault().getCountry().equals("GB")) {
                holder.distanceTv.setText(String.format("%.2f",
                        (array[position].distance)
                ) + " " + context.getString(R.string.default_kilometers));

            } else {
                float miles = (float) (array[position].distance / 1.609344);
                holder.distanceTv.setText(String.format("%.2f", miles) + " "
                        + context.getString(R.string.default_mills));
            }
            holder.distanceTv.setTextColor(mainColor);
        } else {
            holder.distanceTv.setText("");
        }
        String typeId = item.get("map_id");
        String typeName = getTypeByMapId(typeId);
        holder.itemType.setText(typeName);

        String itemDescription = item.get("description");
        if(itemDescription != null && !itemDescription.equals("")){
            holder.descriptionTv.setVisibility(View.VISIBLE);
            holder.descriptionTv.setText(itemDescription);
        } else {
            holder.descriptionTv.setVisibility(View.GONE);
        }

        // The star is filled when FavoriteHelper finds the server id among favorites and outlined
        // otherwise. The click listener is reset on every bind, so a recycled row acts on its
        // current item.
        if(favoriteHelper.checkObjectIdInDBFast(item.get("server_id"))) {
            Picasso.with(context).load(R.drawable.ic_star_black_36dp).into(holder.favoriteButton);

        } else {
            Picasso.with(context).load(R.drawable.ic_star_border_black_36dp).into(holder.favoriteButton);
        }
        favoriteHelper.setOnClickListenerFromMarkers(holder.favoriteButton, item, this.circleView, this.circleSmallView, isUserHaveRoutes);
        resultView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(item);
            }
        });
        return resultView;
    }

    // Returns an empty string for a null or empty id, or a cached name when one is present.
    // Otherwise it returns the map_name of the first matching MapList row and caches it. When no
    // row matches, the result stays whatever the cache held for the id (null or empty) and nothing
    // is cached, so the lookup repeats on the next bind.
    private String getTypeByMapId(String typeId) {
        if (typeId == null || typeId.equals("")) {
            return "";
        }
        String result = itemTypes.get(typeId);
        if(result != null && !result.equals("")) {
            return result;
        }
        // The database file name is resolved through Settings on each cache miss, and the
        // connection is closed right after the query.
        String dbFileName = new Settings().getDbFileName(context, "MarkersAdapter");
        MapList mapList = new MapList(context, dbFileName);
        if(mapList.isTableExists()) {
            SparseArray<HashMap<String, String>> map = mapList.select(new String[]{"map_name"}, "map_id=?",
                    new String[]{typeId}, null, null, null, null);
            if (map != null && map.size() > 0) {
                result = map.get(0).get("map_name");
                itemTypes.put(typeId, result);
            }
        }
        mapList.closeDatabase();
        return result;
    }

    private void open(HashMap<String, String> item){
        Activity activity = (Activity)context;
        // Only a FavoriteListActivity host reacts to a tap: it receives RESULT_OK with latitude,
        // longitude, name and server id, then finishes. Latitude and longitude must be numeric
        // strings, because Double.valueOf throws on null or unparsable text.
        if(activity instanceof FavoriteListActivity){
            Intent intent = new Intent();
            intent.putExtra("latitude", Double.valueOf(item.get("latitude")));
            intent.putExtra("longitude", Double.valueOf(item.get("longitude")));
            intent.putExtra("name", item.get("name"));
            intent.putExtra("search_server_id", item.get("server_id"));
            activity.setResult(FavoriteListActivity.RESULT_OK, intent);
            activity.finish();

        }
    }
}
