// Stand-in for the companion dictionary app's content provider (package www.kdict.net, authority
// com.ixlavio.provider.KDictEnKu): its words from stubs/host/kdict-words.txt in SQLite, meanings encrypted.
package stubs;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.ixlavio.SubTrans.SubTransApplication;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class KDictProvider extends ReadOnlyProvider {

    private SQLiteDatabase db;

    /**
     * One table per first letter with columns en and ku; ku is the hex of the meaning encrypted
     * with AES/ECB/PKCS5Padding under the first 16 characters of the shared key.
     */
    @Override
    public boolean onCreate() {
        String key = ((SubTransApplication) getContext().getApplicationContext()).gtk().substring(0, 16);
        db = SQLiteDatabase.create(null);
        for (char letter = 'a'; letter <= 'z'; letter++) {
            db.execSQL("CREATE TABLE " + letter + " (en TEXT, ku TEXT)");
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            for (String line : Files.readAllLines(new File(Host.STUBS, "host/kdict-words.txt").toPath())) {
                if (line.startsWith("#")) {
                    continue;
                }
                String[] entry = line.split("\t");
                String table = entry[0].substring(0, 1).toLowerCase();
                StringBuilder hex = new StringBuilder();
                for (byte b : cipher.doFinal(entry[1].getBytes(StandardCharsets.UTF_8))) {
                    hex.append(String.format("%02x", b));
                }
                db.execSQL("INSERT INTO " + table + " VALUES (?, ?)", new Object[]{entry[0], hex.toString()});
            }
        } catch (IOException | GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
        return true;
    }

    /** The dictionary's owner as "name:id". */
    @Override
    public String getType(Uri uri) {
        return "Stand-in User:1001";
    }

    /** The selection is the full SQL statement. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The uri, projection and sortOrder are ignored here. A ContentProvider's query normally
        // takes its columns from projection and its order from sortOrder.
        return db.rawQuery(selection, selectionArgs);
    }
}
