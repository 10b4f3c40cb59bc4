package com.evtetec.glendale.launchpadframework.iap;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.evtetec.glendale.launchpadframework.iap.purchasing.IPurchaseHandler;
import com.evtetec.glendale.launchpadframework.iap.purchasing.Purchase;
import com.evtetec.glendale.launchpadframework.iap.purchasing.PurchaseHandler_goo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class to deal with in-app purchases using the framework.
 * <p>
 * Handles in-app purchases and returns the values back through the DMOIAPDelegate protocol.
 */
public class DMOIAP implements MIGSClientPurchaseDelegateProtocol {

    // Constants for error codes
    public static final int kErrorCodeNoError               = 0;
    public static final int kErrorCodeInvalidParameters     = 1;
    public static final int kErrorCodeMIGSDirectoryNotFound = 2;
    public static final int kErrorCodeNoMACAddress          = 3;
    public static final int kErrorCodeNoDisneyMobileId      = 4;
    public static final int kErrorCodeMailComposerNotAvailable  = 5;
    public static final int kErrorCodeSendMailFailed        = 6;
    public static final int kErrorCodeNoCachedData          = 7;
    public static final int kErrorCodeInternalError         = 8;
    public static final int kErrorCodeConnectionError       = 9;
    public static final int kErrorCodeDiskError             = 10;
    public static final int kErrorCodeInvalidJSON           = 11;
    public static final int kErrorCodeInAppPurchaseNotAllowed    = 12;
    public static final int kErrorCodeInAppPurchaseCanceled     = 13;
    public static final int kErrorCodeInAppPurchaseFailed        = 14;
    public static final int kErrorCodeInAppPurchaseRestoreFailed     = 15;
    public static final int kErrorCodeConsumePurchaseFailed = 16;

    private enum IAPAvailabilityAction {
        PurchaseAppStoreProduct,
        RestoreAppStorePurchases
    }

    /**
     * Created by configure. Until then, pause, resume, product info, consume and activity results
     * do nothing, and purchase and restore return false.
     */
    protected IPurchaseHandler mSkuPurchaseHandler;

    private DMOIAPDelegateProtocol  mDelegate;
    protected Activity                          mActivity;

    // wait until in-app purchases are confirmed to be available
    private boolean mPurchasesEnabled;

    /**
     * Flag to indicate if the framework has been configured or not.
     * <p>
     * Until this is set to true, no function or parameter will work as expected
     */
    private boolean mIsConfigured;

    /**
     * Holds the last error code that happened within the framework;
     */
    private int mErrorCode;


    /* CONSTRUCTOR / DESTRUCTOR */

    /**
     * Constructor.
     *
     * @param activity The owning activity.
     */
    public DMOIAP(Activity activity) {
        Log.i("[DMOIAP 1.1.0]", "Initializing version 1.1.0 (2015-17-15)");

        mIsConfigured = false;
        mErrorCode = kErrorCodeNoError;

        if (activity != null) {
            mActivity = activity;
            // The activity must implement DMOIAPDelegateProtocol, or this cast throws
            // ClassCastException. All results and BI logs go to this delegate.
            mDelegate = (DMOIAPDelegateProtocol) activity;
        } else {
            Log.e("[DMOIAP 1.1.0]", "Constructor error: missing 'activity' parameter");
            // With no activity, both the delegate and the activity stay null.
            mErrorCode = kErrorCodeInvalidParameters;
        }
    }

    /* PUBLIC FUNCTIONS */

    /**
     * Configures the IAP Framework to use for purchases, etc.
     * <p>
     * Note: This function must be called before anything within the framework will work properly
     *
     * @param iapKey In-App Purchase Key.
     */
    public void configure(String iapKey) {
        Log.d("[DMOIAP 1.1.0]", "Configuring DMOIAP");

        // getIsConfigured reports whether configure was called. Purchases are gated separately by
        // the availability that the handler reports once its set-up finishes.
        mIsConfigured = true;
        mSkuPurchaseHandler = new PurchaseHandler_goo(mActivity, iapKey, this);
    }

    /**
     * Need to call pause() on SuspendAppPause of each Activity calling in.
     */
    public void pause() {
        if (mSkuPurchaseHandler != null)
            mSkuPurchaseHandler.GPH_Suspend_appPause();
    }

