/*
 * Hosts the Unity player and the single DMOIAP, which onCreate builds with the activity as its
 * delegate. Pause, resume and activity results are passed on to DMOIAP. Each delegate callback is
 * forwarded unchanged to the game object "Platform Manager" through UnitySendMessage, under a
 * method name starting with On. The game reaches DMOIAP through getDMOIAP.
 */
package com.evtetec.hammer;

import android.content.Intent;
import android.os.Bundle;

import com.evtetec.glendale.launchpadframework.iap.DMOIAP;
import com.evtetec.glendale.launchpadframework.iap.DMOIAPDelegateProtocol;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

/**
 * The activity that Unity launches. It owns the IAP framework and forwards each of its results to
 * the game.
 */
public class MainActivity extends UnityPlayerActivity implements DMOIAPDelegateProtocol
{
	// the Unity component which receives the IAP results
	private final String COMPONENT_OBJECT_NAME = "Platform Manager";
	
	/**
	 * Null until onCreate, so getDMOIAP returns null before then.
	 */
	private DMOIAP mIAP = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The activity passes itself, so DMOIAP's results come back through the delegate methods
		// below.
		mIAP = new DMOIAP(this);
	}
	
	/** The game calls the IAP framework through this. */
	public DMOIAP getDMOIAP()
	{
		return mIAP;
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		mIAP.pause();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		mIAP.resume();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// DMOIAP looks at each result first; only results it does not claim reach super.
		if (!mIAP.onActivityResult(requestCode, resultCode, data))
			super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onGetInfoForProducts(String json)
	{
		// The tests find these messages by this method name, such as "OnGetInfoForProducts".
		UnityPlayer.UnitySendMessage(COMPONENT_OBJECT_NAME, "OnGetInfoForProducts", json);
	}
	
	@Override
	public void onPurchaseProduct(String json)
	{
		UnityPlayer.UnitySendMessage(COMPONENT_OBJECT_NAME, "OnPurchaseProduct", json);
	}
	
	@Override
	public void onRestorePurchases(String json)
	{
		UnityPlayer.UnitySendMessage(COMPONENT_OBJECT_NAME, "OnRestorePurchases", json);
	}
	
	@Override
	public void onConsumePurchase(String json)
	{
		UnityPlayer.UnitySendMessage(COMPONENT_OBJECT_NAME, "OnConsumePurchase", json);
	}
	
	@Override
	public void sendBILog(String data)
	{
		// BI lines are pipe-separated, for example "purchase_product_done|1000|Failed" in the
		// tests.
		UnityPlayer.UnitySendMessage(COMPONENT_OBJECT_NAME, "OnBILog", data);
	}
}
