/*
 * Talks to the Play Store in-app billing service through its binder interface, for in-app products
 * only. startSetup binds to the service and, once connected, asks whether billing is supported;
 * every later call uses the bound mService directly, so setup must have reported success first. A
 * purchase runs through launchPurchaseFlow, which opens the store's screen and remembers its
 * request code and listener, and then through handleActivityResult, which checks the returned
 * signature before building a Purchase. queryInventoryAsync and consumeAsync each make their
 * blocking remote calls on a new thread and post their listener calls to the main thread.
 */
package com.evtetec.glendale.launchpadframework.iap.purchasing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Client of the Play Store's in-app billing service, version 3, for in-app products.
 * <p>
 * It binds to the service, checks each purchase's signature against the app's public key, and
 * runs the ...Async calls on a worker thread, reporting to their listeners on the main thread.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * startSetup also reports this code itself when the device offers no billing service to bind.
     */
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // The helper's own error codes
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    // Keys of the service's bundles and of the purchase screen's result
    static final String RESPONSE_CODE = "RESPONSE_CODE";
    static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Every call to the service passes this version, together with the app's package name and
     * ITEM_TYPE_INAPP.
     */
    static final int API_VERSION = 3;

    private static final String TAG = "IabHelper";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * The worker threads of queryInventoryAsync and consumeAsync post their listener calls through
     * this, so those listeners always run on the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;

    private ServiceConnection mServiceConn;
    /**
     * Written by the connection callbacks and by dispose, and read from worker threads; volatile
     * so those threads see the latest value.
     */
    private volatile IInAppBillingService mService;

    // The purchase screen that is open, if any
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * @param ctx The app's context.
     * @param base64PublicKey The app's public key from the store's console: an X.509 RSA key in
     *                        base64. Every purchase's signature is checked against it.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        // Keeps the application context rather than the one passed in, so the helper holds no
        // reference to a shorter-lived context such as an activity.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * Binds to the billing service. The listener hears whether in-app billing can be used; it is
     * told at once when the device has no billing service.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                logDebug("Billing service connected.");
                mService = IInAppBillingService.Stub.asInterface(service);
                IabResult result;
                try {
                    // The service's answer becomes the result code as it is, so any non-zero
                    // answer makes the setup result a failure.
                    int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Setup successful." : "In-app billing v3 is not supported.");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
                }
                // Android delivers ServiceConnection callbacks on the main thread, so the listener
                // runs there.
                listener.onIabSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                // Calls made after this and before a reconnect find no service.
                mService = null;
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Limiting the intent to the store's package means only that package's billing service can
        // answer the bind.
        serviceIntent.setPackage("com.android.vending");
        // Two ways to fail: no service resolves for the intent, or bindService refuses. Either way
        // the listener hears BILLING_UNAVAILABLE at once, inside startSetup.
        if (mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()
                || !mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            // Cleared so that dispose does not try to unbind a connection that never bound.
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /** Unbinds from the billing service. Results that arrive afterwards still reach their listeners. */
    public void dispose() {
        logDebug("Disposing.");
        // Unbinds only a connection that startSetup actually bound.
        if (mServiceConn != null)
            mContext.unbindService(mServiceConn);
        mServiceConn = null;
        mService = null;
    }

    /**
     * Opens the store's purchase screen for an in-app product. Its result comes back to the
     * activity's onActivityResult, which must hand it to handleActivityResult; the listener hears
     * it from there, or at once when the screen can't be opened.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        IabResult result;
        try {
            logDebug("Constructing buy intent for " + sku);
            // The extraData string is sent as the developer payload, which Purchase later reads
            // back as getDeveloperPayload.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
                // Stored only once the service has answered OK and just before the screen opens,
                // so handleActivityResult can match this screen's result.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                // The screen's answer arrives in the activity's onActivityResult under this
                // request code.
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            result = new IabResult(response, "Unable to buy " + sku + ".");
        } catch (IntentSender.SendIntentException e) {
            // Clearing the listener makes handleActivityResult refuse a stray result with this
            // request code, because it also checks for a pending listener.
            mPurchaseListener = null;
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send the purchase intent.");
        } catch (RemoteException e) {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while starting the purchase flow.");
        }
        // Every path that did not open the screen reports here, inside this call, with a null
        // purchase.
        listener.onIabPurchaseFinished(result, null);
    }

    /**
     * Hands the purchase screen's result to the listener of launchPurchaseFlow.
     *
     * @return False when the result is not the purchase screen's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Refuses results under other request codes, and results that arrive when no screen is
        // pending. For example, a second result with the same code returns false, because the
        // first result cleared the listener.
        if (requestCode != mRequestCode || mPurchaseListener == null)
            return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before the listener runs, so each screen's result reaches a listener once.
        mPurchaseListener = null;

        IabResult result;
        Purchase purchase = null;
        // No data gives BAD_RESPONSE. Data without a RESPONSE_CODE extra counts as OK, so with
        // RESULT_OK it goes on to the signature check.
        int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        // Cancellation is tested first. A canceled screen with null data is reported as
        // USER_CANCELLED, not as BAD_RESPONSE.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "Purchase canceled.");
        } else if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(response, "Purchase failed.");
        } else {
            String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
            try {
                // The signature is checked before anything is parsed, so a Purchase is only ever
                // built from verified data. Its constructor throws JSONException when productId or
                // purchaseToken is missing.
                if (verifyPurchase(purchaseData, signature)) {
                    purchase = new Purchase(purchaseData, signature);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful.");
                } else {
                    result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
                }
            } catch (JSONException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse the purchase data.");
            }
        }
        logDebug("Purchase result: " + result);
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /** Asks the service for the details of the skus in the bundle's ITEM_ID_LIST. */
    public Bundle getSkuDetails(Bundle querySkus) throws RemoteException {
        // A blocking remote call made on the caller's thread. A RemoteException goes to the caller
        // rather than becoming an IabResult.
        return mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, querySkus);
    }

    /** Lists the owned purchases whose signature checks out. */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        // A new thread per call, because queryPurchases makes blocking remote calls for every
        // page.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The listener gets this inventory on failure too, partly filled. For example, if
                // the second page fails, the purchases of the first page are still in it.
                final Inventory inventory = new Inventory();
                IabResult result;
                try {
                    result = queryPurchases(inventory);
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while refreshing inventory.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse the owned purchases.");
                }
                final IabResult finalResult = result;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, inventory);
                    }
                });
            }
        }).start();
    }

    /**
     * Reads the owned purchases page by page. The first request sends a null token, and each later
     * request sends the token the previous page returned. The data and signature lists are paired
     * by index. A purchase whose signature fails is only logged and left out, and the query still
     * succeeds. A non-OK page stops the loop and returns that page's code.
     */
    private IabResult queryPurchases(Inventory inventory) throws RemoteException, JSONException {
        String continueToken = null;
        do {
            Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
            int response = owned.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK)
                return new IabResult(response, "Error querying owned items.");

            ArrayList<String> purchaseDataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            for (int i = 0; i < purchaseDataList.size(); ++i) {
                if (verifyPurchase(purchaseDataList.get(i), signatureList.get(i)))
                    inventory.addPurchase(new Purchase(purchaseDataList.get(i), signatureList.get(i)));
                else
                    Log.w(TAG, "Left out a purchase whose signature does not check out: " + purchaseDataList.get(i));
            }
            continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continueToken));
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    /** Consumes a purchase, so that its product can be bought again. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                try {
                    // The service identifies the purchase by its token; the sku only goes into the
                    // message.
                    int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                    result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK
                            ? "Consumed " : "Error consuming ") + purchase.getSku());
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while consuming " + purchase.getSku());
                }
                final IabResult finalResult = result;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The listener gets the purchase it asked about along with the result, so
                        // one listener can serve several consumes.
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }).start();
    }

    /** Whether the data was signed with the private key that belongs to the app's public key (SHA1withRSA). */
    private boolean verifyPurchase(String signedData, String signature) {
        // For example, a result intent that lacks the signature extra comes back as a verification
        // failure, not an exception.
        if (signedData == null || signature == null)
            return false;
        try {
            // The public key is decoded and parsed on every check. A malformed base64 string makes
            // Base64.decode throw IllegalArgumentException, which is caught below and read as a
            // failed check.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The signature covers the exact UTF-8 bytes of the JSON string, which is why Purchase
            // keeps that string unchanged.
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.e(TAG, "Signature verification failed: " + e);
            return false;
        }
    }

    /**
     * Writes only after enableDebugLogging(true); errors and warnings go to Log whatever the
     * setting.
     */
    private void logDebug(String msg) {
        if (mDebugLog)
            Log.d(TAG, msg);
    }
}
