/*
 * Tests the requests sent to the misc paths of the local GameServer and the native calls their
 * replies cause. GameServer decodes each request (DES, optionally zlib) and records the text as
 * "json", which sent() reads back for the current user. calls() filters the native call log by
 * prefix, and await() waits until a given number of those calls exist. One test points serverUrl
 * at wrong addresses to show that unusable replies reach the game as nothing.
 */
package com.game.apphelperbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.game.GameTestCase;
import com.game.apphelper.SNSGameHelper;
import com.game.utils.SNSConfigManager;
import com.game.utils.SNSServerStatusTWRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.GameServer;

/** Job 25: VIP, big wheel, race and Christmas requests through the DES envelope of the misc server. */
public class MiscServerTest extends GameTestCase {
    /**
     * The server and its record are shared by every test in the JVM, so lookups filter by uid or
     * count from a starting size.
     */
    private final GameServer server = GameServer.start();
    private final SNSGameHelper helper = SNSGameHelper.getHelper();

    /** The decoded data of the last request on path from this test's user, or null. */
    private JSONObject sent(String path) throws Exception {
        String uid = SNSConfigManager.getConfigManager().getCurrentUserID();
        JSONObject last = null;
        for (Map<String, String> r : server.requests(path)) {
            JSONObject json = new JSONObject(r.get("json"));
            last = uid.equals(json.optString("uid")) ? json : last;
        }
        return last;
    }

    private static List<String> calls(String prefix) {
        List<String> out = new ArrayList<String>();
        for (String call : natives()) {
            if (call.startsWith(prefix)) {
                out.add(call);
            }
        }
        return out;
    }

    private static void await(String prefix, int count) {
        assertTrue(prefix + " x" + count + " in " + natives(), runUntil(() -> calls(prefix).size() >= count, 5000));
    }

    @Test
    public void vipInfoIsSentThenReadBackToTheGame() throws Exception {
        launchAndSync();
        helper.postVipInfo("Alex Player", "1", "US", "alex@mail.example");
        assertTrue(runUntil(() -> server.requests("/misc/info/sync").size() > 0, 5000));
        JSONObject info = sent("/misc/info/sync");
        assertEquals(25, info.getInt("age"));
        assertEquals(19680726, info.getInt("birthday"));
        helper.Race_req(8, 0, "");
        // The read-back call carries name, gender, email and country, the fields of GameServer's
        // info/get reply, in that order.
        await("VIPsetVipFromSeverGetInfoNative", 1);
        assertEquals("VIPsetVipFromSeverGetInfoNative(Alex Player, 1, alex@mail.example, US)",
                nativeCall("VIPsetVipFromSeverGetInfoNative"));
    }

    @Test
    public void bigWheelRewardIsOfferedGrantedOnceThenRefused() throws Exception {
        launchAndSync();
        newGameData();
        helper.getNewBigWheelReward(1, 0, "");
        await("setStartRewardNative", 1);
        // A new game sends total 0, so GameServer.issue makes the first offer 10000 * (1 + 1 % 5)
        // + 1000 * 0 = 20000, with a fresh seed.
        assertEquals("0", sent("/misc/vip/sync").getString("total"));
        // Strips the call text down to its argument list: offer[0] is the reward and offer[1] the
        // seed.
        String[] offer = nativeCall("setStartRewardNative(").replaceAll(".*\\((.*)\\)", "$1").split(", ");
        int reward = Integer.parseInt(offer[0]);
        assertTrue(reward > 0);

        // Claiming the offered reward and seed makes vip/apply record the reward and issue a new
        // offer, so a second setStartRewardNative follows.
        helper.getNewBigWheelReward(2, reward, offer[1]);
        await("setRewardEnable2Native", 1);
        assertEquals("setRewardEnable2Native(2)", calls("setRewardEnable2Native").get(0));
        assertNotEquals("a new offer follows", nativeCall("setStartRewardNative("), calls("setStartRewardNative(").get(1));

        helper.getNewBigWheelReward(2, reward, offer[1]); // the used seed again
        await("setRewardEnable2Native", 2);
        // The old seed no longer matches, so vip/apply answers result 1 and issues no offer, and
        // the offer count stays at two.
        assertEquals("setRewardEnable2Native(3)", calls("setRewardEnable2Native").get(1));
        assertEquals(2, calls("setStartRewardNative(").size());
    }

