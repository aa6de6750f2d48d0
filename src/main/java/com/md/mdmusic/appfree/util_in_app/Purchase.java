package com.md.mdmusic.appfree.util_in_app;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product the user owns, read from the store's purchase data (JSON).
 */
public class Purchase {
    private final String mSku;

    public Purchase(String jsonPurchaseInfo) throws JSONException {
        mSku = new JSONObject(jsonPurchaseInfo).getString("productId");
    }

    public String getSku() {
        return mSku;
    }
}
