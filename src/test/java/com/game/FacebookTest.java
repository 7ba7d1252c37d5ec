/*
 * Exercises the Facebook paths of the game helper against LocalGraph and GameServer: login and
 * logout, the server token, friend lists, gifts, bound game accounts, friends' coins and
 * downloaded icons. Results reach the game as native calls. reply parses the last
 * onGetInviteFriends call for a notify name, friends opens its content as a friends list, and uids
 * reduces such a list to its uid values. login logs out first and clears the log, so each later
 * nativeCall or reply sees only calls made after it.
 */
package com.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.facebook.internal.LocalGraph;
import com.game.apphelper.SNSGameHelper;
import com.game.apphelperbase.FBOperationHelper;
import com.game.utils.SNSConfigManager;
import com.game.utils.SNSFacebookHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.GameServer;

/** Jobs 21-22: Facebook login and logout, friends, gifts, friends' coins and pictures. */
public class FacebookTest extends GameTestCase {
    private final SNSGameHelper game = SNSGameHelper.getHelper();
    private final SNSConfigManager mgr = SNSConfigManager.getConfigManager();

    /** Logs in afresh (as the local graph's "me") and waits until the game has the profile. */
    private void login() {
        // Logging out first forces a full SDK login instead of a repeat report of the stored
        // profile.
        game.facebookLogout();
        ShadowLog.clear();
        game.facebookLogin();
        // sendFBDataNative is the sign that the profile reached the game, waited for up to 2000
        // ms.
        assertTrue(runUntil(() -> nativeCall("sendFBDataNative(") != null, 2000));
    }

    private static String args(String call) {
        // The text between the first '(' and the last character, which is taken to be ')': f(a, b)
        // gives a, b.
        return call.substring(call.indexOf('(') + 1, call.length() - 1);
    }

    /** The last onGetInviteFriends the game received under notifyName, or null. */
    private static JSONObject reply(String notifyName) {
        JSONObject last = null;
        for (String call : natives()) {
            // Calls read onGetInviteFriends(name, json); later matches overwrite earlier ones, so
            // the last call wins.
            if (call.startsWith("onGetInviteFriends(" + notifyName + ", ")) {
                try {
                    // Skipping the name and ", " leaves the JSON: for fbTake the arguments start
                    // "fbTake, {" and substring(8) begins at '{'.
                    last = new JSONObject(args(call).substring(notifyName.length() + 2));
                } catch (Exception e) {
                    throw new AssertionError(call, e);
                }
                // Each reply must echo the notify name it was asked with.
                assertEquals(notifyName, last.optString("notifyName"));
            }
        }
        return last;
    }

    private static JSONArray friends(String notifyName) throws Exception {
        // content is itself a JSON string holding friendsList; if there is no reply, reply returns
        // null and the getString call fails the test.
        return new JSONObject(reply(notifyName).getString("content")).getJSONArray("friendsList");
    }

