/*
 * Uploads the player's save to the game server and handles the reply. start checks that uploads
 * are enabled, a session key exists and the exported game data is non-empty. It then packs a JSON
 * summary and that data into one length-prefixed string, stores the save ID and upload time, signs
 * the request and posts it with this object as handler. Each early exit and each failed reply
 * calls SNSServerHelper.loadFinished through loadFailed. A successful reply instead stores the
 * server's saveID and today's date and clears the recovered-save flag.
 */
package com.game.utils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

public class SNSSaveGameRequest extends AsyncHttpResponseHandler{
	/**
	 * Holds the value of the last Sg-Hash-Info header seen in onReceiveHeaders.
	 */
	String respHash = null;
	
	public void start()
	{
		SNSConfigManager cfgMgr = SNSConfigManager.getConfigManager();
		
		if(cfgMgr.getConfigInt("kDisableUploadSave") == 1){
			loadFailed();
			return;
		}
		
		String sessionKey = cfgMgr.getConfigValue("sessionKey");
		if(sessionKey==null || sessionKey.length() == 0){
			loadFailed();
			return;
		}
		
		SNSGameDataListener gdl = cfgMgr.getGameDataListener();
		// Resource indices 3, 4, 2 and 1 are read as exp, level, leaf and gold; exp also serves as
		// the save ID stored and sent below.
		int exp = gdl.getGameResource(3);
		int level = gdl.getGameResource(4);
		int leaf = gdl.getGameResource(2);
		int gold = gdl.getGameResource(1);
		
		String gameInfo = gdl.exportToString();
		if(gameInfo==null || gameInfo.length() == 0){
			loadFailed();
			return;
		}
		
		// Narrowed to int once and reused for SaveTime, the stored last upload time, the signature
		// and the time field, so all four match.
		int saveTime = (int)cfgMgr.getCurrentTime();
		String uid = cfgMgr.getCurrentUserID();
		
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("UID", uid);
			jsonObj.put("Exp", exp);
			jsonObj.put("Level", level);
			jsonObj.put("Leaf", leaf);
			jsonObj.put("Gold", gold);
			jsonObj.put("SaveTime", saveTime);
			
			// 设备信息
			jsonObj.put("deviceInfo",SNSConfigManager.getConfigManager().getDeviceInfo());
		} catch (Exception e) {
		}
		
		String userInfoStr = jsonObj.toString();
		
		// Each section is preceded by its String length, so '|' inside the JSON or the save data
		// stays unambiguous, e.g. a 20-character JSON and data "abc" give
		// |SNSUserInfo|20|<json>|SAVEDATA|3|abc.
		String saveInfo = "|SNSUserInfo|" + userInfoStr.length() + "|" + userInfoStr + "|SAVEDATA|" + gameInfo.length() + "|" + gameInfo;
		int isRecoveredSaveFile = cfgMgr.getConfigInt("kIsRecoveredSaveFile");
		int minUploadSaveID = cfgMgr.getConfigInt("kMinUploadSaveID");
		
		// A recovered save below the minimum is refused, e.g. exp 50 with kMinUploadSaveID 100
		// fails; saves that are not recovered skip this check.
		if(isRecoveredSaveFile==1 && exp < minUploadSaveID){
			loadFailed();
			return;
		}

		// save current SaveID
		cfgMgr.setSaveID(exp);
		
		// set last upload time
		cfgMgr.setNSDefaultInt("kLastUploadTimeKey", saveTime);

		// The save ID and last upload time are already stored at this point, before any reply. The
		// signature input is save-time-sessionKey-saveInfo, MD5-hashed and then passed through the
		// native getHashOfString.
		String queryStr = String.format("%s-%d-%s-%s","save", saveTime, sessionKey, saveInfo);

		String destSig = MD5Util.getMD5String(queryStr);
		destSig = SNSJNIHelper.getHelper().getHashOfString(destSig);
		String url = cfgMgr.getGameServerURL() + "syncSave2.php";
		cfgMgr.logErrorInfo("request url:" + url);
		RequestParams params = new RequestParams();
		
		params.put("action", "save");
		params.put("time", String.valueOf(saveTime));
		params.put("saveID", String.valueOf(exp));
		params.put("loadOldSave","0");
		params.put("sVer", "3");
		params.put("sessionKey", sessionKey);
		params.put("saveInfo", saveInfo);
		params.put("userZip", "0");
		params.put("osType", "1");
		params.put("sig", destSig);
		params.put("level", level+"");
		SNSHttpHelper.post(url, params, this,30);
		
	}
	
	
	/**
	 * No finished flag here, so each call reaches loadFinished.
	 */
	private void loadFailed()
	{
		SNSServerHelper.getHelper().loadFinished();
	}
	
	@Override
	public void onSuccess(String response) {
		SNSConfigManager cfgMgr = SNSConfigManager.getConfigManager();
		try{
			JSONObject responseInfo = new JSONObject(response);
			// optInt yields 0 when success is missing or not numeric, which counts as a failed
			// save.
			int success = responseInfo.optInt("success");
			
			if(success==0){
				cfgMgr.logErrorInfo("invalid response of syncSave2: \n" + response);
				loadFailed();
			}else{
				cfgMgr.logErrorInfo("request syncSave2 ok: \n" + response);
				// A reply without saveID stores 0.
				cfgMgr.setConfigInt("kLastUploadSaveID", responseInfo.optInt("saveID"));
				cfgMgr.setConfigInt("kLastUploadSaveDate", cfgMgr.getTodayDate());
				
				if(cfgMgr.getConfigInt("kIsRecoveredSaveFile") == 1){
					cfgMgr.setConfigInt("kIsRecoveredSaveFile", 0);
				}
			}
		}catch(Exception ex){
			cfgMgr.logErrorInfo("failed to parse response of getStatus3: \n" + response);
			cfgMgr.logException(ex);		
			loadFailed();
			return;
		}
	}


	@Override
	public void onFailure(Throwable error, String content) {
		SNSConfigManager.getConfigManager().logErrorInfo("Failed to request getStatus.php:" + content);
		loadFailed();
	}
	
	@Override
	public void onReceiveHeaders(Header[] headers) {
		// Names are compared case-sensitively; if the header repeats, the last value wins.
		for(int i=0;i<headers.length;i++){
			Header h = headers[i];
			if(h.getName().compareTo("Sg-Hash-Info")==0){
				respHash = h.getValue();
			}
		}
	}
}
