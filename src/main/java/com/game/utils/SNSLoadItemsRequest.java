/*
 * Runs as a process-wide singleton that keeps a queue of download tasks as a JSONArray of objects,
 * each holding the file name, remote version, URL, local path and a manual flag. Only the head of
 * the queue is ever loading: startDownload opens one AsyncFileLoader for item 0, and fileLoaded
 * drops that head and starts the next, so tasks finish in the order they were added.
 * startupFilesLeft counts startup tasks alone, and finishPending lets loadFinished fire at most
 * once per start call. Manual tasks share the queue and wait behind startup tasks.
 */
package com.game.utils;

import java.io.File;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * The startup step after the save: downloads, one at a time, the item/config files of the remote
 * config "itemVer" that are newer than the local ones (NSDefault "itemVer-<file>"), then calls
 * SNSServerHelper.loadFinished() once. The remote files of config "remoteFileVer" are fetched only
 * when the game asks (downloadRemoteFile): for each newer than the local one (NSDefault
 * "remoteFileVer-<file>") this step writes "manual-info-<file>", and the asked file is queued the
 * same way.
 */
public class SNSLoadItemsRequest implements AsyncFileLoader.FileLoaderCallback {
    private static SNSLoadItemsRequest request = null;
    /**
     * Static so stopDownload works without the instance; start clears it, and while it is set no
     * file is started and finished loads are ignored.
     */
    private static boolean stopLoading = false;

    private final String kItemFileVerKey = "itemVer";
    private final String kRemoteFileVerKey = "remoteFileVer";
    private SNSLoadItemsListener listener = null;
    private JSONArray downloadTask = new JSONArray();
    private AsyncFileLoader currentLoader = null;
    /**
     * Startup tasks still to finish; a failed load counts as finished too, so a failing file does
     * not hold back loadFinished.
     */
    private int startupFilesLeft = 0;
    /**
     * True from start until finishStartup first runs.
     */
    private boolean finishPending = false;

    public interface SNSLoadItemsListener {
        public void fileLoadingPercent(String localFileName, int percent);
    }

    public static SNSLoadItemsRequest getSNSLoadItemsRequest() {
        if (request == null) {
            request = new SNSLoadItemsRequest();
        }
        return request;
    }

    public void setSNSLoadItemsListener(SNSLoadItemsListener l) {
        listener = l;
    }

