/*
 * Acts as the process-wide application object. onCreate publishes the object through a static
 * field, then calls the init methods of AppSettings, DictionaryLookup.INSTANCE and AppSetupExtras
 * in that order. The native methods bind to the library that is loaded when the class is first
 * initialised.
 */
package com.ixlavio.SubTrans;

import android.support.multidex.MultiDexApplication;
import android.support.v7.app.AppCompatDelegate;

import com.ixlavio.SubTrans.db.DatabaseHelper;
import com.ixlavio.SubTrans.dict.AppSettings;
import com.ixlavio.SubTrans.dict.AppSetupExtras;
import com.ixlavio.SubTrans.dict.DictionaryLookup;

public class SubTransApplication extends MultiDexApplication {

    static {
        // Runs once, when the class is initialised and so before any instance exists, so the
        // library is loaded before any native method here can be called.
        System.loadLibrary("KDlib");
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }
    private static SubTransApplication instance;
    private DatabaseHelper helper;

    /**
     * Returns null until onCreate has run.
     */
    public static SubTransApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;

        AppSettings.init(this);

        DictionaryLookup.INSTANCE.init(this);
        AppSetupExtras.init(this);
    }

    // Implemented in the native KDlib library.
    public native boolean iekce(String value);

    public native boolean isn(String first, String second);

    public native String gfk(String first, String second);

    public native String gtk();

    public DatabaseHelper getHelper() {
        // The helper is built on the first call and reused on every call after it.
        if (this.helper == null) {
            this.helper = new DatabaseHelper(this);
        }
        return this.helper;
    }
}