    @Test
    public void raceJoinReportsTheRoomToTheGame() throws Exception {
        launchAndSync();
        String uid = SNSConfigManager.getConfigManager().getCurrentUserID();
        // GameServer's hall/join puts the player in the open room, or opens a new room if there is
        // none or the last one has finished.
        helper.Race_req(1, 0, "");
        await("RACEclearOtherPlayersNative", 1);
        JSONObject join = sent("/misc/hall/join");
        assertEquals("0", join.getString("fid"));
        assertEquals("99", join.getString("type"));
        // alone in a new room: first, no Facebook id, icon or name ("0")
        assertEquals("RACEsetSelfIndexNative(0, 1)", nativeCall("RACEsetSelfIndexNative"));
        assertEquals(List.of("RACEgenOtherPlayerNative(0.0, 1, 0, 0, 0, " + uid + ")"),
                calls("RACEgenOtherPlayerNative"));
        assertTrue("the room is cleared before its players are added", natives().indexOf(nativeCall("RACEclearOtherPlayersNative"))
                < natives().indexOf(nativeCall("RACEgenOtherPlayerNative")));
        String start = nativeCall("RACEsetJoinStartNative(");
        // The arguments follow GameServer.roomInfo and then the stage marks: status 1 (running), a
        // 10-digit expiry in seconds, the member count, the pool, then STAGE1 and STAGE2.
        assertTrue(start, start.matches("RACEsetJoinStartNative\\(1, \\d{10}, [1-9]\\d*, [\\d.E]+, 100000, 1000000\\)"));
        assertEquals("RACEsetJoinStateByTypeNative(1, )", nativeCall("RACEsetJoinStateByTypeNative"));

        helper.setGameData("{\"level\":3,\"bet\":250}"); // the game plays at bet 250
        helper.Race_req(2, 1000, "");
        await("RACEsetJoinStartNative2", 1);
        // hall/spin adds the bet sent, 250 from the game data, to the room pool, so the pool must
        // grow by exactly that amount.
        assertEquals("250", sent("/misc/hall/spin").getString("bet"));
        String spin = nativeCall("RACEsetJoinStartNative2");
        assertEquals(pool(start) + 250, pool(spin), 0.001);
    }

    private static double pool(String call) {
        return Double.parseDouble(call.substring(call.indexOf('(') + 1, call.length() - 1).split(", ")[3]);
    }

    @Test
    public void christmasGiftsAddUpOnTheServer() throws Exception {
        launchAndSync();
        // GameServer adds each num to a running total per user, so 3 then 2 are answered 3.0 and
        // 5.0, while the second request itself carries 2.0.
        helper.reqChrgifts(3);
        await("setChrCollectionNumNative", 1);
        helper.reqChrgifts(2);
        await("setChrCollectionNumNative", 2);
        assertEquals("2.0", sent("/misc/slots_misc/info/repre").getString("num"));
        assertEquals(List.of("setChrCollectionNumNative(3.0)", "setChrCollectionNumNative(5.0)"),
                calls("setChrCollectionNumNative"));
    }

    @Test
    public void unanswerableRepliesReachNothing() throws Exception {
        launchAndSync();
        SNSGameHelperBase base = helper;
        String misc = base.serverUrl;
        int pages = server.requests("/images/notice/102.html").size();
        // GameServer.answer has no handler under /nowhere/, and handle turns its null into a 404.
        base.serverUrl = server.baseUrl() + "nowhere/";                   // 404
        helper.reqChrgifts(1);
        // The ? turns the appended path into a query, so the request hits the notice page, which
        // file() serves as plain bytes.
        base.serverUrl = server.baseUrl() + "images/notice/102.html?";  // 200, not JSON
        helper.reqChrgifts(1);
        base.serverUrl = misc;
        helper.reqChrgifts(4);
        await("setChrCollectionNumNative", 1);
        run(200);
        // Each misdirected request reached its path once, yet only the 4.0 from the restored URL
        // reached the game.
        assertEquals(pages + 1, server.requests("/images/notice/102.html").size());
        assertEquals(1, server.requests("/nowhere/slots_misc/info/repre").size());
        assertEquals(List.of("setChrCollectionNumNative(4.0)"), calls("setChrCollectionNumNative"));
    }

    @Test
    public void efunLoginReachesTheSettingsServer() throws Exception {
        launchAndSync();
        // A wrong password makes the login path answer uid 0, and the client is expected to show
        // an alert.
        new SNSServerStatusTWRequest().requestEfunAccount("twplayer", "wrong");
        assertTrue(runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
        new SNSServerStatusTWRequest().requestEfunAccount("twplayer", "spin2win");
        // With the right password, the client sends getStatus3 with the account's uid after the
        // fixed udid prefix. GameServer.status accepts that only for an account listed in its
        // accounts file.
        assertTrue(runUntil(() -> {
            for (Map<String, String> r : server.requests("/getStatus3.php")) {
                if ("9876543210-700001".equals(r.get("udid"))) {
                    return true;
                }
            }
            return false;
        }, 5000));
        assertEquals(2, server.requests("/login/efun.php").size());
    }
}
