/*
 * Keeps the purchases found by IabHelper.queryPurchases keyed by sku.
 */
package com.evtetec.glendale.launchpadframework.iap.purchasing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The purchases the user owns, by sku, as a restore found them.
 */
public class Inventory {
    /**
     * A LinkedHashMap, so getAllOwnedSkus lists skus in the order the service reported them.
     */
    private final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

    public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }

    /** An ArrayList, which PurchaseHandler_goo casts it to. */
    public List<String> getAllOwnedSkus() { return new ArrayList<String>(mPurchaseMap.keySet()); }

    /**
     * A second purchase with the same sku replaces the first, and the sku keeps its first
     * position.
     */
    void addPurchase(Purchase p) { mPurchaseMap.put(p.getSku(), p); }
}
