package com.game.utils;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Session and payment stats, kept as JSON in a file under the document root; the cloud save
 * carries them as "stat2". Keys: sessionCount, startTime {name: seconds}, totalPay.
 */
public class SNSStatsHelper {
    private static SNSStatsHelper helper = null;
    private static final String kStatsFile = "gamestats.dat";
    private JSONObject stats = new JSONObject();

    public static SNSStatsHelper getHelper() {
        if (helper == null) {
            helper = new SNSStatsHelper();
        }
        return helper;
    }

    // path relative to getDocumentRootPath()
    public String getGameStatsFile() {
        return kStatsFile;
    }

    // loads the stats file and counts a new session
    public synchronized void initSession() {
        SNSConfigManager mgr = SNSConfigManager.getConfigManager();
        String text = SNSFileUtil.readTextFromFile(statsPath());
        stats = new JSONObject();
        if (text != null) {
            try {
                stats = new JSONObject(text);
            } catch (JSONException e) {
                mgr.logErrorInfo("bad stats file: " + text);
            }
        }
        put("sessionCount", stats.optInt("sessionCount") + 1);
        logStartTime("main");
    }

    // keeps the larger of the stored total pay and the game's "totalPay", then writes the file
    public synchronized void saveStats() {
        SNSConfigManager mgr = SNSConfigManager.getConfigManager();
        SNSGameDataListener l = mgr.getGameDataListener();
        if (l != null && l.getExtraInfoInt("totalPay") > stats.optInt("totalPay")) {
            put("totalPay", l.getExtraInfoInt("totalPay"));
        }
        if (statsPath() == null) {
            return;
        }
        try {
            OutputStream out = new FileOutputStream(statsPath());
            SNSFileUtil.writeTextToOutputStream(out, stats.toString());
            out.close();
        } catch (Exception e) {
            mgr.logErrorInfo("saveStats failed: " + e);
        }
    }

    public synchronized JSONObject exportToDictionary() {
        return stats;
    }

    public synchronized void importFromDictionary(JSONObject dict) {
        stats = dict != null ? dict : new JSONObject();
    }

    // pushes the stored total pay into the game's extra info "totalPay"
    public synchronized void syncTotalPay() {
        SNSGameDataListener l = SNSConfigManager.getConfigManager().getGameDataListener();
        if (l != null) {
            l.setExtraInfo("totalPay", stats.optInt("totalPay"));
        }
    }

    public synchronized void logStartTime(String name) {
        JSONObject times = stats.optJSONObject("startTime");
        if (times == null) {
            times = new JSONObject();
            put("startTime", times);
        }
        try {
            times.put(name, SNSConfigManager.getConfigManager().getCurrentTime());
        } catch (JSONException e) {
        }
    }

    // null before the context is set
    private String statsPath() {
        String root = SNSConfigManager.getConfigManager().getDocumentRootPath();
        return root == null || root.length() == 0 ? null : root + kStatsFile;
    }

    private void put(String key, Object value) {
        try {
            stats.put(key, value);
        } catch (JSONException e) {
        }
    }
}
