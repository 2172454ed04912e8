// Stand-in host for the phone around the app: installs the dictionary app, the media store, the media player's
// media info and the network servers into Robolectric. Tests and the start (AppStart) call it.
package stubs;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;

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
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo((int) duration(path(source)), 0));
        NetworkStub.start();
    }

    /** The path or URI that a media player data source was made from. */
    private static String path(DataSource source) {
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            return (String) field.get(source);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** The duration in ms of the mp4 file at path, else (no such file, no mvhd box, a URL) DEFAULT_DURATION. */
    public static long duration(String path) {
        File file = new File(path);
        long duration = -1;
        if (file.isFile()) {
            try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                duration = mvhdDuration(in);
            } catch (IOException e) {
                duration = -1;
            }
        }
        return duration > 0 ? duration : DEFAULT_DURATION;
    }

    /** Walks the boxes down to moov/mvhd and returns its duration in ms, or -1. */
    private static long mvhdDuration(RandomAccessFile in) throws IOException {
        long pos = 0;
        long end = in.length();
        while (pos + 8 <= end) {
            in.seek(pos);
            long size = in.readInt() & 0xffffffffL;
            byte[] type = new byte[4];
            in.readFully(type);
            String name = new String(type, "ISO-8859-1");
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
            if (name.equals("moov")) {
                end = pos + size;
                pos += header;
            } else if (name.equals("mvhd")) {
                int version = in.readInt() >>> 24;
                in.skipBytes(version == 1 ? 16 : 8);
                long timescale = in.readInt() & 0xffffffffL;
                long duration = version == 1 ? in.readLong() : in.readInt() & 0xffffffffL;
                return duration * 1000 / timescale;
            } else {
                pos += size;
            }
        }
        return -1;
    }

    /** Writes a tiny mp4 (ftyp and moov/mvhd boxes only) with the given duration. */
    public static void writeMp4(File file, long durationMs) throws IOException {
        file.getParentFile().mkdirs();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeInt(16);
            out.writeBytes("ftypisom");
            out.writeInt(0);
            out.writeInt(8 + 108);
            out.writeBytes("moov");
            out.writeInt(108);
            out.writeBytes("mvhd");
            out.writeInt(0); // version 0, no flags
            out.writeInt(0); // created
            out.writeInt(0); // modified
            out.writeInt(1000); // timescale: ms
            out.writeInt((int) durationMs);
            out.write(new byte[80]); // rate, volume, matrix and the rest, left zero
        }
    }
}
