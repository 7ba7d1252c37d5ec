/*
 * Central singleton that links the game's native side to Android services. setContext must run
 * first: it binds the activity and, for the first activity of an application, reloads the saved
 * config from SharedPreferences. Without a context, most later calls return blank values or log
 * and do nothing. Config reads try local values, then remote values, then the bundled plist, which
 * is parsed lazily and cached; every change to local, remote, user id or save id is written back
 * at once. It also holds save-hash checks, device ids, dialogs, intents and the reflective plugin
 * calls other helpers are reached through.
 */
package com.game.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.SAXParserFactory;

/**
 * Process-wide configuration core reached through getConfigManager(). Stores: NSDefaults (prefs
 * "NSDefaults", ints kept as text so both share one key space), config values (local over remote
 * over the bundled SystemInfo.plist; local, remote, user id and save id persisted in prefs
 * "SNSConfig").
 */
public class SNSConfigManager {
    private static final String TAG = "SNSConfigManager";
    // Same salt as the getGift link signatures of SNSServerHelper.
    private static final String GIFT_SALT = "<GIFT_LINK_SALT>";

    /** 0 = Google Play. */
    public static int PLATFORM_CURRENT = 0;
    /** Grants purchases unpaid when true: never on. */
    public static final boolean DEBUG_MODE = false;

    /**
     * Created by the first getConfigManager call; the synchronized factory makes concurrent first
     * calls share it.
     */
    private static SNSConfigManager sManager;

    /**
     * Public and set by outside code; isGrowMobileEnabled only reports it.
     */
    public boolean m_bIsGrowMobileEnabled = false;

    /**
     * The activity last passed to setContext; most platform calls read it and give a blank result
     * while it is null.
     */
    private Activity context;
    /**
     * Parsed SystemInfo.plist; null until the first read, and reset whenever a new application
     * context arrives.
     */
    private HashMap<String, Object> systemInfo;
    /**
     * Values set on this device through setConfigValue; they shadow remoteConfig key by key.
     */
    private JSONObject localConfig = new JSONObject();
    /**
     * The last object passed to setRemoteConfigInfo, replaced whole on each call.
     */
    private JSONObject remoteConfig = new JSONObject();
    private String userID = "";
    private int saveID = 0;

    private SNSGameDataListener gameDataListener;
    private SNSFacebookListener facebookListener;
    private SNSPopupWindowListener popupListener;

    public static synchronized SNSConfigManager getConfigManager()
    {
        if (sManager == null) {
            sManager = new SNSConfigManager();
        }
        return sManager;
    }

    // ---- context and resources

    public synchronized void setContext(Activity activity)
    {
        // A new Activity of the same application keeps the in-memory config, so recreating an
        // activity does not re-read prefs; only the first context, or one from another
        // application, reloads.
        boolean newApp = activity != null
                && (context == null || context.getApplicationContext() != activity.getApplicationContext());
        context = activity;
        if (newApp) {
            // First context of this application: load the persisted config.
            SharedPreferences p = configPrefs();
            // Missing or corrupt JSON falls back to an empty object through parseObject.
            localConfig = parseObject(p.getString("local", null));
            remoteConfig = parseObject(p.getString("remote", null));
            userID = p.getString("userID", "");
            saveID = p.getInt("saveID", 0);
            // Cleared so the plist is parsed again from the new context's assets on the next read.
            systemInfo = null;
        }
    }

    public Activity getContext()
    {
        return context;
    }

    public String getPackageID()
    {
        return context == null ? "" : context.getPackageName();
    }

    public String getPackageVersion()
    {
        try {
            // Any failure, a null context included, yields an empty string.
            String v = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return v == null ? "" : v;
        } catch (Exception e) {
            return "";
        }
    }

    public int getResourceID(String name, String type)
    {
        // 0 means not found, the same value getIdentifier returns for a missing resource.
        return context == null ? 0 : context.getResources().getIdentifier(name, type, getPackageID());
    }

