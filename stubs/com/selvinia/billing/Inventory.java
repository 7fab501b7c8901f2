// Stand-in for the in-app billing service's inventory: the purchases the stand-in IabHelper knows.
package com.selvinia.billing;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<>();

    Inventory(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            this.purchases.put(purchase.getSku(), purchase);
        }
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
