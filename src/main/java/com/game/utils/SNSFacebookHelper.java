/*
 * Connects the game to the Facebook Android SDK and to the game's own servers through one shared
 * instance. It covers login, the Graph profile lookup, account binding, game request dialogs,
 * profile icon caching and a ranking store. getHelper builds the singleton and reloads the saved
 * user ID, name, icon and session token from SNSConfigManager. startSession must then run from the
 * activity: it initializes the SDK and creates the CallbackManager, the token tracker and the
 * action Handler that login, startAction and onActivityResult use. A live login goes through
 * requestNewMe, which saves the profile, calls startBind and reports the user to the game on the
 * GL thread through loginSuccess. The instance is itself the HTTP handler for bind replies, and
 * requestType decides how onSuccess reads each reply.
 */
package com.game.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;
import com.game.apphelper.SNSGameHelper;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends AsyncHttpResponseHandler so startBind can pass this object as the reply handler;
 * onSuccess and onFailure below serve those replies, and requestType tells them apart.
 */
public class SNSFacebookHelper extends AsyncHttpResponseHandler {
    /**
     * Config key where onSuccess records the game user ID bound to the Facebook account: the
     * current user for results 1 and -1, or the uid named in the reply for -2.
     */
    private static final String BIND_UID = "kFBBindUID";
    private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";
	private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");

    /**
     * Bonus item ID that publicFBDailyBonus treats specially, switching the caption to an hours
     * wording and the picture to a fixed image.
     */
    public static final int kBooster_UnlimitLife = 103;
    /**
     * Singleton, created and initialized lazily by getHelper.
     */
    private static SNSFacebookHelper _helper;

    /**
     * Set by startSession and null until then; it hosts the login, the request dialog, app event
     * activation and the finish call on restart.
     */
    private Activity activity = null;
    /**
     * Marks which request this handler is serving: bind from startBind or icon load from
     * loadFacebookIcon. onSuccess only logs for an icon load and parses the bind JSON otherwise;
     * because one field covers both, the last setter wins.
     */
    private int requestType;
    /**
     * Saved by onSaveInstanceState and read back by startSession under PENDING_ACTION_BUNDLE_KEY
     * when the activity is recreated.
     */
    enum PendingAction {
		NONE, POST_PHOTO, POST_STATUS_UPDATE
	}
    private final String PENDING_ACTION_BUNDLE_KEY = "com.game.utils:PendingAction";
	private PendingAction pendingAction = PendingAction.NONE;
	/**
	 * Created in startSession; login and the request dialog register callbacks on it, and
	 * onActivityResult feeds it results, so startSession must come before any of these.
	 */
	CallbackManager callbackManager = null;
	/**
	 * Starts true; the login success callback sets it false when publish_actions is not among the
	 * newly granted permissions, and nothing here sets it back to true.
	 */
	private boolean havePermission = true;
	private boolean pendingPublishReauthorization = false;
	/**
	 * Shared counter that gives each temporary download its own name, for example the icon path
	 * plus 10~ and then 11~, so two downloads for one uid write different files.
	 */
	static int icon_tmp_index = 10;
	AccessTokenTracker accessTokenTracker; 
	ProfileTracker profileTracker;
	public boolean isHavePermission() {
		return havePermission;
	}
	/**
	 * Created when the helper is constructed, so it binds to that thread's Looper; the thread that
	 * first calls getHelper must have one, or Handler construction throws. downloadUserIcon posts
	 * its rename here.
	 */
	Handler iconDownloadHandle = new Handler();
    /**
     * A null uid means the current fbUserID. The method returns at once when the cached icon file
     * exists, so unlike loadFacebookIcon it does not check the file's age.
     */
    public void downloadUserIcon(String uid){
        if(uid == null){
            uid = fbUserID;
        }
        // Graph picture endpoint for the uid, asking for a 200 by 200 image.
        String urlStr = String.format("https://graph.facebook.com/%s/picture?width=%d&height=%d", uid, 200, 200);
        String icon_path = getFacebookIconPath(uid);

        if(new File(icon_path).exists()){
            return;
        }

        // download to a temporary file first, then move it into place
        SNSFileUtil.downloadFile(urlStr, getFacebookIconPath(uid) + icon_tmp_index++ + "~", new SNSFBFuncCallback() {
            @Override
            public void onFuncCompleted(final Object result, Object extra) {
                // The rename runs on iconDownloadHandle's thread. A null result means the download
                // produced no file, so nothing is moved.
                iconDownloadHandle.post(new Runnable() {
                    @Override
                    public void run() {
                        String tmp = (String)result;
                        if(tmp != null){
                            File tmpFile = new File(tmp);
                            // The finished file is moved into icon_path only at the end, so the
                            // exists check above sees either no icon or a complete one.
                            tmpFile.renameTo(new File(icon_path));
                        }

                    }
                });

            }
        });
    }

	/**
	 * Message codes that actionHandler dispatches, sent through startAction.
	 * ACTION_GET_INVITE_REQUEST has no branch there, while the handler also accepts
	 * PENDING_TASK_SEND_TICKET_REQUEST (5).
	 */
	public static final int ACTION_PUBLISH_FEED = 1;
	public static final int ACTION_SEND_INVITE = 2;
	public static final int ACTION_INVITE_OR_FEED = 3;
	public static final int ACTION_GET_INVITE_REQUEST = 4;

	/**
	 * Static and reassigned by every startSession, so messages go to the Handler of the latest
	 * session; startAction before the first startSession finds it null.
	 */
	private static Handler actionHandler;
 
	/**
	 * Reads the SDK's current token, not the cached fbToken field, so it returns null whenever the
	 * SDK holds no token, even if a saved token was loaded at startup.
	 */
	public String getFbToken(){
        AccessToken token =  AccessToken.getCurrentAccessToken();
		if(token == null){
			return null;
		}

		return token.getToken();
	}

    public String getAccessToken(){
        return getFbToken();
    }

