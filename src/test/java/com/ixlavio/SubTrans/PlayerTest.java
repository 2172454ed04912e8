/*
 * Drives the video player under Robolectric. Each test writes a short MP4 with Host into a
 * temporary folder and opens it the way the video list does, through UrlActivity and then
 * PlayerActivity. It then advances the main looper's clock with idle so that playback, controller
 * timeouts and seeks take effect. The controller and text helpers read the controller view and its
 * labels. tearDown resets Host so that state set by one test, such as the video folder, does not
 * carry into the next.
 */
package com.ixlavio.SubTrans;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calravan.VlcControllerView;
import com.calravan.VlcVideoView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import stubs.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        // Host holds static state such as videoDir, so it is cleared after every test.
        Host.reset();
    }

    /** Opens the video as the video list does: a file URI through UrlActivity, then the player it starts. */
    static ActivityController<PlayerActivity> open(File video) {
        // setup runs UrlActivity's lifecycle. The intent it starts is taken from its shadow and
        // passed unchanged to PlayerActivity, so the player receives exactly what the URL handler
        // built.
        UrlActivity url = Robolectric.buildActivity(UrlActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(video))).setup().get();
        return Robolectric.buildActivity(PlayerActivity.class, shadowOf(url).getNextStartedActivity()).setup();
    }

    static void idle(long ms) {
        // Playback in these tests follows the looper's virtual clock, so idling for a number of
        // milliseconds moves the video position by about that amount.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private File video(String name, long ms) throws Exception {
        File file = new File(tmp.getRoot(), name);
        // The length is given in milliseconds and becomes the duration the player reports.
        Host.writeMp4(file, ms);
        return file;
    }

    private static VlcControllerView controller(PlayerActivity player) {
        return (VlcControllerView) player.findViewById(R.id.controllerView);
    }

    private static String text(PlayerActivity player, int id) {
        return ((TextView) controller(player).findViewById(id)).getText().toString();
    }

    @Test
    public void playsLocalVideoWithControls() throws Exception {
        ActivityController<PlayerActivity> activity = open(video("clip.mp4", 30000));
        PlayerActivity player = activity.get();
        VlcVideoView view = (VlcVideoView) player.findViewById(R.id.videoView);
        idle(2000);
        assertEquals("clip.mp4", player.getSupportActionBar().getTitle());
        assertTrue(view.isPlaying());
        assertEquals(30000, view.getDuration());
        // After 2000 ms of idling, the check at 1900 leaves 100 ms of slack for the position.
        assertTrue(view.getCurrentPosition() >= 1900);
        assertFalse(controller(player).isShowing());

        // A tap on the video shows the controller. After one more second the current time reads
        // 00:03, since 2 s were idled before and 1 s here, shown as mm:ss.
        view.performClick();
        idle(1000);
        assertTrue(controller(player).isShowing());
        assertEquals("00:30", text(player, R.id.time));
        assertEquals("00:03", text(player, R.id.time_current));
        // Another 9.5 s with no touch lets the controller hide by itself.
        idle(9500);
        assertFalse(controller(player).isShowing());

        // Pausing the activity stops playback.
        activity.pause();
        assertFalse(view.isPlaying());
    }

    @Test
    public void playPauseAndSeekBar() throws Exception {
        PlayerActivity player = open(video("clip.mp4", 40000)).get();
        VlcVideoView view = (VlcVideoView) player.findViewById(R.id.videoView);
        idle(500);
        view.performClick();
        ImageButton pause = (ImageButton) controller(player).findViewById(R.id.pause);
        // getCreatedFromResId shows which drawable the button holds: the pause icon while playing
        // and the play icon while paused.
        assertEquals(R.drawable.ic_pause_36dp_black, shadowOf(pause.getDrawable()).getCreatedFromResId());

        // Pausing freezes the position, so 12 s of idling leave it unchanged. The controller also
        // stays visible past the hide delay seen in the first test.
        pause.performClick();
        long position = view.getCurrentPosition();
        idle(12000);
        assertFalse(view.isPlaying());
        assertEquals(position, view.getCurrentPosition());
        assertEquals(R.drawable.ic_play_36dp_black, shadowOf(pause.getDrawable()).getCreatedFromResId());
        assertTrue(controller(player).isShowing());

        SeekBar bar = (SeekBar) controller(player).findViewById(R.id.mediacontroller_progress);
        SeekBar.OnSeekBarChangeListener seek = shadowOf(bar).getOnSeekBarChangeListener();
        // The listener is driven the way a drag would drive it: start, a user change to 250, then
        // stop. On the 40000 ms clip the asserted 10000 ms means 250 of the bar's range equals a
        // quarter of the video.
        seek.onStartTrackingTouch(bar);
        seek.onProgressChanged(bar, 250, true);
        seek.onStopTrackingTouch(bar);
        idle(1);
        assertEquals(10000, view.getCurrentPosition());
        assertEquals("00:10", text(player, R.id.time_current));
        assertEquals(250, bar.getProgress());

        // Resuming at 10000 ms and idling 1 s puts the position near 11000 ms; the delta of 50
        // absorbs timing differences.
        pause.performClick();
        idle(1000);
        assertTrue(view.isPlaying());
        assertEquals(11000, view.getCurrentPosition(), 50);
        assertEquals(R.drawable.ic_pause_36dp_black, shadowOf(pause.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void nextAndPreviousStopAtTheFolderEnds() throws Exception {
        // With Host.videoDir set to the temporary folder, the clips a, b and c form the folder the
        // player steps through. Because b is opened, a is previous and c is next.
        Host.videoDir = tmp.getRoot();
        video("a.mp4", 10000);
        video("c.mp4", 30000);
        PlayerActivity player = open(video("b.mp4", 20000)).get();
        VlcVideoView view = (VlcVideoView) player.findViewById(R.id.videoView);
        View next = controller(player).findViewById(R.id.skip_next);
        View previous = controller(player).findViewById(R.id.skip_previous);
        idle(500);

        // Previous from b loads a. A second previous at the first file shows the "No videos" toast
        // instead of moving.
        previous.performClick();
        idle(500);
        assertEquals("a.mp4", player.getSupportActionBar().getTitle());
        assertEquals(10000, view.getDuration());
        previous.performClick();
        assertEquals("No videos", ShadowToast.getTextOfLatestToast());
        // Clearing the toasts lets the count check below see only toasts raised by the next
        // clicks.
        ShadowToast.reset();

        // Two nexts from a reach c without any toast. One more next at the last file raises the
        // toast again.
        next.performClick();
        next.performClick();
        idle(500);
        assertEquals("c.mp4", player.getSupportActionBar().getTitle());
        assertEquals(30000, view.getDuration());
        assertTrue(view.isPlaying());
        assertEquals(0, ShadowToast.shownToastCount());
        next.performClick();
        assertEquals("No videos", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void videoShapeAndFullscreenButtonSetTheOrientation() throws Exception {
        File wide = new File(tmp.getRoot(), "wide.mp4");
        // A 640x360 wide clip makes the player request landscape, and the fullscreen button then
        // switches the request to portrait.
        Host.writeMp4(wide, 10000, 640, 360);
        PlayerActivity player = open(wide).get();
        idle(500);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());
        controller(player).findViewById(R.id.fullscreen).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, player.getRequestedOrientation());

        // A 360x640 tall clip opened in a new player gets portrait from its shape alone.
        File tall = new File(tmp.getRoot(), "tall.mp4");
        Host.writeMp4(tall, 10000, 360, 640);
        player = open(tall).get();
        idle(500);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, player.getRequestedOrientation());
    }

    @Test
    public void introShowsUntilTappedOnce() throws Exception {
        File clip = video("clip.mp4", 10000);
        // The intro is visible on the first two opens. After one tap hides it, a third open starts
        // with it gone, so the tap is what counts, not the number of opens.
        assertEquals(View.VISIBLE, open(clip).get().findViewById(R.id.player_intro).getVisibility());
        View intro = open(clip).get().findViewById(R.id.player_intro);
        assertEquals(View.VISIBLE, intro.getVisibility());
        intro.performClick();
        assertEquals(View.GONE, intro.getVisibility());
        assertEquals(View.GONE, open(clip).get().findViewById(R.id.player_intro).getVisibility());
    }
}
