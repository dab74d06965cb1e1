package com.galtenor.lbsdk.base;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import com.galtenor.lbsdk.util.Logger;

public class AssistService extends Service {
    private static final String TAG =  AssistService.class.getSimpleName();
    private LocalBinder binder = new LocalBinder();
    public class LocalBinder extends Binder {
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.log(TAG,"onBind");
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.log(TAG,"onDestroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.log(TAG,"onStartCommand");
        try {
            int method = intent.getIntExtra("method", 0);
            if (method == 1) {
                startActivity((Intent) intent.getParcelableExtra("param"));
            } else if (method == 2) {
                startService((Intent) intent.getParcelableExtra("param"));
            } else if (method == 3) {
                sendBroadcast((Intent) intent.getParcelableExtra("param"));
            }
            Logger.log(TAG,"method="+method);
        } catch (Exception e) {
            Logger.error(TAG, "onStartCommand error !", e);
        }
        return START_NOT_STICKY;
    }
}
