/*
 * Robolectric tests of MainActivity and what it hosts. They check the vibration pattern each
 * HapticFeedback call leaves on the shadow vibrator, and the alert runner's title, message,
 * buttons and the answers it reports as OnNativeAlertDismissed. They also check that DMOIAP
 * refuses purchases when no billing service is bound. Each test gets a fresh activity from
 * startActivity, and no test relies on another having run first.
 */
package com.evtetec.hammer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;

import com.evtetec.glendale.launchpadframework.iap.DMOIAP;
import com.teldelio.hapticfeedback.HapticFeedback;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	private MainActivity activity;
	
	@Before
	public void startActivity()
	{
		// setup() runs create, start, postCreate, resume and visible in turn, so each test starts
		// with an activity that is ready as if on screen.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}
	
	@Test
	public void eachHapticPlaysItsPatternOnTheVibrator()
	{
		HapticFeedback haptics = HapticFeedback.instance(activity);
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(haptics.isAvailable());
		
		haptics.impactLight();
		// getPattern() holds only the pattern of the most recent vibrate call, so each assertion
		// checks the haptic call just before it.
		assertArrayEquals(new long[] {1, 5, 1, 5, 1, 5, 1, 5}, shadowOf(vibrator).getPattern());
		haptics.impactMedium();
		assertArrayEquals(new long[] {1, 13, 1}, shadowOf(vibrator).getPattern());
		haptics.impactHeavy();
		assertArrayEquals(new long[] {0, 25}, shadowOf(vibrator).getPattern());
		haptics.success();
		// Patterns alternate off and on, starting with off. Success is the light pattern, then 80
		// ms off and 0 on, then the medium pattern.
		assertArrayEquals(new long[] {1, 5, 1, 5, 1, 5, 1, 5, 80, 0, 1, 13, 1}, shadowOf(vibrator).getPattern());
		haptics.warning();
		assertArrayEquals(new long[] {1, 13, 80, 0, 1, 5, 1, 5, 1, 5, 1, 5}, shadowOf(vibrator).getPattern());
		haptics.error();
		assertArrayEquals(new long[] {1, 13, 60, 0, 1, 13, 60, 0, 20, 1, 60, 0, 1, 10, 1, 10, 1, 10, 1, 10, 1},
				shadowOf(vibrator).getPattern());
		haptics.selectionChanged();
		// selectionChanged is expected to give 25 entries of 1 ms each, alternating off and on.
		long[] selection = new long[25];
		Arrays.fill(selection, 1);
		assertArrayEquals(selection, shadowOf(vibrator).getPattern());
	}
	
	@Test
	public void alertShowsItsTextAndSendsTheAnswerToTheGame()
	{
		// getIdentifier returns 0 when no such resource exists, so this requires the app to define
		// a DialogTheme style.
		assertNotEquals(0, activity.getResources().getIdentifier("DialogTheme", "style", activity.getPackageName()));
		
		// The test runs on the main thread, where runOnUiThread runs the runner at once, so the
		// dialog exists by the next line.
		activity.runOnUiThread(new AlertDialogRunner(activity, "Quit?", "Progress is saved.", "Yes", "No"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Quit?", shadowOf(dialog).getTitle());
		assertEquals("Progress is saved.", shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		
		activity.runOnUiThread(new AlertDialogRunner(activity, "Quit?", "Progress is saved.", "Yes", "No"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Dialog buttons deliver their click listeners through the main looper, so both queued
		// clicks are handled only once it is idled.
		shadowOf(Looper.getMainLooper()).idle();
		// The positive button is expected to report "confirm" and the negative one "cancel", in
		// the order they were clicked.
		assertEquals(Arrays.asList("confirm", "cancel"), GameHost.received("OnNativeAlertDismissed"));
		
		// With an empty second label, the dialog should offer only the positive button.
		activity.runOnUiThread(new AlertDialogRunner(activity, "Saved", "Progress is saved.", "OK", ""));
		assertEquals(View.GONE, ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
	}
	
	@Test
	public void withNoBillingServicePurchasesAreNotAllowed()
	{
		DMOIAP iap = activity.getDMOIAP();
		// With no billing service to reach, configuring is still expected to succeed, whatever the
		// key.
		iap.configure("no key needed");
		
		assertTrue(iap.getIsConfigured());
		// Robolectric clears the log between tests, so get(0) is the first message this test's
		// setup logged under that tag.
		assertTrue(ShadowLog.getLogsForTag("PurchaseHandler_Google").get(0).msg.contains("Billing service unavailable"));
		assertFalse(iap.purchaseProduct("1000", true));
		// A refused purchase is reported through getLastError rather than by an exception.
		assertEquals(DMOIAP.kErrorCodeInAppPurchaseNotAllowed, iap.getLastError());
		assertFalse(iap.restorePurchases());
	}
}
