/*
 * Asks the game server for status at startup, stores the returned remote configuration and
 * forwards the result to a stats endpoint. start gathers country, language, device, account and
 * install-referrer data, signs it, posts it with this object as handler and schedules a 4-second
 * fallback. The isFinished flag lets SNSServerHelper.loadFinished run at most once, whether the
 * reply, the failure callback or the timeout comes first. A reply with a non-empty userID is
 * applied to the config. If loading has not finished yet, reportToStatLogin then merges the
 * reply's fields into a second request.
 */
package com.game.utils;

import android.os.Handler;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.net.URLEncoder;
import java.util.Iterator;

import org.apache.http.Header;
import org.json.JSONObject;

public class SNSServerStatusRequest extends AsyncHttpResponseHandler{
	
	/**
	 * Used as the last part of the stat-report signature input; it is never sent as a field.
	 */
	public static final String kStatusCheckSecret					= "YOUR_STATUS_CHECK_SECRET";
	
	String respHash = null;
	/**
	 * Keeps the parameters last built by start.
	 */
	RequestParams reqParams = null;
	
	/**
	 * Set by whichever of loadFailed or onSuccess completes first; every later path checks it
	 * before calling loadFinished.
	 */
	boolean isFinished = false;
	
	public void start()
	{
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		
		String country = mgr.getUserCountryCode();
		String deviceLang = SNSMiscUtil.getDeviceLanguage();
		String osVer = SNSMiscUtil.getOSVersion();
		String devModel= SNSMiscUtil.getDeviceModel();
		String devBrand= SNSMiscUtil.getDeviceBrand();
		String pkgName = mgr.getPackageID();
		String email = mgr.getEmailAccounts();
		String idfa = mgr.getIDFA();
		String imei = mgr.getIEMI();
		
		try{
			// Only these free-text fields are encoded. A null value makes encode throw, and the
			// empty catch leaves that field and the ones after it unencoded.
			devModel = URLEncoder.encode(devModel,"UTF-8");
			devBrand = URLEncoder.encode(devBrand,"UTF-8");
			pkgName = URLEncoder.encode(pkgName,"UTF-8");
			imei = URLEncoder.encode(imei,"UTF-8");
			email = URLEncoder.encode(email,"UTF-8");
		}catch(Exception ex){
		}
		
		String time = String.valueOf(mgr.getCurrentTime());
		String clientVer = mgr.getPackageVersion();
		String userID = mgr.getCurrentUserID();
		String hmac = mgr.getLocalMacAddress();

		// Joins MAC address, time, user ID and client version with '-', e.g. m-100-u-1.0, then
		// applies MD5 and the native getHashOfString.
		String srcQueryStr = String.format("%s-%s-%s-%s",hmac, time,  userID, clientVer);
		String destSig = MD5Util.getMD5String(srcQueryStr);
		destSig = SNSJNIHelper.getHelper().getHashOfString(destSig);
		
		String subID = mgr.getSubAppID();
		String isTestUser = SNSConfigManager.DEBUG_MODE?"1":"0";
		
		String url = mgr.getGameServerURL() + "getStatus3.php";

		// Defaults to "1" and is replaced by a stored GameInstallReferrer when one exists; errors
		// while reading it are printed and ignored.
		String referrerID = "1";
		try{
			String referrerKey = mgr.getNSDefaultValue("GameInstallReferrer");
			if(referrerKey!=null) referrerID = referrerKey;
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		RequestParams params = new RequestParams();
		
		params.put("country", country);
		params.put("lang", deviceLang);
		params.put("hmac", hmac);
		params.put("time", time);
		params.put("udid", imei);
		params.put("adid", idfa);
		params.put("email", email);
		params.put("devModel", devModel);
		params.put("isTestUser", isTestUser);
		params.put("userID", userID);
		params.put("saveID", "0");
		params.put("clientVer", clientVer);
		params.put("subID", subID);
		params.put("osType", "1");
		params.put("tokenID", "");
		params.put("osVer", osVer);
		params.put("brand", devBrand);
		params.put("sig", destSig);
		params.put("referrer", referrerID);
		params.put("package", pkgName);
		// Appending "" turns the listener's server key into a string whatever its type.
		params.put("serverKey", SNSConfigManager.getConfigManager().getGameDataListener().getServerKey()+"");
		
		reqParams = params;
		
		mgr.logErrorInfo("request url:" + url);
		mgr.logErrorInfo(params.toString());
		SNSHttpHelper.post(url, params, this);
		
		// set timeout mechanism

		Handler handler = new Handler();
		// new Handler() binds to the calling thread's Looper, so start must run on a thread that
		// has one. After 4000 ms this finishes loading if nothing else has; it logs the timeout
		// line even when a reply already finished loading.
		handler.postDelayed(new Runnable(){
			public void run(){
				loadFailed();
				
				SNSConfigManager.getConfigManager().logErrorInfo("getStatus timeout, continue");
			}
		}, 4000);
	}

	
	private void loadFailed()
	{
		// Check-and-set guard, so failure, timeout and a rejected reply together cause at most one
		// loadFinished.
		if(!isFinished){
			isFinished = true;
			
			SNSServerHelper.getHelper().loadFinished();
		}
	}
	
	@Override
	public void onReceiveHeaders(Header[] headers) {
		for(int i=0;i<headers.length;i++){
			Header h = headers[i];
			if(h.getName().compareTo("Sg-Hash-Info")==0){
				respHash = h.getValue();
			}
		}
	}

	@Override
	public void onFailure(Throwable error, String content) {
		SNSConfigManager.getConfigManager().logErrorInfo("Failed to request getStatus.php:" + content);
		loadFailed();
	}


	@Override
	public void onSuccess(String response) {
		
		// If save data was just obtained, the status reply is ignored. The flag is cleared and
		// loading ends, but only when not already finished; otherwise the flag stays set.
		if(SNSBindMailHelper.getHelper().isSaveDataJustGot()){
			// 已经拿到存档
			
			if(isFinished) return;
			isFinished = true;
			
			SNSBindMailHelper.getHelper().setIsSaveDataJustGot(false);
			SNSServerHelper.getHelper().loadFinished();
			return;
		}
		
		SNSConfigManager cfgMgr = SNSConfigManager.getConfigManager();
		
		// A null body is a failure.
		if(response==null){
			cfgMgr.logErrorInfo("Invalid response content:" + response);
			loadFailed();
			return;
		}
		
		try{
			JSONObject responseInfo = new JSONObject(response);
			// optString returns "" when userID is missing, so a missing or empty userID is
			// rejected alike.
			String userID = responseInfo.optString("userID");
			if(userID.length() == 0){
				cfgMgr.logErrorInfo("invalid response of getStatus3: \n" + response);
				loadFailed();
			}else{
				cfgMgr.logErrorInfo("request getStatus3 ok: \n" + response);
				
				// set config info
				cfgMgr.setRemoteConfigInfo(responseInfo);
				
				// Config was already applied above, so a reply after the timeout still updates it
				// but neither finishes loading again nor sends the stat report.
				if(isFinished) return;
				isFinished = true;
				
				SNSServerHelper.getHelper().loadFinished();
				// Runs only after this reply has finished loading.
				reportToStatLogin(responseInfo);
			}
		}catch(Exception ex){
			cfgMgr.logErrorInfo("failed to parse response of getStatus3: \n" + response);
			cfgMgr.logException(ex);		
			loadFailed();
			return;
		}
	}
	
	/**
	 * Sends a login report built from local device data plus every field of the status reply. Its
	 * outcome is only logged and does not affect loading.
	 */
	private void reportToStatLogin(JSONObject jsonObj){
		SNSConfigManager cfg = SNSConfigManager.getConfigManager();
		String link = cfg.getConfigValue("kTopStatLinkLogin");
		String kTopStatAppID = cfg.getKTopStatAppID();
		// A link under 10 characters or an empty app ID skips the report.
		if (link ==null || link.length()<10 || kTopStatAppID == null || kTopStatAppID.length()==0) {
			cfg.logErrorInfo("reportToStatLogin invalid link: " + link + " appID:" + kTopStatAppID);
			return;
		}
		
		String country = SNSMiscUtil.getDeviceCountry();
		String time = Long.toString(cfg.getCurrentTime());
		String clientVer = cfg.getPackageVersion();
		String userID = cfg.getCurrentUserID();
		String hmac = cfg.getLocalMacAddress();
		String deviceLang = SNSMiscUtil.getDeviceLanguage();
		String devModel = SNSMiscUtil.getDeviceModel();
		String devBrand = SNSMiscUtil.getDeviceBrand();
		String osVer = SNSMiscUtil.getOSVersion();
		String pkgName = cfg.getPackageID();
		String idfa = cfg.getIDFA();
		String imei = cfg.getIEMI();
		

		try {
			devModel = URLEncoder.encode(devModel, "UTF-8");
			devBrand = URLEncoder.encode(devBrand, "UTF-8");
			pkgName = URLEncoder.encode(pkgName, "UTF-8");
			imei = URLEncoder.encode(imei, "UTF-8");
		} catch (Exception ex) {
		}

		// Same parts as the status signature, with kStatusCheckSecret added as a fifth.
		String srcQueryStr = String.format("%s-%s-%s-%s-%s", hmac, time,userID, clientVer, kStatusCheckSecret);
		String destSig = MD5Util.getMD5String(srcQueryStr);
		destSig = SNSJNIHelper.getHelper().getHashOfString(destSig);
		
		String subID = cfg.getSubAppID();
		// Null becomes "0" here, while start sends subID as it is.
		if(subID == null) subID = "0";
		String isTestUser = SNSConfigManager.DEBUG_MODE?"1":"0";
		
		
		String referrerID = "1";
		try{
			String referrerKey = cfg.getNSDefaultValue("GameInstallReferrer");
			if(referrerKey!=null) referrerID = referrerKey;
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		RequestParams reqParams = new RequestParams();
		reqParams.put("appID", kTopStatAppID);
		reqParams.put("country", country);
		reqParams.put("lang", deviceLang);
		reqParams.put("tokenID","");
		reqParams.put("udid", imei);
		reqParams.put("adid", idfa);
		reqParams.put("hmac", hmac);
		reqParams.put("time", time);
		reqParams.put("devModel", devModel);
		reqParams.put("devBrand", devBrand);
		reqParams.put("email", "");
		reqParams.put("isTestUser", isTestUser);
		reqParams.put("userID", userID);
		reqParams.put("clientVer", clientVer);
		reqParams.put("subID", subID);
		// Sent as "0" here and as "1" in start.
		reqParams.put("osType", "0");
		reqParams.put("osVer", osVer);
		reqParams.put("referrer", referrerID);
		reqParams.put("sig", destSig);
		reqParams.put("package", pkgName);
	
		// try to add tbuid
		if (SNSConfigManager.PLATFORM_CURRENT == 13)
		{
			// Only when PLATFORM_CURRENT is 13, a plugin method is called by name. A null or empty
			// result falls back to the literal "tbuid".
			String tbuid = (String) SNSConfigManager.callPluginMethod(
					"TeebikGameSDKHelper", "getHelper", "getTeebikUID");
			if (tbuid == null || tbuid.length() == 0) {
				tbuid = "tbuid";
			}

			reqParams.put("teebikUID", tbuid);
		}
		
		// merge json result
		Iterator<String> it = jsonObj.keys();
		// Reply fields are copied as strings after the local ones, so a reply key with the same
		// name replaces the local value, e.g. a reply time overrides the client time. Nested
		// objects go as JSON text, and adInfo is then removed whichever side it came from.
		while(it.hasNext()){
			String key = it.next();
			String value = jsonObj.optString(key);
			reqParams.put(key, value);
		}
		
		// remove useless result
		reqParams.remove("adInfo");
		
		cfg.logErrorInfo("request url:" + link);
		cfg.logErrorInfo(reqParams.toString());
		// The handler only logs success or failure.
		SNSHttpHelper.post(link, reqParams, new AsyncHttpResponseHandler(){

			@Override
			public void onFailure(Throwable error, String content) {
				SNSConfigManager.getConfigManager().logErrorInfo("stat report failed, response:" + content);
			}
			
			@Override
			public void onReceiveHeaders(Header[] headers) {
			}
			
			@Override
			public void onSuccess(String response) {
				SNSConfigManager.getConfigManager().logErrorInfo("stat report success, response:" + response);
			}
		});
	}
}
