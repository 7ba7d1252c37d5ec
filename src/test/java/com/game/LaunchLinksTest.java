/*
 * Drives GameActivity with deep links and launch extras, then checks what the game stores and pays
 * for them. Each test launches the activity, some with the full startup sync, and delivers later
 * intents through controller.newIntent. It then calls the SNSServerHelper check for that kind of
 * link and reads the outcome from three places: the helper's stored defaults, the latest alert
 * dialog, and how many times the native coin-adding call appears in the log. Gift signatures are
 * built by hashing the payload with StartupSyncTest.md5 and hashing again with the salt string
 * appended. The cross-promotion tests register fake packages in the shadow package manager so that
 * launch intents for them resolve.
 */
package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.game.apphelper.SNSGameHelper;
import com.game.utils.SNSConfigManager;
import com.game.utils.SNSPromotionViewController;
import com.game.utils.SNSServerHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import standin.GameServer;

/** Jobs 5, 6, 7: deep links and launch extras, gift links, cross-promotion tasks. */
public class LaunchLinksTest extends GameTestCase {
    /**
     * Alert text the tests expect when a gift already collected is opened again; it is compared
     * verbatim, so any change to the game's wording breaks those assertions.
     */
    private static final String TODAY = "You have collected the free coins today and get more free coins tomorrow.";
    /**
     * Helper singleton whose stored defaults hold the link data between intents; the tests read
     * them to see what each intent left behind.
     */
    private final SNSGameHelper gh = SNSGameHelper.getHelper();

    /**
     * Wraps a URI in an ACTION_VIEW intent, the form in which Android delivers a deep link to the
     * activity.
     */
    private static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    /**
     * The signature covers uid, the fixed text -coin-500- and sigGid, while the link carries gid.
     * Passing a different sigGid therefore gives a link whose signature does not match:
     * emailGift("100999", "e2", "e1") signs for e1 but sends gid=e2.
     */
    private static String emailGift(String uid, String gid, String sigGid) throws Exception {
        String sig = StartupSyncTest.md5(StartupSyncTest.md5(uid + "-coin-500-" + sigGid) + "<GIFT_LINK_SALT>");
        return "casinoslots://emailgift?uid=" + uid + "&type=coin&count=500&gid=" + gid + "&sig=" + sig;
    }

