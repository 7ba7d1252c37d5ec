package com.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.game.apphelper.SNSGameHelper;
import com.game.utils.SNSConfigManager;
import com.game.utils.SNSNoticeInfoRequest;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import standin.GameServer;

/** Jobs 23-24: the notices popup, notice images, item files and remote files from the stand-in server. */
public class NoticeTest extends GameTestCase {
    /**
     * Item files the startup sync is expected to fetch; each must report 100 percent, store
     * version 1 and keep a hash line that verifies.
     */
    private static final String[] ITEM_FILES = {"item_coupons_new", "item_mission_new", "item_remotefiles"};
    private final GameServer server = GameServer.start();
    private final SNSConfigManager mgr = SNSConfigManager.getConfigManager();

    /** noticeReport.php calls of this test's user, as "noticeID/actionType". */
    private List<String> reports() {
        List<String> out = new ArrayList<String>();
        for (Map<String, String> r : server.requests("/noticeReport.php")) {
            // Only this user's reports are kept, so requests from other users in the server's log
            // do not count.
            if (mgr.getCurrentUserID().equals(r.get("userID"))) {
                out.add(r.get("noticeID") + "/" + r.get("actionType"));
            }
        }
        return out;
    }

    private File noticeImage() {
        // Local file for notice 101's first image in region US, named as the config manager names
        // it; tests poll for it to know that the download finished.
        return new File(mgr.getNoticeImagePath(), mgr.getLocalNoticeImageFileName(101, 1, "US"));
    }

    private byte[] served(String path) throws Exception {
        return Files.readAllBytes(new File(GameServer.class.getResource("files/images/" + path).toURI()).toPath());
    }

    private void click(int id) {
        assertTrue(activity.findViewById(id).performClick());
    }

    @Test
    public void popupPagesNoticesReportsViewsAndOpensLinkOnOk() {
        launchAndSync();
        SNSGameHelper helper = SNSGameHelper.getHelper();
        ImageView image = (ImageView) activity.findViewById(R.id.sns_promo_imgcontent);
        // The overlay's views do not exist until the first showNoticePopup call.
        assertNull("no overlay before the popup", image);

        // The type-4 notice comes first; without its image the popup stops before showing or reporting it.
        helper.showNoticePopup();
        image = (ImageView) activity.findViewById(R.id.sns_promo_imgcontent);
        assertEquals(View.GONE, image.getVisibility());
        assertEquals(4, helper.getNewNoticeCount());

        // The image arrives through a background download, so the test polls for its file before
        // opening the popup again.
        SNSNoticeInfoRequest.getSNSNoticeLoadRequest().start();
        assertTrue("notice image downloaded", runUntil(() -> noticeImage().exists(), 5000));
        helper.showNoticePopup();
        // The overlay is the grandparent of the OK button; its visibility shows whether the popup
        // is open.
        View overlay = (View) activity.findViewById(R.id.sns_promo_ok).getParent().getParent();
        image = (ImageView) activity.findViewById(R.id.sns_promo_imgcontent);
        TextView text = (TextView) activity.findViewById(R.id.sns_promp_content);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertEquals(View.GONE, text.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sns_promo_new).getVisibility());
        // The expected height is half the display height in pixels.
        int half = activity.getResources().getDisplayMetrics().heightPixels / 2;
        assertEquals(half, image.getLayoutParams().height);
        assertEquals(2 * half, image.getLayoutParams().width); // the 200x100 image keeps its shape

        // Notice 102 is a text notice: the text view replaces the image view.
        click(R.id.sns_promo_next);
        assertEquals(View.VISIBLE, text.getVisibility());
        assertEquals(View.GONE, image.getVisibility());
        assertTrue(text.getText().toString().startsWith("New slot machines"));
        // Coming back to 101 shows it was seen: the new marker is hidden, and the new count drops
        // from 4 to 2, one for each notice viewed.
        click(R.id.sns_promo_previous);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertEquals("seen notices lose the new marker",
                View.GONE, activity.findViewById(R.id.sns_promo_new).getVisibility());
        assertEquals(2, helper.getNewNoticeCount());

