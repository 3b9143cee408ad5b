/*
 * Produces one list-row ad view: either a live AdMob native express ad or a house promotion built
 * from AppPromoHelper's entries. createAdView is the only public entry point. It reads a stored
 * preference and, if that is set, flips a coin between the two inflaters; otherwise it returns the
 * house promotion. The promo list is built once in the constructor and reshuffled in place on each
 * house-ad inflation, so its order changes between calls.
 */
package com.beldario.appid910.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.beldario.appid910.R;
import com.beldario.appid910.helper.AdmobUtil;
import com.beldario.appid910.helper.AllInOne;
import com.beldario.appid910.helper.FlurryUtil;
import com.beldario.appid910.helper.IntentChooser;
import com.beldario.appid910.helper.MyPreferencesManager;
import com.beldario.appid910.start.PopUpItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class NativeAdViewFactory {

    Context context;
    MyPreferencesManager preferences;
    AppPromoHelper promoHelper;
    /**
     * Shared across calls and reordered by inflateMyAdList; only its first element is shown.
     */
    ArrayList<PopUpItem> promoItems;
    private final String nativeListAdUnitId = "YOUR_NATIVE_LIST_AD_UNIT_ID";
    private final String nativeAdUnitId2 = "YOUR_NATIVE_AD_UNIT_ID_2";
    private final String nativeAdUnitId3 = "YOUR_NATIVE_AD_UNIT_ID_3";
    private final String nativeAdUnitId4 = "YOUR_NATIVE_AD_UNIT_ID_4";
    private final String nativeAdType = "Native";
    private final String nativeAdUnitId5 = "YOUR_NATIVE_AD_UNIT_ID_5";

    View cachedView = null;

    public NativeAdViewFactory(Context context) {
        this.context = context;
        preferences = new MyPreferencesManager(context);
        promoHelper = new AppPromoHelper();
        promoItems = promoHelper.getPromoItems(context);
    }


    /**
     * Inflates the AdMob row without attaching it to container, so the caller decides where it
     * goes; the ad itself loads asynchronously after the view is returned.
     */
    private View inflateAdmobNative(LayoutInflater inflater, ViewGroup container) {
        View nativeListView = inflater.inflate(R.layout.ads_native_list,
                container, false);

        FrameLayout nativeAdContainer = nativeListView.findViewById(R.id.ads_native_list_container);

        NativeExpressAdView nativeExpressAdView = new NativeExpressAdView(context);
        // Both sizes come from dimension resources, turned back into dp (the unit AdSize takes) and
        // truncated to int before the ad size is set.
        final float density = context.getResources().getDisplayMetrics().density;
        final int width = (int) (context.getResources().getDimension(R.dimen.native_width) / density);
        final int height = (int) (context.getResources().getDimension(R.dimen.native_height_small) / density);
        nativeExpressAdView.setAdSize(new AdSize(width, height));
        nativeExpressAdView.setAdUnitId(nativeListAdUnitId);
        nativeExpressAdView.setBackgroundColor(Color.WHITE);

        nativeAdContainer.addView(nativeExpressAdView);

        final ProgressBar progressBar = nativeListView.findViewById(R.id.ads_native_pb);

        // The spinner is hidden on either outcome, so a failed load leaves an empty white slot
        // instead of a spinner that never stops.
        nativeExpressAdView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                progressBar.setVisibility(View.GONE);
            }
        });
        // Keeps the progress bar drawn above its siblings while the ad loads, since the ad view
        // was added to the layout after inflation.
        progressBar.bringToFront();
        nativeExpressAdView.loadAd(buildAdRequest());

        return nativeListView;
    }


    private View inflateMyAdList(LayoutInflater inflater, ViewGroup container) {

        View view = inflater.inflate(R.layout.ads_my_native_list, container, false);

        // Shuffling the shared list in place gives a random pick per call; with three entries,
        // each has a one-in-three chance of landing at index 0.
        Collections.shuffle(promoItems);

        // An empty list skips all binding and returns the layout exactly as inflated.
        if (promoItems.size() > 0) {

            final PopUpItem item = promoItems.get(0);

            ImageView icon = view.findViewById(R.id.ads_my_native_icon);
            // A zero drawable id is treated as no icon, leaving the ImageView as the layout
            // defines it.
            if (item.iconRes != 0) {
                Picasso.with(context).load(item.iconRes).into(icon);
            }

            TextView title = view.findViewById(R.id.ads_my_native_title);
            title.setText(item.title);

            TextView subtitle = view.findViewById(R.id.ads_my_native_subtitle);
            subtitle.setText(item.subtitle);

            Button button = view.findViewById(R.id.ads_my_native_button);
            // Code 3 only changes the button label. The click handler below branches on codes 0,
            // 5, 1 and 2, and any other code leaves a click without effect.
            if (item.type == 3) {
                button.setText(context.getString(R.string.show));
            }
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (item.type == 0) {
                        promoHelper.openInStore(context, item.link);
                    } else if (item.type == 5) {
                        AllInOne.openInAppStore("banner_list");
                    } else if (item.type == 1) {
                        // Codes 1 and 2 log the same analytics event, with the link under the key
                        // "list", before opening it; they differ only in how the link is opened.
                        Map<String, String> parameters = new HashMap<>();
                        parameters.put("list", item.link);
                        FlurryUtil.logEvent("my ads", parameters);
                        new IntentChooser(context, item.link, null, null);
                    } else if (item.type == 2) {
                        Map<String, String> parameters = new HashMap<>();
                        parameters.put("list", item.link);
                        FlurryUtil.logEvent("my ads", parameters);
                        promoHelper.openLink(context,item.link);
                    }
                }
            });
        }

        return view;
    }


    /**
     * Any non-empty stored value enables AdMob, and Random.nextBoolean then gives each ad source
     * about half of the calls; an empty value always yields the house promotion.
     */
    public View createAdView(LayoutInflater inflater, ViewGroup container) {
        String num = preferences.loadStringPreferences("admob_number_native_offline");
        if (!num.isEmpty()) {
            boolean admob = new Random().nextBoolean();
            if (admob) {
                return inflateAdmobNative(inflater, container);
            } else {
                return inflateMyAdList(inflater, container);
            }
        } else {
            return inflateMyAdList(inflater, container);
        }
    }


    /**
     * Every AdMob load in this class uses the request built by AdmobUtil.
     */
    private AdRequest buildAdRequest() {
        return AdmobUtil.getRequest();
    }
}
