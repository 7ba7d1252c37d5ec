/*
 * Coordinates the game's startup and lifecycle through one shared helper: a remote loading
 * sequence driven by a state value, reactions to activity lifecycle events, and several reward
 * flows. startGame sets the state to loading status and starts a status request. Each later call
 * to loadFinished moves the state forward and starts the next step, until the game scene is
 * started once and m_bStarted is set. Rewards from email links, install tasks and cross-promotion
 * tasks are checked on scene load and on return to the foreground, verified by MD5-based
 * signatures or server replies, and handed over by storing a gmPrize value and calling
 * showInGameNotice. Progress for these flows is kept in the config manager's stored defaults as
 * comma lists and JSON strings, so setActivity must run first to set mgr.
 */
package com.game.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.growmobile.GrowMobileSDK;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.List;

public class SNSServerHelper {

	/**
	 * Host activity from setActivity; used to look up and launch other packages, and passed to a
	 * plugin init when the app returns to the foreground.
	 */
	private Activity mainActivity = null;
	/**
	 * Config manager singleton, set in setActivity. Most methods dereference it without a null
	 * check, so they rely on setActivity having run first; loadFinished returns early instead.
	 */
	private SNSConfigManager mgr = null;
	/**
	 * Receives loadConfigFiles, loadSaveData and startGameScene when loading ends, and is passed
	 * to the items request.
	 */
	private SNSApplicationListener appDelegate = null;

	/**
	 * Created lazily by getHelper and reset to null by onDestroy.
	 */
	static SNSServerHelper gServerHelper;

	/**
	 * Set to true once by startGameScene; blocks a second scene start and gates the work done on a
	 * foreground return.
	 */
	boolean m_bStarted = false;
	//Status call back
	public static final int STATE_NONE = 0;
	/**
	 * Load states in the order loadFinished walks them at startup: LOAD_STATUS, LOAD_SAVE_DATA,
	 * LOAD_NOTICEIMAGE, then back to NONE. RELOAD_STATUS is set only on a foreground return.
	 */
	public static final int STATE_LOAD_STATUS = 1;
	public static final int STATE_LOAD_SAVE_DATA = 2;
	public static final int STATE_LOAD_ITEMS = 3;
	public static final int STATE_LOAD_LANGUAGE = 4;
	public static final int STATE_SYNC_TIME = 5;
	public static final int STATE_RELOAD_STATUS = 6;
	public static final int STATE_LOAD_NOTICEIMAGE = 7;
	
	/**
	 * Current load step; loadFinished reads it to choose which step runs next.
	 */
	private int m_iHelperState = STATE_NONE;	
	/**
	 * Value of getCurrentTime recorded when the app goes to the background; compared on return to
	 * decide whether server status is reloaded.
	 */
	private long sleepTime = 0;

	/**
	 * Returns the shared instance and creates it on first use. After onDestroy a new, empty
	 * instance is created, so the activity and delegate must be set again.
	 */
	public static SNSServerHelper getHelper()
	{
		if(gServerHelper == null)
		{
			gServerHelper = new SNSServerHelper();
		}
		return gServerHelper;
	}

	public void setAppDelegate( SNSApplicationListener iApp)
	{
		appDelegate = iApp;
	}

	/**
	 * Binds the activity and the config manager. The GrowMobile SDK is enabled only when both key
	 * and secret from system info are present and longer than 3 characters; for example, a
	 * 4-character key with a 2-character secret leaves it disabled.
	 */
	public void setActivity(Activity act)
	{
		mainActivity = act;
		mgr = SNSConfigManager.getConfigManager();
		mgr.setContext(act);
		String gmKey = mgr.getSystemInfoValue("kGrowMobileAppKey");
		String gmSecret = mgr.getSystemInfoValue("kGrowMobileAppSecret");
		if( (gmKey != null) && (gmKey.length() > 3) && (gmSecret != null)&& (gmSecret.length() > 3))
		{
			mgr.m_bIsGrowMobileEnabled = true;
			GrowMobileSDK.initialize(act, gmKey, gmSecret);
		}
	}

	public void onBackPressed()
	{
	}
	public void initSession( Activity act )
	{
		startGame();
	}
	/*
	* Start Game
	*/
	public void startGame()
	{
		// The state is set before the request starts, so the next loadFinished call runs the
		// LOAD_STATUS branch.
		m_iHelperState = STATE_LOAD_STATUS;
		SNSServerStatusRequest request = new SNSServerStatusRequest();
		request.start();//load remote info	
	}


	public boolean getIsGameStarted()
	{
		return m_bStarted;
	}
	
	/*
	 * Called when each remote load step finishes
	 */
	public void loadFinished()
	{
		// With no config manager no step can run, so the call is ignored; this is the case when
		// setActivity has not run.
		if(mgr == null)
		{
			return;
		}
		mgr.logErrorInfo("loadFinished:status=" + m_iHelperState);
		boolean bLoadStart = false;

		// First step done. The state moves to LOAD_SAVE_DATA before checkAWSData runs, because
		// when no forced remote load is pending checkAWSData calls loadFinished right away. That
		// nested call must see LOAD_SAVE_DATA to start the items request. With kForceLoadAWS set
		// and a logged-in bind-mail session, the nested call is not made here.
		if(m_iHelperState == STATE_LOAD_STATUS)
		{
			m_iHelperState = STATE_LOAD_SAVE_DATA;
			SNSBindMailHelper.getHelper().initSession();

			checkAWSData(false);
			
			int iGroup = mgr.getGameGroup();
			// For groups other than 3, the local save is compared with the configured one, and the
			// shown check only logs. Example: loadSave 0, saveID 5 and current save ID 7 give 7 >=
			// 5, so the no-remote-load message is written.
			if (iGroup != 3){
				
				int iLoadSave = mgr.getConfigInt("loadSave");
				int iSavedID = mgr.getConfigInt("saveID");
				int iSaveID = mgr.getSaveID();
				int iRecovered = mgr.getConfigInt("kIsRecoveredSaveFile");
				if (iLoadSave <= 0 && (iSaveID >= iSavedID || iRecovered != 0)){

					mgr.logErrorInfo("loadFinished:no need to load remote savedata");
				}
			}			
		}
		else if( m_iHelperState == STATE_LOAD_SAVE_DATA )
		{
			m_iHelperState = STATE_LOAD_NOTICEIMAGE;
			SNSLoadItemsRequest.getSNSLoadItemsRequest().start(appDelegate);
		}
		else if( m_iHelperState == STATE_LOAD_NOTICEIMAGE )
		{
			m_iHelperState = STATE_NONE;
			bLoadStart = true;
		}
		else if( m_iHelperState == STATE_RELOAD_STATUS )
		{
			m_iHelperState = STATE_NONE;
			checkForceUpdateOrBlock();
			SNSConfigManager.getConfigManager().showInGameNotice();
			
			SNSGoogleBillingHelper.getHelper().queryInventory();
			
			checkAWSData(true);
		}

		if( bLoadStart )
		{
			startGameScene();
		}
	}
	
