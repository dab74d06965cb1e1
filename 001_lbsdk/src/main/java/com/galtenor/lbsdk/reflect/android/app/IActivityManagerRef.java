package com.galtenor.lbsdk.reflect.android.app;

import android.content.Intent;
import android.os.Process;

import com.galtenor.lbsdk.reflect.Ref;

/**
 * Mirror of android.app.IActivityManager.
 */
public class IActivityManagerRef {
    public static final Class<?> TYPE = Ref.type("android.app.IActivityManager");
    public static final Ref.Method<Boolean> unbindService = Ref.method(TYPE, "unbindService", (Class<?>) null);
    /** (caller, token, service, resolvedType, connection, flags[, callingPackage], userId) */
    private static final Ref.Method<Integer> bindService8 = Ref.method(TYPE, "bindService",
            null, null, Intent.class, String.class, null, null, String.class, int.class);
    private static final Ref.Method<Integer> bindService7 = Ref.method(TYPE, "bindService",
            null, null, Intent.class, String.class, null, int.class, int.class);

    /**
     * Binds with the signature of this API level: flags as an int, or a long from API 34; the
     * calling package from API 23; the user of this process.
     */
    public static Integer bindService(Object am, Object caller, Object token, Intent service,
            String resolvedType, Object connection, int flags, String callingPackage) throws Exception {
        int userId = Process.myUid() / 100000;
        if (bindService8 != null) {
            return bindService8.call(am, caller, token, service, resolvedType, connection,
                    flags, callingPackage, userId);
        }
        return bindService7.call(am, caller, token, service, resolvedType, connection, flags, userId);
    }
}
