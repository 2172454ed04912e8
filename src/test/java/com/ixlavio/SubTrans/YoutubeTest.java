/*
 * Robolectric tests for playing a YouTube video by id. A shared youtu.be link resolves to
 * UrlActivity, which starts PlayerActivity. The stream list and caption track come from files
 * under Host.webDir, which setUp points at a temporary folder. A media-info provider records each
 * data source the shadow media player is asked about into played, and tests read its last entry to
 * learn which stream is playing. Other tests parse video info directly, fetch streams through
 * YoutubeFetcher's callback, and switch quality through a popup list.
 */
package com.ixlavio.SubTrans;

import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.calravan.VlcVideoView;
import com.ixlavio.SubTrans.dict.VideoInfoParser;
import com.ixlavio.SubTrans.dict.YoutubeFetcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.AppStart.idleUntil;

@RunWith(RobolectricTestRunner.class)
public class YoutubeTest {

    /**
     * Listed in this order in streams.txt, so LOW is the stream opened first and HIGH is what the
     * quality switch picks.
     */
    private static final String LOW = "http://media.example/vid1-360.mp4";
    private static final String HIGH = "http://media.example/vid1-720.mp4";
    /**
     * Two cues, 0 to 4 s and 4 to 8 s, the second written in a seconds-only time form; "Hello"
     * shows at the start of playback.
     */
    private static final String TTML = "<tt xmlns=\"http://www.w3.org/ns/ttml\"><body><div>"
            + "<p begin=\"00:00:00.000\" end=\"00:00:04.000\">Hello</p><p begin=\"4s\" end=\"8s\">Good night</p></div></body></tt>";

    @Rule
    public TemporaryFolder web = new TemporaryFolder();

    /**
     * Each data source the media player asks about, in order; the last entry is the stream opened
     * most recently.
     */
    private final List<DataSource> played = new ArrayList<>();
    private PlayerActivity player;

