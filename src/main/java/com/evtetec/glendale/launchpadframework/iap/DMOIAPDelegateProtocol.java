/*
 * Lists the callbacks through which DMOIAP reports each finished operation as one JSON string, one
 * method per operation, plus sendBILog for its log lines; MainActivity forwards each to the game.
 */
package com.evtetec.glendale.launchpadframework.iap;

/**
 * Receives the results of DMOIAP as JSON strings, and its BI logs as pipe separated strings.
 * <p>
 * The activity handed to the DMOIAP constructor implements this.
 */
public interface DMOIAPDelegateProtocol {

    void onGetInfoForProducts(String json);

    void onPurchaseProduct(String json);

    void onRestorePurchases(String json);

    void onConsumePurchase(String json);

    void sendBILog(String data);
}
