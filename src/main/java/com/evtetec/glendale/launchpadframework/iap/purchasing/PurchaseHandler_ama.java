/*
 * Adapts the Amazon in-app purchasing SDK to IPurchaseHandler and reports results through the
 * delegate. The constructor registers this object with PurchasingManager, and from then on the SDK
 * calls back onSdkAvailable, onItemDataResponse, onPurchaseResponse and onPurchaseUpdatesResponse.
 * Requests go out through the GPH_ methods, which call PurchasingManager directly. Two fields link
 * requests to callbacks: mSku holds the last requested sku, which the already-entitled, failed and
 * canceled paths report instead of a sku from the response, and mIsSandboxMode, set in
 * onSdkAvailable, is passed with every success.
 */
package com.evtetec.glendale.launchpadframework.iap.purchasing;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.amazon.inapp.purchasing.SubscriptionPeriod;
import com.evtetec.glendale.launchpadframework.iap.CatalogEntry;
import com.evtetec.glendale.launchpadframework.iap.MIGSClientPurchaseDelegateProtocol;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class PurchaseHandler_ama extends BasePurchasingObserver implements IPurchaseHandler
{
	private static final boolean DEBUG = true;
	private final String kLogTag = "PurchaseHandler_Amazon";
	
	private MIGSClientPurchaseDelegateProtocol mDelegate;
	private Activity mActivity;
	/**
	 * Kept across calls. requestPurchase overwrites it only for a non-null item id, so a null id
	 * buys the previous sku again.
	 */
	private String mSku = null;
	/**
	 * Stays false until onSdkAvailable runs, so a success reported before that callback says not
	 * sandbox.
	 */
	private boolean mIsSandboxMode = false;
	
    // Dialog identification.
    private static final int DIALOG_CANNOT_CONNECT_ID = 1;
    private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
	
	public final static String INITIALIZED = "Amazon_IAP_Initialized_1";
	
	public PurchaseHandler_ama(Activity activity, String key, MIGSClientPurchaseDelegateProtocol delegate)
	{
		// Registration must come before any PurchasingManager request, because the responses reach
		// only registered observers.
		super(activity);
		
		mActivity = activity;
		mDelegate = delegate;
		//initialize the amazon iap by adding this observer
		PurchasingManager.registerObserver(this);
		
		//request availability
		GPH_RequestAvailability();
	}
	
	private void setResult(String result)
	{
		Log.d(kLogTag, "Result: " + result);
	}
	
	/**
	 * Builds JSON by string concatenation; a null receipt yields "{}". Every item type other than
	 * ENTITLED is written as CONSUMABLE, and both dates are always null. Example: user "u",
	 * consumable sku "gem", token "t1" gives
	 * {"userId":"u","itemType":"CONSUMABLE","startDate":null,"endDate":null,"sku":"gem","purchaseToken":"t1"}.
	 */
	private String _getJSONFromReceipt(Receipt receipt, String userId)
	{
		String receiptJSON = "{";
		
		if(receipt != null)
		{
			receiptJSON += "\"userId\":\"" + userId + "\",";
			
			Item.ItemType type = receipt.getItemType();
			String typeString = "CONSUMABLE";
			if(type == Item.ItemType.ENTITLED)
			{
				typeString = "ENTITLED";
			}
			receiptJSON += "\"itemType\":\"" + typeString + "\",";
			receiptJSON += "\"startDate\":null,";
			receiptJSON += "\"endDate\":null,";
			receiptJSON += "\"sku\":\"" + receipt.getSku() + "\",";
			receiptJSON += "\"purchaseToken\":\"" + receipt.getPurchaseToken() + "\"";
		}
		
		receiptJSON += "}";
		
		return receiptJSON;
	}
	
    /**
     * Always reports availability as true; the flag only records sandbox mode for later success
     * notifications.
     */
    public void onSdkAvailable(final boolean isSandboxMode) {
    	mIsSandboxMode =  isSandboxMode;
    	mDelegate.notifyIAPAvailability(true);
    }

    public void onItemDataResponse(final ItemDataResponse itemDataResponse) {
    	
    	Log.d(kLogTag, " onItemDataResponse");
        // Both success statuses build the same catalog; unavailable skus are simply absent from
        // the item map.
        switch (itemDataResponse.getItemDataRequestStatus()) {
        case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
        case SUCCESSFUL:
        {
    		ArrayList<CatalogEntry> catalog = new ArrayList<CatalogEntry>();

			Map<String, Item> items = itemDataResponse.getItemData();
			Iterator< Entry<String, Item> > itr = items.entrySet().iterator();
			CatalogEntry tempEntry;
			Item tempItem;
			while(itr.hasNext())
			{
				Entry<String, Item> thisEntry = itr.next();
				tempItem = thisEntry.getValue();
				// Only sku, title and price string come from the SDK item; the other two
				// CatalogEntry arguments are always 0f and null.
				tempEntry = new CatalogEntry(tempItem.getSku(), tempItem.getTitle(), tempItem.getPrice(), 0f, null);
				
				catalog.add(tempEntry);
			}

			mDelegate.notifyProductInfo(catalog); 
			
            break;
        }
        case FAILED:
        {
        	mDelegate.notifyProductInfoFailed();
            break;
        }
        // Any other status ends without a delegate call, so the caller gets neither product info
        // nor a failure.
        default:
            break;
        }
    }

    public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {
    	Log.d(kLogTag, " onPurchaseResponse");
        
        final StringBuilder sb = new StringBuilder();
        sb.append("onPurchaseResponse: purchaseRequestStatus: " + purchaseResponse.getPurchaseRequestStatus());
        sb.append("\nreceipt: ");
        
        // Checked first. This path reports the stored mSku with null request data, because no
        // receipt is read here.
        if(purchaseResponse.getPurchaseRequestStatus() == PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED){
        	Log.d(kLogTag, " onPurchaseResponse: ALREADY_ENTITLED...call notifyPurchaseSuccess");
        	mDelegate.notifyPurchaseSuccess(mSku, null, null, null, mIsSandboxMode);
        	return;
        }
        	
        	final Receipt receipt = purchaseResponse.getReceipt();
        	
        	if(receipt != null)
        	{
        		Log.d(kLogTag, " onPurchaseResponse: non-null receipt");
        		final String item = "\n   [sku: \"" + receipt.getSku() + "\" itemType: " + receipt.getItemType() +
        				" token: \"" + receipt.getPurchaseToken() + "\"";
        		sb.append(item);
        		final SubscriptionPeriod period = receipt.getSubscriptionPeriod();
        		if (period != null) {
        			sb.append(", subscriptionPeriod: " + period.getStartDate() + " - " + period.getEndDate());
        		}
        		sb.append("]");
        	}
        	else
        	{
        		Log.d(kLogTag, " onPurchaseResponse: null receipt");
        	}
        	
        	sb.append("\nuserId: ").append(purchaseResponse.getUserId());
        	
        	if(receipt != null)
        	{
        		// Success needs both a receipt and SUCCESSFUL status; the delegate gets the
        		// receipt's own sku, the request id, the JSON from _getJSONFromReceipt and an
        		// empty string.
        		if(purchaseResponse.getPurchaseRequestStatus() ==  PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL)
        		{
        			Log.d(kLogTag, " onPurchaseResponse: SUCCESSFUL...call notifyPurchaseSuccess");
        			mDelegate.notifyPurchaseSuccess(receipt.getSku(), purchaseResponse.getRequestId(), _getJSONFromReceipt(receipt, purchaseResponse.getUserId()), "", 
        					mIsSandboxMode);
        			return;
        		}
        		Log.d(kLogTag, " onPurchaseResponse: purchase not successful");
        	}
        	
	            // Reached when there is no receipt or the status is not SUCCESSFUL. The order
	            // matters: a missing user id is a failure whatever the status, then FAILED or
	            // INVALID_SKU is a failure, and everything else is reported as canceled, for
	            // example SUCCESSFUL with a null receipt.
	            if (purchaseResponse.getUserId() == null)
	            {
	            	Log.d(kLogTag, " onPurchaseResponse: no userId...call notifyPurchaseFailed");
	            	mDelegate.notifyPurchaseFailed(mSku);
	            }
	            else if(purchaseResponse.getPurchaseRequestStatus() == PurchaseResponse.PurchaseRequestStatus.FAILED ||
	            		purchaseResponse.getPurchaseRequestStatus() == PurchaseResponse.PurchaseRequestStatus.INVALID_SKU)
	            {
	            	Log.d(kLogTag, " onPurchaseResponse: FAILED or INVALID_SKU...call notifyPurchaseFailed");
	            	mDelegate.notifyPurchaseFailed(mSku);
	            }
	            else
	            {
	            	Log.d(kLogTag, " onPurchaseResponse: call notifyPurchaseCanceled");
	            	mDelegate.notifyPurchaseCanceled(mSku);
	            }
    }

    // Called as the result of a call to initiatePurchaseUpdatesRequest
    public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse purchaseUpdatesResponse) {
        final StringBuilder sb = new StringBuilder();
        sb.append("onPurchaseUpdatesResponse: purchaseUpdatesRequestStatus: " + purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus());
        sb.append("\nreceipts: ");
        ArrayList<String> restoredProductIds = new ArrayList<String>();
        
        for(final Receipt receipt : purchaseUpdatesResponse.getReceipts())
        {
        	final String item = "\n   [sku: \"" + receipt.getSku() + "\" itemType: " + receipt.getItemType() +
        			" token: \"" + receipt.getPurchaseToken() + "\"";
        	sb.append(item);
            if (receipt.getSubscriptionPeriod() != null) {
                sb.append(", subscriptionPeriod: " +
                		receipt.getSubscriptionPeriod().getStartDate() + " - " +
                		receipt.getSubscriptionPeriod().getEndDate());
            }
            sb.append("]");
            if(purchaseUpdatesResponse.getUserId() != null && !sb.toString().equalsIgnoreCase("Failed")) {
            	restoredProductIds.add(receipt.getSku());
            }
        }
        
        // Revoked skus appear only in the logged summary; nothing is revoked through the delegate.
        final Set<String> revokedSkus = purchaseUpdatesResponse.getRevokedSkus();
        sb.append("\nrevokedSkus: " + revokedSkus.toString());
        sb.append("\nisMore: " + purchaseUpdatesResponse.isMore());
        sb.append("\noffset: " + purchaseUpdatesResponse.getOffset().toString());
        sb.append("\nuserId: " + purchaseUpdatesResponse.getUserId());
        setResult(sb.toString());
    }

    public void requestPurchase(String itemID) {
    	if(itemID != null)
    	{
    		mSku = itemID;
    	}
    	Log.d(kLogTag, "requestPurchase: buying sku: " + mSku);
    	// The result arrives later in onPurchaseResponse, which relies on mSku still holding this
    	// value.
    	PurchasingManager.initiatePurchaseRequest(mSku);
    }

    public void requestPurchaseUpdate() {
    	Log.d(kLogTag, "requestPurchaseUpdate");
    	// Starting from the BEGINNING offset asks for the full purchase history rather than
    	// updates since a stored offset.
    	PurchasingManager.initiatePurchaseUpdatesRequest(Offset.fromString("BEGINNING"));
    }

	@Override
	public void GPH_RequestAvailability() {
		// Availability is reported through onSdkAvailable
	}

	@Override
	public boolean GPH_GetAvailability() {
		// Returns true even before onSdkAvailable has run.
		return true;
	}

	@Override
	public void GPH_Activate_appResume() {
		// Not needed for Amazon
	}
	
	@Override
	public void GPH_Suspend_appPause() {
		// Not needed for Amazon
	}
	
	@Override
	public boolean GPH_HandleActivityResult(int requestCode, int resultCode, Intent data) {
		// Not needed for Amazon
		return false;
	}
	
	@Override
	public void GPH_ConsumePurchase(String itemId) {
		// Not needed for Amazon
	}
	
	@Override
	public void GPH_RequestIAPProductInfo(String itemID) {
		// Only logs; no item data request is sent for a single id, so only the set overload leads
		// to onItemDataResponse.
		Log.d(kLogTag, "GPH_RequestIAPProductInfo - itemID: " + itemID);
	}
	
	@Override
	public void GPH_RequestIAPProductInfo(Set<String> itemIDs) {
		Log.d(kLogTag, "GPH_RequestIAPProductInfo with set");
		PurchasingManager.initiateItemDataRequest(itemIDs);
	}
	
	@Override
	public void GPH_RequestPurchase(String sku, boolean allowedConsumeOnServer) {
		requestPurchase(sku);
	}
	
	@Override
	public void GPH_RequestPurchaseUpdate() {
		requestPurchaseUpdate();
	}

}
