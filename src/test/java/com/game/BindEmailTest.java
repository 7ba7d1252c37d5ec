/*
 * Drives the email-binding flow through Robolectric dialogs against GameServer, checking each /rd/
 * request the game sends and the dialogs, intents and native calls that follow. latest, nextDialog
 * and click wrap ShadowAlertDialog so each step waits for a new dialog instead of sleeping, and
 * bind reuses an open email form or asks the game for one. The tests read and set values through
 * the objects from getHelper and getConfigManager, so keys such as kLastUpdateAWS, kDeviceID and
 * kForceLoadAWS set in one step carry into the next launch. Request counts are taken before an
 * action, so get(count) afterwards reads the first new request.
 */
package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.game.apphelper.SNSGameHelper;
import com.game.utils.SNSBindMailHelper;
import com.game.utils.SNSConfigManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import standin.GameServer;

/** Job 20: binding an email to the remote-data service, pushing the save there and pulling it back. */
public class BindEmailTest extends GameTestCase {
    private final SNSGameHelper game = SNSGameHelper.getHelper();
    private final SNSConfigManager mgr = SNSConfigManager.getConfigManager();

    // The base's stop would push the save; a reply landing after the test would leave the helper busy.
    @After
    public void noPushOnTheFinalStop() {
        // requestsWithABadSignatureAreNotTakenAsDone also calls this directly, so the stop inside
        // its own restart does not push either.
        mgr.setNSDefaultInt("kLastUpdateAWS", (int) mgr.getCurrentTime());
    }

    /**
     * Every request the server recorded under /rd/ plus op, in arrival order; callers index it
     * with a size taken before the action they check.
     */
    private static List<Map<String, String>> requests(String op) {
        return GameServer.start().requests("/rd/" + op);
    }

    /**
     * Null before any dialog is shown; the cast throws if the latest dialog is not an AlertDialog.
     */
    private static AlertDialog latest() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Fails the test unless a different dialog appears within 3000 ms. The comparison is by
     * identity, so a dialog that looks the same still counts as new, and before may be null.
     */
    private static AlertDialog nextDialog(AlertDialog before) {
        assertTrue(runUntil(() -> latest() != before, 3000));
        return latest();
    }

    /**
     * Idling the main looper lets handlers posted by the click run, such as opening the next
     * dialog or starting an activity, before the caller checks for them.
     */
    private static void click(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String title(AlertDialog d) {
        // String.valueOf turns a null title into "null", so a missing title fails the assertEquals
        // with a readable message instead of throwing.
        return String.valueOf(shadowOf(d).getTitle());
    }

    /** Fills and confirms the email dialog the game opens; returns the dialog that follows. */
    private AlertDialog bind(String email, String password) {
        AlertDialog form = latest();
        // A new form is requested when there is no dialog, when the latest one has no email field,
        // or when it was closed. Otherwise the form already on screen, such as the one reopened
        // after a wrong password, is filled as it is.
        if (form == null || form.findViewById(R.id.emailEdit) == null || !form.isShowing()) {
            game.bindEmail();
            form = nextDialog(form);
        }
        ((EditText) form.findViewById(R.id.emailEdit)).setText(email);
        ((EditText) form.findViewById(R.id.passwordEdit)).setText(password);
        click(form);
        // The dialog after the click is the game's answer: a hint, an error or an account prompt.
        return nextDialog(form);
    }

    private void restart() {
        // A full teardown and a fresh launch, so the stop and start logic both run; the idle lets
        // the stop's posted work finish before the log is cleared for the new launch.
        controller.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        ShadowLog.clear();
        launchAndSync();
    }

    @Test
    public void bindPushesTheSaveAndAnotherBindPullsItBack() throws Exception {
        String email = "ann.saver@example.com";
        launchAndSync();
        newGameData();
        game.setGameData("{\"level\":9}");
        // Counted before binding, so get(creates) below is exactly the request this bind sends.
        int creates = requests("auth/create").size();

        AlertDialog hint = bind(email, "pw1234");
        assertEquals("Save Your Password", title(hint));
        Map<String, String> create = requests("auth/create").get(creates);
        // The create request carries the type-1 save key as app_id and the email as uuid, along
        // with the type and the password as typed.
        assertEquals(game.getSavedDataKeyForType(1), create.get("app_id"));
        assertEquals(email, create.get("uuid"));
        assertEquals("email", create.get("type"));
        assertEquals("pw1234", create.get("password"));
        click(hint); // YES: a mail with the password, then the game hears of the binding
        // The mail intent arrives wrapped in a chooser. The password is searched in the mailto
        // data and the body together, since either may carry it.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(String.valueOf(mail.getData()) + mail.getStringExtra(Intent.EXTRA_TEXT),
                (String.valueOf(mail.getData()) + mail.getStringExtra(Intent.EXTRA_TEXT)).contains("pw1234"));
        // The native side hears of the binding only after the hint's YES has run.
        assertTrue(runUntil(() -> natives().contains("postNotificationTo2dxNative(kEmailBindedNotification)"), 1000));
        assertEquals(email, game.getBindedEmail());

        int updates = requests("data/update").size();
        controller.pause().stop(); // going to the background pushes the save
        // kLastUpdateAWS becomes nonzero once the push has been recorded, which is the signal that
        // the update request was sent.
        assertTrue(runUntil(() -> mgr.getNSDefaultInt("kLastUpdateAWS") > 0, 3000));
        String pushed = requests("data/update").get(updates).get("data");
        // (?s) lets .* cross line breaks; the pushed data must hold the user info, then the save
        // containing level 9, then a stat2 section, in that order.
        assertTrue(pushed, pushed.matches("(?s)\\|SNSUserInfo\\|.*\\|SAVEDATA\\|.*level.*9.*\\|stat2\\|.*"));

        restart();
        // After a restart the same email and password meet an account that already holds data, so
        // the answer is Account Detected instead of the password hint.
        AlertDialog detected = bind(email, "pw1234");
        assertEquals("Account Detected", title(detected));
        click(detected);
        assertEquals("Reload Game Required", title(nextDialog(detected)));
        game.setGameData("{\"level\":1}"); // the local save the stop writes is overwritten by the pull

        int gets = requests("data/get").size();
        restart(); // the start pulls the cloud save into save.dat
        assertTrue(runUntil(() -> "{\"level\":9}".equals(game.getGameDataString()), 3000));
        assertTrue(natives().contains("setGameData({\"level\":9})")); // the game starts with the pulled save
        assertEquals(email, requests("data/get").get(gets).get("uuid"));
        // The forced-load flag is back at 0 after the pull.
        assertEquals(0, mgr.getNSDefaultInt("kForceLoadAWS"));
    }

