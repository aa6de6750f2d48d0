package com.md.mdmusic.appfree.util_in_app;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the store lists it (JSON), with its price already formatted for the user.
 */
public class SkuDetails {
    private final String mSku;
    private final String mPrice;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        mSku = o.getString("productId");
        mPrice = o.getString("price");
    }

    String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }
}
