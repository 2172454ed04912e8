/*
 * Looks up English words in a content provider published by another installed package and returns
 * a decrypted meaning. init must run first: it stores the ContentResolver, records whether the
 * package is installed and, for a recent enough version, reads an owner name and id from the
 * provider's MIME type to set the license state and keys. lookupWord then queries the provider,
 * and decodeMeaning picks a key from that state to decrypt the matched row. All state lives in
 * this singleton and only init sets it.
 */
package com.ixlavio.SubTrans.dict

import android.Manifest
import android.content.ContentResolver
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.sqlite.SQLiteException
import android.net.Uri
import android.util.Log
import com.ixlavio.SubTrans.SubTransApplication
import com.ixlavio.SubTrans.crypto.AesHelper
import pub.devrel.easypermissions.EasyPermissions

object DictionaryLookup {
    private val host = "www.kdict.net"
    private val authority = "com.ixlavio.provider.KDictEnKu"
    private var contentUrl = String.format("content://%s/Word", authority)
    /**
     * Set in init. lookupWord dereferences it with !!, so it throws if called before init.
     */
    private var resolver: ContentResolver? = null
    private val wordUri = Uri.parse(contentUrl)
    private var ownerName: String? = null
    private var ownerId: String? = null
    private var licenseKey: String? = null
    private var key: String? = null
    /**
     * Becomes true only if READ_PHONE_STATE was granted when init ran and the provider returned
     * owner info.
     */
    private var licensed = false
    private var providerReady = false
    private var installed = false

    fun getHost(): String {
        return host
    }

    fun isInstalled(): Boolean {
        return installed
    }

    fun init(context: Context) {
        resolver = context.contentResolver
        installed = isPackageInstalled(host)
        readProviderInfo()
    }

    private fun readProviderInfo() {
        if (installed) {
            try {
                val application = SubTransApplication.getInstance()
                // Only provider versions of 34 or above are read. For lower versions,
                // providerReady, key and the license fields keep their defaults.
                if (application.packageManager.getPackageInfo(host, 0).versionCode >= 34) {
                    providerReady = true
                    val userInfo = resolver!!.getType(wordUri)
                    Log.d("UserInfo", userInfo)
                    // Types of five characters or fewer are ignored. For example, "abc:123" splits
                    // into owner "abc" and id "123".
                    if (userInfo != null && userInfo.length > 5) {
                        // the provider's type holds two colon-separated values
                        ownerName = userInfo.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0]
                        ownerId = userInfo.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[1]
                        if (EasyPermissions.hasPermissions(
                                SubTransApplication.getInstance(),
                                Manifest.permission.READ_PHONE_STATE
                            )
                        )
                        {
                            licenseKey = LicenseHelper.buildLicenseKey(ownerName!!, ownerId!!)
                            licensed = LicenseHelper.isLicensed(ownerName!!, ownerId!!)
                        }
                    }

                    // Runs whenever the version check passes, even when owner info or the
                    // permission is missing.
                    key = LicenseHelper.getKey()
                }
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            } catch (e: NullPointerException) {
                e.printStackTrace()
            }
        } else {
            providerReady = false
        }
    }

    private fun isPackageInstalled(packageName: String): Boolean {
        val application = SubTransApplication.getInstance()
        val packageManager = application.packageManager
        // Scans the full installed-application list and compares package names exactly.
        val packages = packageManager.getInstalledApplications(0)
        for (packageInfo in packages) {
            if (packageInfo.packageName == packageName)
                return true
        }
        return false
    }

    fun lookupWord(word: String): String

    {
        // An empty word skips the query and falls through to "-".
        if (word.length > 0) {
            // The first character names the table to search. For example, "hello" searches table
            // "h" for an en value starting with "hello", and at most one row is returned.
            val key = word.substring(0, 1)
            var cursor: Cursor? = null
            try {
                cursor = resolver!!.query(
                    wordUri,
                    null,
                    "Select * from " + quoteIdentifier(key) + " WHERE en LIKE '" + word.replace("'", "''") + "%' limit 1",
                    null,
                    null
                )
            } catch (e: SQLiteException) {
                // A SQLiteException leaves cursor null, so the lookup returns "-".
                e.stackTrace
            }

            if (cursor != null && cursor.count > 0) {
                cursor.moveToFirst()
                val en = cursor.getString(cursor.getColumnIndex("en"))
                val ku = cursor.getString(cursor.getColumnIndex("ku"))
                val result = decodeMeaning(en, ku)
                cursor.close()
                // "0" is decodeMeaning's marker for a trial entry when the user is unlicensed. In
                // that case the caller gets a fixed message instead of a meaning.
                if (result == "0") {
                    return "ناتوانیت مانای ئەم ووشەیە ببینیت پێویستە خۆتتۆماربکەیت لە فەرهەنگی نموونە بۆ خۆتۆمارکردن فەرهەنگی نموونە بکەرەوە و پەنجەبدە لە دووگمەی Register"
                }
                return result
            }
            // Closes a cursor that has no rows, so a word that isn't found yields "-".
            cursor?.close()
        }
        return "-"
    }

    private fun quoteIdentifier(name: String): String {
        // Wraps the name in double quotes and doubles any embedded ones, so a"b becomes "a""b".
        return "\"" + name.replace("\"", "\"\"") + "\""
    }

    private fun decodeMeaning(en: String, ku: String): String {
        // The second letter of the stored English word decides the key. When
        // LicenseHelper.isTrialLetter accepts that letter, licensed users decrypt with licenseKey
        // and unlicensed users get "0". All other entries, including one-letter words, are
        // decrypted with key.
        val meaning = if (licensed) {
            if (en.length > 1 && LicenseHelper.isTrialLetter(en.substring(1, 2))) {
                AesHelper.decrypt(ku, licenseKey!!)
            } else {
                AesHelper.decrypt(ku, key!!)
            }
        } else {
            if (en.length > 1 && LicenseHelper.isTrialLetter(en.substring(1, 2))) {
                "0"
            } else {
                AesHelper.decrypt(ku, key!!)
            }
        }
        return meaning
    }
}