    public String getResourceString(String name, String defaultValue)
    {
        int id = getResourceID(name, "string");
        return id == 0 ? defaultValue : context.getString(id);
    }

    public String getFromAssets(String fileName)
    {
        if (context == null) {
            return null;
        }
        // The stream closes automatically; null means a missing asset or no context.
        try (InputStream in = context.getAssets().open(fileName)) {
            return SNSFileUtil.readTextFromInputStream(in);
        } catch (Exception e) {
            logErrorInfo("getFromAssets: " + e);
            return null;
        }
    }

    public boolean isUseHDResource()
    {
        if (context == null) {
            return false;
        }
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // HD when the longer screen side is at least 2048 px; e.g. 2560x1600 qualifies and
        // 1920x1080 does not.
        return Math.max(dm.widthPixels, dm.heightPixels) >= 2048;
    }

    // ---- NSDefaults

    // Before setContext only the NSDefaults are reachable, through the engine's activity: a launch
    // with extras but no link (SlotsCasinoBase.dealMessageFromUri) stores them then.
    private SharedPreferences prefs(String name)
    {
        // configPrefs therefore gives null before setContext, which saveConfigInfo logs and skips.
        Activity c = context != null || !"NSDefaults".equals(name) ? context : Cocos2dxHelper.getActivity();
        return c == null ? null : c.getSharedPreferences(name, Activity.MODE_PRIVATE);
    }

    private SharedPreferences configPrefs()
    {
        return prefs("SNSConfig");
    }

    public void setNSDefaultValue(String key, String value)
    {
        SharedPreferences p = prefs("NSDefaults");
        if (p == null) {
            logErrorInfo("setNSDefaultValue without context: " + key);
            return;
        }
        // A null value deletes the key, so a later getNSDefaultValue returns null again.
        if (value == null) {
            // apply writes to disk in the background, but reads from the same prefs see the change
            // at once.
            p.edit().remove(key).apply();
        } else {
            p.edit().putString(key, value).apply();
        }
    }

    public String getNSDefaultValue(String key)
    {
        SharedPreferences p = prefs("NSDefaults");
        return p == null ? null : p.getString(key, null);
    }

    public void setNSDefaultInt(String key, int value)
    {
        setNSDefaultValue(key, String.valueOf(value));
    }

    public int getNSDefaultInt(String key)
    {
        // Missing or non-numeric text reads as 0, and "3.9" reads as 3, through toInt.
        return toInt(getNSDefaultValue(key));
    }

    // ---- config values

    public synchronized void setRemoteConfigInfo(JSONObject info)
    {
        // Round-trips through text, so remoteConfig is a new object independent of info and a null
        // info becomes empty.
        remoteConfig = parseObject(info == null ? null : info.toString());
        // A non-empty userID from the server replaces the current one; an absent or empty one
        // keeps it.
        String uid = remoteConfig.optString("userID");
        if (uid.length() > 0) {
            userID = uid;
        }
        saveConfigInfo();
    }

    public String getConfigValue(String key)
    {
        return getConfigValue(key, false);
    }

    public synchronized String getConfigValue(String key, boolean isPlistOnly)
    {
        Object v = null;
        if (!isPlistOnly) {
            // opt returns null only for absent keys, so a key explicitly set to JSON null stops
            // the lookup and yields null.
            v = localConfig.opt(key);
            if (v == null) {
                v = remoteConfig.opt(key);
            }
        }
        if (v == null) {
            // isPlistOnly skips both JSON layers and reads only the bundled plist.
            return getSystemInfoValue(key);
        }
        return v == JSONObject.NULL ? null : v.toString();
    }

    public int getConfigInt(String key)
    {
        return toInt(getConfigValue(key));
    }

