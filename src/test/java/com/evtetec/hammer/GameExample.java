/*
 * Runs MainActivity under Robolectric with a PlayStoreBillingService registered as the billing
 * service, listing two products. It plays each HapticFeedback effect and prints the pattern the
 * vibrator recorded, then accepts a quit dialog. It then runs configure, product info, a purchase
 * and a restore, printing after each step the game messages that arrived since the last print.
 */
package com.evtetec.hammer;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.os.Vibrator;

import com.android.vending.billing.PlayStoreBillingService;
import com.evtetec.glendale.launchpadframework.iap.DMOIAP;
import com.teldelio.hapticfeedback.HapticFeedback;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the game's scripts against the app, with Robolectric as the device, and prints what the
 * game receives. Not part of the test run: the README gives the command that starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample
{
	/**
	 * Read by play after each effect, to print what that effect made the vibrator do.
	 */
	private Vibrator vibrator;
	/**
	 * A cursor into the Unity log entries, so each message is printed once.
	 */
	private int printedMessages = 0;
	
	@Test
	public void playTheGameScripts() throws Exception
	{
		// Registered before the activity is built, so the billing service can be found whenever
		// the app binds.
		PlayStoreBillingService store = GameHost.installPlayStore(RuntimeEnvironment.getApplication());
		// InAppPurchaseTest expects these prices to reach the game as 0.99 "$0.99" and 1.99
		// "€1.99".
		store.addProduct("1000", "Sack of gold", 990000, "USD");
		store.addProduct("1001", "Golden hammer", 1990000, "EUR");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		
		HapticFeedback haptics = HapticFeedback.instance(activity);
		vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		System.out.println("haptics available: " + haptics.isAvailable());
		play("impactLight", haptics::impactLight);
		play("impactMedium", haptics::impactMedium);
		play("impactHeavy", haptics::impactHeavy);
		play("success", haptics::success);
		play("warning", haptics::warning);
		play("error", haptics::error);
		play("selectionChanged", haptics::selectionChanged);
		
		activity.runOnUiThread(new AlertDialogRunner(activity, "Quit?", "Progress is saved.", "Yes", "No"));
		// Clicks the positive button of the latest dialog, the one the runnable just showed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		printGameMessages();
		
		// The game's store scripts, with the Play Store stand-in as the device's billing service
		DMOIAP iap = activity.getDMOIAP();
		// The store's own key, so its signatures verify.
		iap.configure(store.getPublicKey());
		printGameMessages();
		iap.getInfoForProducts("1000,1001");
		// Product info arrives later; this runs the main thread for up to ten seconds until the
		// first message comes.
		GameHost.awaitReceived("OnGetInfoForProducts", 1);
		printGameMessages();
		
		System.out.println("purchaseProduct(1000): " + iap.purchaseProduct("1000", true));
		// The store was never given setPaying(true); InAppPurchaseTest expects such a purchase to
		// reach the game as failed.
		GameHost.closePurchaseScreen(controller, store);
		printGameMessages();
		
		System.out.println("restorePurchases(): " + iap.restorePurchases());
		GameHost.awaitReceived("OnRestorePurchases", 1);
		printGameMessages();
	}
	
	private void play(String haptic, Runnable call)
	{
		call.run();
		// getPattern gives the last pattern the vibrator was asked to play, so each line shows
		// only this effect.
		System.out.println(haptic + " plays " + Arrays.toString(shadowOf(vibrator).getPattern()));
	}
	
	private void printGameMessages()
	{
		// Runs the queued main-thread work first, so posted results are sent before the log is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
		// Example: with 3 messages printed and 5 logged, this prints entries 3 and 4 and leaves
		// the cursor at 5.
		for (; printedMessages < logs.size(); ++printedMessages)
			System.out.println("game received " + logs.get(printedMessages).msg);
	}
}
