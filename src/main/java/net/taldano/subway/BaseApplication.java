/*
 * Keeps the application context and the server's config in static fields for the whole process.
 * isVip reads the config and is false until a config has arrived.
 */
package net.taldano.subway;

import android.app.Application;
import android.content.Context;

import net.taldano.subway.model.ConfigResp;

public class BaseApplication extends Application {
    public static ConfigResp.Config config;
    public static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        // CommonUtils reads this context, so it is null until onCreate has run.
        context = this;
    }

    public static boolean isVip() {
        return config != null && config.vip;
    }
}
