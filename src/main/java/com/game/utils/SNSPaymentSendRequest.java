/*
 * Reports a completed in-app purchase. On some platform codes it sends the order to the game
 * server's paySendAndroid.php for verification; on others it goes straight to the stat report.
 * start builds the request parameters and price and keeps them in reqParams and m_price. The HTTP
 * callbacks onSuccess and onFailure hide the loading dialog and route to loadSuccess or
 * loadFailed, which notify the SNSPaymentSendListener. reportToStatPayment reuses the same
 * parameters for the stat endpoint and records revenue through GrowMobile, a plugin method and the
 * game data listener, so it depends on start having run first.
 */
package com.game.utils;

import com.growmobile.GrowMobileSDK;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

public class SNSPaymentSendRequest extends AsyncHttpResponseHandler
{
    private final String apiFile = "paySendAndroid.php";
    
    /**
     * Filled from the "Sg-Hash-Info" response header in onReceiveHeaders.
     */
    String respHash = null;
    private SNSPaymentSendListener listener = null;
    
    /**
     * Sent as the order parameter and handed back to the listener in both outcomes.
     */
    private String transactionInfo = null;
    private RequestParams reqParams = null;

    /**
     * Price sent to the server and later divided by 100 for revenue reports; start computes it
     * from report_price.
     */
    private int m_price = 0;
    private int report_price = 0;
    private String report_tid = "";
    private String report_iapID = "";
    private String subId_suffix = "";
    
    private String iap_type = "";

    public SNSPaymentSendRequest()
    {
    }
    
    /**
     * Appended to the sub app ID in the stat report; null keeps the previous suffix, which is ""
     * by default.
     */
    public void setSubAppIdSuffix(String subId_suffix)
    {
        if(subId_suffix != null)
            this.subId_suffix = subId_suffix;
    }
    
    /**
     * Only consulted on platform code 6, where two specific values select other order parameter
     * names.
     */
    public void setIAPType(String type)
    {
        this.iap_type = type;
    }
    
    public SNSPaymentSendRequest(SNSPaymentSendListener listener, String transactionInfo)
    {
        this.listener = listener;
        this.transactionInfo = transactionInfo;
    }

