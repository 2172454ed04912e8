/*
 * Keeps bookmarked words in one SQLite table, each row holding a word, its sentence and the
 * meanings of both. Every method opens the database afresh through the helper's readable or
 * writable accessor. A schema version change drops the table and creates it again, so every
 * bookmark is lost.
 */
package com.ixlavio.SubTrans.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The bookmarks database: one row per bookmarked word with its sentence and their meanings.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String TABLE = "bookmarks";

    public DatabaseHelper(Context context) {
        // File name and schema version; raising the version triggers onUpgrade.
        super(context, "subtrans.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // With AUTOINCREMENT, ids of deleted rows are never handed out again.
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, word TEXT,"
                + " sentence TEXT, word_mean TEXT, sentence_mean TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs on any version change and drops every stored bookmark before recreating the table.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    public long addBookmark(String word, String wordMean, String sentence, String sentenceMean) {
        ContentValues values = new ContentValues();
        values.put("word", word);
        values.put("word_mean", wordMean);
        values.put("sentence", sentence);
        values.put("sentence_mean", sentenceMean);
        // Returns the new row's id, or -1 when the insert fails.
        return getWritableDatabase().insert(TABLE, null, values);
    }

    /**
     * Columns in the order the bookmark list reads them: id, word, sentence, word meaning,
     * sentence meaning; oldest first.
     */
    public Cursor getAllWords() {
        // Sorting by _id ascending puts the oldest bookmark first.
        return getReadableDatabase().query(TABLE,
                new String[]{"_id", "word", "sentence", "word_mean", "sentence_mean"},
                null, null, null, null, "_id");
    }

    public long getWordCount() {
        // Counts the rows without loading them.
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE);
    }

    public void deleteWord(int id) {
        // The id is bound as an argument; an id with no row deletes nothing.
        getWritableDatabase().delete(TABLE, "_id = ?", new String[]{String.valueOf(id)});
    }
}
