/*
 * Looks up ActivityManagerNative and its static getDefault; where the class is absent both fields
 * are null.
 */
package com.galtenor.lbsdk.reflect.android.app;

import com.galtenor.lbsdk.reflect.Ref;

/**
 * Mirror of android.app.ActivityManagerNative.
 */
public class ActivityManagerNativeRef {
    public static final Class<?> TYPE = Ref.type("android.app.ActivityManagerNative");
    public static final Ref.Method<Object> getDefault = Ref.method(TYPE, "getDefault");
}
