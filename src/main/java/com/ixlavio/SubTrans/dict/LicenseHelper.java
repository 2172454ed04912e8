package com.ixlavio.SubTrans.dict;

import com.ixlavio.SubTrans.SubTransApplication;

/**
 * Hands the dictionary's licence questions on to the native methods of the application.
 */
public final class LicenseHelper {

    /** The licence key for the dictionary's owner, or null when none can be made. */
    public static String buildLicenseKey(String name, String id) {
        // Nothing is cached here. Every call goes through to the application instance again.
        return SubTransApplication.getInstance().gfk(name, id);
    }

    public static boolean isLicensed(String name, String id) {
        return SubTransApplication.getInstance().isn(name, id);
    }

    /** The shared key of the dictionary's free entries. */
    public static String getKey() {
        return SubTransApplication.getInstance().gtk();
    }

    /** True for a letter whose entries need the licence key. */
    public static boolean isTrialLetter(String letter) {
        return SubTransApplication.getInstance().iekce(letter);
    }
}