	/**
	 * Runs at most once per helper instance. m_bStarted is set before the block check, so a block
	 * also stops later attempts.
	 */
	private void startGameScene()
	{
		if(m_bStarted)
		{
			return;
		}
		m_bStarted = true;
		SNSConfigManager.getConfigManager().logErrorInfo("startGameScene");
		// checkForceUpdateOrBlock returns false, so the delegate calls below run.
		if(checkForceUpdateOrBlock())
		{
			return;
		}

		// The delegate is called in this fixed order: config files, then save data, then the
		// scene.
		appDelegate.loadConfigFiles();
		appDelegate.loadSaveData();
		appDelegate.startGameScene();
	}

	/*
	* Start Game Scene
	* */
	public void onGameSceneLoaded(Activity act, Bundle savedInstanceState) {		
		// An error from setActivity is printed and ignored, which can leave mgr unset for the
		// calls below.
		try {
			setActivity(act);
		}catch (Exception e){
			e.printStackTrace();
		}

		// The platform values in this list share the offer-wall setup; value 0 also starts the
		// billing service first.
		if(SNSConfigManager.PLATFORM_CURRENT == 0 ||
			SNSConfigManager.PLATFORM_CURRENT == 14 ||
			SNSConfigManager.PLATFORM_CURRENT == 4 ||
			SNSConfigManager.PLATFORM_CURRENT == 7 ||
			SNSConfigManager.PLATFORM_CURRENT == 5 ||
			SNSConfigManager.PLATFORM_CURRENT == 8 ||
			SNSConfigManager.PLATFORM_CURRENT == 9 ||
			SNSConfigManager.PLATFORM_CURRENT == 11 ||
			SNSConfigManager.PLATFORM_CURRENT == 13) {
			
			if(SNSConfigManager.PLATFORM_CURRENT == 0) {
				//start iab
				try{
					SNSGoogleBillingHelper.getHelper().startGoogleBillingService(act);
				}
				catch (Exception e) {	
					e.printStackTrace();
				}
			}
			SNSConfigManager.callPluginMethod("AdHelperAppEngage", "getHelper", "init", act);
			// The delay Handler is created inside runOnUiThread so that it is bound to the main
			// looper; the offer wall is shown 5000 ms later.
			act.runOnUiThread(new Runnable() 
			{	
				@Override
				public void run() 
				{
					new Handler().postDelayed(new Runnable(){
	
						@Override
						public void run() 
						{
							SNSConfigManager.callPluginMethod("AdHelperAppEngage", "getHelper", "showOfferWall");
						}
					}, 5000);
				}
			});
		} 
		else if (SNSConfigManager.PLATFORM_CURRENT == 1) {
			SNSConfigManager.callPluginMethod("SNSAmazonAdsHelper", "getHelper", "init", act);
			SNSConfigManager.callPluginMethod("SNSAmazonGameCircleHelper", "getHelper", "init", act);
		}
		
		if(SNSConfigManager.PLATFORM_CURRENT == 13) {
			android.util.Log.i("Teebik", "init-----Start");
			SNSConfigManager.callPluginMethod("TeebikGameSDKHelper", "getHelper", "init", act);
			android.util.Log.i("Teebik", "init-----End");
		}

		SNSPromotionViewController.getController().loadNoticeList();
		
		// new Handler() binds to the calling thread's looper, so this method must be called on a
		// thread that has one. The email link prize is checked 15000 ms after scene load and the
		// in-game notice is shown after 5000 ms.
		new Handler().postDelayed(new Runnable(){

			@Override
			public void run() 
			{
				showEmailLinkPrize();
			}
		}, 15000);
		
		new Handler().postDelayed(new Runnable(){

			@Override
			public void run() 
			{
		        mgr.showInGameNotice();
			}
		}, 5000);
		
		// The notice request comes from a shared getter, while the status request is created anew
		// each time.
		SNSNoticeInfoRequest request = SNSNoticeInfoRequest.getSNSNoticeLoadRequest();
		request.start();//load remote info
		SNSStatsHelper.getHelper().initSession();
		
		SNSConfigManager.callPluginMethod("SNSVoiChannelHelper", "getHelper", "init", act);
		SNSConfigManager.callPluginMethod("SNSCYPayHelper", "getHelper", "init", act);
		SNSConfigManager.callPluginMethod("SNSParbatFtmBillingHelper", "getHelper", "init", act);
		SNSConfigManager.callPluginMethod("SNSParbatThaiBillingHelper", "getHelper", "init", act);
		SNSConfigManager.callPluginMethod("SNSMaxisBillingHelper", "getHelper", "init", act);
		// Besides its init, this plugin is asked at once for a server purchase result, with
		// argument 0.
		SNSConfigManager.callPluginMethod("SNSMaxisBillingHelper", "getHelper", "requestServerBuyResult", 0);
		SNSConfigManager.callPluginMethod("SNSMolBillingHelper", "getHelper", "init", act);
		SNSConfigManager.callPluginMethod("SNSPaypalBillingHelper", "getHelper", "init", act);
		SNSConfigManager.callPluginMethod("SNSFridayBillingHelper", "getHelper", "init", act);
		SNSConfigManager.callPluginMethod("SNSTWAdWallHelper", "getHelper", "init", act);
		SNSConfigManager.callPluginMethod("APUSHelper", "getHelper", "init", act);
		SNSFacebookHelper.getHelper().startSession(act, savedInstanceState);

		
		// A failure in one of these three checks skips the checks after it but not the code below.
		// For example, a non-numeric entry in pendingInstallPrize throws from
		// checkInstallTaskPrize, and checkCrossPromoTaskPrize is then skipped.
		try {
			checkCrossPromoCondition();
			checkInstallTaskPrize();
			checkCrossPromoTaskPrize();
		}catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// The upload runs unless kDisableUploadSave is nonzero. A save request starts when game
		// resource 3 is higher than kLastUploadSaveID, or when kLastUploadSaveDate is not today.
		// For example, resource 42 against a stored 40 uploads, while 42 against 42 on the same
		// date does not.
		int iNoSave = mgr.getConfigInt("kDisableUploadSave");
		if(iNoSave == 0 ){
			int iLastSaveID = mgr.getGameDataListener().getGameResource(3);
		
			int iTodaySaveID = mgr.getConfigInt("kLastUploadSaveID");
			int iToday = mgr.getTodayDate();
			int iLastUpload = mgr.getConfigInt("kLastUploadSaveDate");		
			if(iLastSaveID > iTodaySaveID || iLastUpload != iToday){
				new SNSSaveGameRequest().start();
			}
		}		
		if(mgr.isGrowMobileEnabled())
		{
			GrowMobileSDK.reportOpen();
		}

		SNSConfigManager.callPluginMethod("SNSUMengHelper", "getHelper", "init", act);
	
		// The game-service session is initialised before login is requested.
		SNSConfigManager.callPluginMethod("SNSGoogleGameServiceHelper", "getHelper", "initSession", act);
		SNSConfigManager.callPluginMethod("SNSGoogleGameServiceHelper", "getHelper", "login");
		
		SNSAmazonInsightsHelper.getHelper().initSession(act);
	}	

