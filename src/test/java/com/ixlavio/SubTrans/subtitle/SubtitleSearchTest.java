/*
 * Robolectric tests for the subtitle search dialog that the player's controller opens for a local
 * video. setUp points Host.subtitleDir at a temporary folder and fills it with four .srt files and
 * a tab-separated index.txt. It then writes a 30 s mp4 and starts PlayerActivity on it, keeping
 * the controller so one test can recreate the activity. Tests find dialogs by the fragment tags
 * "Subtitle" for search and "Download" for results, and wait with AppStart.idleUntil for
 * asynchronous rows and toasts. They cover search by file, search by name in film or series mode,
 * no results, and an unreachable service, and a last test checks SubtitleClient.hash on a
 * generated file.
 */
package com.ixlavio.SubTrans.subtitle;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ixlavio.SubTrans.PlayerActivity;
import com.ixlavio.SubTrans.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.AppStart;
import stubs.Host;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SubtitleSearchTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /** The toast asking for the film name. */
    private static final String NAME_NEEDED = "\u0646\u0627\u0648\u06cc \u0641\u06cc\u0644\u0645\u06d5\u06a9\u06d5 \u0628\u0646\u0648\u0633\u06d5";
    /**
     * Kept so that a test can recreate the activity and get the new instance.
     */
    private ActivityController<PlayerActivity> controller;
    private PlayerActivity player;

    @Before
    public void setUp() throws Exception {
        // Host.subtitleDir holds the search service's files, so each test sees only the files
        // written below.
        Host.subtitleDir = tmp.newFolder("service");
        File video = new File(tmp.getRoot(), "movie.mp4");
        // The downloaded subtitle is later saved beside this 30000 ms video.
        Host.writeMp4(video, 30000);
        // One cue spans the whole video, so it shows wherever playback is.
        write("movie.en.srt", "1\n00:00:00,000 --> 00:00:30,000\nHello there\n");
        write("film.srt", "1\n00:00:01,000 --> 00:00:02,000\nFilm\n");
        write("show.s01e02.srt", "1\n00:00:01,000 --> 00:00:02,000\nTwo\n");
        write("show.s01e03.srt", "1\n00:00:01,000 --> 00:00:02,000\nThree\n");
        // Rows give the file name and title, then season and episode for the show rows; only the
        // movie row carries two more fields after an empty season and episode, and only it is
        // found by the file search.
        write("index.txt", "movie.en.srt\tMovie\t\t\t66a8b4831bc8e756\t132\nfilm.srt\tBig Film\n"
                + "show.s01e02.srt\tThe Show\t1\t2\nshow.s01e03.srt\tThe Show\t1\t3\n");
        controller = Robolectric.buildActivity(PlayerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class).putExtra("Url", video.getPath())).setup();
        player = controller.get();
        // The condition is never true, so this runs all 5 rounds, 250 ms of looper time, to let
        // the player start.
        AppStart.idleUntil(() -> false, 5);
    }

    @After
    public void tearDown() {
        Host.reset();
    }

    @Test
    public void searchByFileDownloadsBesideTheVideoAndShowsIt() throws Exception {
        View search = openSearch();
        search.findViewById(R.id.search_download).performClick();
        RecyclerView list = results();
        assertEquals(Arrays.asList("movie.en.srt"), titles(list));
        list.getChildAt(0).performClick();
        View download = dialog("Download").getView();
        download.findViewById(R.id.download).performClick();
        AppStart.idleUntil(() -> "Download complete.".equals(ShadowToast.getTextOfLatestToast()), 200);
        assertEquals("Download complete.", ShadowToast.getTextOfLatestToast());
        // The file is named after the video rather than the served movie.en.srt, is saved beside
        // it, and keeps the same bytes.
        assertEquals("1\n00:00:00,000 --> 00:00:30,000\nHello there\n",
                new String(Files.readAllBytes(new File(tmp.getRoot(), "movie.srt").toPath()), StandardCharsets.UTF_8));
        TextView caption = (TextView) player.findViewById(R.id.subtitle);
        // The cue showing proves the player loaded the file it just saved.
        AppStart.idleUntil(() -> "Hello there".equals(caption.getText().toString()), 50);
        assertEquals("Hello there", caption.getText().toString());
        assertEquals(View.VISIBLE, caption.getVisibility());
    }

    @Test
    public void searchFromADialogRecreatedWithThePlayerListsItsResults() throws Exception {
        openSearch();
        // Recreation restores the "Subtitle" fragment into the new activity, and player is
        // reassigned so dialog looks in the new fragment manager.
        player = controller.recreate().get();
        // The restored dialog must build its view before its button can be clicked.
        AppStart.idleUntil(() -> dialog("Subtitle") != null && dialog("Subtitle").getView() != null, 20);
        dialog("Subtitle").getView().findViewById(R.id.search_download).performClick();
        assertEquals(Arrays.asList("movie.en.srt"), titles(results()));
    }

    @Test
    public void nameSearchesNeedTheirFields() throws Exception {
        View search = openSearch();
        search.findViewById(R.id.rbName).performClick();
        search.findViewById(R.id.rbSeries).performClick();
        // Series mode with nothing filled; each later call fills one more field and expects a
        // different toast, until all three fields are set.
        searchFor(search, "", "", "", NAME_NEEDED);
        searchFor(search, "The Show", "", "", "\u0698\u0645\u0627\u0631\u06d5\u06cc \u0648\u06d5\u0631\u0632 \u0628\u0646\u0648\u0633\u06d5");
        searchFor(search, "The Show", "1", "", "\u0698\u0645\u0627\u0631\u06d5\u06cc \u0632\u0646\u062c\u06cc\u0631\u06d5 \u0628\u0646\u0648\u0633\u06d5");
        search.findViewById(R.id.rbFilm).performClick();
        // Film mode still needs a name, even with season and episode filled.
        searchFor(search, "", "1", "3", NAME_NEEDED);
        search.findViewById(R.id.rbSeries).performClick();
        // The lower-case name still matches "The Show", and episode 3 leaves out s01e02.
        searchFor(search, "the show", "1", "3", null);
        assertEquals(Arrays.asList("show.s01e03.srt"), titles(results()));

        dialog("Download").dismiss();
        search = openSearch();
        search.findViewById(R.id.rbName).performClick();
        search.findViewById(R.id.rbFilm).performClick();
        searchFor(search, "big film", "", "", null);
        assertEquals(Arrays.asList("film.srt"), titles(results()));
    }

    @Test
    public void noResultShowsNotFound() throws Exception {
        View search = openSearch();
        search.findViewById(R.id.rbName).performClick();
        search.findViewById(R.id.rbFilm).performClick();
        searchFor(search, "Nothing", "", "", null);
        View notFound = search.findViewById(R.id.not_found);
        AppStart.idleUntil(() -> notFound.getVisibility() == View.VISIBLE, 200);
        assertEquals(View.VISIBLE, notFound.getVisibility());
        // The progress indicator is hidden again once the search ends empty.
        assertEquals(View.INVISIBLE, search.findViewById(R.id.loading_progress).getVisibility());
        assertNull(dialog("Download"));
    }

    @Test
    public void unreachableServiceSaysSoAndCloses() throws Exception {
        // Saved so finally can put it back, because the system properties are shared with later
        // tests.
        String port = System.getProperty("http.proxyPort");
        // Binding port 0 takes a free port, and closing the socket leaves nothing listening on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
        }
        try {
            openSearch().findViewById(R.id.search_download).performClick();
            AppStart.idleUntil(() -> dialog("Subtitle") == null, 200);
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        assertNull(dialog("Subtitle"));
        assertEquals("service unavailable.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void hashSumsSizeFirstAndLast64KiB() throws Exception {
        // 200001 bytes of the values 0 to 250, repeating; this is longer than two 64 KiB blocks
        // (131072 bytes), so a first block and a last block would not overlap.
        byte[] bytes = new byte[200001];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i % 251);
        File file = tmp.newFile("big.bin");
        Files.write(file.toPath(), bytes);
        assertEquals("873cf7b26e26cc7c", SubtitleClient.hash(file.getPath()));
    }

    private void write(String name, String text) throws Exception {
        // Written into the service's folder, not beside the video.
        Files.write(new File(Host.subtitleDir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Clicks the player's subtitle button and returns the search dialog's view. */
    private View openSearch() throws Exception {
        // Looked up inside controllerView because R.id.subtitle outside it is the caption
        // TextView.
        player.findViewById(R.id.controllerView).findViewById(R.id.subtitle).performClick();
        AppStart.idleUntil(() -> dialog("Subtitle") != null, 20);
        return dialog("Subtitle").getView();
    }

    /** Fills the name fields, clicks search and, when a toast is expected, waits for it. */
    private void searchFor(View search, String name, String season, String episode, String toast) throws Exception {
        // Clears the latest toast, so the wait below ends only on a toast raised by this click.
        ShadowToast.reset();
        ((TextView) search.findViewById(R.id.etSearch)).setText(name);
        ((TextView) search.findViewById(R.id.etSeason)).setText(season);
        ((TextView) search.findViewById(R.id.etEpisode)).setText(episode);
        search.findViewById(R.id.search_download).performClick();
        // With a null toast, the caller does its own waiting, for results or for not-found.
        if (toast != null) {
            AppStart.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 200);
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
    }

    /** The download dialog's list once it shows its rows. */
    private RecyclerView results() throws Exception {
        // Waits until the "Download" dialog exists, has built its view and has laid out at least
        // one row.
        AppStart.idleUntil(() -> dialog("Download") != null && dialog("Download").getView() != null && list().getChildCount() > 0, 200);
        return list();
    }

    private RecyclerView list() {
        return (RecyclerView) dialog("Download").getView().findViewById(R.id.recyclerView);
    }

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        // Reads the laid-out child rows, not the adapter's item count.
        for (int i = 0; i < list.getChildCount(); i++)
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        return titles;
    }

    private DialogFragment dialog(String tag) {
        // Null while no fragment has that tag.
        return (DialogFragment) player.getSupportFragmentManager().findFragmentByTag(tag);
    }
}
