/*
 * Gives reflective access to a Service's private binder token and class name, the fields the
 * framework sets when it attaches the service.
 */
package com.galtenor.lbsdk.reflect.android.app;

import android.app.Service;

import com.galtenor.lbsdk.reflect.Ref;

/**
 * Mirror of android.app.Service.
 */
public class ServiceRef {
    public static final Ref.Field<Object> token = Ref.field(Service.class, "mToken");
    public static final Ref.Field<String> className = Ref.field(Service.class, "mClassName");
}
