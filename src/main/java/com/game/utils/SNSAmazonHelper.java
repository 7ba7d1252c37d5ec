/*
 * Connects the game activity to Amazon in-app purchasing through one lazily created instance.
 * initSession creates and activates SNSAmazonIapManager and registers a purchasing listener bound
 * to it. onResume reactivates the manager and requests user data and purchase updates, and onPause
 * deactivates it. buyItem sends purchase requests.
 */
package com.game.utils;

import android.util.Log;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.RequestId;
import com.game.apphelperbase.SlotsCasinoBase;

/**
 * Amazon in-app purchasing helper. Registers the purchasing listener and
 * sends purchase requests.
 */
public class SNSAmazonHelper extends SNSPluginBase {
	private static SNSAmazonHelper helper = null;

	private SNSAmazonIapManager iapManager;

	String TAG ="SNSAmazonHelper";
	
	boolean isInitialized = false;
	private SlotsCasinoBase mContext = null;
	
	public static SNSAmazonHelper getHelper() {
		if (helper == null) {
			helper = new SNSAmazonHelper();
		}
		
		return helper;
	}
	
	public void initSession(SlotsCasinoBase activity) {
		// A non-null mContext marks finished setup, so a second call keeps the first activity and
		// listener.
		if (mContext != null) {
			return;
		}
		mContext = activity;
		
		iapManager = new SNSAmazonIapManager(mContext);
		iapManager.activate();

		final SNSAmazonPurchasingListener purchasingListener = new SNSAmazonPurchasingListener(
				iapManager);

		// Register the purchasing listener with the application context.
		Log.d("AppBaseActivity", "onCreate: registering PurchasingListener");
		PurchasingService.registerListener(mContext.getApplicationContext(),
				purchasingListener);

		Log.d("AppBaseActivity", "IS_SANDBOX_MODE:"
				+ PurchasingService.IS_SANDBOX_MODE);
		
		isInitialized = true;
	}

	public void onStart() {
		if( !isInitialized ) 
			return;
		
	}

	/**
	 * No init check here or in onPause. initSession must have run, or iapManager is null.
	 */
	public void onResume() {
		iapManager.activate();

		Log.d(TAG, "onResume: call getUserData");
		PurchasingService.getUserData();

		Log.d(TAG, "onResume: getPurchaseUpdates");
		// false asks only for updates since the previous call, not the full history.
		PurchasingService.getPurchaseUpdates(false);
	}
	
	public void onPause() {
		iapManager.deactivate();
	}

	// 当玩家购买道具触发处理函数
	public void buyItem(String itemId) {
		if (!isInitialized)
			return;

		// The SKU is the configured prefix, a dot and the item id, so prefix com.game and item
		// coins1 give com.game.coins1. The request id and SKU are then handed to the activity
		// together.
		String skuString = SNSConfigManager.getConfigManager().getIAPPrefix()
				+ "." + itemId;
		
		Log.i("Amazon", skuString);

		final RequestId reqId = PurchasingService.purchase(skuString);
		mContext.storeRequestId( reqId.toString() , skuString );
		
		Log.v("Amazon-IAP", String.format(
				"Sending Request for Sku: %s Request ID: %s", skuString, reqId));
		
	}
	
}
