package com.game.apphelperbase;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.game.apphelper.SNSGameHelper;
import com.game.utils.Base64;
import com.game.utils.Base64DecoderException;
import com.game.utils.CSVReader;
import com.game.utils.DESUtil;
import com.game.utils.MD5Util;
import com.game.utils.NovasmobiHelper;
import com.game.utils.PlistHandler;
import com.game.utils.SNSAmazonHelper;
import com.game.utils.SNSApplicationListener;
import com.game.utils.SNSBindMailHelper;
import com.game.utils.SNSConfigManager;
import com.game.utils.SNSDialogListener;
import com.game.utils.SNSFBFriendListListener;
import com.game.utils.SNSFacebookHelper;
import com.game.utils.SNSFacebookListener;
import com.game.utils.SNSFileUtil;
import com.game.utils.SNSGameDataListener;
import com.game.utils.SNSGoogleBillingHelper;
import com.game.utils.SNSHttpHelper;
import com.game.utils.SNSJNIHelper;
import com.game.utils.SNSLoadItemsRequest;
import com.game.utils.SNSMiscUtil;
import com.game.utils.SNSPromotionViewController;
import com.game.utils.SNSServerHelper;
import com.game.utils.SNSStatsHelper;
import com.game.utils.SNSUMengHelper;
import com.game.utils.ZLibUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

/**
 * Abstract: a subclass supplies getGoogleLicenseKey and overrides whichever of the empty hooks
 * near the end its game uses. Implementing the four listener interfaces lets the config manager,
 * server helper and load-items request call back into the same instance that setSlotsCasino or
 * initSession registers.
 */
public abstract class SNSGameHelperBase implements SNSGameDataListener, SNSApplicationListener, SNSFacebookListener, SNSLoadItemsRequest.SNSLoadItemsListener{

	private static int NOTIFY_ID = 1;
	
	/**
	 * Resource codes that getIAPItemType returns for booster, collection and key items; coins and
	 * gems use the plain codes 1 and 2. These are the same integers that addGameResource and
	 * getGameResource pass to native code.
	 */
	public static final int RESOURCE_TYPE_BOOSTER_X3 = 101;
	public static final int RESOURCE_TYPE_BOOSTER_X5 = 102;
    public static final int RESOURCE_TYPE_BOOSTER_X10 = 103;
    public static final int RESOURCE_TYPE_COLLECTION_ITEM = 104;
	public static final int RESOURCE_TYPE_MACHINE_KEY = 105;
	
	/**
	 * Host screen, assigned only by setSlotsCasino. Many methods post work through it without a
	 * null check, so setSlotsCasino must run before any of them, runOnUIThread included.
	 */
	protected SlotsCasinoBase slotsCasino = null;
	
	/**
	 * Persisted inside the save file under the key extInfo. Every read of the save file replaces
	 * this object, so references taken earlier go stale after a load.
	 */
	protected JSONObject extraInfo = null; // 存放临时信息
    /**
     * Keyed by item ID. It is null until loadIapItemList succeeds, and once set it stays for the
     * life of this object, because the loader returns early when it is non-null.
     */
    protected JSONObject iapItemList = null; // IAP的商品列表
    /**
     * Keyed by coupon ID. It stays null until a downloaded coupon file parses, and keeps its
     * previous contents when a later read finds no file.
     */
    protected JSONObject couponsList = null; // 兑换码信息
    /**
     * Keyed by the ID field of each remote-file entry; loadRemoteFiles merges into it and never
     * clears it.
     */
    protected JSONObject m_remoteMachines = null; // 远程机器信息
    protected String curItemID = null; // 当前购买的活动ID
    /**
     * Cached config manager, null until setSlotsCasino or initSession runs; every method that
     * reads mgr2 depends on one of them having been called.
     */
    protected SNSConfigManager mgr2 = null;

	public static boolean loadedSlotsCasino = false;
	
	/**
	 * Game data text read by loadSaveData and held until onGameSceneLoaded hands it to native
	 * code; null means nothing is waiting.
	 */
	private String loadedGameData = null;

    int clickOfferButtonCount = 0;

    public int countSort = 0;
	
    /**
     * Both objects are created up front so the extra-info accessors and loadRemoteFiles have a
     * target before any save or config is read. iapItemList and couponsList stay null until their
     * loaders run.
     */
    public SNSGameHelperBase()
    {
    	extraInfo = new JSONObject();
    	m_remoteMachines = new JSONObject();
    }
    
	/**
	 * Registers this instance as delegate or listener with four singletons and caches the config
	 * manager. Calling it again only re-registers the same instance.
	 */
	public void setSlotsCasino(SlotsCasinoBase sc){
		slotsCasino = sc;
		
		mgr2 = SNSConfigManager.getConfigManager();

        SNSServerHelper.getHelper().setAppDelegate(this);
        SNSConfigManager.getConfigManager().setGameDataListener(this);
        SNSConfigManager.getConfigManager().registerSNSFacebookListener(this);
        SNSLoadItemsRequest.getSNSLoadItemsRequest().setSNSLoadItemsListener(this);
    }

    /**
     * Does the same registrations as setSlotsCasino but leaves slotsCasino untouched, for callers
     * that need the callbacks wired without setting a host.
     */
    public void initSession()
    {
        mgr2 = SNSConfigManager.getConfigManager();

        SNSServerHelper.getHelper().setAppDelegate(this);
        SNSConfigManager.getConfigManager().setGameDataListener(this);
        SNSConfigManager.getConfigManager().registerSNSFacebookListener(this);
        SNSLoadItemsRequest.getSNSLoadItemsRequest().setSNSLoadItemsListener(this);
    }

