/*
 * Holds one store product's id, title, description and price as strings set in the constructor;
 * the class has no setters, so they are only read afterwards.
 */
package com.solmeria.solmeria.billing;

/**
 * A product as the store lists it: its id, title, description and formatted price.
 */
public class SkuDetails {

    private String sku;
    private String title;
    private String description;
    private String price;

    public SkuDetails(String sku, String title, String description, String price) {
        this.sku = sku;
        this.title = title;
        this.description = description;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getPrice() {
        return price;
    }

    @Override
    public String toString() {
        // Joins the fields with single spaces, e.g. id "a", title "b c" and price "1" give
        // "SkuDetails:a b c 1".
        return "SkuDetails:" + sku + " " + title + " " + price;
    }
}
