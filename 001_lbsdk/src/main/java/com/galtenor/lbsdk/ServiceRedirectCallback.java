/*
 * Hooks main-thread messages. When built with the debug flag it renames com.galtenor. services to
 * StubService before creation. Every activity relaunch message is intercepted, whether or not the
 * flag is set.
 */
package com.galtenor.lbsdk;

import android.content.Context;
import android.content.pm.ServiceInfo;
import android.os.Message;

import com.galtenor.lbsdk.reflect.android.app.ActivityThreadRef;
import com.galtenor.lbsdk.util.Logger;

class ServiceRedirectCallback extends LBHCallback {

    private static final String TAG = ServiceRedirectCallback.class.getSimpleName();
    private Context context;

    public ServiceRedirectCallback(Context base, boolean debug) {
        super(base);
        context = base;
        redirectEnabled = debug;
    }

    /**
     * Set once in the constructor and never changed afterwards.
     */
    private boolean redirectEnabled;

    @Override
    protected boolean handleRelaunchActivity(Message msg) {
        // Returns true on every relaunch message without reading it.
        return true;
    }

    /**
     * When enabled, com.galtenor. services are renamed to StubService, with the real name
     * stored per token when a token exists. Always returns false.
     */
    @Override
    protected boolean handleCreateService(Message msg) {
        if (redirectEnabled) {
            ServiceInfo info = ActivityThreadRef.CreateServiceData.info.get(msg.obj);
            if (info != null && isExcelianceService(info)) {
                Object token = ActivityThreadRef.CreateServiceData.token.get(msg.obj);
                if (token != null) {
                    StubService.sPendingNames.put(token, info.name);
                }
                Logger.log(TAG, "change service " + info + " to StubService");
                info.name = StubService.class.getName();
            }
        }
        return false;
    }

    /**
     * A null info or a name outside the com.galtenor. prefix leaves the service unchanged.
     */
    private boolean isExcelianceService(ServiceInfo info) {
        if (info != null && info.name.startsWith("com.galtenor.")) {
            return true;
        }
        return false;
    }
}
