/*
 * Tracks favourites for one app id. The constructor reads their server ids into an in-memory set.
 * Star taps toggle an item by consulting that set, write the change to the user table and update
 * the set, the star icon and the counters. Only saveFavorite changes the set, so changes made
 * through another FavoriteHelper or straight to the table are not seen until a new instance is
 * made.
 */
package com.beldario.appid910.map_module;

import android.content.ContentValues;
import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;

import com.beldario.appid910.R;
import com.beldario.appid910.database.UserTable;
import com.beldario.appid910.helper.Settings;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * The user's favourites: rows of the user table (user_db.sqlite "markers") of this app whose
 * favorite flag is 1.
 */
public class FavoriteHelper {

    private final Context context;
    private final String appId;
    /**
     * server_id of every favourite, read once so list rows can be checked without a query each.
     */
    private final Set<String> favoriteIds = new HashSet<>();

    public FavoriteHelper(Context context) {
        this.context = context;
        this.appId = new Settings().getAppId(context);

        UserTable userTable = new UserTable(context);
        // The table is created first so a fresh install's select finds a table instead of failing.
        userTable.createTableIfNotExists();
        SparseArray<HashMap<String, String>> rows = userTable.select(new String[]{"server_id"},
                "favorite=? AND app_id=?", new String[]{"1", appId});
        userTable.closeDatabase();
        for (int i = 0; i < rows.size(); i++) {
            String serverId = rows.valueAt(i).get("server_id");
            if (serverId != null) {
                favoriteIds.add(serverId);
            }
        }
    }

    public int getFavoriteCount() {
        return favoriteIds.size();
    }

    /**
     * Answers from the set loaded at construction and kept by saveFavorite, without a query.
     */
    public boolean checkObjectIdInDBFast(String serverId) {
        return favoriteIds.contains(serverId);
    }

    /**
     * A tap on the star adds the item to the favourites or takes it out, shows the new star and
     * updates the favourites counter.
     *
     * @param isUserHaveRoutes the user has routes, so the small badge is not shown
     */
    public void setOnClickListenerFromMarkers(final ImageView favoriteButton, final HashMap<String, String> item,
                                              final CircleView circleView, final CircleSmallView circleSmallView,
                                              final boolean isUserHaveRoutes) {
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String serverId = item.get("server_id");
                if (serverId == null) {
                    return;
                }
                // The new state is the opposite of the cached one, so each tap flips it.
                boolean favorite = !checkObjectIdInDBFast(serverId);
                saveFavorite(item, serverId, favorite);
                favoriteButton.setImageResource(favorite
                        ? R.drawable.ic_star_black_36dp : R.drawable.ic_star_border_black_36dp);

                // Read after saveFavorite, so the count already includes this tap.
                int count = getFavoriteCount();
                if (circleView != null) {
                    circleView.setCircleText("" + count);
                    // Reaching zero, e.g. by removing the last favourite, shakes the counter.
                    if (count == 0) {
                        circleView.startVibration();
                    }
                }
                // The badge appears only while there is at least one favourite and the user has no
                // routes.
                if (circleSmallView != null && count > 0 && !isUserHaveRoutes) {
                    circleSmallView.showCircleWithAnimate();
                }
            }
        });
    }

    /**
     * Sets the favorite flag of the item's row; an item the user table does not hold yet is
     * stored there first.
     */
    private void saveFavorite(HashMap<String, String> item, String serverId, boolean favorite) {
        UserTable userTable = new UserTable(context);
        userTable.createTableIfNotExists();
        // Matches on server_id alone, so an existing row is found whatever its app_id.
        SparseArray<HashMap<String, String>> rows = userTable.select(new String[]{"id"},
                "server_id=?", new String[]{serverId});

        ContentValues values = new ContentValues();
        values.put("favorite", favorite ? 1 : 0);
        values.put("app_id", appId);
        if (rows.size() > 0) {
            // An existing row gets the new flag and is moved to this app id; no other column
            // changes.
            userTable.update(values, "server_id=?", new String[]{serverId});
        } else if (favorite) {
            for (String column : UserTable.allUserColumns) {
                // id is left out, and the item cannot override the favorite flag set above.
                if (!column.equals("id") && !column.equals("favorite") && item.get(column) != null) {
                    values.put(column, item.get(column));
                }
            }
            if (!values.containsKey("name")) {
                // Gives the new row a name even when the item has none.
                values.put("name", "");
            }
            values.put("latitude", MapHelper.getLatitudeFromHashMap(item));
            values.put("longitude", MapHelper.getLongitudeFromHashMap(item));
            userTable.insert(values);
        }
        userTable.closeDatabase();

        // The set is updated last, after the database write, so the cache and the table agree.
        if (favorite) {
            favoriteIds.add(serverId);
        } else {
            favoriteIds.remove(serverId);
        }
    }
}
