/*
 * Wraps Facebook Graph calls for the game: friend lists (all, gift-eligible, invitable across
 * pages), received gift requests and their deletion, game requests, feed posts and remote coin
 * lookups. Each async result is packed as JSON, usually {"friendsList":[...]}, and handed to
 * onGetInviteFriends, which posts it to the game's GL thread tagged with the caller's notifyName.
 * Per-friend, per-day send limits live in SNSConfigManager defaults, stamped with today's date
 * under keys built from uid and request type. setContext creates the callback manager and share
 * dialog, so it must run before sendFacebookFeed's dialog path or onActivityResult. Paged
 * invitable loading shares static friendDic/friendsAry and an instance counter, which
 * getInviteFriends resets.
 */
package com.game.apphelperbase;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.game.apphelper.SNSGameHelper;
import com.game.utils.SNSConfigManager;
import com.game.utils.SNSDialogListener;
import com.game.utils.SNSFBFriendListListener;
import com.game.utils.SNSFBFuncCallback;
import com.game.utils.SNSFacebookHelper;
import com.game.utils.SNSHttpHelper;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used through the single instance from getHelper; paged HTTP fetches pass their own anonymous
 * AsyncHttpResponseHandler instead of this object.
 */
public class FBOperationHelper extends AsyncHttpResponseHandler {

	/* 操作类型 */
	public static final int ACTION_PUBLISH_FEED        = 1;
	public static final int ACTION_SEND_INVITE         = 2;
	public static final int ACTION_INVITE_OR_FEED      = 3;
	public static final int ACTION_GET_INVITE_REQUEST  = 4;

	private static Handler actionHandler;

	SNSFacebookHelper m_facebookHelper;
	
	
	int noplaygameNum          = 0; // 未登陆游戏天数
	/**
	 * Set to the number of gift requests found by the last getReceiveGiftFriends load, and read
	 * back through getGiftNum.
	 */
	int giftMsgNum             = 0; // fb消息
	int invitedNum             = 0; // 记录已经邀请的好友数目
	

	/* 填写Facebook好友邀请类型 */
	public static final int kFacebookReqTypeNull   = 0;     
	public static final int kFacebookReqTypeInvite = 1;
	public static final int kFacebookReqTypeGift   = 2;
	
	/**
	 * InviteRequestCallback reads this when a response arrives to choose its invite or gift
	 * branch; initHelper resets it to kFacebookReqTypeNull.
	 */
	int m_requestType;             /* 当前邀请的类型 */
	ArrayList<HashMap<String, Object>> m_arrCanInviteFriends;  /* 可邀请的好友列表 */
	ArrayList<String>             m_arrInvitedFriends;     /* 已邀请的好友列表 */
	int                           m_iInvitedCount;         /* 每日已邀请 */
	
	/**
	 * Entries are maps whose "UID" value showCanSendGiftFriends matches against
	 * m_arrSendedGiftFriends.
	 */
	ArrayList<HashMap<String, Object>> m_arrCanSendGiftFriends;  /* 可邀请赠送游戏币的好友列表 */
	/**
	 * Rebuilt by loadOperatedFriends from a comma-joined defaults string, but only when the stored
	 * date is today; written back by saveOperatedFriends.
	 */
	ArrayList<String>             m_arrSendedGiftFriends;  /* 已赠送游戏币的好友列表 */
	int                           m_iSendedGiftCount;      /* 每日已赠送 */
	
	Dialog dialog=null;
	
	//Facebook feeds
	CallbackManager callbackManager; 
	/**
	 * Created in setContext; sendFacebookFeed shows it when publish permission is missing.
	 */
	ShareDialog shareDialog;
	
	/**
	 * Replaced by each completed getFriends response with its {uid,name} list; friendArrayReady
	 * turns true at the same moment.
	 */
	private JSONArray friendsArray = new JSONArray(); //fb好友的id数组
	private boolean friendArrayReady = false;
	
	private JSONArray inviteFriendsArray = new JSONArray(); //fb好友的id数组
	private boolean inviteFriendArrayReady = false;

	// 构造单一实例
	private static FBOperationHelper _helper = null;
	/**
	 * Creates the instance and runs initHelper on the first call only, then returns that same
	 * object on every later call.
	 */
	public static FBOperationHelper getHelper(){
		if (_helper == null)
		{
			_helper = new FBOperationHelper();
			_helper.initHelper();
		}				
		return _helper;
	}