    /**
     * price is in whole units; iapID, tid and price are also kept for the stat report and the
     * purchase event.
     */
    public void start(String iapID, String tid, int price)
    {
        this.report_iapID = iapID;
        this.report_tid = tid;
        this.report_price = price;

        SNSConfigManager mgr = SNSConfigManager.getConfigManager();
        SNSGameDataListener gameListener = mgr.getGameDataListener();
        // Game resource 4 is sent as the "level" parameter.
        int userLv = gameListener.getGameResource(4);
        String userId = mgr.getCurrentUserID();
        String package_ver = mgr.getPackageVersion();
        String debugFlag = "0";
        if(SNSConfigManager.DEBUG_MODE)
            debugFlag = "1";
        String country_code = SNSMiscUtil.getDeviceCountry();
        String sub_app_id = mgr.getSubAppID();
        
        String url = mgr.getGameServerURL() + apiFile;
        // Price scaling by platform code: e.g. price 5 gives 500 for the listed codes, 5 for code
        // 5 and 499 for every other code.
        if(SNSConfigManager.PLATFORM_CURRENT == 2
                || SNSConfigManager.PLATFORM_CURRENT == 3
                || SNSConfigManager.PLATFORM_CURRENT == 10
                || SNSConfigManager.PLATFORM_CURRENT == 6
                || SNSConfigManager.PLATFORM_CURRENT == 4
                || SNSConfigManager.PLATFORM_CURRENT == 9
                || SNSConfigManager.PLATFORM_CURRENT == 7)
        {
            m_price = report_price * 100;
        }
        else if(SNSConfigManager.PLATFORM_CURRENT == 5)
        {
            m_price = report_price;
        }
        else
        {
            m_price = report_price * 100 - 1;
        }
        
        RequestParams params = new RequestParams();
        params.put("iapID", iapID);
        // Only the request gets "DEBUG" for an empty tid; report_tid keeps the empty value for
        // recordPurchaseEvents.
        if("".equals(tid))
        {
            tid = "DEBUG";
        }
        params.put("tid", tid);
        params.put("priceUnit", "1");
        params.put("price", String .valueOf(m_price));
        params.put("userID", userId);
        params.put("ver", package_ver);
        params.put("debug", debugFlag);
        params.put("level", String.valueOf(userLv));
        params.put("country", country_code);
        params.put("subID", sub_app_id);
        // The order field name depends on the platform code and defaults to "otherOrder"; code 6
        // keeps the default unless iap_type matches one of its two values.
        String orderParamName = "otherOrder";
        if(SNSConfigManager.PLATFORM_CURRENT == 1)
            orderParamName = "amazonOrder";
        else if(SNSConfigManager.PLATFORM_CURRENT == 0)
            orderParamName = "googleOrder";
        else if(SNSConfigManager.PLATFORM_CURRENT == 14)
            orderParamName = "apusOrder";
        else if(SNSConfigManager.PLATFORM_CURRENT == 3)
            orderParamName = "mmOrder";
        else if(SNSConfigManager.PLATFORM_CURRENT == 6)
        {
            if(iap_type.equals("MM"))
            {
                orderParamName = "mmOrder";
            }
            else if(iap_type.equals("alipay"))
            {
                orderParamName = "alipayOrder";
            }
        }
        params.put(orderParamName, transactionInfo);
        // Kept so that reportToStatPayment can post the same parameters, including the ones added
        // here.
        reqParams = params;
        mgr.logErrorInfo("request url:"+url);
        mgr.logErrorInfo(params.toString());

        // These platforms skip server verification and go straight to the stat report
        if(SNSConfigManager.PLATFORM_CURRENT == 2
                || SNSConfigManager.PLATFORM_CURRENT == 3
                || SNSConfigManager.PLATFORM_CURRENT == 10
                || SNSConfigManager.PLATFORM_CURRENT == 6
                || SNSConfigManager.PLATFORM_CURRENT == 4
                || SNSConfigManager.PLATFORM_CURRENT == 5
                || SNSConfigManager.PLATFORM_CURRENT == 8
                || SNSConfigManager.PLATFORM_CURRENT == 9
                || SNSConfigManager.PLATFORM_CURRENT == 7
                || SNSConfigManager.PLATFORM_CURRENT == 11
                || SNSConfigManager.PLATFORM_CURRENT == 12
        		|| SNSConfigManager.PLATFORM_CURRENT == 14)
        {
            // The listener is not called on this path.
            reportToStatPayment();
        }
        else
        {
            // Verification path: this object is the response handler, and the loading dialog shown
            // next is hidden in onSuccess or onFailure.
            SNSHttpHelper.post(url, params, this, 30);
            if (gameListener != null)
            {
                gameListener.showLoadingDialog();
            }
        }
    }
   
    private void loadFailed()
    {
        if (listener != null)
        {
            listener.onVerifyFailed(transactionInfo);
        }
    }
    
    /**
     * The listener gets transactionInfo, not the server body; only a success value of true
     * triggers the stat report.
     */
    private void loadSuccess(boolean success, JSONObject resp)
    {
        if (listener != null)
        {
            listener.onVerifySuccess(success, transactionInfo);
        }
        if (success)
        {
            reportToStatPayment();
        }
    }
    
    /**
     * A "success" value of 0, which includes a missing key, or -1 counts as a rejected
     * verification; any other number counts as verified. A body that is not a JSON object goes to
     * loadFailed instead.
     */
    @Override
    public void onSuccess(String result)
    {
        
        SNSGameDataListener gameListener = SNSConfigManager.getConfigManager().getGameDataListener();
        if ( gameListener != null )
        {
            gameListener.hideLoadingDialog();
        }
        
        SNSConfigManager mgr = SNSConfigManager.getConfigManager();
        try
        {
            JSONObject resp =  new JSONObject(result);
            
            if(resp.optInt("success") == 0)
            {
                mgr.logErrorInfo("invalid response of paySendAndroid.php: \n" + result);
                loadSuccess(false, resp);
                
            }
            else if(resp.optInt("success") == -1)
            {
                mgr.logErrorInfo("request paySendAndroid.php error: \n" + result);
                loadSuccess(false, resp);
                return;
            }
            else
            {
                mgr.logErrorInfo("request paySendAndroid.php ok: \n" + result);
                loadSuccess(true, resp);
            }
        }
        catch (Exception e)
        {
            mgr.logErrorInfo("failed to parse response of paySendAndroid.php: \n" + result);
            mgr.logException(e);
            loadFailed();
        }
    }