    private static String uids(JSONArray list) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            ids.add(list.optJSONObject(i).optString("uid"));
        }
        return ids.toString();
    }

    @Test
    public void loginReportsTheProfileAndLogoutForgetsIt() throws Exception {
        launchAndSync();
        game.facebookLogout();
        assertFalse(game.FaceBookIsLogin());

        login();
        // The call carries the uid, the name, the token and 2.
        assertEquals("sendFBDataNative(100001, Alex Player, local-token-100001, 2)", nativeCall("sendFBDataNative("));
        JSONObject info = new JSONObject(args(nativeCall("setFacebookUserInfoNative(")));
        assertEquals("fbLogin", info.getString("type"));
        assertEquals("1", info.getString("success"));
        assertEquals("100001", info.getString("uid"));
        assertEquals("Alex Player", info.getString("name"));
        assertEquals("local-token-100001", info.getString("token"));
        assertTrue(game.FaceBookIsLogin());
        assertEquals("100001", game.getFacebookUid());

        ShadowLog.clear(); // logged in already: the profile is reported again without a new SDK login
        game.facebookLogin();
        assertTrue(runUntil(() -> nativeCall("sendFBDataNative(100001") != null, 1000));
        assertFalse(logged("logInWithReadPermissions"));

        game.facebookLogout();
        assertFalse(game.FaceBookIsLogin());
        // After logout the uid reads as an empty string, not null.
        assertEquals("", game.getFacebookUid());
    }

    @Test
    public void serverTokenIsKeptOnlyWhenGivenAndDroppedAtLogout() throws Exception {
        launchAndSync();
        SNSFacebookHelper fb = SNSFacebookHelper.getHelper();
        fb.initHelper(); // as a first start: no Facebook session saved
        // Counted before init, so a larger count later means init sent its own loginbyfacebook
        // request.
        int asked = GameServer.start().requests("/fb/auth/loginbyfacebook").size();
        assertNull(fb.getAcessForeverToken());
        assertTrue(runUntil(() -> GameServer.start().requests("/fb/auth/loginbyfacebook").size() > asked, 2000));
        run(300); // the reply without a token keeps nothing
        assertNull(mgr.getNSDefaultValue("kFBUserToken"));

        login();
        assertTrue(runUntil(() -> fb.getAcessForeverToken() != null, 2000));
        // After a login the server's token is kept, 32 characters long.
        assertEquals(32, fb.getAcessForeverToken().length());
        game.facebookLogout(); // the next account gets a token of its own
        // Logout removes the stored kFBUserToken.
        assertNull(mgr.getNSDefaultValue("kFBUserToken"));
    }

    @Test
    public void friendsGiftsReceivedAndTakenAndInvitedCount() throws Exception {
        launchAndSync();
        login();
        game.sendGiftFriends("fbGiftFriends", "{\"friendsList\":[{\"uid\":\"100003\",\"name\":\"Cal\"}]}"); // Cal gets a gift today
        assertTrue(runUntil(() -> LocalGraph.get().optJSONArray("sent_requests").length() > 0, 2000));
        JSONArray sent = LocalGraph.get().getJSONArray("sent_requests");
        // The last sent request went to Cal's uid 100003 and to no one else.
        assertEquals("[\"100003\"]", sent.getJSONObject(sent.length() - 1).getJSONArray("to").toString());

        game.getFriends("fbFriends");
        game.getCanSendGiftFriends("fbGiftable");
        game.getreceiveGiftFriends("fbGifts");
        // All three lists are asked for together and the wait ends only when each has replied.
        assertTrue(runUntil(() -> reply("fbFriends") != null && reply("fbGiftable") != null
                && reply("fbGifts") != null, 2000));
        assertEquals("[100002, 100003, 100004]", uids(friends("fbFriends")));
        assertEquals("Bea Spinner", friends("fbFriends").getJSONObject(0).getString("name"));
        // 100003 got a gift today, so only 100002 and 100004 remain giftable.
        assertEquals("[100002, 100004]", uids(friends("fbGiftable")));
        JSONArray gifts = friends("fbGifts");
        assertEquals("[100002]", uids(gifts));
        // The gift's msgid is the one the take calls below pass back.
        assertEquals("700001_100001", gifts.getJSONObject(0).getString("msgid"));
        assertEquals(1, game.getGiftNum());

        game.takeGiftFriends("fbTake", "700001_100001");
        assertTrue(runUntil(() -> reply("fbTake") != null, 2000));
        // A successful take returns the msgid as content.
        assertEquals("700001_100001", reply("fbTake").getString("content"));
        ShadowLog.clear();
        game.takeGiftFriends("fbTake", "700001_100001"); // taken already
        game.getreceiveGiftFriends("fbGifts");
        assertTrue(runUntil(() -> reply("fbTake") != null && reply("fbGifts") != null, 2000));
        // A second take of the same gift has no content, and the gift list and count drop to 0.
        assertFalse(reply("fbTake").has("content"));
        assertEquals(0, friends("fbGifts").length());
        assertEquals(0, game.getGiftNum());

        FBOperationHelper.getHelper().setInvitedNum(3);
        assertEquals(3, game.getInvitedNum());

        // a friend's gift is credited and told in the singular or plural, as its amount is
        String[][] notices = {{"6", "2", "Ravi", "6 gems"}, {"1", "1", "Sol", "1 coin"}, {"3", "7", "Quinn", "3 prizes"}};
        for (String[] n : notices) {
            ShadowLog.clear();
            SNSFacebookHelper.getHelper().showFacebookNotificationGift(Integer.parseInt(n[0]), Integer.parseInt(n[1]), n[2]);
            // The credit call takes the resource type first, then the amount.
            assertTrue(runUntil(() -> natives().contains("addGameResourceNative(" + n[1] + ", " + n[0] + ")"), 1000));
            assertEquals("You just received " + n[3] + " from " + n[2] + "!",
                    String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        }
    }

    @Test
    public void loginBindsTheGameAccountOrOffersTheOneBoundBefore() throws Exception {
        launchAndSync();
        // A null prefix counts as empty, so the expected fbid is the bare Facebook id.
        String prefix = mgr.getKHMACPrefix() == null ? "" : mgr.getKHMACPrefix();
        LocalGraph.me().put("id", "100777").put("name", "Dee New");
        login();
        // kFBBindUID equal to the current user's ID shows this game account was bound to 100777.
        assertTrue(runUntil(() -> mgr.getCurrentUserID().equals(mgr.getNSDefaultValue("kFBBindUID")), 2000));
        // The bind request of this session sent the prefixed Facebook id.
        assertEquals(prefix + "100777", GameServer.start().requests("/fbBind.php").stream()
                .filter(r -> r.get("sessionKey").equals(mgr.getSessionKey())).findFirst().get().get("fbid"));

        // another game account on another device bound 100778 before
        String base = GameServer.start().baseUrl();
        // A second game account is made directly over HTTP with another udid, and 100778 is bound
        // to it; owner is that account's uid.
        String other = new JSONObject(get(base + "getStatus3.php?udid=other-device")).getString("sessionKey");
        String owner = new JSONObject(get(base + "fbBind.php?fbid=" + prefix + "100778&sessionKey=" + other)).getString("uid");
        LocalGraph.me().put("id", "100778").put("name", "Dee Old");
        // Reset so the dialog waited for next can only come from this login.
        ShadowAlertDialog.reset();
        login();
        assertTrue(runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 2000));
        // The dialog names the account that owns 100778, and kFBBindUID takes that uid.
        assertTrue(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("(UID:" + owner + ")"));
        assertEquals(owner, mgr.getNSDefaultValue("kFBBindUID"));
    }

    private static String get(String url) throws Exception {
        // Reads the whole body as UTF-8; try-with-resources closes the stream even when reading
        // fails.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    @Test
    public void friendsCoinsComeFromTheirRankingData() throws Exception {
        launchAndSync();
        // me is set to 100002, so this player's coins are stored as that friend's ranking data.
        LocalGraph.me().put("id", "100002").put("name", "Bea Spinner"); // the friend plays here first
        login();
        game.addGameResource(1, 5000);
        int updates = GameServer.start().requests("/rd/data/update").size();
        controller.pause().stop(); // going to the background pushes the ranking data
        assertTrue(runUntil(() -> GameServer.start().requests("/rd/data/update").size() > updates, 3000));
        // The first new update carries the fb_ranking key.
        assertEquals("fb_ranking", GameServer.start().requests("/rd/data/update").get(updates).get("key"));

        // Reset puts the default me, 100001, back, as the assertion below checks.
        LocalGraph.reset();
        login();
        assertNotNull(nativeCall("sendFBDataNative(100001,"));
        // Coins are asked for two ids; only 100002 has ranking data, so one entry with 5000 comes
        // back.
        game.getUserCoins("100002,100003", "fbRankCoins");
        assertTrue(runUntil(() -> reply("fbRankCoins") != null, 3000));
        JSONArray coins = friends("fbRankCoins");
        assertEquals("[100002]", uids(coins));
        assertEquals("5000", coins.getJSONObject(0).getString("coin"));
    }

    @Test
    public void iconReachesTheGameAndIsLoadedAgainAfterThreeDays() throws Exception {
        launchAndSync();
        login();
        String url = GameServer.start().baseUrl() + "images/notice/101-US.png";
        // The first call returns null and starts the download; the path is returned once the file
        // exists.
        assertNull(game.getFBImagePath(url, "100002"));
        assertTrue(runUntil(() -> natives().contains("onFacebookIconDownloadFinishedNative(100002)"), 3000));
        String path = game.getFBImagePath(url, "100002");
        assertNotNull(path);
        try (InputStream served = GameServer.class.getResourceAsStream("files/images/notice/101-US.png")) {
            // The saved file must be byte for byte the image the server serves.
            assertArrayEquals(served.readAllBytes(), Files.readAllBytes(new File(path).toPath()));
        }

        ShadowLog.clear(); // a gift from 100002 loads the sender's icon only when it is old
        game.getreceiveGiftFriends("fbGifts");
        assertTrue(runUntil(() -> reply("fbGifts") != null, 2000));
        // 500 ms with no download call shows a fresh icon is not loaded again.
        run(500);
        assertNull(nativeCall("onFacebookIconDownloadFinishedNative("));

        // Four days in milliseconds, 4 × 24 × 3600 × 1000 = 345,600,000, makes the file older than
        // three days.
        assertTrue(new File(path).setLastModified(System.currentTimeMillis() - 4 * 24 * 3600 * 1000L));
        game.getreceiveGiftFriends("fbGifts");
        // The reload is given up to 20000 ms.
        assertTrue(runUntil(() -> natives().contains("onFacebookIconDownloadFinishedNative(100002)"), 20000));
    }

    @Test
    public void invitableFriendsPictureFromTheGraphDownloads() throws Exception {
        launchAndSync();
        login();
        // The URL is the picture of the graph's first invitable friend.
        String url = LocalGraph.get().getJSONArray("invitable_friends").getJSONObject(0)
                .getJSONObject("picture").getJSONObject("data").getString("url");
        // AVinv-eve is the id the download is keyed and reported under.
        assertNull(game.getFBImagePath(url, "AVinv-eve"));
        assertTrue(runUntil(() -> natives().contains("onFacebookIconDownloadFinishedNative(AVinv-eve)"), 3000));
        try (InputStream served = GameServer.class.getResourceAsStream("files/images/fbicon/eve.png")) {
            assertArrayEquals(served.readAllBytes(), Files.readAllBytes(new File(game.getFBImagePath(url, "AVinv-eve")).toPath()));
        }
    }

    @Test
    public void withoutLoginNothingIsAskedAndCoinsComeBackEmpty() throws Exception {
        launchAndSync();
        game.facebookLogout();
        int gets = GameServer.start().requests("/rd/data/get").size();

        game.getFriends("fbFriends");
        game.getCanSendGiftFriends("fbGiftable");
        game.getreceiveGiftFriends("fbGifts");
        game.takeGiftFriends("fbTake", "700001_100001");
        game.getUserCoins("100002", "fbRankCoins");
        // Without login, take and coin requests still answer, with no content and an empty list.
        assertTrue(runUntil(() -> reply("fbTake") != null && reply("fbRankCoins") != null, 2000));
        assertFalse(reply("fbTake").has("content"));
        assertEquals(0, friends("fbRankCoins").length());
        // The friend and gift lists get no reply at all.
        assertNull(reply("fbFriends"));
        assertNull(reply("fbGiftable"));
        assertNull(reply("fbGifts"));
        // No data/get request reached the server.
        assertEquals(gets, GameServer.start().requests("/rd/data/get").size());
    }
}
