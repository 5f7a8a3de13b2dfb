/*
 * Parses the purchase JSON once, in the constructor, and keeps three string fields. An absent key
 * becomes an empty string through optString, and malformed JSON throws JSONException to the
 * caller.
 */
package com.alnorix.util;

import org.json.JSONException;
import org.json.JSONObject;

/** An in-app billing purchase, read from the purchase JSON that Google Play signed. */
public class Purchase {
    String mSku;
    String mToken;
    String mDeveloperPayload;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mSku = o.optString("productId");
        mToken = o.optString("purchaseToken");
        mDeveloperPayload = o.optString("developerPayload");
    }

    public String getSku() { return mSku; }
    public String getToken() { return mToken; }
    public String getDeveloperPayload() { return mDeveloperPayload; }
}
