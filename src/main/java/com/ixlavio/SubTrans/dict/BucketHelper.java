package com.ixlavio.SubTrans.dict;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Reads the phone's videos from the media store: the folders (buckets) that hold them and the
 * videos of one folder.
 */
public final class BucketHelper {

    private static final Uri VIDEOS = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

    /** A folder holding videos. */
    public static final class Bucket {
        public final int id;
        public final String name;
        public int count;

        Bucket(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /** One video of a folder. */
    public static final class MediaItem {
        public String title;
        public String thumbPath;
        public String bucketName;
        public long size;
        public long duration;
        public String path;
    }

    /** The folders holding videos, by name, each with its number of videos. */
    public static ArrayList<Bucket> getBuckets(ContentResolver resolver) {
        // Groups the rows by bucket id, and LinkedHashMap keeps the order in which folders first
        // appear, which is name order from the query.
        LinkedHashMap<Integer, Bucket> buckets = new LinkedHashMap<>();
        // Returns one row per video, so the folders are counted in the loop below.
        try (Cursor cursor = resolver.query(VIDEOS,
                new String[]{MediaStore.Video.Media.BUCKET_ID, MediaStore.Video.Media.BUCKET_DISPLAY_NAME},
                null, null, MediaStore.Video.Media.BUCKET_DISPLAY_NAME)) {
            while (cursor.moveToNext()) {
                Bucket bucket = buckets.get(cursor.getInt(0));
                if (bucket == null) {
                    // The folder's name comes from its first video row.
                    bucket = new Bucket(cursor.getInt(0), cursor.getString(1));
                    buckets.put(bucket.id, bucket);
                }
                bucket.count++;
            }
        }
        return new ArrayList<>(buckets.values());
    }

    /** The folder of the video at path, or -1 when the media store does not know the file. */
    public static long getBucketId(ContentResolver resolver, String path) {
        // DATA is the file path, so the path must match exactly.
        try (Cursor cursor = resolver.query(VIDEOS, new String[]{MediaStore.Video.Media.BUCKET_ID},
                MediaStore.Video.Media.DATA + " = ?", new String[]{path}, null)) {
            // When several rows match, the first one is used.
            return cursor.moveToFirst() ? cursor.getLong(0) : -1;
        }
    }

    /** The videos of a folder, by title. */
    public static ArrayList<MediaItem> getAllMedia(ContentResolver resolver, long bucketId) {
        ArrayList<MediaItem> items = new ArrayList<>();
        try (Cursor cursor = resolver.query(VIDEOS,
                new String[]{MediaStore.Video.Media.TITLE, MediaStore.Video.Media.DATA, MediaStore.Video.Media.SIZE,
                        MediaStore.Video.Media.DURATION, MediaStore.Video.Media.BUCKET_DISPLAY_NAME},
                MediaStore.Video.Media.BUCKET_ID + " = ?", new String[]{String.valueOf(bucketId)},
                MediaStore.Video.Media.TITLE)) {
            while (cursor.moveToNext()) {
                MediaItem item = new MediaItem();
                item.title = cursor.getString(0);
                item.path = cursor.getString(1);
                // thumbPath is the video's own path.
                item.thumbPath = item.path;
                // Size in bytes and duration in milliseconds, as the media store gives them.
                item.size = cursor.getLong(2);
                item.duration = cursor.getLong(3);
                item.bucketName = cursor.getString(4);
                items.add(item);
            }
        }
        return items;
    }
}
