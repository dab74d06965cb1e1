package com.galtenor.kxqp.platform;

import android.content.Context;

/**
 * Stand-in for the plugin platform's ApplicationProxy of lbvmrt.jar, which is not in this repo.
 * It only records the calls that the SDK hands on to it.
 */
public class ApplicationProxy {
    private static ApplicationProxy sInstance;

    public Context base;
    public boolean created;

    public static synchronized ApplicationProxy getInstance() {
        if (sInstance == null) {
            sInstance = new ApplicationProxy();
        }
        return sInstance;
    }

    public void attachBaseContext(Context base) {
        this.base = base;
    }

    public void onCreate() {
        created = true;
    }
}
