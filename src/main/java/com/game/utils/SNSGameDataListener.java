/*
 * Declares the operations a game-side implementation supplies to the SNS helpers. These cover
 * reading and adding resources, exporting, loading, verifying and saving game data, showing
 * dialogs and loading indicators, and scheduling work on the GL thread. They also cover IAP prices
 * and counts, extra key-value info, and Facebook login, icon and purchase events. Being an
 * interface, it holds no state and fixes no call order; both are left to the implementation.
 */
package com.game.utils;

import org.json.JSONObject;

public interface SNSGameDataListener
{
    public int getGameResource(int res);

    public void addGameResource(int res, int amount);

    public String exportToString();

    public void saveGame();

    /**
     * Takes the work as a Runnable so the implementation decides when and on which thread it runs.
     */
    public void runOnGLThread(Runnable runnable);

    public void showLoadingDialog();

    public void hideLoadingDialog();

    public Object getExtraInfo(String key);

    public int getExtraInfoInt(String key);

    public void setExtraInfo(String key, Object obj);

    public JSONObject getCustomInfoForFacebookRanking();

    public String getSavedDataKeyForType(int type);

    public String getSavedDataCasValueForType(int type);

    public int getServerKey();

    public void setFacebookUserInfo(boolean loginSucc, String userID, String userName, String token);

    public void onFacebookIconDownloadFinished(String fid);

    public void postNotificationTo2dx(String name);

    public int recordPurchaseEvents(String itemId, String currencyAmount, String transactionId);

    public void beginSyncWithServerForNewAccount();

    public String getGameConfigParam(int type);

    public int getIAPCoinCount(int index);

    public String getIAPItemLocalPrice(String itemID);

    public int getIAPItemLocalPriceInt(String itemID);

    public int getIAPLeafCount(int index);

    /**
     * Turns one save-data string into several int values; the array length is set by the
     * implementation.
     */
    public int[] getKeyValuesFromSaveData(String data);

    public String getResolutionDir();

    public int getTopFarmCurAPIVersion();

    public int getWorldIndexNative();

    public boolean isGameLoaded();

    public String loadSaveFileData();

    public void onAddItem(String itemID, int amount);

    public void onVoiMuteStateChanged(boolean muted);

    public void postRequestNative(int type);

    /**
     * setGameDataStr and verifySaveData both take save data as a single string and report the
     * outcome as a boolean.
     */
    public boolean setGameDataStr(String data);

    public boolean verifySaveData(String data);

    public void showDialog(String title, String content);
}
