/*
 * Binds the player's game data to an email and password account on a remote data service, and
 * keeps the returned token, secret, uid and email in the config manager's key-value store. One
 * shared instance, built by getHelper, reads those values back when it is created. bindEmail or
 * showBindEmailTip open an input dialog whose OK handler starts createAuth, and the response
 * either saves the new credentials or offers to switch to an existing account. updateData pushes a
 * length-prefixed bundle of user info, save data and stats. getRemoteData pulls that bundle,
 * verifies it and writes it to save.dat, then finishes through loadDataDone or loadDataCancel;
 * currentTask lets only one request run at a time, and gameStatus decides how a finished load
 * continues.
 */
package com.game.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared helper reached through getHelper; all state lives in instance fields that the dialogs and
 * response callbacks read and change.
 */
public class SNSBindMailHelper {
	// keys of the locally saved token data
	private final static String BIND_EMAIL = "email";
	/**
	 * saveToken writes under these keys and readToken reads them back; BIND_EMAIL is also sent as
	 * the entity type and matched against each entry's type in getRemoteData.
	 */
	private final static String EMAIL_REMOTE_DATA_TOKEN = "kEmailRDToken";
	private final static String EMAIL_REMOTE_DATA_SECRET = "kEmailRDSecret";
	private final static String EMAIL_REMOTE_DATA_UID = "kEmailRDAccessUid";

	// local saved/restored data
	private String savedEmail;
	/**
	 * A non-null token is all isLoggedIn checks; updateData and getRemoteData also need the secret
	 * before sending anything.
	 */
	private String remoteDataToken;
	private String remoteDataSecret;
	private String remoteDataUid;
	/**
	 * Text from the dialog's two fields; it refills the dialog when it reopens, is sent by
	 * createAuth, and is put into the backup email body.
	 */
	private String inputEmail;
	private String inputPassword;

	/**
	 * createAuth, updateData and getRemoteData each return at once unless currentTask is NONE.
	 * Each sets it after handing off its request, and every response callback resets it first, so
	 * only one remote request runs at a time.
	 */
	private static final int CURRENT_TASK_NONE = 0;
	private static final int CURRENT_TASK_CREATE = 1;
	private static final int CURRENT_TASK_UPDATE = 2;
	private static final int CURRENT_TASK_GET = 3;
	private int currentTask = CURRENT_TASK_NONE; // create/update/get

	/**
	 * Created on the first getHelper call and returned on every later call.
	 */
	private static SNSBindMailHelper sHelper;
	private SNSConfigManager mgr;

	/**
	 * initHelper clears the just-got flag and initSession loads the stored credentials, so the
	 * returned instance already knows whether an account is bound.
	 */
	public static SNSBindMailHelper getHelper() {
		if (sHelper == null) {
			sHelper = new SNSBindMailHelper();
			sHelper.initHelper();
			sHelper.initSession();
		}
		return sHelper;
	}

	/**
	 * A direct constructor call skips initHelper and initSession, so the credential fields stay
	 * null until initSession runs.
	 */
	public SNSBindMailHelper() {
		// re-use mgr
		mgr = SNSConfigManager.getConfigManager();
	}

	private void initHelper() {
		bDataJustGot = false;
	}

	public void initSession() {
		readToken();
	}

	/**
	 * Only the token is checked; the secret and uid are not.
	 */
	public boolean isLoggedIn() {
		return remoteDataToken != null;
	}


	/**
	 * Set by a successful getRemoteData; callers read it and clear it with setIsSaveDataJustGot.
	 */
	public boolean isSaveDataJustGot() {
		return bDataJustGot;
	}

	public void setIsSaveDataJustGot(boolean just) {
		bDataJustGot = just;
	}

	/**
	 * Writes all four current field values; readToken reads the same four keys, so the two must
	 * change together.
	 */
	private void saveToken() {
		mgr.setNSDefaultValue(BIND_EMAIL, savedEmail);
		mgr.setNSDefaultValue(EMAIL_REMOTE_DATA_TOKEN, remoteDataToken);
		mgr.setNSDefaultValue(EMAIL_REMOTE_DATA_SECRET, remoteDataSecret);
		mgr.setNSDefaultValue(EMAIL_REMOTE_DATA_UID, remoteDataUid);
	}

