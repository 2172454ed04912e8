package com.ixlavio.SubTrans.Translate;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixlavio.SubTrans.R;
import com.ixlavio.SubTrans.Res;
import com.ixlavio.SubTrans.dict.SlideAnimator;

import java.util.ArrayList;

/**
 * The translator panel over the video: a handle opens and closes it; it shows the caption and
 * one row per word with its meaning, with buttons to step to the next or previous caption.
 */
public class TranslateView extends FrameLayout {

    /**
     * May stay null, in which case the next and previous buttons do nothing.
     */
    public NextPreviousListener nextPreviousListener;
    private OpenCloseListener openCloseListener;
    /**
     * Flips when show or hide is called, not when the slide ends, so a tap during a slide reverses
     * it.
     */
    private boolean transSlideOpened;
    private final View transLayout;
    private final TextView sentenceView;
    private final LinearLayoutManager layoutManager;
    private final TranslationAdapter adapter = new TranslationAdapter(new ArrayList<WordTranslation>());

    public TranslateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.translate_view, this);
        transLayout = findViewById(Res.Ids.trans_layout);
        sentenceView = (TextView) findViewById(Res.Ids.tv_sentence);
        layoutManager = new LinearLayoutManager(context);
        RecyclerView recyclerView = (RecyclerView) findViewById(Res.Ids.recyclerView);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        findViewById(Res.Ids.openCloseTrans).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (transSlideOpened) {
                    hideTranslate();
                } else {
                    showTranslate();
                }
            }
        });
        findViewById(Res.Ids.next_sub).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (nextPreviousListener != null) {
                    nextPreviousListener.onNext();
                }
            }
        });
        findViewById(Res.Ids.pre_sub).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (nextPreviousListener != null) {
                    nextPreviousListener.onPrevious();
                }
            }
        });
    }

    public boolean isTransSlideOpened() {
        return transSlideOpened;
    }

    /** Slides the panel in from the right edge and tells the listener, which pauses the video. */
    public void showTranslate() {
        transSlideOpened = true;
        // Made visible before sliding in, so the slide can be seen. hideTranslate sets GONE only
        // once its slide has ended.
        transLayout.setVisibility(VISIBLE);
        // Before layout getWidth() is 0, so the panel appears in place without sliding.
        slide(getWidth(), 0, null);
        if (openCloseListener != null) {
            openCloseListener.onOpened();
        }
    }

    /** Slides the panel out to the right and tells the listener, which resumes the video. */
    public void hideTranslate() {
        transSlideOpened = false;
        slide(0, getWidth(), new SlideAnimator.OnEndListener() {
            @Override
            public void onEnd() {
                transLayout.setVisibility(GONE);
            }
        });
        // The listener is told at once, while the panel is still sliding out.
        if (openCloseListener != null) {
            openCloseListener.onClosed();
        }
    }

    private void slide(int from, int to, SlideAnimator.OnEndListener onEnd) {
        // 300 ms along translation X, measured from the panel's laid-out position.
        SlideAnimator animator = new SlideAnimator(300);
        animator.setProperty(SlideAnimator.Property.X);
        animator.setStartValue(from);
        animator.setEndValue(to);
        animator.setOnEndListener(onEnd);
        animator.start(transLayout);
    }

    /** Shows the caption; a word bookmarked from the list keeps it as its sentence. */
    public void setSentence(String sentence) {
        sentenceView.setText(sentence);
        adapter.sourceLang = sentence;
    }

    public void setTranslateItemList(ArrayList<WordTranslation> words) {
        adapter.setWords(words);
        // Each new word list starts again at its first row.
        layoutManager.scrollToPosition(0);
    }

    public void scrollToNext() {
        scrollRows(1);
    }

    public void scrollToPrevious() {
        scrollRows(-1);
    }

    /** Puts the row that many rows below (or above) the first visible one at the top. */
    private void scrollRows(int rows) {
        // findFirstVisibleItemPosition gives -1 when no row is visible.
        int position = layoutManager.findFirstVisibleItemPosition() + rows;
        // Past the first or the last row nothing moves.
        if (position >= 0 && position < adapter.getItemCount()) {
            // An offset of 0 puts that row at the top edge, rather than merely scrolling it into
            // view.
            layoutManager.scrollToPositionWithOffset(position, 0);
        }
    }

    public void setOpenCloseListener(OpenCloseListener openCloseListener) {
        this.openCloseListener = openCloseListener;
    }

    public void setOnNextPreviousListener(NextPreviousListener listener) {
        this.nextPreviousListener = listener;
    }

    public interface OpenCloseListener {
        void onOpened();

        void onClosed();
    }

    public interface NextPreviousListener {
        void onNext();

        void onPrevious();
    }
}
