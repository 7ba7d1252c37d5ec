/*
 * Follows a cold start launched by a cross-promotion intent through the local GameServer. It
 * checks the getStatus3.php request and its signature, the user id and config the client stores,
 * the login report, and the three item files saved and reported complete. A second launch then
 * checks that the same user id is sent and that an item file is not downloaded again.
 */
package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.game.apphelper.SNSGameHelper;
import com.game.utils.SNSConfigManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Map;

import standin.GameServer;

/** Job 2 (and a cold start by cross-promotion, job 5): the startup sync (getStatus3, items, startGameScene); its timeout path is in ActivityJobsTest. */
public class StartupSyncTest extends GameTestCase {
    /**
     * Items whose stored version, hashed file and load progress are all checked after the start.
     */
    private static final String[] ITEMS = {"item_coupons_new", "item_mission_new", "item_remotefiles"};

    @Test
    public void syncStoresStatusLoadsItemsAndStartsScene() throws Exception {
        GameServer server = GameServer.start();
        // The server's record holds requests from other tests, so counts start from here.
        int before = server.requests("/getStatus3.php").size();
        SNSGameHelper gh = SNSGameHelper.getHelper();
        // a cold start by another game's cross-promotion: extras, no link (the only test here, so the process is new)
        String sig = md5(md5("a1-7-9-level:5") + "<CROSS_PROMO_SALT>");
        // The intent's sig uses the same two-step MD5 form that GameServer.prizeTask checks: MD5
        // of the dash-joined appID, noticeID, userID and condition, with the salt appended, hashed
        // again.
        launch(new Intent().putExtra("type", "crossPromo").putExtra("appID", "a1").putExtra("noticeID", "7")
                .putExtra("userID", "9").putExtra("prizeCond", "level:5").putExtra("sig", sig));
        assertTrue(gh.getNSDefaultString("kCrossPromoCond").contains("level:5"));
        assertTrue(runUntil(() -> logged("startGameScene"), 8000));
        assertEquals(before + 1, server.requests("/getStatus3.php").size());
        Map<String, String> req = server.requests("/getStatus3.php").get(before);
        assertEquals("US", req.get("country"));
        assertEquals("1", req.get("osType"));
        assertEquals("1", req.get("serverKey"));
        // The first start sends an empty userID, so GameServer.status creates a new id, which must
        // be a positive number below.
        assertEquals("", req.get("userID"));
        assertEquals(md5(req.get("hmac") + "-" + req.get("time") + "--" + req.get("clientVer")), req.get("sig"));

        String uid = gh.getCurrentUserID();
        assertTrue(uid, uid.matches("[1-9][0-9]*"));
        // GameServer fills {server} in remote-config.json with its base URL, so the stored login
        // link points back at it.
        assertEquals(server.baseUrl() + "stat/login.php", gh.getConfigString("kTopStatLinkLogin"));
        assertEquals(1, new JSONObject(gh.getConfigString("itemVer")).getInt("item_coupons_new"));
        // the login report carries the stored user and session
        assertTrue(runUntil(() -> server.requests("/stat/login.php").size() > 0, 3000));
        Map<String, String> stat = server.requests("/stat/login.php").get(server.requests("/stat/login.php").size() - 1);
        assertEquals(uid, stat.get("userID"));
        assertEquals(SNSConfigManager.getConfigManager().getSessionKey(), stat.get("sessionKey"));

        assertNotNull(nativeCall("setGoldsAmount"));
        assertNotNull(nativeCall("setGameData"));
        assertTrue(runUntil(() -> logged("loaded item_remotefiles: true"), 4000));
        SNSConfigManager mgr = SNSConfigManager.getConfigManager();
        for (String item : ITEMS) {
            assertEquals(item, 1, mgr.getNSDefaultInt("itemVer-" + item));
            // Item files are served with an MD5 hash line keyed by kSaveDataHashKey, so the saved
            // copy must pass readHashedSaveData.
            assertNotNull(item, mgr.readHashedSaveData(mgr.getConfigPath() + "/" + item));
            assertNotNull(item, nativeCall("fileLoadingPercentNative(" + item + ", 100)"));
        }

        // next start: same user, current item files are not fetched again
        int files = server.requests("/images/item_files/item_coupons_new").size();
        controller.pause().stop().destroy();
        ShadowLog.clear();
        launchAndSync();
        run(1000);
        // before + 1 is the second start's status request, which must carry the user id stored by
        // the first.
        assertEquals(uid, server.requests("/getStatus3.php").get(before + 1).get("userID"));
        // The item versions are unchanged, so no new download is expected.
        assertEquals(files, server.requests("/images/item_files/item_coupons_new").size());
    }

    static String md5(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
        return String.format("%032x", new BigInteger(1, d));
    }
}