	private void readToken() {
		savedEmail = mgr.getNSDefaultValue(BIND_EMAIL);
		remoteDataToken = mgr.getNSDefaultValue(EMAIL_REMOTE_DATA_TOKEN);
		remoteDataSecret = mgr.getNSDefaultValue(EMAIL_REMOTE_DATA_SECRET);
		remoteDataUid = mgr.getNSDefaultValue(EMAIL_REMOTE_DATA_UID);
	}

	/**
	 * Reached only from the OK button of the input dialog after its checks pass.
	 */
	private void startBind() {
		createAuth();
	}

	/**
	 * Sends the typed email and password. A success with newuser 1 saves the credentials at once;
	 * a success for an existing account holds them in accountSwitchInfo until the user confirms.
	 * Each error status shows a dialog that leads back to the prompt.
	 */
	private void createAuth() {
		if (currentTask != CURRENT_TASK_NONE) {
			return;
		}
		if (inputEmail == null || inputPassword == null
				|| inputEmail.length() == 0 || inputPassword.length() == 0) {
			return;
		}

		AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String s) {
				// Reset before parsing, so a JSONException below does not leave the helper
				// blocked, and a dialog that leads back to createAuth is not refused.
				currentTask = CURRENT_TASK_NONE;
				try {
					JSONObject json = new JSONObject(s);
					int status = json.optInt("ret");
					if (status == SNSRemoteDataHelper.kRemoteDataRequestSucceeded) {
						// the response holds token and secret, so it is not logged
						Log.d("Bind Email", "createRemoteDataAuth onSuccess");

						// optInt gives 0 when the field is missing, so any value but 1 takes the
						// existing-account branch.
						int isNewUser = json.optInt("newuser");
						if (isNewUser == 1) {
							savedEmail = inputEmail;

							remoteDataToken = json.optString("token");
							remoteDataSecret = json.optString("secret");
							// The uid is read as an int and stored as text; a missing uid becomes
							// "0".
							remoteDataUid = String.valueOf(json.optInt("uid"));
							saveToken();

							showEmailPasswordHint();
						} else {
							// this account is used, ask user if to switch to
							// this account
							accountSwitchInfo = new HashMap<String, String>();
							accountSwitchInfo.put("email", inputEmail);
							accountSwitchInfo.put("token", json.optString("token"));
							accountSwitchInfo.put("secret", json.optString("secret"));
							accountSwitchInfo.put("uid", String.valueOf(json.optInt("uid")));
							showSwitchAccountAlert();
						}
					} else if (status == SNSRemoteDataHelper.kRemoteDataRequestErrPassword) {
						// password error
						showPasswordErr();
						Log.d("Bind Email", "createRemoteDataAuth failed = "
								+ s);
					} else if (status == SNSRemoteDataHelper.kRemoteDataRequestErrDeviceMax) {
						// Device limit reached
						showDeviceReachMaxErr();
						Log.d("Bind Email", "createRemoteDataAuth failed = "
								+ s);
					} else {
						// unknown error
						String msg = json.optString("msg");
						if (msg != null && msg.length() != 0) {
							showCommonError(msg);
						}
						Log.d("Bind Email", "createRemoteDataAuth failed = "
								+ s);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				currentTask = CURRENT_TASK_NONE;
				// showCommonError's OK button reopens the prompt, so the user can retry with the
				// same input.
				showCommonError(mgr.getLocalizedString("Network connection failed, please try again later."));
			}
		};

		if (inputEmail == null || inputPassword == null)
			return;
		try {
			SNSConfigManager mgr = SNSConfigManager.getConfigManager();

			String rds = mgr
					.getSystemInfoValue("kRemoteDataServiceRoot");
			// An exception here or in the request call is caught below before currentTask is set,
			// so no request is marked as running.
			String saveKey = mgr.getGameDataListener().getSavedDataKeyForType(SNSRemoteDataHelper.kSaveDataTypeEmail);
			SNSRemoteDataHelper.getHelper().createRemoteDataAuth(inputEmail,
					BIND_EMAIL, inputPassword,
					"default key", saveKey, rds, true,
					responseHandler);
			// Set only once the request call has returned without throwing.
			currentTask = CURRENT_TASK_CREATE;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Skips the push if the last success is less than 12 * 3600 getCurrentTime units old. Example:
	 * now 100000 gives a cutoff of 56800; a stored 60000 returns early, a stored 50000 pushes.
	 * DEBUG_MODE always pushes.
	 */
	public void updateDataLazy() {
		if (!SNSConfigManager.DEBUG_MODE) {
			long now = mgr.getCurrentTime();
			long lastUpdate = mgr.getNSDefaultInt("kLastUpdateAWS");
			if (lastUpdate > now - 12 * 3600) {
				return;
			}
		}
		updateData();
	}

	/**
	 * Sends nothing unless no task runs, token and secret exist, the game has started, a listener
	 * exists and the export is at least three characters long.
	 */
	public void updateData() {
		if (currentTask != CURRENT_TASK_NONE) {
			return;
		}
		if (remoteDataToken == null || remoteDataSecret == null) {
			return;
		}
		// prevent invoking this if data has not read in from disk or initial
		// load from AWS
		if (!SNSServerHelper.getHelper().getIsGameStarted()) {
			return;
		}
		SNSGameDataListener l = mgr.getGameDataListener();
		if (l == null) {
			return;
		}
		String save = l.exportToString();
		if (save == null || save.length() < 3) {
			return;
		}
		// The listener's resources at indices 3, 4, 2 and 1 go into the Exp, Level, Leaf and Gold
		// keys below.
		int exp = l.getGameResource(3);
		int level = l
				.getGameResource(4);
		int leaf = l.getGameResource(2);
		int gold = l.getGameResource(1);
		long saveTime = mgr.getCurrentTime();

		// Statistic Data
		String statDict = SNSStatsHelper.getHelper().exportToDictionary()
				.toString();
		// UID
		String uid = mgr.getCurrentUserID();
		// JSON
		JSONObject json = new JSONObject();
		// A failed put is only printed, and the user info is sent with whatever keys were added.
		try {
			json.put("UID", uid);
			json.put("Exp", exp);
			json.put("Level", level);
			json.put("Leaf", leaf);
			json.put("Gold", gold);
			json.put("SaveTime", saveTime);
			json.put("deviceInfo", mgr.getDeviceInfo());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		String SNSUserInfo = json.toString();
		// Each section is written as name, length, content, so a reader can cut each content out
		// by its length even if it holds '|'. Example: user info "{}" starts the text with
		// "|SNSUserInfo|2|{}|SAVEDATA|". Lengths are String.length() values.
		String pushFormat = "|SNSUserInfo|%d|%s|SAVEDATA|%d|%s|stat2|%d|%s";
		String pushText = String.format(pushFormat, SNSUserInfo.length(), SNSUserInfo,
				save.length(), save, statDict.length(), statDict);

		AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String s) {
				currentTask = CURRENT_TASK_NONE;
				try {
					JSONObject json = new JSONObject(s);
					int status = json.optInt("ret");
					// The time is cast to int and stored as kLastUpdateAWS, which updateDataLazy
					// compares against.
					if (status == SNSRemoteDataHelper.kRemoteDataRequestSucceeded) {
						int now = (int) mgr.getCurrentTime();
						mgr.setNSDefaultInt("kLastUpdateAWS", now);
					} else if (status == SNSRemoteDataHelper.kRemoteDataRequestErrCAS) {
						// reload data
						mgr.setNSDefaultInt("kForceLoadAWS", 1);
					} else {
						Log.d("Bind Email", "updateData failed = " + s);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				// kLastUpdateAWS is not touched, so updateDataLazy still measures from the last
				// successful push.
				currentTask = CURRENT_TASK_NONE;
			}
		};
		try {
			// The CAS value from the listener is sent with the push; a mismatch comes back as
			// kRemoteDataRequestErrCAS.
			String cas = mgr.getGameDataListener().getSavedDataCasValueForType(SNSRemoteDataHelper.kSaveDataTypeEmail);

			String rds = mgr
					.getSystemInfoValue("kRemoteDataServiceRoot");
			SNSRemoteDataHelper.getHelper().updateRemoteData(remoteDataToken,
					pushText, remoteDataSecret, cas, null, rds,
					responseHandler);
			currentTask = CURRENT_TASK_UPDATE;
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Requests the entities of type BIND_EMAIL stored for savedEmail, then rebuilds the local
	 * save, user ID and stats from the result.
	 */
	public void getRemoteData() {
		if (currentTask != CURRENT_TASK_NONE) {
			return;
		}
		if (remoteDataToken == null || remoteDataSecret == null) {
			return;
		}

		AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String s) {
				currentTask = CURRENT_TASK_NONE;
				try {
					JSONObject json = new JSONObject(s);
					int status = json.optInt("ret");
					if (status == SNSRemoteDataHelper.kRemoteDataRequestSucceeded) {
						// parse data
						JSONArray entries = json.optJSONArray("entities");
						String pushText = null;
						// Only entries whose uuid equals savedEmail and whose type is BIND_EMAIL
						// count. The inner break leaves only the inner loop, so a later matching
						// entry with a "default" key replaces pushText.
						for (int ii = 0; entries != null && ii < entries.length(); ii ++) {
							JSONObject entry = entries.getJSONObject(ii);
							if (entry == null) {
								continue;
							}
							// only the "email" type is used
							String uuid = entry.optString("uuid");
							String type = entry.optString("type");
							if (uuid == null || type == null) {
								continue;
							}
							if (!uuid.equals(savedEmail) || !type.equals(BIND_EMAIL)) {
								continue;
							}
							JSONArray entityData = entry.optJSONArray("data");
							if (entityData != null) {
								for (int jj = 0; jj < entityData.length(); jj ++) {
									JSONObject current = entityData.getJSONObject(jj);
									String entityKey = current.optString("key");
									// use default key
									if (entityKey != null && entityKey.equals("default")) {
										pushText = current.optString("val");
										break;
									}
								}
							}
						}
						// No matching data cancels the load and clears kForceLoadAWS.
						if (pushText == null || pushText.length() < 1) {
							loadDataCancel(true);
							return;
						}
						// parse push data
						JSONObject saveData = mgr.parseSaveDataFromServer(pushText);
						String saveDataContent = saveData.optString("SAVEDATA");
						// The hash check comes before any write, so a rejected bundle leaves
						// save.dat and the stats as they were.
						boolean verified = mgr.verifySaveDataWithHash(saveDataContent);
						if (!verified) {
							mgr.logErrorInfo("invalid save data, try again: " + json.toString());
							loadDataCancel(true);
							return;
						}
						// write data value to file
						try {
							// save data from server
							OutputStream saver = mgr.getContext().openFileOutput(
									"save.dat", Context.MODE_PRIVATE);
							SNSFileUtil.writeTextToOutputStream(saver, saveDataContent);
							saver.close();
						} catch (Exception ex) {
							loadDataCancel(true);
							mgr.logException(ex);
							return;
						}
						// Set here and again in loadDataDone; a later JSON failure cancels the
						// load, but the flag stays set and save.dat stays written.
						bDataJustGot = true;
						// reset stats
						String statsPath = SNSStatsHelper.getHelper().getGameStatsFile();
						// The old stats file is removed before the downloaded stats are imported
						// and saved, so nothing from the previous account survives.
						if (mgr.isUserFileExists(statsPath))
						{
							String absPath = mgr.getDocumentRootPath() + "/" + statsPath;
							mgr.removeUserFileAtPath(absPath);
						}
						// set current userid
						String accInfo = saveData.optString("SNSUserInfo");
						// If SNSUserInfo or stat2 is not valid JSON, the catch below cancels the
						// load after the save file is already written.
						JSONObject accInfoDic = new JSONObject(accInfo);
						String uid = accInfoDic.optString("UID");
						mgr.setCurrentUserID(uid);
						// save
						mgr.saveConfigInfo();
						// reload stats
						String statData = saveData.optString("stat2");
						JSONObject statDic = new JSONObject(statData);
						SNSStatsHelper.getHelper().importFromDictionary(statDic);
						// restore pay stats
						SNSStatsHelper.getHelper().syncTotalPay();
						// reset timer
						SNSStatsHelper.getHelper().logStartTime("main");
						SNSStatsHelper.getHelper().saveStats();
						// finished load local data, continue to game workflow
						loadDataDone();
					} else {
						loadDataCancel(true);
					}
				} catch (JSONException e) {
					loadDataCancel(true);
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				currentTask = CURRENT_TASK_NONE;
				// false keeps kForceLoadAWS as it was, unlike the other cancel paths.
				loadDataCancel(false);
			}
		};
		try {
			SNSConfigManager mgr = SNSConfigManager.getConfigManager();
			String rds = mgr
					.getSystemInfoValue("kRemoteDataServiceRoot");
			SNSRemoteDataHelper.getHelper().getRemoteData(remoteDataToken,
					BIND_EMAIL, remoteDataSecret, savedEmail,
					null, null, rds, responseHandler);
			currentTask = CURRENT_TASK_GET;
		} catch (Exception e) {
			// The request could not be sent, so the load is cancelled here instead of in a
			// callback.
			loadDataCancel(true);
			e.printStackTrace();
		}
	}

	/**
	 * Before the game starts only a toast is shown; afterwards an alert is shown. resetForceReload
	 * clears kForceLoadAWS. gameStatus goes back to 0 either way.
	 */
	private void loadDataCancel(boolean resetForceReload) {
		// show alert and continue
		if (!SNSServerHelper.getHelper().getIsGameStarted()) {
			String msg = "Failed to load remote data, please ensure the network is fine.";
			Toast.makeText(mgr.getContext().getApplicationContext(), msg,
					Toast.LENGTH_LONG).show();
		} else {
			SNSDialogListener listen = new SNSDialogListener() {
				@Override
				public void onButtonClick(int buttonIndex) {
				}
			};
			mgr.showAlertDialog(mgr
					.getLocalizedString("Sorry"), mgr
					.getLocalizedString("Failed to load remote data, please ensure the network is fine."),
					new String[] { mgr.getLocalizedString("OK") }, listen);
		}
		if (resetForceReload) {
			mgr.setNSDefaultInt("kForceLoadAWS", 0);
		}
		// Only a load started during game start resumes the startup flow through loadFinished;
		// callers must set gameStatus before calling getRemoteData.
		if (gameStatus == kBindEmailHelperStatusGameStart) {
			SNSServerHelper.getHelper().loadFinished();
		}
		gameStatus = 0;
	}

	/**
	 * At game start the flow resumes; if a game is already loaded, the running game still holds
	 * the old data, so a restart is required.
	 */
	private void loadDataDone() {
		// mark a flag and continue
		bDataJustGot = true;
		mgr.setNSDefaultInt("kForceLoadAWS", 0);
		if (gameStatus == kBindEmailHelperStatusGameStart) {
			SNSServerHelper.getHelper().loadFinished();
		} else if (gameStatus == kBindEmailHelperStatusGameLoaded) {
			showReloadGameRequired();
		}
		gameStatus = 0;
	}

	private void promptForEmail() {
		promptForEmailWithHint(mgr.getLocalizedString("Enter your email and password:"));
	}

	/**
	 * The inflater and dialog are built on the UI thread through the activity's runOnUiThread.
	 */
	private void promptForEmailWithHint(final String hint) {
		mgr.getContext().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LayoutInflater factory = LayoutInflater.from(mgr.getContext());
				// Resource IDs are looked up by name through getResourceID; an unknown name gives
				// 0.
				final View textEntryView = factory.inflate(getResourceID("layout",
						"layout_2edit_dialog"), null);

				TextView tip = (TextView) textEntryView.findViewById(getResourceID("id", "tip"));
				final EditText emailEdit = (EditText) textEntryView
						.findViewById(getResourceID("id", "emailEdit"));
				final EditText passwordEdit = (EditText) textEntryView
						.findViewById(getResourceID("id", "passwordEdit"));

				if (tip != null) {
					tip.setText(hint);
				}
				// Earlier input is refilled, so after an error dialog the user can edit it instead
				// of retyping it.
				if (inputEmail != null) {
					emailEdit.setText(inputEmail);
				}
				if (inputPassword != null) {
					passwordEdit.setText(inputPassword);
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(
						mgr.getContext());
				builder.setTitle(mgr.getLocalizedString("Registration/Log In"));
				builder.setIcon(android.R.drawable.ic_dialog_info);
				builder.setView(textEntryView);
				builder.setPositiveButton(mgr.getLocalizedString("OK"),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int i) {
								inputEmail = emailEdit.getText().toString();
								inputPassword = passwordEdit.getText()
										.toString();

								if (inputEmail.length() < 6) {
									showCommonError(mgr.getLocalizedString("Invalid email address, please try again."));
									return;
								}
								if (inputPassword.length() < 4) {
									showCommonError(mgr.getLocalizedString("Please enter a password longer than 4 characters and try again."));
									return;
								}

								if (!isValidEmail(inputEmail)) {
									showCommonError(mgr.getLocalizedString("Invalid email address, please try again."));
									return;
								}
								startBind();
							}
						});

				builder.setNegativeButton(mgr.getLocalizedString("Cancel"),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int i) {
								// email binding cancelled, do nothing
							}
						});

				// Back or an outside tap cannot close the dialog; only OK or Cancel can.
				builder.setCancelable(false);
				try {
					builder.show();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		});
	}