    private boolean isGettingToken = false;
	/**
	 * Returns the server token cached under kFBUserToken, or null while none is cached. The first
	 * call without a cache starts one POST to loginbyfacebook and returns null. isGettingToken
	 * stops further calls from starting another request until that request succeeds or fails, and
	 * later calls return the token the success handler saved.
	 */
	public String getAcessForeverToken(){

        final SNSConfigManager configManager = SNSConfigManager.getConfigManager();
		String token = configManager.getNSDefaultValue("kFBUserToken");
		if(token != null){
			return token;
		}


        if(isGettingToken){
            return null;
        }

        isGettingToken = true;
        // The endpoint path is appended to the configured host as is, so the host value must end
        // with a slash.
        String host = SNSConfigManager.getConfigManager().getSystemInfoValue("kFacebookRequestLink");
        String url = host + "auth/loginbyfacebook";

        configManager.logErrorInfo(url);


        RequestParams params = new RequestParams();
        // Sends the cached fbToken field, which may have come from the saved session or the
        // tracker rather than from the SDK token that getFbToken reads.
        params.put("access_token", fbToken);
        params.put("device_model", "android");

        SNSHttpHelper.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(Throwable throwable, String s) {
                isGettingToken = false;
            }

            public void onSuccess(String result){
                try {
                    isGettingToken = false;

                    JSONObject json = new JSONObject(result);
                    // optString gives an empty string when token is absent, so only a non-empty
                    // token is stored; an empty reply leaves the cache unset and the next call
                    // tries again.
                    String token = json.optString("token");

                    if(token.length() > 0){
                        configManager.setNSDefaultValue("kFBUserToken", token);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        });

        return null;
	}


	/**
	 * initHelper runs exactly once, right after construction, so the first caller gets an instance
	 * with the saved state already loaded.
	 */
	public static SNSFacebookHelper getHelper(){
		if(_helper == null){
			_helper = new SNSFacebookHelper();
            _helper.initHelper();
		}
		
		return _helper;
	}

	public void initHelper(){
		// Loads the saved identity and ranking credentials and may report them to the game right
		// away through loginSuccess(1).
		readRankingSession();
	}
	
	public String getFBUserID(){
		return fbUserID;
	}

    private String fbToken;
	private String fbUserID;
	private String fbUserName;
    private String fbUserIcon;

    /**
     * Set to a PENDING_TASK_ value when an invite or ticket request has to log in first.
     */
    private int pendingTask = 0;
    private String currentRequestId = null;

	
	public Activity getCurrentActivity(){
		return activity;
	}
	
	/**
	 * Bundle passed to startSession, from which the pending action is restored.
	 */
	private Bundle savedBundle = null;
	private static final int	PENDING_TASK_NONE = 	0;
	private static final int	PENDING_TASK_POST_FEED = 1;
	private static final int 	PENDING_TASK_INVITE_FRIEND = 2;
    private static final int    PENDING_TASK_GET_INVITE_REQUEST = 4;
    private static final int    PENDING_TASK_SEND_TICKET_REQUEST = 5;
	private static final int FB_MAX_REQUEST_RECEIPIENTS = 30;
    private static final int kFacebookHelperRequestTypeNone = 0;
    private static final int kFacebookHelperRequestTypeBindAccount = 1;
    private static final int kFacebookHelperRequestTypeLoadIcon = 2;
    private static final int kRankingDataRequestTypeNone = 0;
    private static final int kRankingDataRequestTypeCreate = 1;
    private static final int kRankingDataRequestTypeUpdate = 2;
    private static final int kRankingDataRequestTypeGet = 3;
    /**
     * Stored by setInviteRequestIdParam.
     */
    private String inviteRequestIdParam = null;

    /**
     * Stored by setLoginCallback; loginCallbackHandler, like iconDownloadHandle, binds to the
     * constructing thread's Looper.
     */
    private SNSFBFuncCallback loginCallback = null;
    private Handler loginCallbackHandler = new Handler();


	/**
	 * Persists the token and secret from createRankingDataAuth so readRankingSession can restore
	 * them on the next launch.
	 */
	private void saveRankingSession(){
		
		SNSConfigManager configMgr = SNSConfigManager.getConfigManager();
		
		configMgr.setNSDefaultValue("kFBRankingToken", rankingDataToken);
		configMgr.setNSDefaultValue("kFBRankingSecret", rankingDataSecret);
		
	}
	
	/**
	 * Copies the cached Facebook identity and ranking credentials from SNSConfigManager into the
	 * fields, then calls loginSuccess(1). That call reaches the game only if the token, ID and
	 * name were all saved, so a first run with no saved user sends nothing.
	 */
	private void readRankingSession(){
		SNSConfigManager configMgr = SNSConfigManager.getConfigManager();
		
		fbUserID = configMgr.getNSDefaultValue("kFBUserID");
		fbUserName = configMgr.getNSDefaultValue("kFBUserName");
        fbUserIcon = configMgr.getNSDefaultValue("kFacebookFeedIcon");
        fbToken = configMgr.getNSDefaultValue("kFBSessionToken");


        configMgr.logErrorInfo("loadFacebookinfo: " + fbUserName + "," + fbUserID  + "," + fbUserIcon);

		rankingDataToken = configMgr.getNSDefaultValue("kFBRankingToken");
		rankingDataSecret = configMgr.getNSDefaultValue("kFBRankingSecret");

        loginSuccess(1);
	}
	
	/**
	 * Nulls both the fields and the saved keys, so the next updateRankingData or
	 * getRankingDataWithFIDs finds no credentials and starts createRankingDataAuth.
	 */
	private void clearRankingSession(){
		rankingDataToken = null;
		rankingDataSecret = null;
		
		SNSConfigManager configMgr = SNSConfigManager.getConfigManager();
		
		configMgr.setNSDefaultValue("kFBRankingToken", rankingDataToken);
		configMgr.setNSDefaultValue("kFBRankingSecret", rankingDataSecret);
	}
	
	/**
	 * Records which ranking call is waiting on createRankingDataAuth; its success handler replays
	 * an update or a get based on this value. The value stays as is after the replay.
	 */
	private	int	_rankingDataPendingRequest = kRankingDataRequestTypeNone;
	private String 	rankingDataToken = null;
	private String	rankingDataSecret = null;
	/**
	 * Arguments of a deferred get, kept so createRankingDataAuth's success handler can call
	 * getRankingDataWithFIDs with them again.
	 */
	private String[]	rankingDataPendingGetFids = null;
	private SNSFBFuncCallback	rankingDataGetHandler = null;
	
	/**
	 * Last JSON string passed to startAction(int, String).
	 */
	private 	String 	actionData = null;
	/**
	 * Captured at construction; the bind reply's dialog listener and showExitPromptDialog read it.
	 */
	private SNSConfigManager configMgr = SNSConfigManager.getConfigManager();
	
	public String getFacebookName(){
		return fbUserName;
	}

	/**
	 * Returns the same field as getFacebookName, since requestNewMe fetches only the Graph name.
	 */
	public String getFacebookFullName(){
		return fbUserName;
	}

	public String getFacebookIcon(){
		return fbUserIcon;
	}

	/**
	 * A null uid falls back to fbUserID, and getFacebookIconPath then falls back to the saved
	 * kFBUserID if that is null too.
	 */
	public String getFacebookIconLocal(String uid){
		return getFacebookIconPath(uid == null?fbUserID:uid);
	}

	/**
	 * Returns an empty string rather than null when no user ID is known.
	 */
	public String getFacebookUid(){
		if(fbUserID == null){
			return "";
		}
		return fbUserID;
	}
	 
	/**
	 * Must run before login, startAction and onActivityResult, because it creates the SDK state,
	 * callbackManager and actionHandler they use. Calling it again replaces callbackManager and
	 * actionHandler and creates new trackers.
	 */
	public void startSession(Activity act, Bundle bundle){ 
		activity = act;
		savedBundle = bundle;

        // The SDK must be initialized before AccessToken.getCurrentAccessToken below can return a
        // stored token.
        FacebookSdk.sdkInitialize(activity);


		if (savedBundle != null) {
			String name = savedBundle.getString(PENDING_ACTION_BUNDLE_KEY);
			// The name comes from onSaveInstanceState; valueOf accepts only NONE, POST_PHOTO or
			// POST_STATUS_UPDATE.
			pendingAction = PendingAction.valueOf(name);
		}

        AccessToken token = AccessToken.getCurrentAccessToken();
        if(token != null){
            fbToken = token.getToken();
        }

        callbackManager = CallbackManager.Factory.create();

        // Constructing the tracker starts it, and onDestroy stops it. It keeps fbToken, fbUserID
        // and their saved copies in step with each non-null token the SDK loads or sets.
        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                // Set the access token using
                // currentAccessToken when it's loaded or set.
                if(currentAccessToken != null) {
                    fbToken = currentAccessToken.getToken();
                    fbUserID = currentAccessToken.getUserId();
                    // The user ID and token are saved so readRankingSession can restore them after
                    // a restart; the name is saved only by requestNewMe.
                    SNSConfigManager mgr = SNSConfigManager.getConfigManager();
                    mgr.setNSDefaultValue("kFBUserID", fbUserID);
                    mgr.setNSDefaultValue("kFBSessionToken", fbToken);
                }
            }
        };

