/*
 * Connects the app's purchase interface to an in-app billing helper. The GPH_ methods turn outside
 * requests into helper calls, and the listeners at the bottom turn the helper's asynchronous
 * results into delegate notifications. Construction starts an asynchronous setup, and mIsSupported
 * becomes true only when that setup succeeds, so purchase and restore requests made earlier are
 * refused with an availability notice. A purchase records mSku and sets mMakingPurchase; its
 * result comes back through GPH_HandleActivityResult into mPurchaseFinishedListener. The purchase
 * is then kept in mPendingPurchases until GPH_ConsumePurchase finds it, and restores fill
 * mRestoredPurchases, which is searched too.
 */
package com.evtetec.glendale.launchpadframework.iap.purchasing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.evtetec.glendale.launchpadframework.iap.CatalogEntry;
import com.evtetec.glendale.launchpadframework.iap.MIGSClientPurchaseDelegateProtocol;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/** Worker class implementing the Google in-app billing */
public class PurchaseHandler_goo implements IPurchaseHandler
{
    /** Request code sent to Android when launching the purchase flow. */
    static final int RC_REQUEST = 10002;

    /** Log for this class for debug puposes. */
    private final String kLogTag = "PurchaseHandler_Google";

    /** Reference to the activity that started us up. */
    private final Activity mActivity;

    /** Delegate that receives the IAP status, product info and purchase results. */
    private MIGSClientPurchaseDelegateProtocol mDelegate;

    /** Reference to the android Google IAB library. */
    private IabHelper mHelper = null;

    /** Indicates if IAP is supported or not. */
    private boolean mIsSupported = false;

    /** Holds purchases made in this session that have not been consumed yet. */
    private ArrayList<Purchase> mPendingPurchases;

    /** Holds purchase records returned by a restore (inventory query) operation. */
    private ArrayList<Purchase> mRestoredPurchases;

    /** Flag for a pending timeout notification; never set. */
    private boolean willSendNotification = false;

    /**
     * Boolean that tells us whether we're in the middle of a purchase or not.
     * Used to determine if we should reset/clean up the iap helper in pause and resume App functions.
     */
    private boolean mMakingPurchase = false;

    /** The store ID of the item currently being purchased. */
    private String mSku;

    /** Is the item currently being purchased a regularly sold item? */
    private boolean mIsConsumable = false;

    /** Base64-encoded public key passed in by the caller. */
    private String mPublicKey = null;

    /** Constructor. */
    public PurchaseHandler_goo(Activity activity, String base64RSA, MIGSClientPurchaseDelegateProtocol delegate)
    {
        mActivity = activity;
        mPublicKey = base64RSA;
        mDelegate = delegate;

        // initHelper runs last because it builds the helper from mActivity and mPublicKey, and its
        // setup callback reports through mDelegate, so all three must already be assigned.
        initHelper();
    }

