/*
 * Each test registers a new PlayStoreBillingService with two products, builds MainActivity and
 * drives its DMOIAP. It reads the results as JSON from the messages the game received, and checks
 * the BI lines where they matter.
 */
package com.evtetec.hammer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.vending.billing.PlayStoreBillingService;
import com.evtetec.glendale.launchpadframework.iap.DMOIAP;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Jobs 2 to 7: the IAP framework through MainActivity, against the Play Store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest
{
	private PlayStoreBillingService store;
	private ActivityController<MainActivity> controller;
	private DMOIAP iap;
	
	@Before
	public void startWithTwoProductsListed() throws Exception
	{
		// A new store per test, so owned purchases and the paying setting never carry over between
		// tests.
		store = GameHost.installPlayStore(RuntimeEnvironment.getApplication());
		store.addProduct("1000", "Sack of gold", 990000, "USD");
		store.addProduct("1001", "Golden hammer", 1990000, "EUR");
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		iap = controller.get().getDMOIAP();
	}
	
	private void configure(String key)
	{
		iap.configure(key);
		// Runs whatever configure queued on the main thread before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	/** Buys through the purchase screen, which pauses the activity while it is open; returns what the game receives. */
	private JSONObject buy(String sku) throws Exception
	{
		// Counts earlier purchase messages so the wait below picks out this purchase's message.
		// For example, a second buy waits for message 2.
		int purchases = GameHost.received("OnPurchaseProduct").size();
		// purchaseProduct must return true, or there would be no screen to close.
		assertTrue(iap.purchaseProduct(sku, true));
		GameHost.closePurchaseScreen(controller, store);
		return new JSONObject(GameHost.awaitReceived("OnPurchaseProduct", purchases + 1));
	}
	
	@Test
	public void productInfoReachesTheGameForTheListedIds() throws Exception
	{
		configure(store.getPublicKey());
		// 9999 is not one of the store's products.
		iap.getInfoForProducts("1000,1001,9999");
		
		JSONObject info = new JSONObject(GameHost.awaitReceived("OnGetInfoForProducts", 1));
		assertEquals(0, info.getInt("errorCode"));
		JSONArray products = info.getJSONArray("products");
		// Only the two listed products come back; the unknown id adds no entry.
		assertEquals(2, products.length());
		for (int i = 0; i < products.length(); ++i)
		{
			JSONObject product = products.getJSONObject(i);
			// Each product's price is formatted with its own currency symbol.
			if (product.getString("appStoreId").equals("1000"))
				assertEquals("Sack of gold|0.99|$0.99|USD", product.getString("name") + "|" + product.getDouble("realCost")
						+ "|" + product.getString("formattedRealCost") + "|" + product.getString("currencyCode"));
			else
				assertEquals("Golden hammer|1.99|€1.99|EUR", product.getString("name") + "|" + product.getDouble("realCost")
						+ "|" + product.getString("formattedRealCost") + "|" + product.getString("currencyCode"));
		}
		assertTrue(GameHost.received("OnBILog").containsAll(Arrays.asList(
				"request_product_info_found|1000", "request_product_info_found|1001")));
	}
	
	@Test
	public void unpaidPurchaseReachesTheGameAsFailed() throws Exception
	{
		configure(store.getPublicKey());
		
		JSONObject purchase = buy("1000");
		// Without setPaying(true) the store does not take payment, and the game is told the
		// purchase failed.
		assertEquals(DMOIAP.kErrorCodeInAppPurchaseFailed, purchase.getInt("errorCode"));
		assertEquals("1000", purchase.getString("productId"));
		assertTrue(GameHost.received("OnBILog").contains("purchase_product_done|1000|Failed"));
	}
	
	@Test
	public void paidPurchaseIsRestoredAndConsumedOnce() throws Exception
	{
		configure(store.getPublicKey());
		// From here the store takes payment, so the purchase should succeed.
		store.setPaying(true);
		
		JSONObject purchase = buy("1000");
		assertEquals(0, purchase.getInt("errorCode"));
		// rawData carries the purchase JSON, which names the product.
		assertEquals("1000", new JSONObject(purchase.getString("rawData")).getString("productId"));
		
		assertTrue(iap.restorePurchases());
		JSONObject restored = new JSONObject(GameHost.awaitReceived("OnRestorePurchases", 1));
		assertEquals(0, restored.getInt("errorCode"));
		// The restore should list exactly the product just bought.
		assertEquals("[\"1000\"]", restored.getJSONArray("productIds").toString());
		// The restored purchase should carry the same signature the purchase reported.
		assertEquals(purchase.getString("signature"), restored.getJSONArray("purchases").getJSONObject(0).getString("signature"));
		
		iap.consumePurchase("1000");
		assertEquals(0, new JSONObject(GameHost.awaitReceived("OnConsumePurchase", 1)).getInt("errorCode"));
		// Consuming the same product again is expected to fail.
		iap.consumePurchase("1000");
		assertEquals(DMOIAP.kErrorCodeConsumePurchaseFailed,
				new JSONObject(GameHost.awaitReceived("OnConsumePurchase", 2)).getInt("errorCode"));
	}
	
	@Test
	public void paidPurchaseSignedForAnotherKeyIsRefused() throws Exception
	{
		// The key of a second, separate PlayStoreBillingService, not the key of the store that
		// handles the purchase.
		configure(new PlayStoreBillingService(RuntimeEnvironment.getApplication()).getPublicKey());
		store.setPaying(true);
		
		assertEquals(DMOIAP.kErrorCodeInAppPurchaseFailed, buy("1000").getInt("errorCode"));
	}
	
	@Test
	public void plainPauseReleasesBillingAndResumeSetsItUpAgain() throws Exception
	{
		configure(store.getPublicKey());
		
		// A plain pause, with no purchase screen open.
		controller.pause();
		iap.getInfoForProducts("1000");
		GameHost.awaitReceived("OnBILog", 1);
		// While paused, the request yields only the not-found BI line and no OnGetInfoForProducts
		// message.
		assertEquals(Arrays.asList("request_product_info_notfound|Id Unknown"), GameHost.received("OnBILog"));
		
		controller.resume();
		// Runs the main looper so billing setup can complete after resume.
		shadowOf(Looper.getMainLooper()).idle();
		iap.getInfoForProducts("1000");
		// Product info works again once the activity has resumed.
		assertEquals("1000", new JSONObject(GameHost.awaitReceived("OnGetInfoForProducts", 1))
				.getJSONArray("products").getJSONObject(0).getString("appStoreId"));
	}
}