	private void saveGame()
	{
		new Handler().postDelayed(new Runnable(){

			@Override
			public void run() 
			{
				final SNSGameDataListener lsn = mgr.getGameDataListener();
				if(lsn == null)
				{
					return;
				}
				lsn.runOnGLThread(new Runnable()
				{
					@Override
					public void run() {
						lsn.saveGame();
					}

				});
				saveGame();
			}
		}, 60000);
		
	}
	
	/**
	 * Decides whether remote bind-mail data must be fetched before the load sequence goes on. With
	 * kForceLoadAWS equal to 1 and a logged-in session, it records whether the game is starting or
	 * already loaded and requests the remote data without calling loadFinished. When the user is
	 * not logged in, the flag is cleared and loading goes on. Otherwise a game that has already
	 * started first schedules a lazy data update, and then loadFinished runs.
	 */
	public void checkAWSData(boolean bInGame)
	{
		if(mgr.getNSDefaultInt("kForceLoadAWS") == 1)
		{
			if(SNSBindMailHelper.getHelper().isLoggedIn())
			{
				if(bInGame)
				{
					SNSBindMailHelper.getHelper().gameStatus = SNSBindMailHelper.kBindEmailHelperStatusGameLoaded;
				}
				else
				{
					SNSBindMailHelper.getHelper().gameStatus = SNSBindMailHelper.kBindEmailHelperStatusGameStart;
				}
				
				SNSBindMailHelper.getHelper().getRemoteData();
			}
			else
			{
				// Clearing the flag keeps the forced load from being tried again on the next call.
				mgr.setNSDefaultValue("kForceLoadAWS", null);
				loadFinished();
			}
			return;
		}

		if(m_bStarted)
			SNSBindMailHelper.getHelper().updateDataLazy();
		loadFinished();
	}