    /**
     * Message of the most recently shown alert dialog, or null when no dialog has been shown.
     */
    private static String alert() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? null : String.valueOf(shadowOf(d).getMessage());
    }

    /**
     * Matches the whole call string, so a 2500-coin grant of resource 1 is never counted as a
     * 500-coin one.
     */
    private static int coins(String amount) {
        int n = 0;
        for (String call : natives()) {
            n += call.equals("addGameResourceNative(1, " + amount + ")") ? 1 : 0;
        }
        return n;
    }

    /** Opens the notice popup, pages to the notice with that id and taps OK. */
    private void tapNotice(int id) {
        gh.showNoticePopup();
        // Pages forward at most four times. If the id is never reached, OK is tapped on whatever
        // notice is showing, and the mistake shows up in a later assertion rather than here.
        for (int i = 0; i < 4 && SNSPromotionViewController.getController().getCurrentNotice(false).optInt("id") != id; i++) {
            assertTrue(activity.findViewById(R.id.sns_promo_next).performClick());
        }
        assertTrue(activity.findViewById(R.id.sns_promo_ok).performClick());
    }

    @Test
    public void linksAndExtrasAreStored() throws Exception {
        // A launch link's query fields are stored as a JSON gift plus a separate signature before
        // any check runs.
        launch(link("casinoslots://emailgift?uid=42&type=coin&count=500&gid=g1&sig=s1"));
        assertEquals("emailgift", gh.getNSDefaultString("gmLinkType"));
        JSONObject gift = new JSONObject(gh.getNSDefaultString("gmLinkGift"));
        assertEquals("42|coin|500|g1", gift.get("uid") + "|" + gift.get("coinName") + "|" + gift.get("awardNum") + "|" + gift.get("gid"));
        assertEquals("s1", gh.getNSDefaultString("gmLinkGiftSig"));

        // A getGift link carries the whole gift as URL-encoded JSON; the decoded text replaces
        // both the earlier gift and its signature.
        controller.newIntent(link("casinoslots://getGift?gift=" + URLEncoder.encode("{\"gift_id\":\"g2\"}", "UTF-8") + "&sig=s2"));
        assertEquals("{\"gift_id\":\"g2\"}", gh.getNSDefaultString("gmLinkGift"));
        assertEquals("s2", gh.getNSDefaultString("gmLinkGiftSig"));

        // With no key parameter of its own, the feed key comes from the key inside the encoded
        // target_url; the next intent shows that a direct key wins.
        controller.newIntent(link("casinoslots://facebook?target_url=" + URLEncoder.encode("http://h/p?key=k1", "UTF-8")));
        assertEquals("k1", gh.getNSDefaultString("fb_feed_key"));
        controller.newIntent(link("casinoslots://facebook?key=k2&target_url=" + URLEncoder.encode("http://h/p?key=k1", "UTF-8")));
        assertEquals("k2", gh.getNSDefaultString("fb_feed_key"));

        // another app's scheme is not the game's
        controller.newIntent(link("otherslots://getGift?gift=x&sig=s3"));
        // The signature from the earlier getGift link is still in place, so nothing from the
        // foreign-scheme intent was stored.
        assertEquals("s2", gh.getNSDefaultString("gmLinkGiftSig"));

        // Launch extras rather than a URI: a crossPromo intent is stored as a JSON notice holding
        // four of its fields, with the sig kept apart.
        Intent promo = new Intent().putExtra("type", "crossPromo").putExtra("appID", "a1").putExtra("noticeID", "7")
                .putExtra("userID", "9").putExtra("prizeCond", "level:5").putExtra("sig", "s4");
        controller.newIntent(promo);
        JSONObject notice = new JSONObject(gh.getNSDefaultString("crossPromoPrizeNotice"));
        assertEquals("a1|7|9|level:5", notice.get("appID") + "|" + notice.get("noticeID") + "|" + notice.get("userID") + "|" + notice.get("prizeCond"));
        assertEquals("s4", gh.getNSDefaultString("crossPromoSig"));
    }

    @Test
    public void emailGiftClaimedOnceThenRefused() throws Exception {
        launch(link(emailGift("100999", "e1", "e1")));
        // The launch link is only acted on after the startup sync reaches the game scene, so the
        // test waits for that log line first.
        assertTrue(runUntil(() -> logged("startGameScene"), 8000));
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS); // the link is checked 15 s after the scene loads
        assertEquals(1, coins("500"));
        assertEquals("Email Title", alert());
        // A paid gift is removed from storage, so the stored link cannot pay twice.
        assertNull(gh.getNSDefaultString("gmLinkGift"));

        // The same gift id again gets the already-collected text instead of a second payment.
        controller.newIntent(link(emailGift("100999", "e1", "e1")));
        // The check is called directly here instead of waiting for the delay that applies after
        // launch.
        SNSServerHelper.getHelper().showEmailLinkPrize();
        assertEquals(TODAY, alert());
        // a link whose signature does not match is dropped without a word
        ShadowAlertDialog.reset();
        // Gift id e2 with a signature made for e1.
        controller.newIntent(link(emailGift("100999", "e2", "e1")));
        SNSServerHelper.getHelper().showEmailLinkPrize();
        assertNull(alert());
        assertNull(gh.getNSDefaultString("gmLinkGift"));
        // Still one grant: neither the repeat nor the mismatched link paid.
        assertEquals(1, coins("500"));
    }

    @Test
    public void publicGiftOnceAndNoGiftFromOneself() throws Exception {
        launchAndSync();
        // A correctly signed link sent by the current user is refused with its own message and
        // pays nothing.
        controller.newIntent(link(emailGift(gh.getCurrentUserID(), "e3", "e3")));
        SNSServerHelper.getHelper().showEmailLinkPrize();
        assertEquals("You can't accept gift from yourself!", alert());
        assertEquals(0, coins("500"));

        // a getGift link after the refused email gift is checked as a getGift link
        String gift = "{\"uid\":\"0\",\"udid\":\"public\",\"gift_id\":\"p1\",\"coin\":2500,\"hint\":\"Gift!\"}";
        // The signature covers the exact JSON text, which the link carries URL-encoded.
        String sig = StartupSyncTest.md5(StartupSyncTest.md5(gift) + "<GIFT_LINK_SALT>");
        // The same intent is delivered twice below, to check that it is paid only once.
        Intent getGift = link("casinoslots://getGift?gift=" + URLEncoder.encode(gift, "UTF-8") + "&sig=" + sig);
        controller.newIntent(getGift);
        SNSServerHelper.getHelper().showEmailLinkPrize();
        // The gift with uid 0 and udid public pays its 2500 coins and shows its hint as the alert.
        assertEquals(1, coins("2500"));
        assertEquals("Gift!", alert());
        controller.newIntent(getGift);
        SNSServerHelper.getHelper().showEmailLinkPrize();
        assertEquals(TODAY, alert());
        assertEquals(1, coins("2500"));

        // a gift for this device, with no uid
        String mine = "{\"uid\":\"\",\"udid\":\"" + SNSConfigManager.getConfigManager().getLocalMacAddress()
                + "\",\"gift_id\":\"d1\",\"coin\":1500,\"hint\":\"Device gift!\"}";
        // A gift with an empty uid and a udid equal to this device's local MAC address is also
        // paid.
        controller.newIntent(link("casinoslots://getGift?gift=" + URLEncoder.encode(mine, "UTF-8") + "&sig="
                + StartupSyncTest.md5(StartupSyncTest.md5(mine) + "<GIFT_LINK_SALT>")));
        SNSServerHelper.getHelper().showEmailLinkPrize();
        assertEquals(1, coins("1500"));
    }

    @Test
    public void crossPromoTaskCreatedCheckedAndPrized() throws Exception {
        launchAndSync();
        GameServer server = GameServer.start();
        String uid = gh.getCurrentUserID();
        // Registers an installed package with a MAIN/LAUNCHER activity so that the game can find a
        // launchable activity for the promoted app.
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        PackageInfo other = new PackageInfo();
        other.packageName = "com.other.slots";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        pm.installPackage(other);
        ComponentName main = new ComponentName(other.packageName, "com.other.slots.Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);

        // the player pages the notice popup to notice 103, promoting the other app, and taps OK
        tapNotice(103);
        // OK on a promotion for an installed app starts that app directly, passing the game's
        // keyword, the notice id and the user id as extras.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(main, started.getComponent());
        assertEquals("crossPromo|casinoslots|103|" + uid, started.getStringExtra("type") + "|" + started.getStringExtra("appID")
                + "|" + started.getStringExtra("noticeID") + "|" + started.getStringExtra("userID"));
        // The pending task is stored as noticeID-userID, for example 103-<uid>.
        assertEquals("103-" + uid, gh.getNSDefaultString("kCrossPromoTask"));

        // no prize before the other app reports the task
        SNSServerHelper.getHelper().checkCrossPromoTaskPrize();
        // The prize check asks the server, which has no finished task yet; run(300) gives a late
        // reply time to arrive before the test asserts that nothing was paid.
        assertTrue(runUntil(() -> server.requests("/topgame/prizeTask.php").size() > 0, 3000));
        run(300);
        assertEquals(0, coins("5000"));

        // the other app (this same program) is launched with those extras; a tampered copy is refused
        Intent tampered = new Intent().putExtras(started).putExtra("prizeCond", "level:0");
        // The extras of the started intent, with prizeCond changed to level:0, fail the signature
        // check, so no condition is stored.
        controller.newIntent(tampered);
        SNSServerHelper.getHelper().checkCrossPromoCondition();
        assertNull(gh.getNSDefaultString("kCrossPromoCond"));
        // The untouched extras pass, and their condition level:5 is stored for later checks.
        controller.newIntent(new Intent().putExtras(started));
        SNSServerHelper.getHelper().checkCrossPromoCondition();
        assertTrue(gh.getNSDefaultString("kCrossPromoCond").contains("level:5"));
        gh.addGameResource(4, 6); // level 6 passes the condition: the task is reported done
        SNSServerHelper.getHelper().checkCrossPromoCondition();
        // The report goes over the network, so the test polls for the cleared condition instead of
        // asserting it at once.
        assertTrue(runUntil(() -> gh.getNSDefaultString("kCrossPromoCond") == null, 3000));
        // Request 0 was the earlier prize check and request 1 the create call, sent by this
        // program acting as the other app.
        List<Map<String, String>> tasks = server.requests("/topgame/prizeTask.php");
        assertEquals("create|casinoslots|103|" + uid, tasks.get(1).get("action") + "|" + tasks.get(1).get("appID")
                + "|" + tasks.get(1).get("noticeID") + "|" + tasks.get(1).get("userID"));

        // Once the task exists on the server, the prize check pays 5000 coins, thanks the player
        // by the promoted app's name, and clears both the pending task and the notice's prize
        // entry.
        SNSServerHelper.getHelper().checkCrossPromoTaskPrize();
        assertTrue(runUntil(() -> coins("5000") == 1, 3000));
        assertEquals("Thanks for trying Other Slots!", alert());
        assertNull(gh.getNSDefaultString("kCrossPromoTask"));
        assertNull(gh.getNSDefaultString("prizeNotice-103"));
    }

    @Test
    public void installTaskPaysAtTheNextStartOnceTheAppIsInstalled() throws Exception {
        launchAndSync();
        tapNotice(104); // not installed: its store page opens
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        // Nothing is paid while the promoted package is not installed.
        SNSServerHelper.getHelper().checkInstallTaskPrize();
        assertEquals(0, coins("3000"));

        // Installs the promoted package with a launcher activity; the next start is expected to
        // pay the install prize without any explicit check call.
        PackageInfo poker = new PackageInfo();
        poker.packageName = "com.other.poker";
        shadowOf(activity.getPackageManager()).installPackage(poker);
        ComponentName main = new ComponentName(poker.packageName, "com.other.poker.Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(main, launcher);
        // Destroying and relaunching the activity is what stands for the next start of the game.
        controller.pause().stop().destroy();
        launch(null);
        assertEquals(1, coins("3000"));
        assertEquals("Thanks for installing Other Poker!", alert());
        assertNull(gh.getNSDefaultString("pendingInstallPrize"));

        // OK once more: the installed app opens, and the next start pays nothing more
        tapNotice(104);
        assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());
        controller.pause().stop().destroy();
        launch(null);
        // Still one grant: the pending prize entry was used up by the first payout.
        assertEquals(1, coins("3000"));
    }
}
