// Stand-in for the Play Store's in-app billing service, for the tests and the example: it sells the
// products that the host lists, keeps what was bought, and signs each purchase with an RSA key pair
// of its own, whose public key it hands out as the store's console would. It answers unpaid: its
// purchase screen ends canceled by the user unless a test has called setPaying(true).
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayStoreBillingService extends IInAppBillingService.Stub {
    static final int RESULT_OK = 0;
    static final int RESULT_USER_CANCELED = 1;
    static final int RESULT_BILLING_UNAVAILABLE = 3;
    static final int RESULT_ITEM_UNAVAILABLE = 4;
    static final int RESULT_ITEM_ALREADY_OWNED = 7;
    static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context mContext;
    private final KeyPair mKeys;
    /** The listed products' details, by sku. */
    private final Map<String, JSONObject> mProducts = new LinkedHashMap<String, JSONObject>();
    /** What was bought and not consumed, by purchase token: {sku, purchase data, signature}. */
    private final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();
    /** The purchase screen that is open: {package, sku, developer payload}. */
    private String[] mScreen;
    private boolean mPaying = false;
    private int mOrders = 0;

    public PlayStoreBillingService(Context context) throws GeneralSecurityException {
        mContext = context;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        mKeys = generator.generateKeyPair();
    }

    /** The app's public key: X.509, in base64. */
    public String getPublicKey() {
        return Base64.encodeToString(mKeys.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    /** Lists an in-app product at a price in millionths of the currency. */
    public synchronized void addProduct(String sku, String title, long priceMicros, String currencyCode) throws JSONException {
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
        format.setCurrency(Currency.getInstance(currencyCode));
        mProducts.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("title", title)
                .put("price", format.format(priceMicros / 1e6)).put("price_amount_micros", priceMicros)
                .put("price_currency_code", currencyCode));
    }

    /** Whether the purchase screen ends paid. Only a test sets this. */
    public synchronized void setPaying(boolean paying) {
        mPaying = paying;
    }

    /**
     * Closes the purchase screen that is open, as its user would, and returns what it hands back
     * to the activity: canceled by the user, or, when paying, the signed purchase, which is now owned.
     */
    public synchronized Instrumentation.ActivityResult finishPurchaseScreen() throws GeneralSecurityException, JSONException {
        String[] screen = mScreen;
        mScreen = null;
        Intent data = new Intent();
        if (!mPaying) {
            data.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, data);
        }
        String token = screen[1] + "." + ++mOrders;
        String purchaseData = new JSONObject().put("orderId", "GPA.0000-" + mOrders).put("packageName", screen[0])
                .put("productId", screen[1]).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", screen[2]).put("purchaseToken", token).toString();
        String signature = sign(purchaseData);
        mOwned.put(token, new String[] {screen[1], purchaseData, signature});
        data.putExtra("RESPONSE_CODE", RESULT_OK);
        data.putExtra("INAPP_PURCHASE_DATA", purchaseData);
        data.putExtra("INAPP_DATA_SIGNATURE", signature);
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
    }

    private String sign(String data) throws GeneralSecurityException {
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(mKeys.getPrivate());
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
    }

    @Override
    public synchronized int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only "inapp" answers RESULT_OK. The Play Store service also supports "subs", which this
        // stub answers with RESULT_BILLING_UNAVAILABLE.
        return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    /** The details of the listed skus among the bundle's ITEM_ID_LIST; others are left out. */
    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (mProducts.containsKey(sku))
                details.add(mProducts.get(sku).toString());
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    /** Opens the purchase screen for a listed product that is not owned. */
    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        if (!mProducts.containsKey(sku)) {
            result.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
        } else if (owns(sku)) {
            result.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
        } else {
            mScreen = new String[] {packageName, sku, developerPayload};
            Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        }
        return result;
    }

    private boolean owns(String sku) {
        for (String[] purchase : mOwned.values()) {
            if (purchase[0].equals(sku))
                return true;
        }
        return false;
    }

    /** Every owned purchase, with its signature, in one page. */
    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> purchaseData = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        // Purchases are not filtered by type, unlike the Play Store service, which lists "inapp"
        // and "subs" purchases separately.
        for (String[] purchase : mOwned.values()) {
            purchaseData.add(purchase[1]);
            signatures.add(purchase[2]);
        }
        Bundle result = new Bundle();
        // The bundle carries no INAPP_PURCHASE_ITEM_LIST and no INAPP_CONTINUATION_TOKEN, which
        // the Play Store service returns alongside these lists.
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchaseData);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return mOwned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }
}
