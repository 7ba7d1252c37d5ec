/*
 * Logs in with a user name and password, then asks the game server for its status and remote
 * configuration for the account id that comes back. requestEfunAccount posts the credentials to
 * the login URL with its own anonymous handler. A nonzero uid in the reply leads to start, which
 * gathers device, locale and app details, signs them, and posts them to getStatus3.php with this
 * object as the response handler. onReceiveHeaders, onSuccess and onFailure then run as that
 * request's callbacks and share the respHash and isFinished fields. Error paths show a message
 * dialog, write a log entry, or both.
 */
package com.game.utils;

import android.os.Handler;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.net.URLEncoder;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 向服务器请求配置信息的类
 */

public class SNSServerStatusTWRequest extends AsyncHttpResponseHandler {
	public static final String kStatusCheckSecret = "YOUR_STATUS_CHECK_SECRET";

	/**
	 * Holds the value of the last Sg-Hash-Info response header that onReceiveHeaders saw.
	 */
	String respHash = null;
	/**
	 * Keeps the parameters of the most recent status request built by start.
	 */
	RequestParams reqParams = null;
	/**
	 * Set once the save-data branch of onSuccess has run, so a repeat success callback on that
	 * branch returns without calling loadFinished again.
	 */
	boolean isFinished = false;

