/*
 * Checks what the game shows or starts on Android: alert buttons and cancelling reach the native
 * callback, list selectors return the picked country and gender, and the mail, web and store calls
 * start the right intents. Each check idles the main looper before reading ShadowAlertDialog or
 * the activity's next started intent, since the game posts its UI work there. pick finds a
 * selector row by its ItemId entry and clicks it, failing if no row has that ID.
 */
package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.game.apphelper.SNSGameHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;

/** What the user sees: alerts, selectors, and the mail, browser and store intents. */
public class DialogsLinksTest extends GameTestCase {

    @Test
    public void alertButtonReachesTheGame() {
        launch(null);
        // first button = 0, second = 1; the second is the cancel one, so going back answers 1
        int[][] clicks = {{DialogInterface.BUTTON_POSITIVE, 0}, {DialogInterface.BUTTON_NEUTRAL, 1}, {0, 1}};
        for (int[] click : clicks) {
            // Clearing the log each round makes nativeCall return this round's callback, not the
            // one before.
            ShadowLog.clear();
            SNSGameHelper.getHelper().showAlert("Leave the table?", "Exit", "Yes", "No", true);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
            assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
            if (click[0] == 0) { // the back key cancels
                dialog.cancel();
            } else {
                dialog.getButton(click[0]).performClick();
            }
            ShadowLooper.idleMainLooper();
            // The callback carries the button index and an empty second argument.
            assertEquals("alertCallBackNative(" + click[1] + ", )", nativeCall("alertCallBackNative"));
        }
    }

    @Test
    public void pickedCountryAndGenderReachTheGame() {
        launch(null);
        SNSGameHelper.getHelper().selectCountry();
        pick("US");
        // The US row reports the country name, the code and a trailing 1.
        assertEquals("selectCountryNative(United States, US, 1)", nativeCall("selectCountryNative"));

        SNSGameHelper.getHelper().selectGender();
        pick("Female");
        assertEquals("selectGenderNative(Female)", nativeCall("selectGenderNative"));
    }

    // Taps the row whose id is itemId in the selector dialog.
    private static void pick(String itemId) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The selector's view is a LinearLayout whose first child is the ListView, and each
        // adapter item is a Map with an ItemId key.
        ListView list = (ListView) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (itemId.equals(((Map<?, ?>) list.getAdapter().getItem(i)).get("ItemId"))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                ShadowLooper.idleMainLooper();
                // Picking a row must also close the selector.
                assertFalse(dialog.isShowing());
                return;
            }
        }
        throw new AssertionError(itemId + " not offered");
    }

    /**
     * Removes and returns the next started intent, or null if none; idling first lets starts
     * posted to the main looper happen.
     */
    private Intent next() {
        ShadowLooper.idleMainLooper();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void mailOpensTheMailApp() {
        launch(null);
        SNSGameHelper gh = SNSGameHelper.getHelper();
        gh.sendEmail("friend@example.com", "Join me", "Free coins every day");
        Intent mail = next();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // The scheme-specific part of a mailto URI is the address.
        assertEquals("friend@example.com", mail.getData().getSchemeSpecificPart());
        assertEquals("Join me", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Free coins every day", mail.getStringExtra(Intent.EXTRA_TEXT));

        gh.writeEmailToSupport();
        mail = next();
        assertEquals("support@example.com", mail.getData().getSchemeSpecificPart());
        // The support mail adds the user's ID to the body.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("UserID:"));
    }

    @Test
    public void linksAndStorePagesOpenTheBrowserOrTheApp() {
        launch(null);
        SNSGameHelper gh = SNSGameHelper.getHelper();
        gh.openURL("https://example.com/news");
        // openURL starts its activity later than the call returns, so the test waits up to 3000 ms
        // for it.
        assertTrue(runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 3000));
        Intent view = next();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/news", view.getDataString());

        gh.openDownloadLink();
        // The download link is the store page of this app's own package.
        assertEquals("https://play.google.com/store/apps/details?id=com.game", next().getDataString());

        // a game that is not installed: its store page
        assertFalse(gh.openTScheme("{\"google\":\"com.other.slots\",\"amazon\":\"other.slots\"}", true));
        assertEquals("https://play.google.com/store/apps/details?id=com.other.slots", next().getDataString());
        // an installed one (this game): opened, or only checked
        assertTrue(gh.openTScheme("{\"google\":\"com.game\"}", false));
        // next() returning null shows that checking alone started nothing.
        assertNull(next());
        assertTrue(gh.openTScheme("{\"google\":\"com.game\"}", true));
        // Opening an installed game starts its activity, here GameActivity of this app.
        assertEquals(GameActivity.class.getName(), next().getComponent().getClassName());
    }
}
