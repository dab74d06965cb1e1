package com.galtenor.lbsdk.base;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.galtenor.lbsdk.util.Logger;
import com.galtenor.lbsdk.util.SdkState;

/**
 * The SDK's service in :lebian.base, started with "from" 1 by SdkManager or 2 with the received
 * "intent" by BGReceiver. While it lives the SDK is active in this process; its extras go on to
 * the background service.
 */
public class BaseService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        SdkState.setActive(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.log("BaseService", "from=" + (intent == null ? null : intent.getIntExtra("from", 0)));
        if (intent != null) {
            SdkManager.getInstance(getApplicationContext()).startBg(intent.getExtras());
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        SdkState.setActive(false);
        super.onDestroy();
    }
}