    public synchronized void setConfigValue(String key, Object value)
    {
        try {
            // org.json removes the key when value is null, so setConfigValue(key, null) lets the
            // remote or plist value show through again.
            localConfig.put(key, value);
        } catch (JSONException e) {
            logException(e);
        }
        saveConfigInfo();
    }

    public void setConfigInt(String key, int value)
    {
        setConfigValue(key, value);
    }

    public synchronized void saveConfigInfo()
    {
        SharedPreferences p = configPrefs();
        if (p == null) {
            logErrorInfo("saveConfigInfo without context");
            return;
        }
        // commit writes synchronously, so the config is on disk before the method returns.
        p.edit().putString("local", localConfig.toString()).putString("remote", remoteConfig.toString())
                .putString("userID", userID).putInt("saveID", saveID).commit();
    }

    public int getGameGroup()
    {
        // 0 when the key is unset or not numeric.
        return getConfigInt("gameGroup");
    }

    public boolean isAdVisible()
    {
        // Ads show unless the config sets kAdVisible to 0.
        String v = getConfigValue("kAdVisible");
        // Beyond the rule above, text that is not a number also hides ads, because toInt reads it
        // as 0.
        return v == null || toInt(v) != 0;
    }

    // ---- bundled settings

    private synchronized HashMap<String, Object> systemInfo()
    {
        if (systemInfo == null && context != null) {
            PlistHandler handler = new PlistHandler();
            try (InputStream in = context.getAssets().open("SystemInfo.plist")) {
                // After a parse error the handler's partial map is still cached, so the file is
                // not parsed again for this context.
                SAXParserFactory.newInstance().newSAXParser().parse(in, handler);
            } catch (Exception e) {
                logException(e);
            }
            systemInfo = handler.getMapResult();
        }
        // Without a context nothing is cached and every lookup sees an empty map.
        return systemInfo == null ? new HashMap<String, Object>() : systemInfo;
    }

    public String getSystemInfoValue(String key)
    {
        Object v = systemInfo().get(key);
        if (v == null || v instanceof String) {
            return (String) v;
        }
        // Nested dicts and arrays come back as JSON text; e.g. an array of the strings a and b
        // gives ["a","b"].
        return JSONObject.wrap(v).toString();
    }

    public JSONObject getSystemInfoDict(String key)
    {
        Object v = systemInfo().get(key);
        // A missing or non-dictionary entry gives an empty object rather than null.
        return v instanceof Map ? new JSONObject((Map<?, ?>) v) : new JSONObject();
    }

    private String systemInfoOr(String key, String def)
    {
        String v = getSystemInfoValue(key);
        // Empty strings count as missing, so an empty plist entry still gets the default.
        return v == null || v.length() == 0 ? def : v;
    }

    public String getIAPPrefix()
    {
        return systemInfoOr("kIAPPrefix", getPackageID());
    }

    public String getKTopStatAppID()
    {
        return getSystemInfoValue("kTopStatAppID");
    }

    public String getSubAppID()
    {
        return systemInfoOr("kSubAppID", "0");
    }

    public String getKHMACPrefix()
    {
        return getSystemInfoValue("kHMACPrefix");
    }

    public boolean isGrowMobileEnabled()
    {
        return m_bIsGrowMobileEnabled;
    }

    // ---- paths and files