    @Test
    public void badInputWrongPasswordAndDeviceLimitAreRefused() throws Exception {
        String email = "bob.limits@example.com";
        launchAndSync();
        int creates = requests("auth/create").size();

        // Each malformed address draws an error dialog before any request is sent, and clicking it
        // closes that dialog so the next bind opens a fresh form.
        AlertDialog err = bind("a@b.c", "pw1234");
        assertEquals("Invalid email address, please try again.", String.valueOf(shadowOf(err).getMessage()));
        click(err);
        err = bind("bob.example.com", "pw1234");
        assertEquals("Invalid email address, please try again.", String.valueOf(shadowOf(err).getMessage()));
        click(err);
        err = bind("bob@examplecom", "pw1234"); // the dot before the domain's ending is missing
        assertEquals("Invalid email address, please try again.", String.valueOf(shadowOf(err).getMessage()));
        click(err);
        // a long name typed without an at sign is refused at once
        assertFalse(within(2000, () -> SNSBindMailHelper.isValidEmail("bobthebuilderfromexamplecityunited")));
        // within bounds the check to 2000 ms. A two-letter password is then refused for length.
        err = bind(email, "pw");
        assertTrue(String.valueOf(shadowOf(err).getMessage()).startsWith("Please enter a password longer"));
        click(err);
        // None of the five refused inputs sent an auth/create request.
        assertEquals(creates, requests("auth/create").size());

        AlertDialog hint = bind(email, "pw1234");
        assertEquals("Save Your Password", title(hint));
        // The negative button declines the mail, so no chooser is checked here.
        hint.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // The account exists now, so a different password is refused by the server.
        AlertDialog wrong = bind(email, "pw9999");
        assertEquals("Invalid email or password", title(wrong));
        click(wrong); // OK asks again, with the email kept
        AlertDialog again = nextDialog(wrong);
        assertEquals(email, ((EditText) again.findViewById(R.id.emailEdit)).getText().toString());
        again.dismiss();

        // Each new kDeviceID is another device binding the same account. device-2 and device-3 are
        // accepted with Account Detected, and device-4 is refused just below.
        for (String device : new String[] {"device-2", "device-3"}) {
            mgr.setNSDefaultValue("kDeviceID", device);
            assertEquals("Account Detected", title(bind(email, "pw1234")));
        }
        mgr.setNSDefaultValue("kDeviceID", "device-4");
        AlertDialog limit = bind(email, "pw1234");
        assertEquals("You have reached the limited device amount for this account.",
                String.valueOf(shadowOf(limit).getMessage()));
        // Five creates: the first bind, the wrong password, device-2, device-3 and device-4; the
        // invalid inputs sent none.
        assertEquals(creates + 5, requests("auth/create").size());
        assertEquals(email, game.getBindedEmail()); // still the first binding
    }

    @Test
    public void requestsWithABadSignatureAreNotTakenAsDone() throws Exception {
        launchAndSync();
        newGameData();
        game.setGameData("{\"level\":4}");
        bind("cy.sig@example.com", "pw1234");
        // The stored secret no longer matches the server's, and kForceLoadAWS makes the next start
        // pull the cloud save.
        mgr.setNSDefaultValue("kEmailRDSecret", "not-the-secret");
        mgr.setNSDefaultInt("kForceLoadAWS", 1);
        // The stop in restart must not push, so only the pull meets the wrong secret here.
        noPushOnTheFinalStop();

        restart(); // the pull signed with the wrong secret is refused; the start goes on with the local save
        assertEquals("Failed to load remote data, please ensure the network is fine.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, mgr.getNSDefaultInt("kForceLoadAWS"));
        assertEquals("{\"level\":4}", game.getGameDataString());

        // Clearing kLastUpdateAWS lets the next stop push again.
        mgr.setNSDefaultValue("kLastUpdateAWS", null);
        int updates = requests("data/update").size();
        controller.pause().stop();
        assertTrue(runUntil(() -> logged("updateData failed"), 3000));
        // The update did reach the server once, but its reply is not accepted, so kLastUpdateAWS
        // stays at 0.
        assertEquals(updates + 1, requests("data/update").size());
        assertEquals(0, mgr.getNSDefaultInt("kLastUpdateAWS"));
    }
}
