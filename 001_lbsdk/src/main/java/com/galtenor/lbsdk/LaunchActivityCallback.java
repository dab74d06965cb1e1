/*
 * Hooks main-thread messages in the app process. On activity launch it reads the launch record's
 * intent by reflection and sends one specific activity class to PluginManagerClient.dispatchIntent
 * instead of the normal path. On service creation it renames every service outside com.galtenor.
 * to StubService, keeping the real name in StubService.sPendingNames under the message token.
 */
package com.galtenor.lbsdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Message;

import com.galtenor.lbsdk.reflect.android.app.ActivityThreadRef;
import com.galtenor.lbsdk.util.Logger;

import java.lang.reflect.Field;

/**
 * 拦截是否有组件Activity启动
 */
class LaunchActivityCallback extends LBHCallback {

    private static final String TAG = LaunchActivityCallback.class.getSimpleName();
    private Context context;

    public LaunchActivityCallback(Context base) {
        super(base);
        context = base;
    }

    @Override
    protected boolean handleLaunchActivity(Message msg) {
        try {
            // msg.obj is the launch record; any failure, such as a missing intent field or a null
            // component, lands in the catch below and returns false.
            Object r = msg.obj;

            Field intentField = r.getClass().getDeclaredField("intent");
            intentField.setAccessible(true);
            Intent intent = (Intent) intentField.get(r);
            Logger.log(TAG, "handleLaunchActivity intent: " + intent);
            //个推的 GActivity 交给插件管理器分发
            final String gSdkGActivity = "com.igexin.sdk.GActivity";
            if (gSdkGActivity.equals(intent.getComponent().getClassName())) {
                PluginManagerClient.getInstance(context).dispatchIntent(0, intent);
                // The result of dispatchIntent is ignored, and true is returned instead of false,
                // whatever it reports.
                return true;
            }
        } catch (Exception e) {
            Logger.log(TAG, "handleLaunchActivity caught exception:", e);
        }
        return false;
    }

    /**
     * A null info counts as outside com.galtenor. here, but the caller already filters null before
     * calling.
     */
    private boolean isNotExcelianceService(ServiceInfo info) {
        if (info != null && info.name.startsWith("com.galtenor.")) {
            return false;
        }
        return true;
    }

    /**
     * Every service outside com.galtenor. is renamed to StubService before creation. The real
     * name is kept under the message token so it can be looked up later. Always returns false.
     */
    @Override
    protected boolean handleCreateService(Message msg) {
        ServiceInfo info = ActivityThreadRef.CreateServiceData.info.get(msg.obj);
        if (info != null && isNotExcelianceService(info)) {
            Object token = ActivityThreadRef.CreateServiceData.token.get(msg.obj);
            if (token != null) {
                StubService.sPendingNames.put(token, info.name);
            }
            Logger.log(TAG, "change service " + info + " to StubService");
            info.name = StubService.class.getName();
        }
        return false;
    }
}
