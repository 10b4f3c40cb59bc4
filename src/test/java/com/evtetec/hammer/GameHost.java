/*
 * Static helpers shared by InAppPurchaseTest and GameExample. They read what the game received
 * from Robolectric's "Unity" log tag, wait for messages, close the purchase screen the way a
 * device would, and register a PlayStoreBillingService as the service the billing bind intent
 * reaches.
 */
package com.evtetec.hammer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import com.android.vending.billing.PlayStoreBillingService;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The game's side, for tests and the example: the messages that reach "Platform Manager", and the
 * Play Store stand-in as the device's billing service.
 */
final class GameHost
{
	/**
	 * Only static helpers; never instantiated.
	 */
	private GameHost() {}
	
	/** The messages that the game received through the given method, in order. */
	static List<String> received(String method)
	{
		// Example: "Platform Manager/OnBILog: purchase_product_done|1000|Failed" with method
		// "OnBILog" yields "purchase_product_done|1000|Failed".
		String prefix = "Platform Manager/" + method + ": ";
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
			if (item.msg.startsWith(prefix))
				messages.add(item.msg.substring(prefix.length()));
		return messages;
	}
	
	/** Runs the main thread until the game has received count messages through the method, and returns the last. */
	static String awaitReceived(String method, int count) throws InterruptedException
	{
		// Polls every 10 ms for up to ten seconds and runs the main looper each time, so results
		// posted from worker threads get sent.
		for (long deadline = System.currentTimeMillis() + 10000; System.currentTimeMillis() < deadline; Thread.sleep(10))
		{
			shadowOf(Looper.getMainLooper()).idle();
			List<String> messages = received(method);
			if (messages.size() >= count)
				return messages.get(count - 1);
		}
		// The failure lists what did arrive, so a wrong or missing message shows in the test
		// output.
		throw new AssertionError("the game did not receive " + method + " " + count + " times: " + received(method));
	}
	
	/** The user closes the purchase screen, which paused the activity while it was open. */
	static void closePurchaseScreen(ActivityController<MainActivity> controller, PlayStoreBillingService store) throws Exception
	{
		// The request code of the last startIntentSenderForResult, the one launchPurchaseFlow
		// opened the screen with, so handleActivityResult matches it.
		int screen = shadowOf(controller.get()).getLastIntentSenderRequest().requestCode;
		// The screen covers the activity, so the activity is paused while it is open.
		controller.pause();
		Instrumentation.ActivityResult result = store.finishPurchaseScreen();
		// Goes to MainActivity.onActivityResult, which hands the result to DMOIAP first.
		shadowOf(controller.get()).callOnActivityResult(screen, result.getResultCode(), result.getResultData());
		// Resumes after the result, in the order Android uses: onActivityResult comes before
		// onResume.
		controller.resume();
	}
	
	/** Makes the Play Store stand-in the billing service that the device offers. */
	static PlayStoreBillingService installPlayStore(Application application) throws Exception
	{
		PlayStoreBillingService store = new PlayStoreBillingService(application);
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		ResolveInfo service = new ResolveInfo();
		service.serviceInfo = new ServiceInfo();
		service.serviceInfo.packageName = "com.android.vending";
		service.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
		// Makes queryIntentServices in IabHelper.startSetup find a service for the bind intent.
		shadowOf(application.getPackageManager()).addResolveInfoForIntent(bind, service);
		// bindService with this intent now connects, passing the store as the service's binder.
		shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(service.serviceInfo.packageName, service.serviceInfo.name), store);
		return store;
	}
}
