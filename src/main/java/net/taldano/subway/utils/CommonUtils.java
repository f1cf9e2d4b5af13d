/*
 * Reads this package's version name and its UMENG_CHANNEL meta-data through the application
 * context, giving an empty string on any exception.
 */
package net.taldano.subway.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import net.taldano.subway.BaseApplication;

public class CommonUtils {
    public static String getVersion() {
        // Needs BaseApplication.onCreate to have run; before that the context is null, and the
        // exception is caught below, giving "".
        Context context = BaseApplication.context;
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getChannelName() {
        Context context = BaseApplication.context;
        try {
            // Without any meta-data, metaData is null and the call throws, which also gives "". If
            // meta-data exists but has no such key, the result is null.
            return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString("UMENG_CHANNEL");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
