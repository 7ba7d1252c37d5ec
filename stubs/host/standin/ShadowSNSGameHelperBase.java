/*
 * Stand-in for the game's native library behind SNSGameHelperBase (a Robolectric shadow): each
 * native the Java layer calls logs one line, tag "native", message NAME(arg, arg, ...). The save
 * text (getGameData/setGameData; RACEgetBetNative answers its "bet") and the resource counts
 * (addGameResourceNative/getGameResourceNative) are kept in static state; tests call reset() from
 * @Before. Natives not listed here answer Robolectric's defaults (null/0/false). Private natives
 * are shadowed by protected methods: Robolectric ignores private shadow methods.
 */
package standin;

import android.util.Log;

import com.game.apphelperbase.SNSGameHelperBase;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SNSGameHelperBase.class)
public class ShadowSNSGameHelperBase {

    // What getGameData answers before any save text was set: a new player's game state.
    public static final String DEFAULT_GAME_DATA = "{\"level\":1,\"bet\":100}";

    private static String gameData;
    private static final Map<Integer, Integer> resources = new HashMap<Integer, Integer>();

    public static void reset() {
        gameData = null;
        resources.clear();
    }

    static void log(String name, Object... args) {
        StringBuilder sb = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            sb.append(i > 0 ? ", " : "").append(String.valueOf(args[i]));
        }
        Log.i("native", sb.append(')').toString());
    }

    @Implementation public String getGameData() {
        log("getGameData");
        return gameData == null ? DEFAULT_GAME_DATA : gameData;
    }

    @Implementation public boolean setGameData(String dataStr) {
        log("setGameData", dataStr);
        gameData = dataStr;
        return true;
    }

    @Implementation protected int addGameResourceNative(int res, int amount) {
        log("addGameResourceNative", res, amount);
        Integer old = resources.get(res);
        int now = (old == null ? 0 : old) + amount;
        resources.put(res, now);
        return now;
    }

    @Implementation protected int getGameResourceNative(int res) {
        log("getGameResourceNative", res);
        Integer count = resources.get(res);
        return count == null ? 0 : count;
    }

    @Implementation public int getNewPlayChargeCountNative() { log("getNewPlayChargeCountNative"); return 0; }
    // The bet the player plays at: field "bet" of the game state held here (null when it has none).
    @Implementation public String RACEgetBetNative() {
        log("RACEgetBetNative");
        Object bet = null;
        try {
            bet = new JSONObject(gameData == null ? DEFAULT_GAME_DATA : gameData).opt("bet");
        } catch (JSONException e) {
            // not the game's JSON state: no bet
        }
        return bet == null ? null : String.valueOf(bet);
    }

    @Implementation public void initGameDataNative() { log("initGameDataNative"); }
    @Implementation protected void setGoldsAmount() { log("setGoldsAmount"); }
    @Implementation protected void setThreeFriendHeadImageNative(String str1, String str2, String str3, int reward) { log("setThreeFriendHeadImageNative", str1, str2, str3, reward); }
    @Implementation public void setRankListNative(String name, int rewardTotal) { log("setRankListNative", name, rewardTotal); }
    @Implementation public void setRecentListNative(String name, int reward, int rewardAt) { log("setRecentListNative", name, reward, rewardAt); }
    @Implementation public void setBuyCardListNative(int id, String content, int status) { log("setBuyCardListNative", id, content, status); }
    @Implementation public void fileLoadingPercentNative(String fileName, int percent) { log("fileLoadingPercentNative", fileName, percent); }
    @Implementation public void onFacebookIconDownloadFinishedNative(String str) { log("onFacebookIconDownloadFinishedNative", str); }
    @Implementation public void setServerMission(String str) { log("setServerMission", str); }
    @Implementation public void setStartRewardNative(int rnd, String seed) { log("setStartRewardNative", rnd, seed); }
    @Implementation public void setRewardEnable2Native(int rnd) { log("setRewardEnable2Native", rnd); }
    @Implementation public void setChrCollectionNumNative(double v) { log("setChrCollectionNumNative", v); }
    @Implementation public void alertCallBackNative(int code, String msg) { log("alertCallBackNative", code, msg); }
    @Implementation public void RACEsetJoinStartNative(int status, int remainTime, int memberCount, double pool, int startStage1, int startStage2) { log("RACEsetJoinStartNative", status, remainTime, memberCount, pool, startStage1, startStage2); }
    @Implementation public void RACEsetJoinStartNative2(int status, int remainTime, int memberCount, double pool) { log("RACEsetJoinStartNative2", status, remainTime, memberCount, pool); }
    @Implementation public void RACEsetInRaceGameStateNative(int state) { log("RACEsetInRaceGameStateNative", state); }
    @Implementation public void RACEgenPrizeInfoNative(int rank, double prize) { log("RACEgenPrizeInfoNative", rank, prize); }
    @Implementation public void RACEreArrPrizeInfoNative() { log("RACEreArrPrizeInfoNative"); }
    @Implementation public void RACEclearPrizeInfosNative() { log("RACEclearPrizeInfosNative"); }
    @Implementation public void RACEgenPlayerTop3InfosNative(double score, int rank, String fbid, String iconPath, String fbName, int userID) { log("RACEgenPlayerTop3InfosNative", score, rank, fbid, iconPath, fbName, userID); }
    @Implementation public void RACEclearPlayerTop3InfosNative() { log("RACEclearPlayerTop3InfosNative"); }
    @Implementation public void RACEsetJoinStateByTypeNative(int type, String flag) { log("RACEsetJoinStateByTypeNative", type, flag); }
    @Implementation public void RACEclearOtherPlayersNative() { log("RACEclearOtherPlayersNative"); }
    @Implementation public void RACEgenOtherPlayerNative(double prize, int rank, String fbid, String iconPath, String facebookName, int uid) { log("RACEgenOtherPlayerNative", prize, rank, fbid, iconPath, facebookName, uid); }
    @Implementation public void RACEsetSelfIndexNative(int index, int power) { log("RACEsetSelfIndexNative", index, power); }
    @Implementation public void RACEsetRoomInfoBigNumberNative(double reward) { log("RACEsetRoomInfoBigNumberNative", reward); }
    @Implementation public void VIPsetVipFromSeverGetInfoNative(String name, int gender, String goalText, String price) { log("VIPsetVipFromSeverGetInfoNative", name, gender, goalText, price); }
    @Implementation public void RACEgenPlayerNameNative(String fid, String name) { log("RACEgenPlayerNameNative", fid, name); }
    @Implementation public void NBreceiveNative(int talktype) { log("NBreceiveNative", talktype); }
    @Implementation public void NBsetRewardEnable2Native(int rnd) { log("NBsetRewardEnable2Native", rnd); }
    @Implementation public void initChristmasDayMachineNative(int counterStartTime, double coinPerCounter, double coinNumber, double curCounter) { log("initChristmasDayMachineNative", counterStartTime, coinPerCounter, coinNumber, curCounter); }
    @Implementation public void setUserProfileNative(String name, String gender, String location) { log("setUserProfileNative", name, gender, location); }
    @Implementation public void setFacebookUserInfoNative(String info) { log("setFacebookUserInfoNative", info); }
    @Implementation public void onResumeFromBackgroundNative() { log("onResumeFromBackgroundNative"); }
    @Implementation public void onCallLuaEventNative(String eventName) { log("onCallLuaEventNative", eventName); }
    @Implementation protected void onDestroyNative() { log("onDestroyNative"); }
    @Implementation protected void postNotificationTo2dxNative(String notifyName) { log("postNotificationTo2dxNative", notifyName); }
    @Implementation public void callLuaPurchaseCallbackNative(String param1, String platformType, String desc) { log("callLuaPurchaseCallbackNative", param1, platformType, desc); }
    @Implementation public void selectCountryNative(String countryName, String countryCode, String telCode) { log("selectCountryNative", countryName, countryCode, telCode); }
    @Implementation public void selectGenderNative(String gender) { log("selectGenderNative", gender); }
    @Implementation public void applovingPauseGame() { log("applovingPauseGame"); }
    @Implementation public void applovingResumeGame() { log("applovingResumeGame"); }
    @Implementation public void onGetInviteFriends(String notifyName, String receivedData) { log("onGetInviteFriends", notifyName, receivedData); }
    @Implementation public void sendFBDataNative(String snsUid, String snsName, String snsProfile, int simIcon) { log("sendFBDataNative", snsUid, snsName, snsProfile, simIcon); }
    @Implementation public void onVedioAdRewardNative() { log("onVedioAdRewardNative"); }
}
