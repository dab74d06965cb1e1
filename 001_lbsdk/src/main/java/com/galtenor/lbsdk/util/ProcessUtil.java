package com.galtenor.lbsdk.util;

import android.app.Application;

import com.galtenor.lbsdk.reflect.android.app.HookBridge;

public class ProcessUtil {

    /**
     * True when this copy of the SDK was loaded by the platform's plugin loader, that is by
     * another class loader than the process's application; false before the application exists.
     */
    public static boolean isRunningOnVm() {
        Application app = HookBridge.currentApplication();
        return app != null && app.getClassLoader() != ProcessUtil.class.getClassLoader();
    }
}
