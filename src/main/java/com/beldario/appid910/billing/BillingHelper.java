/*
 * setup must run first: it creates the billing connection, stores the product's price through
 * Prefs and restores an earlier purchase of either product. purchase records the chosen product in
 * pendingSku and starts the purchase screen. handlePurchaseResult consumes that record exactly
 * once and calls Prefs.setPremium(1) only when the result is RESULT_OK and billing confirms the
 * product. dispose releases the connection, and afterwards purchase and handlePurchaseResult
 * return without doing anything.
 */
package com.beldario.appid910.billing;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.billing.InAppBillingStandIn;
import com.beldario.appid910.helper.Prefs;
import com.beldario.appid910.helper.Settings;

/**
 * Buying the premium version (offline routing without the try limit) through Play billing. The
 * purchase screen answers to the activity's onActivityResult with request code 1001, which hands
 * the result to handlePurchaseResult. Premium is granted only when the billing service confirms
 * the product as bought.
 */
public class BillingHelper {

    private static final String TAG = "BillingHelper";
    private static final int PURCHASE_REQUEST_CODE = 1001;

    private final Activity activity;
    private final boolean debugLogging;
    private InAppBillingStandIn billing;
    /**
     * The product of the purchase in progress, or null when none is; a null value makes
     * handlePurchaseResult ignore a result it did not request.
     */
    private String pendingSku;

    public BillingHelper(Activity activity, boolean debugLogging) {
        this.activity = activity;
        this.debugLogging = debugLogging;
    }

    /**
     * Connects to billing, keeps the product's price for the premium screen and restores a
     * purchase made earlier.
     */
    public void setup() {
        billing = new InAppBillingStandIn(activity);
        Prefs.savePrice(billing.getPrice(Settings.MAP_SKU));
        // Either product counts, so a buyer of the sale product also gets premium restored.
        if (billing.isPurchased(Settings.MAP_SKU) || billing.isPurchased(Settings.MAP_SKU_SALE)) {
            log("purchase restored");
            Prefs.setPremium(1);
        }
    }

    /**
     * Opens the purchase screen for the premium product (the sale product when sale is true).
     * page is the premium screen's page the user came from.
     */
    public void purchase(boolean sale, int page) {
        if (billing == null) {
            log("purchase before setup");
            return;
        }
        pendingSku = sale ? Settings.MAP_SKU_SALE : Settings.MAP_SKU;
        log("purchase " + pendingSku + " from page " + page);
        try {
            activity.startActivityForResult(billing.getBuyIntent(pendingSku), PURCHASE_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "no purchase screen", e);
            // The user sees only a generic message; pendingSku stays set, but a later purchase
            // call overwrites it.
            Toast.makeText(activity, "Error. Billing is not available.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The purchase screen's answer. Premium is set when the screen reports success and billing
     * confirms the product as bought.
     */
    public void handlePurchaseResult(int resultCode, Intent data) {
        if (billing == null || pendingSku == null) {
            return;
        }
        String sku = pendingSku;
        // Cleared before the check, so a second delivery of the same result finds null and is
        // ignored.
        pendingSku = null;
        if (resultCode == Activity.RESULT_OK && billing.isPurchased(sku)) {
            log("purchased " + sku);
            Prefs.setPremium(1);
        } else {
            log("purchase not completed: " + resultCode);
        }
    }

    public void dispose() {
        if (billing != null) {
            billing.release();
            // Setting it to null makes later purchase and handlePurchaseResult calls return early
            // instead of using a released connection.
            billing = null;
        }
    }

    private void log(String message) {
        if (debugLogging) {
            Log.d(TAG, message);
        }
    }
}
