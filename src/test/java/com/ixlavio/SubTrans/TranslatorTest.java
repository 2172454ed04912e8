/*
 * Tests the translation panel over a playing video. showFirstCaption grants the phone permission,
 * initialises DictionaryLookup, writes an MP4 with a two-cue SRT and starts PlayerActivity until
 * the first caption shows. waitForTokenizer blocks until work queued earlier on AsyncTask's serial
 * executor has run. rowTexts binds every adapter position into a fresh view holder to read each
 * word and its meaning, and pick drives a row's popup menu. Tests check pausing and resuming, the
 * word list per caption, an empty list while the tokenizer is held, and bookmarking and speaking a
 * word.
 */
package com.ixlavio.SubTrans;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calravan.VlcVideoView;
import com.ixlavio.SubTrans.Translate.TranslateView;
import com.ixlavio.SubTrans.dict.DictionaryLookup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

import stubs.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.AppStart.idleUntil;

@RunWith(RobolectricTestRunner.class)
public class TranslatorTest {

    /**
     * The meaning the panel shows for the word aqua, compared verbatim.
     */
    private static final String LOCKED = "ناتوانیت مانای ئەم ووشەیە ببینیت پێویستە خۆتتۆماربکەیت لە فەرهەنگی نموونە"
            + " بۆ خۆتۆمارکردن فەرهەنگی نموونە بکەرەوە و پەنجەبدە لە دووگمەی Register";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set by showFirstCaption, and read by view, rows and pick, so a caption must be shown before
     * they are used.
     */
    private PlayerActivity player;

    /** Shows the first caption and waits until the tokenizer is loaded. */
    private void play() throws Exception {
        showFirstCaption();
        waitForTokenizer();
    }

    private static void waitForTokenizer() throws Exception {
        // The serial executor runs tasks one at a time in order, so this empty task finishes only
        // after every task queued before it, including the tokenizer load; get blocks until then.
        FutureTask<Void> tokenizerLoaded = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(tokenizerLoaded);
        tokenizerLoaded.get();
        // the task has posted its result by now; the main looper sets tokenizerReady
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays a video with an srt beside it until its first caption shows. */
    private void showFirstCaption() throws Exception {
        // as the next start after the user granted the phone permission: the licence is asked and refused
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // INSTANCE is initialised with the application before the player opens.
        DictionaryLookup.INSTANCE.init(RuntimeEnvironment.getApplication());
        File video = folder.newFile("clip.mp4");
        Host.writeMp4(video, 20000);
        // The cues run from 0 to 5 s and from 5 to 9 s, so the first shows at once and next_sub
        // has a second cue to move to.
        Files.write(new File(folder.getRoot(), "clip.srt").toPath(), ("1\n00:00:00,000 --> 00:00:05,000\n"
                + "Don't eat aqua cars, fox!\n\n2\n00:00:05,000 --> 00:00:09,000\nWe studied running.\n").getBytes("UTF-8"));
        // The player is started directly with the path under the "Url" extra, the same extra
        // UrlActivity sets.
        player = Robolectric.buildActivity(PlayerActivity.class,
                new Intent().putExtra("Url", video.getPath())).setup().get();
        TextView subtitle = view(Res.Ids.subtitle);
        // Because the first cue starts at 0, the wait ends as soon as the subtitle view is visible
        // with text.
        idleUntil(() -> subtitle.getVisibility() == View.VISIBLE && subtitle.getText().length() > 0, 100);
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        return (T) player.findViewById(id);
    }

    private RecyclerView rows() {
        return view(Res.Ids.recyclerView);
    }

    /** The panel's rows as "word=meaning", each bound as the list binds it. */
    private List<String> rowTexts() throws Exception {
        // A condition that never holds makes idleUntil run the looper until its limit, letting
        // pending adapter updates land.
        idleUntil(() -> false, 2);
        RecyclerView.Adapter adapter = rows().getAdapter();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Holders are created and bound here rather than read from the RecyclerView, so every
            // position is read, including rows not laid out.
            RecyclerView.ViewHolder row = adapter.createViewHolder(rows(), 0);
            adapter.bindViewHolder(row, i);
            texts.add(((TextView) row.itemView.findViewById(R.id.tv_word)).getText() + "="
                    + ((TextView) row.itemView.findViewById(R.id.tv_mean)).getText());
        }
        return texts;
    }

