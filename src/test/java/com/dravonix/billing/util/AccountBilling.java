package com.dravonix.billing.util;

/** Test side only: makes the billing stand-in report a paid subscription (or none again with null). */
public final class AccountBilling {
    public static final String SKU = "com.storycloudapp.subscription";

    private AccountBilling() {
    }

    public static void pay(String payload) {
        IabHelper.testPurchase = payload == null ? null : new Purchase(SKU, "token-" + payload, payload);
    }
}
