/*
 * Builds signed HTTP requests for a remote data service that create an auth record, update stored
 * data and fetch it. Each public request method puts its arguments into a map, leaving out
 * optional ones that are null. It then hands the map and a secret to makeHMACParamsFromArray,
 * which copies every entry into RequestParams and adds a sig field. The finished parameters go to
 * SNSHttpHelper with a path joined straight onto srvUrl, so srvUrl has to end where that path can
 * follow. One shared instance is reached through getHelper.
 */
package com.game.utils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class SNSRemoteDataHelper {
	/**
	 * Created on the first getHelper call and returned on every later call.
	 */
	private static SNSRemoteDataHelper sHelper;
	private SNSConfigManager mgr;
	public static final String REMOTE_DATA_DEFAULT_SECRET			= "default key";
	
	public static final int kRemoteDataRequestSucceeded				= 0;
	public static final int kRemoteDataRequestErrUnknow				= 1;
	public static final int kRemoteDataRequestErrSig				= 400;
	public static final int kRemoteDataRequestErrToken				= 401;
	public static final int kRemoteDataRequestErrEntrance			= 404;
	public static final int kRemoteDataRequestErrPassword			= 1001;
	public static final int kRemoteDataRequestErrCAS				= 1002;
	public static final int kRemoteDataRequestNeedKey				= 1003;
	public static final int kRemoteDataRequestErrDeviceMax			= 1004;
	
	public static final String kRemoteDataTypeEmail					= "email";
	public static final String kRemoteDataTypeFacebook				= "facebook";
	
	public static final String kRemoteDataKeyDefault				= "default";
	public static final String kRemoteDataKeyFacebookRanking		= "fb_ranking";
	
	public static final int kSaveDataTypeEmail						= 1;
	public static final int kSaveDataTypeFacebook					= 2;
	
	public SNSRemoteDataHelper()
	{
		mgr = SNSConfigManager.getConfigManager();
	}
	
	/**
	 * Constructs the instance and runs initHelper only the first time; later calls skip both.
	 */
	public static SNSRemoteDataHelper getHelper()
	{
		if(sHelper==null){
			sHelper = new SNSRemoteDataHelper();
			sHelper.initHelper();
		}
		
		return sHelper;
	}
	
	public void initHelper()
	{
		
	}


	/**
	 * Posts to auth/create and signs with key. The password field is sent only when passwd is
	 * non-null, and duid, the IDFA from the config manager, only when isMD5AppID is true. The
	 * signature covers only the fields present, so an omitted field changes the signed data
	 * instead of adding an empty value.
	 */
	public void createRemoteDataAuth(String uuid, String type, String passwd, String key, String appId,
							  String srvUrl, boolean isMD5AppID, 
							  AsyncHttpResponseHandler handler) throws Exception
	{
		HashMap<String, String> params = new HashMap<String, String>();
		String idfa;
		
		idfa = mgr.getIDFA();
		
		params.put("app_id", appId);
		params.put("uuid", uuid);
		params.put("type", type);
		
		if (passwd != null)
		{
			params.put("password", passwd);
		}

		if (isMD5AppID)
		{
			params.put("duid", idfa);
		}
		
		RequestParams reqParams = makeHMACParamsFromArray(params, key);
		
		String url = srvUrl;
		

		url = url + "auth/create";
		SNSHttpHelper.post(url, reqParams, handler);
	}
	
	/**
	 * Here secret is the HMAC key and key is only an optional request field, unlike
	 * createRemoteDataAuth where key signs the request.
	 */
	public void updateRemoteData(String accessToken, String data, String secret, 
					String cas, String key, String srvUrl, 
					AsyncHttpResponseHandler handler) throws Exception
	{
		HashMap<String, String> params = new HashMap<String, String>();

		if (cas != null)
		{
			params.put("cas", cas);
		}

		
		// Sent unconditionally, so data must be non-null: a null value stays in the map and makes
		// getBytes throw NullPointerException during signing.
		params.put("data", data);

		if(key!=null)
			params.put("key", key);
		
		params.put("token", accessToken);
		
		RequestParams reqParams = makeHMACParamsFromArray(params, secret);
		
		String url = srvUrl;
		

		url = url + "data/update";
		
		SNSHttpHelper.post(url, reqParams, handler);
	}

	/**
	 * Only token is always sent; type, uuid, uid and key are included only when non-null.
	 */
	public void getRemoteData(String accessToken, String type, 
							  String secret, String uuid, String uid,
							  String key, String srvUrl, 
							  AsyncHttpResponseHandler handler) throws Exception
	{
		HashMap<String, String> params = new HashMap<String, String>();
		
		params.put("token", accessToken);
		
		if(type != null)
			params.put("type", type);
		
		if (uuid != null)
		{
			params.put("uuid", uuid);
		}
	
		if (uid != null)
		{
			params.put("uid", uid);
		}
		
		if (key != null)
		{
			params.put("key", key);
		}
		
		RequestParams reqParams = makeHMACParamsFromArray(params, secret);
		
		String url = srvUrl;
		
		url = url + "data/get";
		// Unlike the other two requests, this one goes through SNSHttpHelper.get.
		SNSHttpHelper.get(url, reqParams, handler);
		
	}
	
	
	
	
	/**
	 * Returns the source entries unchanged plus sig, the hex HMAC-MD5 of their values taken in
	 * sorted key order.
	 */
	private RequestParams makeHMACParamsFromArray(HashMap<String,String> srcParamArray, String key) throws Exception
	{
		RequestParams params = new RequestParams();
		Set<String> keys = srcParamArray.keySet();
		Iterator<String> it = keys.iterator();
		ArrayList<String> arraySortedKeys = new ArrayList<String>();
		
		// Keys are collected as well as copied because HashMap iteration order is unspecified and
		// cannot give a stable signing order.
		while(it.hasNext()){
			String objectKey = it.next();
			params.put(objectKey, srcParamArray.get(objectKey));
			arraySortedKeys.add(objectKey);
		}
		
		// Natural String order makes the signed order deterministic, e.g. fields token, type and
		// key are hashed as key, token, type.
		Collections.sort(arraySortedKeys);
		
		// Key bytes come from the default charset. A null key throws NullPointerException here,
		// and an empty one makes SecretKeySpec throw IllegalArgumentException.
		SecretKey secretKey = new SecretKeySpec(key.getBytes(), "HmacMD5");
		Mac mac = Mac.getInstance(secretKey.getAlgorithm());
		mac.init(secretKey);
		
		it = arraySortedKeys.iterator();
		while(it.hasNext()){
			String objectKey = it.next();
			String srcStr = srcParamArray.get(objectKey);
			// Only the values are fed to the MAC, back to back with no separator and without their
			// keys.
			mac.update(srcStr.getBytes());
		}

		// sig is added after the MAC is finished, so it is never part of the signed input itself.
		String sign = MD5Util.bufferToHex(mac.doFinal());
		
		params.put("sig", sign);
		
		return params;
	}
	




}
