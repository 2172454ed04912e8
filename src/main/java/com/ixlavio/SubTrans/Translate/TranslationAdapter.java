/*
 * Shows a list of WordTranslation entries in a RecyclerView, one row per entry with its word and
 * meaning, and gives each row a menu button that opens a popup with icons. Tapping that button
 * stores the row's entry in selectedWord. The shared menuListener later reads that field to
 * bookmark the word with sourceLang and targetLang, or to speak its sentence. setWords swaps in a
 * new list and redraws every row.
 */
package com.ixlavio.SubTrans.Translate;

import android.annotation.SuppressLint;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlavio.SubTrans.R;
import com.ixlavio.SubTrans.SubTransApplication;
import com.ixlavio.SubTrans.dict.AppSetupExtras;

import java.util.ArrayList;

public class TranslationAdapter extends RecyclerView.Adapter {

    /**
     * Holds the caller's list itself, not a copy, so the caller's later edits to it show once the
     * adapter is notified.
     */
    private ArrayList<WordTranslation> words = new ArrayList<>();

    /**
     * Read only when a bookmark is added, so values set after construction still apply to later
     * bookmarks; both start empty.
     */
    public String sourceLang="";
    public String targetLang="";
    public TranslationAdapter(ArrayList<WordTranslation> words) {
        this.words = words;
    }

    /**
     * Set by a row's menu click just before the popup opens; menuListener relies on it being the
     * entry of the row whose menu was used.
     */
    private WordTranslation selectedWord;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createWordViewHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast holds because onCreateViewHolder always makes a WordViewHolder.
        bindWordViewHolder((WordViewHolder) viewHolder, position);
    }


    private PopupMenu.OnMenuItemClickListener menuListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.bookmark:
                    SubTransApplication.getInstance().getHelper()
                            .addBookmark(selectedWord.getWord(),
                                    selectedWord.getMeaning(),
                                  sourceLang,
                                  targetLang
                                    );
                    Toast.makeText(SubTransApplication.getInstance(), "added to bookmark:" + selectedWord.getSentence(), Toast.LENGTH_SHORT).show();
                    break;

                case R.id.tts:
                    AppSetupExtras.speak(selectedWord.getSentence());
                    Toast.makeText(SubTransApplication.getInstance(), "TTS:" + selectedWord.getSentence(), Toast.LENGTH_SHORT).show();
                    break;
            }


            // Returns false for both actions and for any other item id; other ids do nothing here.
            return false;
        }
    };

    public class WordViewHolder extends RecyclerView.ViewHolder {
        private TextView wordView;
        private TextView meaningView;

        public WordViewHolder(View itemView) {
            super(itemView);
            wordView = (TextView) itemView.findViewById(R.id.tv_word);
            meaningView = (TextView) itemView.findViewById(R.id.tv_mean);


            // getAdapterPosition is read at click time, so the stored entry matches the row's
            // current position even after the holder has been rebound.
            itemView.findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View view) {
                    //creating a popup menu
                    selectedWord = words.get(getAdapterPosition());
                    showPopupMenu(view);
                }
            });

        }

    }

    public WordViewHolder createWordViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.trans_words_row, parent, false);

        return new WordViewHolder(view);
    }

    public void bindWordViewHolder(final WordViewHolder viewHolder, int position) {
        viewHolder.wordView.setText(words.get(position).getWord());
        viewHolder.meaningView.setText(words.get(position).getMeaning());
    }


    @Override
    public int getItemCount() {
        return words.size();
    }

    /**
     * Replaces the whole list and redraws all rows, with no per-item change notices.
     */
    public void setWords(ArrayList<WordTranslation> words) {
        this.words = words;
        notifyDataSetChanged();
    }

    @SuppressLint("RestrictedApi")
    private void showPopupMenu(View view) {
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(
                view.getContext(),
                R.style.PopupMenuStyle);
        // The PopupMenu only inflates the actions menu and carries the click listener;
        // MenuPopupHelper shows the same MenuBuilder so that icons can be forced on.
        PopupMenu popup = new PopupMenu((contextThemeWrapper), view);
        popup.getMenuInflater().inflate(R.menu.actions, popup.getMenu());
        MenuPopupHelper menuPopup = new MenuPopupHelper(contextThemeWrapper,
                (MenuBuilder) popup.getMenu(),
                view);
        menuPopup.setForceShowIcon(true);
        menuPopup.show();
        // Setting the listener after show still works because the menu items share that
        // MenuBuilder, and clicks arrive only once the user taps an item.
        popup.setOnMenuItemClickListener(menuListener);
    }
}