    /**
     * Network or HTTP failure: hides the dialog, logs the message and tells the listener through
     * onVerifyFailed.
     */
    @Override
    public void onFailure(Throwable error, String failMsg)
    {
        SNSGameDataListener gameListener = SNSConfigManager.getConfigManager().getGameDataListener();
        if ( gameListener != null )
        {
            gameListener.hideLoadingDialog();
        }
        
        SNSConfigManager mgr = SNSConfigManager.getConfigManager();
        mgr.logErrorInfo("Failed to request paySendAndroid.php: "+failMsg);
        loadFailed();
    }
    
    /**
     * Keeps the value of the last header named exactly "Sg-Hash-Info"; the name comparison is
     * case-sensitive.
     */
    @Override
    public void onReceiveHeaders(Header[] headers)
    {
        for (int i = 0; i < headers.length; i++)
        {
            Header header = headers[i];
            if (header.getName().compareTo("Sg-Hash-Info") == 0)
            {
                respHash = header.getValue();
            }
        }
    }
    
    /**
     * Relies on start for m_price, reqParams and the report fields. GrowMobile gets m_price/100 in
     * USD, e.g. 499 gives 4.99, before the stat link check, so it is sent even when the stat
     * report is skipped.
     */
    private void reportToStatPayment()
    {
        SNSConfigManager mgr = SNSConfigManager.getConfigManager();
        if(mgr.isGrowMobileEnabled())
        {
            GrowMobileSDK.reportInAppPurchase("USD", (float)m_price/100);
        }
        String statLink = mgr.getConfigValue("kTopStatLinkPayment");
        String kTopStatAppID = mgr.getKTopStatAppID();
        // A stat link under 10 characters or a missing app ID skips the stat post, the plugin
        // revenue call and the purchase event.
        if ( statLink == null || statLink.length() < 10 || kTopStatAppID == null || kTopStatAppID.length() == 0)
        {
            mgr.logErrorInfo("reportToStatPayment invalid link: " + statLink + " appID:"+kTopStatAppID);
            return;
        }
        
        reqParams.put("appID", kTopStatAppID);
        // Only these two order names are removed; the other platform order fields stay in the stat
        // post.
        reqParams.remove("googleOrder");
        reqParams.remove("otherOrder");
        
        String refer = "1";
        try
        {
            // The referrer falls back to "1" when no value is stored or the lookup throws.
            refer = mgr.getNSDefaultValue("GameInstallReferrer");
            if(refer == null)
            {
                refer = "1";
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        reqParams.put("referrer", refer);
        
        // Platform code 13 adds a UID from a plugin call, using "tbuid" when the call returns null
        // or an empty string.
        if(SNSConfigManager.PLATFORM_CURRENT == 13)
        {
            String teebik_uid = (String)SNSConfigManager.callPluginMethod("TeebikGameSDKHelper", "getHelper", "getTeebikUID");

            if(teebik_uid == null || (teebik_uid != null && teebik_uid.length() == 0))
            {
                teebik_uid = "tbuid";
            }
            reqParams.put("teebikUID", teebik_uid);
        }
        String sub_app_id = mgr.getSubAppID();
        // Overwrites the plain sub app ID set in start with the suffixed one.
        reqParams.put("subID", sub_app_id+subId_suffix);
        SNSHttpHelper.post(statLink, reqParams, new AsyncHttpResponseHandler()
        { 
            @Override
            public void onSuccess(String result)
            {
                System.out.println("dbg onSuccess");
                SNSConfigManager.getConfigManager().logErrorInfo("stat report success, response:" + result);
            }
            
            @Override
            public void onFailure(Throwable error, String failMsg)
            {
                System.out.println("dbg onFrilure");
                SNSConfigManager.getConfigManager().logErrorInfo("stat report failed, response:" + failMsg);
            }
            
            @Override
            public void onReceiveHeaders(Header[] headers)
            {
                System.out.println("dbg onReceiveHeaders");
            }
        },15);
        
        System.out.println("reportToStatPayment   report_iapID=="+report_iapID);
        System.out.println("reportToStatPayment   m_price=="+m_price);
        SNSConfigManager.callPluginMethod("SNSUMengHelper", "getHelper", "trackRevenue", (double)m_price/100);
        // The display amount assumes a .99 price: report_price 5 gives "$4.99".
        String currencyAmount = "$" + (report_price - 1) + ".99";
        mgr.getGameDataListener().recordPurchaseEvents(report_iapID, currencyAmount, report_tid);
    }
}