    /** Wrapper for IABHelper, internal communication, etc that needs to be initialized before use. */
    private void initHelper()
    {
        // A new helper is made on every call, so after disabled() and then enabled() the disposed
        // one is replaced rather than reused.
        mHelper = new IabHelper(mActivity, mPublicKey);
        mHelper.enableDebugLogging(true);

        // Start setup. This is asynchronous and the specified listener will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            // Runs only once setup completes, after the constructor has returned, so callers learn
            // about availability through notifyIAPAvailability rather than from construction.
            @Override
            public void onIabSetupFinished(IabResult result) {

                // If setup is not successful, output the details of the problem.
                if (!result.isSuccess())
                {
                    Log.e(kLogTag, "Problem setting up in-app billing: " + result);
                    mIsSupported = false;
                    // With mIsSupported false, requestPurchase and requestRestore refuse to start
                    // and repeat this notification.
                    mDelegate.notifyIAPAvailability(mIsSupported);
                    return;
                }
                else {
                    // Setup succeeded; IAP is only usable if the helper has not been disposed in the meantime
                    // (e.g. because the app moved to the background).
                    if (mHelper != null)
                        mIsSupported = true;
                    else
                        mIsSupported = false;

                    // The delegate receives the same flag that GPH_GetAvailability later returns.
                    mDelegate.notifyIAPAvailability(mIsSupported);
                }
            }
        });

        // Also initiate the arrays used to hold purchase data.
        mPendingPurchases = new ArrayList<Purchase>();
    }

    /** Sets up this instance of the IAB Helper library again if it was disposed. */
    public void enabled()
    {
        // Rebuilds only when cleanup() has nulled the helper, so a resume without a disposing
        // pause does not start setup a second time.
        if(mHelper == null)
            initHelper();
    }

    /** Begins the disabling of this instance of the IAB Helper library. */
    public void disabled()
    {
        cleanup();
    }


    /** Teardown for this instance of the IAB Helper library. */
    private void cleanup() {
        if (mHelper != null) mHelper.dispose();
        // The null value is the disposal marker that the listeners and GPH_HandleActivityResult
        // test before they touch the helper or the delegate.
        mHelper = null;
    }

    /**
     * Checks the developer payload of a purchase. Currently every purchase is accepted.
     * @return True if the payload was verified.
     */
    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();

        return true;
    }

    /**
     * Calls the Helper to perform the purchase. OnIabPurchaseFinishedListener will catch the callback with resp.
     * @param itemID    The ID of the product the user wishes to purchase.
     * @param isConsumable  Whether or not the product is permanent, or can be purchased multiple times.
     */
    public void requestPurchase(String itemID, boolean isConsumable) {

        // The item ID that launched dialog is stored in member variable, so it can be used in our responses.
        mSku = itemID;

        // Can we make purchases?  If not, throw an error.
        if(mIsSupported == false)
        {
            // mSku has already been set to itemID at this point, even though no purchase flow
            // starts.
            mDelegate.notifyIAPAvailability(mIsSupported);
            Log.e(kLogTag, "IAP is not supported");
            return;
        }

        // The consumable flag is stored in mIsConsumable.
        // The sku (product) ID is stored in mSku for our responses.
        mIsConsumable = isConsumable;

        // mMakingPurchase is cleared by the pause app function, which then skips the clean up once.
        mMakingPurchase = true;

        // Purchases can include a section of security computer-readable info; we set it to an empty string for now.
        String payload = "";

        // The result returns through GPH_HandleActivityResult, which passes it to the helper only
        // for RC_REQUEST, and from there to mPurchaseFinishedListener.
        mHelper.launchPurchaseFlow(mActivity, mSku, RC_REQUEST, mPurchaseFinishedListener, payload);
    }

    /** Public interface for requesting restore of purchases. */
    public void requestRestore()
    {
        // Check to see if IAP is valid.
        if(mIsSupported == false)
        {
            // Same refusal as for purchases: no inventory query runs, and the caller only hears
            // availability false.
            mDelegate.notifyIAPAvailability(mIsSupported);
            Log.e(kLogTag, "IAP is not supported");
            return;
        }
        // Kick off the helper to process our restore request.
        mHelper.queryInventoryAsync(mGotInventoryListener);
    }

    /**
     * Fetches the info for a single item.
     * @param itemID    The storeItem whose info we wish to have details for.
     */
    private void requestItemInfo(String itemID)
    {
        // Check to see if IAP is valid.
        if(mIsSupported == false)
        {
            mDelegate.notifyProductInfoFailed();
            Log.e(kLogTag, "IAP is not supported");
            return;
        }
    }

    /** Endpoint for querying a set of itemIDs from google */
    private void requestItemInfo(Set<String> aset)
    {
        // bundle skus into an arrayList to pass to the query function of the play service
        final ArrayList<String> skuList = new ArrayList<String> ();
        // The set is copied into a list because the query bundle carries the item IDs as a string
        // ArrayList under ITEM_ID_LIST.
        skuList.addAll(aset);
        final Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

        // Run the call to querySkuDetails asynchronously.
        Thread queryThread = new Thread(new Runnable() {
            // The query runs on its own thread, so receiveItemInfo and the delegate calls it makes
            // happen off the caller's thread.
            @Override
            public void run() {
                Bundle skuDetails = null;
                try {
                    // If mHelper was nulled by a pause, this call throws a NullPointerException,
                    // which is caught below like any other error, and skuDetails stays null.
                    skuDetails =  mHelper.getSkuDetails(querySkus);
                } catch (Exception e) {
                    Log.e(kLogTag, "Couldn't getSkuDetails: " + e);
                }
                // Called on every path, so each set request ends in exactly one of
                // notifyProductInfo or notifyProductInfoFailed.
                receiveItemInfo(skuDetails);
            }
        });
        queryThread.start();
    }

    /**
     * Handles the response of querySkuDetails().
     * @param skuDetails    Callback response from android code.
     */
    public void receiveItemInfo(Bundle skuDetails) {
        // success becomes true only after a details list has reached the delegate; every other
        // path falls through to notifyProductInfoFailed. An OK response with an empty list still
        // succeeds and sends an empty pack.
        boolean success = false;
        if (skuDetails != null)
        {
            int response = skuDetails.getInt("RESPONSE_CODE");
            if (response == IabHelper.BILLING_RESPONSE_RESULT_OK) {
                ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");

                if (responseList != null) {
                    ArrayList<CatalogEntry> pack = new ArrayList<CatalogEntry>();

                    // Parse all the skuDetails data in JSON format into CatalogEntries
                    Iterator<String> iterator = responseList.iterator();
                    while (iterator.hasNext()) {
                        String productId = null;
                        String productTitle = null;
                        String productPriceString = null;
                        // If parsing fails partway, the fields read so far keep their values and
                        // the rest stay null or 0.0, and the entry is still added below.
                        Float productPriceValue = 0.0f;
                        String currencyCode = null;
                        try {
                            JSONObject object = new JSONObject(iterator.next());
                            productId = object.getString("productId");
                            productTitle = object.getString("title");
                            productPriceString = object.getString("price");
                            currencyCode = object.getString("price_currency_code");
                            String priceAmountMicroString = object.getString("price_amount_micros");
                            // Micros are millionths of the currency unit, so "1990000" gives
                            // 1990000 / 1000000 = 1.99.
                            productPriceValue = Float.parseFloat(priceAmountMicroString) / 1000000.0f;
                        } catch (Exception e) {
                            Log.e(kLogTag, "receiveItemInfo: Couldn't parse skuDetails JSON");
                        }

                        // One entry is added per list element, including those that failed to
                        // parse, so pack always has as many entries as the response list.
                        CatalogEntry product = new CatalogEntry(productId, productTitle, productPriceString, productPriceValue, currencyCode);
                        pack.add(product);
                    }
                    // Tell the delegate we've got our info.
                    mDelegate.notifyProductInfo(pack);
                    success = true;
                }
            } else {
                Log.e(kLogTag, "receiveItemInfo: response_code == " + response);
            }
        } else {
            Log.e(kLogTag, "receiveItemInfo: skuDetails == null");
        }

        if (!success) {
            // Tell the delegate the product info could not be fetched.
            mDelegate.notifyProductInfoFailed();
        }
    }

    /** Notifies the delegate that the purchase of the current item failed. */
    private Runnable timerNotify = new Runnable() {
        @Override
        public void run() {
            // Logs under its own tag instead of kLogTag.
            Log.e("WMP", "timerNotify notifyPurchaseFailed: " + mSku);
            // mSku is read when the runnable executes, so it reports whichever item was most
            // recently requested.
            mDelegate.notifyPurchaseFailed(mSku);
        }
    };

    /**
     * The GPH_ methods are the IPurchaseHandler entry points; each logs the call and then forwards
     * it to the internal method that does the work.
     */
    @Override
    public void GPH_RequestPurchase(String itemID, boolean isConsumable)
    {
        Log.d(kLogTag, "GPH_RequestPurchase itemID=" + itemID);
        requestPurchase(itemID, isConsumable);
    }

    @Override
    public void GPH_RequestPurchaseUpdate()
    {
        Log.d(kLogTag, "GPH_RequestPurchaseUpdate");
        requestRestore();
    }

    @Override
    public void GPH_RequestAvailability()
    {
        // Availability is pushed by the setup callback, so a request has nothing to start;
        // GPH_GetAvailability reads the current flag.
        Log.d(kLogTag, "GPH_RequestAvailability");
        // do nothing
    }

    @Override
    public boolean GPH_GetAvailability()
    {
        return mIsSupported;
    }

    @Override
    public void GPH_RequestIAPProductInfo(String itemID)
    {
        Log.d(kLogTag, "GPH_RequestIAPProductInfo itemID=" + itemID);
        requestItemInfo(itemID);
    }

    @Override
    public void GPH_RequestIAPProductInfo(Set<String> itemIDs)
    {
        Log.d(kLogTag, "GPH_RequestIAPProductInfo with set");
        // Only the set form starts the threaded query through requestItemInfo(Set).
        requestItemInfo(itemIDs);
    }

    @Override
    public void GPH_Activate_appResume()
    {
        Log.d(kLogTag, "GPH_Activate_appResume");
        // The helper is rebuilt only if a pause disposed it, and the new setup reports
        // availability to the delegate again.
        enabled();
    }

    @Override
    public void GPH_Suspend_appPause()
    {
        Log.d(kLogTag, "GPH_Suspend_appPause");
        // A pause caused by the purchase flow keeps the helper alive once; any other pause cleans up.
        if(mMakingPurchase == true)
            mMakingPurchase = false;
        else
        {
            // The purchase dialog pauses the activity, and the helper must survive that pause to
            // deliver the result; mMakingPurchase is set just before the launch so that only that
            // first pause is skipped. Any other pause disposes the helper until
            // GPH_Activate_appResume rebuilds it.
            disabled();
        }
    }

    // Standard Activity result: If we're sent a purchase response, hand it to the helper.
    // Otherwise, return false.
    @Override
    public boolean GPH_HandleActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d(kLogTag, "GPH_HandleActivityResult");

        // Pass on the activity result to the helper for handling
        // This callback is called by the Google SDK UI, so this must be handled here
        boolean handled = false;
        // Other request codes belong to other flows and return false, so the caller can route them
        // elsewhere.
        if (requestCode == RC_REQUEST)
        {
            // Check if IAB Helper library is defined for Google (i.e. not disabled by Activity Pause())
            if(mHelper != null)
                handled = mHelper.handleActivityResult(requestCode, resultCode, data);
        }
        // Also false when the helper was disposed; the result is then not passed to any helper.
        return handled;
    }


    /** Called externally when a particular consumable is to be consumed. (from the application interface) */
    public void GPH_ConsumePurchase(String itemID)
    {
        Log.d(kLogTag, "GPH_ConsumePurchase " + itemID);

        // Purchases from this session are searched before restored ones, and only the first SKU
        // match is taken, so a SKU found in both lists is consumed from the pending list.
        Purchase purchase = null;
        // Check to see if purchase hasn't been restored.
        if(mPendingPurchases != null)
        {
            // Loop through pending purchases to find an item that matches itemID
            Iterator<Purchase> iterator = mPendingPurchases.iterator();
            while (iterator.hasNext()) {
                Purchase p = iterator.next();
                if (p.getSku().equals(itemID)) {
                    purchase = p;
                    // Remove purchase from pending list
                    mPendingPurchases.remove(p);
                    // The break is needed because the list was just modified; going on with the
                    // same iterator would throw ConcurrentModificationException.
                    break;
                }
            }

            // Consume purchase if found
            if (purchase != null)
            {
                // The entry is removed before the consume result is known, so after a failed
                // consume this SKU can be found again only in a fresh restore.
                ConsumePurchaseAsync(purchase, itemID);
                return;
            }
        }

        // mRestoredPurchases stays null until the first inventory callback runs.
        if(mRestoredPurchases != null)
        {
            // Loop through restored purchases to find an item that matches itemID
            Iterator<Purchase> iterator = mRestoredPurchases.iterator();
            while (iterator.hasNext()) {
                Purchase p = iterator.next();
                if (p.getSku().equals(itemID)) {
                    purchase = p;
                    // Remove purchase from restored list
                    mRestoredPurchases.remove(p);
                    break;
                }
            }

            // Consume purchase if found
            if (purchase != null)
            {
                ConsumePurchaseAsync(purchase, itemID);
                return;
            }
        }

        // Reached when neither list holds the SKU; the delegate receives no notification in this
        // case.
        Log.d(kLogTag, "GPH_ConsumePurchase: no restored purchases");
        return;
    }

    /**
     * Callers pass only purchases they have found, and the outcome arrives at
     * mPurchaseConsumedListener.
     */
    private void ConsumePurchaseAsync(Purchase purchase, String itemID)
    {
        // Check to see if purchase was returned properly by iterator
        if(purchase != null)
        {
            // Consume purchase
            mHelper.consumeAsync(purchase, mPurchaseConsumedListener);
            return;
        }
        else
        {
            // Nothing matched itemID
            Log.e(kLogTag, "GPH_ConsumePurchase error: couldn't find " + itemID);
        }
    }

    // These are the listeners, and how we process information sent back by Google.
    // ------------------------------------------------------------------------------------------------------------------------

    // Listener that's called after we finish querying the inventory items owned.
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

            boolean error = false;
            ArrayList<String> successfulRestores = new ArrayList<String>();
            // The list is replaced before the disposal and failure checks, so earlier restored
            // purchases are dropped even when this query ends early.
            mRestoredPurchases = new ArrayList<Purchase>();

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null)
            {
                // Both early returns skip the delegate, so a restore that is abandoned or fails
                // produces no notification.
                return;
            }
            // Is it a failure?
            else if (result.isFailure()) {
                Log.e(kLogTag, "Failed to query inventory: " + result);
                return;
            }

            Log.d(kLogTag, "Queried inventory: " + result);
            // We have a response, let's process it and see what we have.
            // Get all the current skus that the user owns.
            ArrayList<String> ownedItems = (ArrayList<String>) inventory.getAllOwnedSkus();

            // Loop through all the owned items
            if(ownedItems != null)
            {
                for (int i = 0; i < ownedItems.size(); i++)
                {
                    String currentItem = ownedItems.get(i);
                    Purchase purchased = inventory.getPurchase(currentItem);
                    // A SKU counts as restored only when the inventory holds its purchase and the
                    // payload check passes.
                    boolean verifiedDev = (purchased != null && verifyDeveloperPayload(purchased));

                    if(verifiedDev)
                    {
                        Log.e(kLogTag, "Restore purchase succeeded for " + currentItem);
                        successfulRestores.add(currentItem);
                        // This is the same list object handed to the delegate below, and
                        // GPH_ConsumePurchase later removes entries from it.
                        mRestoredPurchases.add(purchased);
                    }
                    else
                    {
                        Log.e(kLogTag, "Restore purchase failed for " + currentItem);
                        // The loop keeps going, so one bad SKU does not block the others. For
                        // example, three owned SKUs with one missing purchase give a list of two
                        // and error set to true.
                        error = true;
                    }
                }
            }
            else
                Log.e(kLogTag, "Inventory is null");
            // send the updates to the delegate
            mDelegate.notifyRestorePurchasesSuccess(mRestoredPurchases, error);
        }
    };

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mPurchaseConsumedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(kLogTag, "onConsumeFinished result: " + result + " purchase: " + purchase);
            // Success passes the SKU, order id, original JSON and signature with false; failure
            // passes only the SKU, read from the purchase's mSku field.
            if (result.isSuccess()) {
                // Send our response to the delegate.
                mDelegate.notifyConsumePurchaseSuccess(purchase.mSku, purchase.getOrderId(), purchase.getOriginalJson(), purchase.getSignature(), false);
            } else {
                // Send our fail case to the delegate.
                mDelegate.notifyConsumePurchaseFailed(purchase.mSku);
            }
        }
    };

    /**
     * Pairs purchase i with result i, so result must have at least as many entries as purchase.
     */
    IabHelper.OnConsumeMultiFinishedListener mPurchaseConsumedMultiListener = new IabHelper.OnConsumeMultiFinishedListener() {
        public void onConsumeMultiFinished(List<Purchase> purchase, List<IabResult> result) {
            Log.d(kLogTag, "onConsumeMultiFinished");

            for (int i=0; i<purchase.size(); i++)
            {
                IabResult tempResult = result.get(i);
                Purchase tempPurchase = purchase.get(i);

                if (tempResult.isSuccess()) {
                    // Send our response to the delegate.
                    mDelegate.notifyConsumePurchaseSuccess(tempPurchase.mSku, tempPurchase.getOrderId(), tempPurchase.getOriginalJson(), tempPurchase.getSignature(), false);
                } else {
                    // Send our fail case to the delegate.
                    mDelegate.notifyConsumePurchaseFailed(tempPurchase.mSku);
                }
            }
        }
    };

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // The checks run in order: disposal, then failure, then the payload check, then the SKU
        // match. Every failure is reported under the requested mSku.
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

            // If the helper is null it has been disposed of in the interim
            // and we should just give up at this juncture.
            if (mHelper == null) return;
            else if (result.isFailure()) {
                // The delegate hears about the failure for the SKU that was requested, not for
                // anything read from the purchase.
                Log.e(kLogTag, "Error purchasing: " + result);
                mDelegate.notifyPurchaseFailed(mSku);
                return;
            }
            // A purchase is stored for later consumption only when its SKU equals mSku, the most
            // recent request; a mismatching purchase is reported as failed and never added to
            // mPendingPurchases.
            if (!verifyDeveloperPayload(purchase)) {
                Log.e(kLogTag, "Error purchasing. Authenticity verification failed.");
                mDelegate.notifyPurchaseFailed(mSku);
                return;
            } else if (purchase.getSku().equals(mSku)) {
                // Save the ticket info, for requests to consume later.
                mPendingPurchases.add(purchase);

                // Send our response to the delegate.
                mDelegate.notifyPurchaseSuccess(mSku, purchase.getOrderId(), purchase.getOriginalJson(), purchase.getSignature(), false);
            }
            else {
                // Item does not match the one requested.
                mDelegate.notifyPurchaseFailed(mSku);
            }
        }
    };

}
