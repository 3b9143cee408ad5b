package com.beldario.appid910.map_module;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.TypedValue;

import com.beldario.appid910.R;
import com.beldario.appid910.theme.BackgroundColorProvider;
import com.beldario.appid910.helper.Helper;
import com.beldario.appid910.helper.LogUtils;
import com.beldario.appid910.views.CircleTransform;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * Helper for map icon
 */
public class MarkerIconHelper {
    private Context context;
    private BackgroundColorProvider colorsManager;
    private Helper helper;
    final String LOG_TAG = "MarkerIconHelper";

    private String appId = "";

    /**
     * Constructor
     * @param context - context
     * @param appId - app id
     */
    public MarkerIconHelper(Context context, String appId) {
        this.context = context;
        colorsManager = new BackgroundColorProvider(context);
        this.appId = appId;
        helper = new Helper(context);
    }

    /**
     * get bitmap icon for selected poi
     * @param item - selected poi
     * @param isNeedUpdate - whether to load the icon from its url when no local file exists
     * @return - bitmap for drowing in map
     */
    public Bitmap getBitmapIconForAttractions(final HashMap<String, String> item, final boolean isNeedUpdate) {
        // Lookup order is the cached file by server_id first, then the URL only when isNeedUpdate
        // is set, and finally the default pin. A row without an icon URL always gets the default
        // pin, even when a cached file exists.
        LogUtils.debug(LOG_TAG, "getBitmapIconForAttractions");
        String iconUrlString = item.get("icon_url");
        String iconId = item.get("server_id");
        int colorValue = Color.WHITE;
        int ratingPlus = 0;
        try{
            // Integer.parseInt throws NumberFormatException for a null or non-numeric value, which
            // leaves ratingPlus at 0.
            ratingPlus = Integer.parseInt(item.get("ratingPlus"));
        } catch (NumberFormatException e) {
        }
        // Only values strictly above 100 get the gold ring; exactly 100 stays white.
        if (ratingPlus > 100) {
            colorValue = Color.parseColor("#FFD700");
        }
        Bitmap bitmap = null;
        if (iconUrlString == null || iconUrlString.isEmpty()) {
            // no icon for category url
            bitmap = getNormalBitmap();
        } else {
            bitmap = bitmapFromFile(iconId, colorValue);
            if (bitmap == null && isNeedUpdate) {
                bitmap = bitmapFromUrl(iconUrlString, colorValue);
            }
        }

        if (bitmap == null) {
            LogUtils.debug(LOG_TAG, "bitmap == null");
            bitmap = getNormalBitmap();
        }

        return bitmap;
    }


    /**
     * Load bitmap from url
     * @param iconUrlString - icon url
     * @param colorValue - color value for circle
     * @return - bitmap
     */
    private Bitmap bitmapFromUrl(final String iconUrlString, final int colorValue) {
        Bitmap bitmap = null;
        // 68 dp converted to pixels, with the fraction truncated: at density 2.0 this is 136 px,
        // giving a square target.
        int size = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                68,
                this.context.getResources().getDisplayMetrics()
        );
        try {
            // Picasso's get() loads synchronously and throws if called on the main thread, so this
            // method must run on a background thread.
            bitmap = Picasso
                    .with(context)
                    .load(iconUrlString)
                    .resize(size, size)
                    .transform(new CircleTransform(250, 0, colorValue))
                    .get();
        } catch (IOException e) {
            // An IOException falls back to the default pin, so the caller's null check never
            // triggers for it. Other exceptions propagate.
            bitmap = getNormalBitmap();
        }
        return bitmap;
    }

    /**
     * Load bitmap from file
     * @param iconId - icon id
     * @param colorValue - color value for circle
     * @return - bitmap
     */
    private Bitmap bitmapFromFile(final String iconId, final int colorValue) {
        Bitmap bitmap = null;
        // Cached icons are stored as pics/<appId>/<server_id>.jpg under the Mobotex folder.
        File f=new File(helper.getMobotexFolder() + "pics/" + appId + "/" + iconId + ".jpg");
        int size = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                68,
                this.context.getResources().getDisplayMetrics()
        );
        try {
            bitmap = Picasso
                    .with(context)
                    .load(f)
                    .resize(size, size)
                    .transform(new CircleTransform(250, 0, colorValue))
                    .get();
        } catch (Exception e) {
            // Any failure, including a missing file, returns null so the caller can try the URL
            // next.
            Log.e(LOG_TAG, "Exception e: " + e);
        }
        return bitmap;
    }

    /**
     * Getting normal bitmap
     * @return - normal bitmap
     */
    private Bitmap getNormalBitmap() {
        return this.drawableToBitmap(getDrawableById(R.drawable.normal_pin));
    }

    /**
     * Get drawable by id
     * @param id - resource id
     * @return - drawable
     */
    private Drawable getDrawableById(int id){
        return this.context.getResources().getDrawable(id);
    }

    /**
     * Method for Converting Drawable to Bitmap
     * @param drawable - drawable to convert
     * @return - bitmap
     */
    private Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            // The drawable's own bitmap is returned as is, not drawn into a new one.
            return ((BitmapDrawable) drawable).getBitmap();
        }

        // Bitmap.createBitmap throws for a width or height of 0 or less. Drawables without an
        // intrinsic size report -1.
        Bitmap bitmap = Bitmap.createBitmap(
                drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888
        );
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}