	/**
	 * Buttons are NO then YES, so index 1 opens the backup email. Either button posts
	 * kEmailBindedNotification.
	 */
	private void showEmailPasswordHint() {
		SNSDialogListener listen = new SNSDialogListener() {

			@Override
			public void onButtonClick(int buttonIndex) {
				if (buttonIndex == 1) {
					composePasswordBackupEmail();
				}
				mgr.getGameDataListener().postNotificationTo2dx("kEmailBindedNotification");
			}
		};
		mgr.showAlertDialog(mgr
				.getLocalizedString("Save Your Password"), mgr
				.getLocalizedString("An email contains your password will be sent to your email address. You will need it when you sync your data to a new device."), new String[] {
				mgr.getLocalizedString("NO"), mgr.getLocalizedString("YES") }, listen);
	}

	/**
	 * Shown after an account switch, once the new credentials, the kForceLoadAWS flag and the
	 * cleared session key are already stored. The only button, index 0, ends the process.
	 */
	private void showExitPromptDialog() {
		SNSDialogListener l = new SNSDialogListener() {
			@Override
			public void onButtonClick(int buttonIndex) {
				if (buttonIndex == 0) {
					// restart
					android.os.Process.killProcess(android.os.Process.myPid());
					System.exit(0);

				}
			}
		};
		mgr.showAlertDialog(mgr
				.getLocalizedString("Reload Game Required"), mgr
				.getLocalizedString("OK, you must restart the game to continue with the original account."), new String[] { mgr
				.getLocalizedString("Restart") }, l);
	}

