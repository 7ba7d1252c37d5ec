/*
 * Downloads notice images listed in the "noticeInfo" config value into the local notice image
 * folder, one file at a time, and posts notice action reports to the game server. start parses the
 * notice list and picks the items whose local image is missing. loadRemoteFiles sets the URL and
 * folder roots and queues items whose stored version differs, feeding the downloadTask queue
 * through pushToLoadingTask. startDownload and fileLoaded form a loop: each finished download,
 * whether it succeeded or not, drops the queue head and starts the next one. The static
 * stopLoading flag halts that loop.
 */
package com.game.utils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SNSNoticeInfoRequest implements AsyncFileLoader.FileLoaderCallback
{
    /**
     * Single instance handed out by getSNSNoticeLoadRequest and created lazily on the first call.
     */
    private static SNSNoticeInfoRequest request = null;
    static JSONObject remoteFilesObj = new JSONObject();
    String respHash = null;
    /**
     * Static, so stopDownload halts every instance; nothing in this class sets it back to false.
     */
    private static boolean stopLoading = false;
    
    private JSONArray itemFiles = null;
    /**
     * FIFO queue of pending items; index 0 is the item in flight while isLoading is true.
     */
    private JSONArray downloadTask = new JSONArray();
    /**
     * Keeps a second download from starting until fileLoaded clears it.
     */
    private boolean isLoading = false;
    /**
     * Both roots are set only in loadRemoteFiles, and startDownload builds its paths from them.
     */
    private String localFileRoot = null;
    private String remoteURLRoot = null;

    public final static int kSNSNoticeActionTypeView = 1;
    public final static int kSNSNoticeActionTypeClick = 2;
    
    private final String kItemFileVerKey = "itemVer";
    
    public interface SNSLoadItemsListener
    {
        public void fileLoadingPercent(String localFileName, int percent);
    }
    
    public SNSNoticeInfoRequest()
    {
    }
    
    public static SNSNoticeInfoRequest getSNSNoticeLoadRequest()
    {
        if (request == null)
        {
            request = new SNSNoticeInfoRequest();
        }
        return request;
    }
    
    /**
     * Builds the download list from config; a missing, empty or unparsable "noticeInfo" value ends
     * the call with nothing queued.
     */
    public void start()
    {
        SNSConfigManager mgr = SNSConfigManager.getConfigManager();
        String noticeInfo = mgr.getConfigValue("noticeInfo");
        JSONArray allNotice = null;
        
        if (noticeInfo != null && noticeInfo.length() > 0)
        {
            try
            {
                allNotice = new JSONArray(noticeInfo);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        if (allNotice == null) return;
        
        JSONArray loadItems = new JSONArray();
        for (int i = 0;i < allNotice.length(); i++)
        {
            JSONObject x = allNotice.optJSONObject(i);
            if (x == null) continue;
            
            int type = x.optInt("type");
            // Type 2 notices name their remote image directly in "picSmall"; names shorter than 4
            // characters are ignored.
            if (type == 2)
            {
                int noticeId = x.optInt("id");
                int ver = x.optInt("picVer");
                String localFile = mgr.getLocalNoticeImageFileName(noticeId, ver);
                
                String localFullPath = mgr.getNoticeImagePath() + "/" + localFile;
                
                // An image already on disk under its versioned local name is not requested again.
                if ((new File(localFullPath)).exists()) continue;
                
                String smallPicName = x.optString("picSmall");
                if (smallPicName == null || smallPicName.length() < 4) continue;
                
                JSONObject o = new JSONObject();
                try
                {
                    o.put("fileName", smallPicName);
                    o.put("remoteVersion", ver);
                    o.put("localFileName", localFile);
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
                loadItems.put(o);
            }
            
            // Types 4 and 5 build the remote name from the id, the mapped country code and the
            // extension, e.g. id 12, code "us" and picExt "png" give "12-us.png".
            if (type == 4 || type == 5)
            {
                int noticeId = x.optInt("id");
                int ver = x.optInt("picVer");
                String country = x.optString("country");
                country = mgr.getNoticeCountryCode(country);
                String localFile = mgr.getLocalNoticeImageFileName(noticeId, ver, country);
                
                String localFullPath = mgr.getNoticeImagePath() + "/" + localFile;
                
                if ((new File(localFullPath)).exists()) continue;
                
                String smallPicName = noticeId + "-" + country + "." + x.optString("picExt");
                if (smallPicName == null || smallPicName.length() < 4) continue;
                
                JSONObject o = new JSONObject();
                try
                {
                    o.put("fileName", smallPicName);
                    o.put("remoteVersion", ver);
                    o.put("localFileName", localFile);
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
                loadItems.put(o);
            }
        }
        
        // Items passed here had no local file when they were checked, so loadRemoteFiles takes its
        // missing-file branch for them.
        loadRemoteFiles(loadItems);
    }
    
    /**
     * Queues each entry whose local file is missing or whose stored version differs from
     * "remoteVersion", and always returns true. It also sets the roots that startDownload needs,
     * so it must run before any download starts.
     */
    public boolean loadRemoteFiles(JSONArray remoteFiles)
    {
        SNSConfigManager mgr = SNSConfigManager.getConfigManager();
        localFileRoot = mgr.getNoticeImagePath();
        remoteURLRoot = mgr.getImageServerURL() + "notice";
        
        for (int i = 0; i < remoteFiles.length(); i++)
        {
            JSONObject x = remoteFiles.optJSONObject(i);
            if (x == null) continue;
            String remoteFile = x.optString("fileName");
            int remoteVer = x.optInt("remoteVersion");
            String localFile = x.optString("localFileName");
            // The version key is tied to the remote file name; fileLoaded writes the same key
            // after a successful download.
            String localVerKey = "remoteNoticeFileVer-" + remoteFile;
            int localVer;
            
            String localFullPath = mgr.getNoticeImagePath() + "/" + localFile;
            
            File file = new File(localFullPath);
            if (file.exists())
            {
                localVer = mgr.getNSDefaultInt(localVerKey);
                // Equal versions mean the cached image is current, so the entry is skipped; e.g.
                // stored 3 with remote 4 queues it again.
                if(localVer == remoteVer)
                {
                    continue;
                }
                mgr.logErrorInfo(remoteFile + ": localVer=" + localVer + " remoteVer:"+ remoteVer);
            }
            else 
            {
                mgr.logErrorInfo("local file " + localFullPath + " not exist, start loading: localVer=" + mgr.getNSDefaultInt(localVerKey) + " remoteVer:" + remoteVer);
            }
            pushToLoadingTask(x);
        }
        return true;
    }
    
    /**
     * Null items are ignored; otherwise the item is appended and a download is attempted, which
     * only starts if none is already running.
     */
    public void pushToLoadingTask(JSONObject item)
    {
        if (item == null)
        {
            return;
        }
        
        if(downloadTask == null)
        {
            downloadTask = new JSONArray();
        }
        
        try
        {
            downloadTask.put(item);
            startDownload();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Takes effect after the current download: its fileLoaded returns early, and startDownload
     * refuses new work.
     */
    public static void  stopDownload()
    {
        stopLoading = true;
    }
    
    /**
     * Reads the queue head without removing it; fileLoaded removes it once the loader reports
     * back.
     */
    private void startDownload()
    {
        if (stopLoading == true || isLoading == true)
        {
            return;
        }

        if (downloadTask == null || downloadTask.length() == 0)
        {
            return;
        }
        
        isLoading = true;
        
        JSONObject item = downloadTask.optJSONObject(0);
        
        String remoteFilePath = item.optString("fileName");
        String localFilePath = item.optString("localFileName");
        int remoteVer = item.optInt("remoteVersion");
        
        // The URL is the root, the file name and the version as a query, e.g.
        // <root>/12-us.png?v=3; the file is saved under the local versioned name.
        String remoteURL = remoteURLRoot + "/" + remoteFilePath + "?v=" + remoteVer;
        String localFullPath = localFileRoot + "/" + localFilePath; 
        
        AsyncFileLoader fileLoader = new AsyncFileLoader(remoteURL, localFullPath, this);
        // The item travels as user data so that fileLoaded can read its version and name.
        fileLoader.setUserData(item);
        fileLoader.load();
    }
   
    @Override
    public void fileLoadingPercent(AsyncFileLoader fileLoader, int percent)
    {
    }

    /**
     * Called by AsyncFileLoader when a download ends. On success the remote version is stored, so
     * loadRemoteFiles later treats the file as current; a failure stores nothing.
     */
    public void fileLoaded(AsyncFileLoader fileLoader, boolean success)
    {
        if (stopLoading == true)
        {
            return;
        }
        
        SNSConfigManager mgr = SNSConfigManager.getConfigManager();
        
        JSONObject userData = (JSONObject)fileLoader.getUserData();
        
        if (success == true)
        {
            int remoteVer = 0;
            if(userData != null)
            {
                remoteVer = userData.optInt("remoteVersion");
            }
            
            String localVerKey = "remoteNoticeFileVer-" + userData.optString("fileName");
           
            mgr.setNSDefaultInt(localVerKey, remoteVer);
            mgr.logErrorInfo("set " + localVerKey + ":" + remoteVer);
        }
        
        isLoading = false;

        // This file has been loaded, remove it from list
        JSONArray newTask = new JSONArray();
        // The head is dropped whether or not the download succeeded, so a failed item is not
        // retried in this run.
        for (int i = 1; i < downloadTask.length(); i++)
        {
            newTask.put(downloadTask.opt(i));
        }
        downloadTask = newTask;
        startDownload();
    }
    
    /**
     * Posts a notice action report to the game server's noticeReport.php with user, device and app
     * details; "udid" is sent empty, and osType and osVer are sent as "0". The server reply is
     * only logged, on success.
     */
    public static void reportNoticeRequet(String noticeId, String actionType)
    {
        final SNSConfigManager mgr = SNSConfigManager.getConfigManager();
        RequestParams params = new RequestParams();
        String hmac = mgr.getLocalMacAddress();
        String userId = mgr.getCurrentUserID();
        String pl_url = mgr.getGameServerURL();
        String country_code = mgr.getOriginalCountryCode();
        String device_model = SNSMiscUtil.getDeviceModel();
        String package_ver = mgr.getPackageVersion();
        String osType = "0";
        String osVer = "0";
        String sub_app_id = mgr.getSubAppID();
        
        params.put("noticeID", noticeId);
		params.put("actionType", actionType);
		params.put("userID", userId);
		params.put("udid", "");
		params.put("hmac", hmac);
		params.put("country", country_code);
		params.put("devModel", device_model);
		params.put("clientVer", package_ver);
		params.put("osType", osType);
		params.put("osVer", osVer);
		params.put("subID", sub_app_id);
        
        String url = pl_url + "noticeReport.php";
        SNSHttpHelper.post(url, params, new AsyncHttpResponseHandler()
        { 
            @Override
            public void onSuccess(String r)
            {
            	mgr.logErrorInfo(r);
            }
        });
    }
}