    private String filesDir(String sub)
    {
        if (context == null) {
            return "";
        }
        File dir = new File(context.getFilesDir(), sub);
        // Created on every call so callers can write into the returned path directly.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public String getConfigPath()
    {
        return filesDir("config");
    }

    /** With a trailing "/" (native appends names directly). */
    public String getDocumentRootPath()
    {
        return context == null ? "" : context.getFilesDir().getAbsolutePath() + "/";
    }

    public String getItemImagePath()
    {
        return filesDir("items");
    }

    public String getItemImageSDCardPath()
    {
        File ext = context == null ? null : context.getExternalFilesDir(null);
        if (ext == null) {
            // Falls back to internal storage when external files are unavailable.
            return getItemImagePath();
        }
        File dir = new File(ext, "items");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public String getNoticeImagePath()
    {
        return filesDir("notice");
    }

    public String getLocalNoticeImageFileName(int noticeId, int picVer)
    {
        // e.g. notice 12 at picture version 3 gives notice_12_3; the country overload appends "_"
        // and the code.
        return "notice_" + noticeId + "_" + picVer;
    }

    public String getLocalNoticeImageFileName(int noticeId, int picVer, String country)
    {
        return getLocalNoticeImageFileName(noticeId, picVer) + "_" + country;
    }

    /** The user's country when listed in the comma list, else the first listed, else "US". */
    public String getNoticeCountryCode(String countries)
    {
        String user = getUserCountryCode();
        // A null list counts as empty, which ends in "US".
        String[] list = countries == null ? new String[0] : countries.split(",");
        for (String c : list) {
            // Matching ignores case and surrounding spaces; e.g. user "DE" with the list " de,FR"
            // returns "DE".
            if (user.length() > 0 && c.trim().equalsIgnoreCase(user)) {
                return user;
            }
        }
        return list.length > 0 && list[0].trim().length() > 0 ? list[0].trim() : "US";
    }

    public String getSaveFileName()
    {
        return "save.dat";
    }

    public boolean isUserFileExists(String name)
    {
        return context != null && new File(context.getFilesDir(), name).exists();
    }

    public void removeUserFileAtPath(String path)
    {
        new File(path).delete();
    }

    // ---- hashed data: payload + "\n" + md5hex(payload + kSaveDataHashKey)

    private String hashOf(String payload)
    {
        // Without a kSaveDataHashKey entry, only the payload is hashed.
        return MD5Util.getMD5String(payload + systemInfoOr("kSaveDataHashKey", ""));
    }

    public String addHashToSaveData(String json)
    {
        return json + "\n" + hashOf(json);
    }

    public boolean verifySaveDataWithHash(String data)
    {
        // Splits at the last newline, so the JSON payload may itself contain newlines.
        int i = data == null ? -1 : data.lastIndexOf('\n');
        return i >= 0 && data.substring(i + 1).equals(hashOf(data.substring(0, i)));
    }

    public String stripHashFromSaveData(String data)
    {
        int i = data == null ? -1 : data.lastIndexOf('\n');
        // Only a last line of exactly 32 lower-case hex digits is treated as a hash; anything else
        // returns the data unchanged.
        if (i < 0 || !data.substring(i + 1).matches("[0-9a-f]{32}")) {
            return data;
        }
        return data.substring(0, i);
    }

    public String readHashedSaveData(String fullPath)
    {
        String text = SNSFileUtil.readTextFromFile(fullPath);
        // Null whenever verification fails, so unverified text is never returned.
        return verifySaveDataWithHash(text) ? stripHashFromSaveData(text) : null;
    }

    /** "|name|<len>|<text>" sections into {name: text}. */
    public JSONObject parseSaveDataFromServer(String pushText)
    {
        JSONObject result = new JSONObject();
        int pos = 0;
        try {
            while (pushText != null && pos < pushText.length()) {
                // The leading bar of each section is optional; e.g. "|a|3|xyz|b|1|q" yields {a:
                // "xyz", b: "q"}.
                if (pushText.charAt(pos) == '|') {
                    pos++;
                }
                int nameEnd = pushText.indexOf('|', pos);
                int lenEnd = pushText.indexOf('|', nameEnd + 1);
                if (nameEnd < 0 || lenEnd < 0) {
                    break;
                }
                // The length counts characters, so a text may contain bars; a bad number or a
                // length past the end stops parsing and keeps the sections already read.
                int len = Integer.parseInt(pushText.substring(nameEnd + 1, lenEnd));
                result.put(pushText.substring(pos, nameEnd), pushText.substring(lenEnd + 1, lenEnd + 1 + len));
                pos = lenEnd + 1 + len;
            }
        } catch (Exception e) {
            logErrorInfo("parseSaveDataFromServer: " + e);
        }
        return result;
    }

    public String getGiftHash(String s)
    {
        // Double MD5: the hex digest of the input, with the salt appended, is hashed again.
        return MD5Util.getMD5String(MD5Util.getMD5String(s) + GIFT_SALT);
    }

    // ---- user, session, save id

    public synchronized String getCurrentUserID()
    {
        return userID;
    }

    public synchronized void setCurrentUserID(String uid)
    {
        // Null is stored as an empty string, so getCurrentUserID never returns null.
        userID = uid == null ? "" : uid;
        saveConfigInfo();
    }

    public String getSessionKey()
    {
        return getConfigValue("sessionKey");
    }

    public synchronized void clearSessionKey()
    {
        // Removed from both JSON layers, since either could supply it; the plist value, if any,
        // still shows through.
        localConfig.remove("sessionKey");
        remoteConfig.remove("sessionKey");
        saveConfigInfo();
    }

    public synchronized int getSaveID()
    {
        return saveID;
    }

    public synchronized void setSaveID(int id)
    {
        saveID = id;
        saveConfigInfo();
    }

    // ---- device

    private String deviceID()
    {
        // Kept in NSDefaults so the id stays the same across launches once created.
        String id = getNSDefaultValue("kDeviceID");
        if (id == null && context != null) {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (id == null || id.length() == 0) {
                // Falls back to a random 32-hex-digit id when ANDROID_ID is empty.
                id = UUID.randomUUID().toString().replace("-", "");
            }
            setNSDefaultValue("kDeviceID", id);
        }
        return id == null ? "" : id;
    }

    public JSONObject getDeviceInfo()
    {
        JSONObject info = new JSONObject();
        try {
            info.put("model", SNSMiscUtil.getDeviceModel());
            info.put("brand", SNSMiscUtil.getDeviceBrand());
            info.put("osVer", SNSMiscUtil.getOSVersion());
            info.put("lang", SNSMiscUtil.getDeviceLanguage());
            info.put("country", SNSMiscUtil.getDeviceCountry());
            // The "hmac" field carries the stored device id.
            info.put("hmac", getLocalMacAddress());
            info.put("clientVer", getPackageVersion());
        } catch (JSONException e) {
            logException(e);
        }
        return info;
    }

    // No MAC, IMEI or advertising id is readable: all three are the stored device id.
    public String getLocalMacAddress()
    {
        return deviceID();
    }

    public String getIDFA()
    {
        return deviceID();
    }

    public String getIEMI()
    {
        return deviceID();
    }

    public String getEmailAccounts()
    {
        StringBuilder sb = new StringBuilder();
        try {
            // Any failure, such as a missing context, is logged, and the names gathered so far are
            // returned, possibly none.
            for (Account a : AccountManager.get(context).getAccountsByType("com.google")) {
                sb.append(sb.length() > 0 ? "," : "").append(a.name);
            }
        } catch (Exception e) {
            logErrorInfo("getEmailAccounts: " + e);
        }
        return sb.toString();
    }

    public String getUserCountryCode()
    {
        return getOriginalCountryCode();
    }

    public String getOriginalCountryCode()
    {
        // Country of the default locale in upper case; empty when the locale has none.
        return Locale.getDefault().getCountry().toUpperCase(Locale.US);
    }

    public String getLanguageEnv()
    {
        return Locale.getDefault().getLanguage();
    }

    // ---- dialogs

    public void showAlertDialog(final String title, final String message, final String[] buttons,
            final SNSDialogListener listener)
    {
        if (context == null) {
            logErrorInfo("showAlertDialog without context: " + message);
            return;
        }
        final Activity act = context;
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Buttons in array order, left to right: [neutral,] [negative,] positive.
                final int[] roles = {DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE,
                        DialogInterface.BUTTON_POSITIVE};
                // Right-aligns a shorter button array within roles; e.g. two buttons become
                // negative and positive, and one button becomes positive.
                final int offset = roles.length - buttons.length;
                DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Maps the clicked role back to its array index; e.g. with two buttons,
                        // negative reports 0.
                        for (int i = offset; i < roles.length; i++) {
                            if (roles[i] == which && listener != null) {
                                listener.onButtonClick(i - offset);
                            }
                        }
                    }
                };
                AlertDialog dialog = new AlertDialog.Builder(act).setTitle(title).setMessage(message)
                        .setCancelable(false).create();
                for (int i = 0; i < buttons.length; i++) {
                    dialog.setButton(roles[offset + i], buttons[i], click);
                }
                dialog.show();
            }
        });
    }

    /** button1 is the neutral button, button2 the positive one (each optional); cancelable cancels as button1. */
    public void showDialog(final String title, final String message, final String button1, final String button2,
            final boolean cancelable, final DialogInterface.OnClickListener listener)
    {
        if (context == null) {
            logErrorInfo("showDialog without context: " + message);
            return;
        }
        final Activity act = context;
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder b = new AlertDialog.Builder(act).setTitle(title).setMessage(message)
                        .setCancelable(cancelable);
                if (button1 != null && button1.length() > 0) {
                    b.setNeutralButton(button1, listener);
                }
                if (button2 != null && button2.length() > 0) {
                    b.setPositiveButton(button2, listener);
                }
                if (cancelable && listener != null) {
                    b.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            listener.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
                        }
                    });
                }
                b.show();
            }
        });
    }

    /** showDialog has no input box, so there is no typed text. */
    public String getShowDialogEditTextValue()
    {
        return "";
    }

    /** Credits and shows config gmPrize ({coin, leaf, hint}) and clears it; else opens the popup window. */
    public void showInGameNotice()
    {
        String prize;
        // Removal and save happen under the lock, so two callers cannot both credit the same
        // prize.
        synchronized (this) {
            Object v = localConfig.remove("gmPrize");
            prize = v == null ? null : v.toString();
            if (prize != null) {
                saveConfigInfo();
            }
        }
        if (prize == null) {
            startPopupWindow();
            return;
        }
        JSONObject p = parseObject(prize);
        SNSGameDataListener gdl = gameDataListener;
        if (gdl != null) {
            if (p.optInt("coin") > 0) {
                // Resource 1 takes the coin amount and resource 2 the leaf amount; zero or
                // negative amounts are skipped.
                gdl.addGameResource(1, p.optInt("coin"));
            }
            if (p.optInt("leaf") > 0) {
                gdl.addGameResource(2, p.optInt("leaf"));
            }
        }
        String hint = p.optString("hint");
        if (hint.length() > 0) {
            showAlertDialog("", hint, new String[]{getLocalizedString("OK")}, null);
        }
    }

    public void showRatingHint()
    {
        showAlertDialog(getLocalizedString("Rate this game"),
                getLocalizedString("If you enjoy this game, please take a moment to rate it."),
                new String[]{getLocalizedString("Later"), getLocalizedString("Rate")}, new SNSDialogListener() {
                    @Override
                    public void onButtonClick(int buttonIndex) {
                        // Index 1 is "Rate", the right-hand positive button.
                        if (buttonIndex == 1) {
                            openDownloadLink();
                        }
                    }
                });
    }

    public void showSpecialIapOffer()
    {
        startPopupWindow();
    }

    // The registered popup listener's startPopupWindow, on the UI thread.
    private void startPopupWindow()
    {
        // Copied to locals, so clearing the listener in onDestroy cannot affect a runnable already
        // posted.
        final SNSPopupWindowListener l = popupListener;
        final Activity act = context;
        if (l == null || act == null) {
            logErrorInfo("startPopupWindow: no popup listener");
            return;
        }
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                l.startPopupWindow();
            }
        });
    }

    // ---- localisation (no table ships: the default, else the key)

    public String getLocalizedString(String key)
    {
        return key;
    }

    public String getLocalizedString(String key, String defaultValue)
    {
        return defaultValue != null ? defaultValue : key;
    }

    // ---- servers, links, apps, e-mail

    private static String withSlash(String url)
    {
        // Ensures exactly one trailing slash, so paths can be appended directly.
        return url.endsWith("/") ? url : url + "/";
    }

    public String getGameServerURL()
    {
        return withSlash(systemInfoOr("kGameServerURL", ""));
    }

    public String getImageServerURL()
    {
        return withSlash(systemInfoOr("kImageServerURL", ""));
    }

    public String getImageServerName()
    {
        return systemInfoOr("kImageServerName", "");
    }

    public String getDownloadLink()
    {
        return getDownloadLink(getPackageID());
    }

    public String getDownloadLink(String appId)
    {
        // 1 selects the Amazon store link; every other platform value gets the Play Store link.
        if (PLATFORM_CURRENT == 1) {
            return "http://www.amazon.com/gp/mas/dl/android?p=" + appId;
        }
        return "https://play.google.com/store/apps/details?id=" + appId;
    }

    private void startActivity(Intent intent)
    {
        if (context == null || intent == null) {
            logErrorInfo("startActivity: no context or intent");
            return;
        }
        try {
            // NEW_TASK lets the start work from any context; failures such as no app handling the
            // intent are logged, not thrown.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            logErrorInfo("startActivity failed: " + e);
        }
    }

    public void openURLByBrowser(String url)
    {
        // A null URL is ignored.
        if (url != null) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    public void openDownloadLink()
    {
        openURLByBrowser(getDownloadLink());
    }

    public void startAppOrDownloadIt(String appId)
    {
        // Launches the app when its launch intent exists; otherwise it opens the app's store page.
        Intent launch = context == null ? null : context.getPackageManager().getLaunchIntentForPackage(appId);
        if (launch != null) {
            startActivity(launch);
        } else {
            openURLByBrowser(getDownloadLink(appId));
        }
    }

    /** urlScheme is "<package or scheme>[://...]": installed when that package exists or the scheme opens. */
    public boolean checkAppIsInstalled(Activity activity, String urlScheme)
    {
        int i = urlScheme.indexOf("://");
        String name = i < 0 ? urlScheme : urlScheme.substring(0, i);
        if (checkAppIsInstalled2(activity, name)) {
            return true;
        }
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(name + "://"));
        return !activity.getPackageManager().queryIntentActivities(view, 0).isEmpty();
    }

    public boolean checkAppIsInstalled2(Activity activity, String appId)
    {
        // getPackageInfo throws NameNotFoundException for an absent package, which becomes false.
        try {
            activity.getPackageManager().getPackageInfo(appId, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void sendEmail(String to, String subject, String body)
    {
        // SENDTO with a mailto URI limits the choice to e-mail apps; Uri.encode escapes the
        // address, e.g. @ as %40.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Uri.encode(to == null ? "" : to)));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        startActivity(intent);
    }

    public void writeEmailToSupport()
    {
        // The body gives support the user id, the app version and the device JSON.
        sendEmail(getSystemInfoValue("kSupportEmail"), getSystemInfoValue("kGameName") + " support",
                "UserID: " + getCurrentUserID() + "\nVersion: " + getPackageVersion() + "\nDevice: " + getDeviceInfo());
    }

    public void writeInviteEmailToFriends(String to)
    {
        sendEmail(to, getLocalizedString("Come and play with me!"),
                getLocalizedString("I'm playing this game, join me: ") + getDownloadLink());
    }

    // ---- listeners

    public void setGameDataListener(SNSGameDataListener l)
    {
        gameDataListener = l;
    }

    public SNSGameDataListener getGameDataListener()
    {
        return gameDataListener;
    }

    public void registerSNSFacebookListener(SNSFacebookListener l)
    {
        facebookListener = l;
    }

    public SNSFacebookListener getSNSFacebookListener()
    {
        return facebookListener;
    }

    public void registerPopupWindowlistener(SNSPopupWindowListener l)
    {
        popupListener = l;
    }

    // ---- plugins

    /**
     * Calls com.game.utils.<className>.<factory>().<method>(args) by reflection; null (logged) when
     * the class or a method accepting the arguments is missing or the call throws.
     */
    public static Object callPluginMethod(String className, String factory, String method, Object... args)
    {
        try {
            Class<?> c = Class.forName(className.indexOf('.') < 0 ? "com.game.utils." + className : className);
            // The factory must be a public static no-argument method, such as getHelper; it is
            // invoked with a null receiver.
            Object helper = c.getMethod(factory).invoke(null);
            // The first public method with this name whose parameters accept the arguments is
            // invoked; getMethods returns them in no defined order.
            for (Method m : c.getMethods()) {
                if (m.getName().equals(method) && accepts(m.getParameterTypes(), args)) {
                    return m.invoke(helper, args);
                }
            }
            getConfigManager().logErrorInfo("callPluginMethod: no " + className + "." + method);
        } catch (Throwable e) {
            getConfigManager().logErrorInfo("callPluginMethod " + className + "." + method + ": " + e);
        }
        return null;
    }

    private static boolean accepts(Class<?>[] types, Object[] args)
    {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            // A primitive type's wrapper is the class of its boxed default value.
            Class<?> t = types[i].isPrimitive() ? Array.get(Array.newInstance(types[i], 1), 0).getClass() : types[i];
            // A null argument fits only a reference parameter; an Integer fits int or Integer but
            // not long.
            if (args[i] == null ? types[i].isPrimitive() : !t.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    // ---- time

    public long getCurrentTime()
    {
        // Epoch seconds, not milliseconds.
        return System.currentTimeMillis() / 1000;
    }

    /** yyyymmdd of the local date. */
    public int getTodayDate()
    {
        Calendar c = Calendar.getInstance();
        // Calendar months start at 0, hence the +1.
        return c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH);
    }

    /** "yyyy-MM-dd HH:mm[:ss]" (local time) to epoch seconds; 0 when unreadable. */
    public int getTimeForValue(String dateTime)
    {
        // The form with seconds is tried first; a string without seconds fails it and falls
        // through to the minutes form, and null fails both, giving 0.
        for (String f : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm"}) {
            try {
                return (int) (new SimpleDateFormat(f, Locale.US).parse(dateTime).getTime() / 1000);
            } catch (Exception e) {
                // try the next form
            }
        }
        return 0;
    }

    public int getCurrentWeekIndexInYear()
    {
        // Week numbering follows the default locale's first day of the week.
        return Calendar.getInstance().get(Calendar.WEEK_OF_YEAR);
    }

    // ---- logging and lifecycle

    public void logErrorInfo(String msg)
    {
        // String.valueOf lets a null message be logged as "null" instead of throwing.
        Log.d(TAG, String.valueOf(msg));
    }

    public void logException(Exception e)
    {
        Log.e(TAG, String.valueOf(e), e);
    }

    public void onDestroy()
    {
        // Saves the config and drops the popup listener, so a destroyed activity is no longer
        // called.
        saveConfigInfo();
        popupListener = null;
    }

    // ---- helpers

    private static int toInt(String s)
    {
        try {
            // Parses as a double and truncates, so "2.7" gives 2; null or blank text gives 0.
            return (int) Double.parseDouble(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private static JSONObject parseObject(String text)
    {
        try {
            // Never returns null: missing or malformed text gives a new empty object.
            return text == null ? new JSONObject() : new JSONObject(text);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
