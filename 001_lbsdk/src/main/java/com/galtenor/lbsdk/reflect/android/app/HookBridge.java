/*
 * Resolves ActivityThread and the members the example and ProcessUtil use to reach the process's
 * main thread object, its application, process name and binder, its handler mH, and its bound
 * application data. currentActivityThread and currentApplication turn any failure into null;
 * currentProcessName and getApplicationThread pass the failure on. The nested classes reflect
 * AppBindData's provider list and the older per-package service dispatcher.
 */
package com.galtenor.lbsdk.reflect.android.app;

import android.app.Application;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;

import com.galtenor.lbsdk.reflect.Ref;

/**
 * Mirror of android.app.ActivityThread.
 */
public class HookBridge {
    public static final Class<?> TYPE = Ref.type("android.app.ActivityThread");
    private static final Ref.Method<Object> currentActivityThread = Ref.method(TYPE, "currentActivityThread");
    private static final Ref.Method<Application> currentApplication = Ref.method(TYPE, "currentApplication");
    private static final Ref.Method<String> currentProcessName = Ref.method(TYPE, "currentProcessName");
    private static final Ref.Method<Object> getApplicationThread = Ref.method(TYPE, "getApplicationThread");
    /**
     * The main thread's Handler; the example reads its mCallback to see whether a callback was
     * placed in front of its messages.
     */
    public static final Ref.Field<Object> handler = Ref.field(TYPE, "mH");
    public static final Ref.Field<Object> boundApplication = Ref.field(TYPE, "mBoundApplication");

    /**
     * A missing method leaves the wrapper null, and the call then throws NullPointerException,
     * caught here like any other failure.
     */
    public static Object currentActivityThread() {
        try {
            return currentActivityThread.call(null);
        } catch (Exception e) {
            return null;
        }
    }

    public static Application currentApplication() {
        try {
            return currentApplication.call(null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Unlike the two methods above, a failure here reaches the caller as an exception.
     */
    public static String currentProcessName() throws Exception {
        return currentProcessName.call(null);
    }

    /**
     * Invoked on the current thread object; if that is null, the instance call throws to the
     * caller.
     */
    public static Object getApplicationThread() throws Exception {
        return getApplicationThread.call(currentActivityThread());
    }

    public static class AppBindData {
        public static final Class<?> TYPE = Ref.type("android.app.ActivityThread$AppBindData");
        public static final Ref.Field<Object> providers = Ref.field(TYPE, "providers");
    }

    /** Before API 9 the service dispatcher lived in ActivityThread$PackageInfo. */
    public static class PackageInfo {
        public static class ServiceDispatcher {
            public static final Class<?> TYPE = Ref.type("android.app.ActivityThread$PackageInfo$ServiceDispatcher");
            /**
             * Matches the four-argument constructor whose last parameter, the flags, is an int.
             */
            public static final Ref.Constructor constructor = Ref.constructor(TYPE,
                    ServiceConnection.class, Context.class, Handler.class, int.class);
            public static final Ref.Method<Object> getIServiceConnection = Ref.method(TYPE, "getIServiceConnection");
        }
    }
}