    @Before
    public void setUp() throws Exception {
        Host.webDir = web.getRoot();
        write("youtube/vid1/streams.txt", "360p\t" + LOW + "\n720p\t" + HIGH + "\n");
        write("youtube/vid1/captions.ttml", TTML);
        // Every source gets a 60000 ms duration, with no scheduled events, and is recorded as it
        // is requested.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(60000, 0);
        });
    }

    @After
    public void tearDown() {
        // Puts Host's folders back to their defaults, so the next test does not read this test's
        // temporary folder after the rule deletes it.
        Host.reset();
    }

    private void write(String path, String text) throws Exception {
        File file = new File(web.getRoot(), path);
        // Paths are nested, as in youtube/vid1/streams.txt, so the parent folders must exist
        // first.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    /** Starts the player as UrlActivity hands it on and runs until the first stream plays and a caption shows. */
    private TextView play(Intent intent) throws Exception {
        player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        TextView subtitle = (TextView) player.findViewById(Res.Ids.subtitle);
        // Waits up to 200 rounds, 10 s of looper time, for both a non-empty caption and a request
        // for LOW, so callers can assert on each.
        idleUntil(() -> subtitle.getText().length() > 0 && played.contains(DataSource.toDataSource(LOW)), 200);
        return subtitle;
    }

    private TextView playVid1() throws Exception {
        return play(new Intent().putExtra("ytUrl", "vid1").putExtra("Youtube", true));
    }

    private void click(int id) {
        // The lookup stays inside controllerView because R.id.subtitle outside it names the
        // caption TextView.
        player.findViewById(Res.Ids.controllerView).findViewById(id).performClick();
    }

    @Test
    public void sharedYoutuBeLinkPlaysFirstStreamWithItsCaptions() throws Exception {
        // the app takes the caption track when the source's body has not yet arrived: both have the captions
        write("subtitle-source/vid1.ttml", TTML);
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "https://youtu.be/vid1");
        assertEquals(UrlActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(share, 0).activityInfo.name);
        UrlActivity url = Robolectric.buildActivity(UrlActivity.class, share).setup().get();
        // UrlActivity starts the next activity and finishes itself at once.
        assertTrue(url.isFinishing());
        TextView subtitle = play(shadowOf(url).getNextStartedActivity());
        assertEquals("Hello", subtitle.getText().toString());
        // LOW, the first stream listed, is the last one opened, so no other stream replaced it.
        assertEquals(DataSource.toDataSource(LOW), played.get(played.size() - 1));
        click(R.id.skip_next);
        // A single shared video has no next item.
        assertEquals("No videos", ShadowToast.getTextOfLatestToast());
        click(R.id.subtitle);
        // For a YouTube video, this button shows a toast instead of the search dialog it opens for
        // a local file.
        assertEquals("ببورە ناتوانیت بۆ یوتیوب ئەم دوگمەیە بەکاربێنیت", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptySubtitleSourceFallsBackToTheCaptionTrack() throws Exception {
        // No subtitle-source file is written here, yet the caption still comes from captions.ttml.
        assertEquals("Hello", playVid1().getText().toString());
    }

    @Test
    public void videoInfoGivesTheStreamsAndTheEnglishCaptionTrack() throws Exception {
        String tracks = "{\"captions\":{\"playerCaptionsTracklistRenderer\":{\"captionTracks\":["
                + "{\"languageCode\":\"de\",\"baseUrl\":\"http://yt.example/de\"},"
                + "{\"languageCode\":\"en\",\"baseUrl\":\"http://yt.example/t?v=1\"}]}}}";
        // The "en" track is picked even though "de" comes first, and "&fmt=ttml" is appended after
        // its existing query.
        assertEquals("http://yt.example/t?v=1&fmt=ttml",
                VideoInfoParser.parse("status=ok&player_response=" + URLEncoder.encode(tracks, "UTF-8")));
        assertNull(VideoInfoParser.parse("status=fail"));

        List<String> answers = new ArrayList<>();
        YoutubeFetcher.YoutubeCallback callback = new YoutubeFetcher.YoutubeCallback() {
            @Override
            public void onResult(YoutubeFetcher.YoutubeResult result) {
                for (YoutubeFetcher.YoutubeResult.YoutubeStream stream : result.streams) {
                    answers.add(stream.label + " " + stream.url);
                }
            }

            @Override
            public void onError(Error error) {
                answers.add("error");
            }
        };
        new YoutubeFetcher("vid1").fetch(callback);
        // Waiting for both streams before the second fetch keeps the shared list in a known order:
        // 360p, 720p, then the error.
        idleUntil(() -> answers.size() == 2, 100);
        new YoutubeFetcher("nosuchvideo").fetch(callback);
        idleUntil(() -> answers.size() == 3, 100);
        assertEquals(Arrays.asList("360p " + LOW, "720p " + HIGH, "error"), answers);
    }

    @Test
    public void qualitySwitchPlaysThePickedStreamFromTheSamePosition() throws Exception {
        playVid1();
        VlcVideoView video = (VlcVideoView) player.findViewById(Res.Ids.videoView);
        // Advances five seconds, so the position passes 4000 ms before the switch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        long position = video.getCurrentPosition();
        click(R.id.yt_quality);
        // The quality menu is a popup whose ListView holds one MenuItem per stream, in streams.txt
        // order.
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            labels.add(((MenuItem) list.getAdapter().getItem(i)).getTitle().toString());
        }
        assertEquals(Arrays.asList("360p", "720p"), labels);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        idleUntil(() -> video.getCurrentPosition() >= position, 20);
        assertEquals(DataSource.toDataSource(HIGH), played.get(played.size() - 1));
        long now = video.getCurrentPosition();
        // now >= position shows the new stream did not restart at 0, and the 1000 ms bound shows
        // it did not jump ahead; for example, 5000 before gives 5000 to 5999 after.
        assertTrue(position > 4000 && now >= position && now < position + 1000);
    }
}
