// Stand-in host for the phone around the app: installs the dictionary app, the media store, the media player's
// media info and the network servers into Robolectric. Tests and the start (AppStart) call it.
package stubs;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.MediaPlayer;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

import static org.robolectric.Shadows.shadowOf;

public class Host {

    /** Duration given to media whose file has no mp4 duration. */
    public static final long DEFAULT_DURATION = 60000;

    public static final File STUBS = new File(System.getProperty("stubs.dir", "stubs"));

    /** The media store's videos. */
    public static File videoDir;
    /** The network servers' files. */
    public static File webDir;
    /** The subtitle search service's files. */
    public static File subtitleDir;

    static {
        reset();
    }

    /** Puts the folders back to their defaults. */
    public static void reset() {
        videoDir = new File(System.getProperty("videos", "target/videos"));
        webDir = new File(STUBS, "host/web");
        subtitleDir = new File(webDir, "subtitle-search");
    }

    /** Installs the stand-ins; HostApplication calls it before the app's own onCreate. */
    public static void install(Application app) {
        PackageInfo dictionary = new PackageInfo();
        dictionary.packageName = "www.kdict.net";
        dictionary.versionCode = 34;
        dictionary.applicationInfo = new ApplicationInfo();
        dictionary.applicationInfo.packageName = dictionary.packageName;
        shadowOf(app.getPackageManager()).installPackage(dictionary);
        Robolectric.setupContentProvider(KDictProvider.class, "com.ixlavio.provider.KDictEnKu");
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String path = path(source);
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo((int) duration(path), 0);
            int[] size = size(path);
            if (size != null) {
                // The player reports the frame size as playback starts.
                info.scheduleEventAtOffset(1, (player, shadow) -> ((MediaPlayer.OnVideoSizeChangedListener)
                        ReflectionHelpers.getField(player, "mOnVideoSizeChangedListener"))
                        .onVideoSizeChanged(player, size[0], size[1]));
            }
            return info;
        });
        NetworkStub.start();
    }

    /** The path or URI that a media player data source was made from. */
    private static String path(DataSource source) {
        return ReflectionHelpers.getField(source, "dataSource");
    }

    /** The duration in ms of the mp4 file at path, else (no such file, no mvhd box, a URL) DEFAULT_DURATION. */
    public static long duration(String path) {
        long duration = -1;
        try (RandomAccessFile in = new RandomAccessFile(path, "r")) {
            long at = find(in, "moov", "mvhd");
            if (at >= 0) {
                in.seek(at);
                int version = in.readInt() >>> 24;
                in.skipBytes(version == 1 ? 16 : 8);
                long timescale = in.readInt() & 0xffffffffL;
                duration = (version == 1 ? in.readLong() : in.readInt() & 0xffffffffL) * 1000 / timescale;
            }
        } catch (IOException e) {
            duration = -1;
        }
        // A path with no readable mvhd box, even a missing file or a URL, still gets 60000 ms
        // here, whereas a real MediaPlayer fails to prepare a source it cannot open.
        return duration > 0 ? duration : DEFAULT_DURATION;
    }

    /** The width and height of the first track of the mp4 file at path (its tkhd box), or null. */
    static int[] size(String path) {
        try (RandomAccessFile in = new RandomAccessFile(path, "r")) {
            long at = find(in, "moov", "trak", "tkhd");
            if (at < 0) {
                return null;
            }
            in.seek(at);
            in.skipBytes((in.readInt() >>> 24) == 1 ? 84 : 72);
            return new int[]{in.readInt() >>> 16, in.readInt() >>> 16};
        } catch (IOException e) {
            return null;
        }
    }

    /** Walks the boxes along the path (e.g. moov, mvhd) and returns the offset of the last one's content, or -1. */
    private static long find(RandomAccessFile in, String... path) throws IOException {
        long pos = 0;
        long end = in.length();
        int depth = 0;
        while (pos + 8 <= end) {
            in.seek(pos);
            long size = in.readInt() & 0xffffffffL;
            byte[] type = new byte[4];
            in.readFully(type);
            int header = 8;
            if (size == 1) {
                size = in.readLong();
                header = 16;
            } else if (size == 0) {
                size = end - pos;
            }
            if (size < header) {
                return -1;
            }
            if (new String(type, "ISO-8859-1").equals(path[depth])) {
                if (++depth == path.length) {
                    return pos + header;
                }
                end = pos + size;
                pos += header;
            } else {
                pos += size;
            }
        }
        return -1;
    }

    /** Writes a tiny mp4 (ftyp and moov/mvhd boxes only) with the given duration. */
    public static void writeMp4(File file, long durationMs) throws IOException {
        writeMp4(file, durationMs, 0, 0);
    }

    /** Writes a tiny mp4 with the given duration and, when width is not 0, one track of that frame size. */
    public static void writeMp4(File file, long durationMs, int width, int height) throws IOException {
        file.getParentFile().mkdirs();
        int trak = width == 0 ? 0 : 8 + 92;
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeInt(16);
            out.writeBytes("ftypisom");
            out.writeInt(0);
            out.writeInt(8 + 108 + trak);
            out.writeBytes("moov");
            out.writeInt(108);
            out.writeBytes("mvhd");
            out.writeInt(0); // version 0, no flags
            out.writeInt(0); // created
            out.writeInt(0); // modified
            out.writeInt(1000); // timescale: ms
            out.writeInt((int) durationMs);
            out.write(new byte[80]); // rate, volume, matrix and the rest, left zero
            if (trak > 0) {
                out.writeInt(trak);
                out.writeBytes("trak");
                out.writeInt(92);
                out.writeBytes("tkhd");
                out.write(new byte[76]); // version 0, times, ids, layer, volume, matrix, left zero
                out.writeInt(width << 16);
                out.writeInt(height << 16);
            }
        }
    }
}
