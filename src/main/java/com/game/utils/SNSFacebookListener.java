/*
 * Declares the hooks an implementer supplies for Facebook and Kakao features: showing an
 * invite-friend list, storing game data, profile, messages and Kakao friends, and receiving login
 * and feed-publish results. It has only abstract methods, so all behaviour lives in implementing
 * classes.
 */
package com.game.utils;

import java.util.ArrayList;
import java.util.HashMap;

public interface SNSFacebookListener
{
    public void showFaceBookInviteFriendsList(String title, ArrayList<HashMap<String, Object>> list,
            SNSFBFriendListListener listener, Object param);

    public void setGameDataFB(String gameData);

    /**
     * Overloaded with a four-string form below; callers choose by argument count.
     */
    public void setUserProfile(String displayName, String gender, String location);

    public void setUserProfile(String param1, String param2, String param3, String param4);

    public void addFBMessage(String param1, String param2, String param3, String param4, String param5);

    public void clearFBMessage();

    public void onFacebookEachLoginFinished(boolean success);

    public void onFacebookLoginFinished();

    public void onFacebookPublishFeedSuccess();

    public void addKakaoFriend(String param1, String param2, int param3, int param4);

    public void removeAllKakaoFriend();

    public void kakaoLogoutFinishedFile();

    public int getKakaoInviteCount();

    public int getKakaoMessageStampNative();
}
