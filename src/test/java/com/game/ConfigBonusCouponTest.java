/*
 * Checks values that pass between the game and Android storage: config strings and ints, stored
 * defaults, extra info kept in the save file, the daily bonus and coupon filtering. The tests use
 * the object from SNSGameHelper.getHelper() across launches, so values set before a relaunch must
 * be read back from storage. The coupon tests write item_coupons_new themselves, signing it with
 * addHashToSaveData, then reload and see which coupons getValidCouponList returns. ids reduces
 * that JSON reply to a list of IDs so each case compares a single string.
 */
package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.game.apphelper.SNSGameHelper;
import com.game.utils.SNSConfigManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Config and stored values, the daily bonus and the coupons the game reads. */
public class ConfigBonusCouponTest extends GameTestCase {

    @Test
    public void configAndStoredValuesReachTheGameAndPersist() throws Exception {
        launchAndSync();
        SNSGameHelper gh = SNSGameHelper.getHelper();
        // getStatus3 reply, bundled settings, values the game sets (over the remote ones, not the plist)
        assertEquals("Spin with me!", gh.getConfigString("kFacebookFeedCaption"));
        assertEquals("casinoslots", gh.getConfigString("kGameName"));
        gh.setConfigString("kFacebookFeedCaption", "Join me!");
        assertEquals("Join me!", gh.getConfigString("kFacebookFeedCaption"));
        assertNull(gh.getConfigString("kFacebookFeedCaption", true));
        gh.setConfigInt("kLastBet", 250);
        assertEquals(250, gh.getConfigInt("kLastBet"));
        // Missing keys read as 0 for ints and, below, as null for strings, rather than throwing.
        assertEquals(0, gh.getConfigInt("kNoSuchKey"));

        gh.setNSDefaultInt("lastMachine", 12);
        gh.setNSDefaultString("playerName", "Ann");
        assertEquals(0, gh.getNSDefaultInt("noSuchDefault"));
        assertNull(gh.getNSDefaultString("noSuchDefault"));

        // extra info is kept in the save file
        newGameData();
        gh.setExtraInfoInt("spins", 3);
        gh.setExtraInfoString("lastWin", "jackpot");
        // spins is zeroed after saving, so the 3 read back after loadSaveData must come from the
        // file, not from memory.
        gh.saveGame();
        gh.setExtraInfoInt("spins", 0);
        gh.loadSaveData();
        assertEquals(3, gh.getExtraInfoInt("spins"));
        assertEquals("jackpot", gh.getExtraInfo("lastWin"));
        assertEquals(0, gh.getExtraInfoInt("noSuchInfo"));

        // the activity is created again
        controller.pause().stop().destroy();
        // launch(null) without a sync, so nothing new arrives from the server and the values
        // checked below come from storage.
        launch(null);
        assertEquals(12, gh.getNSDefaultInt("lastMachine"));
        assertEquals("Ann", gh.getNSDefaultString("playerName"));
        assertEquals("Join me!", gh.getConfigString("kFacebookFeedCaption"));
        assertEquals(250, gh.getConfigInt("kLastBet"));
    }

    @Test
    public void dailyBonusOnceADay() throws Exception {
        launchAndSync();
        newGameData();
        SNSGameHelper gh = SNSGameHelper.getHelper();
        // true means the bonus was due and its dialog shown; the OK button credits 500 of resource
        // 1.
        assertTrue(gh.checkDailyBonus());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("500 bonus coins"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(natives().contains("addGameResourceNative(1, 500)"));

        assertFalse(gh.checkDailyBonus()); // the same day
        // getTodayDate() - 1 is the day before today's value, so the stored date no longer matches
        // and the bonus is due again.
        gh.setExtraInfoInt("kSlotDailyBonusDate", gh.getTodayDate() - 1); // taken on another day
        assertTrue(gh.checkDailyBonus());
    }

    @Test
    public void validCouponsFromTheSyncedFile() throws Exception {
        launchAndSync(); // downloads item_coupons_new
        newGameData();
        SNSGameHelper gh = SNSGameHelper.getHelper();
        // coupon 2 asks a total payment of at least 50
        assertEquals("[1]", ids(gh.getValidCouponList()));
        // The key is couponVer- followed by the coupon's ID, and each value is compared with that
        // coupon's ver.
        gh.setExtraInfoString("couponVer-1", "1"); // this version used
        assertEquals("[]", ids(gh.getValidCouponList()));
        gh.setExtraInfoString("couponVer-1", "0"); // an older version used
        assertEquals("[1]", ids(gh.getValidCouponList()));
    }

    @Test
    public void couponDatesAndFileHashDecide() throws Exception {
        // No sync here, so only the coupon file written below is read.
        launch(null);
        newGameData();
        SNSConfigManager mgr = SNSConfigManager.getConfigManager();
        File file = new File(mgr.getConfigPath(), "item_coupons_new");
        String coupons = "[" + coupon("ended", "2015-01-01 00:00", "2016-01-01 00:00") + ","
                + coupon("later", "2098-01-01 00:00", "2099-01-01 00:00") + ","
                + coupon("now", "2015-01-01 00:00", "2099-01-01 00:00") + "]";
        // Signed with addHashToSaveData, the file is accepted when loadConfigFiles reads it.
        Files.write(file.toPath(), mgr.addHashToSaveData(coupons).getBytes(StandardCharsets.UTF_8));
        SNSGameHelper.getHelper().loadConfigFiles();
        // ended closed in 2016 and later opens in 2098, so only now covers the current date.
        assertEquals("[now]", ids(SNSGameHelper.getHelper().getValidCouponList()));

        // a file changed after it was signed is refused
        String signed = mgr.addHashToSaveData("[" + coupon("now2", "2015-01-01 00:00", "2099-01-01 00:00") + "]");
        // Replacing now2 with now3 after signing breaks the hash; the list from the earlier load
        // is still returned, so the result stays [now].
        Files.write(file.toPath(), signed.replace("now2", "now3").getBytes(StandardCharsets.UTF_8));
        SNSGameHelper.getHelper().loadConfigFiles();
        assertEquals("[now]", ids(SNSGameHelper.getHelper().getValidCouponList()));
    }

    private static String coupon(String id, String start, String end) {
        // Every coupon built here has a money range of 0 to 100 and version 1; only the ID and the
        // dates vary.
        return "{\"ID\":\"" + id + "\",\"minMoney\":\"0\",\"maxMoney\":\"100\",\"dateStart\":\"" + start
                + "\",\"dateEnd\":\"" + end + "\",\"ver\":\"1\"}";
    }

    private static String ids(String validList) throws Exception {
        // Throws if the reply has no couponsObj array, which fails the test.
        JSONArray arr = new JSONObject(validList).getJSONArray("couponsObj");
        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < arr.length(); i++) {
            ids.add(arr.getJSONObject(i).getString("ID"));
        }
        return ids.toString();
    }
}
