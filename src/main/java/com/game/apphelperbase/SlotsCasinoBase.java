/*
 * Base Cocos2d-x activity for the slots game that forwards Android lifecycle events to the SNS
 * helper singletons and builds the native Android views the game asks for. onCreate publishes the
 * instance through the static slotsCasino field, parses deep-link data and intent extras into
 * SNSConfigManager defaults via dealMessageFromUri, then starts the server session and, when
 * PLATFORM_CURRENT is 1, the Amazon session. onNewIntent repeats the same parse. The Facebook
 * invite list, selector dialog, notice prompt and loading dialog all get their layout and view ids
 * from getResourceID, which reads the app package's R classes by reflection and caches each id.
 */
package com.game.apphelperbase;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.game.apphelper.SNSGameHelper;
import com.game.utils.SNSAmazonHelper;
import com.game.utils.SNSAmazonPurchaseListener;
import com.game.utils.SNSConfigManager;
import com.game.utils.SNSDialogListener;
import com.game.utils.SNSFacebookHelper;
import com.game.utils.SNSNoticeInfoRequest;
import com.game.utils.SNSPopupWindowListener;
import com.game.utils.SNSPromotionViewController;
import com.game.utils.SNSServerHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract base for the concrete game activity. getCurrentUser, setCurrentUser, getIAPPrefix,
 * getRequestIDs, showSelectorTemplet and startPopupWindow are overrides of the two listener
 * interfaces.
 */
public abstract class SlotsCasinoBase extends Cocos2dxActivity implements SNSAmazonPurchaseListener,SNSPopupWindowListener{
	
	/**
	 * Only read in onKeyDown: while this is non-null and visible, the back key goes to
	 * closePopupWindow instead of onBackPressed.
	 */
	public LinearLayout framelayout = null;
	/**
	 * Notice prompt view. startPromptPopupWindow replaces it on each call, and
	 * flushPromptPopupWindow looks up its children, so the prompt must be started before it is
	 * refreshed.
	 */
	public LinearLayout linearLayout_prompt = null;

	
	protected enum RESOUTCE_TYPE{
		RESOURCE_APP_NAME,
		RESOURCE_ICON,
	}
	
	/**
	 * Holds the last instance that ran onCreate. Nothing in this class resets it.
	 */
	public static SlotsCasinoBase slotsCasino = null;
	
	
	
	private String currentUser;
	/**
	 * Facebook id to request id map. onStart replaces it with an empty map, so entries do not
	 * outlive a stop/start cycle, and it is null until the first onStart.
	 */
	public Map<String,String>requestIds;
	
	private int ID_app_name = 0;
	private int ID_icon = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
		SNSGameHelper.getHelper();
		// Runs before slotsCasino is set. dealMessageFromUri asks SNSGameHelper for the game
		// scheme, so the helper is obtained first.
		dealMessageFromUri();
		
		slotsCasino = this;	
		SNSGameHelperBase.loadedSlotsCasino = true;
		
		SNSGameHelper.getHelper().setSlotsCasino(this);
		SNSServerHelper.getHelper().setActivity(this);
		SNSConfigManager.getConfigManager().registerPopupWindowlistener(this);
		SNSGameHelper.getHelper().onGameSceneLoaded();
		
		// A NullPointerException from the server helper is only logged, so the remaining setup
		// below still runs.
		try
		{
			SNSServerHelper.getHelper().onGameSceneLoaded(this,savedInstanceState);
		}catch(NullPointerException e){
			e.printStackTrace();
		}
		