    public void start(SNSApplicationListener app) {
        SNSConfigManager mgr = SNSConfigManager.getConfigManager();
        stopLoading = false;
        // Resets all queue state, so a loader left over from an earlier run is ignored by the
        // callbacks, which compare against currentLoader.
        downloadTask = new JSONArray();
        currentLoader = null;
        startupFilesLeft = 0;
        finishPending = true;

        JSONObject versions = versions(kItemFileVerKey);
        if (versions != null) {
            Iterator<String> it = versions.keys();
            while (it.hasNext()) {
                String fileName = it.next();
                int remoteVer = versions.optInt(fileName);
                int localVer = mgr.getNSDefaultInt(kItemFileVerKey + "-" + fileName);
                String localPath = mgr.getConfigPath() + "/" + fileName;
                // A file is skipped only when its stored version is at least the remote one and it
                // is on disk; for example, remote 3 and local 2 queues <image
                // server>item_files/name?v=3.
                if (localVer >= remoteVer && new File(localPath).exists()) continue;

                mgr.logErrorInfo(fileName + ": localVer=" + localVer + " remoteVer:" + remoteVer);
                addTask(fileName, remoteVer, mgr.getImageServerURL() + "item_files/", localPath, false);
                startupFilesLeft++;
            }
        }
        JSONObject remoteVersions = versions(kRemoteFileVerKey);
        if (remoteVersions != null) {
            Iterator<String> it = remoteVersions.keys();
            while (it.hasNext()) {
                String fileName = it.next();
                int remoteVer = remoteVersions.optInt(fileName);
                // Not queued and not counted, so these files never delay loadFinished.
                if (mgr.getNSDefaultInt(kRemoteFileVerKey + "-" + fileName) >= remoteVer
                        && new File(mgr.getItemImagePath() + "/" + fileName).exists()) continue;
                JSONObject info = new JSONObject();
                try {
                    info.put("fileName", fileName);
                    info.put("remoteVer", remoteVer);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mgr.setNSDefaultValue("manual-info-" + fileName, info.toString());
            }
        }
        // With nothing to fetch, loadFinished is reported right away.
        if (startupFilesLeft == 0) {
            finishStartup();
        } else {
            startDownload();
        }
    }

    /**
     * Returns null for a missing, empty or malformed config value, which makes the caller skip
     * that loop.
     */
    private JSONObject versions(String key) {
        SNSConfigManager mgr = SNSConfigManager.getConfigManager();
        String str = mgr.getConfigValue(key);
        if (str != null && str.length() > 0) {
            try {
                return new JSONObject(str);
            } catch (JSONException e) {
                mgr.logErrorInfo("bad " + key + ": " + str);
            }
        }
        return null;
    }

    // fetches one remote file into the item image path; no loadFinished
    public void downloadRemoteFileManual(String fileName, int remoteVer) {
        SNSConfigManager mgr = SNSConfigManager.getConfigManager();
        // The task joins the tail of the queue; if a download is running, it starts only after the
        // tasks ahead of it finish.
        addTask(fileName, remoteVer, mgr.getImageServerURL() + "remote_files/", mgr.getItemImagePath() + "/" + fileName, true);
        startDownload();
    }

    public static void stopDownload() {
        stopLoading = true;
        // Reports loadFinished even while startup files are pending, unless it was already
        // reported.
        if (request != null) {
            request.finishStartup();
        }
    }

    private void addTask(String fileName, int remoteVer, String remoteRoot, String localPath, boolean manual) {
        JSONObject item = new JSONObject();
        try {
            item.put("fileName", fileName);
            item.put("remoteVersion", remoteVer);
            // The version in the query string gives each version its own URL, for example
            // name?v=3.
            item.put("remoteURL", remoteRoot + fileName + "?v=" + remoteVer);
            item.put("localPath", localPath);
            item.put("manual", manual);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        downloadTask.put(item);
    }

    private void startDownload() {
        // Keeps the one-at-a-time rule: nothing starts while stopped, while a loader is active, or
        // when the queue is empty.
        if (stopLoading || currentLoader != null || downloadTask.length() == 0) {
            return;
        }
        JSONObject item = downloadTask.optJSONObject(0);
        currentLoader = new AsyncFileLoader(item.optString("remoteURL"), item.optString("localPath"), this);
        // The task object rides on the loader so the callbacks know which file it was.
        currentLoader.setUserData(item);
        currentLoader.load();
    }

    // reports the end of the startup step, once
    private void finishStartup() {
        if (finishPending) {
            finishPending = false;
            SNSServerHelper.getHelper().loadFinished();
        }
    }

    @Override
    public void fileLoadingPercent(AsyncFileLoader fileLoader, int percent) {
        // Progress from any loader but the current one is dropped.
        if (fileLoader == currentLoader && listener != null) {
            listener.fileLoadingPercent(((JSONObject) fileLoader.getUserData()).optString("fileName"), percent);
        }
    }

    @Override
    public void fileLoaded(AsyncFileLoader fileLoader, boolean success) {
        // Checking the loader keeps a stale callback from removing a head task that belongs to
        // another load; when stopped, the queue is left as it is.
        if (fileLoader != currentLoader || stopLoading) {
            return;
        }
        currentLoader = null;
        SNSConfigManager mgr = SNSConfigManager.getConfigManager();
        JSONObject item = (JSONObject) fileLoader.getUserData();
        boolean manual = item.optBoolean("manual");
        String fileName = item.optString("fileName");
        if (success) {
            // Only a successful load stores the version, so a failed file is fetched again at the
            // next start; manual files store under remoteFileVer-, startup files under itemVer-.
            mgr.setNSDefaultInt((manual ? kRemoteFileVerKey : kItemFileVerKey) + "-" + fileName, item.optInt("remoteVersion"));
        }
        mgr.logErrorInfo("loaded " + fileName + ": " + success);

        // This file is done, remove it from the list
        JSONArray newTask = new JSONArray();
        // Copies every item after index 0, which is the finished task because startDownload always
        // loads the head.
        for (int i = 1; i < downloadTask.length(); i++) {
            newTask.put(downloadTask.opt(i));
        }
        downloadTask = newTask;
        // Manual tasks leave the startup count alone; the decrement runs only for startup tasks.
        if (!manual && --startupFilesLeft == 0) {
            finishStartup();
        }
        // Chains to the next queued task, including manual ones added meanwhile.
        startDownload();
    }
}
