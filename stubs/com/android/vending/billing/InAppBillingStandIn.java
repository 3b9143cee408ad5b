/*
 * Stand-in for Google Play's in-app billing service (com.android.vending.billing), which cannot
 * be had outside a device with the Play Store. It answers "not bought" for every product; only a
 * test's own call to setPaidForTest(true) makes it answer "bought". Its buy intent goes to no
 * screen.
 */
package com.android.vending.billing;

import android.content.Context;
import android.content.Intent;

public class InAppBillingStandIn {

    /** The action of the buy intent. */
    private static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
    /** The extra of the buy intent that names the product. */
    private static final String EXTRA_SKU = "sku";

    private static volatile boolean paid = false;

    /** For tests only: makes every product answer as bought (true) or not (false). */
    public static void setPaidForTest(boolean isPaid) {
        paid = isPaid;
    }

    public InAppBillingStandIn(Context context) {
    }

    public boolean isPurchased(String sku) {
        return paid;
    }

    /** The store's price text of the product. */
    public String getPrice(String sku) {
        // A fixed price for every sku, whereas the Play Store returns each product's own localized
        // price.
        return "0.99 USD";
    }

    /** The intent the purchase screen is opened with. */
    public Intent getBuyIntent(String sku) {
        Intent intent = new Intent(ACTION_PURCHASE);
        intent.putExtra(EXTRA_SKU, sku);
        return intent;
    }

    public void release() {
    }
}
