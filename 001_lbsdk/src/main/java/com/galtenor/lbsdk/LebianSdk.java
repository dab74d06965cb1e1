/*
 * Asks a service in this package to check for an update or to download full resources, and reports
 * a numeric result to a callback through a broadcast. Each call keeps the application context in a
 * shared static field and arms a 10 second timeout that broadcasts a fallback result. When a
 * callback is given and the SDK exists, a receiver is registered that forwards the first matching
 * broadcast, cancels the timeout and unregisters itself. The two flows share appContext and
 * mainHandler but use separate actions and timeout tasks.
 */
package com.galtenor.lbsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.galtenor.lbsdk.base.BaseUtil;
import com.galtenor.lbsdk.base.FlagStore;
import com.galtenor.lbsdk.base.SdkManager;

public class LebianSdk {
    /**
     * Bound to the main looper, so both timeout tasks run on the main thread.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    private static Context appContext;
    /**
     * Sends the same action the update receiver listens for, so on timeout a registered receiver
     * forwards 2 to the callback and unregisters.
     */
    private static final Runnable updateTimeoutTask = new Runnable() {
        @Override
        public void run() {
            Log.d("LebianSdk", "queryUpdate timeout");
            Intent intent = new Intent("com.galtenor.open.action.updateInfo");
            intent.setPackage(appContext.getPackageName());
            intent.putExtra("result", 2);
            appContext.sendBroadcast(intent);
        }
    };
    /**
     * Sends the download action, so a registered receiver forwards -7 as if the service had
     * answered.
     */
    private static final Runnable resTimeoutTask = new Runnable() {
        @Override
        public void run() {
            Log.d("LebianSdk", "downloadFullRes timeout");
            Intent intent = new Intent("com.galtenor.open.action.downloadResInfo");
            intent.setPackage(appContext.getPackageName());
            intent.putExtra("result", -7);
            appContext.sendBroadcast(intent);
        }
    };