	/**
	 * Fills iapItemList once. On platforms 0, 1 and 14 a downloaded hashed file,
	 * item_iapitemlist_new, wins; otherwise a bundled CSV resource chosen by platform is read. The
	 * CSV path calls setGoldsAmount afterwards, while the downloaded-file path returns before
	 * reaching that call.
	 */
	private void loadIapItemList(){
		if(iapItemList != null){
			return;
		}

        SNSConfigManager configMgr = SNSConfigManager.getConfigManager();
		configMgr.getResourceString("app_name", null);

        String obsolete = configMgr.getConfigPath() + "/"+"item_iapitemlist_new";
        // The downloaded file is only considered when it exists and the current platform is 0, 1
        // or 14; every other platform reads a bundled resource.
        if(new File(obsolete).exists() &&
                (SNSConfigManager.PLATFORM_CURRENT == 0 || SNSConfigManager.PLATFORM_CURRENT == 1 ||
                 SNSConfigManager.PLATFORM_CURRENT == 14)){
            String jsonString = configMgr.readHashedSaveData(obsolete);
            if(jsonString != null){
                try {
                    // The file holds a JSON array of item objects, and each is re-keyed by its ID
                    // field, so a later entry with the same ID replaces an earlier one. A parse
                    // failure falls through to the bundled resource below.
                    JSONArray arr = new JSONArray(jsonString);
                    iapItemList = new JSONObject();
                    for(int i = 0; i < arr.length(); i++){
                        JSONObject obj = arr.optJSONObject(i);
                        iapItemList.putOpt(obj.optString("ID"), obj);
                    }
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Default bundled list. Platforms 4 and 7 share one alternative. Platform 9 picks between
        // two more by the operator code that getThaiPlatformType reports: 1 chooses the first, and
        // any other value chooses the second.
        int iapID = configMgr.getResourceID("iapitemlist", "raw");

		if(SNSConfigManager.PLATFORM_CURRENT == 4||
                SNSConfigManager.PLATFORM_CURRENT == 7) {
			iapID = configMgr.getResourceID("iapitemlist_maxis", "raw");
		}else if((SNSConfigManager.PLATFORM_CURRENT == 9)){
            int platformType = getThaiPlatformType();
            if(platformType == 1){
                iapID = configMgr.getResourceID("iapitemlist_thaitdp", "raw");
            }else{
                iapID = configMgr.getResourceID("iapitemlist_thaiais", "raw");
            }
		}

		Context ctx = configMgr.getContext();
		InputStream is = ctx.getResources().openRawResource(iapID); 
		
		try {
			// The CSV is decoded as UTF-8 and CSVReader turns its comma-separated rows into a
			// dictionary. Any exception here is dropped, which can leave iapItemList null, so the
			// check below then skips setGoldsAmount.
			InputStreamReader ir=new InputStreamReader(is, "UTF-8");
			iapItemList = CSVReader.readCSVFileIntoDictionary(ir, ',');
			configMgr.logErrorInfo("fileHash:" + iapItemList.toString());
			ir.close();
			is.close();
		} catch (Exception e) {
		}
		
		if(iapItemList != null){
            setGoldsAmount();
		}
	}
	
	/**
	 * Rebuilds couponsList from the downloaded hashed file item_coupons_new, a JSON array of
	 * coupon objects keyed here by ID. When the file is absent or isn't a JSON array, the method
	 * returns early and the previous couponsList stays in place; a single bad entry is skipped
	 * without stopping the rest.
	 */
	private void loadCouponsList(){
        SNSConfigManager configMgr = SNSConfigManager.getConfigManager();
		String fullPath = configMgr.getConfigPath()+"/"+"item_coupons_new";
		String jsonString = configMgr.readHashedSaveData(fullPath);

		if(jsonString == null){
			return;
		}

        JSONArray arr = null;
		try {
			arr = new JSONArray(jsonString);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if(arr == null){
			return;
		}
		
		couponsList = new JSONObject();
		for(int i = 0; i < arr.length(); i++){
			JSONObject obj;
			try {
				obj = arr.getJSONObject(i);
				couponsList.putOpt(obj.optString("ID"), obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Hands the downloaded mission file item_mission_new, unparsed, to native setServerMission on
	 * the GL thread. getGameConfigParam in this class returns null for type 5, so a subclass must
	 * answer type 5 with a game name before this runs; one specific name skips missions entirely.
	 */
	public void loadTaskList(){
        String gameName = getGameConfigParam(5);
        if(gameName.equals("titanslotsiii")){
            return;
        }

        SNSConfigManager configMgr = SNSConfigManager.getConfigManager();
		final String fullPath = configMgr.getConfigPath()+"/"+"item_mission_new";
		final String jsonString = configMgr.readHashedSaveData(fullPath);
		if(jsonString == null){
			return;
		}

        // The mission data is posted only once a Cocos2dx activity exists; otherwise this call
        // drops it.
        if(Cocos2dxHelper.getActivity() == null){
            return;
        }

        runOnGLThread(new Runnable(){
            public void run() {
                setServerMission(jsonString);
            }
        });
	}
	
	private boolean isSubApp(int type, String subAppList){
		if(subAppList == null || subAppList.length() == 0 || subAppList.equals("all")){
			return true;
		}
		
		String[] arr = subAppList.split(",");
		for(String str: arr){
			int app = Integer.parseInt(str);
			if(app == type){
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Merges the downloaded item_remotefiles file into m_remoteMachines. The file is a JSON object
	 * whose item_remotefiles array holds entries, keyed here by ID. A missing array or malformed
	 * text ends in the catch below and leaves earlier entries intact.
	 */
	private void loadRemoteFiles(){

        SNSConfigManager configMgr = SNSConfigManager.getConfigManager();
		String fullPath = configMgr.getConfigPath()+"/"+"item_remotefiles";
		String jsonString = configMgr.readHashedSaveData(fullPath);
		
		if(jsonString == null){
			return;
		}
		
		try{
			JSONObject obj = new JSONObject(jsonString);
			JSONArray remoteFiles = obj.optJSONArray("item_remotefiles");
			for(int i = 0; i < remoteFiles.length(); i++){
				JSONObject ji = remoteFiles.optJSONObject(i);
				m_remoteMachines.putOpt(ji.optString("ID"), ji);
			}

            configMgr.logErrorInfo("loadRemoteFiles run");
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the live table, not a copy, and does not trigger loading, so the result is null
	 * until loadIapItemList has succeeded.
	 */
	public JSONObject getIAPItems(){
		return iapItemList;
	}
	
	/**
	 * Loads the table on demand when it is still null, then returns its JSON text.
	 */
	public String getIAPItemsString(){
		if(iapItemList == null){
			Log.d("IAPERR", "SNSGameHelperBase.java:iapItemList is null");
			loadIapItemList();
		}
		return iapItemList.toString();
	}
	
	/**
	 * Returns null, without loading, while the table is unset; otherwise returns a fresh list of
	 * every item ID in the table's key order.
	 */
	public ArrayList<String> getIAPItemIDList(){
		if(iapItemList == null){
			return null;
		}
		
		ArrayList<String> lst = new ArrayList<String>();
		Iterator<String> it = iapItemList.keys();
		while(it.hasNext()){
			lst.add(it.next());
		}
		
		return lst;
	}
	
	/**
	 * Loads on demand. The ID must be a key of the table, because the lookup result is
	 * dereferenced directly. A missing ItemName field yields an empty string.
	 */
	public String getIAPItemName(String itemID){
		if(iapItemList == null){
			loadIapItemList();
		}
		JSONObject iap = iapItemList.optJSONObject(itemID);
		return iap.optString("ItemName");
	}
	
	/**
	 * Maps an item type label to a resource code by exact, case-sensitive match: coin gives 1, gem
	 * 2, super booster 102, slot machine key 105, and any other text 0.
	 */
	public int getIAPItemType(String type){
		if(type.equals("coin")){
			return 1;
		}
		
		if(type.equals("gem")){
			return 2;
		}
        if(type.equals("booster")){
            return RESOURCE_TYPE_BOOSTER_X3;
        }
        if(type.equals("super booster")){
            return RESOURCE_TYPE_BOOSTER_X5;
        }
        if(type.equals("ultimate booster")){
            return RESOURCE_TYPE_BOOSTER_X10;
        }
		if(type.equals("collection item")){
			return RESOURCE_TYPE_COLLECTION_ITEM;
		}
		if(type.equals("slot machine key")){
			return RESOURCE_TYPE_MACHINE_KEY;
		}
		return 0;
	}
	
	/**
	 * Like getIAPItemName, this loads on demand and expects the ID to exist; a missing or
	 * non-numeric BaseQuantity reads as 0.
	 */
	public int getIAPBaseQuantity(String itemID){
		if(iapItemList == null){
			loadIapItemList();
		}
		JSONObject iap = iapItemList.optJSONObject(itemID);
		return iap.optInt("BaseQuantity");
	}

    /**
     * The order matters: the IAP table comes first because setIAPBonusPercent at the end reads it.
     * onGoesForground calls this again, but loadIapItemList returns at once when its table is
     * already set, so a foreground reload only refreshes coupons, missions, remote files and the
     * initChristmasDayMachine values.
     */
    @Override
	public void loadConfigFiles(){
		loadIapItemList();
		loadCouponsList();	
		loadTaskList();
		loadRemoteFiles();
		initChristmasDayMachine();
        setIAPBonusPercent();
	}
	
	/**
	 * Reads the private save file, verifies and strips its hash, replaces extraInfo from extInfo,
	 * and holds the data field in loadedGameData. setGameData(null) is called on every path,
	 * success included; the real data reaches native code only later, in onGameSceneLoaded.
	 */
	public void loadSaveData(){

        // Cleared first so that data from an earlier load can't be pushed if this read fails.
        loadedGameData = null;

        SNSConfigManager configMgr = SNSConfigManager.getConfigManager();
        String saveFileName = configMgr.getSaveFileName();
        if(!configMgr.isUserFileExists(saveFileName)){
            setGameData(null);
            return;
        }

        String jsonStr = null;
        try{
            jsonStr = SNSFileUtil.readTextFromInputStream(configMgr.getContext().openFileInput(saveFileName));
            // A save whose hash doesn't verify is not parsed at all; native code gets null and
            // extraInfo keeps its current contents.
            if(configMgr.verifySaveDataWithHash(jsonStr) == false){
                configMgr.logErrorInfo(saveFileName + " is corrupt, refuse to read it.");
                setGameData(null);
                return;
            }

            jsonStr = configMgr.stripHashFromSaveData(jsonStr);
            JSONObject json = new JSONObject(jsonStr);
            // A save without extInfo still leaves extraInfo as an empty object, which keeps
            // extraInfo non-null after a successful load.
            extraInfo = json.optJSONObject("extInfo");
            if(extraInfo == null){
                extraInfo = new JSONObject();
            }

            // optString returns an empty string when the data field is missing, so loadedGameData
            // is non-null after any successful parse.
            loadedGameData = json.optString("data");
            setGameData(null);
            configMgr.logErrorInfo("load game data ok:" + jsonStr);
        }
        catch(Exception e){
            setGameData(null);
            configMgr.logException(e);
        }
	}
	
	/**
	 * Performs the same read as loadSaveData, including replacing extraInfo, but returns the data
	 * field instead of holding it. It returns an empty string when the file is missing or fails
	 * its hash check, and null when reading or parsing throws.
	 */
	public String getGameDataString()
	{
		String gameData = null;

        SNSConfigManager configMgr = SNSConfigManager.getConfigManager();
        String saveFileName = configMgr.getSaveFileName();
        if(!configMgr.isUserFileExists(saveFileName)){
            setGameData(null);
            return "";
        }

        String jsonStr = null;
        try{
            jsonStr = SNSFileUtil.readTextFromInputStream(configMgr.getContext().openFileInput(saveFileName));
            if(configMgr.verifySaveDataWithHash(jsonStr) == false){
                configMgr.logErrorInfo(saveFileName + " is corrupt, refuse to read it.");
                setGameData(null);
                return "";
            }

            jsonStr = configMgr.stripHashFromSaveData(jsonStr);
            JSONObject json = new JSONObject(jsonStr);
            extraInfo = json.optJSONObject("extInfo");
            if(extraInfo == null){
                extraInfo = new JSONObject();
            }

            gameData = json.optString("data");
            setGameData(null);
            configMgr.logErrorInfo("load game data ok:" + jsonStr);
        }
        catch(Exception e){
            setGameData(null);
            configMgr.logException(e);
        }
		
		return gameData;
	}
	
	/**
	 * Runs once the game scene exists. serverUrl is read here, so every server request method
	 * depends on this call having happened first. Held save data is pushed to native code once and
	 * then cleared, and the unlock ticket icons are refreshed from extraInfo.
	 */
	public void onGameSceneLoaded(){
		serverUrl = SNSConfigManager.getConfigManager().getSystemInfoValue("kMiscServerURL");

		if(loadedGameData != null){
			setGameData(loadedGameData);
			loadedGameData = null;
		}
		
		updateUnlockTicketStatus();
	}

	public void onStart(){
        onResumeFromBackgroundNative();
    }
	
	/**
	 * Tells the server helper first, then posts sendSessionSpinStat to the GL thread; that hook is
	 * empty in this class and subclasses can override it.
	 */
	public void onGoesBackground(){
        SNSServerHelper.getHelper().onApplicationGoesBackground();
        runOnGLThread(new Runnable() {
            public void run() {
                sendSessionSpinStat(); // 发送数据统计
            }
        });
    }
	
	/**
	 * The server helper is told first, then configuration is reloaded (see loadConfigFiles for
	 * which tables actually change), and native code is notified last.
	 */
	public void onGoesForground(){
        SNSServerHelper.getHelper().onApplicationGoesForground();
        // 重新加载一些最新的配置文件
        loadConfigFiles();
        onResumeFromBackgroundNative();
	}

    /**
     * clearAllNotification is an empty hook in this class.
     */
    public void onResume(){
        SNSServerHelper.getHelper().onResume();
        clearAllNotification();
    }

    public void onPause(){
    }

    public void clearAllNotification(){
    }
	
	/**
	 * Returns the raw stored value, and callers cast it to what they stored, such as a String for
	 * coupon versions or a JSONArray for unlock tickets. A null key or a missing extraInfo gives
	 * null.
	 */
	public Object getExtraInfo(String key){
		if(extraInfo == null || key == null){
			return null;
		}

		return extraInfo.opt(key);
	}
	
	/**
	 * optInt yields 0 for a missing key and also converts numeric strings, so a value stored as
	 * the text 12 reads back as 12.
	 */
	public int getExtraInfoInt(String key){
		if(extraInfo == null || key == null){
			return 0;
		}

		return extraInfo.optInt(key);
	}
	
	/**
	 * Creates extraInfo when it is absent. Per org.json, putting a null value removes the key, and
	 * errors such as a non-finite number are silently dropped. Changes stay in memory until
	 * saveGame or saveGameData writes the file.
	 */
	public void setExtraInfo(String key, Object obj){
		if(key == null){
			return;
		}

		if(extraInfo == null){
			extraInfo = new JSONObject();
		}
		
		try {
			extraInfo.put(key, obj);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Integer variant. The value lives only in memory until the next save writes it.
	 */
	public void setExtraInfoInt(String key, int value){
		if(key == null){
			return;
		}
		
		if(extraInfo == null){
			extraInfo = new JSONObject();
		}
		
		try {
			extraInfo.put(key, value);
		} catch (Exception e) {
		}
	}
    /**
     * String variant; as with setExtraInfo, a null value removes the key.
     */
    public void setExtraInfoString(String key, String value){
        if(key == null){
            return;
        }

        if(extraInfo == null){
            extraInfo = new JSONObject();
        }

        try {
            extraInfo.put(key, value);
        } catch (Exception e) {
        }
    }
	
	/**
	 * Forwards to native code on the calling thread and discards the native result. Code 1 is
	 * coins, as onAddFreeCoins shows.
	 */
	public void addGameResource(int res, int amount){
		addGameResourceNative(res, amount);
	}
	
	/**
	 * Reads a resource count from native code; checkDailyBonus reads code 4 as the player level.
	 */
	public int getGameResource(int res){
		return getGameResourceNative(res);
	}
	
	public void onAddFreeCoins(int amount){
		addGameResource(1, amount);
	}
	
	/**
	 * Posts the grant to the GL thread, so onBuyIAPItemNative and the native callback it makes run
	 * there instead of on the billing or UI thread that called.
	 */
	public void onBuyIAPItem(final String itemID, final int amount, final String tid){

        runOnGLThread(new Runnable(){
			public void run(){
				onBuyIAPItemNative(itemID, amount, tid);
			}
		});
	}
	
	/**
	 * Labels the purchase Amazon on platform 1 and GooglePlay on every other platform, then hands
	 * the transaction ID, the item ID and that label, in that order, to the native purchase
	 * callback.
	 */
	public void onBuyIAPItemNative(String itemID, int amount, String tid){
		int platformType = SNSConfigManager.PLATFORM_CURRENT;
        String billingType = "GooglePlay";
        if(platformType == 1){
            billingType = "Amazon";
        }else {
            billingType = "GooglePlay";
        }

        callLuaPurchaseCallbackNative(tid, itemID, billingType);

		return;
	}
	
	public int getNewPlayChargeCount(){
		return getNewPlayChargeCountNative();
	}
	
	/**
	 * Returns null for a null ID, an unloaded list or an unknown ID.
	 */
	public JSONObject getCouponInfo(String couponID){
		if(couponID == null){
			return null;
		}
		
		if(couponsList == null){
			return null;
		}
		
		return couponsList.optJSONObject(couponID);
	}
	
	/**
	 * Builds {"couponsObj": [...]} from every loaded coupon that passes isCouponValid. Returns
	 * null when no coupon list is loaded, and an empty array when no coupon passes.
	 */
	public String getValidCouponList(){
		if(couponsList == null){
			return null;
		}
		
		JSONObject coupons = new JSONObject();
		JSONArray couponObjs = new JSONArray();
		
		JSONArray names = couponsList.names();
		for(int i = 0; i < names.length(); i++){
			String key = null;
			try {
				key = names.getString(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			JSONObject couponInfo = couponsList.optJSONObject(key);
			if(!isCouponValid(couponInfo)){
				continue;
			}
			couponObjs.put(couponInfo);
		}
		
		try {
			coupons.putOpt("couponsObj", couponObjs);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String jsonStr = coupons.toString();
		return jsonStr;
	}
	
	/**
	 * Runs three checks in order: total payment within the coupon's money range (skipped in debug
	 * mode), the current time within its date window, and a version not already recorded as used.
	 * maxMoney and minMoney must be integer text, because parseInt throws otherwise.
	 */
	private boolean isCouponValid(JSONObject couponInfo){
	  
		 // The bounds are multiplied by 100 before comparing, so minMoney 5 and maxMoney 50 accept
		 // a getTotalPayment of 500 through 5000 inclusive. The base getTotalPayment answers 1, so
		 // real values come from a subclass.
		 int maxMoney = Integer.parseInt(couponInfo.optString("maxMoney"));
		 int minMoney = Integer.parseInt(couponInfo.optString("minMoney"));

         // 用消费额进行判断
		 int totalPayment = getTotalPayment();
		 if(!SNSConfigManager.DEBUG_MODE){
		     if(totalPayment < minMoney*100 || totalPayment > maxMoney*100){
			     return false;
		    }
		}
		
		String dateStartStr = couponInfo.optString("dateStart");
		String dateEndStr = couponInfo.optString("dateEnd");
		// Dates are parsed as yyyy-MM-dd HH:mm in the device's default time zone. If the start
		// date fails to parse, the end date is never parsed either, and both window checks are
		// skipped.
		SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		Date dateStart = null;
		Date dateEnd = null;
		
		try {
			dateStart = ft.parse(dateStartStr);
			dateEnd = ft.parse(dateEndStr);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		Date today = new Date();
		
		if(dateStart != null && today.compareTo(dateStart) < 0){
			return false;
		}
		
		// Both ends of the window are inclusive: a time equal to dateStart or dateEnd passes.
		if(dateEnd != null && today.compareTo(dateEnd) > 0){
			return false;
		}
		
		// 通过检查
		String couponID = couponInfo.optString("ID");
		String ver = couponInfo.optString("ver");
        // A coupon whose ID is C7 and whose ver is 2 is rejected once extraInfo holds couponVer-C7
        // with the value 2; a different stored version, or none, lets it through.
        String key = String.format("couponVer-%s", couponID);
		String verInStore = (String)getExtraInfo(key);
		if(verInStore != null && verInStore.equals(ver)){
			return false;
		}
		
		return true;
	}
	
	/**
	 * Reads kChristmasDayMachineData as four pipe-separated fields (start time, coins per counter,
	 * coin number and current counter) and falls back to a built-in default when the setting is
	 * unset. The split pattern is [|] because split takes a regular expression, in which a bare
	 * pipe would match the empty string. A value with fewer than four fields throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void initChristmasDayMachine(){
		String paraStr = SNSConfigManager.getConfigManager().getConfigValue("kChristmasDayMachineData");
		if(paraStr == null || paraStr.length() == 0){
			paraStr = "2015-01-01 21:00|50000|500000|100000000";
		}
		
		String[] arr = paraStr.split("[|]");
		// getTimeForValue turns the start text into the integer time value that native code
		// receives, using the config manager.
		int counterStartTime = getTimeForValue(arr[0]);
		double coinPerCounter = Double.parseDouble(arr[1]);
		double coinNumber = Double.parseDouble(arr[2]);
		double curCounter = Double.parseDouble(arr[3]);
		initChristmasDayMachineNative(counterStartTime, coinPerCounter, coinNumber, curCounter);
	}

	/**
	 * Loads the IAP table if needed and gives up when it is still null afterwards.
	 */
	public void setIAPBonusPercent(){
        if(iapItemList == null){
            loadIapItemList();
        }

        if(iapItemList == null){
            return;
        }

        JSONArray names = iapItemList.names();

        for(int i = 0; i < names.length(); i++){
            String item = null;
            try {
                item = names.getString(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JSONObject json = iapItemList.optJSONObject(item);
            Integer.parseInt(json.optString("BonusRate"));
        }

    }
	
	/**
	 * Normalizes the ID with convertAndroidItemID before the lookup, so Special_Gems_3 finds the
	 * entry gem_3. An unknown ID gives 0, and a missing Quantity also reads as 0.
	 */
	public int getIAPItemCount(String itemID){
		if(iapItemList == null){
			loadIapItemList();
		}
		
		String itemID2 = convertAndroidItemID(itemID);
		
		JSONObject item = iapItemList.optJSONObject(itemID2);

		if(item == null){
			return 0;
		}
		
		return item.optInt("Quantity");
	}
	
	/**
	 * Lowercases with Locale.US so the result doesn't depend on the device language, then rewrites
	 * a leading special_gems to gem. replace swaps every occurrence, but only names that start
	 * with special_gems reach it.
	 */
	public String convertAndroidItemID(String itemID){
		itemID = itemID.toLowerCase(Locale.US);

		if(itemID.startsWith("special_gems")){
			itemID = itemID.replace("special_gems", "gem");
		}
        return itemID;
    }
	
	/**
	 * Starts a purchase. The text after the last dot of a store product ID becomes the item ID, so
	 * com.example.coin10 gives coin10, and a name without dots is used whole. The ID is then
	 * normalized and routed by PLATFORM_CURRENT to a billing helper on the UI thread; platforms
	 * with no branch below start nothing.
	 */
	public void buyIAPItem(String productID){
		int pos = productID.lastIndexOf(".");
		
		String itemID = productID;
		if(pos >= 0){
			itemID = productID.substring(pos+1);
		}
		
		// Stops any leftover pending-purchase thread before a new purchase starts.
		onBuyIAPItemFinished();

        String p_itemID = convertAndroidItemID(itemID);
		// Kept in a field because the platform 0, 1 and 14 runnables read pendingParam when they
		// run, not when they are posted; the other plugin branches capture p_itemID instead.
		pendingParam = p_itemID;

        // In debug mode, except on platforms 1 and 14, the purchase is granted at once: the
        // current time serves as the transaction ID, the amount is 0, and no store is contacted.
        if(SNSConfigManager.DEBUG_MODE &&
                SNSConfigManager.PLATFORM_CURRENT != 1 &&
                SNSConfigManager.PLATFORM_CURRENT != 14){
            long curTime = mgr2.getCurrentTime();
            onBuyIAPItem(p_itemID, 0, curTime+"");
            return;
        }

		// Platform 0 calls the Google billing helper and then a second payment helper with the
		// same ID. An IllegalStateException from either shows a short retry toast instead of
		// propagating.
		if(SNSConfigManager.PLATFORM_CURRENT == 0){
			slotsCasino.runOnUiThread(new Runnable()
	          {
	              public void run()
	              {
	            	  try {
                          SNSGoogleBillingHelper.getHelper().buyItem(pendingParam);
                          NovasmobiHelper.getHelper().pay(pendingParam);
                      }catch(IllegalStateException e){
	            		  Toast.makeText(slotsCasino, "Please retry in a few seconds.", Toast.LENGTH_SHORT).show();
	            	  }
	              }
	          });
		}
		else if(SNSConfigManager.PLATFORM_CURRENT == 1){
			slotsCasino.runOnUiThread(new Runnable()
	          {
	              public void run()
	              {
            	      SNSAmazonHelper.getHelper().buyItem(pendingParam);
	              }
	          });
		}
        else if(SNSConfigManager.PLATFORM_CURRENT == 14){
            slotsCasino.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    // The plugin helper, its getter and its method are named by strings, so the
                    // compiler doesn't check that they exist.
                    SNSConfigManager.callPluginMethod("APUSHelper", "getHelper", "buy", pendingParam);
                }
            });
        }
		else if(SNSConfigManager.PLATFORM_CURRENT == 4){
			slotsCasino.runOnUiThread(new Runnable(){
				public void run(){
                    slotsCasino.runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            SNSConfigManager.callPluginMethod("SNSMaxisBillingHelper", "getHelper", "buyItem", p_itemID);
                        }
                    });
				}
			});
		}
        else if(SNSConfigManager.PLATFORM_CURRENT == 5){
            slotsCasino.runOnUiThread(new Runnable(){
                public void run(){
                    // On platform 5, a player whose native play-charge count is above 0 is sold
                    // the fixed item coin15 whatever was requested; otherwise the requested ID
                    // goes through.
                    int playChargeCount = getNewPlayChargeCountNative();
                    if(playChargeCount > 0){
                        String cypayItemID = "coin15";
                        SNSConfigManager.callPluginMethod("SNSCYPayHelper", "getHelper", "buyItem", cypayItemID);
                    }else{
                        SNSConfigManager.callPluginMethod("SNSCYPayHelper", "getHelper", "buyItem", p_itemID);
                    }
                }
            });
        }
        else if(SNSConfigManager.PLATFORM_CURRENT == 7){
            slotsCasino.runOnUiThread(new Runnable(){
                public void run(){
                    SNSConfigManager.callPluginMethod("SNSMolBillingHelper", "getHelper", "buyItem", p_itemID);
                }
            });
        }
        else if(SNSConfigManager.PLATFORM_CURRENT == 8){
            slotsCasino.runOnUiThread(new Runnable(){
                public void run(){
                    SNSConfigManager.callPluginMethod("SNSParbatFtmBillingHelper", "getHelper", "buyItem", p_itemID);
                }
            });
        }
        else if(SNSConfigManager.PLATFORM_CURRENT == 9){
            slotsCasino.runOnUiThread(new Runnable(){
                public void run(){
                    SNSConfigManager.callPluginMethod("SNSParbatThaiBillingHelper", "getHelper", "buyItem", p_itemID);
                }
            });
        }
        else if(SNSConfigManager.PLATFORM_CURRENT == 11){
            slotsCasino.runOnUiThread(new Runnable(){
                public void run(){
                    SNSConfigManager.callPluginMethod("SNSPaypalBillingHelper", "getHelper", "buyItem", p_itemID);
                }
            });
        }
	}
	
    /**
     * Latest normalized item ID from buyIAPItem, read by the UI-thread purchase runnables.
     */
    private String pendingParam = null;
    private HandlerThread pendingThread = null;
    
    /**
     * Quits and forgets pendingThread when one is set. It is called at the start of every
     * buyIAPItem and from onDestroy.
     */
    public void onBuyIAPItemFinished(){
    	if(pendingThread != null){
    		pendingThread.quit();
    		pendingThread = null;
    	}

        return;
    }
	
	/**
	 * Unlike getIAPItemCount, this looks the ID up as given, without convertAndroidItemID. Unknown
	 * IDs and a missing Price both give 0.
	 */
	public int getIAPItemPriceInt(String itemID){
		if(iapItemList == null){
			loadIapItemList();
		}
		
		JSONObject item = iapItemList.optJSONObject(itemID);
		
		if(item == null){
			return 0;
		}
		
		return item.optInt("Price");
	}
	
	/**
	 * Formats the integer Price as one unit less followed by .99, so a Price of 5 is shown as
	 * $4.99. An unknown ID gives null.
	 */
	public String getIAPItemPrice(String itemID){
		if(iapItemList == null){
			loadIapItemList();
		}
		
		JSONObject item = iapItemList.optJSONObject(itemID);
		
		if(item == null){
			return null;
		}
		
		int price = item.optInt("Price");
		return "$"+String.valueOf(price-1) + ".99";
	}
	
	/**
	 * Collects the tid of each object in extraInfo's iapList array and skips entries that aren't
	 * objects; an object without tid adds an empty string. Returns null when iapList is absent.
	 */
	public ArrayList<String> getStoredTransactionIDList(){
		JSONArray list = extraInfo.optJSONArray("iapList");
		
		if(list == null){
			return null;
		}
		
		ArrayList<String> tidList = new ArrayList<String>();
		for(int i = 0; i < list.length(); i++){
			JSONObject obj = list.optJSONObject(i);
			if(obj == null){
				continue;
			}
			
			tidList.add(obj.optString("tid"));
		}
		
		return tidList;
	}
	
	/**
	 * Writes the save immediately: exportToString pulls fresh data from native code and wraps it
	 * with extraInfo and a hash. After a write, stats are saved on the UI thread when a host is
	 * set.
	 */
	public void saveGame(){

        mgr2.logErrorInfo("save game now");

		//save data
		String jsonStr = exportToString();
		// An empty export writes nothing, so the existing save is never overwritten with empty
		// text.
		if(jsonStr == null || jsonStr.length() <= 0){
			return;
		}
		saveToLocalFile(jsonStr);

        try {
            if (slotsCasino != null) {
                slotsCasino.runOnUiThread(new Runnable() {
                    public void run() {
                        SNSStatsHelper.getHelper().saveStats();
                    }
                });
            }
        }catch(Exception e){
            e.printStackTrace();
        }
	}
	
	/**
	 * Stores a save handed in from outside. Any hash is stripped, extraInfo is replaced by the
	 * incoming extInfo (or an empty object), and the gameData field becomes the data; when
	 * gameData is missing or empty, the whole incoming object's text is used as data instead. The
	 * result is rehashed and written, and a parse failure is thrown to the caller.
	 */
	public void saveGameData(String jsonStr) throws Exception{
        SNSConfigManager configMgr = SNSConfigManager.getConfigManager();
		System.out.println("saveGameData");
		//save data
		if(jsonStr == null || jsonStr.length() <= 0){
			return;
		}
		
		String jsonStr2 = configMgr.stripHashFromSaveData(jsonStr);
		JSONObject obj = new JSONObject(jsonStr2);
		extraInfo = obj.optJSONObject("extInfo");
		if(extraInfo == null){
			extraInfo = new JSONObject();
		}
		
		String gameData = obj.optString("gameData");
		if(gameData.equals("")){
			gameData = obj.toString();
		}
		
		jsonStr = exportToString(gameData);
		saveToLocalFile(jsonStr);

        try {
            if (slotsCasino != null) {
                slotsCasino.runOnUiThread(new Runnable() {
                    public void run() {
                        SNSStatsHelper.getHelper().saveStats();
                    }
                });
            }
        }catch(Exception e){
            e.printStackTrace();
        }
	}

    /**
     * Posts to the UI thread and forwards the event name and its parameter text, by name, to the
     * analytics plugin.
     */
    public void firebaseLogEvent(final String eventName, final String paramsStr){

        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                SNSConfigManager.callPluginMethod("FirebaseHelper", "getHelper", "firebaseLogEvent", eventName, paramsStr);
            }
        });
    }
    /**
     * Passes the app ID and three ad unit IDs to the ad plugin on the UI thread.
     */
    public void setAdmobKey(final String appId, final String bannerUnitId, final String interstitialUnitId, final String videoUnitId){
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                SNSConfigManager.callPluginMethod("AdHelperAdMob", "getHelper", "setAdmobKey",appId,bannerUnitId,interstitialUnitId,videoUnitId);
            }
        });

    }

    /**
     * Refreshed by the check that hasADMobInterstitial posts.
     */
    public boolean isADMobInterstitial = false;
    /**
     * Posts a readiness query to the UI thread and returns the field as it stands when this method
     * returns. The posted runnable updates the field when it runs; a null plugin answer or
     * anything other than Boolean true sets it false.
     */
    public boolean hasADMobInterstitial(){
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Object object = SNSConfigManager.callPluginMethod("AdHelperAdMob", "getHelper", "isLoadInterstitialAd");
                if(object != null && (boolean)object == true){
                    isADMobInterstitial = true;
                }else
                    isADMobInterstitial = false;
            }
        });
        return isADMobInterstitial;
    }

    /**
     * Returns true as soon as the show request is posted, without knowing whether an ad was shown.
     */
    public boolean playADMobInterstitial(final String info){
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                SNSConfigManager.callPluginMethod("AdHelperAdMob", "getHelper", "showInterstitialAd",info);
            }
        });
        return true;
    }



    public boolean isADMobRewardVideo = false;
    /**
     * Same posted-check pattern as hasADMobInterstitial, here for reward video readiness.
     */
    public boolean hasADMobRewardVideo(){
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Object object = SNSConfigManager.callPluginMethod("AdHelperAdMob", "getHelper", "isLoadedRewardVideoAd");
                if(object != null && (boolean)object == true){
                    isADMobRewardVideo = true;
                }else
                    isADMobRewardVideo = false;
            }
        });
        return isADMobRewardVideo;
    }