    /**
     * Need to call resume() whenever a SuspendApp event happens in active Activity.
     */
    public void resume() {
        if (mSkuPurchaseHandler != null)
            mSkuPurchaseHandler.GPH_Activate_appResume();
    }

    /**
     * Gets product info for given sku/product list.
     *
     * @param productIds   Comma delimited list of product ids on sku. ex. "1000,1001,1002,1003,1004".
     */
    public void getInfoForProducts(String productIds) {
        Log.d("[DMOIAP 1.1.0]", "getInfoForProducts");

        if (productIds == null || mSkuPurchaseHandler == null)
            return;

        String[] array = productIds.split(",");

        if (array != null) {
            // split does not trim, so "1000, 1001" asks for "1000" and " 1001". Duplicate ids
            // collapse in the set, and an empty string becomes a single empty id.
            HashSet<String> skuHashSet = new HashSet<>(Arrays.asList(array));
            mSkuPurchaseHandler.GPH_RequestIAPProductInfo(skuHashSet);
        }
    }

    /**
     * Purchase product.
     *
     * @param appStoreProductId   Id used to identify product in app store.
     * @param isConsumeable   True for products that need consuming by calling.
     *
     */
    public boolean purchaseProduct(String appStoreProductId, boolean isConsumeable) {
        Log.d("[DMOIAP 1.1.0]", "purchaseProduct '" + appStoreProductId + "' isConsumable=" + isConsumeable);

        boolean result = false;

        if(mPurchasesEnabled) {
            if(mSkuPurchaseHandler != null) {
                // True only means the request went to the handler. The outcome arrives later
                // through notifyPurchaseSuccess, notifyPurchaseFailed or notifyPurchaseCanceled.
                result = true;

                sendBILog("purchase_product_start", appStoreProductId);

                mSkuPurchaseHandler.GPH_RequestPurchase(appStoreProductId, isConsumeable);
            } else {
                Log.e("[DMOIAP 1.1.0]", "purchaseProduct error: IAP hasn't been initialized");
            }
        } else {
            Log.e("[DMOIAP 1.1.0]", "purchaseProduct error: in-app purchases not allowed");
            // The error code changes only on this branch. A missing handler returns false and
            // leaves the previous code unchanged.
            mErrorCode = kErrorCodeInAppPurchaseNotAllowed;
        }

        return result;
    }

    /**
     * Restores all previously obtained in app purchases.
     */
    public boolean restorePurchases() {
        Log.d("[DMOIAP 1.1.0]", "restorePurchases");

        boolean result = false;

        if(mPurchasesEnabled) {
            if(mSkuPurchaseHandler != null) {
                result = true;

                mSkuPurchaseHandler.GPH_RequestPurchaseUpdate();
            } else {
                Log.e("[DMOIAP 1.1.0]", "restorePurchases error: IAP hasn't been initialized");
            }
        } else {
            Log.e("[DMOIAP 1.1.0]", "restorePurchases error: in-app purchases not allowed");
            mErrorCode = kErrorCodeInAppPurchaseNotAllowed;
        }

        return result;
    }

    /**
     * Consumes a purchased product
     *
     * @param productId   purchased productId.

     */
    public void consumePurchase(String productId) {
        Log.d("[DMOIAP 1.1.0]", "consumePurchase( "+productId+" )");

        if (mSkuPurchaseHandler != null)
            mSkuPurchaseHandler.GPH_ConsumePurchase(productId);
    }

    /**
     * Returns the last occurred error code.
     *
     * @return An error code constant from DMOIAP.*
     */
    public int getLastError() {
        // Only the constructor resets this to kErrorCodeNoError. It reports the most recent
        // failure, not the result of the last call.
        return mErrorCode;
    }

    /**
     * Function used for In App Purchasing
     * @param requestCode The request code
     * @param resultCode The result code
     * @param data Any data included with the result
     * @return Whether the purchase handler handled the result
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("[DMOIAP 1.1.0]", "onActivityResult");

        boolean result = false;

        if(mSkuPurchaseHandler != null) {
            // False means the handler did not claim this result, so the caller should process it
            // itself.
            result = mSkuPurchaseHandler.GPH_HandleActivityResult(requestCode,resultCode,data);
        }

        return result;
    }

    /**
     * Returns true if the framework has been configured properly.
     * <p>
     * If false, then the framework is not in a working state.
     *
     * @return True if the configure function was called and the framework can be used, false otherwise.
     */
    public boolean getIsConfigured() {
        return mIsConfigured;
    }

