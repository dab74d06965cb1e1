package com.galtenor.lbsdk.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import com.galtenor.lbsdk.util.Logger;
import com.galtenor.lbsdk.util.SdkState;

public class BGReceiver extends BroadcastReceiver {
    private Handler handler = new Handler();
    private Runnable delayedRunnable;
    private Intent pendingIntent;
    private Context context;

    public BGReceiver() {
        delayedRunnable = new Runnable() {
            @Override
            public void run() {
                startBaseService(context, pendingIntent);
            }
        };
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!SdkState.isActive() && intent != null && intent.getAction() != null &&
                FlagStore.getBoolean(context, "USE_LEBIAN", true)) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // Debounce connectivity changes: only the last one within 3 seconds is handled
                pendingIntent = intent;
                this.context = context;
                handler.removeCallbacks(delayedRunnable);
                handler.postDelayed(delayedRunnable, 3000);
            } else {
                startBaseService(context, intent);
            }
        }
    }

    private void startBaseService(Context context, Intent intent) {
        try {
            Logger.log("BGReceiver", "BGReceiver " + intent.getAction());
            Intent serviceIntent = new Intent(context, BaseService.class);
            serviceIntent.putExtra("from", 2);
            serviceIntent.putExtra("intent", intent);
            BaseUtil.startService(serviceIntent, context);
        } catch (Exception e) {
            Logger.log("BGReceiver", "startService e=" + e);
        }
    }
}