	/**
	 * Grants a gift carried by a stored link. gmLinkGift holds the gift JSON and gmLinkGiftSig its
	 * signature; gmLinkType selects the email-gift check or the signed-gift check. Once parsing
	 * and the signature presence check pass, both stored link values are cleared at the end,
	 * whether or not the gift was granted; the early returns before that point keep them.
	 */
	public void showEmailLinkPrize()
	{	
		   mgr.logErrorInfo("tracer:showEmailLinkPrize");
			String giftString = mgr.getNSDefaultValue("gmLinkGift");
			if(giftString == null || giftString.length() ==0)
			{
				return;
			}
			
			JSONObject giftInfo = null;
			try {
				giftInfo = new JSONObject(giftString);
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}
			
			String sig = mgr.getNSDefaultValue("gmLinkGiftSig");
			if(sig == null || sig.length() <= 0)
			{
				return;
			}
		 
		
			// Email gift: the signature is getGiftHash of uid-coinName-awardNum-gid, for example
			// 77-coin-500-9 for uid 77, coinName coin, awardNum 500 and gid 9. coinName must be
			// dollar or coin.
			String gmType = mgr.getNSDefaultValue("gmLinkType");
			if(gmType != null && gmType.equals("emailgift"))
			{
				String fbID = giftInfo.optString("uid");
				String coinName = giftInfo.optString("coinName");
				String goldNum = giftInfo.optString("awardNum");
				  
				String giftId = giftInfo.optString("gid");
				String gid = String.format("%s-%s-%s-%s",fbID,coinName,goldNum,giftId);
				
				gid = mgr.getGiftHash(gid);

				String gmID = mgr.getCurrentUserID();
				boolean bCan = true;
				
				if(sig.equals(gid) && (coinName.equals("dollar") || coinName.equals("coin")))
				{
					String gmGiftIdString = giftInfo.optString("gid");
					
					SNSGameDataListener lsn = mgr.getGameDataListener();
				
					String gidListStr = mgr.getNSDefaultValue("gmLinkGiftIdArray");
					JSONArray giftIdList = null;
					// A stored list of 2 characters or fewer, such as [], counts as empty. A list
					// that fails to parse is replaced by a new empty array when a claim is saved.
					if(gidListStr != null && gidListStr.length() > 2)
					{
						try {
							giftIdList = new JSONArray(gidListStr);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					String alerttext = "";

					if(giftIdList == null)
					{
						giftIdList = new JSONArray();
					}
					else
					{
						// Each refusal check overwrites alerttext, so when several fail the last
						// message is shown; a same-day claim reports the daily limit even if the
						// gift was also a duplicate.
						for (int i = 0; i < giftIdList.length(); i++) 
						{
							String giftID = giftIdList.optString(i);
							mgr.logErrorInfo("tracer:mailgift--" + gmGiftIdString + "," + giftID);
							if(giftID.equals(gmGiftIdString))
							{
								bCan = false;
								alerttext = "You've already received this gift.";
								break;
							}
						}
					}

					if(fbID != null && gmID != null && fbID.equals(gmID))
					{
						bCan = false;
						alerttext = "You can't accept gift from yourself!";
					}


					// One email gift per day: kGiftEmailHasGetDate holds the getTodayDate value of
					// the last claim.
					int iDate = mgr.getTodayDate();
					if(iDate == mgr.getNSDefaultInt("kGiftEmailHasGetDate"))
					{
						bCan = false;
						alerttext = "You have collected the free coins today and get more free coins tomorrow.";
					}
					
					
					if(!bCan)
					{
						String[] oks = {mgr.getLocalizedString("ok", "OK")};
						mgr.showAlertDialog("", alerttext, oks, null);
					}

					
					// The granted prize holds only a coin amount and a hint. The gid is appended
					// to the claimed list, the date is stored, the game is saved and gmLinkType is
					// emptied.
					if(bCan)
					{
						String mailTitle = String.format("Email Title", goldNum,
							mgr.getLocalizedString("GameName", "AppName"));					
						
						int money = Integer.parseInt(goldNum);
						JSONObject prize = new JSONObject();
		                try {
							prize.put("coin", money);
							prize.put("hint", mailTitle);
						} catch (JSONException e) {
							e.printStackTrace();
						}			
						mgr.setConfigValue("gmPrize", prize);
						
						SNSConfigManager.getConfigManager().showInGameNotice();
						giftIdList.put(giftId);

						mgr.setNSDefaultValue("gmLinkGiftIdArray", giftIdList.toString());
						mgr.setNSDefaultInt("kGiftEmailHasGetDate", iDate);	
						lsn.saveGame();
						
						mgr.setNSDefaultValue("gmLinkType", "");
					}
				}
			}
			else
			{
				// Other links: the expected signature is the MD5 of the gift JSON's MD5 followed
				// by sigstr, compared with the stored signature.
				String giftSig = MD5Util.getMD5String(giftString);
				giftSig = MD5Util.getMD5String(String.format("%s%s", giftSig, sigstr));
				
				if(sig.equals(giftSig))
				{
					String gmID = mgr.getCurrentUserID();
					
					boolean bCan = false;
					String fbID = giftInfo.optString("uid");
					String MAC = mgr.getLocalMacAddress();
					String UDID = giftInfo.optString("udid");
					// The gift is eligible when the uid matches the current user and is neither
					// empty nor 0, when the udid equals the local MAC address, or when the uid
					// parses to 0 and the udid is public. For example, uid 0 with udid public
					// passes only through the third check.
					if(fbID != null && gmID != null && fbID.equals(gmID) && fbID.length() > 0 && !fbID.equals("0"))
					{
						bCan = true;
					}
					if(UDID != null && MAC != null && UDID.equals(MAC))
					{
						bCan = true;
					}
					
					int iIntFB = -1; // an empty or non-numeric uid is no public gift
					try {
						iIntFB = Integer.parseInt(fbID);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
					if(iIntFB == 0 && UDID.equals("public"))
					{
						bCan = true;
					}
					
					if(bCan)
					{
						// This path deduplicates by gift_id instead of gid and has no daily limit;
						// the whole gift JSON becomes the prize.
						String gmGiftIdString = giftInfo.optString("gift_id");
						
						SNSGameDataListener lsn = mgr.getGameDataListener();

						boolean bCanGet = true;

						String gidListStr = mgr.getNSDefaultValue("gmLinkGiftIdArray");
						JSONArray giftIdList = null;
						if(gidListStr != null && gidListStr.length() > 2)
						{
							try {
								giftIdList = new JSONArray(gidListStr);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						
						if(giftIdList == null)
						{
							giftIdList = new JSONArray();
						}
						else
						{
							for (int i = 0; i < giftIdList.length(); i++) 
							{
								String giftID = giftIdList.optString(i);
								if(giftID.equals(gmGiftIdString))
								{
									bCanGet = false;
									break;
								}
							}
						}
						
						if(!bCanGet)
						{
							String alerttext = "You have collected the free coins today and get more free coins tomorrow.";
							String[] oks = {mgr.getLocalizedString("ok", "OK")};
							mgr.showAlertDialog("", alerttext, oks, null);
						}
						
						if(bCanGet)
						{
							mgr.setConfigValue("gmPrize", giftInfo);
							SNSConfigManager.getConfigManager().showInGameNotice();
							giftIdList.put(gmGiftIdString);

							mgr.setNSDefaultValue("gmLinkGiftIdArray", giftIdList.toString());
							lsn.saveGame();
							mgr.setNSDefaultValue("gmLinkType", "");
						}
					}
				}
			}
			mgr.setNSDefaultValue("gmLinkGift", null);
			mgr.setNSDefaultValue("gmLinkGiftSig", null);
	}
	
	/**
	 * Salt appended to the gift hash in the signed-gift check of showEmailLinkPrize.
	 */
	private static final String sigstr = "<GIFT_LINK_SALT>";
	
	/**
	 * Records the background time that onApplicationGoesForground compares against, then saves
	 * game and config data and lets the helpers persist their state.
	 */
	public void onApplicationGoesBackground()
	{
		sleepTime = SNSConfigManager.getConfigManager().getCurrentTime();
		SNSBindMailHelper.getHelper().updateDataLazy();
		uploadSaveDataToServer();
		SNSConfigManager.callPluginMethod("SNSAmazonGameCircleHelper", "getHelper", "onPause");
		SNSConfigManager.callPluginMethod("SNSUMengHelper", "getHelper", "onPause");
		
		if(SNSConfigManager.PLATFORM_CURRENT == 13) {
			SNSConfigManager.callPluginMethod("TeebikGameSDKHelper", "getHelper", "onPause");
		}
		
		SNSPromotionViewController.getController().saveNoticeList();
		SNSStatsHelper.getHelper().saveStats();
		SNSFacebookHelper.getHelper().updateRankingDataLazy();

	}
	
	
	/**
	 * Queues the game save and the config save on the GL thread. The listener is read again inside
	 * the task because its value can change before the task runs.
	 */
	public void uploadSaveDataToServer()
	{
		if(mgr.getGameDataListener() != null)
		{
			mgr.getGameDataListener().runOnGLThread(new Runnable()
			{
				@Override
				public void run() {
					if(mgr.getGameDataListener() != null)
					{
						mgr.getGameDataListener().saveGame();
					}
					mgr.saveConfigInfo();
				}

			});
		}	
	}
	
	/**
	 * Does nothing until the scene has started. The email link prize is checked on every return.
	 * The status reload and reward checks below run only after at least 30 units of getCurrentTime
	 * in the background, or every time in DEBUG_MODE. Example: background at 1000 and return at
	 * 1020 give 20, so the method stops after the prize check.
	 */
	public void onApplicationGoesForground()
	{
		if(!m_bStarted)
		{
			return;
		}
		
		//check mail
		showEmailLinkPrize();
				

		if(!SNSConfigManager.DEBUG_MODE && (SNSConfigManager.getConfigManager().getCurrentTime() - sleepTime < 30))
		{
			return;
		}
		
		// loadFinished handles the RELOAD_STATUS state set here by running the in-game checks
		// instead of starting the scene.
		m_iHelperState = STATE_RELOAD_STATUS;
		SNSServerStatusRequest request = new SNSServerStatusRequest();
		request.start();//load remote info	
		
		
		if(mgr.isGrowMobileEnabled())
		{
			GrowMobileSDK.reportOpen();
		}
		
		try {
			checkCrossPromoCondition();
			checkInstallTaskPrize();
			checkCrossPromoTaskPrize();
		}catch (Exception e)
		{
			e.printStackTrace();
		}
		
		if(mainActivity != null)
		{
			SNSConfigManager.callPluginMethod("SNSAmazonGameCircleHelper", "getHelper", "init", mainActivity);
		}
		SNSFacebookHelper.getHelper().updateRankingDataLazy();
	}
	
	public boolean checkForceUpdateOrBlock()
	{
		return false;
	}


	public void onResume(){
		SNSConfigManager.callPluginMethod("SNSUMengHelper", "getHelper", "onResume");
		SNSConfigManager.callPluginMethod("AdHelperAppEngage", "getHelper", "onResume");
		if(SNSConfigManager.PLATFORM_CURRENT == 13) {
			SNSConfigManager.callPluginMethod("TeebikGameSDKHelper", "getHelper", "onResume");
		}
	}
	
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		SNSFacebookHelper.getHelper().onSaveInstanceState(savedInstanceState);
	}

	/*
	 * destroy the activity, clean threads, sdks, etc
	 */
	public void onDestroy()
	{
		// Dropping the shared instance first means later getHelper calls build a fresh helper with
		// no activity, config manager or load state.
		gServerHelper = null;

		SNSConfigManager.callPluginMethod("SNSGoogleGameServiceHelper", "getHelper", "logout");
		SNSConfigManager.getConfigManager().onDestroy();
		SNSLoadItemsRequest.stopDownload();
		SNSConfigManager.callPluginMethod("SNSPaypalBillingHelper", "getHelper", "onDestroy");
		if(SNSConfigManager.PLATFORM_CURRENT == 13) {
			SNSConfigManager.callPluginMethod("TeebikGameSDKHelper", "getHelper", "onDestroy");
		}
	}

	/**
	 * Forwards the result to the handler for the current platform value (0, 11, 12 or 13); the
	 * Facebook helper receives every result.
	 */
	public void onActivityResult(int requestCode, int responseCode, Intent intent) {
		if(SNSConfigManager.PLATFORM_CURRENT == 0) {
			SNSGoogleBillingHelper.getHelper().handleActivityResult(requestCode, responseCode, intent);
			SNSConfigManager.callPluginMethod("SNSGoogleGameServiceHelper", "getHelper", "onActivityResult", requestCode, responseCode, intent);
		} else if(SNSConfigManager.PLATFORM_CURRENT == 11) {
			SNSConfigManager.callPluginMethod("SNSPaypalBillingHelper", "getHelper", "onActivityResult", requestCode, responseCode, intent);
		} else if(SNSConfigManager.PLATFORM_CURRENT == 12){
			SNSConfigManager.callPluginMethod("SNSFridayBillingHelper", "getHelper", "onActivityResult", requestCode, responseCode, intent);
		}else if(SNSConfigManager.PLATFORM_CURRENT == 13){
			SNSConfigManager.callPluginMethod("TeebikGameSDKHelper", "getHelper", "onActivityResult", requestCode, responseCode, intent);
		}
		SNSFacebookHelper.getHelper().onActivityResult(requestCode, responseCode, intent);
	}

	/**
	 * Rotating index into the popup offer list, held in memory only and reset to 0 after the last
	 * entry.
	 */
	int m_popupShown = 0;
	/**
	 * kPopupOfferMode 1 shows an offer only while m_popupShown is 0, mode 2 rotates on every call,
	 * and other values show nothing. The list comes from kPopupOfferList or, if that is empty,
	 * from kPopupOfferList2.
	 */
	public void showPopupOffer()
	{
		int iMode = mgr.getConfigInt("kPopupOfferMode");
		if( (iMode == 1)
			|| (iMode == 2))
		{
			if((iMode == 1) && (m_popupShown > 0))
			{
				return;
			}

			String offerList = mgr.getConfigValue("kPopupOfferList");
			if(offerList == null || offerList.length() == 0){
				offerList = mgr.getConfigValue("kPopupOfferList2");					
				if(offerList == null || offerList.length() == 0){
					return;
				}		
			}
			// Tries at most one full round of offers starting at m_popupShown and stops at the
			// first one shown. Example with a,b,c and m_popupShown 2: c is tried and the index
			// becomes 3, which wraps to 0; if c is not shown, a is tried next.
			String[] offers = offerList.split(",");
			int tryTime = 0;
			while (true)
			{
				if(m_popupShown >= offers.length)
				{
					break;
				}
				String offer = offers[m_popupShown ++];
				if(m_popupShown >= offers.length)
				{
					m_popupShown = 0;
				}
				if(showPopupOfferOfType(offer))
				{
					return;
				}
				tryTime ++;
				if(tryTime >= offers.length)
				{
					break;
				}				
			}			
		}
	}

	/**
	 * Works like showPopupOffer but per position. The index is stored in defaults under
	 * kPopupOfferIndex plus pos, entry 0 is never shown, and the index is saved only after an
	 * offer is shown. Example with x,a,b and a stored index of 2: b is shown, the index wraps from
	 * 3 to 1, and 1 is saved.
	 */
	public void showPopupOfferOfPos(String pos)
	{
		int iOfferIndex = mgr.getNSDefaultInt("kPopupOfferIndex" + pos);

		String offerList = mgr.getConfigValue("kPopupOfferList" + pos);
		if(offerList == null || offerList.length() == 0){
			offerList = mgr.getConfigValue("kPopupOfferList2" + pos);					
			if(offerList == null || offerList.length() == 0){
				return;
			}		
		}
		
		String[] offers = offerList.split(",");

		int tryTime = 0;
		while (true)
		{
			if(iOfferIndex == 0)
			{
				iOfferIndex = 1;	//entry 0 is skipped
			}
			// A list with a single entry has no offer that can be shown, so the loop ends here at
			// once.
			if(iOfferIndex >= offers.length)
			{
				break;
			}
			String offer = offers[iOfferIndex++];
            if(iOfferIndex >= offers.length)
            	iOfferIndex = 1;
			if(showPopupOfferOfType(offer))
			{
				mgr.setNSDefaultInt("kPopupOfferIndex" + pos, iOfferIndex);
				break;
			}
			tryTime ++;
			if(tryTime >= offers.length)
			{
				break;
			}
		}
	}

	/**
	 * Returns true when an offer was dispatched. Platform value 1 takes its handler path whatever
	 * the offer name. An unknown name returns false, so the caller tries the next entry. Each of
	 * the two wall offers runs its plugin call on a new thread.
	 */
	public boolean showPopupOfferOfType(String offer) {
		if(SNSConfigManager.PLATFORM_CURRENT == 1) {
			amazonAdsHandler.sendEmptyMessage(0);
			return true;
		}else if (offer.equals("applovin")) {
			appLovinHandler.sendEmptyMessage(0);
			return true;
		} else if (offer.equals("applovinVideo")) {
			appLovinVideoHandler.sendEmptyMessage(0);
			return true;
		} else if (offer.equals("facebook")) {				
			SNSFacebookHelper.getHelper().loadInterstitialAd();
			return true;
		} else if (offer.equals("engage")) {
			new Thread("engageThread") {
				public void run() {					
					SNSConfigManager.callPluginMethod("AdHelperAppEngage", "getHelper", "showOfferWall");
				}
			}.start();
			return true;
		} else if (offer.equals("twhtml5")) {
			new Thread("engageThread") {
				public void run() {					
					SNSConfigManager.callPluginMethod("SNSTWAdWallHelper", "getHelper", "showOfferWall");
				}
			}.start();
			return true;
		}
		return false;
	}
  

	Handler appLovinHandler = new Handler() {
		public void handleMessage(Message msg) {					
		}	
	};

	Handler appLovinVideoHandler = new Handler() {
		public void handleMessage(Message msg) {					
		}	
	};
	
	Handler amazonAdsHandler = new Handler() {
		public void handleMessage(Message msg) {					
		}	
	};
	
	/**
	 * Signature used for all cross-promotion data: the MD5 of the MD5 of main with a fixed salt
	 * appended, as a string from MD5Util.
	 */
	private String hashCrossPromoParams(String main)
	{
		String sig = MD5Util.getMD5String(main);
		sig = MD5Util.getMD5String(String.format("%s%s", sig, "<CROSS_PROMO_SALT>"));
		return sig;
	}
	
	public void startCrossPromoTask(JSONObject noticeDic)
	{
		String scheme = noticeDic.optString("urlScheme");
		if(scheme == null)
		{
			return;
		}
		int iPos = scheme.indexOf("://");
		if(iPos > -1)
		{
			scheme = scheme.substring(0, iPos);
			if(scheme == null || scheme.length() == 0)
			{
				return;
			}
		}
		
		String appID = mgr.getSystemInfoValue("kFlurryCallbackAppID");
		String noticeID = noticeDic.optString("id");
		String userID = mgr.getCurrentUserID();
		String prizeCond = noticeDic.optString("prizeCond");
		
        // Signed over appID-noticeID-userID-prizeCond. The opened app receives these fields and
        // the signature in the launch extras.
        String sig = hashCrossPromoParams(String.format("%s-%s-%s-%s", appID
        		, noticeID
        		, userID
        		, prizeCond));
        // Tasks are stored as a comma list of noticeID-userID; for example, 12-u1 plus notice 15
        // for user u2 gives 12-u1,15-u2. The same pair can be appended twice.
        String oldTasks = mgr.getNSDefaultValue("kCrossPromoTask");
        String newTask;
        if(oldTasks == null || oldTasks.length() == 0)
        {
        	newTask = noticeID + "-" + userID;
        }
        else
        {
        	newTask = oldTasks + "," + noticeID + "-" + userID;
        }
        
        mgr.setNSDefaultValue("kCrossPromoTask", newTask);
        
        Bundle bundle=new Bundle();
        bundle.putString("type", "crossPromo");
        bundle.putString("appID",appID);
        bundle.putString("noticeID", noticeID);
        bundle.putString("userID", userID);
        bundle.putString("sig", sig);
        bundle.putString("prizeCond", prizeCond);
        
        openApp(scheme, bundle);
	}
	
	/**
	 * getLaunchIntentForPackage returns null for a package with no launch entry, which makes
	 * putExtras throw; the catch then shows a not-installed toast.
	 */
	public void startAPP(String appPackageName, Bundle bundle){
        try{
        	Intent intent = mainActivity.getPackageManager().getLaunchIntentForPackage(appPackageName);  
			intent.putExtras(bundle);
	         mainActivity.startActivity(intent);
	     }catch(Exception e){  
	       Toast.makeText(mainActivity, "not installed.", Toast.LENGTH_LONG).show();  
	     }
	   } 
	
	/**
	 * Launches the first launcher activity of the package with the given extras. A package that is
	 * not installed or has no launcher activity is skipped without notice.
	 */
	private void openApp(String appPackageName , Bundle extras) {
	    PackageManager pckManager = mainActivity.getPackageManager();
	    PackageInfo pckInfo = null;
	    try {
	        pckInfo = pckManager.getPackageInfo(appPackageName, 0);
	    } catch (PackageManager.NameNotFoundException e) {
	        e.printStackTrace();
	    }

	    if (pckInfo == null)
	        return;

	    Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
	    resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
	    resolveIntent.setPackage(pckInfo.packageName);

	    List<ResolveInfo> resolveInfoList = pckManager.queryIntentActivities(resolveIntent, 0);
	    Iterator<ResolveInfo> iterator=resolveInfoList.iterator();
	    ResolveInfo ri = iterator.hasNext() ? iterator.next() : null;      //通常只取第一个找到的Activity

	    if(ri != null){
	        String activityName = ri.activityInfo.name;
	        Intent i = new Intent(Intent.ACTION_MAIN);
	        i.addCategory(Intent.CATEGORY_LAUNCHER);
	        ComponentName cnTargetedApp = new ComponentName(appPackageName, activityName);
	        i.setComponent(cnTargetedApp);
			i.putExtras(extras);
	        mainActivity.startActivity(i);
	     
	    }
	}

	/**
	 * Pays install-task prizes for apps that are now installed. pendingInstallPrize is a comma
	 * list of notice IDs, and each notice JSON is stored under prizeNotice-<id>. Entries with ID
	 * 0, no stored notice, bad JSON or no urlScheme are dropped from the list. Installed ones are
	 * paid and their notice removed, and the rest are kept. Example: 3,5 with only 3 installed
	 * leaves 5.
	 */
	public void checkInstallTaskPrize()
	{
		String pendingInstallList = mgr.getNSDefaultValue("pendingInstallPrize");
		if(pendingInstallList == null || pendingInstallList.length() == 0)
		{
			return;
		}
		
		String[] notices = pendingInstallList.split(",");
		String newPendingList = null;
		for(int i =0; i < notices.length; i++)
		{
			String noticeID = notices[i];
			// Integer.parseInt throws on a non-numeric ID, which ends the method before the list
			// is rewritten.
			int noticeID_int = Integer.parseInt(noticeID);
			String key = "prizeNotice-" + noticeID;
			String noticeString = mgr.getNSDefaultValue(key);
			if(noticeID_int == 0 || noticeString == null || noticeString.length() ==0)
			{
				continue;
			}
			JSONObject noticeDic = null;
			try {
				noticeDic = new JSONObject(noticeString);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			if(noticeDic == null)
			{
				continue;
			}
			
			String scheme = noticeDic.optString("urlScheme");
			if(scheme == null || scheme.length() == 0)
			{
				continue;
			}
			
			if(mgr.checkAppIsInstalled(mainActivity, scheme))
			{
				sendNoticePrize(noticeDic);
				mgr.setNSDefaultValue(key, null);
			}
			else
			{
				if(newPendingList == null)
				{
					newPendingList = noticeID;
				}
				else
				{
					newPendingList = newPendingList + "," + noticeID;
				}
			}
		}
		
		// When nothing remains the value is null, which clears the key.
		mgr.setNSDefaultValue("pendingInstallPrize", newPendingList);
	}
	
	/**
	 * Tracks the cross-promotion conditions stored in kCrossPromoCond as a JSON array. A finished
	 * notice handed over in crossPromoPrizeNotice is added only if crossPromoSig matches the hash
	 * of its appID, noticeID, userID and prizeCond. Each condition has the form item:count, where
	 * item is a resource number or level, which maps to resource 4.
	 */
	public void checkCrossPromoCondition()
	{
		String mcListString = mgr.getNSDefaultValue("kCrossPromoCond");
		JSONArray mcList = new JSONArray();
		if(mcListString != null && mcListString.length() > 0 )
		{
			try {
				mcList = new JSONArray(mcListString);
			} catch (JSONException e) {
				e.printStackTrace();
				mcList = new JSONArray();
			}
		}
		
		String finishedNoticeStr = mgr.getNSDefaultValue("crossPromoPrizeNotice");
		String finishedNoticeSig = mgr.getNSDefaultValue("crossPromoSig");
		boolean bChanged = false;
		if(finishedNoticeStr!= null && finishedNoticeSig != null)
		{
			JSONObject finishedNotice = null;
			try {
				finishedNotice = new JSONObject(finishedNoticeStr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(finishedNotice != null)
			{
				String realSig = hashCrossPromoParams(String.format(
						"%s-%s-%s-%s",
						finishedNotice.optString("appID"),
						finishedNotice.optString("noticeID"),
						finishedNotice.optString("userID"),
						finishedNotice.optString("prizeCond")
						));
				
				if(realSig.equals(finishedNoticeSig))
				{
					mcList.put(finishedNotice);
					bChanged = true;
					mgr.setNSDefaultValue("crossPromoPrizeNotice", null);
					mgr.setNSDefaultValue("crossPromoSig", null);
				}
			}
		}
			
		// Invalid conditions are dropped. Valid ones are kept even once reached, and are reported
		// on every run until finishCrossPromoCond removes them after a status 1 reply. Example:
		// level:10 is reported once resource 4 reaches 11, since the check is strictly greater.
		if(mcList.length() > 0)
		{
			JSONArray resList = new JSONArray();
			for(int i=0; i < mcList.length(); i++)
			{
				JSONObject obj = mcList.optJSONObject(i);				
				String noticeCond = obj.optString("prizeCond");
				if(noticeCond == null || noticeCond.length() == 0)
				{
					bChanged = true;
					continue;
				}
				
				String[] condValues = noticeCond.split(":");
				if(condValues.length < 2)
				{
					bChanged = true;
					continue;
				}
				
				int iItem = 0;
				int iItemCount = 0;
				try
				{
					String itemName = condValues[0];
					if(itemName.equals("level"))
					{
						iItem = 4;
					}
					else
					{
						iItem = Integer.parseInt(condValues[0]);
					}
					iItemCount = Integer.parseInt(condValues[1]);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				
				// A parse failure leaves the item or the count at 0, so the entry is dropped here.
				if(iItem <= 0 || iItemCount <= 0)
				{
					bChanged = true;
					continue;
				}
				
				int hasCount = mgr.getGameDataListener().getGameResource(iItem);
				if(hasCount > iItemCount)
				{
					updateCrossPromoTaskStatus(obj);
				}
				resList.put(obj);
			}
			mcList = resList;
		}
		
		// The list is written back only when an entry was added or dropped; an empty list clears
		// the key.
		if(bChanged)
		{
			if(mcList.length() == 0)
			{
				mgr.setNSDefaultValue("kCrossPromoCond", null);
			}
			else
			{
				mgr.setNSDefaultValue("kCrossPromoCond", mcList.toString());
			}
		}

	}
	
	/**
	 * Reports a reached condition with action create. The signature is built over
	 * appID-noticeID-userID-time instead of prizeCond, and the time is sent along. A JSON reply
	 * with status 1 removes the condition; other replies and failures are only logged.
	 */
	public void updateCrossPromoTaskStatus(final JSONObject taskInfo)
	{
		// This local variable shadows the field and reads the config manager singleton directly.
		final SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		RequestParams params = new RequestParams();
		String time = mgr.getCurrentTime() + "";
		String appID = taskInfo.optString("appID");
		String noticeID = taskInfo.optString("noticeID");
		String userID = taskInfo.optString("userID");
		String sig = hashCrossPromoParams(String.format("%s-%s-%s-%s",
				appID, noticeID, userID, time));
		params.put("appID", appID);
		params.put("noticeID", noticeID);
		params.put("userID", userID);
		params.put("action", "create");
		params.put("time", time);
		params.put("sig", sig);


		String url = mgr.getSystemInfoValue("kTopgameServiceRoot")+"prizeTask.php";
		SNSHttpHelper.post(url, params, new AsyncHttpResponseHandler() {

		    @Override
		    public void onSuccess(String content) {
		    	mgr.logErrorInfo(content);
		    	if(content == null || content.length() == 0)
		    	{
		    		return;
		    	}
		    	JSONObject responseDict = null;
				try {
					responseDict = new JSONObject(content);
					int status = responseDict.optInt("status");
					if(status == 1)
					{
						finishCrossPromoCond(taskInfo);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
		    }

			@Override
			public void onFailure(Throwable e) {
				e.printStackTrace();
			}
		});
	}
	
	/**
	 * Removes every condition whose numeric noticeID equals the task's, and stores an emptied list
	 * as null to clear the key. IDs are compared with optInt, so non-numeric IDs all compare as 0.
	 */
	public void finishCrossPromoCond(JSONObject taskInfo)
	{
		String cPromoCondListString = mgr.getNSDefaultValue("kCrossPromoCond");
		if(cPromoCondListString == null || cPromoCondListString.length() ==0)
		{
			return;
		}
		JSONArray cPromoCondList = new JSONArray();
		try {
			cPromoCondList = new JSONArray(cPromoCondListString);
		} catch (JSONException e) {
			e.printStackTrace();
			cPromoCondList = new JSONArray();
		}
		
		JSONArray newArray = new JSONArray();
		for(int i=0; i < cPromoCondList.length(); i++)
		{
			JSONObject taskCond = cPromoCondList.optJSONObject(i);
			if(taskCond.optInt("noticeID") != taskInfo.optInt("noticeID"))
			{
				newArray.put(taskCond);
			}
		}
		
		String newArrayString = null;
		if(newArray.length() > 0)
		{
			newArrayString = newArray.toString();
		}
		mgr.setNSDefaultValue("kCrossPromoCond", newArrayString);
	}
	
	/**
	 * Sends one check request per stored task; each task answered with status 1 pays its prize
	 * through finishCrossPromoTask.
	 */
	public void checkCrossPromoTaskPrize()
	{
		String taskListString = mgr.getNSDefaultValue("kCrossPromoTask");
		if(taskListString == null || taskListString.length() == 0)
		{
			return;
		}
		
		String[] taskList = taskListString.split(",");
		for(int i =0; i < taskList.length; i++)
		{
			String task = taskList[i];
			checkCrossPromoTaskStatus(task);
		}
	}
	
	/**
	 * taskID is noticeID-userID as written by startCrossPromoTask; the appID comes from system
	 * info, not from the task.
	 */
	public void checkCrossPromoTaskStatus(final String taskID)
	{
		String[] idInfo = taskID.split("-");
		if(idInfo.length < 2)
		{
			return;
		}
		
		final SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		RequestParams params = new RequestParams();
		String appID = mgr.getSystemInfoValue("kFlurryCallbackAppID");
		String noticeID = idInfo[0];
		String userID = idInfo[1];
		String time = mgr.getCurrentTime() + "";
		String sig = hashCrossPromoParams(String.format("%s-%s-%s-%s",
				appID, noticeID, userID, time));
		params.put("appID", appID);
		params.put("noticeID", noticeID);
		params.put("userID", userID);
		params.put("action", "check");
		params.put("time", time);
		params.put("sig", sig);

		String url = mgr.getSystemInfoValue("kTopgameServiceRoot")+"prizeTask.php";
		SNSHttpHelper.post(url, params, new AsyncHttpResponseHandler() {

		    @Override
		    public void onSuccess(String content) {
		    	mgr.logErrorInfo(content);
		    	if(content == null || content.length() == 0)
		    	{
		    		return;
		    	}
		    	JSONObject responseDict = null;
				try {
					responseDict = new JSONObject(content);
					int status = responseDict.optInt("status");
					if(status == 1)
					{
						finishCrossPromoTask(taskID);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
		    }

			@Override
			public void onFailure(Throwable e) {
				e.printStackTrace();
			}
		});
		
	}
	/**
	 * Pays the prize stored under prizeNotice-<noticeID>, deletes it, then removes the exact task
	 * string from kCrossPromoTask. If the notice is missing or unreadable, the method returns
	 * before the task list changes, so the task stays and is checked again on the next run.
	 */
	public void finishCrossPromoTask(String taskID)
	{
		String[] taskIDArray = taskID.split("-");
		if(taskIDArray.length < 2)
		{
			return;
		}
		
		String noticeID = taskIDArray[0];
		String userID = taskIDArray[1];
		
		String prizeKey = "prizeNotice-" + noticeID;
		String noticeString = mgr.getNSDefaultValue(prizeKey);
		if(noticeString == null)
		{
			return;
		}
		
		JSONObject noticeDic = null;
		try {
			noticeDic = new JSONObject(noticeString);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		if(noticeDic == null)
		{
			return;
		}
		
		sendNoticePrize(noticeDic);
		mgr.setNSDefaultValue(prizeKey, null);
		
		String originTasks = mgr.getNSDefaultValue("kCrossPromoTask");
		if(originTasks == null || originTasks.length() == 0)
		{
			return;
		}
		
		String newTaskList = null;
		String[] tasks = originTasks.split(",");
		for(int i=0; i < tasks.length; i++)
		{
			String task = tasks[i];
			if(!task.equals(taskID))
			{
				if(newTaskList == null)
				{
					newTaskList = tasks[i];
				}
				else
				{
					newTaskList = newTaskList + "," + tasks[i];
				}
			}
		}
		mgr.setNSDefaultValue("kCrossPromoTask", newTaskList);
	}
	
	/**
	 * Builds the gmPrize object from prizeGold, prizeLeaf, prizeItem and prizeMesg and then calls
	 * showInGameNotice. A missing number becomes 0, and a message shorter than 3 characters is
	 * replaced by the default text.
	 */
	public void sendNoticePrize(JSONObject noticeDic)
	{
		if(noticeDic == null)
		{
			return;
		}
		int prizeCoin = noticeDic.optInt("prizeGold");
		int prizeLeaf = noticeDic.optInt("prizeLeaf");
		String prizeItem = noticeDic.optString("prizeItem");
		if(prizeItem == null)
		{
			prizeItem = "";
		}
		String prizeMesg = noticeDic.optString("prizeMesg");
		if(prizeMesg == null || prizeMesg.length() < 3)
		{
			prizeMesg = "Great! You finished an install task and just received the bonus.";
		}
		
		JSONObject prize = new JSONObject();
		try {
			prize.put("coin",prizeCoin);
			prize.put("leaf", prizeLeaf);
			prize.put("items", prizeItem);
			prize.put("hint", prizeMesg);
		} catch (JSONException e) {
			e.printStackTrace();
		}			
		mgr.setConfigValue("gmPrize", prize);
		
		mgr.showInGameNotice();
	}
	
	public void sendServerHandler()
	{
	}
	
	/**
	 * Reports an item purchase to statItem.php under the game server URL, with the player's level
	 * from game resource 4 and the costs as strings. The udid is sent empty and the OS fields as
	 * 0; the reply is only logged.
	 */
	public void sendBuyItemReportOperation(String itemID, String itemType, int cost, int costType)
	{
		final SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		RequestParams params = new RequestParams();
		
		String hmac = mgr.getLocalMacAddress();
		String userID = mgr.getCurrentUserID();		
		int level = mgr.getGameDataListener().getGameResource(4);
		String url = mgr.getGameServerURL();
		
		String version = mgr.getPackageVersion();
		String subID = mgr.getSubAppID();
		
		params.put("appID", mgr.getKTopStatAppID());		
		params.put("itemID", itemID);
		params.put("itemType", itemType);		
		params.put("userID", userID);
		params.put("level", ""+level);
		params.put("cost", ""+cost);
		params.put("costType", ""+costType);
		params.put("udid", "");
		params.put("hmac", hmac);
		params.put("country", mgr.getUserCountryCode());
		params.put("devModel", SNSMiscUtil.getDeviceModel());
		params.put("clientVer", version);
		params.put("osType", "0");		
		params.put("osVer", "0");
		params.put("subID", subID);

		SNSHttpHelper.post(url+"statItem.php", params, new AsyncHttpResponseHandler() {
		    @Override
		    public void onSuccess(String content) {
		    	mgr.logErrorInfo(content);
		    }
		});
	}

}
