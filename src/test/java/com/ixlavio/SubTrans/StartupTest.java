/*
 * Follows the app from launch to playback under Robolectric. Before each test, three MP4s are
 * written into Movies and Clips under a temporary folder that Host exposes as the video directory.
 * Tests walk from SplashActivity to MainActivity, through the folder list and the file list, and
 * on into UrlActivity and PlayerActivity. Others cover the delayed permission request, the route
 * to app settings after a permanent denial along with the toast on return, and BucketHelper's
 * grouping by folder. The shows helper polls the RecyclerView's row texts through AppStart until
 * they equal FOLDERS or FILES.
 */
package com.ixlavio.SubTrans;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;

import com.ixlavio.SubTrans.dict.BucketHelper;
import com.ixlavio.SubTrans.dialog.MediaBucketFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import stubs.AppStart;
import stubs.Host;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    /**
     * These are the permissions MainActivity requests, in the order the request is compared
     * against.
     */
    private static final String[] PERMS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};
    /**
     * Expected folder rows: Clips with one video and Movies with two, matching the files written
     * in videos().
     */
    private static final String FOLDERS = "Clips 1 Movies 2 ";
    /**
     * Expected file rows give title, folder, size and duration. 3723000 ms shows as 01:02:03 (1 h
     * 2 min 3 s), and 65000 ms as 01:05, with no hour part.
     */
    private static final String FILES = "long Movies 132B 01:02:03 short Movies 132B 01:05 ";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private File shortVideo;

    @Before
    public void videos() throws Exception {
        // Setting Host.videoDir to the temporary folder makes the written files the videos that
        // the app and BucketHelper list, as the assertions below rely on.
        Host.videoDir = tmp.getRoot();
        Host.writeMp4(new File(tmp.getRoot(), "Movies/long.mp4"), 3723000);
        // shortVideo is kept so its path can be compared with the one the file list opens.
        Host.writeMp4(shortVideo = new File(tmp.getRoot(), "Movies/short.mp4"), 65000);
        Host.writeMp4(new File(tmp.getRoot(), "Clips/a.mp4"), 5000);
    }

    @After
    public void reset() {
        Host.reset();
    }

    @Test
    public void splashToFolderToPlayer() throws Exception {
        // Granting both permissions first lets the splash move straight on to MainActivity.
        shadowOf(app).grantPermissions(PERMS);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda pass the started intent out while
        // AppStart.idleUntil repeats the check as the looper runs.
        AppStart.idleUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null, 100);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(splash.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        shows(main, FOLDERS);
        // Child 1 of the folder list is Movies, the second row of FOLDERS. Tapping it switches the
        // list to that folder's files, titles the bar Movies and shows the up arrow.
        list(main).getChildAt(1).performClick();
        shows(main, FILES);
        assertEquals("Movies", main.getSupportActionBar().getTitle());
        assertTrue(upShown(main));

        // The toolbar's ImageButton is the up arrow. Pressing it returns to the folder list with
        // the app title and no arrow.
        AppStart.find(main.findViewById(R.id.toolbar), ImageButton.class).performClick();
        shows(main, FOLDERS);
        assertEquals("SubTrans", main.getSupportActionBar().getTitle());
        assertFalse(upShown(main));

        list(main).getChildAt(1).performClick();
        shows(main, FILES);
        // Child 1 of the file list is short. Tapping it starts UrlActivity with a URI for that
        // path.
        list(main).getChildAt(1).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(UrlActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(shortVideo.getPath(), open.getData().getPath());
        // create alone is enough, because the player intent is already started by the end of
        // creation. It carries the path under "Url" and "Youtube" set to false, and UrlActivity
        // finishes itself.
        UrlActivity url = Robolectric.buildActivity(UrlActivity.class, open).create().get();
        Intent play = shadowOf(url).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(shortVideo.getPath(), play.getStringExtra("Url"));
        assertFalse(play.getBooleanExtra("Youtube", true));
        assertTrue(url.isFinishing());

        // Back from a folder's files returns to the folder list, and a second back finishes
        // MainActivity.
        main.onBackPressed();
        shows(main, FOLDERS);
        assertEquals("SubTrans", main.getSupportActionBar().getTitle());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void asksOneSecondAfterStartAndShowsFoldersWhenGranted() throws Exception {
        // Without granted permissions MainActivity waits. There is no request at 900 ms; the
        // request arrives at 1000 ms with code 123, and frameLayout holds no fragment yet.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertNull(shadowOf(main).getLastRequestedPermission());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(PERMS, request.requestedPermissions);
        assertEquals(123, request.requestCode);
        assertNull(main.getSupportFragmentManager().findFragmentById(R.id.frameLayout));

        // The result is delivered by hand after granting, where 0 is PERMISSION_GRANTED. Only then
        // does the folder fragment appear.
        shadowOf(app).grantPermissions(PERMS);
        main.onRequestPermissionsResult(123, PERMS, new int[]{0, 0});
        shows(main, FOLDERS);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frameLayout) instanceof MediaBucketFragment);
    }

    @Test
    public void permanentDenialOffersSettingsAndTheReturnToastTellsTheAnswer() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling a full second lets the request go out before results are fed in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // While a rationale may still be shown for both permissions, a denial (-1 is
        // PERMISSION_DENIED) raises no dialog.
        for (String perm : PERMS) {
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(perm, true);
        }
        main.onRequestPermissionsResult(123, PERMS, new int[]{-1, -1});
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Once one permission no longer allows a rationale, the denial is treated as permanent and
        // a dialog appears. Its positive button starts the app details settings for a result with
        // code 16061.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(PERMS[1], false);
        main.onRequestPermissionsResult(123, PERMS, new int[]{-1, -1});
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals(16061, settings.requestCode);

        // Returning from settings shows a toast saying whether the permissions are now granted.
        // After granting, it says Yes and the folder list appears.
        shadowOf(main).receiveResult(settings.intent, 0, null);
        assertEquals("Returned from the app settings. Permissions granted: No", ShadowToast.getTextOfLatestToast());
        shadowOf(app).grantPermissions(PERMS);
        shadowOf(main).receiveResult(settings.intent, 0, null);
        assertEquals("Returned from the app settings. Permissions granted: Yes", ShadowToast.getTextOfLatestToast());
        shows(main, FOLDERS);
    }

    @Test
    public void bucketHelperGroupsVideosByFolderWithDurations() {
        ContentResolver resolver = app.getContentResolver();
        // getBuckets groups videos by folder: here Clips comes before Movies, with counts of one
        // and two.
        ArrayList<BucketHelper.Bucket> buckets = BucketHelper.getBuckets(resolver);
        assertEquals(2, buckets.size());
        assertEquals("Clips", buckets.get(0).name);
        assertEquals(1, buckets.get(0).count);
        assertEquals("Movies", buckets.get(1).name);
        assertEquals(2, buckets.get(1).count);

        // getBucketId maps a file path to the bucket id of its folder, and gives -1 for a path
        // with no video.
        long id = BucketHelper.getBucketId(resolver, shortVideo.getPath());
        assertEquals(buckets.get(1).id, id);
        assertEquals(-1, BucketHelper.getBucketId(resolver, "/nowhere.mp4"));
        // getAllMedia lists one folder's videos, here long before short, with durations in
        // milliseconds. The last check joins title, duration, bucket name, size in bytes and path
        // into one string.
        ArrayList<BucketHelper.MediaItem> media = BucketHelper.getAllMedia(resolver, id);
        assertEquals(2, media.size());
        assertEquals("long", media.get(0).title);
        assertEquals(3723000, media.get(0).duration);
        BucketHelper.MediaItem item = media.get(1);
        assertEquals("short 65000 Movies 132 " + shortVideo.getPath(),
                item.title + " " + item.duration + " " + item.bucketName + " " + item.size + " " + item.path);
    }

    private static boolean upShown(MainActivity main) {
        // The DISPLAY_HOME_AS_UP bit in the action bar's options tells whether the up arrow is
        // shown.
        return (main.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    private static RecyclerView list(MainActivity main) {
        // AppStart.find may return null before the fragment has a list, which shows() checks for.
        return AppStart.find(main.findViewById(R.id.frameLayout), RecyclerView.class);
    }

    /** Waits for the list to show the rows' texts. */
    private static void shows(MainActivity main, String rows) throws InterruptedException {
        // The assertion after the wait reports the actual rows if they never matched.
        AppStart.idleUntil(() -> list(main) != null && AppStart.texts(list(main)).equals(rows), 100);
        assertEquals(rows, AppStart.texts(list(main)));
    }
}
