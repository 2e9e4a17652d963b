package com.solmeria.solmeria.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * What a store query returned: the products' details and the purchases owned, by product id.
 */
public class Inventory {

    final Map<String, SkuDetails> skuMap = new HashMap<>();
    final Map<String, Purchase> purchaseMap = new HashMap<>();

    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchaseMap.get(sku);
    }
}