    @Test
    public void panelPausesVideoAndShowsCaptionWordsWithMeanings() throws Exception {
        play();
        VlcVideoView video = view(Res.Ids.videoView);
        // Opening the panel pauses the video and shows the current caption. The rows list tokens
        // in base form, such as cars as car, studied as study and running as run. Don't splits
        // into Do and n't (not), and fox, which has no meaning, shows -.
        view(Res.Ids.openCloseTrans).performClick();
        assertFalse(video.isPlaying());
        assertEquals("Don't eat aqua cars, fox!", this.<TextView>view(Res.Ids.tv_sentence).getText().toString());
        assertEquals(Arrays.asList("Do=کردن", "n't (not)=نا", "eat=خواردن", "aqua=" + LOCKED, "car=ئۆتۆمبێل", "fox=-"), rowTexts());

        // next_sub and pre_sub move the panel's sentence between captions and rebuild the rows.
        view(Res.Ids.next_sub).performClick();
        assertEquals("We studied running.", this.<TextView>view(Res.Ids.tv_sentence).getText().toString());
        assertEquals(Arrays.asList("We=ئێمە", "study=خوێندن", "run=ڕاکردن"), rowTexts());

        view(Res.Ids.pre_sub).performClick();
        assertEquals("Don't eat aqua cars, fox!", this.<TextView>view(Res.Ids.tv_sentence).getText().toString());
        assertEquals("Do=کردن", rowTexts().get(0));

        // Closing the panel resumes playback.
        view(Res.Ids.openCloseTrans).performClick();
        assertTrue(video.isPlaying());
    }

    @Test
    public void panelOpenedBeforeTheTokenizerLoadsListsNoWordsYet() throws Exception {
        // A task waiting on the latch is queued on the serial executor first, so the tokenizer
        // load queued behind it cannot run until countDown.
        CountDownLatch tokenizerHeld = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                tokenizerHeld.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        try {
            showFirstCaption();
            view(Res.Ids.openCloseTrans).performClick();
            assertEquals("Don't eat aqua cars, fox!", this.<TextView>view(Res.Ids.tv_sentence).getText().toString());
            // Without a tokenizer the sentence still shows, but the word list is empty.
            assertEquals(Collections.emptyList(), rowTexts());
        } finally {
            // Releasing the latch in finally keeps the executor from staying blocked if an
            // assertion fails.
            tokenizerHeld.countDown();
        }
        // The held load is then allowed to finish before the test ends.
        waitForTokenizer();
    }

    @Test
    public void rowMenuBookmarksAndSpeaksTheWord() throws Exception {
        play();
        // showTranslate opens the panel directly; row 2 is eat, after Do and n't.
        this.<TranslateView>view(Res.Ids.translateView).showTranslate();
        idleUntil(() -> false, 2);
        pick(2, "Bookmark");
        // The bookmark stores the word, the whole sentence and the meaning in columns 1 to 3.
        Cursor bookmarks = SubTransApplication.getInstance().getHelper().getAllWords();
        assertTrue(bookmarks.moveToFirst());
        assertEquals("eat|Don't eat aqua cars, fox!|خواردن", bookmarks.getString(1) + "|" + bookmarks.getString(2) + "|" + bookmarks.getString(3));
        pick(2, "Speak");
        // The Speak item passes the word to TextToSpeech.
        assertEquals("eat", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
    }

    /** Opens the menu of the row at position and taps the item with that title. */
    private void pick(int position, String title) throws Exception {
        // findViewHolderForAdapterPosition needs the row laid out, which is why the looper is
        // idled before pick.
        rows().findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.menu).performClick();
        idleUntil(() -> false, 2);
        // The menu is shown as a popup window whose content is a ListView of MenuItems, and the
        // item with the matching title is clicked.
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getTitle().equals(title)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        idleUntil(() -> false, 2);
    }
}