    /**
     * Like playADMobInterstitial, this returns true once the request is posted.
     */
    public boolean playADMobRewardVideo(final String info){
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                SNSConfigManager.callPluginMethod("AdHelperAdMob", "getHelper", "showRewardedVideo",info);
            }
        });
        return true;
    }

    /**
     * Posts the native reward callback through the host's UI thread, so slotsCasino must be set.
     */
    public void admobVedioAdReward(){
        slotsCasino.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onVedioAdRewardNative();
            }
        });
    }


    /**
     * A Handler made with the no-argument constructor binds to the Looper of the thread that
     * constructs this object, so construction must happen on a thread with a Looper. The same
     * holds for the two handlers further down.
     */
    Handler appLovinVideoHandler = new Handler() {
        public void handleMessage(Message msg)
        {
        }
    };

    public void loadAd(){
        runOnUIThread(new Runnable(){
            public void run(){
            }
        });
    }

    public boolean isAdReady = false;
    /**
     * Sends message 0 to appLovinVideoHandler from the UI thread and returns true without waiting.
     */
    public boolean showAd(){
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                appLovinVideoHandler.sendEmptyMessage(0);
                System.out.println("~~~~~~~showAdDown");
            }
        });

        return true;
    }


    /**
     * Same posted-check pattern as hasADMobInterstitial, querying the video ad plugin's
     * haveVideoAd; the answer is also printed to standard output.
     */
    public boolean isAdReady(){
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Object object = SNSConfigManager.callPluginMethod("AdHelperApplovin", "getHelper", "haveVideoAd");
                if(object != null && (boolean)object == true){
                    System.out.println("~~~~~~"+"isAdReady " + "true");
                    isAdReady = true;
                }else{
                    System.out.println("~~~~~~"+"isAdReady " + "false");
                    isAdReady = false;
                }
            }
        });
        return isAdReady;
    }

	/**
	 * True only while the Facebook helper reports a logged-in session; FaceBookIsLogin below asks
	 * the same question.
	 */
	public boolean facebookLoginBefore(){
		if(SNSFacebookHelper.getHelper().isLoggedIn()){
			return true;
		}
		return false;
	}
    /**
     * Packs the login outcome as JSON with type fbLogin, success as the text 1 or 0, and uid, name
     * and token, then calls native code on the caller's thread. A null userID, userName or token
     * leaves that key out, because org.json removes keys put with null.
     */
    public void setFacebookUserInfo(boolean loginSucc, String userID, String userName, String token){

        JSONObject userData = new JSONObject();
        try {
            userData.put("type", "fbLogin");
            userData.put("success", loginSucc?"1":"0");
            userData.put("uid", userID);
            userData.put("name", userName);
            userData.put("token", token);
        }catch(JSONException e){
            e.printStackTrace();
        }

        setFacebookUserInfoNative(userData.toString());
    }

	public void facebookLogin(){
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                SNSFacebookHelper.getHelper().login();
            }
        });
	}
    public boolean FaceBookIsLogin(){
        if(SNSFacebookHelper.getHelper().isLoggedIn()){
            return true;
        }
        return false;
    }
    /**
     * The feed text is parsed on the UI thread, and invalid JSON sends nothing. name, caption,
     * description and picture come from the parsed JSON, with missing ones becoming empty strings,
     * while link always takes the fixed value.
     */
    public void facebookPublishFeed(final String feedDicStr){

        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Bundle params = new Bundle();
                JSONObject feedInfo = null;
                try {
                    feedInfo = new JSONObject(feedDicStr);
                }catch(JSONException e){
                    e.printStackTrace();
                    return;
                }
                params.putString("name", feedInfo.optString("name"));
                params.putString("caption", feedInfo.optString("caption"));
                params.putString("description", feedInfo.optString("description"));
                params.putString("link", "http://203.0.113.10/feed/auto.html?key=YOUR_FEED_KEY&fb_ref=Default");
                params.putString("picture", feedInfo.optString("picture"));

                FBOperationHelper facebook = FBOperationHelper.getHelper();
                facebook.sendFacebookFeed(params);
            }
        });
    }
    public void facebookLogout(){
        SNSFacebookHelper.getHelper().logout();
    }

	public void facebookInviteFriend(){
		// Starts the Facebook helper's invite action; facebookInviteOrFeed starts its
		// invite-or-feed action instead.
		SNSFacebookHelper.getHelper().startAction(SNSFacebookHelper.ACTION_SEND_INVITE);
	}
	
	public void facebookInviteOrFeed(){
		SNSFacebookHelper.getHelper().startAction(SNSFacebookHelper.ACTION_INVITE_OR_FEED);
	}
	
	/**
	 * Builds the save text that loadSaveData expects: data from native getGameData, extInfo from
	 * extraInfo, then a hash added by the config manager. A put failure is logged, and the object
	 * is hashed with whatever keys it already has.
	 */
	public String exportToString(){
        SNSConfigManager configMgr = SNSConfigManager.getConfigManager();
		String gameData = getGameData();
		JSONObject obj = new JSONObject();
		try {
			obj.put("data", gameData);
			obj.put("extInfo", extraInfo);
		} catch (Exception e) {
			configMgr.logException(e);
		} 
		
		String jsonStr = configMgr.addHashToSaveData(obj.toString());
		return jsonStr;
	}
	
	/**
	 * Same layout as exportToString() but with the data supplied by the caller, as saveGameData
	 * does.
	 */
	public String exportToString(String gameData){
        SNSConfigManager configMgr = SNSConfigManager.getConfigManager();
		JSONObject obj = new JSONObject();
		try {
			obj.put("data", gameData);
			obj.put("extInfo", extraInfo);
		} catch (Exception e) {
			configMgr.logException(e);
		} 
		
		String jsonStr = configMgr.addHashToSaveData(obj.toString());
		return jsonStr;
	}
	
	public String exportToString1(){
		return null;
	}
	
	/**
	 * Writes the text as it is, with no hash check here; loadSaveData later refuses it unless it
	 * carries a valid hash.
	 */
	public boolean importFromString(String jsonStr){
		return saveToLocalFile(jsonStr);
	}

    /**
     * Overwrites the app-private save file, since MODE_PRIVATE without append replaces the
     * contents. Returns false, after logging, when opening or writing throws.
     */
    public boolean saveToLocalFile(String str){
        SNSConfigManager configMgr = SNSConfigManager.getConfigManager();
        String saveFileName = configMgr.getSaveFileName();
        try {
            OutputStream os = configMgr.getContext().openFileOutput(saveFileName, Context.MODE_PRIVATE);
            SNSFileUtil.writeTextToOutputStream(os, str);
            os.close();
        } catch (Exception e) {
            configMgr.logException(e);
            return false;
        }
        return true;
    }
	
	public abstract String getGoogleLicenseKey();

    public void initGameData(){
        initGameDataNative();
    }

    /**
     * Forwards every activity result to both the server helper and the Facebook operations helper.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data){
        SNSServerHelper.getHelper().onActivityResult(requestCode, resultCode, data);
        FBOperationHelper.getHelper().onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shuts down in order: drop any pending purchase thread, let the server helper clean up, then
     * tell native code.
     */
    public void onDestroy(){
        onBuyIAPItemFinished();
        SNSServerHelper.getHelper().onDestroy();
        onDestroyNative();
    }

    /**
     * The native methods from here on are implemented in the engine library; callers in this class
     * usually post them with runOnGLThread.
     */
    public native int getNewPlayChargeCountNative();

    public native String getGameData();

	public native void onExitGameNative();

	public native void onCallLuaEventNative(String eventNameParam);

    /**
     * Receives null on every save-read path, and the real data only from onGameSceneLoaded.
     */
    public native boolean setGameData(String dataStr);

    public native String getSessionStatNative();

    public native String getStatExportDataNative();

    public native void setIapPercentNative(String iapID, float percent);

    public native String getSerialNumberOfSaveFile();

    public native void initGameDataNative();

    public native void setIapCollectNumberNative(String collectNumberStr);

    /**
     * Called after the bundled IAP table loads.
     */
    private native void setGoldsAmount();

    private native void setThreeFriendHeadImageNative(String str1, String str2, String str3, int reward);

    public native void setRankListNative(String name, int rewardTotal);

    public native void setRecentListNative(String name, int reward, int rewardAt);

    public native void setBuyCardListNative(int id, String content, int status);

    private native void purchaseSucceedNative(String str);

    public native void fileLoadingPercentNative(String fileName, int percent);

    public native void onFacebookIconDownloadFinishedNative(String str);

    public native void setServerMission(String str);

    public native void severToSetMissionByTag(int missID, int len);

    public native void setStartRewardNative(int rnd, String seed);

    public native void setRewardEnable2Native(int rnd);

    public native void setChrCollectionNumNative(double v);

    public native void onFacebookPublishFeedSuccessNative(boolean isSuccess);

    public native void onStartTalkingNative(boolean isBegin);

    public native void sendVoiceNative(String str, int len);

    public native void loginFailedNative();

    public native void onJoinVoiChannelNative(boolean suc);

    public native void receiveVoiceNative(String str1, String str2, int duration);

    public native void voiceTooShortNative();

    public native int getServerKeyNative(Context ctx);

    public native void pauseGame(boolean pause);

    public native void alertCallBackNative(int code, String msg);

    /**
     * Fed from the hall/join reply; the spin reply uses the four-argument RACEsetJoinStartNative2.
     */
    public native void RACEsetJoinStartNative(int status, int remainTime, int memberCount, double pool, int startStage1, int startStage2);

    public native void RACEsetJoinStartNative2(int status, int remainTime, int memberCount, double pool);

    public native void RACEsetInRaceGameStateNative(int state);

    public native void RACEgenPrizeInfoNative(int rank, double prize);

    public native void RACEreArrPrizeInfoNative();

    public native void RACEclearPrizeInfosNative();

    public native String RACEgetPrizeByRankNative(int rank);

    public native void RACEgenPlayerTop3InfosNative(double score, int rank, String fbid, String iconPath, String fbName, int userID);

    public native void RACEclearPlayerTop3InfosNative();

    public native void RACEgenRoomInfosNative(String params);

    public native double RACEgetPrizeByRank_douNative(int rank);

    public native String RACEgetPlayerNameByFbidNative(String fbid, String defaultValue);

    public native boolean isInRaceRoomNative();

    public native void RACEsetJoinStateByTypeNative(int type, String flag);

    public native void RACEclearOtherPlayersNative();

    public native String RACEgetBetNative();

    public native void RACEgenOtherPlayerNative(double prize, int rank, String fbid, String iconPath, String facebookName, int uid);

    public native void RACEsetSelfIndexNative(int index, int power);

    public native void RACEsetRoomInfoBigNumberNative(double reward);

    public native void VIPsetVipFromSeverGetInfoNative(String name, int gender, String goalText, String price);

    public native void RACEgenPlayerNameNative(String fid, String name);

    public native void NBgetRewardNative(int start_seed, int end_seed);

    public native void NBreceiveNative(int talktype);

    public native void NBsetStartRewardNative(int rnd, String seed);

    public native void NBsetRewardEnable2Native(int rnd);

    public native void setNewPlayOverOneDayNative();

    public native void initChristmasDayMachineNative(int counterStartTime, double coinPerCounter, double coinNumber, double curCounter);

    public native void setUserProfileNative(String name, String gender, String location);

    public native void setFacebookUserInfoNative(String info);

    public native void onResumeFromBackgroundNative();

    private native void onDestroyNative();

    private native int addGameResourceNative(int res, int amount);

    private native int getGameResourceNative(int res);

    private native void postNotificationTo2dxNative(String notifyName);

    /**
     * onBuyIAPItemNative passes the transaction ID first, the item ID second and the billing label
     * third.
     */
    public native void callLuaPurchaseCallbackNative(String param1, String platformType, String desc);

    public native void selectCountryNative(String countryName, String countryCode, String telCode);

    public native void selectGenderNative(String gender);

    /**
     * Calls both payment helpers directly on the calling thread, unlike the posted platform 0 path
     * in buyIAPItem.
     */
    public void buyGooglePlayItem(String itemID){

        SNSGoogleBillingHelper.getHelper().buyItem(itemID);
        NovasmobiHelper.getHelper().pay(itemID);
    }

    /**
     * The config getters and setters below are thin pass-throughs to the config manager's stored
     * settings, called on the caller's thread.
     */
    public int getConfigInt(String key)
    {
        return SNSConfigManager.getConfigManager().getConfigInt(key);
    }
    public String getConfigString(String key)
    {
        String str = null;
        if(key.equals("kChristmasDayMachineData")){
            SNSConfigManager mgr = SNSConfigManager.getConfigManager();
            str = mgr.getConfigValue(key);
            return str;
        }
    	str = SNSConfigManager.getConfigManager().getConfigValue(key);
        return str;
    }
    /**
     * isPlistOnly is forwarded unchanged to the config manager.
     */
    public String getConfigString(String key,boolean isPlistOnly)
    {
    	String str = SNSConfigManager.getConfigManager().getConfigValue(key,isPlistOnly);
        return str;
    }
    
    public void setConfigInt(String key,int val)
    {	
    	SNSConfigManager.getConfigManager().setConfigInt(key,val);	
    }
    /**
     * The user ID accessors read and write the config manager's current user, which the server
     * requests below send as uid.
     */
    public String getCurrentUserID()
    {
    	return SNSConfigManager.getConfigManager().getCurrentUserID();
    }
    public void setCurrentUID(String uid)
    {
        SNSConfigManager.getConfigManager().setCurrentUserID(uid);
    }
    public boolean isAdVisible(){
        return SNSConfigManager.getConfigManager().isAdVisible();
    }

    /**
     * Shows the applovinVideo popup offer only on platforms 0, 4, 5, 7, 8, 9 and 14; platforms 1,
     * 11 and any others return without showing anything.
     */
    public void showLimeiOffer(){
        if(!(SNSConfigManager.PLATFORM_CURRENT == 0 ||
             SNSConfigManager.PLATFORM_CURRENT == 14 ||
             SNSConfigManager.PLATFORM_CURRENT == 4 ||
             SNSConfigManager.PLATFORM_CURRENT == 7 ||
             SNSConfigManager.PLATFORM_CURRENT == 5 || 
				SNSConfigManager.PLATFORM_CURRENT == 8 ||
				SNSConfigManager.PLATFORM_CURRENT == 9)){
            return;
        }
		showPopupOfferOfType("applovinVideo");
    }

    /**
     * applovingPause and applovingResume each post the matching native call to the GL thread.
     */
    public void applovingPause(){
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                applovingPauseGame();
            }
        });
    }
    public void applovingResume(){
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                applovingResumeGame();
            }
        });
    }
    public native void applovingPauseGame();
    public native void applovingResumeGame();

    /**
     * Language setting as reported by the config manager.
     */
    public String getLanguageCode()
    {
    	String str = SNSConfigManager.getConfigManager().getLanguageEnv();
        return str;
    }
    public void showRatingHint()
    {
        SNSConfigManager.getConfigManager().showRatingHint();
    }
    
    public void writeEmailToSupport(){
        slotsCasino.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SNSConfigManager configMgr = SNSConfigManager.getConfigManager();
                configMgr.writeEmailToSupport();
            }
        });
    }
    public void sendEmail(final String strEmail,final String strTitle,final String strContent)
    {
    	runOnUIThread(new Runnable()
    	{
			public void run() {
				mgr2.sendEmail(strEmail, strTitle, strContent);
			}
    		
    	});
    }
    public String getClientVersion(){
        return SNSConfigManager.getConfigManager().getPackageVersion();
    }
    
    /**
     * The config manager's time is a long, and the cast keeps only its low 32 bits.
     */
    public int getCurrentTime(){
        return (int)SNSConfigManager.getConfigManager().getCurrentTime();
    }
    
    public int getTodayDate(){
        return SNSConfigManager.getConfigManager().getTodayDate();
    }
    /**
     * Converts a date-time text, in the form used by kChristmasDayMachineData, to the config
     * manager's integer time.
     */
    public int getTimeForValue(String startTime){
    	return SNSConfigManager.getConfigManager().getTimeForValue(startTime);
    }
    
    public String getAppRateLink(){
        return SNSConfigManager.getConfigManager().getDownloadLink();
    }
    
    public String getFacebookUid(){
    	return SNSFacebookHelper.getHelper().getFacebookUid();
    }
    
    /**
     * The base getTotalPaymentFromDB returns 1, so coupon ranges and daily bonus tiers see 1
     * unless a subclass overrides it.
     */
    public int getTotalPayment(){
    	return getTotalPaymentFromDB();
    }

    public int getTotalPaymentFromDB(){
    	return 1;
    }
    /**
     * Base answers: icon 0, and null for the user ID and name.
     */
    public int getUserIcon(){
    	return 0;
    }
    public String getUID(){
    	return null;
    }
    public String getUserName(){
    	return null;
    }
    
    /**
     * Returns the server helper's answer and runs on the caller's thread, unlike showPopupOffer.
     */
    public boolean showPopupOfferOfType(String type){
		return SNSServerHelper.getHelper().showPopupOfferOfType(type);
	}

    /**
     * Waits 1.2 seconds on a new background thread, then asks the config manager for a special
     * offer; an interrupt is logged and the offer is still requested.
     */
    public void showRandomPopupOffer(){
        Thread t = new Thread(){
            public void run(){
                try {
                    sleep(1200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                mgr2.showSpecialIapOffer();
            }
        };

        t.start();
    }

    public void showSpin5PopupOffer(){
        // Prefers the spin-specific list and falls back to the general one; when neither is set,
        // no offer is shown.
        String popupList = mgr2.getConfigValue("kPopupOfferSpin5List");
        if(popupList == null || popupList.length() == 0){
            popupList = mgr2.getConfigValue("kPopupOfferList");
        }

        if(popupList == null || popupList.length() == 0){
            return;
        }

        String[] popupArr = popupList.split(",");

        int randomIdx = 0;
        // Math.random is below 1, so the index stays below the entry count: with three entries, a
        // draw of 0.7 gives 2.1, which is cast to index 2. Entries are not trimmed, so a space
        // after a comma stays part of the offer type.
        randomIdx = (int)((double)popupArr.length * Math.random());
        String popupID = popupArr[randomIdx];

        showPopupOfferOfType(popupID);
    }

    /**
     * showPopupOffer and showPopupOfferOfPos both post to the UI thread; the second one also
     * passes a placement name.
     */
    public void showPopupOffer() {
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                SNSServerHelper.getHelper().showPopupOffer();
            }
         });
    }

    public void showPopupOfferOfPos(final String _name){
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                SNSServerHelper.getHelper().showPopupOfferOfPos(_name);
            }
        });
    }

    /**
     * Checks the APK assets. Anything up to and including assets/ is cut off, so
     * x/assets/img/a.png is probed as img/a.png, and the file counts as present when
     * AssetManager.open succeeds.
     */
    public boolean isNativeFileExist(String imgPath){

        int pos = imgPath.indexOf("assets/");
        if(pos > -1){
            imgPath = imgPath.substring(pos+"assets/".length());
        }

        try {
            AssetManager assetMgr = slotsCasino.getAssets();
            assetMgr.open(imgPath);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Joins both remote folders as internal|sdcard.
     */
    public String getRemoteFolderPathString(){

    	String[] paths = getRemoteFolderPath();
    	String value = paths[0]+"|"+paths[1];
    	return value;
    }

    public String getRemoteFolderPath1(){
        return mgr2.getItemImagePath();
    }
    
    /**
     * Index 0 is the internal item image folder and index 1 its SD card counterpart; the other
     * path methods rely on that order.
     */
    public String[] getRemoteFolderPath(){
        String[] paths = new String[2];
        paths[0] = mgr2.getItemImagePath();
        paths[1] = mgr2.getItemImageSDCardPath();
        return paths;
    }
    
    /**
     * Tries the internal folder, then the SD card folder. When neither holds the file, the bare
     * fileName is returned, and isRemoteFileExists2 detects that case by the missing leading
     * slash.
     */
    public String getRemoteFilePath(String fileName){
    	String fullPath;
    	String [] paths = getRemoteFolderPath();
        fullPath = paths[0]+"/"+fileName;
        if((new File(fullPath)).exists()){
            return fullPath;
        }

        fullPath = paths[1]+"/"+fileName;
        if((new File(fullPath)).exists()){
            return fullPath;
        }
        
        return fileName;
    }
    
    /**
     * Builds both candidate paths without checking that either exists.
     */
    public String[] getRemoteSubFolderFilePath(String subFolderName, String fileName){
    	String[] paths = new String[2];
    	paths[0] = mgr2.getItemImagePath()+"/"+subFolderName+"/"+fileName;
    	paths[1] = mgr2.getItemImageSDCardPath()+"/"+subFolderName+"/"+fileName;
    	return paths;
    }
    
    /**
     * An absolute path is checked directly. A relative name is looked up in the two remote
     * folders: if neither has it, the method returns true without a file check, and a path that
     * was found is confirmed with File.exists.
     */
    public boolean isRemoteFileExists2(String imgPath){
        if(imgPath == null || imgPath.length() == 0){
            return false;
        }

        File file = null;
        if(imgPath.charAt(0) != '/'){
            String remotePath = getRemoteFilePath(imgPath);
            if(remotePath.charAt(0) != '/'){
                return true;
            }

            file = new File(remotePath);
        }else{
            file = new File(imgPath);
        }
        mgr2.logErrorInfo(imgPath+":"+((file.exists()) ? "exist!" : "no exist!"));

        if(file.exists()){
            return true;
        }

        return false;
    }

    /**
     * Stricter than isRemoteFileExists2: the file must exist on disk and isRemoteFileLoaded must
     * also accept its bare name. isRemoteFileLoaded returns false in this class, so this returns
     * true only when a subclass overrides that check.
     */
    public boolean isRemoteFileExists(String imgPath){
        if(imgPath == null || imgPath.length() == 0){
            return false;
        }

        File file = null;
        if(imgPath.charAt(0) != '/'){
            file = new File(getRemoteFilePath(imgPath));
        }else{
            file = new File(imgPath);
        }

        mgr2.logErrorInfo(imgPath+":"+((file.exists()) ? "exist!" : "no exist!"));

        if(file.exists() == false){
            return false;
        }

        // An absolute path is reduced to its file name, so /a/b/reel.png becomes reel.png.
        if(imgPath.charAt(0) == '/'){
            imgPath = imgPath.substring(imgPath.lastIndexOf('/')+1);
        }

        if(isRemoteFileLoaded(imgPath) == false){
            return false;
        }

        return true;
    }
    
    /**
     * Queues the request on downloadRemoteFile_handler and returns downloadRemoteFileResult at
     * once. That flag is set when the handler processes a message, so the returned value reflects
     * whichever message the handler last finished.
     */
    public boolean downloadRemoteFile(final String fileName){
    	Message msg = new Message();
    	msg.obj = fileName;
    	downloadRemoteFile_handler.sendMessage(msg);
    	return downloadRemoteFileResult;
    }
    
    boolean downloadRemoteFileResult = true;
    /**
     * For a file name such as reel.png, reads the default manual-info-reel.png, a JSON object with
     * remoteVer (integer text) and fileName. It starts a manual download of that inner file at
     * that version, then clears the default so the same request isn't repeated. A missing or
     * unparsable default sets the result flag false.
     */
    Handler downloadRemoteFile_handler = new Handler(){
    	public void handleMessage(Message msg) 
        {
    		String fileName = (String)msg.obj;
    		downloadRemoteFileResult = true;
    		String key = String.format("manual-info-%s", fileName);
        	String manualStr = mgr2.getNSDefaultValue(key);
        	if(manualStr == null || manualStr.length() == 0){
        		downloadRemoteFileResult = false;
        		return;
        	}
        	
        	JSONObject manualInfo = null;
        	try {
				manualInfo = new JSONObject(manualStr);
			} catch (JSONException e) {
				e.printStackTrace();
				downloadRemoteFileResult = false;
				return;
			}

            int remoteVer = Integer.parseInt(manualInfo.optString("remoteVer"));
            String insideFileName = manualInfo.optString("fileName");

    		SNSLoadItemsRequest.getSNSLoadItemsRequest().downloadRemoteFileManual(insideFileName, remoteVer);
    		
    		mgr2.setNSDefaultValue(key, null);
    		return;
        } 
    };

    /**
     * Reports whether a remote machine's file is on disk in the needed format. The entry must
     * exist in m_remoteMachines; the HD file name is used when HD resources are on, and names
     * shorter than 3 characters fail. The file must exist with a positive size. A formatVer of 0
     * or less skips the version test; otherwise the entry's FormatVer must be at least formatVer,
     * so local version 2 against requested version 3 fails.
     */
    boolean isRemoteMachineFileLoaded(String machineID, int formatVer){
        SNSConfigManager mgr = SNSConfigManager.getConfigManager();

        if(m_remoteMachines == null || machineID == null){
            return false;
        }

        if(m_remoteMachines.has(machineID) == false){
            return false;
        }

        JSONObject machineInfo = m_remoteMachines.optJSONObject(machineID);
        if(machineInfo == null){
            return false;
        }

        String remoteFile = machineInfo.optString("RemoteFile");
        if(mgr.isUseHDResource()){
            remoteFile = machineInfo.optString("iPad3RemoteFile");
        }

        if(remoteFile == null || remoteFile.length() < 3){
            return false;
        }

       String fullPath = getRemoteFilePath(remoteFile);
       File file = new File(fullPath);
       if(file.exists() == false){
           return false;
       }

       if(file.length() <= 0){
    	   return false;
       }

        if(formatVer <= 0){
            return true;
        }

        int localFormatVer = Integer.parseInt(machineInfo.optString("FormatVer"));
        if(localFormatVer < formatVer){
            return false;
        }

        return true;
    }
    
    boolean isRemoteFileLoaded(String fileName){
       
       return false;
    }

    /**
     * Posts progress to native code on the GL thread, with percent passed through unchanged.
     */
    public void fileLoadingPercent(final String fileName, final int percent){
            
        runOnGLThread(new Runnable(){
            public void run(){
                fileLoadingPercentNative(fileName, percent);
            }
        });
    }
    
    /**
     * Grants the paying-player bonus at most once per getTodayDate value: the stored
     * kSlotDailyBonusDate is compared with today and updated before the dialog appears. Coins are
     * added only when the dialog's single ok button, index 0, is clicked. Returns true when the
     * dialog was shown.
     */
    public boolean checkDailyBonus() {
        int date = getExtraInfoInt("kSlotDailyBonusDate");
        int today = mgr2.getTodayDate();
        if( date != today) {
            final String DAILY_BONUS_DATE = "kSlotDailyBonusDate";
            setExtraInfoInt(DAILY_BONUS_DATE, today);

            // Tiers are checked in ascending order and each match overwrites coins, so the highest
            // threshold reached wins: a total of 5000 passes 900 and 4900 but not 9900, giving
            // 3000.
            int totalPayment = getTotalPayment();
            int coins = 500;
            if (totalPayment >= 900) {
                coins = 1000;
            }
            if (totalPayment >= 4900) {
                coins = 3000;
            }
            if (totalPayment >= 9900) {
                coins = 5000;
            }
            if (totalPayment >= 29000) {
                coins = 10000;
            }
            if (totalPayment >= 49000) {
                coins = 15000;
            }
            if (totalPayment >= 99000) {
                coins = 20000;
            }
            if (totalPayment >= 149000) {
                coins = 25000;
            }
            if (totalPayment >= 199000) {
                coins = 30000;
            }
            if (totalPayment >= 249000) {
                coins = 35000;
            }
            if (totalPayment >= 299000) {
                coins = 40000;
            }
            String packageID = mgr2.getPackageID();
            // For packages whose ID contains slotsvegas, coins scale with level through integer
            // division: level 12 gives 12 / 5 + 1 = 3, so 3000 becomes 9000.
            if (packageID.indexOf("slotsvegas") >= 0){
                int level = getGameResource(4);
                coins *= level / 5 + 1;
            }

            final int c = coins;
            SNSDialogListener callback = new SNSDialogListener() {
                @Override
                public void onButtonClick(int idx) {
                    if (idx == 0) {
                        onAddFreeCoins(c);
                    }
                }
            };
            // %s formats the int c as decimal text.
            SNSConfigManager.getConfigManager().showAlertDialog("System Message", String.format("To thank you for having made purchases from the in-game store, we are giving you %s bonus coins. Come back tomorrow to collect this bonus again. The more purchases you make, the higher your daily bonus will be.", c), new String[]{"ok"}, callback);
            return true;
        }
        return false;
    }

    /**
     * Empty or null scores are ignored; any other score text must parse as a long, or
     * NumberFormatException reaches the caller. The leaderboard plugin is named by a fixed string.
     */
    public void submitLeaderboardScore(final String key, String score){
        if(score == null || score.length() == 0){
            return;
        }

        String platform = "SNSAmazonGameCircleHelper";
        SNSConfigManager.callPluginMethod(platform, "getHelper", "submitLeaderboardScore", key, Long.parseLong(score));
    }
    /**
     * Keeps only the text after the last dot, so the key a.b.c reports achievement c; a key
     * without dots is used whole.
     */
    public void submitAchievement(final String key, int percent)
    {
        int pos = key.indexOf(".");
        String achiveName = key;
        if(pos > -1){// luck.freecoins
            achiveName = key.substring(key.lastIndexOf(".") + 1);
        }
        
        String platform = "SNSAmazonGameCircleHelper";
        SNSConfigManager.callPluginMethod(platform, "getHelper", "updateAchievements", achiveName, percent);

        return;
    }

    /* functions for Facebook ticket */
    private int facebook_ticket_machineId = 0;
    /**
     * Reads facebook_ticket_machineId when the message is handled, not when it was sent.
     */
    Handler facebook_ticket_handler = new Handler() {
        public void handleMessage(Message msg) // handle the message
        {
            SNSFacebookHelper.getHelper().sendTicketRequest(facebook_ticket_machineId);
        }
    };

    /**
     * Stores the machine ID and leaves the send to the handler's thread.
     */
    public void sendTicketRequest(int machineID){
        facebook_ticket_machineId = machineID;
        facebook_ticket_handler.sendEmptyMessage(0);
    }
    
    /**
     * Runs the invite email on a new background thread.
     */
    public void showInviteFriends() {
    	Thread t = new Thread(){
            public void run(){
                SNSConfigManager.getConfigManager().writeInviteEmailToFriends(null);
            }
        };
    	
        t.start();
    }

    /**
     * Records a friend who answered an unlock ticket request. userInfo must be JSON with an
     * integer level; friends are kept in extraInfo under unlock_ticket_<level>, at most 3 per
     * level. The sender comes from replier, or else from, and its ID from fbid, or else id. A
     * friend already stored with that fbid is ignored.
     */
    public void onReceiveFBTicket(Message msg){
        mgr2.logErrorInfo("receive ticket:" + msg.toString());
        Bundle bundle = msg.getData();
        String userInfo = bundle.getString("userInfo");

        JSONObject obj = null;
        try {
            obj = new JSONObject(userInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        int level = Integer.parseInt(obj.optString("level"));

        String key = String.format("unlock_ticket_%s", level);
        JSONArray friendList = (JSONArray) getExtraInfo(key);
        boolean duplicated = false;
        if(friendList != null){
            // A level that already holds three friends is complete, so further replies are dropped
            // before the sender is examined.
            if (friendList.length() >= 3) {
                return;
            }
        }else{
            friendList = new JSONArray();
        }

        JSONObject user = (JSONObject)obj.opt("replier");
        if(user == null){
            user = (JSONObject)obj.opt("from");
        }
        if(user == null){
            return;
        }

        String facebook_id = user.optString("fbid");
        if(facebook_id == null || facebook_id.length() == 0){
            facebook_id = user.optString("id");
        }
        // The icon download is requested even when the friend turns out to be a duplicate below.
        SNSFacebookHelper.getHelper().loadFacebookIcon(facebook_id);

        if(friendList.length() > 0){
            for(int i = 0; i < friendList.length(); i++){
                try {
                    JSONObject obj2 = friendList.getJSONObject(i);
                    if(obj2.optString("fbid").equals(facebook_id)){
                        duplicated = true;
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        if(duplicated == false){
            friendList.put(user);
        }else{
            return; // 重复不做了
        }

        // Writes the grown array back (it may be the same object already stored) and refreshes the
        // native icons.
        setExtraInfo(key, friendList);
        
        updateUnlockTicketStatus();
        
        // Once a level reaches three friends, the pending-request default is set to 0. For
        // example, a level holding two friends that gets a new, distinct reply now holds three, so
        // the flag is cleared.
        if(friendList.length() >= 3){
        	mgr2.setNSDefaultValue("kPendingTicketRequest", "0");
        }
    }

    public void updateUnlockTicketStatus(){
        final int[] levelArr = new int[]{1, 2, 3};

        for(int i = 0; i < levelArr.length; i++){
            int level = levelArr[i];
            JSONArray friendList = (JSONArray) getExtraInfo("unlock_ticket_"+level);
            if(friendList == null){
                continue;
            }

            final String[] facebook_icons = new String[3];
            int iconIdx = 0;
            for(int j = 0; j < friendList.length(); j++){
                JSONObject obj2 = null;
                try {
                    obj2 = friendList.getJSONObject(j);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                String facebook_id = obj2.optString("fbid");
                if(facebook_id == null || facebook_id.length() == 0){
                    facebook_icons[iconIdx++] = "Icon@2x.png";
                }else{
                    facebook_icons[iconIdx++] = SNSFacebookHelper.getHelper().getFacebookIconPath(facebook_id);
                }
            }

            setThreeFriendHeadImageNative(facebook_icons[0], facebook_icons[1], facebook_icons[2], level);
        }
    }
	
	/**
	 * Writes the string, encoded with the platform default charset, to the documents root plus
	 * filePath. The two are joined without a separator, so filePath should begin with one when the
	 * root has none. Any failure, including one on close, returns false.
	 */
	public boolean writeToDocumentsFile(String saveStr, String filePath){
		boolean ret = true;
		
		BufferedOutputStream os=null;
		try{
			byte[]data=saveStr.getBytes();
			
			String rootPath = SNSConfigManager.getConfigManager().getDocumentRootPath();
			
			File file=new File(rootPath+filePath);
			FileOutputStream fos=new FileOutputStream(file);
			os=new BufferedOutputStream(fos);
			os.write(data);
		}catch(Exception ex){
			ex.printStackTrace();
			ret = false;
		}finally{
			try {
				if(os!=null){
					os.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				ret = false;
			} 
		}
		
		return ret;
	}
	 
    /**
     * Routes the selector result by select_current: for a country, str is the key into both
     * country maps; for a gender, str is passed on unchanged.
     */
    public void dealSelectorItem(String str){
        if(select_current==SELECT_COUNTRY){
        	String countryName=(String)map_countryname.get(str);
        	String telCode=(String)map_countrytelcode.get(str);
        	Log.d("dealSelectorItem", countryName+" "+str+" "+telCode);
        	selectCountryNative(countryName, str, telCode);
        }else if(select_current==SELECT_GENDER){
        	selectGenderNative(str);
        }
    	
    }

	/**
	 * Only remembers the coupon ID in m_couponID.
	 */
	public void useCoupon(String str){
		m_couponID = str;
	}
	
	String m_couponID = null;
	
	/**
	 * Opens the URL from a new background thread.
	 */
	public void openURL(final String URL)
	{
        Thread t = new Thread(){
            public void run(){
                mgr2.openURLByBrowser(URL);
            }
        };
        t.start();
	}
	
	/**
	 * Request URLs below are built as serverUrl plus a relative path such as info/sync, with no
	 * separator added between them.
	 */
	String serverUrl = null; // kMiscServerURL of the bundled settings, read once the game scene is loaded
	
	/**
	 * Passes back presses on to the host when one is set.
	 */
	public void onBackPressed(){

		if(slotsCasino != null){
			slotsCasino.onBackPressed();
		}
	}

    public int getPlatformType(){
        return SNSConfigManager.PLATFORM_CURRENT;
    }

    /**
     * The plugin's getOperator answer must be integer text; null or anything else makes parseInt
     * throw.
     */
    public int getThaiPlatformType(){

        String billType = "SNSParbatThaiBillingHelper";
        String result = (String) SNSConfigManager.callPluginMethod(billType, "getHelper", "getOperator");

        return Integer.parseInt(result);
    }
    
    public byte[] compressZipData(byte[] originData){
    	
    	return ZLibUtils.compress(originData);
    }
    
    public byte[] decompressZipData(byte[] originData){
    	
    	return ZLibUtils.decompress(originData);
    }
    
    public byte[] decryptDES(byte[] data, byte[] key, byte[] iv){
    	
    	return DESUtil.CBCDecrypt(data, key, iv);
    }
    
    @Override
	public void setGameDataFB(String gameData) {
	}

    public byte[] encryptDESData(byte[] data, byte[] key, byte[] iv)
    {

        return DESUtil.CBCEncrypt(data, key, iv);
    }

    /**
     * Sends the player's profile to info/sync. The JSON body is compressed when its text exceeds
     * 2048 characters (usezip becomes 1), DES-CBC encrypted with the key string's bytes as both
     * key and IV, Base64 encoded, and posted as data along with usezip. The other request methods
     * below use the same encoding; here, age and birthday are fixed values.
     */
    public void postVipInfo(String name, String gender, String country, String email){
    	
    	final String key = "CHANGEME";
    	int usezip = 0;
    	
    	JSONObject obj = new JSONObject();
    	
        String userID = mgr2.getCurrentUserID();
        
		try {
			obj.put("uid", userID);
			obj.put("name", name);
			obj.put("gender", gender);
			obj.put("age", 25);
			obj.put("country", country);
			obj.put("email", email);
			obj.put("birthday", 19680726);
		} catch (JSONException e) {

			e.printStackTrace();
		}
		
		String infoText = obj.toString();
		if(infoText.length() > 2048){
			usezip = 1;
			byte[] data = ZLibUtils.compress(infoText.getBytes());
			infoText = new String(data);
		}
    	
		byte[] keyData = key.getBytes();
		byte[] ivData = key.getBytes();
		
		
		byte[] data = DESUtil.CBCEncrypt(infoText.getBytes(), keyData, ivData);
		
        RequestParams par = new RequestParams();
        String baseString=Base64.encode(data);
        par.put("data", baseString);
        par.put("usezip", ""+usezip);
        
        SNSHttpHelper.post(serverUrl+"info/sync", par, new AsyncHttpResponseHandler(){
            @Override
            public void onSuccess(String content) {

                // Replies use the same envelope. An empty body or the text failed is ignored;
                // otherwise data is Base64-decoded, DES-decrypted with the same key, and
                // decompressed when the reply's usezip is 1.
                if(content == null || content.length() == 0 || content.equals("failed")){
                    return;
                }

                try {

                	JSONObject obj = new JSONObject(content);
                	int usezip = obj.optInt("usezip");
                	String data = obj.optString("data");
                	
                	if(data != null && data.length() > 0){
                    	byte[] initData = DESUtil.CBCDecrypt(Base64.decode(data), key.getBytes(), key.getBytes());
                    	if(1 == usezip){
                    		initData = ZLibUtils.decompress(initData);
                    	}

                        if(initData.length > 0){
                        	content = new String(initData);
                        }
                    }
                }
                catch(Exception e){
                    e.printStackTrace();
                }                
            }
            
            @Override
            public void onFailure(Throwable error, String content)
            {
                error.printStackTrace();
            }
        });
    }
    
    /**
     * Requests the collection count from slots_misc/info/repre using the shared envelope, and
     * hands the reply's num field to native code on the GL thread. num is sent as the double's
     * text, so 5 is sent as 5.0.
     */
    public void reqChrgifts(double number){
    	
    	SNSConfigManager mgr = SNSConfigManager.getConfigManager();
    	
    	final String key = "CHANGEME";
    	int usezip = 0;
    	
    	JSONObject obj = new JSONObject();

		try {
			obj.put("uid", mgr.getCurrentUserID());
			obj.put("num", number+"");
		} catch (JSONException e) {

			e.printStackTrace();
		}
		
		String infoText = obj.toString();
		if(infoText.length() > 2048){
			usezip = 1;
			byte[] data = ZLibUtils.compress(infoText.getBytes());
			infoText = new String(data);
		}
    	
		byte[] keyData = key.getBytes();
		byte[] ivData = key.getBytes();
		
		
		byte[] data = DESUtil.CBCEncrypt(infoText.getBytes(), keyData, ivData);
		
        RequestParams par = new RequestParams();
        par.put("usezip", ""+usezip);
        String baseData = Base64.encode(data);
        par.put("data", baseData);
        
        SNSHttpHelper.post(serverUrl+"slots_misc/info/repre", par, new AsyncHttpResponseHandler(){
            @Override
            public void onSuccess(String content) {
            	
            	
                if(content == null || content.length() == 0 || content.equals("failed")){
                    return;
                }

                try {

                	JSONObject obj = new JSONObject(content);
                	int usezip = obj.optInt("usezip");
                	String data = obj.optString("data");
                	
                	if(data != null && data.length() > 0){
                		byte[] initData = DESUtil.CBCDecrypt(Base64.decode(data), key.getBytes(), key.getBytes());
                    	if(1 == usezip){
                    		initData = ZLibUtils.decompress(initData);
                    	}

                        if(initData.length > 0){
                        	content = new String(initData);
                        	
                        	obj = new JSONObject(content);
                        	double number = obj.optDouble("num");

                            runOnGLThread(new Runnable(){
                                public void run(){
                                    setChrCollectionNumNative(number);
                                }
                            });
                        }
                    }
                }
                catch(Exception e){
                    e.printStackTrace();
                }
            }
            
            @Override
            public void onFailure(Throwable error, String content)
            {
                error.printStackTrace();
            }
        });
    }
    
    /**
     * Moves to the UI thread before building the request.
     */
    public void getNewBigWheelReward(final int infoType, final int reward, final String seed) {
        slotsCasino.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getNewBigWheelReward2(infoType, reward, seed);
            }
        });
    }
    
    /**
     * infoType selects the request: 1 posts uid and total payment to vip/sync; 2 posts uid, reward
     * and seed to vip/apply; 3 and 4 post uid to reward/recent and reward/rank; 6 posts uid to
     * reward/gets; 5 or any other value posts nothing. Replies are decoded with the shared
     * envelope and passed to native code on the GL thread.
     */
    public void getNewBigWheelReward2(final int infoType, final int reward, final String seed){
    	
        final String key = "CHANGEME";
    	int usezip = 0;

    	JSONObject obj = new JSONObject();
    	

        String userID = mgr2.getCurrentUserID();

        // getGameDataListener is this instance once setSlotsCasino or initSession has run, so this
        // reads totalPay from extraInfo, or 0 when it is absent.
        int totalPayment = mgr2.getGameDataListener().getExtraInfoInt("totalPay");
    	
		try {
            if(infoType == 1){
                obj.put("uid",userID);
                obj.put("total", ""+totalPayment);
            }else if(infoType == 2){
                obj.put("uid",userID);
                obj.put("reward", ""+reward);
                obj.put("seed",""+seed);
            }else if(infoType == 3){
                obj.put("uid",userID);
            }else if(infoType == 4){
                obj.put("uid",userID);
            }else if(infoType == 5){
                obj.put("name", "Test Player");
                obj.put("gender", "1");
                obj.put("age", "55");
                obj.put("country", "USA");
                obj.put("email", "player@mail.example");
                obj.put("birthday", "19680726");
            }else if(infoType == 6){
                obj.put("uid", userID);
            }

		} catch (JSONException e) {

			e.printStackTrace();
		}
		
		String infoText = obj.toString();
		if(infoText.length() > 2048){
			usezip = 1;
			byte[] data = ZLibUtils.compress(infoText.getBytes());
			infoText = new String(data);
		}
    	
		byte[] keyData = key.getBytes();
		byte[] ivData = key.getBytes();
		
		
		byte[] data = DESUtil.CBCEncrypt(infoText.getBytes(), keyData, ivData);
		
        RequestParams par = new RequestParams();
        par.put("usezip", ""+usezip);
        String baseData = Base64.encode(data);
        par.put("data", baseData);
        
        // vip/sync reply: its reward and seed start the reward in native code.
        if(infoType == 1){
            SNSHttpHelper.post(serverUrl+"vip/sync", par, new AsyncHttpResponseHandler(){
                @Override

                public void onSuccess(String content) {

                    if(content == null || content.length() == 0 || content.equals("failed")){
                        return;
                    }

                    try {

                        JSONObject obj = new JSONObject(content);
                        int usezip = obj.optInt("usezip");
                        String data = obj.optString("data");
                        
                        String str = null;
                        
                        if(data != null && data.length() > 0){
                            byte[] initData = DESUtil.CBCDecrypt(Base64.decode(data), key.getBytes(), key.getBytes());
                            if(1 == usezip){
                                initData = ZLibUtils.decompress(initData);
                            }

                            if(initData.length > 0){
                                str = new String(initData);

                                obj = new JSONObject(str);
                                final int reward = obj.optInt("reward");
                                final String seed = obj.optString("seed");

                                runOnGLThread(new Runnable(){
                                    public void run(){
                                        setStartRewardNative(reward,seed);
                                    }
                                });
                            }
                        }
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    }                

                }

                @Override
                public void onFailure(Throwable error, String content)
                {
                    error.printStackTrace();
                }
            });
        }
        
        else if(infoType == 2){
            SNSHttpHelper.post(serverUrl+"vip/apply", par, new AsyncHttpResponseHandler(){
                @Override

                public void onSuccess(String content) {

                    if(content == null || content.length() == 0 || content.equals("failed")){
                        return;
                    }

                    try {

                        JSONObject obj = new JSONObject(content);
                        int usezip = obj.optInt("usezip");
                        String data = obj.optString("data");
                        
                        String str = null;
                        
                        if(data != null && data.length() > 0){
                            byte[] initData = DESUtil.CBCDecrypt(Base64.decode(data), key.getBytes(), key.getBytes());
                            if(1 == usezip){
                                initData = ZLibUtils.decompress(initData);
                            }

                            if(initData.length > 0){
                                str = new String(initData);

                                obj = new JSONObject(str);
                               
                                // vip/apply reply: result 1 only sets reward state 3; any other
                                // result starts the returned reward and sets state 2.
                                if(obj.optInt("result") == 1){
                                    runOnGLThread(new Runnable(){
                                        public void run(){
                                            setRewardEnable2Native(3);
                                        }
                                    });
                                }else{
                               
                                final int reward = obj.optInt("reward");
                                final String seed = obj.optString("seed");

                                runOnGLThread(new Runnable(){
                                    public void run(){
                                    	setStartRewardNative(reward,seed);
                                    	setRewardEnable2Native(2);
                                    }
                                });
                                }
                            }
                        }
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    }                

                }

                @Override
                public void onFailure(Throwable error, String content)
                {
                    error.printStackTrace();
                }
            });
        }else if(infoType == 3){

            SNSHttpHelper.post(serverUrl+"reward/recent", par, new AsyncHttpResponseHandler(){
                @Override
                public void onSuccess(String content) {

                    if(content == null || content.length() == 0 || content.equals("failed")){
                        return;
                    }

                    try {

                        JSONObject obj = new JSONObject(content);
                        int usezip = obj.optInt("usezip");
                        String data = obj.optString("data");
                        
                        if(data != null && data.length() > 0){
                            byte[] initData = DESUtil.CBCDecrypt(Base64.decode(data), key.getBytes(), key.getBytes());
                            if(1 == usezip){
                                initData = ZLibUtils.decompress(initData);
                            }

                            if(initData.length > 0){
                                final String jsonstr = new String(initData);

                                runOnGLThread(new Runnable(){
                                    public void run(){
                                        try {
                                            // The reward/recent reply is a JSON array, and each
                                            // entry's name, reward and reward_at go to native code
                                            // in order.
                                            JSONArray arr = new JSONArray(jsonstr);
                                            for(int i = 0; i < arr.length(); i++){
                                                JSONObject obj = arr.getJSONObject(i);

                                                String name = obj.optString("name");
                                                int reward = obj.optInt("reward");
                                                int rewardAt = obj.optInt("reward_at");
                                                setRecentListNative(name, reward, rewardAt);
                                            }
                                        }catch(Exception e){
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        }
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    }                

                }

                @Override
                public void onFailure(Throwable error, String content)
                {
                    error.printStackTrace();
                }
            });
        }else if(infoType == 4){
            SNSHttpHelper.post(serverUrl+"reward/rank", par, new AsyncHttpResponseHandler(){
                @Override

                public void onSuccess(String content) {

                    if(content == null || content.length() == 0 || content.equals("failed")){
                        return;
                    }

                    try {

                        JSONObject obj = new JSONObject(content);
                        int usezip = obj.optInt("usezip");
                        String data = obj.optString("data");
                        
                        if(data != null && data.length() > 0){
                            byte[] initData = DESUtil.CBCDecrypt(Base64.decode(data), key.getBytes(), key.getBytes());
                            if(1 == usezip){
                                initData = ZLibUtils.decompress(initData);
                            }

                            if(initData.length > 0){
                                final String dataStr = new String(initData);

                                runOnGLThread(new Runnable(){
                                    public void run(){
                                        try {
                                            // reward/rank reply: each entry's name and
                                            // reward_total go to native code.
                                            JSONArray arr = new JSONArray(dataStr);
                                            for(int i = 0; i < arr.length(); i++){
                                                JSONObject obj = arr.getJSONObject(i);

                                                String name = obj.optString("name");
                                                int reward_total = obj.optInt("reward_total");
                                                setRankListNative(name, reward_total);
                                            }
                                        }catch(Exception e){
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        }
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    }                

                }

                @Override
                public void onFailure(Throwable error, String content)
                {
                    error.printStackTrace();
                }
            });
        }else if(infoType == 5){
        }else if(infoType == 6){
            SNSHttpHelper.post(serverUrl+"reward/gets", par, new AsyncHttpResponseHandler(){
                @Override

                public void onSuccess(String content) {

                    if(content == null || content.length() == 0 || content.equals("failed")){
                        return;
                    }

                    try {

                        JSONObject obj = new JSONObject(content);
                        int usezip = obj.optInt("usezip");
                        String data = obj.optString("data");

                        if(data != null && data.length() > 0){
                            byte[] initData = DESUtil.CBCDecrypt(Base64.decode(data), key.getBytes(), key.getBytes());
                            if(1 == usezip){
                                initData = ZLibUtils.decompress(initData);
                            }

                            if(initData.length > 0){
                                final String dataStr = new String(initData);

                                runOnGLThread(new Runnable(){
                                    public void run(){
                                        try {
                                            // The reward/gets reply here is an object whose list
                                            // is keyed by card name; a missing list stops quietly,
                                            // and each card passes reward, content and status.
                                            JSONObject obj = new JSONObject(dataStr);
                                            JSONObject cardList = obj.optJSONObject("list");
                                            if(cardList == null){
                                                return;
                                            }

                                            JSONArray arr = cardList.names();
                                            for(int i = 0; i < arr.length(); i++){
                                                JSONObject card = cardList.optJSONObject(arr.getString(i));
                                                String content = card.optString("content");
                                                int reward = card.optInt("reward");
                                                int status = card.optInt("status");
                                                setBuyCardListNative(reward, content, status);
                                            }
                                        }catch(Exception e){
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        }
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailure(Throwable error, String content)
                {
                    error.printStackTrace();
                }
            });
        }

    }


    /**
     * Name and telephone-code lookups filled by loadCountry from two bundled plist resources, both
     * keyed by the same key that becomes a selector item's ItemId.
     */
    private HashMap<String, Object> map_countryname = null;
    private HashMap<String, Object> map_countrytelcode = null;
    /**
     * Parses the two bundled plist files with SAX. A parse error is logged, and the map is still
     * taken from the handler afterwards.
     */
    public void loadCountry(){
        SAXParserFactory factory = SAXParserFactory.newInstance();

        PlistHandler handler = new PlistHandler();
        try {
            SAXParser parser = factory.newSAXParser();

            int fileID = mgr2.getResourceID("countrybyname", "raw");

            parser.parse(mgr2.getContext().getResources().openRawResource(fileID), handler);
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        map_countryname = handler.getMapResult();


        handler = new PlistHandler();
        try {
            SAXParser parser = factory.newSAXParser();

            int fileID = mgr2.getResourceID("countrybytelcode", "raw");

            parser.parse(mgr2.getContext().getResources().openRawResource(fileID), handler);
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        map_countrytelcode = handler.getMapResult();

    }

    public static final int SELECT_COUNTRY = 0;
    public static final int SELECT_GENDER = 1;
    /**
     * Static, so every instance shares it; it is set after a selector is shown and read by
     * dealSelectorItem when the user picks.
     */
    public static int select_current = 0;

    /**
     * Loads the country maps on first use, then shows one selector item per country: image
     * Flags/<key>.png, the name as title and the key as ItemId. HashMap iteration gives no
     * particular order.
     */
    public void selectCountry(){
        slotsCasino.runOnUiThread(new Runnable() {
            public void run() {
                if(map_countryname == null || map_countrytelcode == null){
                    loadCountry();
                }

                ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

                for (Map.Entry<String, Object> entry : map_countryname.entrySet()) {
                    String key = entry.getKey();
                    String valueStr = (String) entry.getValue();

                    HashMap<String, Object> item = new HashMap<String, Object>();
                    item.put("ItemImage", "Flags/"+key+".png");
                    item.put("ItemTitle", valueStr);
                    item.put("ItemId", key);

                    list.add(item);
                }

                slotsCasino.showSelectorTemplet(mgr2.getLocalizedString("Select Country"), list);
                select_current= SELECT_COUNTRY;
            }
        });
    }

    /**
     * Three fixed choices. The image name is the lowercased key, so Male shows male.png and is
     * returned as Male.
     */
    public void selectGender() {
        slotsCasino.runOnUiThread(new Runnable() {
            public void run() {
                ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("Other", "Other");
                map.put("Female", "Female");
                map.put("Male", "Male");

                for (Map.Entry<String, Object> entry : map.entrySet()) {
                    String key = entry.getKey();
                    String valueStr = (String) entry.getValue();

                    HashMap<String, Object> item = new HashMap<String, Object>();
                    item.put("ItemImage", key.toLowerCase() + ".png");
                    item.put("ItemTitle", valueStr);
                    item.put("ItemId", key);

                    list.add(item);
                }
                slotsCasino.showSelectorTemplet(mgr2.getLocalizedString("Select Gender"), list);
                select_current= SELECT_GENDER;
            }
        });
    }

    /**
     * Logs the memory info from ActivityManager. availMem is shifted right by 10 to give
     * kilobytes, so 2097152 bytes logs as 2048k.
     */
    public void displayBriefMemory() {
        ActivityManager activityManager = (ActivityManager) slotsCasino
                .getSystemService(slotsCasino.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(info);
        Log.i("memory", "\u7f01\ufffd\ufffd\ufffd\u308f\u62f7\u951f\u65a4\u62f7\u951f\u89e3\ufffd\ufffd\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u754c\ufffd\ufffd\u951f\ufffd:" + (info.availMem >> 10) + "k");
        Log.i("memory", "\u7f01\ufffd\ufffd\ufffd\u308f\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u82a5\u5f84\u951f\u82a5\ufffd\ufffd\u951f\u82a5\u62c5\u951f\u65a4\u62f7\u951f\u65a4\u62f7\ufffd\ufffd\ufffd\u951f\u82a5\ufffd\u254b\u62f7\ufffd\ufffd\ufffd\u951f\u4ecb\ufffd\ufffd\u951f\ufffd"+ info.lowMemory);
        Log.i("memory", "\u745c\u5e2e\u62f7\u7f01\ufffd\ufffd\ufffd\u308f\u62f7\u951f\u65a4\u62f7\u951f\u89e3\ufffd\ufffd\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u754c\ufffd\ufffd\u951f\u82a5\u62c5\u951f\u82a5\ufffd\ufffd\u951f\ufffd"+ info.threshold + "\u951f\u65a4\u62f7\u74ba\u70d8\u7691\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u5a34\uff4f\u62f7\u951f\u65a4\u62f7\u951f\u754c\ufffd\ufffd\u951f\u82a5\ufffd\u254b\u62f7\ufffd\ufffd\ufffd\u951f\ufffd");
    }
    
    /**
     * Returns the cached icon path when the file exists. Otherwise it requests a download from the
     * given URL on the UI thread and returns null, so callers try again later;
     * onFacebookIconDownloadFinished passes a finished download on to native code.
     */
    public String getFBImagePath(String url, final String fbid){
        String facebook_icon = SNSFacebookHelper.getHelper().getFacebookIconPath(fbid);

        if(facebook_icon != null
                && new File(facebook_icon).exists()){

        }else{
            slotsCasino.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SNSFacebookHelper.getHelper().loadFacebookIcon(fbid, url);
                }
            });
            facebook_icon = null;
        }

        return facebook_icon;
    }

    public void onFacebookIconDownloadFinished(final String fid){
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                onFacebookIconDownloadFinishedNative(fid);
            }
        });
    }
    
    /**
     * Same as the two-argument version but without a URL; IDs shorter than two characters return
     * null and start no download.
     */
    public String getFBImagePath(final String fbid){
        if(fbid == null || fbid.length() < 2){
            return null;
        }

        String facebook_icon = SNSFacebookHelper.getHelper().getFacebookIconPath(fbid);

        if(facebook_icon != null
                && new File(facebook_icon).exists()){

        }else{
            // 加载一次
            slotsCasino.runOnUiThread(new Runnable(){
                public void run(){
                    SNSFacebookHelper.getHelper().loadFacebookIcon(fbid);
                }
            });
            facebook_icon = null;
        }

        return facebook_icon;
    }
	
    /**
     * Passes through the UI thread and then the GL thread before handing the profile to native
     * code.
     */
    @Override
    public void setUserProfile(final String displayName, final String gender, final String location) {

        slotsCasino.runOnUiThread(new Runnable() {
            public void run() {

                runOnGLThread(new Runnable(){
                    public void run(){
                        setUserProfileNative(displayName, gender, location);
                    }
                });
            }
        });
    }
	
    public void setFbPlayerInfo(final String fid, final String strName)
    {
        runOnGLThread(new Runnable() {
            public void run() {
                RACEgenPlayerNameNative(fid, strName);
            }
        });
    }

    public void GetFbPlayerInfo_byId(String fbid){
        
    }
    
    /**
     * 获取文件中json字符串（非下载文件）
     */
    public String getJsonString(String fileName, int isObject){
        // Reads the named asset as text through the config manager, returning null when mgr2 is
        // unset or the asset is missing.
        SNSConfigManager mgr = this.mgr2;
        if(mgr == null){
            return null;
        }

        String jsonData = mgr.getFromAssets(fileName);
        if(jsonData == null){
            Log.d("error", "getJsonString: " + fileName + " no found!");
            return null;
        }

        return jsonData;
    }

    /**
     * Only DEC is handled: the text is Base64-decoded and triple-DES decrypted with the key from
     * the JNI helper. Any other mode, or a Base64 error, gives null.
     */
    private String decryptOrEncrypt(String enc_dec, String str){
        if(enc_dec.equals("DEC")){
            SNSJNIHelper jni = SNSJNIHelper.getHelper();
            byte[] keyData = jni.getDESKeyString();
            try {
                byte[] data = DESUtil.DEC3decrypt(Base64.decode(str.getBytes()), keyData);
                return new String(data);
            } catch (Base64DecoderException e) {
                e.printStackTrace();
            }
            return null;
        }
        return null;
    }

    /**
     * Cache of decrypted payout lines keyed by line index, filled by the first readRemotePayout
     * call that finds valid lines.
     */
    JSONObject dictPayout = new JSONObject();
    /**
     * Returns the decrypted payout line whose index equals total. The first call that finds data
     * parses the whole file, taking the downloaded copy if present and the bundled asset
     * otherwise, and caches every valid line; later calls answer from the cache and never reread
     * the file. If no line was valid, the cache stays empty and the next call reads the file
     * again.
     */
    public String readRemotePayout(int total) {

        if(dictPayout.length() > 0){
            // On a cache hit, an index with no entry, or an empty one, gives null.
            String paytable = total+"";
            paytable = dictPayout.optString(paytable);
            if(paytable != null && paytable.length() > 0){
            }else{
                paytable = null;
            }
            return paytable;
        }

        //read data from file
        String path = mgr2.getItemImagePath();
        path += "/slotsinfo.dat";

        File file = new File(path);
        String paydata = null;
        if(!file.exists())
        {
            paydata = mgr2.getFromAssets("slotsinfo.dat");
        }
        else{
            paydata = SNSFileUtil.readTextFromFile(path);
        }

        if(paydata == null || paydata.length() == 0){
            return null;
        }

        String payout = null;
        //the format of data is "index|hexString,hexString,hexString and so on"
        String[] lines = paydata.split("\n");
        for(int i = 0; i < lines.length; i++){
            String line = lines[i];
            String[] arr = line.split("[|]");
            if(arr.length != 2){
                continue;
            }

            String hexStr = arr[1];
            String key = arr[0];
            // Each line's index must be integer text; parseInt throws otherwise and ends the whole
            // read.
            int keyNO = Integer.parseInt(key);

            int allValid = 1;

            hexStr = decryptOrEncrypt("DEC", hexStr);

            if(hexStr == null){
                continue;
            }

            // A decrypted line is kept only if it contains nothing but digits, commas and colons,
            // so 1:5,2:10 is accepted and anything containing letters is skipped.
            for(int j = 0; j < hexStr.length(); j++){
                char ch = hexStr.charAt(j);
                if((ch >= '0' && ch <= '9') || ch == ',' || ch == ':'){
                    continue;
                }
                allValid = 0;
                break;
            }

            if(allValid == 0){
                continue;
            }

            try {
                dictPayout.putOpt(""+keyNO, hexStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The rest of the file is still cached after the requested line is found.
            if(keyNO == total){
                payout = hexStr;
            }
        }

        return payout;
    }

    /**
     * Sends a race request chosen by infoType: 1 joins for free (hall/join) with uid, the Facebook
     * ID or 0, and type 99; 2 posts uid, bet and win to hall/spin; 4 posts uid and win to the same
     * endpoint; 3 asks hall/reward; 5 posts uid and flag to hall/apply; 8 asks info/get; 6 asks
     * reward/gets; 9 asks hall/rank with offset 0 and limit 3. Any other value posts nothing.
     */
    public void Race_req(final int infoType, final double data, final String flag){

        final String key = "CHANGEME";
        int usezip = 0;

        SNSConfigManager mgr = SNSConfigManager.getConfigManager();

        JSONObject obj = new JSONObject();

        String userID = mgr2.getCurrentUserID();

        // The bet level is read from native code on the calling thread for every request type.
        String betLevel = RACEgetBetNative();
        
        String win = "0";
        
        // Only type 2 sends data as win, as the double's text, so 150 becomes 150.0; type 4 sends
        // 0.
        if(infoType == 2){
        	win = data+"";
        }

        mgr2.getGameDataListener().getExtraInfoInt("totalPay");

        try {
            if(infoType == 1){ // freejoin
                obj.put("uid",userID);
                String facebookid = SNSFacebookHelper.getHelper().getFacebookUid();

                if(facebookid == null || facebookid.length() == 0){
                    facebookid = "0";
                }
                obj.put("fid",facebookid);
                obj.put("type", "99");
            }else if(infoType == 2){ //spin
                obj.put("uid",userID);
                obj.put("bet", ""+betLevel);
                obj.put("win", win);
            }else if(infoType == 3){
                obj.put("uid",userID);
            }else if(infoType == 4){
                obj.put("uid",userID);
                obj.put("win", win);
            }else if(infoType == 5){
                obj.put("uid",userID);
                obj.put("flag", flag);
            }else if(infoType == 8){
                obj.put("uid", userID);
            }else if(infoType == 9){
                obj.put("uid", userID);
                obj.put("offset", "0");
                obj.put("limit", "3");
            }

        } catch (JSONException e) {

            e.printStackTrace();
        }

        String infoText = obj.toString();
        if(infoText.length() > 2048){
            usezip = 1;
            byte[] bytes = ZLibUtils.compress(infoText.getBytes());
            infoText = new String(bytes);
        }

        byte[] keyData = key.getBytes();
        byte[] ivData = key.getBytes();

        byte[] encrypted = DESUtil.CBCEncrypt(infoText.getBytes(), keyData, ivData);

        RequestParams par = new RequestParams();
        par.put("usezip", ""+usezip);
        String baseData = Base64.encode(encrypted);
        par.put("data", baseData);

        if(infoType == 1){ // free join

            SNSHttpHelper.post(serverUrl+"hall/join", par, new AsyncHttpResponseHandler(){
                @Override

                public void onSuccess(String content) {

                    if(content == null || content.length() == 0 || content.equals("failed")){
                        return;
                    }

                    try {

                        JSONObject obj = new JSONObject(content);
                        int usezip = obj.optInt("usezip");
                        String data = obj.optString("data");

                        if(data != null && data.length() > 0){
                            byte[] initData = DESUtil.CBCDecrypt(Base64.decode(data), key.getBytes(), key.getBytes());
                            if(1 == usezip){
                                initData = ZLibUtils.decompress(initData);
                            }

                            if(initData.length > 0){
                                String str = new String(initData);
                               
                                // hall/join reply: the room object gives status, expire, member
                                // and pool, the top level gives stage1 and stage2, and rank.list
                                // holds the players. A missing room or rank object throws into the
                                // catch below, and nothing reaches native code.
                                JSONObject json = new JSONObject(str);
                                JSONObject room = json.optJSONObject("room");
                                final int status = room.optInt("status");
                                final int remainTime = room.optInt("expire");
                                final int memberCount = room.optInt("member");
                                final int stage1 = json.optInt("stage1");
                                final int stage2 = json.optInt("stage2");
                                final double pool = room.optDouble("pool");
                                final JSONArray json_list = json.optJSONObject("rank").optJSONArray("list");

                                runOnGLThread(new Runnable(){
                                    public void run(){

                                        // Other players are cleared first so the list is rebuilt
                                        // from this reply. The entry whose uid equals the current
                                        // user also records its list position and rank.
                                        RACEclearOtherPlayersNative();
                                        for(int i = 0; i < json_list.length(); i++){
                                            JSONObject obj;
                                            try {
                                                obj = json_list.getJSONObject(i);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                continue;
                                            }
                                            final String fbid = obj.optString("fid");
                                            final double score = obj.optDouble("score");
                                            final String uid = obj.optString("uid");
                                            final int rank = obj.optInt("rank");

                                            if(uid.equals(mgr.getCurrentUserID()))
                                            {
                                                RACEsetSelfIndexNative(i,rank);
                                            }

                                            String facebook_icon = null;
                                            if(fbid != null && fbid.length() >= 2){
                                                slotsCasino.runOnUiThread(new Runnable(){
                                                    public void run(){
                                                        SNSFacebookHelper.getHelper().loadFacebookIcon(fbid);
                                                    }
                                                });
                                                facebook_icon = SNSFacebookHelper.getHelper().getFacebookIconPath(fbid);
                                                // Icon paths are sent relative to the internal
                                                // remote folder: with folder /files/r and icon
                                                // /files/r/fb/9.png, the folder and its slash are
                                                // cut, leaving fb/9.png. This expects the helper's
                                                // icon path to lie inside that folder; IDs shorter
                                                // than two characters send 0.
                                                facebook_icon = facebook_icon.substring(getRemoteFolderPath()[0].length()+1);
                                            }else{
                                                facebook_icon = "0";
                                            }

                                            String facebookName = SNSFacebookHelper.getHelper().getFacebookName();
                                            if(facebookName == null || facebookName.length() == 0)
                                            {
                                                facebookName = "0";
                                            }
                                            int userID = 0;
                                            if(uid != null && uid.length()>0)
                                            {
                                                // A non-empty uid must be integer text; an empty uid
                                                // sends 0.
                                                userID = Integer.parseInt(uid);
                                            }
                                            RACEgenOtherPlayerNative(score, rank, fbid, facebook_icon,facebookName,userID);
                                        }
                                        // The room state is set after the player list, and then
                                        // join state 1 is recorded.
                                        RACEsetJoinStartNative(status, remainTime, memberCount, pool, stage1, stage2);
                                        RACEsetJoinStateByTypeNative(1, "");
                                    }
                                });
                            }
                        }
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    } 
                }

                @Override
                public void onFailure(Throwable error, String content)
                {
                    error.printStackTrace();
                }
            });
        }

        else if(infoType == 2 || infoType == 4){ // spin
            SNSHttpHelper.post(serverUrl+"hall/spin", par, new AsyncHttpResponseHandler(){
                @Override

                public void onSuccess(String content) {



                    if(content == null || content.length() == 0 || content.equals("failed")){
                        return;
                    }

                    try {

                        JSONObject obj = new JSONObject(content);
                        int usezip = obj.optInt("usezip");
                        String data = obj.optString("data");

                        if(data != null && data.length() > 0){
                            byte[] initData = DESUtil.CBCDecrypt(Base64.decode(data), key.getBytes(), key.getBytes());

                            if(1 == usezip){
                                initData = ZLibUtils.decompress(initData);
                            }

                            if(initData.length > 0){
                                String str = new String(initData);

                                JSONObject json = new JSONObject(str);
                                JSONObject room = json.optJSONObject("room");
                                final int status = room.optInt("status");
                                final int remainTime = room.optInt("expire");
                                final int memberCount = room.optInt("member");
                                final String roomFlag = room.optString("flag");
                                final double pool = room.optDouble("pool");

                                runOnGLThread(new Runnable(){
                                    public void run(){

                                        // hall/spin reply: the room state is updated first, join
                                        // state 2 is recorded only when the room carries a
                                        // non-empty flag, and then the player list is rebuilt as
                                        // for a join.
                                        RACEsetJoinStartNative2(status, remainTime, memberCount, pool);

                                        if(roomFlag != null && roomFlag.length()>0){
                                            RACEsetJoinStateByTypeNative(2, roomFlag);
                                        }

                                        RACEclearOtherPlayersNative();
                                        JSONArray json_list = json.optJSONObject("rank").optJSONArray("list");

                                        for(int i = 0; i < json_list.length(); i++){
                                            JSONObject obj;
                                            try {
                                                obj = json_list.getJSONObject(i);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                continue;
                                            }
                                            final String fbid = obj.optString("fid");
                                            final double score = obj.optDouble("score");
                                            final String uid = obj.optString("uid");
                                            final int rank = obj.optInt("rank");

                                            if(uid.equals(mgr.getCurrentUserID()))
                                            {
                                                RACEsetSelfIndexNative(i,rank);
                                            }

                                            String facebook_icon = null;
                                            if(fbid != null && fbid.length() >= 2){
                                                slotsCasino.runOnUiThread(new Runnable(){
                                                    public void run(){
                                                        SNSFacebookHelper.getHelper().loadFacebookIcon(fbid);
                                                    }
                                                });
                                                facebook_icon = SNSFacebookHelper.getHelper().getFacebookIconPath(fbid);
                                                facebook_icon = facebook_icon.substring(getRemoteFolderPath()[0].length()+1);
                                            }else{
                                                facebook_icon = "0";
                                            }

                                            String facebookName = SNSFacebookHelper.getHelper().getFacebookName();
                                            if(facebookName == null || facebookName.length() == 0)
                                            {
                                                facebookName = "0";
                                            }
                                            int userID = 0;
                                            if(uid != null && uid.length()>0)
                                            {
                                                userID = Integer.parseInt(uid);
                                            }
                                            RACEgenOtherPlayerNative(score, rank, fbid, facebook_icon,facebookName,userID);

                                        }

                                    }
                                });
                            }
                        }
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    } 
                }

                @Override
                public void onFailure(Throwable error, String content)
                {
                    error.printStackTrace();
                    // Of the request types here, only spin reacts to a network failure: it sets
                    // reward state 3 in native code on the GL thread.
                    runOnGLThread(new Runnable(){
                        public void run(){
                            NBsetRewardEnable2Native(3);
                        }
                    });
                }
            });
        }
        else if(infoType == 3){ // over

            SNSHttpHelper.post(serverUrl+"hall/reward", par, new AsyncHttpResponseHandler(){
                @Override

                public void onSuccess(String content) {

                    if(content == null || content.length() == 0 || content.equals("failed")){
                        return;
                    }

                    try {

                        JSONObject obj = new JSONObject(content);
                        int usezip = obj.optInt("usezip");
                        String data = obj.optString("data");

                        if(data != null && data.length() > 0){
                            byte[] initData = DESUtil.CBCDecrypt(Base64.decode(data), key.getBytes(), key.getBytes());

                            if(1 == usezip){
                                initData = ZLibUtils.decompress(initData);
                            }

                            if(initData.length > 0){
                                final String jsonstr = new String(initData);

                                runOnGLThread(new Runnable(){
                                    public void run(){
                                        try {
                                            // hall/reward reply: prize entries are cleared, then
                                            // each key of list is a rank (integer text) with a
                                            // prize value, and the native list is rearranged after
                                            // every insert.
                                            RACEclearPrizeInfosNative();
                                            JSONObject obj = new JSONObject(jsonstr);
                                            JSONObject prizeList = obj.optJSONObject("list");
                                            Iterator it = prizeList.keys();
                                            while(it.hasNext()){
                                                String rankKey = (String)it.next();
                                                double prize = prizeList.optDouble(rankKey);
                                                RACEgenPrizeInfoNative(Integer.parseInt(rankKey), prize);
                                                RACEreArrPrizeInfoNative();
                                            }
                                        }catch(Exception e){
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        }
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    } 
                }

                @Override
                public void onFailure(Throwable error, String content)
                {
                    error.printStackTrace();
                }
            });
        }else if(infoType == 5){ // join

            SNSHttpHelper.post(serverUrl+"hall/apply", par, new AsyncHttpResponseHandler(){
                @Override

                public void onSuccess(String content) {

                    if(content == null || content.length() == 0 || content.equals("failed")){
                        return;
                    }

                    try {

                        JSONObject obj = new JSONObject(content);
                        int usezip = obj.optInt("usezip");
                        String data = obj.optString("data");

                        if(data != null && data.length() > 0){
                            byte[] initData = DESUtil.CBCDecrypt(Base64.decode(data), key.getBytes(), key.getBytes());

                            if(1 == usezip){
                                initData = ZLibUtils.decompress(initData);
                            }

                            if(initData.length > 0){
                                final String dataStr = new String(initData);

                                runOnGLThread(new Runnable(){
                                    public void run(){
                                        try {
                                            // hall/apply reply: native code is told of event 4,
                                            // the race state moves to 3, and the reward becomes
                                            // the room's big number.
                                            NBreceiveNative(4);
                                            JSONObject obj = new JSONObject(dataStr);
                                            double reward = obj.optDouble("reward");
                                            
                                            RACEsetInRaceGameStateNative(3);
                                            RACEsetRoomInfoBigNumberNative(reward);
                                        }catch(Exception e){
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        }
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    } 
                }

                @Override
                public void onFailure(Throwable error, String content)
                {
                    error.printStackTrace();
                }
            });
        }else if(infoType == 8){
            SNSHttpHelper.post(serverUrl+"info/get", par, new AsyncHttpResponseHandler(){
                @Override

                public void onSuccess(String content) {

                    if(content == null || content.length() == 0 || content.equals("failed")){
                        return;
                    }

                    try {

                        JSONObject obj = new JSONObject(content);
                        int usezip = obj.optInt("usezip");
                        String data = obj.optString("data");

                        if(data != null && data.length() > 0){
                            byte[] initData = DESUtil.CBCDecrypt(Base64.decode(data), key.getBytes(), key.getBytes());

                            if(1 == usezip){
                                initData = ZLibUtils.decompress(initData);
                            }

                            if(initData.length > 0){
                                final String dataStr = new String(initData);

                                runOnGLThread(new Runnable(){
                                    public void run(){
                                        try {
                                            JSONObject obj = new JSONObject(dataStr);
                                            String country = obj.optString("country");
                                            String email = obj.optString("email");
                                            int gender = obj.optInt("gender");
                                            String name = obj.optString("name");

                                            // info/get reply: name, gender, email and country are
                                            // passed in that order.
                                            VIPsetVipFromSeverGetInfoNative(name, gender, email, country);
                                        }catch(Exception e){
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        }
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    } 
                }

                @Override
                public void onFailure(Throwable error, String content)
                {
                    error.printStackTrace();
                }
            });
        }else if(infoType ==6){
            SNSHttpHelper.post(serverUrl+"reward/gets", par, new AsyncHttpResponseHandler(){
                @Override

                public void onSuccess(String content) {

                    if(content == null || content.length() == 0 || content.equals("failed")){
                        return;
                    }

                    try {

                        JSONObject obj = new JSONObject(content);
                        int usezip = obj.optInt("usezip");
                        String data = obj.optString("data");

                        if(data != null && data.length() > 0){
                            byte[] initData = DESUtil.CBCDecrypt(Base64.decode(data), key.getBytes(), key.getBytes());
                            if(1 == usezip){
                                initData = ZLibUtils.decompress(initData);
                            }

                            if(initData.length > 0){
                                final String dataStr = new String(initData);

                                runOnGLThread(new Runnable(){
                                    public void run(){
                                        try {
                                            // reward/gets reply, as read here: an object whose
                                            // list is an array of cards; after every card has been
                                            // sent, event 6 is reported.
                                            JSONArray arr = new JSONObject(dataStr).optJSONArray("list");
                                            if(arr == null){
                                                return;
                                            }
                                            for(int i = 0; i < arr.length(); i++){
                                                JSONObject obj = arr.getJSONObject(i);
                                                String content = obj.optString("content");
                                                int reward = obj.optInt("reward");
                                                int status = obj.optInt("status");
                                                setBuyCardListNative(reward, content, status);
                                            }

                                            NBreceiveNative(6);
                                        }catch(Exception e){
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        }
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    } 
                }

                @Override
                public void onFailure(Throwable error, String content)
                {
                    error.printStackTrace();
                }
            });
        }else if(infoType == 9){
            SNSHttpHelper.post(serverUrl+"hall/rank", par, new AsyncHttpResponseHandler(){
                @Override

                public void onSuccess(String content) {
                    

                    if(content == null || content.length() == 0 || content.equals("failed")){
                        return;
                    }

                    try {
                        JSONObject obj = new JSONObject(content);
                        int usezip = obj.optInt("usezip");
                        String data = obj.optString("data");
                        
                        if(data != null && data.length() > 0){
                            byte[] initData = DESUtil.CBCDecrypt(Base64.decode(data), key.getBytes(), key.getBytes());

                            if(1 == usezip){
                                initData = ZLibUtils.decompress(initData);
                            }

                            if(initData.length > 0){
                                String jsonStr = new String(initData);
                                final JSONObject json = new JSONObject(jsonStr);

                                runOnGLThread(new Runnable(){
                                    public void run(){

                                        JSONArray json_list = json.optJSONArray("list");

                                        // hall/rank reply: the top-three list is cleared and
                                        // refilled, with icons and user IDs handled as in the join
                                        // reply.
                                        RACEclearPlayerTop3InfosNative();

                                        if(json_list != null){

                                            for(int i = 0; i < json_list.length(); i++){
                                                JSONObject obj;
                                                try {
                                                    obj = json_list.getJSONObject(i);
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                    continue;
                                                }
                                                final String fbid = obj.optString("fid");
                                                final double score = obj.optDouble("score");
                                                final String uid = obj.optString("uid");
                                                final int rank = obj.optInt("rank");
                                                String facebook_icon = null;
                                                if(fbid != null && fbid.length() >= 2){
                                                    slotsCasino.runOnUiThread(new Runnable(){
                                                        public void run(){
                                                            SNSFacebookHelper.getHelper().loadFacebookIcon(fbid);
                                                        }
                                                    });

                                                    facebook_icon = SNSFacebookHelper.getHelper().getFacebookIconPath(fbid);
                                                    facebook_icon = facebook_icon.substring(getRemoteFolderPath()[0].length()+1);
                                                }else{
                                                    facebook_icon = "0";
                                                }

                                                String facebookName = SNSFacebookHelper.getHelper().getFacebookName();
                                                if(facebookName == null || facebookName.length() == 0)
                                                {
                                                    facebookName = "0";
                                                }
                                                int userID = 0;
                                                if(uid != null && uid.length()>0)
                                                {
                                                    userID = Integer.parseInt(uid);
                                                }
                                                RACEgenPlayerTop3InfosNative(score, rank, fbid, facebook_icon,facebookName,userID);
                                            }
                                        }

                                    }
                                });
                            }
                        }
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    } 
                }

                @Override
                public void onFailure(Throwable error, String content)
                {
                    error.printStackTrace();
                }
            });
        }
    }


    public void onClickVoiLogin(){
        slotsCasino.runOnUiThread(new Runnable() {
            public void run() {

            }
        });
    }
    public void onClickVoiPlay(){
        slotsCasino.runOnUiThread(new Runnable() {
            public void run() {

            }
        });
    }
    public void stopVoiPlay(){
        slotsCasino.runOnUiThread(new Runnable() {
            public void run() {

            }
        });
    }
    public void exitChannel(){
        slotsCasino.runOnUiThread(new Runnable() {
            public void run() {

            }
        });
    }
    /**
     * Runs the game helper's shutdown, then ends the process with System.exit(0).
     */
    public void exitGame(){
        SNSGameHelper.getHelper().onDestroy();
        System.exit(0);
        android.os.Process.killProcess(android.os.Process.myPid());
    }
    public void loginYY(String str){
    }
    public void onExitChannel(boolean flag){
    }
    public void onJoinVoiChannel(boolean success){
    }
    public void onReceivedFrdRequest(String param1, String param2){
    }
    public void onGameCenterSignIn(String UID){
    }
    public void requestFriendDataFromMainScene(){
    }

    public void enterRoomYY(String roomid) {
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }
    public void leaveRoomYY() {
        runOnUIThread(new Runnable() {
            @Override
            public void run() {

            }
        });
    }
    public void startTalkYY(final int id) {
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }
    public void stopTalkYY(final int id) {
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    public void playMessageYY(String MessagePath){
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }
    public void stopMessageYY(){
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    public int getNewNoticeCount(){
        return SNSPromotionViewController.getController().getNewNoticeCount();
    }

    public void showNoticePopup(){
        slotsCasino.runOnUiThread(new Runnable() {
            public void run() {
                slotsCasino.startPromptPopupWindow();
            }
        });
    }


    public String getDeviceCountry()
    {
        return mgr2.getOriginalCountryCode();
    }

    /**
     * The Facebook friend queries below each post to the UI thread and pass the name _name through
     * to the operations helper.
     */
    public void getInviteFriends(final String _name){
        slotsCasino.runOnUiThread(new Runnable(){
            public void run(){
                FBOperationHelper.getHelper().getInviteFriends(_name);
            }
        });
    }
    /**
     * Expects JSON with a friendsList array; invalid JSON sends nothing. The request type is set
     * on the shared helper before the send, so the same send method serves invites here and gifts
     * in sendGiftFriends.
     */
    public void inviteFriends(final String _name, final String _friendsList){
        slotsCasino.runOnUiThread(new Runnable(){
            public void run(){
                JSONObject obj = null;
                try {
                    obj = new JSONObject(_friendsList);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }

                JSONArray arr = obj.optJSONArray("friendsList");
                FBOperationHelper.getHelper().m_requestType = FBOperationHelper.kFacebookReqTypeInvite;
                FBOperationHelper.getHelper().sendFaceBookGift(_name, arr);
            }
        });
    }
    public void getFriends(final String _name){
        slotsCasino.runOnUiThread(new Runnable(){
            public void run(){
                FBOperationHelper.getHelper().getFriends(_name);
            }
        });
    }
    public void getAllFriends(final String _name){
        slotsCasino.runOnUiThread(new Runnable(){
            public void run(){
                FBOperationHelper.getHelper().getAllFriends(_name);
            }
        });
    }
    public void getCanSendGiftFriends(final String _name){
        slotsCasino.runOnUiThread(new Runnable(){
            public void run(){
                FBOperationHelper.getHelper().getCanSendGiftFriends(_name);
            }
        });
    }
    public void sendGiftFriends(final String _name, final String _friendsList){
        slotsCasino.runOnUiThread(new Runnable(){
            public void run(){

                JSONObject obj = null;
                try {
                    obj = new JSONObject(_friendsList);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }

                JSONArray arr = obj.optJSONArray("friendsList");
                FBOperationHelper.getHelper().m_requestType = FBOperationHelper.kFacebookReqTypeGift;
                FBOperationHelper.getHelper().sendFaceBookGift(_name, arr);
            }
        });
    }
    public void getreceiveGiftFriends(final String _name){
        slotsCasino.runOnUiThread(new Runnable(){
            public void run(){
                FBOperationHelper.getHelper().getReceiveGiftFriends(_name);
            }
        });
    }
    public void takeGiftFriends(final String _name, final String _gifID){
        slotsCasino.runOnUiThread(new Runnable(){
            public void run(){
                FBOperationHelper.getHelper().takeGiftFriends(_name, _gifID);
            }
        });
    }
    /**
     * Passes the name first and the user ID second to the helper, the reverse of this method's
     * parameter order.
     */
    public void getUserCoins(String _userID, String _name){
        FBOperationHelper.getHelper().getUserCoins(_name,_userID);
    }
    /**
     * These counters are read directly from the operations helper on the caller's thread.
     */
    public int getNoPlayGamedNum()
    {
        return FBOperationHelper.getHelper().getNoPlayGamedNum();
    }
    public int getGiftNum()
    {
        return FBOperationHelper.getHelper().getGiftNum();
    }
    public int getInvitedNum()
    {
        return FBOperationHelper.getHelper().getInvitedNum();
    }
    /**
     * Showing and hiding the loading dialog both post to the UI thread and need slotsCasino set.
     */
    @Override
    public void showLoadingDialog() {
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                slotsCasino.showLoadingDialog();
            }
        });
    }

    @Override
    public void hideLoadingDialog() {
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                slotsCasino.hideLoadingDialog();
            }
        });
    }

    /**
     * The setting and user-default accessors forward to the config manager on the caller's thread.
     */
    public void setConfigString(String key, String value){
        SNSConfigManager.getConfigManager().setConfigValue(key, value);
    }

    public void setNSDefaultInt(String key, int value){
        SNSConfigManager mgr = SNSConfigManager.getConfigManager();
        mgr.setNSDefaultInt(key,value);
    }
    public int getNSDefaultInt(String key){
        SNSConfigManager mgr = SNSConfigManager.getConfigManager();
        return mgr.getNSDefaultInt(key);
    }

    public void setNSDefaultString(String key, String value){
        SNSConfigManager mgr = SNSConfigManager.getConfigManager();
        mgr.setNSDefaultValue(key, value);
    }
    public String getNSDefaultString(String key){
        SNSConfigManager mgr = SNSConfigManager.getConfigManager();
        return mgr.getNSDefaultValue(key);
    }

    /**
     * runOnGLThread queues on the Cocos2dx GL thread; runOnUIThread uses the host's UI thread and
     * needs slotsCasino set.
     */
    public void runOnGLThread(final Runnable runnable){
        Cocos2dxHelper.runOnGLThread(runnable);
    }
    public void runOnUIThread(final Runnable runnable){
        slotsCasino.runOnUiThread(runnable);
    }

    public void purchaseAlipay(String param) {
        return;
    }

    //////////////////////////////////////////////////abs interface
    public void updateWorldMapUI(){

    }
    public void updateMessageUI(boolean isFromNotification){

    }
    public void updateConfigUI(){

    }
    public void startMainActivity(){

    }
    public void startGameScene(){

    }
    public void updateUnlimitlifDataAndUI(int unlimitTimeSpan, int unlimitLifeEndTime, String inbox, String unlimitLifeEndTimeStr){

    }

    public void updateGooglePlayButtons(int type){

    }

    public void updateWorldMapNodeUI(String paramterDic){

    }

    @Override
    public void addFBMessage(String param1, String param2, String param3, String param4, String param5){

    }

    @Override
    public void addKakaoFriend(String param1, String param2, int param3, int param4){

    }

    public void addNotificationWithBody(String param1, String param2, String param3, int param4){

    }

    @Override
    public void clearFBMessage(){

    }

    public void completeAction(String action){

    }

    public void downloadFile(String param1, String param2){

    }

    @Override
    public JSONObject getCustomInfoForFacebookRanking(){
        return null;
    }

    /**
     * Only type 4 is answered here, with the text 2; every other type returns null.
     */
    @Override
    public String getGameConfigParam(int type){
        if(type == 4){
            return "2";
        }
        return null;
    }

    @Override
    public int getIAPCoinCount(int index){
        return 0;
    }

    @Override
    public String getIAPItemLocalPrice(String itemID){
        return null;
    }

    @Override
    public int getIAPItemLocalPriceInt(String itemID){
        return 0;
    }

    @Override
    public int getIAPLeafCount(int index){
        return 0;
    }

    @Override
    public int getKakaoInviteCount(){
        return 0;
    }

    @Override
    public int getKakaoMessageStampNative(){
        return 0;
    }

    @Override
    public int[] getKeyValuesFromSaveData(String data){
        return null;
    }

    public boolean getMediaStatusYY(){
        return true;
    }

    @Override
    public String getResolutionDir(){
        return null;
    }

    @Override
    public String getSavedDataCasValueForType(int type){
        return null;
    }

    @Override
    public String getSavedDataKeyForType(int type){
        return null;
    }

    /**
     * Base answer: server key 1.
     */
    @Override
    public int getServerKey(){
        return 1;
    }

    @Override
    public int getTopFarmCurAPIVersion(){
        return 0;
    }

    @Override
    public int getWorldIndexNative(){
        return 0;
    }

    public boolean isFreeCoinsVisible(){
        return false;
    }

    @Override
    public boolean isGameLoaded(){
        return false;
    }

    @Override
    public void kakaoLogoutFinishedFile(){

    }

    @Override
    public String loadSaveFileData(){
        return null;
    }

    @Override
    public void onAddItem(String itemID, int amount){

    }

    @Override
    public void onFacebookEachLoginFinished(boolean success){

    }

    @Override
    public void onFacebookLoginFinished(){

    }

    @Override
    public void onFacebookPublishFeedSuccess(){

    }

    @Override
    public void onVoiMuteStateChanged(boolean muted){

    }

    @Override
    public void postRequestNative(int type){

    }

    public String readRemoteVegasLevelFile(){
        return null;
    }

    @Override
    public int recordPurchaseEvents(String itemId, String currencyAmount, String transactionId){
        return 0;
    }

    @Override
    public void removeAllKakaoFriend(){

    }

    public void requestCYIAPInfo(){

    }

    public void sendSessionSpinStat(){

    }

    @Override
    public boolean setGameDataStr(String data){
        return false;
    }

    @Override
    public void setUserProfile(String param1, String param2, String param3, String param4){

    }

    @Override
    public void showDialog(String title, String content){

    }

    @Override
    public void showFaceBookInviteFriendsList(String title, ArrayList<HashMap<String, Object>> list,
            SNSFBFriendListListener listener, Object param){

    }

    public void showGameCenter(){

    }

    /**
     * Accepts any data in this class.
     */
    @Override
    public boolean verifySaveData(String data){
        return true;
    }

    public boolean showTapjoyOffer(){
    	return true;
    }

    /**
     * Facebook callbacks are forwarded to the operations helper, together with their notification
     * name.
     */
    public void onFacebookCallback(String notifyName, String receivedData){

        FBOperationHelper.getHelper().onGetInviteFriends(notifyName, receivedData);
    }

	public native void onGetInviteFriends(String notifyName, String receivedData);


    /**
     * The email binding calls go straight to the bind-mail helper on the caller's thread.
     */
    public void bindEmail() {
    	SNSBindMailHelper.getHelper().bindEmail();
    }

    public boolean isBindEmailTipShowed(){
    	return SNSBindMailHelper.getHelper().isBindEmailTipShowed(); 
    }

    public void showBindEmailTip(){
    	SNSBindMailHelper.getHelper().showBindEmailTip();
    }
    public String getBindedEmail(){
    	return SNSBindMailHelper.getHelper().getBindedEmail();
    }

    /**
     * Posts the notification name to native code on the GL thread.
     */
    public void postNotificationTo2dx(final String _name){
        runOnGLThread(new Runnable(){
            public void run(){
                postNotificationTo2dxNative(_name);
            }
        });
    }

    public void beginSyncWithServerForNewAccount(){

    }

    /**
     * Signs a JSON object's values. Keys are sorted in natural String order, then HMAC-MD5 keyed
     * by dataKey runs over each value's text in that order, with no separators or key names, and
     * the digest is returned as hex. {"b":"2","a":"1"} therefore signs the bytes 1 then 2, the
     * same as a single value 12. An empty object or any error gives null.
     */
    public String httpParametersEncode(String dataKey, String jsonStr){
        try {
            JSONObject dataObj = new JSONObject(jsonStr);

            JSONArray keys = dataObj.names();
            if(keys == null){
                return null;
            }

            ArrayList<String> keyArr = new ArrayList<String>();
            for(int i = 0; i < keys.length(); i++){
                keyArr.add(keys.optString(i));
            }

            Collections.sort(keyArr);

            // MD5
            SecretKey key = new SecretKeySpec(dataKey.getBytes(), "HmacMD5");
            Mac mac = Mac.getInstance(key.getAlgorithm());
            mac.init(key);

            for (String keyStr: keyArr
                    ) {
                // Nested objects and arrays contribute their JSON text, and getBytes uses the
                // platform default charset.
                mac.update(dataObj.optString(keyStr).getBytes());
            }

            byte[] result = mac.doFinal();
            return MD5Util.bufferToHex(result);
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

    // 增加前台的提示框显示
    public void showAlert(final String content, final String title, final String firstBtn, final String secondBtn, final boolean secondIsCancel){
        // Builds the dialog on the UI thread. On a click, the dialog's text input is read there
        // and the button is reported to native code on the GL thread: 1 for the neutral button and
        // 0 for any other. showDialog receives secondBtn before firstBtn.
        runOnUIThread(new Runnable() {
            @Override
            public void run() {

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int which) {

                        final String inputStr = mgr2.getShowDialogEditTextValue();
                        runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                int btnNo = 0;
                                if (which == DialogInterface.BUTTON_NEUTRAL) {
                                    btnNo = 1;
                                }

                                try {
                                    alertCallBackNative(btnNo, inputStr);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                };

                mgr2.showDialog(title, content, secondBtn, firstBtn, secondIsCancel, listener);
            }
        });
    }

    /**
     * Looks up the file base name for key in the kRemoteConfigFileDict system info, reads <config
     * path>/<name>_new, and wraps the raw text as {"key": content}, so the content must itself be
     * JSON text. With key shop and content [1,2], the result is {"shop":[1,2]}. Empty or absent
     * content gives null.
     */
    public String getRemoteConfigFileContent(String key) {

        SNSConfigManager configMgr = SNSConfigManager.getConfigManager();

        JSONObject jsonObj = configMgr.getSystemInfoDict("kRemoteConfigFileDict");
        String remoteFileName = jsonObj.optString(key);
        String content = configMgr.readHashedSaveData(configMgr.getConfigPath()+"/"+remoteFileName+"_new");
        if (content == null || content.length() == 0) {
            return null;
        }

        String jsonString = "{\"" + key + "\":" + content + "}";
        return jsonString;
    }
    ///////////////////////////////////////////////友盟
    public void umStartLevel(final String level){

        // Each um method posts to the UI thread and forwards its arguments unchanged to the UMeng
        // analytics helper.
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                SNSUMengHelper.getHelper().startLevel(level);
            }
        });
    }

    public void umFinishLevel(final String level){
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                SNSUMengHelper.getHelper().finishLevel(level);
            }
        });
    }

    public void umFailLevel(final String level){
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                SNSUMengHelper.getHelper().failLevel(level);
            }
        });
    }

    public void umSetUserLevel(final int level){
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                SNSUMengHelper.getHelper().setUserLevel(level);
            }
        });
    }

    public void umEvent(final String eventId, final String label){
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                SNSUMengHelper.getHelper().event(eventId, label);
            }
        });

    }

    public void umEventId(final String eventId){
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                SNSUMengHelper.getHelper().event(eventId);
            }
        });
    }

    public void umBuy(final String item, final int amount, final double price){
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                SNSUMengHelper.getHelper().buy(item, amount, price);
            }
        });

    }

    public void umUse(final String item, final int amount, final double price){
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                SNSUMengHelper.getHelper().use(item, amount, price);
            }
        });
    }
    /**
     * Picks the google entry on platform 0 and the amazon entry on platform 1, and checks whether
     * that app is installed. When isOpen is true, it also asks the config manager to start the app
     * or open its download. Invalid JSON returns false.
     */
    public boolean openTScheme(String jsonStr, boolean isOpen){

        boolean isInstalled = false;
        JSONObject jsonObj = null;
        try {

            jsonObj = new JSONObject(jsonStr);

            String platformName = null;
            if(SNSConfigManager.PLATFORM_CURRENT == 0){
                platformName = "google";
            }else if(SNSConfigManager.PLATFORM_CURRENT == 1){
                platformName = "amazon";
            }

            jsonStr = jsonObj.optString(platformName);

            if(jsonStr == null){
                return isInstalled;
            }

            isInstalled = mgr2.checkAppIsInstalled2(slotsCasino, jsonStr);
            // open it
            if(isOpen){
                mgr2.startAppOrDownloadIt(jsonStr);
            }

        }catch(JSONException e){
            e.printStackTrace();
        }
        return isInstalled;
    }

    /**
     * Uses the same platform choice as openTScheme, then opens in the browser the download link
     * that the config manager builds from that entry.
     */
    public void openTURL(String jsonStr){

        JSONObject jsonObj = null;
        try {

            jsonObj = new JSONObject(jsonStr);

            String platformName = null;
            if(SNSConfigManager.PLATFORM_CURRENT == 0){
                platformName = "google";
            }else if(SNSConfigManager.PLATFORM_CURRENT == 1){
                platformName = "amazon";
            }

            jsonStr = jsonObj.optString(platformName);

            if(jsonStr == null){
                return;
            }

            mgr2.openURLByBrowser(mgr2.getDownloadLink(jsonStr));

        }catch(JSONException e){
            e.printStackTrace();
        }
    }

    public void dealEmergencies(){
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    public void openDownloadLink(){
        mgr2.openDownloadLink();
    }

    /**
     * Stores the count in extraInfo and saves at once, so getUserDataCnt, which reads the file,
     * sees the new value.
     */
    public void setCnt(int value){
        setExtraInfoInt("cnt", value);
        saveGame();
    }

    /**
     * Device info wrappers: OS version and model come from SNSMiscUtil, and the MAC address from
     * the config manager.
     */
    public String getOSVersion(){
        return SNSMiscUtil.getOSVersion();
    }

	public String getLocalMacAddress(){
		return mgr2.getLocalMacAddress();
	}
	
	public String getDeviceModel(){
		return SNSMiscUtil.getDeviceModel();
	}

    public native void sendFBDataNative(String snsUid, String snsName, String snsProfile, int simIcon);

    public int getCurrentWeekIndexInYear(){
        return SNSConfigManager.getConfigManager().getCurrentWeekIndexInYear();
    }
    
    /**
     * Reads cnt from the save file instead of from memory, and returns 0 when the file is missing
     * or fails its hash check. As a side effect, extraInfo is replaced by the file's extInfo; when
     * the file lacks extInfo, extraInfo is left null and 0 is returned.
     */
    public int getUserDataCnt() {
    	SNSConfigManager configMgr = SNSConfigManager.getConfigManager();
        String saveFileName = configMgr.getSaveFileName();
        if(!configMgr.isUserFileExists(saveFileName)){
            setGameData(null);
            return 0;
        }

        String jsonStr = null;
        try{
            jsonStr = SNSFileUtil.readTextFromInputStream(configMgr.getContext().openFileInput(saveFileName));
            if(configMgr.verifySaveDataWithHash(jsonStr) == false){
                configMgr.logErrorInfo(saveFileName + " is corrupt, refuse to read it.");
                setGameData(null);
                return 0;
            }

            jsonStr = configMgr.stripHashFromSaveData(jsonStr);
            JSONObject json = new JSONObject(jsonStr);
            extraInfo = json.optJSONObject("extInfo");
            if(extraInfo == null){
                return 0;
            }
            int cnt = extraInfo.optInt("cnt");
            return cnt;
        }
        catch(Exception e){
            setGameData(null);
            configMgr.logException(e);
        }
		return 0;
    }

    public String getPackageID(){
        return mgr2.getPackageID();
    }
    public native void onVedioAdRewardNative();


}
