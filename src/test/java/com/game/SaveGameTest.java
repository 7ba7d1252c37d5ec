/*
 * Tests the local save file and its upload. A save is a JSON payload, a newline, then the MD5 hex
 * of the payload followed by kSaveDataHashKey. The tests write state through SNSGameHelper, end
 * the activity with stop() and launch again to see what setGameData receives. The upload tests
 * compare the syncSave2.php requests recorded by the local GameServer with the save id kept in
 * kLastUploadSaveID. Those requests are counted from their number at the start of each test.
 */
package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.game.apphelper.SNSGameHelper;
import com.game.utils.SNSConfigManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;

import standin.GameServer;

/** Jobs 18-19: the hashed local save, loaded by the next start, and its upload to syncSave2.php. */
public class SaveGameTest extends GameTestCase {
    private final SNSGameHelper game = SNSGameHelper.getHelper();
    private final SNSConfigManager mgr = SNSConfigManager.getConfigManager();

    /** Ends the activity (its stop saves the game, as on the device) and clears the log. */
    private void stop() {
        // Runs the lifecycle callbacks in order, and idling the main looper runs what they posted.
        // Clearing the log keeps the next start's log checks from matching lines of this run.
        controller.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        ShadowLog.clear();
    }

    private void restart() {
        stop();
        launchAndSync();
    }

    private static String lastSetGameData() {
        String last = null;
        for (String call : natives()) {
            last = call.startsWith("setGameData(") ? call : last;
        }
        return last;
    }

    private static List<Map<String, String>> uploads() {
        return GameServer.start().requests("/syncSave2.php");
    }

    private File saveFile() {
        return new File(activity.getFilesDir(), "save.dat");
    }

    @Test
    public void savedGameAndExtraInfoReachTheNextStart() throws Exception {
        launchAndSync();
        newGameData();
        game.setGameData("{\"level\":7}");
        game.setExtraInfoString("note", "kept");
        game.saveGame();
        String text = Files.readString(saveFile().toPath());
        // Splits at the last newline, so the payload may hold newlines of its own. The line after
        // it must equal md5 of the payload plus kSaveDataHashKey.
        int nl = text.lastIndexOf('\n');
        String payload = text.substring(0, nl);
        assertEquals(md5(payload + mgr.getSystemInfoValue("kSaveDataHashKey")), text.substring(nl + 1));
        assertEquals("{\"level\":7}", new JSONObject(payload).getString("data"));
        assertEquals("kept", new JSONObject(payload).getJSONObject("extInfo").getString("note"));

        stop();
        game.setGameData("{\"level\":1}"); // a new process: the game and the extra info start empty
        game.setExtraInfoString("note", "lost");
        launchAndSync();
        assertEquals("setGameData({\"level\":7})", lastSetGameData());
        assertEquals("kept", game.getExtraInfo("note"));
    }

    @Test
    public void tamperedOrUnhashedSaveIsRefused() throws Exception {
        launchAndSync();
        newGameData();
        game.setGameData("{\"level\":7}");
        game.setCnt(3);
        stop();
        String saved = Files.readString(saveFile().toPath());
        // Raising cnt to 30 without rewriting the hash line breaks the hash, so the next start
        // must refuse the whole file.
        Files.writeString(saveFile().toPath(), saved.replace("\"cnt\":3", "\"cnt\":30"));

        launchAndSync();
        assertEquals("setGameData(null)", lastSetGameData());
        assertEquals(0, game.getUserDataCnt());

        // A payload with its hash line cut off is refused as well. These getters are expected to
        // follow the file as it is now, since nothing is relaunched between the writes.
        Files.writeString(saveFile().toPath(), saved.substring(0, saved.lastIndexOf('\n')));
        assertEquals("", game.getGameDataString());
        Files.writeString(saveFile().toPath(), saved);
        assertEquals(3, game.getUserDataCnt());
    }

    @Test
    public void startUploadsANewerSaveOnceWithItsSignature() throws Exception {
        // GameServer's record is shared across tests, so uploads are counted from this size.
        int before = uploads().size();
        launchAndSync();
        assertEquals("no session key yet at the first start", before, uploads().size());
        String sessionKey = mgr.getSessionKey();
        game.addGameResource(3, 12);

        restart();
        // The upload comes from the second start but uses the session key of the first. GameServer
        // still accepts that key because status never removes earlier keys from its session map.
        assertTrue(runUntil(() -> mgr.getConfigInt("kLastUploadSaveID") == 12, 3000));
        assertEquals(before + 1, uploads().size());
        Map<String, String> up = uploads().get(before);
        assertEquals("save", up.get("action"));
        assertEquals("12", up.get("saveID"));
        assertEquals(sessionKey, up.get("sessionKey"));
        String saveInfo = up.get("saveInfo");
        // saveInfo must start with the |SNSUserInfo| section, as GameServer.syncSave requires, and
        // must carry Exp 12 and a later |SAVEDATA| section.
        assertTrue(saveInfo, saveInfo.matches("(?s)\\|SNSUserInfo\\|\\d+\\|\\{.*\"Exp\":12.*\\|SAVEDATA\\|\\d+\\|.*"));
        assertEquals(md5("save-" + up.get("time") + "-" + sessionKey + "-" + saveInfo), up.get("sig"));

        restart();
        run(300);
        assertEquals("nothing new today: no second upload", before + 1, uploads().size());
    }

    @Test
    public void uploadHeldBackWhenDisabledOrARecoveredSaveIsBelowTheMinimum() {
        int before = uploads().size();
        launchAndSync();
        game.addGameResource(3, 5);
        mgr.setConfigInt("kDisableUploadSave", 1);
        restart();

        mgr.setConfigInt("kDisableUploadSave", 0);
        mgr.setConfigInt("kIsRecoveredSaveFile", 1);
        mgr.setConfigInt("kMinUploadSaveID", 50);
        // A recovered save whose id 5 is below kMinUploadSaveID 50 is held back as well.
        restart();
        run(300);
        assertEquals(before, uploads().size());

        // 5 plus 55 gives 60, which reaches the minimum of 50. This start therefore uploads save
        // id 60 and clears kIsRecoveredSaveFile.
        game.addGameResource(3, 55);
        restart();
        assertTrue(runUntil(() -> mgr.getConfigInt("kLastUploadSaveID") == 60, 3000));
        assertEquals("60", uploads().get(before).get("saveID"));
        assertEquals(0, mgr.getConfigInt("kIsRecoveredSaveFile"));
    }

    private static String md5(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
        // %032x pads with zeros the leading digits that BigInteger would drop, always giving 32
        // hex digits.
        return String.format("%032x", new BigInteger(1, d));
    }
}
