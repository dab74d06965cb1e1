/*
 * A Handler.Callback that logs each message and sends launch-activity (100), relaunch-activity
 * (126) and create-service (114) messages to protected hooks. Every hook here returns false, so
 * the handler still handles the message itself; subclasses override the hooks to change that.
 * StubService is a placeholder service: on creation it looks up its token in sPendingNames, puts
 * any stored name into its recorded class name, and stops itself.
 */
package com.galtenor.lbsdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.galtenor.lbsdk.reflect.android.app.ServiceRef;
import com.galtenor.lbsdk.util.Logger;

import java.util.WeakHashMap;

class LBHCallback implements Handler.Callback {
    private static final String TAG = LBHCallback.class.getSimpleName();

    private Context mContext;

    public LBHCallback(Context context) {
        this.mContext = context;
    }

    /**
     * Used only for log text. 121 and 115 have names here but no case in handleMessage, so they
     * return false.
     */
    private String getMessageName(int msg) {
        switch (msg) {
            case 100: return "ACT-LAUNCH_ACTIVITY";
            case 121: return "SVC-BIND_SERVICE";
            case 114: return "SVC-CREATE_SERVICE";
            case 115: return "SVC-SERVICE_ARGS";
            case 126: return "ACT-RELAUNCH_ACTIVITY";
        }
        return Integer.toString(msg);
    }

    public boolean handleMessage(Message message) {
        Logger.debug(TAG, "handleMessage: msg %s : %s", getMessageName(message.what), message);
        boolean res = false;

        switch (message.what) {
            case 100: //LAUNCH_ACTIVITY
                res = handleLaunchActivity(message);
                break;
            case 126: //RELAUNCH_ACTIVITY
                res = handleRelaunchActivity(message);
                break;
            case 114: //CREATE_SERVICE
                res = handleCreateService(message);
                break;
        }

        return res;
    }

    /**
     * Returning true from any hook would keep the handler from processing that message itself.
     */
    protected boolean handleLaunchActivity(Message msg) {
        return false;
    }

    protected boolean handleRelaunchActivity(Message msg) {
        return false;
    }

    protected boolean handleCreateService(Message msg) {
        return false;
    }

    public static final class StubService extends Service {
        /**
         * Keyed by a service token. Weak keys let an entry disappear once nothing else references
         * its token.
         */
        static final WeakHashMap<Object, String> sPendingNames = new WeakHashMap<Object, String>();

        public StubService() {
            Logger.debug("StubService", "StubService()");
        }

        @Override
        public void onCreate() {
            Logger.debug("StubService", "StubService: onCreate()");
            // Reads this service's token by reflection. Each pending entry is removed on lookup,
            // so it is used once.
            Object service = ServiceRef.token.get(this);
            if(service != null) {
                String origName = sPendingNames.remove(service);
                if(origName != null) {
                    Logger.debug("StubService", "StubService: found orig name = " + origName);
                    ServiceRef.className.set(this, origName);
                }
            }
            // Stops right after creation whether or not a name was found.
            stopSelf();
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            Logger.debug("StubService", "StubService: onStartCommand intent = " + intent);
            return START_NOT_STICKY;
        }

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
