// Billing stand-in: the purchases the stand-in IabHelper reports (none in the app; see IabHelper.testPurchase).
package com.dravonix.billing.util;

public class Inventory {

    private final Purchase purchase;

    Inventory(Purchase purchase) {
        this.purchase = purchase;
    }

    public Purchase getPurchase(String sku) {
        return purchase != null && purchase.getSku().equals(sku) ? purchase : null;
    }
}