        // Its callback ignores profile changes; onDestroy stops it along with the token tracker.
        profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
            }
        };

		// Bound to the Looper of the thread running startSession, so the dialogs it opens run
		// there whichever thread called startAction.
		actionHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) { 
				if(msg.what == ACTION_PUBLISH_FEED){
					if(msg.obj!=null){
						// A feed bundle stays in customFeedMsg for later publishFeedDialog calls
						// until another message replaces it.
						customFeedMsg = (Bundle)msg.obj; 
					}
					publishFeedDialog();
				}

				if(msg.what == ACTION_SEND_INVITE){
					sendInviteRequestDialog();
				}

				if(msg.what == ACTION_INVITE_OR_FEED){
					inviteFriendsOrPublishFeed();
				}

                // Code 5 matches no ACTION_ constant; it resends the ticket request using the
                // machineId saved by the last sendTicketRequest.
                if(msg.what == PENDING_TASK_SEND_TICKET_REQUEST){
                    sendTicketRequest(machineId);
                }
			}
		};
	}

	/**
	 * Sends an empty message; for ACTION_PUBLISH_FEED this reuses any earlier customFeedMsg.
	 */
	public void startAction(int actionType){
		actionHandler.sendEmptyMessage(actionType);
	}
	
	/**
	 * Parses object as JSON and copies name, caption, description, link and picture into a Bundle
	 * carried as msg.obj. Null, empty or invalid JSON posts nothing. Missing keys become empty
	 * strings through optString, so {"name":"A"} gives name A and four empty values.
	 */
	public void startAction(int actionType, String object){
		if(object == null || object.length() == 0){
			return;
		}
		
		actionData = object;
		
		Message msg = new Message();
		msg.what = actionType;
		Bundle bundle = new Bundle();
		try {
			JSONObject json = new JSONObject(actionData);
			bundle.putString("name",json.optString("name"));
			bundle.putString("caption", json.optString("caption"));
			bundle.putString("description", json.optString("description"));
			bundle.putString("link", json.optString("link"));
			bundle.putString("picture", json.optString("picture"));
			msg.obj = bundle;
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		
		actionHandler.sendMessage(msg);
		
	}
	
	public void startActionWithMessage(Message msg){
		actionHandler.sendMessage(msg);
	}
	
	/**
	 * Stops both trackers, which are null if startSession never ran, hence the checks.
	 */
	public void onDestroy(){
        if(accessTokenTracker != null){
            accessTokenTracker.stopTracking();
        }
        if(profileTracker != null){
            profileTracker.stopTracking();
        }
	}
	
	/**
	 * Only a logged-in user triggers app event activation; the app_id lookup feeds only the debug
	 * log.
	 */
	public void onResume(){
        if(!isLoggedIn()){
            return;
        }

		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		String appid = mgr.getResourceString("app_id", null);

        if(SNSConfigManager.DEBUG_MODE){
            mgr.logErrorInfo("report install to facebook:" + appid);
        }
        if(appid != null && appid.length() > 0){
        }
        AppEventsLogger.activateApp(activity);
	}
	
	public void onStop(){


	}
	
	/**
	 * Pairs with startSession, which reads this key back when the activity is recreated.
	 */
	public void onSaveInstanceState(Bundle outState){
		outState.putString(PENDING_ACTION_BUNDLE_KEY, pendingAction.name());
	}
	
	/**
	 * The activity must forward its results here so the login and request dialog callbacks fire;
	 * callbackManager exists only after startSession.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        callbackManager.onActivityResult(requestCode, resultCode, data);
	}
	
	public void setLoginCallback(SNSFBFuncCallback callback){
		loginCallback = callback;
	}


    /**
     * Takes one of two paths. If the token, user ID and name are all known, it reports the user to
     * the game on the GL thread without any SDK login. Otherwise it registers a login callback and
     * starts a read-permission login for public_profile.
     */
    public void login(){

        AccessToken token = AccessToken.getCurrentAccessToken();
        if(token != null){
            fbToken = token.getToken();
        }

        // The then-branch is empty: only missing info falls through to the SDK login below.
        if(fbToken == null || fbUserID == null || fbUserName == null){

        }else{
            SNSConfigManager mgr = SNSConfigManager.getConfigManager();
            mgr.getGameDataListener().runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    SNSConfigManager mgr = SNSConfigManager.getConfigManager();
                    mgr.getGameDataListener().setFacebookUserInfo(true,
                            fbUserID,
                            fbUserName,
                            fbToken);

                    loginSuccess(2);
                }
            });

            return;
        }

        // Callback registration
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {


            @Override
            public void onSuccess(LoginResult loginResult) {
                AccessToken token = loginResult.getAccessToken();
                fbToken = token.getToken();
                Set<String> permissions = loginResult.getRecentlyGrantedPermissions();
                // havePermission becomes false when publish_actions is not among the permissions
                // granted in this login.
                if(!permissions.contains("publish_actions")){
                    havePermission = false;
                }

                requestNewMe();
            }

            @Override
            public void onCancel() {
                // Even on cancel, any token the SDK already holds is copied into fbToken.
                AccessToken token = AccessToken.getCurrentAccessToken();
                if(token != null){
                    fbToken = token.getToken();
                }

                SNSConfigManager mgr = SNSConfigManager.getConfigManager();
                mgr.logErrorInfo("facebook login on cancel.");
                mgr.showDialog("Cancelled", "Cancelled Facebook login, please check network and try again.", "OK", null, false, null);
            }

            @Override
            public void onError(FacebookException exception) {
                SNSConfigManager.getConfigManager().showDialog("Error", "Facebook login of failed, please check network and try again.", "OK", null, false, null);
                SNSConfigManager.getConfigManager().logErrorInfo("facebook login on error.");
                SNSConfigManager.getConfigManager().logErrorInfo(exception.toString());
            }
        });

        // The result returns through onActivityResult into callbackManager, which then fires the
        // callback registered above.
        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile"));

    }

    /**
     * Fetches id and name for the current token, saves them with the token, starts the server bind
     * and reports the user to the game. On a Graph error it only logs, so loginSuccess is not
     * called.
     */
    private void requestNewMe(){
        final SNSConfigManager configManager = SNSConfigManager.getConfigManager();
        GraphRequest request =  GraphRequest.newMeRequest(
                AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(
                            JSONObject object,
                            GraphResponse response) {
                        if(response.getError()==null){
                            fbUserID = object.optString("id");
                            fbUserName = object.optString("name");
                            configManager.setNSDefaultValue("kFBUserID", fbUserID);
                            configManager.setNSDefaultValue("kFBUserName", fbUserName);
                            configManager.setNSDefaultValue("kFBSessionToken", fbToken);
                            // startBind reads fbUserID, so the fields must be assigned before this
                            // call, as they are above.
                            startBind();

                            configManager.getGameDataListener().runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    SNSConfigManager mgr = SNSConfigManager.getConfigManager();
                                    mgr.getGameDataListener().setFacebookUserInfo(true,
                                            fbUserID,
                                            fbUserName,
                                            fbToken);

                                    loginSuccess(2);
                                }
                            });



                        }else{
                            configManager.logErrorInfo("error:"+response.getError().toString());
                        }
                    }
                });

        Bundle parameters = new Bundle();
        // Only id and name are requested; first_name for the friend lookups comes from
        // m_facebookFriends instead.
        parameters.putString("fields", "id,name");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * type tells the game where the data came from: 1 from saved settings in readRankingSession, 2
     * from a live login. The work is posted to the GL thread, and nothing is sent unless the
     * token, ID and name are all non-null.
     */
    private void loginSuccess(final int type) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                System.out.println("fbUserID==" + fbUserID);
                System.out.println("fbUserName==" + fbUserName);
                if (fbToken == null)
                    return;
                else if (fbUserID == null)
                    return;
                else if (fbUserName == null)
                    return;

                SNSGameHelper.getHelper().sendFBDataNative(fbUserID, fbUserName, fbToken, type);
            }
        });
    }

	/**
	 * Clears the identity fields and saved keys but not fbToken or kFBSessionToken; loginSuccess
	 * still sends nothing afterwards because the ID and name are null.
	 */
	public void clearFbUserInfo(){
		SNSConfigManager configMgr = SNSConfigManager.getConfigManager();
		configMgr.setNSDefaultValue("kFBUserID", null);
		configMgr.setNSDefaultValue("kFBUserName", null);
		configMgr.setNSDefaultValue("kFacebookFeedIcon", null);
		fbUserID = null;
		fbUserName = null;
		fbUserIcon = null;

	}
	
	/**
	 * Sends the current user ID to fbBind.php with the game session key, and does nothing when
	 * there is no user ID or the key is empty. The reply comes to onSuccess on this object, and
	 * requestType marks it as a bind.
	 */
	private void startBind(){
		SNSConfigManager configMgr = SNSConfigManager.getConfigManager();
		String fbUserID = this.fbUserID;
		if(fbUserID == null){
			return ;
		}
		
		final String sessionkey = configMgr.getSessionKey();
		
		if(sessionkey == null || sessionkey.equals("")){
			return;
		}
		
		requestType = kFacebookHelperRequestTypeBindAccount;
		
		String prefix = configMgr.getKHMACPrefix();
		
		// The prefix is prepended with no separator and counts as empty when null; prefix fb_ and
		// ID 123 give fb_123.
		final String fbid = String.format("%s%s",prefix == null?"":prefix, fbUserID);
		
		String link = String.format("%sfbBind.php",configMgr.getGameServerURL());
		
		RequestParams params = new RequestParams();
		params.put("fbid", fbid);
		params.put("sessionKey", sessionkey);
		
		SNSHttpHelper.get(link, params, this);

        configMgr.logErrorInfo(String.format("link:%s fbid:%s", link, fbid));
		
	}
	
	
	public void onStart(){
		
	}
	 
	@Override 
	public void onSuccess(String result) {
		if (result == null)
			return;

		SNSConfigManager configMgr = SNSConfigManager.getConfigManager();

		if(requestType == kFacebookHelperRequestTypeLoadIcon){
			configMgr.logErrorInfo("load icon ok");
		}
		else{
			try {
				JSONObject	json = new JSONObject(result);
				String success = json.optString("success");
				if(success == null || success.equals("")){
					configMgr.logErrorInfo("invalid response of sfbBind.php: \n" + result);
					return ;
				}
				
				int ret = Integer.parseInt(success);

				if(ret == 1){
					configMgr.setNSDefaultValue(BIND_UID, configMgr.getCurrentUserID());
				}
				else if(ret == -1){
					configMgr.setNSDefaultValue(BIND_UID, configMgr.getCurrentUserID());
				}
				else if(ret == -2){
					// uid in the reply names the game account already linked to this Facebook ID.
					final String uid = json.optString("uid");
					configMgr.setNSDefaultValue(BIND_UID, uid);
					
					final SNSDialogListener listener = new SNSDialogListener(){
						@Override
						public void onButtonClick(int buttonIndex) {
							// Button 0 is OK: it makes that uid current, drops the session key and
							// then demands a restart.
							if(buttonIndex == 0){
								configMgr.setCurrentUserID(uid);
								configMgr.clearSessionKey();
								showExitPromptDialog();
							}
					    }
					};
					
					SNSConfigManager.getConfigManager().showAlertDialog(
							configMgr.getLocalizedString("Account Detected"), 
							String.format(configMgr.getLocalizedString("You've connected to an existing account before(UID:%s), will you switch to that account now?"), uid),
							new String[]{
								configMgr.getLocalizedString("OK"),
								configMgr.getLocalizedString("Cancel")
							}, 
							listener);
					
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Starts a save-data upload, then shows a one-button dialog. Pressing Restart finishes the
	 * activity and kills the process, so no code after the button press runs.
	 */
	public void showExitPromptDialog(){
		final SNSDialogListener listener = new SNSDialogListener(){
			@Override
			public void onButtonClick(int buttonIndex) {
				if(buttonIndex == 0){
					if(activity != null){
						activity.finish();
					}
					android.os.Process.killProcess(android.os.Process.myPid());
					System.exit(0);
				}
		    }
		};

        SNSServerHelper.getHelper().uploadSaveDataToServer();
		SNSConfigManager.getConfigManager().showAlertDialog(
				configMgr.getLocalizedString("Reload Game Required"), 
				configMgr.getLocalizedString("OK, you must restart the game to continue with the original account."),
				new String[]{configMgr.getLocalizedString("Restart")}, 
				listener);
	}
	
	/**
	 * Failures of bind and icon requests are ignored, and nothing is retried.
	 */
	@Override
	public void onFailure(Throwable error, String content) {


	}

	
	private void loginFailed(){
	}
	
	/**
	 * The SDK token is cleared first, so isLoggedIn is false from here on. The tracker ignores the
	 * null token, so the saved session token stays; the server token is dropped, so the next
	 * account exchanges its own.
	 */
	public void logout(){
        AccessToken.setCurrentAccessToken(null);
        SNSConfigManager.getConfigManager().setNSDefaultValue("kFBUserToken", null);
		clearFbUserInfo();
		clearRankingSession();
	}

	/**
	 * Depends only on the SDK token; a cached fbToken or saved user info does not count as logged
	 * in.
	 */
	public boolean isLoggedIn(){
        return  AccessToken.getCurrentAccessToken() != null;
	}
	 
	/**
	 * Uses customFeedMsg when present. Otherwise it builds a default feed from the localized game
	 * name and config values. Both paths end in publishCustomFeedDialog.
	 */
	public void publishFeedDialog() {

        if(customFeedMsg != null){
            publishCustomFeedDialog(customFeedMsg);
        }else{

            Bundle params = new Bundle();

            SNSConfigManager configMgr = SNSConfigManager.getConfigManager();
            String name = configMgr.getLocalizedString("GameName", "Farm Slots");
            String caption = configMgr.getConfigValue("kFacebookFeedCaption");
            String description = configMgr.getConfigValue("kFacebookFeedDescription");
            String link = configMgr.getConfigValue("kFacebookFeedLink");


            // A link shorter than three characters counts as unset, and the download link plus a
            // key parameter is used instead.
            if (link == null || link.length() < 3) {
                link = configMgr.getDownloadLink() + "&key=xxx";
            }

            String picture = String.format("http://%s/item_files/general/%s", configMgr.getImageServerName(), "icon-175x175.png");


            params.putString("name", name);
            params.putString("caption", caption);
            params.putString("description", description);
            params.putString("link", link);
            params.putString("picture", picture);

            publishCustomFeedDialog(params);

        }
	}

    /**
     * When logged out it starts login and returns without setting pendingTask.
     */
    public void publishFeedByGraphApi(){

        if(!isLoggedIn()){
            login();
            return;
        }


        Bundle postParams = new Bundle();
        postParams.putString("with", "location");



        SNSConfigManager configMgr = SNSConfigManager.getConfigManager();
        String name = configMgr.getLocalizedString("GameName", "Royal Casino");
        String link = configMgr.getConfigValue("kFacebookFeedLink");

        if (link == null || link.length() < 3) {
            link = configMgr.getDownloadLink();
        }

        String picture = "https://www.baidu.com/img/bdlogo.png";

        Bundle params = new Bundle();

        params.putString("message", "feed message");
        params.putString("picture", picture);

        params.putString("name", name);
        params.putString("caption", "royal");
        params.putString("description", "feed des");
        params.putString("link", link);

    }

    Bundle customFeedMsg;
    /**
     * Opens the game request dialog through sendInviteRequestDialog, which also handles the
     * logged-out case.
     */
    public void publishCustomFeedDialog(Bundle params) {



        sendInviteRequestDialog();
    }

	public void inviteFriendsOrPublishFeed(){
        sendInviteRequestDialog();
	}


    int machineId = 0;
    /**
     * Stores the level in machineId first so the handler's code-5 branch can resend it. When
     * logged out it marks the pending task and starts login. When logged in it sets
     * kPendingTicketRequest and builds a message and a data payload that names the sender.
     */
    public void sendTicketRequest(int _lv){
        machineId = _lv;

        if(!isLoggedIn()){
            pendingTask = PENDING_TASK_SEND_TICKET_REQUEST;
            login();
            return ;
        }

        SNSConfigManager configMgr = SNSConfigManager.getConfigManager();

        configMgr.setNSDefaultValue("kPendingTicketRequest", "1");

        JSONObject json = new JSONObject();

        JSONObject jsonData = new JSONObject();
        try {
            json.putOpt("uid", configMgr.getCurrentUserID());
            json.putOpt("name", fbUserName);
            json.putOpt("fbid", fbUserID);

            jsonData.putOpt("action", "ticketAsk");
            jsonData.putOpt("level", "" + machineId);
            jsonData.putOpt("uid", configMgr.getCurrentUserID());
            jsonData.putOpt("sender", json);

        } catch (JSONException e) {
            e.printStackTrace();
        }


        Bundle bundle = new Bundle();
        // Looks up a per-level hint key, so level 7 gives ticket_request_hint_7, with the default
        // text as fallback.
        String hint = configMgr.getLocalizedString(String.format("ticket_request_hint_%s",machineId ), "Please help me to unlock the mermaid machine.");
        if(hint != null){
            bundle.putString("message", hint);
        }
        bundle.putString("data", jsonData.toString());
        configMgr.logErrorInfo("uidlist:" + bundle.toString());


    }


	/**
	 * When logged out it records PENDING_TASK_INVITE_FRIEND and starts login. When logged in it
	 * shows the SDK game request dialog with a fixed message and data Invite, and its results are
	 * only logged.
	 */
	public void sendInviteRequestDialog() {

        if(!isLoggedIn()){
            pendingTask = PENDING_TASK_INVITE_FRIEND;
            login();
            return ;
        }

        GameRequestContent content = new GameRequestContent.Builder()
                .setMessage("Let's play the game together.")
                .setData("Invite")
                .build();

        // Registering on callbackManager lets onActivityResult deliver the dialog's result to the
        // callback.
        GameRequestDialog requestDialog = new GameRequestDialog(activity);
        requestDialog.registerCallback(callbackManager,
                new FacebookCallback<GameRequestDialog.Result>() {
                    public void onSuccess(GameRequestDialog.Result result) {
                        Log.i("onSuccess", result.toString());
                    }

                    public void onCancel() {
                        Log.i("onSuccess", "onCancel");
                    }

                    public void onError(FacebookException error) {
                        Log.i("onError", error.getMessage());
                        error.printStackTrace();
                    }
                });
        requestDialog.show(content);

	}
	
	public void setInviteRequestIdParam(String request_ids){
		inviteRequestIdParam = request_ids;
	}
	
	public void loadFacebookIcon( String uid){
		loadFacebookIcon(uid, null);
	}
	
	/**
	 * A non-null image_url replaces the Graph picture URL. requestType is set to icon load before
	 * AsyncFileLoader starts; the loader writes to the cache path and notifies the game listener
	 * when done, whether it succeeded or not.
	 */
	public void loadFacebookIcon( final String uid, String image_url){
		
		final SNSConfigManager configMgr = SNSConfigManager.getConfigManager();
		
		configMgr.logErrorInfo("JniHelper::loading icon of uid - " + uid);
		configMgr.logErrorInfo("JniHelper::loading icon of url - " + image_url);
		
		String icon_path = getFacebookIconPath(uid);
		
		// With no uid and no saved user ID the path is null, and nothing is loaded.
		if(icon_path == null){
			return ;
		}
		
		//check date 
		final File	iconFile = new File(icon_path);
		// A reload happens when the file is missing, or when its lastModified (in seconds) is more
		// than 3*24*3600 = 259200 s before getCurrentTime(). Otherwise the cached icon is kept.
		boolean	isNewer = iconFile.exists() && iconFile.lastModified() / 1000 < (configMgr.getCurrentTime() - 3 * 24 * 3600) ? false : true;
		if(iconFile.exists() && isNewer){
			configMgr.logErrorInfo("no need to reload icon of #"+ uid);
			return ;
		}
		
		requestType = kFacebookHelperRequestTypeLoadIcon;
		
		String url = String.format("https://graph.facebook.com/%s/picture?width=%s&height=%s", uid, 200, 200);
		
		if(image_url != null){
			url = image_url;
		}
		AsyncFileLoader loader = new AsyncFileLoader(url, icon_path, new AsyncFileLoader.FileLoaderCallback(){
			public void fileLoaded(AsyncFileLoader loader, boolean success) {
				configMgr.logErrorInfo("load fb icon: " + loader.getFilePath() + (success ? " success!" : " failed!"));
				
				configMgr.getGameDataListener().onFacebookIconDownloadFinished(uid);
			}
			
			public void fileLoadingPercent(AsyncFileLoader loader, int percent){
				configMgr.logErrorInfo("load fb icon percent: " + percent);
			}
			
		});
		
		loader.setUserData(icon_path);
		loader.load();
		
	}
	
	/**
	 * The path is the item image dir plus /fbicon/ plus the MD5 of the uid, so each uid maps to
	 * one fixed file. The fbicon folder is created with mkdir, which needs its parent folder to
	 * exist already.
	 */
	public String getFacebookIconPath(String uid){
		SNSConfigManager configMgr = SNSConfigManager.getConfigManager();
		
		String fuid = uid;
		
		if(fuid == null){
			fuid = configMgr.getNSDefaultValue("kFBUserID");
		}
		
		if(fuid == null){
			return null;
		}
		
		
		String dir = configMgr.getItemImagePath() + "/fbicon";
		
		File file = new File(dir);
		if(!file.exists()){
			file.mkdir();
		}
		
		
		return String.format("%s/%s", dir, MD5Util.getMD5String(fuid));
	}

	
	/**
	 * Credits the resource first, then shows the notice. Type 1 uses CoinName1, type 2 uses
	 * CoinName2, and any other type uses CoinName plus the type number with prize as fallback, so
	 * type 5 looks up CoinName5. Amounts above 1 go through getPluralWord.
	 */
	public void showFacebookNotificationGift(int amount, int type, String name){
		SNSConfigManager configMgr = SNSConfigManager.getConfigManager();
		configMgr.getGameDataListener().addGameResource(type, amount);
		
		String coin = configMgr.getLocalizedString("CoinName1", "coin");
		if(type == 2){
			coin = configMgr.getLocalizedString("CoinName2", "gem");
		}
		else if(type != 1){
			coin = configMgr.getLocalizedString(String.format("CoinName%s", type), "prize");
		}

		if(amount > 1){
			coin = SNSStringUtil.getPluralWord(coin, amount);
		}
		
		String content = String.format(configMgr.getLocalizedString("You just received %d %s from %s!") , 
				amount, 
				coin,
				name);
		final SNSDialogListener listener = new SNSDialogListener(){
			@Override
			public void onButtonClick(int buttonIndex) {
		    }
		};
		
		SNSConfigManager.getConfigManager().showAlertDialog(
				configMgr.getLocalizedString("Friend Gift"), 
				content,
				new String[]{configMgr.getLocalizedString("OK")}, 
				listener);
	}
	
	/**
	 * True only when the listener's fbConnectPrize extra is a Number whose int value is 1; null or
	 * any other type gives false.
	 */
	public boolean ifGotFacebookConnectPrize(){
		SNSConfigManager configMgr = SNSConfigManager.getConfigManager();
		Object obj = configMgr.getGameDataListener().getExtraInfo("fbConnectPrize");
		return (obj != null && obj instanceof Number && ((Number)obj).intValue() == 1);
	}

	/**
	 * Friend list the name lookups search; each entry is matched on its id field.
	 */
	JSONArray m_facebookFriends = null;
	public JSONArray getFacebookFriends(){
		return m_facebookFriends;
	}
	
	/**
	 * Linear scan that returns the first_name of the first entry whose id equals fbId, or null if
	 * the list is unset or nothing matches.
	 */
	public String getFBNameWithId(String fbId){
		if(m_facebookFriends == null){
			return null;
		}
		
		for(int i = 0; i < m_facebookFriends.length(); i++){
			 
			JSONObject data_info = null;
			try {
				data_info = m_facebookFriends.getJSONObject(i);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			try {
				// A missing id makes get throw JSONException, which is caught, and the scan moves
				// on to the next entry.
				if(((String)data_info.get("id")).equals(fbId)){
					return data_info.optString("first_name");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return null;
	}
	
	
	
	/**
	 * Same scan as getFBNameWithId, but returns the full name field.
	 */
	public String getFBFullNameWithId(String fbId){
		if(m_facebookFriends == null){
			return null;
		}
		
		for(int i = 0; i < m_facebookFriends.length(); i++){
			 
			JSONObject data_info = null;
			try {
				data_info = m_facebookFriends.getJSONObject(i);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			try {
				if(((String)data_info.get("id")).equals(fbId)){
					return data_info.optString("name");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return null;
	}

    boolean isGetAllFriends = false;
	/**
	 * The first call sets isGetAllFriends. Every later call only shows a loading toast, skipped
	 * when the game group is 3, and returns.
	 */
	public void getAllFriends(){
        if(isGetAllFriends){
            SNSConfigManager configMgr = SNSConfigManager.getConfigManager();
            if(configMgr.getGameGroup() != 3){
                Toast.makeText(configMgr.getContext(), "Is loading friends list ...", Toast.LENGTH_LONG).show();
            }
            return;
        }

        isGetAllFriends = true;
		if(m_facebookFriends != null){
			return ;
		}

		Bundle params = new Bundle();
		params.putString("fields", "installed,name,first_name");
	}
	
	/**
	 * Builds an FQL query for this app's requests to the current user, with the app_id resource
	 * value inserted unquoted.
	 */
	public void getAppMessage(final SNSFBFuncCallback callback){
		
		SNSConfigManager configMgr = SNSConfigManager.getConfigManager();
		String appId = configMgr.getResourceString("app_id", null);
		
		Bundle bundle = new Bundle();
		bundle.putString("q", String.format("SELECT message,request_id,sender_uid,data FROM apprequest WHERE app_id=%s AND recipient_uid=me()", appId));
	}

	/**
	 * When logged out it starts login and returns. The caption and picture path come from the
	 * bonus item, so item 12 gives the host plus swf/feedjellys/ios2/bonus12.jpg. The
	 * unlimited-life booster uses the hours wording and a fixed image.
	 */
	public void  publicFBDailyBonus(String itemName, int bonusItemId, int bonusCount){
		
		if(!isLoggedIn()) {
			login();
			return;
		}
		
		SNSConfigManager configMgr = SNSConfigManager.getConfigManager();
		String caption = String.format("%s got %s x%d from Jelly Mania Daily Bonus!", getFacebookName() , itemName, bonusCount);

        if(bonusItemId == kBooster_UnlimitLife){
            caption = String.format("%s got %s hours %d from Jelly Mania Daily Bonus!", getFacebookName() , itemName, bonusCount);
        }

		String host = configMgr.getSystemInfoValue("kFacebookRequestLink");
		String picPath = host + String.format("swf/feedjellys/ios2/bonus%d.jpg", bonusItemId, bonusCount);

        if(bonusItemId == kBooster_UnlimitLife){
            picPath = host + "swf/feedjellys/ios2/unlimitlife.jpg";
        }
		
		String name = "Jelly Mania Daily Bonus!";
		String appUrl = "https://apps.facebook.com/jellymania";

        Bundle bundle = new Bundle();
        bundle.putString("description", caption);
        bundle.putString("name", name);
        bundle.putString("caption", "Jelly Mania");
        bundle.putString("link", appUrl);
        bundle.putString("picture", picPath);


	}

	/**
	 * When logged out it returns without starting login, unlike publicFBDailyBonus. Level 5 with
	 * score 900 gives the description Completed level 5 with a score of 900!.
	 */
	public void publicFBPassLevel(String level, String score){

		if(!isLoggedIn()) {
			return ;
		}
		
		SNSConfigManager configMgr = SNSConfigManager.getConfigManager();
		String message = String.format("Completed level %s with a score of %s!", level, score);

		String host = configMgr.getSystemInfoValue("kFacebookRequestLink");
		String picPath = host + "swf/feedjellys/jelly1.png";
		
		String name = "Level Completed";

		String appUrl = "https://apps.facebook.com/jellymania";

        Bundle bundle = new Bundle();
        bundle.putString("description", message);
        bundle.putString("name", name);
        bundle.putString("caption", "Jelly Mania");
        bundle.putString("link", appUrl);
        bundle.putString("picture", picPath);

	}
	
	
	/**
	 * Needs a user ID and an SDK token. If both credentials are present it only clears them.
	 * Otherwise it asks the remote data service for new ones, saves them and replays the pending
	 * update or get.
	 */
	private void createRankingDataAuth(){
		if(fbUserID == null || !isLoggedIn()){
			return ;
		}
		
		if(rankingDataToken != null && rankingDataSecret != null){
			clearRankingSession();
		}
		else{
			AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler(){
				@Override
				public void onFailure(Throwable error, String content) {
					SNSConfigManager.getConfigManager().logErrorInfo("content:" + content);
				}

				public void onSuccess(String response) {
					
					try {
						JSONObject json = new JSONObject(response);
						
						if(json.optInt("ret") == SNSRemoteDataHelper.kRemoteDataRequestSucceeded){
							rankingDataToken = json.optString("token");
							rankingDataSecret = json.optString("secret");
							saveRankingSession();
							
							// resume the request that was waiting for the ranking session
							if(_rankingDataPendingRequest == kRankingDataRequestTypeUpdate){
								updateRankingDataLazy();
							}
							else if(_rankingDataPendingRequest == kRankingDataRequestTypeGet){
								getRankingDataWithFIDs(rankingDataPendingGetFids, rankingDataGetHandler);
							}
						}
						else{
							Log.d("Facebook Ranking", "createRemoteDataAuth failed = " + response);
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				};
			};
			
			try {
				
				SNSConfigManager configMgr = SNSConfigManager.getConfigManager();
				
				String serverLink = configMgr.getSystemInfoValue("kRemoteDataServiceRoot");
				// The app key for the remote service is the game listener's saved-data key for the
				// Facebook type.
				String appId = configMgr.getGameDataListener().getSavedDataKeyForType(SNSRemoteDataHelper.kSaveDataTypeFacebook);
				
		        SNSRemoteDataHelper.getHelper().createRemoteDataAuth(fbUserID, "facebook", null, "default key", appId, serverLink, false, handler);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	}
	

	/**
	 * Outside debug mode it throttles updateRankingData using kLastUpdateFBRankingData in seconds.
	 * With a last update at 100000 and now at 140000 it returns, because 100000 > 140000 - 43200 =
	 * 96800. Debug mode skips both checks.
	 */
	public void updateRankingDataLazy(){
		
		if(!SNSConfigManager.DEBUG_MODE){
			SNSConfigManager configMgr = SNSConfigManager.getConfigManager();
			long	curTime = configMgr.getCurrentTime();
			if(configMgr.getContext() == null){
				return ;
			}
			// update at most every 12 hours
			if(configMgr.getNSDefaultInt("kLastUpdateFBRankingData") > (curTime - 12*3600)){
				return ;
			}
		}
		
		updateRankingData();
	}

	/**
	 * Uploads a JSON snapshot as fb_ranking: game resources 3, 4, 2 and 1 as Exp, Level, Leaf and
	 * Gold, plus save time, device info and optional custom data. It needs a login and a started
	 * game. If credentials are missing and the user ID is known, it starts auth and marks the
	 * update as pending.
	 */
	public void updateRankingData(){
		if(!isLoggedIn()){
			return ;
		}
		

		
		SNSServerHelper helper = SNSServerHelper.getHelper();
		boolean isGameStarted = helper.getIsGameStarted();
		
		if(!isGameStarted){
			return ;
		}
		
		if(rankingDataToken == null || rankingDataSecret == null || fbUserID == null){
			if(fbUserID != null){
				_rankingDataPendingRequest = kRankingDataRequestTypeUpdate;
				createRankingDataAuth();
			}
			return;
		}
		
		SNSConfigManager configMgr = SNSConfigManager.getConfigManager();
		SNSGameDataListener dataListener = configMgr.getGameDataListener();
		
		if(dataListener == null){
			return ;
		}
		
		int exp = dataListener.getGameResource(3);
		int level = dataListener.getGameResource(4);
		int leaf = dataListener.getGameResource(2);
		int coin = dataListener.getGameResource(1);
		
		long saveTime = configMgr.getCurrentTime();
		String UID = configMgr.getCurrentUserID();
		
		JSONObject	json = new JSONObject();
		try {
			json.put("UID", UID);
			json.put("Exp", exp);
			json.put("Level", level);
			json.put("Leaf", leaf);
			json.put("Gold", coin);
			json.put("SaveTime", saveTime);
			json.put("deviceInfo", configMgr.getDeviceInfo());

			JSONObject customJson = configMgr.getGameDataListener().getCustomInfoForFacebookRanking();
			if(customJson != null){
				json.put("custom", customJson);	
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		final String content = json.toString();
		
		AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler(){

			@Override
			public void onFailure(Throwable error, String content) {
			}

			public void onSuccess(String response) {

				try {
					SNSConfigManager configMgr = SNSConfigManager.getConfigManager();
					JSONObject json = new JSONObject(response);
					if(json.optInt("ret") == SNSRemoteDataHelper.kRemoteDataRequestSucceeded){
						// A success and a CAS error both record the time, so either one holds off
						// the next lazy update for 12 hours.
						configMgr.setNSDefaultInt("kLastUpdateFBRankingData", (int)configMgr.getCurrentTime());
					}
					else if(json.optInt("ret") == SNSRemoteDataHelper.kRemoteDataRequestErrCAS){
						configMgr.setNSDefaultInt("kLastUpdateFBRankingData", (int)configMgr.getCurrentTime());
					}
					else{
						Log.d("Facebook Ranking", "updateData failed = " + response);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			};
		};
		
		try {
			// The CAS value from the listener is sent with the update; a CAS error reply is
			// handled like success above.
			String cas = configMgr.getGameDataListener().getSavedDataCasValueForType(SNSRemoteDataHelper.kSaveDataTypeFacebook);
			String serverLink = configMgr.getSystemInfoValue("kRemoteDataServiceRoot");
			SNSRemoteDataHelper.getHelper().updateRemoteData(rankingDataToken, content, rankingDataSecret, cas, "fb_ranking", serverLink, handler);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The callback gets (0, JSONArray) on success or (1, null) on any failure. Missing credentials
	 * with a known user ID defer the call behind createRankingDataAuth. Any other missing input,
	 * including null or empty fids, reports failure at once.
	 */
	public void getRankingDataWithFIDs(final String[] fids, final SNSFBFuncCallback callback){
		

		
		if(rankingDataToken == null || rankingDataSecret == null || fbUserID == null || fids == null || fids.length == 0){
			if(fbUserID != null && (rankingDataToken == null || rankingDataSecret == null)){
				_rankingDataPendingRequest = kRankingDataRequestTypeGet;
				rankingDataPendingGetFids = fids;
				rankingDataGetHandler = callback;
				createRankingDataAuth();
		    }
			else if(callback != null){
				callback.onFuncCompleted(1, null);
		    }
			 
			return;
		}
		
		
		String [] dataTypes = new String [fids.length];
		for(int i = 0; i < fids.length; i++){
			dataTypes[i] = "fb_ranking";
		}
		
		// Each fid is paired with one data type, for example fids {"11","22"} give joinedFids "11,22" and
		// dataType "fb_ranking,fb_ranking".
		final String joinedFids = TextUtils.join(",", fids);
		final String dataType = TextUtils.join(",", dataTypes);
		
		
		AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler(){
			
			@Override
			public void onFailure(Throwable e, String content) {
				if(callback != null){
					callback.onFuncCompleted(1, null);
				}
			}



			@Override
			public void onSuccess(String response) {
				try {
					JSONObject json = new JSONObject(response);
					if(json.optInt("ret") == SNSRemoteDataHelper.kRemoteDataRequestSucceeded){
						
						JSONArray retArray = new JSONArray(); 
						
						JSONArray entities = json.getJSONArray("entities");
						for(int j = 0; j < entities.length(); j++){
							JSONObject entityItem = entities.getJSONObject(j);
							
							String fid = entityItem.optString("uuid");
							String type = entityItem.optString("type");

							// Only entities of type facebook count; optString returns an empty
							// string for a missing key, so a missing type fails the equals test.
							if(fid == null || type == null || !type.equals("facebook")){
								continue;
							}
							
							JSONArray elements = entityItem.optJSONArray("data");
							if(elements != null){
								for(int i = 0; i < elements.length(); i++){
									JSONObject item = elements.getJSONObject(i);
									String key = item.optString("key");
									if(key == null || !key.equals("fb_ranking")){
										continue;
									}
									String val = item.optString("val");
									
									if(val == null || val.length() <= 0){
										continue;
									}
									
									
									// val holds a JSON object. The first fb_ranking element of
									// each entity is taken and tagged with the entity uuid as
									// FbID, and then the inner loop stops.
									JSONObject rankingItem = new JSONObject(val);
									
									rankingItem.put("FbID", fid);
									retArray.put(rankingItem);
									break;
								}
							}
							
						}
						
						if(callback != null){
							callback.onFuncCompleted(0, retArray);
						}
						
					}
					else{
						Log.d("Facebook Ranking", "getRankingDataWithFIDs failed = " + response);
						if(callback != null){
							callback.onFuncCompleted(1, null);
						}
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
					if(callback != null){
						callback.onFuncCompleted(1, null);
					}
				}
				
			}
			
		};
		
		try {
			
			SNSConfigManager configMgr = SNSConfigManager.getConfigManager();
			String serverLink = configMgr.getSystemInfoValue("kRemoteDataServiceRoot");
			
			// Sends the joined fid list and type list with the stored token and secret; the
			// handler above turns the reply into the callback result.
			SNSRemoteDataHelper.getHelper().getRemoteData(rankingDataToken, "facebook", rankingDataSecret, joinedFids, null, dataType, serverLink, handler);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	public void loginIfNeeded(){
		
	}
	
	/**
	 * Reads the ad placement ID from system info.
	 */
	public void loadInterstitialAd(){
        SNSConfigManager configManager = SNSConfigManager.getConfigManager();
        String placementId =configManager.getSystemInfoValue("kFacebookAdsPlacementID");
	}
	
	public void getAppMessageByGraphAPI(final SNSFBFuncCallback callback){
	}
	 
}
