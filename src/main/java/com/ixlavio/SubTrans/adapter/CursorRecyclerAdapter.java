package com.ixlavio.SubTrans.adapter;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;

/**
 * A RecyclerView adapter over the rows of a cursor. Subclasses may keep the cursor themselves by
 * overriding getCursor and setCursor; everything here goes through those two.
 */
public abstract class CursorRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Cursor cursor;

    public CursorRecyclerAdapter(Cursor cursor) {
        // A subclass's setCursor override runs here, before that subclass's own field
        // initialisers.
        setCursor(cursor);
    }

    public Cursor getCursor() {
        return cursor;
    }

    public void setCursor(Cursor cursor) {
        this.cursor = cursor;
    }

    /** Fills the holder from the row the cursor is on. */
    public abstract void bindView(RecyclerView.ViewHolder holder, Cursor cursor);

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // getCursor must not return null whenever the list binds or counts rows.
        getCursor().moveToPosition(position);
        bindView(holder, getCursor());
    }

    @Override
    public int getItemCount() {
        return getCursor().getCount();
    }

    /** Shows the rows of the new cursor and closes the old one. */
    public void changeCursor(Cursor newCursor) {
        Cursor old = getCursor();
        setCursor(newCursor);
        // The list is told before the old cursor closes, so it already reads the new one.
        notifyDataSetChanged();
        // Passing in the current cursor again leaves it open.
        if (old != null && old != newCursor) {
            old.close();
        }
    }
}
