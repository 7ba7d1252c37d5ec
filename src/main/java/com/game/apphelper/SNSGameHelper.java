package com.game.apphelper;

import com.game.apphelperbase.SNSGameHelperBase;
import com.game.utils.SNSConfigManager;
import com.game.utils.SNSRemoteDataHelper;

/**
 * The game's own helper: the values the base leaves to the game, read from the bundled settings.
 */
public class SNSGameHelper extends SNSGameHelperBase {

    private static SNSGameHelper helper = null;

    // Called from the UI, GL and worker threads.
    public static synchronized SNSGameHelper getHelper() {
        if (helper == null) {
            helper = new SNSGameHelper();
        }
        return helper;
    }

    public void callLuaEvent(final String eventName) {
        runOnGLThread(new Runnable() {
            public void run() {
                onCallLuaEventNative(eventName);
            }
        });
    }

    // No licence key ships with the game.
    @Override
    public String getGoogleLicenseKey() {
        return null;
    }

    // 3: the URL scheme of the manifest's VIEW filter; 5: the game's name.
    @Override
    public String getGameConfigParam(int type) {
        if (type == 3) {
            return SNSConfigManager.getConfigManager().getSystemInfoValue("kGameURLScheme");
        }
        if (type == 5) {
            return SNSConfigManager.getConfigManager().getSystemInfoValue("kGameName");
        }
        return super.getGameConfigParam(type);
    }

    // The remote-data app id of the cloud save: 1 email, 2 facebook.
    @Override
    public String getSavedDataKeyForType(int type) {
        if (type == SNSRemoteDataHelper.kSaveDataTypeEmail) {
            return SNSConfigManager.getConfigManager().getSystemInfoValue("kSavedDataKeyEmail");
        }
        if (type == SNSRemoteDataHelper.kSaveDataTypeFacebook) {
            return SNSConfigManager.getConfigManager().getSystemInfoValue("kSavedDataKeyFacebook");
        }
        return super.getSavedDataKeyForType(type);
    }

    // Hands the save that loadSaveData read to the game.
    @Override
    public void startGameScene() {
        onGameSceneLoaded();
    }
}