        click(R.id.sns_promo_next);
        click(R.id.sns_promo_ok);
        // OK on 102 reports action 2 and opens its link. Five reports are awaited because each
        // notice was viewed twice, and each view sends an action-1 report.
        assertTrue(runUntil(() -> reports().contains("102/2") && reports().size() >= 5, 3000));
        List<String> reports = reports();
        Collections.sort(reports); // each report is sent on its own thread
        assertEquals(List.of("101/1", "101/1", "102/1", "102/1", "102/2"), reports);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The link is resolved against the server's base URL.
        assertEquals(server.baseUrl() + "images/notice/102.html", opened.getDataString());
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void noticeImageAndItemFilesLoadWithProgressOnce() throws Exception {
        launchAndSync();
        // Waits for the remote-files item to reach 100 percent before checking all three.
        assertTrue(runUntil(() -> natives().contains("fileLoadingPercentNative(item_remotefiles, 100)"), 5000));
        for (String f : ITEM_FILES) {
            assertTrue(f, natives().contains("fileLoadingPercentNative(" + f + ", 100)"));
            assertEquals(f, 1, mgr.getNSDefaultInt("itemVer-" + f));
            String text = new String(Files.readAllBytes(new File(mgr.getConfigPath(), f).toPath()), "UTF-8");
            assertTrue(f + " kept its hash line", mgr.verifySaveDataWithHash(text));
        }

        SNSNoticeInfoRequest.getSNSNoticeLoadRequest().start();
        // The stored version of the image file shows that the download finished and was recorded.
        assertTrue(runUntil(() -> mgr.getNSDefaultInt("remoteNoticeFileVer-101-US.png") == 1, 5000));
        assertArrayEquals(served("notice/101-US.png"), Files.readAllBytes(noticeImage().toPath()));

        // A remote file the game asks for, newer on the server, lands in the item image path.
        SNSGameHelper.getHelper().downloadRemoteFile("machine101.json");
        File remote = new File(mgr.getItemImagePath(), "machine101.json");
        assertTrue(runUntil(() -> natives().contains("fileLoadingPercentNative(machine101.json, 100)"), 5000));
        assertArrayEquals(served("remote_files/machine101.json"), Files.readAllBytes(remote.toPath()));
        // Asking for machine101.json used up its manual-info entry.
        assertNull("the manual-info entry is used up", mgr.getNSDefaultValue("manual-info-machine101.json"));

        // The next start fetches none of them again.
        int items = server.requests("/images/item_files/item_coupons_new").size();
        // Request counts taken before the restart; if they are unchanged afterwards, nothing was
        // fetched again.
        int images = server.requests("/images/notice/101-US.png").size();
        controller.pause().stop().destroy();
        // Clearing the log means any progress call seen below must come from the second start.
        ShadowLog.clear();
        launchAndSync();
        SNSNoticeInfoRequest.getSNSNoticeLoadRequest().start();
        run(300);
        assertEquals(items, server.requests("/images/item_files/item_coupons_new").size());
        assertEquals(images, server.requests("/images/notice/101-US.png").size());
        assertFalse(natives().toString(), natives().toString().contains("fileLoadingPercentNative"));
        assertNull(mgr.getNSDefaultValue("manual-info-machine101.json"));
        // The -hd entry stays in place with remoteVer 1; only the entry for the requested file was
        // removed.
        assertTrue(mgr.getNSDefaultValue("manual-info-machine101-hd.json").contains("\"remoteVer\":1"));
    }

    @Test
    public void failedDownloadLeavesNoFileAndTheQueueGoesOn() throws Exception {
        launchAndSync();
        // Counts earlier requests for gone.json, so exactly one new attempt can be asserted.
        int asked = server.requests("/images/remote_files/gone.json").size();
        // Queues two manual-info downloads: gone.json, which fails, and machine101.json, which
        // succeeds.
        mgr.setNSDefaultValue("manual-info-gone", "{\"remoteVer\":\"1\",\"fileName\":\"gone.json\"}");
        mgr.setNSDefaultValue("manual-info-m101", "{\"remoteVer\":\"1\",\"fileName\":\"machine101.json\"}");
        SNSGameHelper.getHelper().downloadRemoteFile("gone");
        SNSGameHelper.getHelper().downloadRemoteFile("m101");
        // The second file appearing shows that the queue went on past the failed first one.
        assertTrue(runUntil(() -> new File(mgr.getItemImagePath(), "machine101.json").exists(), 5000));
        assertEquals(asked + 1, server.requests("/images/remote_files/gone.json").size());
        assertFalse(new File(mgr.getItemImagePath(), "gone.json").exists());
        // Neither the final file nor its .tmp file is left behind after the failure.
        assertFalse(new File(mgr.getItemImagePath(), "gone.json.tmp").exists());
    }
}
