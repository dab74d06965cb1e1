package com.galtenor.lbsdk;

import android.content.Context;
import android.content.pm.ServiceInfo;
import android.os.Message;

import com.galtenor.lbsdk.reflect.android.app.ActivityThreadRef;
import com.galtenor.lbsdk.util.Logger;

public class ExcelianceServiceCallback extends LBHCallback {

    private static final String TAG = ExcelianceServiceCallback.class.getSimpleName();
    private Context context;

    public ExcelianceServiceCallback(Context base) {
        super(base);
        context = base;
    }

    private boolean isExcelianceService(ServiceInfo info) {
        if (info != null && info.name.startsWith("com.galtenor.")) {
            return true;
        }
        return false;
    }

    /**
     * The reverse of the filter in LaunchActivityCallback: only services whose class name starts
     * with com.galtenor. are renamed to StubService. The original name is saved per token when
     * a token exists. Always returns false.
     */
    @Override
    protected boolean handleCreateService(Message msg) {
        ServiceInfo info = ActivityThreadRef.CreateServiceData.info.get(msg.obj);
        if (info != null && isExcelianceService(info)) {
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
