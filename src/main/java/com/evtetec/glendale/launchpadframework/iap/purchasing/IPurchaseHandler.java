/*
 * Lists the calls DMOIAP makes on a store's purchase handler: request availability, product info
 * for one id or a set, purchases, purchase updates and consumption, plus app pause and resume
 * hooks. The request methods return nothing, so their results come back by other means.
 * GPH_HandleActivityResult returns whether an activity result belonged to the handler.
 */
package com.evtetec.glendale.launchpadframework.iap.purchasing;

import android.content.Intent;

import java.util.Set;

/**
 * A store's purchase handler, as DMOIAP drives it.
 */
public interface IPurchaseHandler {

    void GPH_RequestAvailability();

    boolean GPH_GetAvailability();

    void GPH_RequestIAPProductInfo(String itemID);

    void GPH_RequestIAPProductInfo(Set<String> itemIDs);

    void GPH_RequestPurchase(String itemID, boolean isConsumable);

    void GPH_RequestPurchaseUpdate();

    void GPH_ConsumePurchase(String itemID);

    void GPH_Activate_appResume();

    void GPH_Suspend_appPause();

    boolean GPH_HandleActivityResult(int requestCode, int resultCode, Intent data);
}
