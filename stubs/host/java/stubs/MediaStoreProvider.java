// Stand-in for the phone's media store (authority "media"): answers MediaStore.Video.Media queries from the
// video files found under Host.videoDir.
package stubs;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore.Video.Media;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Scans the video files under Host.videoDir again on each query, whatever its URI. There is no
 * database behind it, so _ID is only a row's 1-based place in that path-ordered scan.
 */
public class MediaStoreProvider extends ReadOnlyProvider {

    private static final String[] COLUMNS = {Media._ID, Media.DATA, Media.TITLE, Media.SIZE, Media.DURATION,
            Media.BUCKET_ID, Media.BUCKET_DISPLAY_NAME};
    private static final List<String> VIDEO_EXTENSIONS = Arrays.asList("mp4", "mkv", "avi", "3gp", "webm", "mov");

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Selections of the form "column=? AND column=?" compare a row's values with the arguments;
     * sortOrder names one column, optionally followed by ASC or DESC.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> columns = Arrays.asList(COLUMNS);
        List<Object[]> rows = new ArrayList<>();
        List<File> files = videos(Host.videoDir.getAbsoluteFile(), new ArrayList<>());
        for (int n = 0; n < files.size(); n++) {
            File file = files.get(n);
            File folder = file.getParentFile();
            Object[] row = {n + 1L, file.getPath(), file.getName().replaceFirst("\\.[^.]*$", ""),
                    file.length(), Host.duration(file.getPath()),
                    (long) folder.getPath().toLowerCase(Locale.ROOT).hashCode(), folder.getName()};
            boolean matches = true;
            if (selection != null) {
                // Unlike the platform's SQL selections, only column=? terms joined by AND are read
                // here, and they are compared as strings.
                String[] terms = selection.split("(?i)\\s+AND\\s+");
                for (int i = 0; i < terms.length; i++) {
                    String column = terms[i].replaceFirst("\\s*=\\s*\\?\\s*$", "").trim();
                    matches &= String.valueOf(row[columns.indexOf(column)]).equals(selectionArgs[i]);
                }
            }
            if (matches) {
                rows.add(row);
            }
        }
        if (sortOrder != null) {
            // Only the first column named in sortOrder is used; any further sort terms are not
            // read.
            String[] order = sortOrder.trim().split("\\s+");
            int index = columns.indexOf(order[0]);
            Comparator<Object[]> comparator = Comparator.comparing(row -> (Comparable) row[index]);
            rows.sort(order.length > 1 && order[1].equalsIgnoreCase("DESC") ? comparator.reversed() : comparator);
        }
        String[] names = projection != null ? projection : COLUMNS;
        MatrixCursor cursor = new MatrixCursor(names);
        for (Object[] row : rows) {
            Object[] values = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                values[i] = row[columns.indexOf(names[i])];
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    /** The video files under dir, in path order, added to found. */
    private static List<File> videos(File dir, List<File> found) {
        File[] files = dir.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                String name = file.getName();
                if (file.isDirectory()) {
                    videos(file, found);
                } else if (VIDEO_EXTENSIONS.contains(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT))) {
                    found.add(file);
                }
            }
        }
        return found;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/video";
    }
}
