package com.galtenor.lbsdk.reflect.android.app;

import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;

import com.galtenor.lbsdk.reflect.Ref;

/**
 * Mirror of android.app.LoadedApk. The dispatcher's flags are an int, or a long from API 34.
 */
public class LoadedApkRef {
    public static class ServiceDispatcher {
        public static final Class<?> TYPE = Ref.type("android.app.LoadedApk$ServiceDispatcher");
        public static final Ref.Constructor constructor = Ref.constructor(TYPE,
                ServiceConnection.class, Context.class, Handler.class, null);
        public static final Ref.Method<Object> getIServiceConnection = Ref.method(TYPE, "getIServiceConnection");
    }
}
