package com.evtetec.hammer;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.os.Vibrator;

import com.evtetec.glendale.launchpadframework.iap.DMOIAP;
import com.teldelio.hapticfeedback.HapticFeedback;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the game's scripts against the app, with Robolectric as the device, and prints what the
 * game receives. Not part of the test run: the README gives the command that starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample
{
	private Vibrator vibrator;
	private int printedMessages = 0;
	
	@Test
	public void playTheGameScripts()
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		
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
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		printGameMessages();
		
		DMOIAP iap = activity.getDMOIAP();
		iap.configure("no key: this device has no billing service");
		System.out.println("purchaseProduct(1000): " + iap.purchaseProduct("1000", true) + ", last error " + iap.getLastError());
		printGameMessages();
	}
	
	private void play(String haptic, Runnable call)
	{
		call.run();
		System.out.println(haptic + " plays " + Arrays.toString(shadowOf(vibrator).getPattern()));
	}
	
	private void printGameMessages()
	{
		shadowOf(Looper.getMainLooper()).idle();
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
		for (; printedMessages < logs.size(); ++printedMessages)
			System.out.println("game received " + logs.get(printedMessages).msg);
	}
}
