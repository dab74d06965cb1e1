/*
 * Reflects the record ActivityThread's handler gets when a service is to be created, exposing its
 * ServiceInfo and token. Each is null where the class or field is absent.
 */
package com.galtenor.lbsdk.reflect.android.app;

import android.content.pm.ServiceInfo;

import com.galtenor.lbsdk.reflect.Ref;

/**
 * Mirror of the records that android.app.ActivityThread's handler receives.
 */
public class ActivityThreadRef {
    public static class CreateServiceData {
        public static final Class<?> TYPE = Ref.type("android.app.ActivityThread$CreateServiceData");
        public static final Ref.Field<ServiceInfo> info = Ref.field(TYPE, "info");
        public static final Ref.Field<Object> token = Ref.field(TYPE, "token");
    }
}
