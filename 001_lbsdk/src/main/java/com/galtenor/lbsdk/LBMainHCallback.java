package com.galtenor.lbsdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.galtenor.lbsdk.reflect.android.app.ActivityThreadRef;
import com.galtenor.lbsdk.reflect.android.app.ServiceRef;
import com.galtenor.lbsdk.util.Logger;

import java.lang.reflect.Field;
import java.util.WeakHashMap;

class LBMainHCallback implements Handler.Callback {
    private static final String TAG = LBMainHCallback.class.getSimpleName();

    private static final int LAUNCH_ACTIVITY = 100;
    private static final int CREATE_SERVICE = 114;
    private static final int SERVICE_ARGS = 115;
    private static final int BIND_SERVICE = 121;
    private static final int RELAUNCH_ACTIVITY = 126;

    private Context context;

    public LBMainHCallback(Context context) {
        this.context = context;
    }

    String messageCodeName(int what) {
        switch (what) {
            case LAUNCH_ACTIVITY:
                return "ACT-LAUNCH_ACTIVITY";
            case CREATE_SERVICE:
                return "SVC-CREATE_SERVICE";
            case BIND_SERVICE:
                return "SVC-BIND_SERVICE";
            case SERVICE_ARGS:
                return "SVC-SERVICE_ARGS";
            case RELAUNCH_ACTIVITY:
                return "ACT-RELAUNCH_ACTIVITY";
            default:
                return Integer.toString(what);
        }
    }
    public boolean handleMessage(Message msg) {
        Logger.debug(TAG, "handleMessage: msg %s : %s", messageCodeName(msg.what), msg);
        switch (msg.what) {
            case LAUNCH_ACTIVITY:
                return handleLaunchActivity(msg);
            case CREATE_SERVICE:
                return redirectService(msg);
            default:
                break;
        }

        // Returning false lets the framework's own handler process the message as usual; only a
        // true return consumes it.
        return false;
    }

    private boolean handleLaunchActivity(Message msg) {
        try {
            Object launchActivityObj = msg.obj;
            Field intentField = launchActivityObj.getClass().getDeclaredField("intent");
            intentField.setAccessible(true);
            Intent intent = (Intent) intentField.get(launchActivityObj);
            Logger.debug(TAG, "handleLaunchActivity intent: " + intent);
            // A null component throws, and the catch below turns that into false, so the launch
            // proceeds normally.
            if (!"com.igexin.sdk.GActivity".equals(intent.getComponent().getClassName())) {
                return false;
            }

            PluginManagerClient.getInstance(context).dispatchIntent(0, intent);
            // Consuming the message means the framework never launches the requested activity; the
            // plugin manager handles the intent instead.
            return true;
        } catch (Exception e) {
            Logger.debug(TAG, "handleLaunchActivity caught exception:", e);
        }

        return false;
    }

    private boolean shouldRedirect(ServiceInfo serviceInfo) {
        // Names under the SDK's own package are created unchanged.
        if (serviceInfo != null && serviceInfo.name.startsWith("com.galtenor.")) {
            return false;
        }

        return true;
    }

    // Services outside the SDK are created as StubService instead; the original name is kept by token.
    private boolean redirectService(Message msg) {
        ServiceInfo serviceInfo = ActivityThreadRef.CreateServiceData.info.get(msg.obj);
        if (serviceInfo != null && shouldRedirect(serviceInfo)) {
            Object token = ActivityThreadRef.CreateServiceData.token.get(msg.obj);
            if (token != null) {
                // The token links this redirect to the stub's onCreate; entries whose token is
                // collected before that disappear from the weak map.
                StubService.originalNames.put(token, serviceInfo.name);
            }

            Logger.debug(TAG, "change service " + serviceInfo + " to StubService");
            // The name is changed in place and false is returned, so the framework then
            // instantiates StubService from this same ServiceInfo.
            serviceInfo.name = StubService.class.getName();
        }

        return false;
    }

    public final static class StubService extends Service {
        final static WeakHashMap<Object, String> originalNames = new WeakHashMap<>();

        public StubService() {
            Logger.debug("StubService", "StubService()");
        }

        @Override
        public void onCreate() {
            Logger.debug("StubService", "StubService: onCreate()");
            Object token = ServiceRef.token.get(this);
            if (token != null) {
                // Removed rather than read, so each token restores a name at most once.
                String orig = originalNames.remove(token);
                if (orig != null) {
                    Logger.debug("StubService", "StubService: found orig name = " + orig);
                    // Puts the original class name back on the service record.
                    ServiceRef.className.set(this, orig);
                }
            }
            // Stops right after creation so the replaced service never stays running.
            stopSelf();
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            Logger.debug("StubService", "StubService: onStartCommand intent = " + intent);
            // Not recreated after the process is killed.
            return Service.START_NOT_STICKY;
        }

        @Override
        public IBinder onBind(Intent intent) {
            Logger.debug("StubService", "StubService: onBind intent = " + intent);
            return null;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            Logger.debug("StubService", "StubService: onDestroy()");
        }
    }

}