	/**
	 * Shown by loadDataDone when data arrives while a game is loaded; index 0, the only button,
	 * ends the process.
	 */
	private void showReloadGameRequired() {
		SNSDialogListener l = new SNSDialogListener() {
			@Override
			public void onButtonClick(int buttonIndex) {
				if (buttonIndex == 0) {
					// restart
					android.os.Process.killProcess(android.os.Process.myPid());
					System.exit(0);
				}
			}
		};
		mgr.showAlertDialog(mgr
				.getLocalizedString("Reload Game Required"), mgr
				.getLocalizedString("You must restart the game to load the newer data."), new String[] { mgr
				.getLocalizedString("Restart") }, l);
	}

	/**
	 * Filled by createAuth for an existing account and read only when the user accepts the switch.
	 */
	private HashMap<String, String> accountSwitchInfo;

	// switch to that account
	private void showSwitchAccountAlert() {
		SNSDialogListener l = new SNSDialogListener() {
			@Override
			public void onButtonClick(int buttonIndex) {
				// Buttons are Cancel then OK, so index 1 accepts. Cancel clears both inputs and
				// reopens an empty prompt.
				if (buttonIndex == 1) {
					// save user info to file and save
					savedEmail = accountSwitchInfo.get("email");
					remoteDataToken = accountSwitchInfo.get("token");
					remoteDataSecret = accountSwitchInfo.get("secret");
					remoteDataUid = accountSwitchInfo.get("uid");
					saveToken();
					mgr.setNSDefaultInt("kForceLoadAWS", 1);
                    mgr.clearSessionKey();
					showExitPromptDialog();
				} else {
					// reset
					inputEmail = null;
					inputPassword = null;
					promptForEmail();
				}
			}
		};
		mgr.showAlertDialog(mgr
				.getLocalizedString("Account Detected"),
				mgr.getLocalizedString("This account is already associated with previous game data. Would you like to load it now?"),
				new String[] { mgr.getLocalizedString("Cancel"),
						mgr.getLocalizedString("OK") }, l);
	}

