// Billing stand-in: a store purchase (the store's billing service can't be had here). Only tests create one.
package com.dravonix.billing.util;

public class Purchase {

    private final String sku;
    private final String token;
    private final String developerPayload;

    Purchase(String sku, String token, String developerPayload) {
        this.sku = sku;
        this.token = token;
        this.developerPayload = developerPayload;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    @Override
    public String toString() {
        return "Purchase: sku " + sku + ", token " + token + ", payload " + developerPayload;
    }
}