	/**
	 * Binds the shared SNSFacebookHelper and resets the request type, the four friend lists (to
	 * null) and both daily counters.
	 */
	public void initHelper()
	{
		m_facebookHelper = SNSFacebookHelper.getHelper();
		m_requestType = kFacebookReqTypeNull;

		m_arrCanInviteFriends = null;
		m_arrInvitedFriends = null;
		m_iInvitedCount = 0;
		
		m_arrCanSendGiftFriends = null;
		m_arrSendedGiftFriends = null;
		m_iSendedGiftCount = 0;
	}
	
	Activity currentActivity;
	
	/**
	 * Each call makes a fresh CallbackManager and ShareDialog for the given activity; the
	 * registered share callbacks ignore success, error and cancel alike.
	 */
	public void setContext(Activity activity ) {
		this.currentActivity=activity;
		callbackManager =  CallbackManager.Factory.create();
		shareDialog = new ShareDialog(currentActivity);
		shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
			
			@Override
			public void onSuccess(Sharer.Result result) {}
			
			@Override
			public void onError(FacebookException error) {}
			
			@Override
			public void onCancel() {}
		});
	}
	
	
	public  void getAllFriends(String notifyName){
		getFriends(notifyName);
	}
	
	

	/**
	 * Fetches only the first page of /me/friends (limit 50) and reports
	 * {"friendsList":[{uid,name}...]}; when logged out it returns at once with no report.
	 */
	public void getFriends(final String notifyName){
		
		// 判断，只有登录FB以后，才能获取好友的UID
		if(m_facebookHelper.isLoggedIn()==false){
			return;
		}
		/* GET /me/friends */
		Bundle parameters = new Bundle();
		parameters.putString("limit", "50"); // only load the first 50 friends
		GraphRequest request = new GraphRequest(
			AccessToken.getCurrentAccessToken(),
			"/me/friends",
			parameters,
			HttpMethod.GET,
			new GraphRequest.Callback() {
				public void onCompleted(GraphResponse response) {
					/* handle the result */
					JSONObject gameFriendsDic = new JSONObject();
					JSONArray friendsAry = new JSONArray();
					try {
						// The array is put into the wrapper before it is filled; org.json keeps
						// the same array object, so entries added later still appear in content.
						gameFriendsDic.put("friendsList", friendsAry);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// On a Graph error the empty list still replaces friendsArray and is still
					// reported to the game.
					if (response.getError() != null) {
						SNSDialogListener errorDialogton = 	new SNSDialogListener(){
							public void onButtonClick(int type){
							}			
						};					
					}else{
						// 解析nsdic json data
						String jsonData = response.getRawResponse();
						JSONObject nsDic = null;
						try {
							nsDic = new JSONObject(jsonData);
							} catch (JSONException e) {
							e.printStackTrace();
							// A body that is not JSON ends the callback with no report and leaves
							// friendsArray unchanged.
							return;
						}
	
						// 构造好友字典的feed数组对象
						JSONArray nsAry = nsDic.optJSONArray("data");
						for(int i=0; i<nsAry.length(); i++)
						{
							JSONObject friendInfo = nsAry.optJSONObject(i);
							
							String fbGamePlayerUid = friendInfo.optString("id");
							String userName = friendInfo.optString("name");
							JSONObject resultTovg=new JSONObject();
							try {
								resultTovg.put("uid",fbGamePlayerUid);
								resultTovg.put("name",userName);
							} catch (JSONException e) {
								e.printStackTrace();
							}	
							friendsAry.put(resultTovg);
						}
					}
					friendsArray = friendsAry;
					friendArrayReady = true;
					final String content = gameFriendsDic.toString();
					// With a null notifyName the call only refreshes friendsArray.
					if (notifyName != null) {
						onGetInviteFriends(notifyName, content);
					}
			}
		});
		request.executeAsync();
	}


	
	/**
	 * Hands the result to the game on its GL thread as {"type","notifyName","content"}. Both tags
	 * carry notifyName. "content" is left out when content is null, which callers use to signal
	 * failure.
	 */
	public void onGetInviteFriends(final String notifyName, final String content) {
		SNSConfigManager.getConfigManager().getGameDataListener().runOnGLThread(new Runnable()
		{    
			@Override   
			public void run() {

					JSONObject filterMsgs = new JSONObject();
					try {
						filterMsgs.put("type", notifyName);
						filterMsgs.put("notifyName", notifyName);
						if(content!=null){
							filterMsgs.put("content", content);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// The game gets notifyName plus the whole wrapper as one string, so content is
					// JSON-encoded again inside it: {"friendsList":[]} arrives as
					// "content":"{\"friendsList\":[]}".
					SNSGameHelper.getHelper().onGetInviteFriends(notifyName, filterMsgs.toString());						
			}	
	    });
	}
	
	
	
	/**
	 * Like getFriends, but keeps only friends not yet gifted today per isFrdMsgEnable, hides the
	 * loading dialog, and leaves friendsArray alone; a Graph error still reports an empty list.
	 */
	public void getCanSendGiftFriends( final String notifyName)
	{
		// 判断，只有登录FB以后，才能获取好友的UID
		if(m_facebookHelper.isLoggedIn()==false){
			return;
		}

		/* GET /me/friends */
		Bundle parameters = new Bundle();
		parameters.putString("limit", "50"); // only load the first 50 friends
		GraphRequest request = new GraphRequest(
		AccessToken.getCurrentAccessToken(),
		"/me/friends",
		parameters,
		HttpMethod.GET,
		new GraphRequest.Callback() {
			public void onCompleted(GraphResponse response) {
				// Done before any branch, so every path, including the early parse-failure return,
				// closes the loading dialog.
				SNSGameHelper.getHelper().hideLoadingDialog();
				JSONObject gameFriendsDic = new JSONObject();
				JSONArray friendsAry = new JSONArray();
				if (response.getError() != null) {
					final SNSDialogListener errorDialogton = 	new SNSDialogListener(){
						public void onButtonClick(int type){
						}			
					};					
				}else{
					// 解析nsdic json data
					String jsonData = response.getRawResponse();
					JSONObject nsDic = null;
					try {
						nsDic = new JSONObject(jsonData);
					} catch (JSONException e) {
						e.printStackTrace();
						return;
					}
					// 构造好友字典的feed数组对象
					JSONArray nsAry = nsDic.optJSONArray("data");
					for(int i=0; i<nsAry.length(); i++){
						JSONObject friendInfo = nsAry.optJSONObject(i);
						
						String fbGamePlayerUid = friendInfo.optString("id");
						String userName = friendInfo.optString("name");
						// Example: a friend gifted today has fboption_<uid>_type_2 equal to
						// today's date and is left out of the list.
						if(isFrdMsgEnable(fbGamePlayerUid,kFacebookReqTypeGift)){
							JSONObject resultTovg = new JSONObject();
							try {
								resultTovg.put("uid",fbGamePlayerUid);
								resultTovg.put("name",userName);
							} catch (JSONException e) {
								e.printStackTrace();
							}	
							friendsAry.put(resultTovg);
						}
					}
				}
				try {
					gameFriendsDic.put("friendsList", friendsAry);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				final String content = gameFriendsDic.toString();
				onGetInviteFriends(notifyName, content);
			}
		});
		request.executeAsync();
	}
	
	
	/**
	 * Upper bound on invitable friends gathered across all pages of one load.
	 */
	final int kInvitableFriendsDataSize = 49;
	
	/**
	 * Running total of entries received across pages, including those cut by the cap;
	 * getInviteFriends resets it to 0.
	 */
	int invitableFriendsCount=0;
	/**
	 * Shared by every page of one invitable-friends load; getInviteFriends replaces both, and the
	 * Graph callback links friendsAry into friendDic under "friendsList".
	 */
	static JSONObject friendDic = new JSONObject();
	static JSONArray friendsAry = new JSONArray();
	/**
	 * Parses one page, appends entries up to the cap, then either reports friendDic and hides the
	 * loading dialog or follows paging.next to the next page.
	 */
	private void requestFBInvitableFriendsConstructData( final String notifyName, String raw)
	{
		/* handle the result */
		// 构造nsdic字典对象
		
		JSONObject nsDic = null;
		try {
			nsDic = new JSONObject(raw);
		} catch (JSONException e1) {
			e1.printStackTrace();
			return;
		}
		
		// 构造好友字典的feed数组对象
		JSONArray nsAry = nsDic.optJSONArray("data"); 
		invitableFriendsCount += nsAry.length();
		
		int index = nsAry.length();
		// Trims the page so the total stops at the cap. Example: pages of 25 then 30 give totals
		// 25 then 55; on the second page index = 30 - (55 - 49) = 24, so 25 + 24 = 49 entries.
		if(  invitableFriendsCount >= kInvitableFriendsDataSize){
			 index =  nsAry.length()- (invitableFriendsCount-kInvitableFriendsDataSize);
		}
		for(int i=0; i<index; i++)
				{
					JSONObject friendInfo = nsAry.optJSONObject(i);
					JSONObject fio = new JSONObject();
					String fbGamePlayerUid = friendInfo.optString("id");
					String userName = friendInfo.optString("name");
					JSONObject userPicDic = friendInfo.optJSONObject("picture").optJSONObject("data");
					String picUrl = userPicDic.optString("url");
					
					try {
						fio.put("uid", fbGamePlayerUid);
						fio.put("name", userName);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					friendsAry.put(fio);
				}
				
		// Reaching the cap finishes the load even when more pages exist.
		if( invitableFriendsCount >= kInvitableFriendsDataSize){
						
			final String content = friendDic.toString();
			if (notifyName != null) {
				SNSGameHelper.getHelper().hideLoadingDialog();
				onGetInviteFriends(notifyName,content);
			}		
		}else{

			boolean bFlag = nsDic.has("paging");
			if(bFlag == true)
			{
				JSONObject pagingDic = nsDic.optJSONObject("paging");
				bFlag = pagingDic.has("next");
				if(bFlag == true)
				{
					// The next page is fetched by its absolute URL over plain HTTP, and its body
					// comes back into this method.
					requestFBInvitableFriendsInfo(notifyName,pagingDic.optString("next"));
				}
				else
				{
					// this is the last page
					final String content = friendDic.toString();
					if (notifyName != null) {
						SNSGameHelper.getHelper().hideLoadingDialog();
						onGetInviteFriends(notifyName,content);
					}
				}
			}
			else
			{
				// this is the last page
				final String content = friendDic.toString();
				if (notifyName != null) {
					SNSGameHelper.getHelper().hideLoadingDialog();
					onGetInviteFriends(notifyName,content);
				}
			}
		}
	}


	/**
	 * A null url starts a load with a Graph request for /me/invitable_friends; any other url is a
	 * paging link fetched with SNSHttpHelper. Both pass successful bodies to
	 * requestFBInvitableFriendsConstructData.
	 */
	private void requestFBInvitableFriendsInfo(final String notifyName, String url)
	{
		if(url == null)
		{
			/* GET /me/invitable_friends */
			new GraphRequest(
					AccessToken.getCurrentAccessToken(),
					"/me/invitable_friends",
					null,
					HttpMethod.GET,
					new GraphRequest.Callback() {
						public void onCompleted(GraphResponse response) {
							try {
								// Runs on every Graph response so the wrapper always holds the
								// shared list, whichever branch follows.
								friendDic.put("friendsList", friendsAry);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							if (response.getError() != null) {
								SNSDialogListener errorDialogton = 	new SNSDialogListener(){
									public void onButtonClick(int type){
									}			
								};					
								
								SNSGameHelper.getHelper().hideLoadingDialog();
								final String content =friendDic.toString();
								// On error only a non-empty partial list is reported; an empty one
								// sends nothing to the game.
								if (notifyName != null && friendsAry.length()!=0) {
									onGetInviteFriends(notifyName,content);
								}
							}else{
								requestFBInvitableFriendsConstructData(notifyName,response.getRawResponse());
							}
						}
					}
				).executeAsync();
	
		}
		else
		{
			// 请求HTTP GET方法，获取翻页数据
			SNSHttpHelper.get(url, null, new AsyncHttpResponseHandler() {
				
			    @Override 
			    public void onSuccess(String response) {
			    	// 获取数据
					SNSConfigManager.getConfigManager().logErrorInfo("stat report success, response:" + response);
					requestFBInvitableFriendsConstructData(notifyName, response);
			    }
			    
			    @Override
			    public void onFailure(Throwable error, String content) {
					SNSConfigManager.getConfigManager().logErrorInfo("stat report failed, response:" + content);
					// A failed page reports what earlier pages collected, if there is anything.
					if (notifyName != null && friendsAry.length()!=0) {
						onGetInviteFriends(notifyName,friendDic.toString());
					}
			    }
			    
				@Override
				public void onReceiveHeaders(Header[] headers) {
				} 
			});
		}
	}

	/**
	 * 获取可邀请的FB好友
	 */
	public void getInviteFriends( String notifyName)
	{
		// When logged out it starts login and returns; no list is loaded in that call.
		if(m_facebookHelper.isLoggedIn()==false)
		{
			m_facebookHelper.login();	
			return;
		}
		
		// Resetting the shared page state first keeps a new load from appending to the previous
		// load's list or cap count.
		friendDic = new JSONObject();
		friendsAry = new JSONArray();
		invitableFriendsCount = 0;
		requestFBInvitableFriendsInfo(notifyName,null);
	}



	/**
	 * Reads /me/apprequests and keeps requests whose data is exactly "gift" and that carry a
	 * "from" object, reporting {uid,name,msgid,message} for each.
	 */
	public void getReceiveGiftFriends( final String notifyName){
		if(m_facebookHelper.isLoggedIn()==false){
			return;
		}

		 /* make the API call */
		Bundle parameters = new Bundle();
		parameters.putString("fields", "id,from,to,message,data");
		GraphRequest request = new GraphRequest(
		AccessToken.getCurrentAccessToken(),
		 "/me/apprequests",
		parameters,
		HttpMethod.GET,
			new GraphRequest.Callback() {
				public void onCompleted(GraphResponse response) {
					 /* handle the result */
						if (response.getError() != null) {
						
							// Graph errors, and bodies that fail to parse below, return silently
							// and leave giftMsgNum as it was.
							return;
							
						}
						if(response == null){
							return;
						}
						// 解析nsdic json data
						String jsonData = response.getRawResponse();
						JSONObject nsDic = null;
						try {
							nsDic = new JSONObject(jsonData);
						} catch (JSONException e) {
							e.printStackTrace();
							return;
						}
						
						JSONArray array = nsDic.optJSONArray("data");
						JSONObject gameFriendsDic = new JSONObject();
						JSONArray friendsAry = new JSONArray();
						
						if(array != null){
							for(int i= 0; i< array.length(); i++){
								JSONObject reqD = array.optJSONObject(i);
								
								String req_id = reqD.optString("id");
								String data = reqD.optString("data");
								String message = reqD.optString("message");
								boolean fromFlag = reqD.has("from");
								// "gift" is the data value sendFaceBookGift writes for
								// fbGiftFriends requests.
								if(data.equals("gift") && fromFlag){
									//至少有gift这个请求，表示这个请求是发送游戏币请求
									JSONObject sender =  reqD.optJSONObject("from");
									String fromFbid = sender.optString("id");
									String fromName = sender.optString("name");
									JSONObject giftSend = new JSONObject();	
									try {
										giftSend.put("uid",fromFbid);
										giftSend.put("name",fromName);
										giftSend.put("msgid",req_id);
										giftSend.put("message",message);
									} catch (JSONException e) {
										e.printStackTrace();
									}
									// Starts loading each gift sender's icon as the list is built.
									m_facebookHelper.loadFacebookIcon(fromFbid);
									friendsAry.put(giftSend);
								}
							}
						}
						try {
							gameFriendsDic.put("friendsList", friendsAry);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// The count is stored even when notifyName is null and nothing is
						// reported.
						giftMsgNum = friendsAry.length();
						final String content = gameFriendsDic.toString();
						if (notifyName == null) { return; }
						onGetInviteFriends(notifyName, content);
					}
				}
			);
		request.executeAsync();
	}




	/**
	 * 领取好友赠送游戏币
	 */
	public void takeGiftFriends( final String notifyName,final String msgid){
		
		// Deletes the app request whose id is msgid; success reports msgid itself as content,
		// failure reports with no content, both under notifyName, after hiding the loading dialog.
		GraphRequest request = new GraphRequest(
		AccessToken.getCurrentAccessToken(),
		"/" + msgid,
			null,
			HttpMethod.DELETE,
			new GraphRequest.Callback() {
				public void onCompleted(GraphResponse response) {
					/* handle the response */
					SNSGameHelper.getHelper().hideLoadingDialog();
					if (response.getError() != null) {
						onGetInviteFriends(notifyName, null);
						SNSConfigManager.getConfigManager().logErrorInfo(String.format("FacebookError notificationClear : %s",response.getError().toString()));
						return;
					}else{
						SNSConfigManager.getConfigManager().logErrorInfo("Request deleted");
						onGetInviteFriends(notifyName, msgid);
					}
				}
			});
			request.executeAsync();
	}


	/**
	 * Needs m_arrCanSendGiftFriends loaded. If the daily sent count covers the whole list it
	 * stamps kAllFBFriendInvitedDate with today and shows nothing; otherwise it passes unsent
	 * friends to the listener's list UI.
	 */
	private void showCanSendGiftFriends(){
		SNSConfigManager configManager = SNSConfigManager.getConfigManager();
		
		// 添加数据-检测是否全部赠送
		if(m_iSendedGiftCount >= m_arrCanSendGiftFriends.size())
		{
			configManager.setNSDefaultInt("kAllFBFriendInvitedDate",configManager.getTodayDate());
			
			SNSDialogListener alertBtn = new SNSDialogListener(){
				public void onButtonClick(int type){
				}
				
			};
			return ;
		}
		
		ArrayList<HashMap<String, Object>> sendGiftteFriendsAry = new ArrayList<HashMap<String,Object>>();
		for(int i=0; i<m_arrCanSendGiftFriends.size(); i++)
		{
			boolean bOperated = isFriendOperated(m_arrCanSendGiftFriends.get(i).get("UID").toString(), m_arrSendedGiftFriends);
			if(false == bOperated)
			{
				sendGiftteFriendsAry.add(m_arrCanSendGiftFriends.get(i));
				// Caps the shown list at kFacebookInvitedEveryTime (30); with 45 unsent friends
				// only the first 30 in list order are shown.
				if(kFacebookInvitedEveryTime <= sendGiftteFriendsAry.size())
				{
					break;
				}
			}
		}
		
		// 显示好友列表
		SNSFBFriendListListener confirmCallBack = null;
		SNSConfigManager.getConfigManager().getSNSFacebookListener().showFaceBookInviteFriendsList(null, sendGiftteFriendsAry, 
				new SNSFBFriendListListener(){
					public void onSendButtonClicked(String[] uids, Object userData){
					}
					
				}, confirmCallBack);
	}
	private final int kFacebookInvitedEveryTime = 30;  
	// 显示获取的好友赠送礼物的信息
	private void showSendedGiftFriendsPrize(int friendCount)
	{
	}
	
	
	//给好友发送请求消息
	//type 发送给Fb好友的类型，fbGiftFriends为赠送游戏币请求
	public void sendFaceBookGift(final String type, final JSONArray friendsArray){
		// Builds one game request to every uid in friendsArray; for "fbGiftFriends" it uses data
		// "gift", which getReceiveGiftFriends filters on.
		String data = "data";
		String message = "msg";
		// The request goes to the chosen friends, as comma-separated uids.
		String to = "";
		for(int i = 0; friendsArray != null && i < friendsArray.length(); i++){
			// Example: uids a and b give "a,b"; a null or empty array leaves to as an empty
			// string.
			to += (i == 0 ? "" : ",") + friendsArray.optJSONObject(i).optString("uid");
		}
		if(type.equals("fbGiftFriends")){
			data = "gift";
			message = "sent you 50,000 coins.";
			for(int i = 0; friendsArray != null && i < friendsArray.length(); i++){
				// Each recipient's gift date is stamped as the dialog opens, before the player
				// sends or cancels, so isFrdMsgEnable hides them for the rest of the day either
				// way.
				setSendMsgInterval(friendsArray.optJSONObject(i).optString("uid"), kFacebookReqTypeGift);
			}
		} else {
			data = "data";
			message = "msg";
		}

		GameRequestContent.Builder builder = new GameRequestContent.Builder();
		builder.setData(data);
		builder.setMessage(message);
		builder.setTo(to);

		// Shown on the activity held by SNSFacebookHelper, not on currentActivity.
		GameRequestDialog.show(m_facebookHelper.getCurrentActivity(), builder.build());
	}
	
	// 判断好友邀请，当天是否发送
	private boolean isFrdMsgEnable(String fUid,int infoType)
	{
		// Example: uid 123 with type 2 reads key fboption_123_type_2; sending is enabled unless
		// the stored value equals today's date, so a stamp from an earlier day allows it again.
		SNSConfigManager configManager = SNSConfigManager.getConfigManager();
		int today=configManager.getTodayDate();
		//试着获取value for key
		String keyString = "fboption_" + fUid + "_type_" + infoType;
		int value = configManager.getNSDefaultInt(keyString);
		if (today!=value) {
			return true;
		}
		return false;
	}
	
	private void setSendMsgInterval(String fUid,int infoType)
	{
		// Writes today under the same key isFrdMsgEnable reads, disabling that friend and type
		// pair until the date changes.
		SNSConfigManager configManager = SNSConfigManager.getConfigManager();
		int today=configManager.getTodayDate();
		
		//试着获取value for key
		String keyString = "fboption_" + fUid + "_type_" + infoType;
		configManager.setNSDefaultInt(keyString,today);
	}
	
	
	private void setSendedGiftBonusDate()
	{
		// Stores today both in local defaults and in the game's extra info; ifGotSendedGiftBonus
		// reads only the extra-info copy.
		SNSConfigManager configManager = SNSConfigManager.getConfigManager();
		int today=configManager.getTodayDate();
		configManager.setNSDefaultInt("kFBSendedGift_BounsDate",today);
		configManager.getGameDataListener().setExtraInfo("kFBSendedGift_BounsDate",today);
	}
	
	private boolean ifGotSendedGiftBonus()
	{
		SNSConfigManager configManager = SNSConfigManager.getConfigManager();
		int today=configManager.getTodayDate();
		
		int value = configManager.getGameDataListener().getExtraInfoInt("kFBSendedGift_BounsDate");
		return (today==value)?true:false;
	}
	
	// 加载已经邀请，或处理过的好友
	private void loadOperatedFriends(int operatedType){
		// Each call allocates a fresh list and fills it only if the stored date is today, so a
		// list saved on an earlier day loads as empty.
		if(operatedType==kFacebookReqTypeInvite){
			SNSConfigManager configManager = SNSConfigManager.getConfigManager();
			m_arrInvitedFriends = new ArrayList<String>( );
			// 获取当天日期
			int today = configManager.getTodayDate(); 
			int invitedDate = configManager.getNSDefaultInt("kKNFBInviteDate");
			if(today==invitedDate){
				String sValue=configManager.getNSDefaultValue("kKNFBInvitedFriends");
				// An empty stored string splits into one empty entry, not zero entries.
				String[] fUids = sValue.split(",");
				if(fUids!=null){
					for(int i=0;i<fUids.length;i++){
						m_arrInvitedFriends.add(fUids[i]);
					}
				}
			}
		}
		else if(operatedType == kFacebookReqTypeGift)
		{
			SNSConfigManager configManager = SNSConfigManager.getConfigManager();
			m_arrSendedGiftFriends = new ArrayList<String>( );
			// 获取当天日期
			int today = configManager.getTodayDate(); 
			int sendGiftDate = configManager.getNSDefaultInt("kKNFBSendedGiftDate");
			if(today==sendGiftDate)
			{
				String sValue=configManager.getNSDefaultValue("kKNFBSendedGiftFriends");
				String[] fUids = sValue.split(",");
				if(fUids!=null){
					for(int i=0;i<fUids.length;i++){
						m_arrSendedGiftFriends.add(fUids[i]);
					}
				}
			}
		}
	}
	
	
	// 保存已经邀请，或处理过的好友
	private void saveOperatedFriends(int operatedType)
	{
		// Joins the list with commas in the form loadOperatedFriends splits, and stamps today,
		// which limits the saved list to today. The matching list must already exist, as
		// loadOperatedFriends creates it.
		SNSConfigManager configManager = SNSConfigManager.getConfigManager();
		// 获取当天日期
		int today = configManager.getTodayDate(); 
		if(operatedType==kFacebookReqTypeInvite)
		{
			StringBuffer fUids = new StringBuffer();
			for(int i=0;i<m_arrInvitedFriends.size();i++)
			{
				fUids.append(m_arrInvitedFriends.get(i));
				if(i < m_arrInvitedFriends.size()-1)
				{
					fUids.append(",");
				}
			}
			configManager.setNSDefaultValue("kKNFBInvitedFriends",fUids.toString());
			configManager.setNSDefaultInt("kKNFBInviteDate",today);	
		}
		else if(operatedType == kFacebookReqTypeGift)
		{
			StringBuffer fUids = new StringBuffer();
			for(int i=0;i<m_arrSendedGiftFriends.size();i++)
			{
				fUids.append(m_arrSendedGiftFriends.get(i));
				if(i < m_arrSendedGiftFriends.size()-1)
				{
					fUids.append(",");
				}
			}
			configManager.setNSDefaultValue("kKNFBSendedGiftFriends",fUids.toString());
			configManager.setNSDefaultInt("kKNFBSendedGiftDate",today);
		}
	}
	
	
	//是否已经邀请或者已经发送过游戏币到该Fb好友用户
	private boolean isFriendOperated(String fbid,ArrayList<String> operatedFriends)
	{
		// Exact string match; a null or empty list counts as not operated.
		boolean bFlag = false;
		if(operatedFriends!=null && operatedFriends.size()!=0){
			for(String operatedFriend:operatedFriends){
				if (operatedFriend.equals(fbid)){
					return true;
				}
			}
		}
		return bFlag;
	}

	// 获取未登陆游戏天数
	public int getNoPlayGamedNum(){
		return noplaygameNum;
	}

	// 获取未读消息数
	public int getGiftNum(){
		return giftMsgNum;
	}
	
	//保存邀请好友消息的个数
	public void setInvitedNum(int num){
		// Keeps one JSON object mapping date strings to counts under a single defaults key.
		// Example: with today's date d and num 5, key "d" becomes 5 and other days' entries stay.
		SNSConfigManager configManager = SNSConfigManager.getConfigManager();
		int today = configManager.getTodayDate(); 

		String kFbOption_invitedFriendsNum_key="fb_option_invitedFiriendsNum";
		String interval = configManager.getNSDefaultValue(kFbOption_invitedFriendsNum_key);
		JSONObject intervalDic = null;
		if(interval!=null&&interval.length()!=0){
			try {
				intervalDic = new JSONObject(interval);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			intervalDic = new JSONObject();
		}
		String key = "" + today;
		try {
			intervalDic.put(key,num);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		configManager.setNSDefaultValue(kFbOption_invitedFriendsNum_key, intervalDic.toString());
	}
	
	//获取邀请好友消息的个数
	public int getInvitedNum(){
		// Reads today's entry from the map setInvitedNum writes; a missing key, an empty stored
		// value or unparsable JSON gives 0.
		SNSConfigManager configManager = SNSConfigManager.getConfigManager();
		// 获得今天日期
		int today = configManager.getTodayDate(); 

		String kFbOption_invitedFriendsNum_key="fb_option_invitedFiriendsNum";
		
		String intervalStr = configManager.getNSDefaultValue(kFbOption_invitedFriendsNum_key);
		if (intervalStr == null || intervalStr.length() == 0) { return 0; }

		JSONObject intervalDic = null;
		try {
			intervalDic = new JSONObject(intervalStr);
		} catch (JSONException e1) {
			e1.printStackTrace();
			return 0;
		}
		String key = "" + today;

		return intervalDic.optInt(key);
	}
	
	/**
	 * Looks up gold for the comma-separated fbIds through SNSFacebookHelper and reports
	 * {"friendsList":[{uid,coin}...]} from each entry's FbID and Gold; a null fbIds returns with
	 * no report.
	 */
	public void getUserCoins(final String notifyName,String fbIds){
		if (fbIds == null) { return; }
        m_facebookHelper.getRankingDataWithFIDs(fbIds.split(","), new SNSFBFuncCallback() {
			
			@Override
			public void onFuncCompleted(Object data, Object extra) {
				
				  	JSONObject gameFriendsDic = new JSONObject();
					JSONArray friendsAry = new JSONArray();
					if(extra != null){
						// The callback's extra must be a JSONArray or this cast fails; a null
						// extra yields an empty list.
						JSONArray jsonArray = (JSONArray)extra;
						for(int i=0; i<jsonArray.length(); i++){
							JSONObject fio = new JSONObject();
							JSONObject dicTovg = jsonArray.optJSONObject(i);
							String fbGamePlayerUid = dicTovg.optString("FbID");
							String score = dicTovg.optString("Gold");
							try {
								fio.put("uid", fbGamePlayerUid);
								fio.put("coin",score);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							friendsAry.put(fio);
						}
					}
					
					try {
						gameFriendsDic.put("friendsList", friendsAry);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					final String content = gameFriendsDic.toString();
					onGetInviteFriends(notifyName, content);
					}
		});  
	}
	
	/**
	 * Without publish permission it opens the share dialog with caption, description, link and
	 * picture from the bundle, if that dialog can show link content; with permission it posts the
	 * bundle to /me/feed and only logs the response.
	 */
	public void sendFacebookFeed(Bundle parameters){
		if(parameters == null)
		{
			return;
		}
		
		boolean flag = SNSFacebookHelper.getHelper().isHavePermission();
		if(flag==false){
			String caption = parameters.getString("caption");
			String description = parameters.getString("description");
			String link = parameters.getString("link");
			String pictureUrl = parameters.getString("picture");
			
			boolean canShowFlag = ShareDialog.canShow(ShareLinkContent.class);
			if(canShowFlag){
				ShareLinkContent linkContent = new ShareLinkContent.Builder()
				.setContentTitle(caption)
				.setContentDescription(description)
				.setContentUrl(Uri.parse(link))
				.setImageUrl(Uri.parse(pictureUrl)).build();
				shareDialog.show(linkContent);
			} 
		}else{
			/* POST /me/feed */
			GraphRequest request = new GraphRequest(
			AccessToken.getCurrentAccessToken(),
			"/me/feed",
				parameters,
				HttpMethod.POST,
				new GraphRequest.Callback() {
				public void onCompleted(GraphResponse response) {
					SNSConfigManager.getConfigManager().logErrorInfo(response.toString());
				}
			});
			request.executeAsync();
		}
	}
	
	
	/**
	 * Forwards activity results so the share dialog's callback runs; callbackManager exists only
	 * after setContext.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}
}
