/*
 * Lists the callbacks a purchase handler makes as store answers arrive: whether in-app billing is
 * available, product info or its failure, each purchase's success, failure or cancellation keyed
 * by item id, a restore's purchases with a flag, and a consume's success or failure. Successful
 * purchases and consumes carry the transaction id, the signed data and its signature, and a
 * boolean that marks development or test purchases.
 */
package com.evtetec.glendale.launchpadframework.iap;

import com.evtetec.glendale.launchpadframework.iap.purchasing.Purchase;

import java.util.ArrayList;

/**
 * Receives what a purchase handler learns from the store.
 */
public interface MIGSClientPurchaseDelegateProtocol {

    void notifyIAPAvailability(boolean aIsIAPAvailable);

    void notifyProductInfo(ArrayList<CatalogEntry> aProductInfoEntries);

    void notifyProductInfoFailed();

    void notifyPurchaseSuccess(String aItemID, String aTransactionID, String aReceipt, String aSignature, boolean aDevelopmentPurchase);

    void notifyPurchaseFailed(String aItemID);

    void notifyPurchaseCanceled(String aItemID);

    void notifyRestorePurchasesSuccess(ArrayList<Purchase> lRestoredPurchases, boolean lSomePurchasesFailed);

    void notifyConsumePurchaseSuccess(String aItemName, String aTransactionID, String aSignedData, String aSignature, boolean aTestPurchase);

    void notifyConsumePurchaseFailed(String aItemName);
}
