/*
 * Holds one product as the store lists it: its id, title, display price, numeric price and
 * currency code. All fields are final and set once by the constructor, and notifyProductInfo in
 * MIGSClientPurchaseDelegateProtocol hands over a list of these.
 */
package com.evtetec.glendale.launchpadframework.iap;

/**
 * A product as the store describes it.
 */
public class CatalogEntry {

    /** The store's product id. */
    public final String sku;

    /**
     * The product's name as the store gives it.
     */
    public final String title;

    /** The price formatted for display, with its currency. */
    public final String price;

    /** The price as a number. */
    public final Float realPrice;

    /** ISO 4217 code of the price's currency. */
    public final String currencyCode;

    public CatalogEntry(String sku, String title, String price, Float realPrice, String currencyCode) {
        this.sku = sku;
        this.title = title;
        this.price = price;
        this.realPrice = realPrice;
        this.currencyCode = currencyCode;
    }
}
