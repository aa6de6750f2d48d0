/*
 * Stand-in for the Google Play store's in-app billing service (version 3, which apps bind to
 * with the action com.android.vending.billing.InAppBillingService.BIND). The store is not here.
 * This one answers as the store answers a user who has paid nothing: no product is owned, and
 * every purchase is refused as cancelled by the user, for there is no purchase screen to pay on.
 * Product details carry the prices the store lists, formatted as the store formats them.
 * The answers are bundles with the real service's keys and JSON.
 */
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONObject;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class InAppBillingService {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String ITEM_ID_LIST = "ITEM_ID_LIST";
    public static final String DETAILS_LIST = "DETAILS_LIST";
    public static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String BUY_INTENT = "BUY_INTENT";

    /** The in-app products the store lists for the app, priced in US dollars. */
    private static final Map<String, BigDecimal> CATALOGUE = new HashMap<>();
    static {
        CATALOGUE.put("donate_mdmusic_1", new BigDecimal("1.00"));
        CATALOGUE.put("donate_mdmusic_3", new BigDecimal("3.00"));
        CATALOGUE.put("donate_mdmusic_5", new BigDecimal("5.00"));
    }

    private static final Set<String> owned = new HashSet<>();

    private InAppBillingService() {
    }

    /** In-app products are sold on this store. */
    public static int isBillingSupported() {
        return BILLING_RESPONSE_RESULT_OK;
    }

    /** Details of the listed products among ITEM_ID_LIST; unknown ones are left out. */
    public static Bundle getSkuDetails(Bundle skusBundle) {
        NumberFormat format = NumberFormat.getCurrencyInstance();
        format.setCurrency(Currency.getInstance("USD"));

        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList(ITEM_ID_LIST)) {
            BigDecimal price = CATALOGUE.get(sku);
            if (price == null) continue;
            Map<String, Object> item = new HashMap<>();
            item.put("productId", sku);
            item.put("price", format.format(price));
            details.add(new JSONObject(item).toString());
        }

        Bundle answer = new Bundle();
        answer.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        answer.putStringArrayList(DETAILS_LIST, details);
        return answer;
    }

    /** The purchase data of every product the user owns. */
    public static Bundle getPurchases() {
        ArrayList<String> purchases = new ArrayList<>();
        for (String sku : owned) {
            Map<String, Object> purchase = new HashMap<>();
            purchase.put("productId", sku);
            purchase.put("purchaseState", 0);
            purchases.add(new JSONObject(purchase).toString());
        }

        Bundle answer = new Bundle();
        answer.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        answer.putStringArrayList(INAPP_PURCHASE_DATA_LIST, purchases);
        return answer;
    }

    /**
     * The store would answer with BUY_INTENT, its purchase screen. This one has none: an owned or
     * unknown product is refused as the store refuses it, and any other purchase is cancelled.
     */
    public static Bundle getBuyIntent(String sku) {
        int response = BILLING_RESPONSE_RESULT_USER_CANCELED;
        if (owned.contains(sku)) response = BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED;
        else if (!CATALOGUE.containsKey(sku)) response = BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE;

        Bundle answer = new Bundle();
        answer.putInt(RESPONSE_CODE, response);
        return answer;
    }
}