    private void sendBILog(String action, String data){
        String sendData = action + "|" + data;
        // The payload is pipe separated. For example, a purchase_product_done call with
        // "1000|Success" sends "purchase_product_done|1000|Success", which has three fields.
        mDelegate.sendBILog(sendData);
    }





    /* HANDLERS */

    private void _callOnRestorePurchasesCallback(ArrayList<Purchase> purchases, int errorCode) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("errorCode", errorCode);

            JSONArray objects = new JSONArray();
            ArrayList<String> productIds = new ArrayList<String>();
            // Every entry repeats the top-level errorCode. Restored entries always report
            // useSandbox false and price "0.00"; real prices come only from getInfoForProducts.
            for(int purchaseIndex = 0; purchaseIndex < purchases.size(); ++purchaseIndex)
            {
                Purchase current = purchases.get(purchaseIndex);

                productIds.add(current.getSku());

                JSONObject dataObject = new JSONObject();
                dataObject.put("errorCode", errorCode);
                dataObject.put("productId", current.getSku());

                dataObject.put("rawData", current.getOriginalJson());
                dataObject.put("transactionId", current.getOrderId());

                dataObject.put("signature", current.getSignature());
                dataObject.put("useSandbox", false);
                dataObject.put("price", "0.00");

                objects.put(dataObject);
            }
            jsonObject.put("productIds", new JSONArray(productIds));
            jsonObject.put("purchases", objects);
            mDelegate.onRestorePurchases(jsonObject.toString());
        } catch (Exception e) {
            Log.e("[DMOIAP 1.1.0]", "_callOnRestorePurchasesCallback failed: " + e);
        }
    }

    private void _callOnPurchaseProductCallback(String itemId, String transactionId, String receiptData, String receiptDataSignature, boolean useSandbox, int errorCode) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("errorCode", errorCode);
            jsonObject.put("productId", itemId);
            jsonObject.put("rawData", receiptData);

            jsonObject.put("transactionId", transactionId);

            jsonObject.put("signature", receiptDataSignature);
            jsonObject.put("useSandbox", useSandbox);
            jsonObject.put("price", "0.00");
            mDelegate.onPurchaseProduct(jsonObject.toString());
        } catch (Exception e) {
            Log.e("[DMOIAP 1.1.0]", "_callOnPurchaseProductCallback failed: " + e);
        }
    }

    private void _callOnGetInfoForProductsCallback(ArrayList<CatalogEntry> entries) {
        try {
            JSONObject jsonObject = new JSONObject();
            // Success is the only outcome reported here. A failed lookup goes to
            // notifyProductInfoFailed, which only logs and never calls the delegate.
            jsonObject.put("errorCode", kErrorCodeNoError);

            JSONArray products   = new JSONArray();
            for (CatalogEntry catalogEntry : entries) {

                JSONObject product = new JSONObject();

                product.put("appStoreId",           catalogEntry.sku);
                product.put("realCost",             catalogEntry.realPrice);
                product.put("formattedRealCost",    catalogEntry.price);
                product.put("name",                 catalogEntry.title);
                product.put("currencyCode",         catalogEntry.currencyCode);


                // A BI log goes out for each product while the list is being built. If a later put
                // throws, those logs have already gone out but the delegate receives nothing.
                sendBILog("request_product_info_found", catalogEntry.sku);
                products.put(product);

            }
            jsonObject.put("products", products);

            mDelegate.onGetInfoForProducts(jsonObject.toString());
        } catch (Exception e) {
            Log.e("[DMOIAP 1.1.0]", "_callOnGetInfoForProductsCallback failed: " + e);
        }
    }

    private void _callOnConsumePurchaseCallback(String itemId, String transactionId, String receiptData, String receiptDataSignature, boolean useSandbox, int errorCode) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("errorCode", errorCode);
            jsonObject.put("productId", itemId);
            jsonObject.put("rawData", receiptData);

            jsonObject.put("transactionId", transactionId);

            jsonObject.put("signature", receiptDataSignature);
            jsonObject.put("useSandbox", useSandbox);
            jsonObject.put("price", "0.00");
            mDelegate.onConsumePurchase(jsonObject.toString());
        } catch (Exception e) {
            Log.e("[DMOIAP 1.1.0]", "_callOnConsumePurchaseCallback failed: " + e);
        }
    }



    /* MIGSCLIENTPURCHASEDELEGATEPROTOCOL INHERITED CALLBACKS */

    @Override
    public void notifyRestorePurchasesSuccess(ArrayList<Purchase> lRestoredPurchases,boolean lSomePurchasesFailed) {
        int lErrorCode = kErrorCodeNoError;
        // A partial failure still delivers the purchases that were restored, with code 15 on each
        // entry. The BI log says "Success" either way.
        if(lSomePurchasesFailed){
            lErrorCode = kErrorCodeInAppPurchaseRestoreFailed;
        }

        sendBILog("restore_product_done", "Success");
        _callOnRestorePurchasesCallback(lRestoredPurchases, lErrorCode);
    }

    @Override
    public void notifyPurchaseSuccess (String aItemID,String aTransactionID,String aReceipt,String aSignature,boolean aDevelopmentPurchase) {
        Log.d("[DMOIAP 1.1.0]", "notifyPurchaseSuccess itemID: " + aItemID);

        sendBILog("purchase_product_done", aItemID +"|Success");
        _callOnPurchaseProductCallback(aItemID, aTransactionID, aReceipt, aSignature, aDevelopmentPurchase, kErrorCodeNoError);
    }

    @Override
    public void notifyPurchaseFailed(String aItemID) {
        Log.d("[DMOIAP 1.1.0]", "notifyPurchaseFailed itemID: " + aItemID);

        sendBILog("purchase_product_done", aItemID +"|Failed");
        // Failed and canceled purchases use the same delegate callback as successes. Callers must
        // tell them apart by errorCode, because the transaction, receipt and signature fields are
        // empty strings.
        _callOnPurchaseProductCallback(aItemID, "", "", "", false, kErrorCodeInAppPurchaseFailed);
    }

    @Override
    public void notifyPurchaseCanceled(String aItemID) {
        Log.d("[DMOIAP 1.1.0]", "notifyPurchaseCanceled itemID: " + aItemID);

        sendBILog("purchase_product_done", aItemID +"|Canceled");
        _callOnPurchaseProductCallback(aItemID, "", "", "", false, kErrorCodeInAppPurchaseCanceled);
    }

    @Override
    public void notifyIAPAvailability(boolean aIsIAPAvailable) {
        Log.d("[DMOIAP 1.1.0]", "notifyIAPAvailability isAvailable: " + aIsIAPAvailable);

        // Purchases and restores are refused until this has reported true at least once. Each
        // later report replaces the flag, so availability can also be withdrawn.
        mPurchasesEnabled = aIsIAPAvailable;
    }

    @Override
    public void notifyProductInfo(ArrayList<CatalogEntry> aProductInfoEntries) {
        Log.d("[DMOIAP 1.1.0]", "notifyProductInfo");
        _callOnGetInfoForProductsCallback(aProductInfoEntries);
    }

    @Override
    public void notifyProductInfoFailed(){
        sendBILog("request_product_info_notfound", "Id Unknown");
        Log.d("[DMOIAP 1.1.0]", "notifyProductInfoFailed");
    }

    @Override
    public void notifyConsumePurchaseSuccess(String aItemName,String aTransactionID,String aSignedData, String aSignature,boolean aTestPurchase){
        Log.d("[DMOIAP 1.1.0]", "notifyConsumePurchaseSuccess");
        _callOnConsumePurchaseCallback(aItemName, aTransactionID, aSignedData, aSignature, aTestPurchase, kErrorCodeNoError);
    }

    @Override
    public void notifyConsumePurchaseFailed(String aItemName) {
        Log.d("[DMOIAP 1.1.0]", "notifyConsumePurchaseFailed");
        // A failed consume reuses the consume success callback with empty receipt fields. Only
        // errorCode 16 marks it as a failure.
        _callOnConsumePurchaseCallback(aItemName, "", "", "", false, kErrorCodeConsumePurchaseFailed);
    }
}