	/**
	 * Posts the credentials to the login URL taken from the system info; a null password is sent
	 * as the text "null" because it is concatenated to an empty string.
	 */
	public  void requestEfunAccount(String userName, String userPassword) {
        RequestParams params = new RequestParams();
        params.put("user_name", userName);
        params.put("user_password", "" + userPassword);
        SNSHttpHelper.post(SNSConfigManager.getConfigManager().getSystemInfoValue("kLoginServerURL"),
                params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(String content) {
                        if (content != null && content.length() != 0) {
                            try {
                                JSONObject root = new JSONObject(content);
                                // optInt yields 0 when uid is missing or not numeric, so a reply
                                // without a usable uid is treated as bad credentials.
                                int uid = root.optInt("uid");
                                if (uid == 0) {
                                    SNSConfigManager
                                            .getConfigManager()
                                            .showDialog(
                                                    "提示",
                                                    "賬號或密碼有誤",
                                                    "確定",
                                                    null,
                                                    false,
                                                    null);
                                    SNSConfigManager.getConfigManager()
                                            .getGameDataListener()
                                            .hideLoadingDialog();
                                } else {
                                	 // A valid uid goes straight into the status request on this
                                	 // same object.
                                	 start(uid + "");
                                }
                            } catch (JSONException e) {
                                // Unparseable JSON shows no dialog; only the loading dialog is
                                // hidden.
                                e.printStackTrace();
                                SNSConfigManager.getConfigManager().getGameDataListener()
                                        .hideLoadingDialog();
                            }
                        } else {
                            SNSConfigManager.getConfigManager().showDialog(
                                    "提示",
                                    "賬號或密碼有誤",
                                    "確定",
                                    null,
                                    false,
                                    null);
                            SNSConfigManager.getConfigManager().getGameDataListener()
                                    .hideLoadingDialog();
                        }
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        error.printStackTrace();
                        SNSConfigManager.getConfigManager().showDialog("提示",
                                "網絡異常，請檢查網絡", "確定", null, false, null);
                        SNSConfigManager.getConfigManager().getGameDataListener()
                                .hideLoadingDialog();
                    }

                });
    }

	/// <summary>
    /// Requests the game server status for the given account id.
    /// </summary>
    public void start(String uid) {
        SNSConfigManager configMgr = SNSConfigManager.getConfigManager();

        String strCountryCode = configMgr.getUserCountryCode();
        String strLanguage = SNSMiscUtil.getDeviceLanguage();
        String strOSVersion = SNSMiscUtil.getOSVersion();
        String strModel = SNSMiscUtil.getDeviceModel();
        String strBrand = SNSMiscUtil.getDeviceBrand();
        String strPackageID = configMgr.getPackageID();
        String strADID = configMgr.getIDFA();
        // The client id is a fixed prefix joined to the uid with a hyphen.
        String clientUniqueID = "9876543210-" + uid;
        String strEmail = configMgr.getEmailAccounts();

        // Any exception here is swallowed, so every field after the one that failed is sent
        // unencoded.
        try {
            strModel = URLEncoder.encode(strModel, "UTF-8");
            strBrand = URLEncoder.encode(strBrand, "UTF-8");
            strPackageID = URLEncoder.encode(strPackageID, "UTF-8");
            clientUniqueID = URLEncoder.encode(clientUniqueID, "UTF-8");
            strEmail = URLEncoder.encode(strEmail, "UTF-8");
        } catch (Exception e) {
        }

        String strTime = String.valueOf(configMgr.getCurrentTime());
        String strClientVer = configMgr.getPackageVersion();
        String strDeviceID = configMgr.getLocalMacAddress();

        // The signature is the MD5 of device id, time, an empty field and client version joined by
        // hyphens, which is then passed through the native helper's getHashOfString.
        String strSig = MD5Util.getMD5String(String.format("%s-%s-%s-%s", strDeviceID, strTime, "", strClientVer));
        strSig = SNSJNIHelper.getHelper().getHashOfString(strSig);

        String strSubID = configMgr.getSubAppID();
        // 是否测试账号
        String strTestUser = "0";
        // DEBUG_MODE builds mark the request as coming from a test user by sending isTestUser as
        // 1.
        if (SNSConfigManager.DEBUG_MODE) {
            strTestUser = "1";
        }

        String getStatusURL = configMgr.getGameServerURL() + "getStatus3.php";

        // 记录referrer
        String strReferrer = "1";
        // A stored install referrer replaces the default 1; a null value or any exception keeps 1.
        try {
            strReferrer = configMgr.getNSDefaultValue("GameInstallReferrer");
            if (strReferrer == null) {
                strReferrer = "1";
            }
        } catch (Exception e) {
            e.printStackTrace();
            strReferrer = "1";
        }

        RequestParams params = new RequestParams();
        params.put("country", strCountryCode);
        params.put("lang", strLanguage);
        params.put("hmac", strDeviceID);
        params.put("time", strTime);
        params.put("udid", clientUniqueID);
        params.put("adid", strADID);
        params.put("email", strEmail);
        params.put("devModel", strModel);
        params.put("isTestUser", strTestUser);
        params.put("userID", "");
        params.put("saveID", "0");
        params.put("clientVer", strClientVer);
        params.put("subID", strSubID);
        params.put("osType", "1");
        params.put("tokenID", "");
        params.put("osVer", strOSVersion);
        params.put("brand", strBrand);
        params.put("sig", strSig);
        params.put("referrer", strReferrer);
        params.put("package", strPackageID);
        // serverKey is read from the game data listener at the moment the request is built and is
        // sent as text.
        params.put("serverKey", String.valueOf(SNSConfigManager.getConfigManager().getGameDataListener().getServerKey()));
        reqParams = params;
        configMgr.logErrorInfo("request url:" + getStatusURL);
        configMgr.logErrorInfo(params.toString());
        // This object is the response handler, so the reply arrives in onReceiveHeaders, onSuccess
        // or onFailure below.
        SNSHttpHelper.post(getStatusURL, params, this);

        // The runnable is posted on a Handler bound to the calling thread's Looper. After 4000 ms
        // it calls loadFailed and logs a timeout, whether or not a response has arrived.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                loadFailed();
                SNSConfigManager.getConfigManager().logErrorInfo("getStatus timeout, continue");
            }
        }, 4000);
    }

	private void loadFailed() {
	}

	/**
	 * When save data was just fetched, the reply body is ignored: the flag is cleared and the
	 * server helper is told loading finished, at most once per instance through isFinished.
	 */
	public void onSuccess(String content) {
		if (SNSBindMailHelper.getHelper().isSaveDataJustGot()) {
			if (isFinished)
				return;
			isFinished = true;
			SNSBindMailHelper.getHelper().setIsSaveDataJustGot(false);
			SNSServerHelper.getHelper().loadFinished();
			return;
		}

		SNSConfigManager configMgr = SNSConfigManager.getConfigManager();
		if (content == null) {
			configMgr.logErrorInfo("Invalid response content:" + content);
			loadFailed();
			return;
		}

		try {
			JSONObject jsonObject = new JSONObject(content);
			String userID = jsonObject.optString("userID");
			if (userID == null) {
				configMgr
						.logErrorInfo("invalid response of getStatus3: \n" + content);
				loadFailed();
				return;
			}

            // error_code 1 means the credentials were rejected, so the remote config is not stored
            // and no sync starts; optInt gives 0 when the key is absent, and the reply is then
            // processed normally.
            int nErrorCode = jsonObject.optInt("error_code");
            if(nErrorCode == 1)
            {
                configMgr.getGameDataListener().hideLoadingDialog();
                SNSConfigManager.getConfigManager().showDialog(
                        "提示",
                        "賬號或密碼有誤",
                        "確定",
                        null,
                        false,
                        null);
                return;
            }
			// 保存远程配置信息
			configMgr.setRemoteConfigInfo(jsonObject);
			// Storing the config comes before the sync starts, and a throw from either is caught
			// below and handled as a failed load.
			configMgr.getGameDataListener().beginSyncWithServerForNewAccount();
		} catch (Exception e) {
			configMgr
					.logErrorInfo("failed to parse response of getStatus3: \n" + content);
			configMgr.logException(e);
			loadFailed();
		}
	}

	/**
	 * A network or HTTP failure logs the response body, runs loadFailed, then shows the network
	 * error dialog and hides the loading dialog.
	 */
	public void onFailure(Throwable error, String content) {
		SNSConfigManager.getConfigManager().logErrorInfo("Failed to request getStatus.php:"
				+ content);
		loadFailed();
		SNSConfigManager.getConfigManager().showDialog("提示",
                "網絡異常，請檢查網絡", "確定", null, false, null);
		SNSConfigManager.getConfigManager().getGameDataListener()
		.hideLoadingDialog();
	}

	/**
	 * Scans every response header with an exact, case-sensitive name match; if Sg-Hash-Info
	 * appears more than once, the last value wins.
	 */
	public void onReceiveHeaders(Header[] headers) {
		for (int i = 0; i < headers.length; ++i) {
			Header header = headers[i];
			if (header.getName().compareTo("Sg-Hash-Info") == 0) {
				respHash = header.getValue();
			}
		}
	}
}
