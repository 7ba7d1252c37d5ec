/*
 * Handles the Graph response to an invite or gift request for FBOperationHelper, choosing a branch
 * by the owner's m_requestType as read when the response arrives. Success reports
 * {"to":[...],"request":id} under notifyName through onGetInviteFriends, an error reports with
 * null content, and a kFacebookReqTypeNull type reports nothing.
 */
package com.game.apphelperbase;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class InviteRequestCallback implements GraphRequest.Callback {

    FBOperationHelper owner;
    String notifyName;
    InviteRequestCallback(FBOperationHelper owner, String notifyName)
    {
        this.owner = owner;
        this.notifyName = notifyName;
    }

    public void onCompleted(GraphResponse response) {
        // Both branches build the same result shape; only the type check that selects them
        // differs.
        if (response.getError() == null) {
            if(owner.m_requestType==FBOperationHelper.kFacebookReqTypeInvite){
                JSONObject nsDic = null;
                // 解析nsdic json data
                String jsonData = response.getRawResponse();
                try {
                    nsDic = new JSONObject(jsonData);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
                JSONObject resultTovg =new JSONObject();
                JSONArray array = new JSONArray();
                // A missing "to" gives an empty array and a missing "request" gives an empty
                // string through optString.
                JSONArray toArray =nsDic.optJSONArray("to");
                for(int k=0; toArray != null && k<toArray.length(); k++){
                    String to =toArray.optString(k);
                    array.put(to);
                }
                String request =nsDic.optString("request");
                try {
                    resultTovg.put("to", array);
                    resultTovg.put("request", request);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                owner.onGetInviteFriends(notifyName, resultTovg.toString());
            }
            else if(owner.m_requestType==FBOperationHelper.kFacebookReqTypeGift)
            {
                JSONObject nsDic = null;
                // 解析nsdic json data
                String jsonData = response.getRawResponse();
                try {
                    nsDic = new JSONObject(jsonData);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A body that fails to parse ends the callback with no report at all.
                    return;
                }
                JSONObject resultTovg =new JSONObject();
                JSONArray array = new JSONArray();
                JSONArray toArray =nsDic.optJSONArray("to");
                for(int k=0; toArray != null && k<toArray.length(); k++){
                    String to =toArray.optString(k);
                    array.put(to);
                }
                String request =nsDic.optString("request");
                try {
                    resultTovg.put("to", array);
                    resultTovg.put("request", request);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                owner.onGetInviteFriends(notifyName, resultTovg.toString());
            }
        } else {
            // 邀请或者赠送FB消息失败
            owner.onGetInviteFriends(notifyName,null);
        }
    }
}
