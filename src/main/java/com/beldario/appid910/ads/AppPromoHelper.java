/*
 * Supplies the promotional entries that stand in for ads and carries out their clicks.
 * getPromoItems builds the entry list that NativeAdViewFactory shuffles and renders. openInStore
 * and openLink open a store page or a plain link. isAdAllowed gates ads on premium status and
 * connectivity. The class keeps no state, so every instance behaves alike.
 */
package com.beldario.appid910.ads;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.widget.Toast;

import com.beldario.appid910.R;
import com.beldario.appid910.helper.Helper;
import com.beldario.appid910.helper.Prefs;
import com.beldario.appid910.start.PopUpItem;

import java.util.ArrayList;

public class AppPromoHelper {

    /**
     * Builds a new list on each call with three entries in a fixed order. Each entry has a
     * localized title and subtitle, a package name, a numeric code, two drawables and a parsed
     * color. The second entry's subtitle joins two strings with ". ".
     */
    public ArrayList<PopUpItem> getPromoItems(Context context) {
        ArrayList<PopUpItem> items = new ArrayList<>();
        items.add(new PopUpItem(context.getString(R.string.trip_planner),
                context.getString(R.string.trip_planner),
                "com.beldario.tripplanner", 0,
                R.drawable.trip_planner_icon,
                R.drawable.trip_planner_no_bg,
                Color.parseColor("#064cff")));
        items.add(new PopUpItem(context.getString(R.string.city_guides),
                context.getString(R.string.city_guides) + ". " + context.getString(R.string.two_thousands_cities_in_one_app),
                "com.beldario.cityguides", 0,
                R.drawable.guides_icon,
                R.drawable.guide_no_bg,
                Color.parseColor("#f4574b")));
        items.add(new PopUpItem(context.getString(R.string.offline_maps),
                context.getString(R.string.get_all_offline_world_maps),
                "com.beldario.appid910", 5,
                R.drawable.icon,
                R.drawable.maps_no_bg,
                Color.parseColor("#006756")));
        return items;
    }

    public void openInStore(Context context, String appPackageName) {
        try {
            // Tries the market scheme first; if no activity handles it, the same package id is
            // opened as a web store page instead.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    public void openLink(Context context, String url) {
        try {
            // Any exception from parsing or starting the view, such as a link no installed app can
            // open, becomes a long toast instead of propagating.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Toast.makeText(context, "Error. Wrong link.", Toast.LENGTH_LONG).show();
        }
    }

    public boolean isAdAllowed(Context context) {
        Helper helper = new Helper(context);
        boolean isInternetEnabled = helper.isInternetAvailable();

        // Ads are allowed only when the user is not premium and the device reports internet
        // access; either condition failing returns false.
        return !Prefs.isPremium() && isInternetEnabled;
    }
}
