/*
 * Robolectric tests of the bookmark screen. Each test adds bookmarks through the application's
 * DatabaseHelper and then checks the list that BookmarkActivity shows. The tests cover opening the
 * screen from the main menu, expanding one row at a time, deleting through the snackbar action,
 * and a recycled holder still deleting the bookmark it showed when delete was pressed. They also
 * cover the intro shown only for an empty list and the text-to-speech buttons for the word and the
 * sentence.
 */
package com.ixlavio.SubTrans;

import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.ixlavio.SubTrans.db.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import stubs.AppStart;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BookmarkTest {

    /**
     * The same helper the activities use, so bookmarks added here appear on the screens built
     * later.
     */
    private final DatabaseHelper db = SubTransApplication.getInstance().getHelper();

    @Test
    public void expandAndDeleteABookmarkThroughTheSnackbar() throws Exception {
        db.addBookmark("run", "ڕاکردن", "They run home.", "ئەوان ڕادەکەن بۆ ماڵەوە.");
        db.addBookmark("house", "خانوو", "A big house.", "خانوویەکی گەورە.");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppStart.idleUntil(() -> false, 2);
        assertTrue(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.bookmark, 0));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(BookmarkActivity.class.getName(), intent.getComponent().getClassName());

        BookmarkActivity screen = Robolectric.buildActivity(BookmarkActivity.class, intent).setup().get();
        // With bookmarks stored, the intro is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.bm_intro).getVisibility());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recyclerView);
        AppStart.idleUntil(() -> list.getChildCount() == 2, 20);
        // Only the first row shows its sentence and its translation; the second shows just the
        // word pair.
        assertEquals("run ڕاکردن They run home. ئەوان ڕادەکەن بۆ ماڵەوە. house خانوو ", AppStart.texts(list));

        list.getChildAt(1).findViewById(R.id.linearLayout).performClick();
        AppStart.idleUntil(() -> false, 2);
        // Expanding the second row collapses the first, so only one row is expanded at a time.
        assertEquals("run ڕاکردن house خانوو A big house. خانوویەکی گەورە. ", AppStart.texts(list));

        list.getChildAt(1).findViewById(R.id.iv_delete).performClick();
        AppStart.idleUntil(() -> false, 2);
        // The snackbar action carries out the deletion that the delete icon started.
        screen.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_action).performClick();
        // The database already holds one word right after the action; the list catches up only
        // after idling.
        assertEquals(1, db.getWordCount());
        AppStart.idleUntil(() -> false, 30);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("run ڕاکردن ", AppStart.texts(list));
        try (Cursor words = db.getAllWords()) {
            assertTrue(words.moveToFirst());
            // Columns 1 to 3 hold the word, the sentence and the translation, in that order.
            assertEquals("run They run home. ڕاکردن", words.getString(1) + " " + words.getString(2) + " " + words.getString(3));
            assertFalse(words.moveToNext());
        }
    }

    @Test
    public void aRecycledRowShowsItsOwnSentenceAndDeletesItsOwnBookmark() throws Exception {
        db.addBookmark("run", "ڕاکردن", "They run home.", "ئەوان ڕادەکەن بۆ ماڵەوە.");
        // An empty sentence lets the rebound holder below be told apart by its blank sentence
        // view.
        db.addBookmark("house", "خانوو", "", "");
        BookmarkActivity screen = Robolectric.buildActivity(BookmarkActivity.class).setup().get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recyclerView);
        AppStart.idleUntil(() -> list.getChildCount() == 2, 20);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        // Delete is pressed while the holder shows the first bookmark.
        row.itemView.findViewById(R.id.iv_delete).performClick();
        AppStart.idleUntil(() -> false, 2);
        // scrolled on before the action is pressed: the holder now shows the bookmark without a sentence
        list.getAdapter().bindViewHolder(row, 1);
        assertEquals("", ((TextView) row.itemView.findViewById(R.id.sentence)).getText().toString());
        // Pressing the action after rebinding must still delete the bookmark chosen at delete
        // time, not the one the holder now shows.
        screen.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_action).performClick();
        try (Cursor words = db.getAllWords()) {
            assertTrue(words.moveToFirst());
            assertEquals("house", words.getString(1));
            assertFalse(words.moveToNext());
        }
    }

    @Test
    public void introShowsOnlyWithoutBookmarks() {
        BookmarkActivity screen = Robolectric.buildActivity(BookmarkActivity.class).setup().get();
        // No bookmarks were added in this test, so the intro shows and the adapter is empty.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.bm_intro).getVisibility());
        assertEquals(0, ((RecyclerView) screen.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void speakButtonsSayTheWordAndTheSentence() throws Exception {
        db.addBookmark("run", "ڕاکردن", "They run home.", "ئەوان ڕادەکەن بۆ ماڵەوە.");
        BookmarkActivity screen = Robolectric.buildActivity(BookmarkActivity.class).setup().get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recyclerView);
        AppStart.idleUntil(() -> list.getChildCount() == 1, 20);
        // The screen's most recent text-to-speech instance, which the row buttons speak through.
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        list.getChildAt(0).findViewById(R.id.iv_tts_word).performClick();
        assertEquals("run", tts.getLastSpokenText());
        list.getChildAt(0).findViewById(R.id.iv_tts_sentence).performClick();
        assertEquals("They run home.", tts.getLastSpokenText());
    }
}
