/*
 * Maps each owned sku to its Purchase; a second purchase with the same sku replaces the first.
 * Only code in this package can add entries.
 */
package com.alnorix.util;

import java.util.HashMap;
import java.util.Map;

/** The purchases that the user owns, by sku. */
public class Inventory {
    Map<String, Purchase> mPurchaseMap = new HashMap<>();

    public boolean hasPurchase(String sku) { return mPurchaseMap.containsKey(sku); }
    public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }

    void addPurchase(Purchase p) { mPurchaseMap.put(p.getSku(), p); }
}
