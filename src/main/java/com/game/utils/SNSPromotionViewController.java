/*
 * Keeps a process-wide list of notice JSON objects parsed from the config, a cursor into it, and a
 * set of shown ids. loadNoticeList reads the saved ids once, then rebuilds the list and marks each
 * known id with shown=1; the count getters reload when the config string changes.
 * getCurrentNotice, nextNotice and previousNotice move the cursor, setViewStatus marks a notice,
 * and saveNoticeList writes the ids back, so marks made since the last save are lost without it.
 * doNoticeAction acts on the notice under the cursor.
 */
package com.game.utils;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The notices of config "noticeInfo" for the notice popup; which ones were shown is kept in
 * NSDefault "kNoticeShownIDs" (comma-separated ids).
 */
public class SNSPromotionViewController {

    private static final String SHOWN_KEY = "kNoticeShownIDs";

    private static SNSPromotionViewController controller = null;

    private ArrayList<JSONObject> notices = new ArrayList<JSONObject>();
    /**
     * Null until the first load; a LinkedHashSet keeps first-seen order and drops repeated ids, so
     * the saved string stays stable.
     */
    private LinkedHashSet<String> shownIDs = null;
    /**
     * The config string last parsed, which reloadIfChanged compares against.
     */
    private String loadedInfo = null;
    /**
     * Cursor into notices; reset to 0 on each load.
     */
    private int current = 0;

    public static synchronized SNSPromotionViewController getController() {
        if (controller == null) {
            controller = new SNSPromotionViewController();
        }
        return controller;
    }

    public void loadNoticeList() {
        SNSConfigManager mgr = SNSConfigManager.getConfigManager();
        // Saved ids are read only once; later loads keep the in-memory set, which may hold ids not
        // yet saved.
        if (shownIDs == null) {
            shownIDs = new LinkedHashSet<String>();
            String saved = mgr.getNSDefaultValue(SHOWN_KEY);
            if (saved != null && saved.length() > 0) {
                // For example, "3,7" gives ids 3 and 7.
                for (String id : saved.split(",")) {
                    shownIDs.add(id);
                }
            }
        }

        notices = new ArrayList<JSONObject>();
        current = 0;
        loadedInfo = mgr.getConfigValue("noticeInfo");
        // A missing or empty config leaves an empty list, but loadedInfo still records it.
        if (loadedInfo == null || loadedInfo.length() == 0) {
            return;
        }
        try {
            JSONArray arr = new JSONArray(loadedInfo);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject notice = arr.optJSONObject(i);
                if (notice == null) {
                    continue;
                }
                if (shownIDs.contains(notice.optString("id"))) {
                    notice.put("shown", 1);
                }
                notices.add(notice);
            }
        } catch (JSONException e) {
            // On malformed JSON the list keeps what was parsed so far, and loadedInfo keeps the
            // bad string so reloadIfChanged does not parse it again until the config changes.
            mgr.logErrorInfo("invalid noticeInfo: " + loadedInfo);
        }
    }

    public void saveNoticeList() {
        if (shownIDs == null) {
            return;
        }
        StringBuilder ids = new StringBuilder();
        for (String id : shownIDs) {
            if (ids.length() > 0) {
                ids.append(',');
            }
            ids.append(id);
        }
        SNSConfigManager.getConfigManager().setNSDefaultValue(SHOWN_KEY, ids.toString());
    }

    // The list follows the config: the startup sync may bring notices after loadNoticeList.
    private void reloadIfChanged() {
        String info = SNSConfigManager.getConfigManager().getConfigValue("noticeInfo");
        // A null config keeps the current list rather than clearing it.
        if (shownIDs == null || (info != null && !info.equals(loadedInfo))) {
            loadNoticeList();
        }
    }

    public int getNoticeCount() {
        reloadIfChanged();
        return notices.size();
    }

    public int getNewNoticeCount() {
        reloadIfChanged();
        int count = 0;
        for (JSONObject notice : notices) {
            if (notice.optInt("shown") != 1) {
                count++;
            }
        }
        return count;
    }

    // autoSearch: move to the first notice not shown yet, if any.
    public JSONObject getCurrentNotice(boolean autoSearch) {
        // Returns null when empty; if every notice is already shown, autoSearch leaves the cursor
        // where it was.
        if (notices.isEmpty()) {
            return null;
        }
        if (autoSearch) {
            for (int i = 0; i < notices.size(); i++) {
                if (notices.get(i).optInt("shown") != 1) {
                    current = i;
                    break;
                }
            }
        }
        return notices.get(current);
    }

    public void nextNotice() {
        if (!notices.isEmpty()) {
            // Wraps around: with 3 notices, 2 moves to 0.
            current = (current + 1) % notices.size();
        }
    }

    public void previousNotice() {
        if (!notices.isEmpty()) {
            // Adding the size before subtracting keeps the value non-negative: with 3 notices, 0
            // moves to 2.
            current = (current + notices.size() - 1) % notices.size();
        }
    }

    public void setViewStatus(JSONObject notice) {
        try {
            notice.put("shown", 1);
        } catch (JSONException e) {
            return;
        }
        // Before the first load there is no set, so only the JSON flag changes.
        if (shownIDs != null) {
            shownIDs.add(notice.optString("id"));
        }
    }

    // OK button: report the click, then open the notice's link (a web page, or an app to start or
    // download). A notice with a prizeCond keeps its prize as "prizeNotice-<id>" and starts a
    // cross-promotion task in the other app; any other prize notice whose app (urlScheme) is not
    // installed yet is kept the same way and waits in "pendingInstallPrize" for the install.
    public void doNoticeAction() {
        JSONObject notice = getCurrentNotice(false);
        if (notice == null) {
            return;
        }
        SNSConfigManager mgr = SNSConfigManager.getConfigManager();
        int id = notice.optInt("id");
        // Notices whose id is 0 or less are not reported.
        if (id > 0) {
            SNSNoticeInfoRequest.reportNoticeRequet("" + id, "" + SNSNoticeInfoRequest.kSNSNoticeActionTypeClick);
        }
        boolean crossPromo = notice.optString("prizeCond").length() > 0;
        if ((notice.optInt("prizeGold") > 0 || notice.optInt("prizeLeaf") > 0 || notice.optString("prizeItem").length() > 0)
                && (crossPromo || !mgr.checkAppIsInstalled(mgr.getContext(), notice.optString("urlScheme")))) {
            mgr.setNSDefaultValue("prizeNotice-" + id, notice.toString());
            if (crossPromo) {
                SNSServerHelper.getHelper().startCrossPromoTask(notice);
                // Cross-promotion notices stop here, so their link is not opened.
                return;
            }
            String pending = mgr.getNSDefaultValue("pendingInstallPrize");
            // Appends to the comma list: empty becomes "12", then "12,34".
            mgr.setNSDefaultValue("pendingInstallPrize", pending == null || pending.length() == 0 ? "" + id : pending + "," + id);
        }
        // urlScheme is used when the key is present; link is the fallback.
        String link = notice.optString("urlScheme", notice.optString("link"));
        if (link.startsWith("http://") || link.startsWith("https://")) {
            mgr.openURLByBrowser(link);
        } else if (link.length() > 0) {
            int pos = link.indexOf("://");
            mgr.startAppOrDownloadIt(pos > 0 ? link.substring(0, pos) : link);
        }
    }
}
