package com.solmeria.solmeria.billing;

/**
 * A product the user owns: its id, the store's purchase token and the payload given at purchase.
 */
public class Purchase {

    private final String sku;
    private final String token;
    private final String developerPayload;

    public Purchase(String sku, String token, String developerPayload) {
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
        return "Purchase:" + sku;
    }
}
