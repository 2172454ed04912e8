/*
 * Lists saved bookmarks from the app's database helper in a RecyclerView. Each row shows a word,
 * its meaning, an example sentence with the word coloured, and the sentence's meaning. The adapter
 * reads rows from a cursor taken at creation; tapping a row records its position and redraws the
 * list so only that row's detail area is visible. Speaker icons read the word or sentence aloud.
 * The delete icon asks for confirmation in a Snackbar, deletes the bookmark by id, animates the
 * removal and, a second later, swaps in a fresh cursor and toggles the empty-list intro. The
 * cursor the adapter holds is closed in onDestroy.
 */
package com.ixlavio.SubTrans;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlavio.SubTrans.adapter.CursorRecyclerAdapter;
import com.ixlavio.SubTrans.db.DatabaseHelper;
import com.ixlavio.SubTrans.dict.AppSetupExtras;

import java.util.HashMap;

public final class BookmarkActivity extends AppCompatActivity {

    private HashMap<Integer, View> viewCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmark);
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        ((RecyclerView)this.getCachedView(Res.Ids.recyclerView)).setHasFixedSize(true);
        RecyclerView recyclerView = (RecyclerView)this.getCachedView(Res.Ids.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new BookmarkAdapter(SubTransApplication.getInstance().getHelper().getAllWords()));
        // The intro view is hidden only when at least one bookmark exists; with none, it keeps
        // whatever visibility the layout gives it.
        if(SubTransApplication.getInstance().getHelper().getWordCount() > 0){
            TextView introView = (TextView) this.getCachedView(Res.Ids.bm_intro);
            introView.setVisibility(View.GONE);
        }

    }

    public final Spannable highlightWord(String text, String word) {
        SpannableString spannable = new SpannableString(text);
        // indexOf returns -1 when the word is absent: for word "cat" in "a dog", start is -1 and
        // end is 2, which setSpan rejects with the exception caught below, leaving the text
        // uncoloured. When the word occurs, only its first occurrence is coloured.
        int start = text.indexOf(word);

        try {
            // Exclusive at both ends, so text typed at either edge is not coloured.
            spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#E8A211")), start, start + word.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (IndexOutOfBoundsException e) {
            // the word does not occur in the text
        }

        return spannable;
    }

    // Looks a view up once and keeps it by id
    public View getCachedView(int id) {
        // Same lazy map as the other screens; a null lookup is retried on each call because get
        // returns null for it.
        if(this.viewCache == null) {
            this.viewCache = new HashMap<>();
        }

        View view = this.viewCache.get(id);
        if(view == null) {
            view = this.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the cursor the adapter holds.
        ((CursorRecyclerAdapter)((RecyclerView)this.getCachedView(Res.Ids.recyclerView)).getAdapter()).getCursor().close();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes the activity and reports the item as handled; every other item goes to the
        // superclass.
        if(item.getItemId() == android.R.id.home){
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    final class BookmarkAdapter extends CursorRecyclerAdapter {
        /**
         * Adapter position whose detail area is shown. As an int field it starts at 0, so the
         * first row is expanded until another row is tapped.
         */
        private int selectedPosition;
        /**
         * getCursor and setCursor read and write this field, and onDestroy closes whatever it
         * holds at that time.
         */
        private Cursor cursor;

        // Fills a row from the bookmark at the cursor's position
        public void bindViewHolder(BookmarkAdapter.BookmarkViewHolder viewHolder, Cursor cursor) {
            // Builds a snapshot of the current cursor row. The id is narrowed to int for the
            // holder, whose delete action later passes it to deleteWord.
            BookmarkAdapter.BookmarkItem item = new BookmarkAdapter.BookmarkItem(cursor);
            viewHolder.setBookmarkId((int)item.getId());
            View itemView = viewHolder.itemView;
            TextView textView = (TextView)itemView.findViewById(Res.Ids.word);
            textView.setText(item.getWord());
            textView = (TextView)itemView.findViewById(Res.Ids.word_mean);
            textView.setText(item.getWordMean());
            // A row with an empty sentence clears the sentence view, so a recycled holder does not
            // keep the previous row's sentence.
            boolean hasSentence = item.getSentence().length() > 0;
            TextView sentenceView = (TextView)itemView.findViewById(Res.Ids.sentence);
            if(hasSentence) {
                sentenceView.setText(BookmarkActivity.this.highlightWord(item.getSentence(), item.getWord()), TextView.BufferType.SPANNABLE);
            } else {
                sentenceView.setText("");
            }

            textView = (TextView)itemView.findViewById(Res.Ids.sentence_mean);
            textView.setText(item.getSentenceMean());
            LinearLayout detail = (LinearLayout)itemView.findViewById(Res.Ids.detail);
            // only the selected row shows its details
            detail.setVisibility(this.selectedPosition != viewHolder.getAdapterPosition() ? View.GONE : View.VISIBLE);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return this.createBookmarkViewHolder(parent, viewType);
        }

        @Override
        public Cursor getCursor() {
            return this.cursor;
        }

        @Override
        public void setCursor(Cursor cursor) {
            this.cursor = cursor;
        }

        /**
         * This only records the position; a notify call must follow for rows to redraw.
         */
        public final void setSelectedPosition(int selectedPosition) {
            this.selectedPosition = selectedPosition;
        }

        @Override
        public void bindView(RecyclerView.ViewHolder holder, Cursor cursor) {
            this.bindViewHolder((BookmarkAdapter.BookmarkViewHolder)holder, cursor);
        }

        public BookmarkAdapter.BookmarkViewHolder createBookmarkViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bookmark_row, parent, false);
            return new BookmarkAdapter.BookmarkViewHolder(view);
        }

        /**
         * The same cursor is handed to the superclass and stored in the local field, so both start
         * out holding it.
         */
        public BookmarkAdapter(Cursor cursor) {
            super(cursor);
            this.cursor = cursor;
        }

        public final class BookmarkViewHolder extends RecyclerView.ViewHolder {
            /**
             * -1 marks a holder that no row has been bound to yet.
             */
            private int bookmarkId = -1;

            public final void setBookmarkId(int bookmarkId) {
                this.bookmarkId = bookmarkId;
            }

            public final int getBookmarkId() {
                return this.bookmarkId;
            }

            public BookmarkViewHolder(View v) {
                super(v);
                // Listeners are set once per holder and read its adapter position, bookmark id or
                // current text at tap time, so they still act on the right row after the holder is
                // recycled.
                v.findViewById(Res.Ids.linearLayout).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        // Remembers the tapped row, then notifyDataSetChanged() redraws every row so the previously
                        // expanded one collapses.
                        BookmarkAdapter.this.setSelectedPosition(BookmarkViewHolder.this.getAdapterPosition());
                        BookmarkAdapter.this.notifyDataSetChanged();
                    }
                });
                v.findViewById(Res.Ids.iv_tts_word).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        TextView wordView = (TextView)v.findViewById(Res.Ids.word);
                        // Speaks the text currently in the view, which is whatever the last bind
                        // put there.
                        AppSetupExtras.speak(wordView.getText().toString());
                    }
                });
                v.findViewById(Res.Ids.iv_tts_sentence).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        TextView sentenceView = (TextView)v.findViewById(Res.Ids.sentence);
                        // For a row without a sentence this speaks an empty string, because
                        // binding cleared the view.
                        AppSetupExtras.speak(sentenceView.getText().toString());
                    }
                });
                v.findViewById(Res.Ids.iv_delete).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        String question = "\u062f\u06b5\u0646\u06cc\u0627\u06cc\u062a \u0644\u0647\u200c \u0633\u0695\u06cc\u0646\u0647\u200c\u0648\u0647\u200c\u06cc \u0626\u0647\u200c\u200c\u0645 \u0648\u0648\u0634\u0647\u200c\u06cc\u0647\u200c\u061f";

                        RecyclerView recyclerView = (RecyclerView)BookmarkActivity.this.getCachedView(Res.Ids.recyclerView);
                        // The row's bookmark and position as the delete was pressed; the holder may be
                        // rebound to another row before the action is pressed.
                        final int bookmarkId = BookmarkViewHolder.this.getBookmarkId();
                        final int position = BookmarkViewHolder.this.getAdapterPosition();
                        // Nothing is deleted unless the Snackbar action is pressed while it is
                        // shown; letting it time out keeps the bookmark.
                        Snackbar.make(recyclerView, question, Snackbar.LENGTH_LONG).setAction("\u0628\u0647\u200c\u06b5\u06ce", new View.OnClickListener() {
                            @Override public void onClick(View actionView) {
                                // The row is deleted first. notifyItemRemoved then animates it out
                                // using the position captured when the delete icon was pressed.
                                SubTransApplication.getInstance().getHelper().deleteWord(bookmarkId);
                                BookmarkAdapter.this.notifyItemRemoved(position);
                                // reload the list once the removal has been shown
                                (new Handler()).postDelayed(new Runnable() {
                                    @Override
                                    public final void run() {
                                        DatabaseHelper database = SubTransApplication.getInstance().getHelper();
                                        Cursor allWords = database.getAllWords();
                                        BookmarkAdapter.this.changeCursor(allWords);
                                        // Shows the intro again once the reload returns no rows,
                                        // e.g. after the last bookmark is deleted.
                                        BookmarkActivity.this.getCachedView(Res.Ids.bm_intro).setVisibility(allWords.getCount() > 0 ? View.GONE : View.VISIBLE);
                                    }
                                }, 1000L);
                            }
                        }).show();
                    }
                });
            }
        }
        /**
         * Snapshot of one cursor row read by column index: 0 id, 1 word, 2 sentence, 3 word
         * meaning, 4 sentence meaning. The query behind getAllWords must return its columns in
         * that order.
         */
        public final class BookmarkItem {
            private final long id;
            private final String word;
            private final String sentence;
            private final String wordMean;
            private final String sentenceMean;

            public final long getId() {
                return this.id;
            }

            public final String getWord() {
                return this.word;
            }

            public final String getSentence() {
                return this.sentence;
            }

            public final String getWordMean() {
                return this.wordMean;
            }

            public final String getSentenceMean() {
                return this.sentenceMean;
            }

            public BookmarkItem(Cursor cursor) {
                this.id = cursor.getLong(0);
                this.word = cursor.getString(1);
                this.sentence = cursor.getString(2);
                this.wordMean = cursor.getString(3);
                this.sentenceMean = cursor.getString(4);
            }
        }
    }
}
