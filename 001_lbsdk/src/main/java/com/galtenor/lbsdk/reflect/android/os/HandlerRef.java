/*
 * Exposes Handler's private mCallback, consulted before handleMessage; the example reads it on mH.
 */
package com.galtenor.lbsdk.reflect.android.os;

import android.os.Handler;

import com.galtenor.lbsdk.reflect.Ref;

/**
 * Mirror of android.os.Handler.
 */
public class HandlerRef {
    public static final Ref.Field<Handler.Callback> callback = Ref.field(Handler.class, "mCallback");
}