		/*
		 *解决UI线程中的网络IO问题 
		 *StrictMode是Android2.3以上版本包含的一个工具类
		 */
		if(Build.VERSION.SDK_INT > 9 ) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
			}
	    
		// PLATFORM_CURRENT 1 selects the Amazon path. onStart, onPause and onResume apply the same
		// check before calling SNSAmazonHelper.
		if (SNSConfigManager.PLATFORM_CURRENT == 1)
		{
			SNSAmazonHelper.getHelper().initSession(this);
		}
		FBOperationHelper.getHelper().setContext(this);
		this.addShortcutToDesktop();
		SNSServerHelper.getHelper().initSession(this);
	}

	/**
	 * Each round starts a new thread that logs memory, sleeps 5000 ms and then calls this method
	 * again. The result is a report about every 5 seconds that never stops. An interrupt only
	 * prints the trace and moves on to the next round.
	 */
	public void displayBriefMemory() 
	{
		new Thread(){
			public void run()
			{
				SNSGameHelper.getHelper().displayBriefMemory();
				
				try 
				{
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				displayBriefMemory();
			}
		}.start();
		
	}
	
	/**
	 * Reads two independent sources from the current intent. The first is a data URI whose scheme
	 * matches game config param 3, with hosts emailgift, getGift or facebook. The second is
	 * crossPromo extras. Results are written as NS default values for other code to pick up later.
	 */
	public void dealMessageFromUri(){
		Uri intentUri = this.getIntent().getData();
		
		SNSConfigManager.getConfigManager().logErrorInfo("dealMessageFromUri: intentUri:" + intentUri);
		
		if(intentUri != null){
			SNSConfigManager.getConfigManager().logErrorInfo("dealMessageFromUri:" + intentUri.toString());
		}
		if(intentUri != null){
			SNSConfigManager.getConfigManager().setContext(this);
			// request_ids is read before the scheme check, so any data URI that carries it is
			// handed to the Facebook helper.
			String request_ids = intentUri.getQueryParameter("request_ids");
			if(request_ids != null){
				SNSFacebookHelper.getHelper().setInviteRequestIdParam(request_ids);
			}
			
			String scheme = intentUri.getScheme();
			String gameScheme = SNSGameHelper.getHelper().getGameConfigParam(3);
			// This early return also skips the extras block below. A URI without a scheme, or a
			// missing game scheme, means crossPromo extras are ignored for this intent.
			if(scheme == null || gameScheme == null){
				return;
			}
			if(scheme.equals(gameScheme)){
				String htmlHost = intentUri.getHost();
				if("emailgift".equals(htmlHost))
				{
					String uid = intentUri.getQueryParameter("uid");
					String coinType = intentUri.getQueryParameter("type");
					String awardNum = intentUri.getQueryParameter("count");
					String gid = intentUri.getQueryParameter("gid");
					String sig = intentUri.getQueryParameter("sig");
					
					// putOpt drops null values. For example, a link with only uid=7 and count=50
					// gives {"uid":"7","awardNum":"50"}, with coinName and gid left out.
					JSONObject emailGiftObj = new JSONObject();
					
					try {
						emailGiftObj.putOpt("uid", uid);
						emailGiftObj.putOpt("coinName",coinType);
						emailGiftObj.putOpt("awardNum", awardNum);
						emailGiftObj.putOpt("gid", gid);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					// The signature is stored apart from the gift JSON and may be null if the link
					// had no sig.
					SNSConfigManager.getConfigManager().setNSDefaultValue("gmLinkType", "emailgift");
					SNSConfigManager.getConfigManager().setNSDefaultValue("gmLinkGift", emailGiftObj.toString());
					SNSConfigManager.getConfigManager().setNSDefaultValue("gmLinkGiftSig", sig);
							
				}
				else if("getGift".equals(htmlHost))
				{
					String gift = intentUri.getQueryParameter("gift");
					String sig = intentUri.getQueryParameter("sig");
					
					String giftContent = null;
					// Both gift and sig are required. Otherwise nothing is stored for this host.
					if((gift != null) && (sig != null)){
						try {
							// getQueryParameter has already decoded the value once, so this is a
							// second decode. For example, %257B arrives as %7B and becomes {, and
							// a plus sign becomes a space.
							giftContent = URLDecoder.decode(gift, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						SNSConfigManager.getConfigManager().setNSDefaultValue("gmLinkType", "getGift");
						SNSConfigManager.getConfigManager().setNSDefaultValue("gmLinkGift", giftContent);
						SNSConfigManager.getConfigManager().setNSDefaultValue("gmLinkGiftSig", sig);
					}
				}
				else if("facebook".equals(htmlHost)){
					// The key inside target_url is stored first. A top-level key query parameter,
					// when present, then overwrites it. If target_url has no key, null is written.
					String target_url = intentUri.getQueryParameter("target_url");
					if(target_url != null){
						Uri targetUri = Uri.parse(target_url);
						String key = targetUri.getQueryParameter("key");
						SNSConfigManager.getConfigManager().setNSDefaultValue("fb_feed_key", key);
					}
					String key = intentUri.getQueryParameter("key");
					if(key != null){
						SNSConfigManager.getConfigManager().setNSDefaultValue("fb_feed_key", key);
					}
					
				}
				
			}
		}
		
		// Extras are checked even when the intent had no data URI. Only type crossPromo is acted
		// on.
		Bundle extras = this.getIntent().getExtras();
		if(extras != null && extras.size() != 0){
			String type = extras.getString("type");
			if(type != null && type.equals("crossPromo")){
				String appID = extras.getString("appID");
				String noticeID = extras.getString("noticeID");
				String userID = extras.getString("userID");
				String sig = extras.getString("sig");
				String prizeCond = extras.getString("prizeCond");
				JSONObject crossGiftObj = new JSONObject();
				try {
					crossGiftObj.putOpt("appID", appID);
					crossGiftObj.putOpt("noticeID",noticeID);
					crossGiftObj.putOpt("userID", userID);
					crossGiftObj.putOpt("prizeCond", prizeCond);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				SNSConfigManager.getConfigManager().setNSDefaultValue("crossPromoPrizeNotice", crossGiftObj.toString());
				SNSConfigManager.getConfigManager().setNSDefaultValue("crossPromoSig", sig);
			}
		}

	}

	@Override
	public void onStart()
	{
		super.onStart();
		SNSGameHelper.getHelper().onStart();
		if (SNSConfigManager.PLATFORM_CURRENT == 1)
		{
			SNSAmazonHelper.getHelper().onStart();
		}
		// A fresh map on every start discards request ids stored before the activity was stopped.
		requestIds = new HashMap<String, String>();
	}
	
	@Override
	protected void onStop()
	{
		// onStop and onRestart form the background/foreground pair. onRestart only follows a stop,
		// so onGoesForground is not sent on first launch.
		super.onStop();
		SNSConfigManager.getConfigManager().logErrorInfo("SlotsCasino onStop");
		SNSGameHelper.getHelper().onGoesBackground();
		SNSConfigManager.getConfigManager().logErrorInfo("application goes background");
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		SNSGameHelper.getHelper().onGoesForground();
		SNSConfigManager.getConfigManager().logErrorInfo("application goes forground");
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		SNSGameHelper.getHelper().onPause();
		if (SNSConfigManager.PLATFORM_CURRENT == 1)
		{
			SNSAmazonHelper.getHelper().onPause();
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		SNSGameHelper.getHelper().onResume();
		if (SNSConfigManager.PLATFORM_CURRENT == 1)
		{
			SNSAmazonHelper.getHelper().onResume();
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// setIntent must come first because dealMessageFromUri reads getIntent().
		setIntent(intent); 
		dealMessageFromUri();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The server helper writes its state into the same bundle that onCreate later passes to
		// its onGameSceneLoaded.
		SNSServerHelper.getHelper().onSaveInstanceState(outState);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Every activity result is forwarded, whatever the request code.
		SNSGameHelper.getHelper().handleActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		SNSGameHelper.getHelper().onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Only the first back-key event is handled. Auto-repeats from a held key fall through to
		// super.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) 
		{
			if(this.framelayout !=null && this.framelayout.getVisibility() == View.VISIBLE)
			{
				this.closePopupWindow();
			}
			else
			{
				onBackPressed();
			}
			// Returning true consumes the key in both branches.
			return true;
		}
		return super.onKeyDown(keyCode,event);
	}
	
	@Override
	public void onBackPressed()
	{
		// super is not called, so the activity is not finished here. The game handles the back
		// action through the Lua "back" event.
		showExitPromptDialog();
	}
	
	public void showExitPromptDialog()
	{
		SNSGameHelper.getHelper().callLuaEvent("back");
	}
	
	private void addShortcutToDesktop()
	{
		int hasAdded = SNSConfigManager.getConfigManager().getNSDefaultInt("addShortcut");
		if (hasAdded == 1)
		{
			return;
		}
	}
	
	/**
	 * Returns true when the launcher's favorites table holds a row titled with this app's app_name
	 * string. The launcher provider authority is found by its READ_SETTINGS permission first, then
	 * by its WRITE_SETTINGS permission.
	 */
	public boolean hasShortCut()
	{
		String authority=getAuthorityFromPermission(this,  
                "com.android.launcher.permission.READ_SETTINGS");
		if(authority == null) {    
          authority=getAuthorityFromPermission(this,  
               "com.android.launcher.permission.WRITE_SETTINGS");
		}
		
		if(authority == null) {
			Log.e("", "no authority");
			return false;
		}
		
		Log.e("", "authority:"+authority);
		
		Uri uri = Uri.parse("content://"+ authority +  "/favorites?notify=true");    
		String name = getResources().getText(getResourceID("string", 
		"app_name")).toString();
		Cursor cursor = getContentResolver().query(uri, null, "title=?", new String[] {name},null);     
		// The cursor is closed on both the found and the not-found paths.
		if(cursor != null && cursor.moveToFirst()) {        
					cursor.close();
					return true;
		}  
		if(cursor != null) {
			cursor.close();
		}
		return false;
	}
	
	/**
	 * Scans the providers of every installed package and returns the authority of the first one
	 * whose read or write permission equals the given string. The result depends on
	 * PackageManager's list order. Returns null when nothing matches or permission is null.
	 */
	static String getAuthorityFromPermission(Context context, String permission){
		if(permission==null)    
			return null;
			List<PackageInfo> packInfos= context.getPackageManager().getInstalledPackages(PackageManager.GET_PROVIDERS);   
			if(packInfos!=null)    
			{  
				for(PackageInfo info:packInfos)    
				{  
					ProviderInfo [] providers=info.providers;  
					if(providers!=null)     
					{  
							for(ProviderInfo provider:providers)      
							{  
								if(permission.equals(provider.readPermission))        
								{  
									return provider.authority; 
								} 
								if(permission.equals(provider.writePermission))        
								{ 
									return provider.authority; 
								}
							}
					} 
				}
			}
			
			return null;
	}
	
	public void storeRequestId(String facebookId,String requestId)
	{
		// One request per Facebook id: a later call for the same id overwrites the earlier one.
		// Throws if called before onStart has created the map.
		this.requestIds.put(facebookId, requestId);
	}
	
	@Override
	public String getCurrentUser()
	{
		return this.currentUser;
	}

	@Override
	public void setCurrentUser(String currentUser)
	{
		this.currentUser = currentUser;
	}
	
	@Override
	public String getIAPPrefix()
	{
		// Adds the separator so callers can append a product suffix, for example prefix abc
		// becomes "abc.".
		return SNSConfigManager.getConfigManager().getIAPPrefix() + ".";
	}
	
	@Override
	public Map<String,String> getRequestIDs()
	{
		return this.requestIds;
	}
	
	// facebook
	public LinearLayout fb_framelayout = null;
	/**
	 * Created during construction on the main thread, so runnables posted here run on the UI
	 * thread.
	 */
	public Handler imgHandler = new Handler();

	/**
	 * Shows the invite list inside fb_framelayout, creating the container once and clearing it on
	 * later calls. An empty list returns before anything is shown.
	 */
	public void showFaceBookInviteFriendsList(final ArrayList<HashMap<String, Object>> friendList)
	{
		if(friendList.size() == 0)
			return;
		
		final LinearLayout.LayoutParams fl = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
		final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		final LayoutInflater inflater = LayoutInflater.from(this);

		if(fb_framelayout == null)
		{
			fb_framelayout = new LinearLayout(this);
			fb_framelayout.setLayoutParams(fl);
			fb_framelayout.setGravity(Gravity.CENTER);
			this.addContentView(fb_framelayout, fl);
		}
		else
		{
			fb_framelayout.removeAllViews();
		}
		fb_framelayout.setVisibility(View.VISIBLE);
		
		final LinearLayout inviteView = (LinearLayout) inflater.inflate(
				this.getResourceID("layout", "fb_list_users"), null);
		inviteView.setGravity(Gravity.TOP| Gravity.LEFT);
		
		DisplayMetrics dm = new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics(dm); 

		// The list is sized to two-thirds of the width and four-fifths of the height, less 50 px
		// each. A 1280x720 screen gives 853-50=803 by 576-50=526.
		int list_width = dm.widthPixels*2/3 -50;
		int list_height = dm.heightPixels*4/5 -50;
		
		TextView close_btn = (TextView)inviteView.findViewById(getResourceID("id", "button_close"));
		close_btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				fb_framelayout.setVisibility(View.GONE);
			}
		});

		final ListView list = (ListView) inviteView.findViewById(getResourceID("id","fb_listView"));
		// Maps the ItemImage, ItemTitle and ItemText keys of each friend map to the row views of
		// fb_list_items.
		SimpleAdapter listItemAdapter = new SimpleAdapter(this,
				friendList, this.getResourceID("layout", "fb_list_items"), new String[] {
						"ItemImage", "ItemTitle", "ItemText" },
				new int[] { this.getResourceID("id", "FB_USER_ItemImage"),this.getResourceID("id", "FB_USER_ItemTitle"),this.getResourceID("id", "FB_USER_ItemText") }) {
			// The image value is treated as a picture URL. Each bind downloads on its own thread,
			// then posts the 100x100 result back to the UI thread through imgHandler. A failed
			// download leaves the image unchanged.
			@Override
			public void setViewImage(final ImageView imageView, final String value) {
				if (imageView.getId() == getResourceID("id","FB_USER_ItemImage")) {
					new Thread(){
						public void run(){
							final Bitmap img = returnBitMap(value);
							imgHandler.post(new Runnable(){
							
								public void run()
								{
									if(img != null)
										imageView.setImageBitmap(img);
								}
							});
						}
					}.start();	
				}
			}
		};
		
		list.setAdapter(listItemAdapter);
		
		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				list_width, list_height);
		list.setLayoutParams(params);
		
		
		TextView send_btn = (TextView)inviteView.findViewById(getResourceID("id", "button_send"));
		send_btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				fb_framelayout.setVisibility(View.GONE);
				
				// Collects the ItemText of checked rows, comma-joined. getChildAt returns null
				// past the rows that exist as child views, and the null check skips those.
				StringBuffer selectItems = new StringBuffer();
				for(int i=0;i<list.getCount();i++) 
				{
					View itemView = list.getChildAt(i);
					if(itemView != null && ((CheckBox)itemView.findViewById(getResourceID("id", "FB_USER_CheckBox1"))).isChecked())
					{
						TextView item = (TextView)list.getChildAt(i).findViewById(getResourceID("id", "FB_USER_ItemText"));
						selectItems.append(item.getText().toString());
						if(i<list.getCount() -1)
						{
							selectItems.append(",");
						}
					}
				}
			}
		});

		fb_framelayout.addView(inviteView, lp);
		
	}
	
	
	/**
	 * Shows a list dialog whose rows carry an image, a title and an id. Clicking a row passes the
	 * id text to dealSelectorItem and closes the dialog.
	 */
	@Override
	public void showSelectorTemplet(String title,ArrayList<HashMap<String, Object>> selectorsList)
	{
		LinearLayout layout = new LinearLayout(this);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

		ListView listView = new ListView(this);
		listView.setFadingEdgeLength(0);
		SimpleAdapter listItemAdapter = new SimpleAdapter(this, selectorsList,
				getResourceID("layout", "vip_info_items"), new String[] {"ItemImage", "ItemTitle", "ItemId" },
				new int[] { getResourceID("id", "vip_info_items_ItemImage"),getResourceID("id", "vip_info_items_ItemTitle"),getResourceID("id", "vip_info_items_ItemId")})
	    {
			@Override
			public void setViewImage(final ImageView imageView, final String value)
			{
				// Image names are tried as an asset first. If the asset cannot be opened, the
				// first remote folder path is tried. If both fail, the row keeps its default
				// image.
				if (imageView.getId() == getResourceID("id", "vip_info_items_ItemImage"))
				{
					InputStream is = null;
					try
					{
						is = getResources().getAssets().open(value);  
					}
					catch(Exception e)
					{
						 String picPath = SNSGameHelper.getHelper().getRemoteFolderPath()[0] + "/" + value;
						 File file = new File(picPath);
						 if(file.exists())
						 {
							try
							{
								is = new FileInputStream(picPath);
							}catch(FileNotFoundException e1)
							{
								e1.printStackTrace();
							}
						 }
					}
					
					if(is == null)
						return;

					// The stream is closed right after decoding because the bitmap no longer needs
					// it.
					Bitmap bm= BitmapFactory.decodeStream(is);
					try
					{
						is.close();
					}catch(IOException e)
					{
						e.printStackTrace();
					}
					imageView.setImageDrawable(new BitmapDrawable(null, bm));
				}
			}
	    };
	    listView.setAdapter(listItemAdapter);
	    
	    layout.addView(listView);

		AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title).setView(layout).setNegativeButton(
				SNSConfigManager.getConfigManager().getLocalizedString(
						"Cancel", "Cancel"),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).create();
	    
	    // Outside touches do not close the dialog. Cancel, the back key or a row click do.
	    dialog.setCanceledOnTouchOutside(false);
	    dialog.show();
	    
		// The click listener is attached after show, and it captures the dialog so a selection can
		// cancel it.
		listView.setOnItemClickListener(new OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				TextView itemID = (TextView)v.findViewById(getResourceID("id", "vip_info_items_ItemId"));
				SNSGameHelper.getHelper().dealSelectorItem(itemID.getText().toString());
				dialog.cancel();
			}
		});		
	}
	

	/* notice view*/
	public void startPromptPopupWindow()
	{
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		LayoutInflater inflater = LayoutInflater.from(this);
	
		if(this.linearLayout_prompt != null)
		{
			ViewGroup group = (ViewGroup)linearLayout_prompt.getParent();
			if(group != null)
			{
				group.removeView(linearLayout_prompt);
			}
		}

		this.linearLayout_prompt = (LinearLayout) inflater.inflate(getResourceID("layout", "layout_prompt_popup"), null);
		this.linearLayout_prompt.setBackgroundColor(0xCC000000);
		this.addContentView(this.linearLayout_prompt, lp);
		Button btn_sns_promo_ok = (Button) linearLayout_prompt.findViewById(getResourceID("id", "sns_promo_ok"));
		btn_sns_promo_ok.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View paramView)
			{
				// OK runs the current notice's action and then hides the prompt without moving to
				// another notice.
				SNSPromotionViewController.getController().doNoticeAction();
				linearLayout_prompt.setVisibility(View.GONE);
			}
		});
		
		
		Button btn_sns_promo_next = (Button) linearLayout_prompt.findViewById(getResourceID("id", "sns_promo_next"));
		btn_sns_promo_next.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View paramView)
			{
				// Next and previous move the controller's position first, then redraw with
				// autoSearch false. Only the first display from startPromptPopupWindow passes
				// true.
				SNSPromotionViewController.getController().nextNotice();
				flushPromptPopupWindow(false);
			}
		});
		
		Button btn_sns_promo_previous = (Button) linearLayout_prompt.findViewById(getResourceID("id", "sns_promo_previous"));
		btn_sns_promo_previous.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View paramView)
			{
				SNSPromotionViewController.getController().previousNotice();
				flushPromptPopupWindow(false);
			}
		});
		
		Button btn_sns_promo_close = (Button) linearLayout_prompt.findViewById(getResourceID("id", "sns_promo_close"));
		btn_sns_promo_close.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View paramView)
			{
				linearLayout_prompt.setVisibility(View.GONE);
			}
		});
		
		linearLayout_prompt.setVisibility(View.VISIBLE);
		flushPromptPopupWindow(true);
	}

	
	/**
	 * Redraws the prompt for the controller's current notice. With no notices, or no current
	 * notice, it returns and leaves the view as it was.
	 */
	public void flushPromptPopupWindow(boolean autoSearch)
	{
		int countNotice = SNSPromotionViewController.getController().getNoticeCount();
		if (0 == countNotice)
		{
			return;
		}
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		JSONObject noticeObj = SNSPromotionViewController.getController().getCurrentNotice(autoSearch);
		if (null == noticeObj)
		{
			return;
		}
		int noticeType = noticeObj.optInt("type");
		int noticeID = noticeObj.optInt("id");
		// Type 4 shows a local picture instead of the message text. The file name comes from the
		// notice id, picVer and mapped country code. If the file is missing, the method returns
		// before the badge, buttons, view status and report steps below.
		if (4 == noticeType)
		{
			int noticePicVer = noticeObj.optInt("picVer");
			String countryCode = noticeObj.optString("country");
			String code = mgr.getNoticeCountryCode(countryCode);
			String imageFile = mgr.getLocalNoticeImageFileName(noticeID, noticePicVer, code);
			String fileName = mgr.getNoticeImagePath() + "/" + imageFile;
			File file = new File(fileName);
			if (!file.exists())
			{
				return;
			}
			ImageView image = (ImageView) linearLayout_prompt.findViewById(getResourceID("id", "sns_promo_imgcontent"));
			image.setVisibility(View.VISIBLE);
			Drawable drawable = Drawable.createFromPath(fileName);
			image.setImageDrawable(drawable);
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			android.view.ViewGroup.LayoutParams ll = image.getLayoutParams();
			// Height is fixed at half the screen and width keeps the aspect ratio. A 600x400
			// picture on a 1080-high screen gets height 540 and width 600*540/400=810.
			int maxHeight = dm.heightPixels * 1 / 2;
			
			ll.width = drawable.getIntrinsicWidth() * maxHeight / drawable.getIntrinsicHeight();
			ll.height = maxHeight;
			image.setLayoutParams(ll);
			TextView textView = (TextView) linearLayout_prompt.findViewById(getResourceID("id", "sns_promp_content"));
			textView.setVisibility(View.GONE);
		}
		else
		{
			TextView textView = (TextView) linearLayout_prompt.findViewById(getResourceID("id", "sns_promp_content"));
			textView.setVisibility(View.VISIBLE);
			textView.setText(noticeObj.optString("message"));
			ImageView image = (ImageView) linearLayout_prompt.findViewById(getResourceID("id", "sns_promo_imgcontent"));
			image.setVisibility(View.GONE);
		}

		ImageView viewed = (ImageView) linearLayout_prompt.findViewById(getResourceID("id", "sns_promo_new"));
		// A shown value of 1 hides the "new" marker. A missing field reads as 0, so the marker is
		// shown.
		if (1 == noticeObj.optInt("shown"))
		{
			viewed.setVisibility(View.GONE);
		}
		else
		{
			viewed.setVisibility(View.VISIBLE);
		}
		
		Button btn_sns_promo_ok = (Button) linearLayout_prompt.findViewById(getResourceID("id", "sns_promo_ok"));
		btn_sns_promo_ok.setVisibility(View.VISIBLE);
		// Next and previous are made visible only when there is more than one notice. For a single
		// notice, their visibility comes from the layout.
		if (countNotice > 1)
		{
			Button btn_sns_promo_next = (Button) linearLayout_prompt.findViewById(getResourceID("id", "sns_promo_next"));
			btn_sns_promo_next.setVisibility(View.VISIBLE);
			Button btn_sns_promo_previous = (Button) linearLayout_prompt.findViewById(getResourceID("id", "sns_promo_previous"));
			btn_sns_promo_previous.setVisibility(View.VISIBLE);
		}
		
		// Records that this notice was viewed, then reports a view action for positive ids only. A
		// missing id reads as 0 and is not reported.
		SNSPromotionViewController.getController().setViewStatus(noticeObj);
		if (noticeID > 0)
		{
			SNSNoticeInfoRequest.reportNoticeRequet("" + noticeID, "" + SNSNoticeInfoRequest.kSNSNoticeActionTypeView);
		}
	}

	public void closePopupWindow()
	{
	}
	
	private static Bitmap drawableToBitmap(Drawable drawable) {  
	    // 取 drawable 的长宽  
	    int w = drawable.getIntrinsicWidth();  
	    int h = drawable.getIntrinsicHeight();  
	    // 取 drawable 的颜色格式  
	    Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Config.ARGB_8888 : Config.RGB_565;  // 建立对应 bitmap  
	    Bitmap bitmap = Bitmap.createBitmap(w, h, config);  // 建立对应 bitmap 的画布  
	    Canvas canvas = new Canvas(bitmap);  
	    drawable.setBounds(0, 0, w, h);  // 把 drawable 内容画到画布中 
	           
	    drawable.draw(canvas); 
	    return bitmap; 
	} 
	
	/**
	 * 根据URL下载图片并缩放为100x100
	 */
	public static Bitmap returnBitMap(String url)
	{
		URL myFileUrl = null;
		Bitmap bitmap = null;
		try
		{
			myFileUrl = new URL(url);
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}
		if (myFileUrl == null)
		{
			return null;
		}
		try
		{
			HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		return resizeBitmap(bitmap,100f,100f); 
	}
	
	/** 
	* 按将制定的图片参数缩放 
	* @param bitmap 原图 
	* @param width 目标宽度 
	* @param height 目标高度 
	*/ 
	private static Bitmap resizeBitmap(Bitmap bitmap,float width,float height){ 
		if(bitmap == null){
			return null;
		}
		Matrix matrix = new Matrix(); 
		// Each axis is scaled on its own, so the aspect ratio is not kept. A 200x50 bitmap gets
		// factors 0.5 and 2.0 and becomes 100x100.
		matrix.postScale(width/bitmap.getWidth(), height/bitmap.getHeight()); 
		return  Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix,true);
	}

	/**
	 * Maps "type.key", such as "layout.fb_list_users", to the resolved resource id. Only
	 * successful lookups are stored.
	 */
	private JSONObject resIDCache = new JSONObject();
	
	/**
	 * Looks up the static field named key on the class packageID + ".R$" + type. For example, "id"
	 * and "button_close" read button_close from the app's R$id class. On any failure it shows an
	 * alert naming the resource and returns 0. Because failures are not cached, the next call
	 * tries again.
	 */
	private int getResourceID(String type,String key)
	{
		int ID = 0;
		String resouce_name = type+"."+key;
		if(resIDCache.has(resouce_name)){
			return resIDCache.optInt(resouce_name);
		}
		SNSConfigManager conMgr = SNSConfigManager.getConfigManager();
		String packageID = conMgr.getPackageID();
		String className = packageID + ".R$" + type;
		try {
			Class rclss = Class.forName(className);
		    Field field = rclss.getDeclaredField(key);
		    ID = field.getInt(null);
		    resIDCache.put(resouce_name, ID);
		} catch (Exception e) {
			e.printStackTrace();
			conMgr.showAlertDialog("Alert", resouce_name, new String[]{"ok"}, new SNSDialogListener(){
                
                @Override
                public void onButtonClick(int buttonIndex)
                {

                }
            });
			return 0;
		}
		return ID;
	}
    
    /**
     * The dialog from the latest showLoadingDialog call. hideLoadingDialog dismisses that dialog
     * and clears the field, so a second hide does nothing.
     */
    Dialog loadingDialog = null;
    public void showLoadingDialog()
    {
            loadingDialog = createLoadingDialog(this);
            loadingDialog.show();
    }
    
    public void hideLoadingDialog()
    {
            if(loadingDialog != null)
            {
                    loadingDialog.dismiss();
                    loadingDialog =null;	
            }
    }
    
    /**
     * Builds an undismissable spinner dialog with a localized "loading" text. Its content is the
     * dialog_view sub-layout, not the inflated root.
     */
    public Dialog createLoadingDialog(Context context) { 
	    LayoutInflater inflater = LayoutInflater.from(context); 
	    View v = inflater.inflate(getResourceID("layout", "loading_dialog"), null);// 得到加载view 
	    LinearLayout layout = (LinearLayout) v.findViewById(getResourceID("id", "dialog_view"));// 加载布局 
	    ImageView spaceshipImage = (ImageView) v.findViewById(getResourceID("id", "dialog_img")); 
	    TextView tipTextView = (TextView) v.findViewById(getResourceID("id", "dialog_tipTextView"));// 提示文字 
	    // 加载动画 
	    Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation( context, getResourceID("layout", "loading_animation")); 
	    // 使用ImageView显示动画 
	    spaceshipImage.startAnimation(hyperspaceJumpAnimation); 
	    tipTextView.setText(SNSConfigManager.getConfigManager().getLocalizedString("loading"));// 设置加载信息 
	    Dialog loadingDialog = new Dialog(context);
	    loadingDialog.setCancelable(false);// 不可以用“返回键”取消 
	    loadingDialog.setContentView(layout, new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));// 设置布局 
	    return loadingDialog;
	}
	
	/**
	 * Shows a short toast. Toast.makeText needs a thread with a Looper, such as the UI thread.
	 */
	public void showMessage(String title)
	{
		Toast.makeText(this, title, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void startPopupWindow(){    	
		
	}
}