	/**
	 * Every button reopens the prompt with the previous input still filled in.
	 */
	private void showPasswordErr() {
		SNSDialogListener listen = new SNSDialogListener() {

			@Override
			public void onButtonClick(int buttonIndex) {
				// re-input username and password
				promptForEmail();
			}

		};

		mgr.showAlertDialog(mgr
				.getLocalizedString("Invalid email or password")
				, mgr
				.getLocalizedString("Invalid email or password, please try again."), new String[] { mgr
				.getLocalizedString("OK") }, listen);
	}

	/**
	 * Like showPasswordErr, the only button leads back to the prompt.
	 */
	private void showDeviceReachMaxErr() {
		SNSDialogListener listen = new SNSDialogListener() {

			@Override
			public void onButtonClick(int buttonIndex) {
				// re-input username and password
				promptForEmail();
			}

		};

		mgr.showAlertDialog(mgr
				.getLocalizedString("Sorry"), mgr
				.getLocalizedString("You have reached the limited device amount for this account."), new String[] { mgr
				.getLocalizedString("OK") }, listen);
	}
	/**
	 * Used for both input checks and network failures, and each path loops back to the input
	 * prompt.
	 */
	private void showCommonError(String msg) {
		SNSDialogListener listen = new SNSDialogListener() {

			@Override
			public void onButtonClick(int buttonIndex) {
				// re-input username and password
				promptForEmail();
			}

		};

		mgr.showAlertDialog(mgr
				.getLocalizedString("Sorry"), msg, new String[] { mgr
				.getLocalizedString("OK") }, listen);
	}