    /**
     * Result codes sent from here are -3 when the USE_LEBIAN flag is false (it defaults to true),
     * -2 when the SDK is absent and -1 on an exception; others come from the broadcast.
     */
    public static void queryUpdate(final Context context,
                                                  final IQueryUpdateCallback callback,
                                                  final String customChannel) {
        try {
            if (!FlagStore.getBoolean(context, "USE_LEBIAN", true)) {
                if (callback != null) {
                    callback.onUpdateResult(-3);
                }
                return;
            }
            appContext = context.getApplicationContext();
            if (appContext == null) {
                appContext = context;
            }
            // Removing first means a repeated call restarts one 10 second timer instead of
            // stacking several.
            mainHandler.removeCallbacks(updateTimeoutTask);
            mainHandler.postDelayed(updateTimeoutTask, 10000L);
            boolean needStartService = true;
            if (callback != null) {
                SdkManager sm = SdkManager.getInstance(appContext);
                if (sm.sdkExists()) {
                    final BroadcastReceiver updateReceiver;
                    updateReceiver = new BroadcastReceiver() {
                        public void onReceive(Context context, Intent intent) {
                            if(intent.getAction().equals("com.galtenor.open.action.updateInfo")) {
                                try {
                                    // A broadcast without a result extra is reported as 1.
                                    int result = intent.getIntExtra("result", 1);
                                    Log.d("LebianSdk", "updateReceiver result:" + result);
                                    callback.onUpdateResult(result);
                                    mainHandler.removeCallbacks(updateTimeoutTask);
                                    appContext.unregisterReceiver(this);
                                } catch (Exception e) {
                                    Log.d("LebianSdk", "LBIGNORE updateReceiver onReceive");
                                }
                            }
                        }
                    };
                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction("com.galtenor.open.action.updateInfo");
                    appContext.registerReceiver(updateReceiver, intentFilter);
                } else {
                    // No receiver and no service start here, but the timeout armed above still
                    // fires after 10 seconds with nobody listening.
                    needStartService = false;
                    callback.onUpdateResult(-2);
                }
            }
            if (needStartService) {
                // The queryUpdating flag is read once and then cleared, so it can block at most
                // one call. Flag true with a null customChannel skips the start; any non-null
                // customChannel starts the service regardless of the flag.
                boolean waitResult = appContext.getSharedPreferences("excl_lb_gameInfo", Context.MODE_PRIVATE).getBoolean("queryUpdating", false);
                appContext.getSharedPreferences("excl_lb_gameInfo", Context.MODE_PRIVATE).edit().remove("queryUpdating").commit();
                if ((customChannel != null) ? false : waitResult) {
                    needStartService = false;
                }
                if (needStartService) {
                    // Checked again because with a null callback the earlier sdkExists check never
                    // ran.
                    boolean isSdkExist = SdkManager.getInstance(appContext).sdkExists();
                    if (isSdkExist) {
                        try {
                            // The calling process id is stored under queryPid before the service
                            // starts.
                            int pid = android.os.Process.myPid();
                            SharedPreferences sp = appContext
                                    .getSharedPreferences("excl_lb_prompt", Context.MODE_PRIVATE);
                            sp.edit().putInt("queryPid", pid)
                                    .commit();
                            Intent intent = new Intent("com.galtenor.open.action.gameverchk");
                            intent.setPackage(appContext.getPackageName());
                            intent.putExtra("extra.lbsdk.hostintent", true);
                            intent.putExtra("queryUpdate", true);
                            intent.putExtra("customChannel", customChannel);
                            appContext.startService(intent);
                        } catch (Exception e) {
                            Log.d("LebianSdk", "startService e=" + e);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.d("LebianSdk", "queryUpdate");
            if (callback != null) {
                callback.onUpdateResult(-1);
            }
            e.printStackTrace();
        }
    }

    /**
     * Starts the download with no result reporting; only the timeout broadcast is still scheduled.
     */
    public static void downloadFullRes(Context context) {
        downloadFullRes(context, null);
    }

    /**
     * Codes are -5 when the SDK is absent, -6 on an exception here or a broadcast without a result
     * extra, and -7 on timeout. The download starts even when the SDK is absent.
     */
    public static void downloadFullRes(Context context, IDownloadFullResCallback callback) {
        Log.d("LebianSdk", "downloadFullRes context:" + context + " cb:" + callback);
        try {
            // As in queryUpdate, only the application context is kept and registered on, so no
            // Activity is held.
            appContext = context.getApplicationContext();
            if (appContext == null) {
                appContext = context;
            }
            mainHandler.removeCallbacks(resTimeoutTask);
            mainHandler.postDelayed(resTimeoutTask, 10000L);
            boolean needStartService = true;
            if (callback != null) {
                // The SDK check uses the caller's context, while the receiver is registered on
                // appContext.
                SdkManager sm = SdkManager.getInstance(context);
                if (sm.sdkExists()) {
                    final BroadcastReceiver downloadReceiver;
                    downloadReceiver = new BroadcastReceiver() {
                        public void onReceive(Context unuse, Intent intent) {
                            if(intent.getAction().equals("com.galtenor.open.action.downloadResInfo")) {
                                try {
                                    // The receiver forwards the first download broadcast, whatever
                                    // its code, then cancels the timeout and unregisters.
                                    int result = intent.getIntExtra("result", -6);
                                    Log.d("LebianSdk", "downloadReceiver result:" + result);
                                    callback.onDownloadResult(result);
                                    mainHandler.removeCallbacks(resTimeoutTask);
                                    appContext.unregisterReceiver(this);
                                } catch (Exception e) {
                                    Log.d("LebianSdk", "LBIGNORE downloadReceiver onReceive");
                                }
                            }
                        }
                    };
                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction("com.galtenor.open.action.downloadResInfo");
                    appContext.registerReceiver(downloadReceiver, intentFilter);
                } else {
                    callback.onDownloadResult(-5);
                }
            }
            BaseUtil.switchToDownloadFullRes(context);
        } catch (Exception e) {
            Log.d("LebianSdk", "downloadFullRes");
            if (callback != null) {
                callback.onDownloadResult(-6);
            }
            e.printStackTrace();
        }
    }
}
