package com.galtenor.lbsdk;

import android.app.Instrumentation;

import com.galtenor.lbsdk.util.Logger;

public class LBInstrumentDelegate extends Instrumentation {
    private static final String TAG = LBInstrumentDelegate.class.getSimpleName();

    /**
     * Returning true marks the exception as handled. Only class-not-found errors whose message
     * names a com.galtenor.kxqp.platform. class are treated this way.
     */
    @Override
    public boolean onException(Object obj, Throwable e) {
        if(e instanceof ClassNotFoundException) {
            String msg = e.getMessage();
            Logger.warn(TAG, "e.msg: %s", e, msg);
            if(msg != null && msg.contains("com.galtenor.kxqp.platform.")) {
                return true;
            }
        }
        return super.onException(obj, e);
    }

}