	/**
	 * Tries an ACTION_SENDTO mailto intent first. Each part is passed through Uri.encode, so
	 * spaces and line breaks in the body survive. If no activity handles it, the same content goes
	 * as ACTION_SEND text/plain extras.
	 */
	private void composePasswordBackupEmail() {
		mgr.getContext().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					String subject = String.format("Account information for %s",
							mgr.getLocalizedString("GameName", "AppName"));
					String[] recipients = new String[] { inputEmail };
					String body = String
							.format("Hi,\nYour account information: \n Email: %s \n Password: %s \n\n Please keep the information in this email safe, and don't forward it to anybody else. This information will be required when you retrieve your game data on a new device or if you accidentally delete the game. \n",
									inputEmail, inputPassword);

					Intent email = new Intent(Intent.ACTION_SENDTO);
					email.setData(Uri.parse("mailto:" + Uri.encode(recipients[0]) + "?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(body)));

					@SuppressWarnings("deprecation")
					List<android.content.pm.ResolveInfo> resolveInfos = mgr.getContext().getPackageManager().
							queryIntentActivities(email, 0);

					// queryIntentActivities checks that some app can take the mailto intent before
					// the chooser is opened.
					if (!resolveInfos.isEmpty()) {
						mgr.getContext().startActivity(Intent.createChooser(email, ("Send Email")));
					} else {
						// only if no app to accept ACTION_SENDTO intent

						Intent emailAlt = new Intent(Intent.ACTION_SEND);
						emailAlt.putExtra(Intent.EXTRA_EMAIL, recipients);
						emailAlt.putExtra(Intent.EXTRA_SUBJECT, subject);
						emailAlt.putExtra(Intent.EXTRA_TEXT, body);
						emailAlt.setType("text/plain");
						mgr.getContext().startActivity(Intent.createChooser(emailAlt, ("Send Email")));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public static boolean isValidEmail(String email) {
		String emailPattern = "^[a-zA-Z0-9]+([_|_|.][a-zA-Z0-9]+)*@[a-zA-Z0-9]+([_|_|.][a-zA-Z0-9]+)*\\.[a-zA-Z]{2,4}$";
		// The pattern is compiled again on each call.
		Pattern p = Pattern.compile(emailPattern);
		Matcher m = p.matcher(email);
		return m.find();
	}

	/**
	 * Public entry that opens the input dialog; the chain continues from its OK button.
	 */
	public void bindEmail() {
		promptForEmail();
	}

	public void setIsBindEmailTipShowed(boolean isShow) {
		if (isShow) {
			mgr.setNSDefaultInt("kIsBindEmailTipShowed", 1);
		} else {
			mgr.setNSDefaultInt("kIsBindEmailTipShowed", 0);
		}
	}

	public boolean isBindEmailTipShowed() {
		int showed = mgr.getNSDefaultInt("kIsBindEmailTipShowed");
		return showed == 1;
	}

	/**
	 * The tip is marked as shown before the user answers, so "Later" also counts. Buttons are
	 * Later then OK, and index 1 opens the prompt.
	 */
	public void showBindEmailTip() {
		setIsBindEmailTipShowed(true);
		SNSDialogListener listen = new SNSDialogListener() {
			@Override
			public void onButtonClick(int buttonIndex) {
				if (buttonIndex == 1) {
					promptForEmail();
				}
			}
		};
		mgr.showAlertDialog(
				mgr.getLocalizedString("Notice"),
				mgr.getLocalizedString("Sign up with your email to keep your data safe."),
				new String[] { mgr.getLocalizedString("Later"),
						mgr.getLocalizedString("OK") }, listen);
	}

	/**
	 * A null email triggers a fresh read of all stored values; the result of that read is returned
	 * as it is.
	 */
	public String getBindedEmail() {
		if (savedEmail == null) {
			initSession();
		}
		return savedEmail;
	}

	/**
	 * Set by callers to GameStart (1) or GameLoaded (2) before a load; loadDataDone and
	 * loadDataCancel both reset it to 0.
	 */
	public int gameStatus = 0;
	public final static int kBindEmailHelperStatusGameStart = 1;
	public final static int kBindEmailHelperStatusGameLoaded = 2;

	private boolean bDataJustGot;

	/**
	 * Caches IDs under "className.name". Example: ("id", "tip") reads the static field tip of
	 * <packageID>.R$id and stores it as "id.tip". A failed lookup is not cached, returns 0 and
	 * shows an alert with the key, so the next call tries again.
	 */
	private JSONObject resIDCache = new JSONObject();
	private int getResourceID(String className, String name) {
		String key = className + "." + name;
		if (resIDCache.has(key)) {
			return resIDCache.optInt(key);
		}
		int res = 0;
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		try {
			final java.lang.reflect.Field jField = Class.forName(
					mgr.getPackageID() + ".R$" + className)
					.getDeclaredField(name);
			res = jField.getInt(null);
			resIDCache.put(key, res);
		} catch (Exception e) {
			e.printStackTrace();
			mgr.showAlertDialog(mgr.getLocalizedString("Alert"),
					key,
					new String[] { mgr.getLocalizedString("ok") }, new SNSDialogListener() {
						
						@Override
						public void onButtonClick(int which) {
							
						}
					});
		}
		return res;
	}

}
