/*
 * A process-wide singleton that decides, from the current process name and the version config, how
 * the app starts. It decides whether to hook through PluginManagerClient, which crash handler and
 * main-thread Handler.Callback to install, which jars SdkManager loads, and whether the
 * Application's own attachBaseContext and onCreate still run. attachBaseContext runs its body
 * once; its boolean result, like that of onCreate, tells the caller to run the original
 * Application method. The process name is read once in the constructor, and needsHook() caches its
 * answer on first use.
 */
package com.galtenor.lbsdk;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.ProviderInfo;
import android.os.Build;
import android.os.Handler;

import com.galtenor.lbsdk.base.BaseUtil;
import com.galtenor.lbsdk.base.BwbxUtilHelper;
import com.galtenor.lbsdk.base.FlagStore;
import com.galtenor.lbsdk.base.SdkManager;
import com.galtenor.lbsdk.base.VersionManager;
import com.galtenor.lbsdk.debug.LBSdkCrashHandlerManager;
import com.galtenor.lbsdk.reflect.android.app.HookBridge;
import com.galtenor.lbsdk.reflect.android.os.HandlerRef;
import com.galtenor.lbsdk.util.Logger;
import com.galtenor.lbsdk.util.ProcessUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

/**
 * This is an util class to setup sdk hooking and initialize the sdk. Facade for
 * {@link PluginManagerClient}
 *
 */
public class LBSdkHelper {
    private static final String TAG = LBSdkHelper.class.getSimpleName();

    /**
     * Holds whatever context the first getInstance() call passed, for the rest of the process.
     */
    private final Context mContext;
    private final PluginManagerClient mHookManager;

    /**
     * Cache for needsHook(); null means not computed yet.
     */
    private Boolean mNeedsHook = null;
    /**
     * After the first attachBaseContext() this is true, and later calls just return
     * mExecOldAttach.
     */
    private boolean mAttached = false;
    private boolean mExecOldAttach = false;
    private final String mProcessName;

    /**
     * Get a helper instance, singleton
     */
    public static LBSdkHelper getInstance(Context context) {
        // Later calls get the existing instance, and their context argument is ignored.
        synchronized (LBSdkHelper.class) {
            if(sInstance == null) {
                sInstance = new LBSdkHelper(context);
            }
        }
        return sInstance;
    }

    private LBSdkHelper(Context context) {
        this.mContext = context;
        this.mHookManager = PluginManagerClient.getInstance(context);
        this.mProcessName = LBSdkCrashHandlerManager.getProcessName(mContext, android.os.Process.myPid());
    }

    /**
     * The equivalent method for {@link Application#attachBaseContext(Context)},
     * initialize the sdk.
     *
     * @param app application
     * @param context base context
     * @return true if need call the origin method
     */
    public synchronized boolean attachBaseContext(Application app, Context context) {
        if(mAttached) {
            return mExecOldAttach;
        }

        Logger.debug(TAG, "runningOnVm %s, procName %s", ProcessUtil.isRunningOnVm(), mProcessName);

        // Set before any work, so a second call never repeats the setup below.
        mAttached = true;

        SdkManager sdkManager = SdkManager.getInstance(mContext);

        // On the VM the hook, crash-handler and callback setup is skipped entirely, and the
        // original attach is requested.
        if (!ProcessUtil.isRunningOnVm()) {
            sdkManager.init(mProcessName);

            // The first needsHook() call computes and caches the answer. For the main process with
            // a ready config, it also disables the non-game proxy providers.
            Logger.info(TAG, "attachBaseContext: needHook %s", needsHook());

            if (needsHook()) {
                // An :lbcore process installs the crash handler through setupCrashHandler(true),
                // which still checks enable_crashReport. Other hooked processes check the
                // enable_crashInstall pref instead.
                if (mProcessName.endsWith(":lbcore")) {
                    setupCrashHandler(true);
                } else {
                    if(((Boolean) new BaseUtil.PrefsHelper(mContext, "excl_lb_crash")
                            .getValue("enable_crashInstall", true))) {
                        LBSdkCrashHandlerManager.getInstance().init(mContext);
                    }
                }

                // lbvmrt.jar is loaded before the hook manager is notified.
                sdkManager.load("lbvmrt.jar");

                mHookManager.notifyAttachBaseContext(app, context);
            } else {
                if (isLebianProcess()) {
                    // setup a crash report handler unless current process is the bugreport process
                    if(!mProcessName.endsWith("bugreport")) {
                        setupCrashHandler(true);
                    }

                    // && binds tighter than ||, so this reads as (API 24+ on a Samsung device) or
                    // the relaunch_cb_lb pref set true.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                            Build.MANUFACTURER.equalsIgnoreCase("samsung")
                            || ((Boolean) new BaseUtil.PrefsHelper(mContext, "lebian_base")
                                    .getValue("relaunch_cb_lb", false))) {
                        installHandlerCallback(new ServiceRedirectCallback(mContext, false));
                    }
                } else {
                    if(isSdkEnabled()) {
                        //Install handler callback
                        installHandlerCallback(new LaunchActivityCallback(mContext));
                    } else {
                        //Try to remove proxy providers of the gameplugin sub-package
                        ApplicationInfo ai = mContext.getApplicationInfo();
                        // Only the main process, whose name equals applicationInfo.processName,
                        // disables the game providers and checks the gameplugins folder.
                        if(mProcessName.equals(ai.processName)) {
                            removeProxyProviders(mContext, true);
                            //Check if folder "gameplugins" exists
                            boolean useServiceCallback = false;
                            String dataPath = mContext.getApplicationInfo().dataDir;
                            File devFile = new File(dataPath, "gameplugins");
                            // If the folder exists, a service callback is used. If the "next"
                            // version stored in excl_lb_extractInfo does not parse as a local
                            // config, the folder is deleted, but the callback choice stays.
                            if(devFile.exists()) {
                                Logger.debug(TAG, "missing new version?");
                                useServiceCallback = true;
                                String nextVer = (String) new BaseUtil.PrefsHelper(mContext, "excl_lb_extractInfo").getValue("next", null);
                                //Check if "next" version installed
                                VersionManager vm = VersionManager.getInstance();
                                vm.setContext(mContext);
                                if(vm.parseLocalConfig(nextVer) == null) {
                                    //Delete the invalid plugin fold
                                    BaseUtil.deleteRecursively(devFile);
                                }
                            }

                            // Same precedence as above, but with the relaunch_cb pref. When both
                            // this and useServiceCallback apply, ServiceRedirectCallback is
                            // installed and ExcelianceServiceCallback is not.
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                                    && Build.MANUFACTURER.equalsIgnoreCase("samsung")
                                    || ((Boolean) new BaseUtil.PrefsHelper(mContext,
                                    "lebian_base").getValue(
                                    "relaunch_cb", false))) {
                                //Install callback for special devices
                                installHandlerCallback(new ServiceRedirectCallback(mContext, useServiceCallback));
                            } else if(useServiceCallback) {
                                installHandlerCallback(new ExcelianceServiceCallback(mContext));
                            }
                        }

                        // Apart from the VM case, this branch with no ready config is the only
                        // path that asks for the original attach.
                        mExecOldAttach = true;
                    }
                    //setup crash report handler anyway
                    setupCrashHandler(false);
                }
            }
        } else {
            mExecOldAttach = true;
        }

        // load mainjar in the main or gameplugin process when bwbx is enabled,
        // or in the lebian processes
        if ((BaseUtil.isBwbxEnabled(mContext) && (mProcessName.equals(mContext.getPackageName())
                || (mProcessName.contains(":platform.gameplugin") && this.isSdkEnabled())))
                || (!ProcessUtil.isRunningOnVm() && ((mProcessName
                .contains(":lebian") && !mProcessName.endsWith(":lebian.base")
                        && !mProcessName.endsWith(":lebian.bugreport"))
                        || mProcessName.endsWith(":lbmain")))) {
            // Reached when bwbx is enabled and this is the main process, or a gameplugin process
            // with a ready config. It is also reached off the VM in any :lebian process except
            // :lebian.base and :lebian.bugreport, or in :lbmain. Loading PromptActivityParcel
            // right after the jar load initializes it; a ClassNotFoundException is only printed.
            try {
                Logger.debug(TAG, "load mainjar");
                sdkManager.load("lbsdk.jar");

                Class.forName("com.galtenor.lbsdk.main.PromptActivityParcel");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }

        // use bwbx in master process
        int showUI = 0;
        // The UI is shown only in the main process with bwbx enabled, and either off the VM with
        // no ready config or on the VM for a small package.
        if (BaseUtil.isBwbxEnabled(mContext)) {
            if (mProcessName != null && mProcessName.equals(mContext.getPackageName()) 
                    && ((!ProcessUtil.isRunningOnVm() && !isSdkEnabled()) 
                    || (ProcessUtil.isRunningOnVm() && BaseUtil.isSmallPackage(mContext)))) {
                showUI = 1;
            }
        }

        // Only logged.
        String topActivity = BaseUtil.getTopActivity(mContext);
        Logger.debug(TAG, "top:" + topActivity);

        if (showUI == 1) {
            try {
                // BwbxUI is found through the app's class loader without initializing it. It is
                // then built with the context and its declared init() is called. Any failure is
                // printed, and BwbxUtilHelper.init still runs.
                Class bwbxUI = Class.forName("com.galtenor.open.BwbxUI", false, mContext.getClassLoader());
                Object o = bwbxUI.getConstructor(Context.class).newInstance(mContext);
                Method method = bwbxUI.getDeclaredMethod("init");
                method.setAccessible(true);
                method.invoke(o);
            } catch (Exception e) {
                e.printStackTrace();
            }
            BwbxUtilHelper.init(mContext);
        }

        Logger.debug(TAG, "attachBaseContext() end, execOldAttachBaseContext %s", mExecOldAttach);

        return mExecOldAttach;
    }

    /**
     * The equivalent method for {@link Application#onCreate()}, run origin logic.
     *
     * @param app
     * @return if caller need execute origin logic after this method, true is returned
     */
    public boolean onCreate(Application app) {
        // Does not depend on attachBaseContext's result. On the VM the original onCreate always
        // runs. Off it, hooked processes hand over to the hook manager, and only a non-lebian
        // process with no ready config runs the original.
        Logger.debug(TAG, "onCreate() start, runningOnVm %s", ProcessUtil.isRunningOnVm());

        boolean execOldOnCreate = false;
        if(!ProcessUtil.isRunningOnVm()) {
            if(needsHook()) {
                mHookManager.notifyOnCreate(app);
            } else if(!isLebianProcess() && !isSdkEnabled() ) {
                //App oncreate could be called here normally
                execOldOnCreate = true;
            }
        } else {
            execOldOnCreate = true;
        }

        Logger.debug(TAG, "onCreate() end, execOldOnCreate %s", execOldOnCreate);

        return execOldOnCreate;
    }

    /**
     * True for :lbcore and :platform.gameplugin processes, and for the main process when the
     * config is ready. In that last case it also disables the non-game proxy providers, only once,
     * since the result is cached.
     */
    private boolean needsHook() {
        if(mNeedsHook == null) {
            boolean needsHook = false;
            if(mProcessName.endsWith(":lbcore")
                    || mProcessName.contains(":platform.gameplugin")) {
                //Only if current process is lbcore or gameplugin process, we hook
                needsHook = true;
            } else {
                ApplicationInfo ai = mContext.getApplicationInfo();
                if(mProcessName.equals(ai.processName) && isSdkEnabled()) {
                    removeProxyProviders(mContext, false);
                    needsHook = true;
                }
            }

            mNeedsHook = needsHook;
        }
        return mNeedsHook;
    }

    private boolean isLebianProcess() {
        // Because this is a substring test, :lebian.base and :lebian.bugreport count as lebian
        // processes too.
        if(mProcessName.contains(":lebian")
                || mProcessName.endsWith(":lbmain")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Not cached: each call sets the context on VersionManager and asks it again.
     */
    private boolean isSdkEnabled() {
        VersionManager vm = VersionManager.getInstance();
        vm.setContext(mContext);

        return vm.isConfigReady();
    }

    /**
     * Sets the callback field of ActivityThread's handler by reflection, replacing any callback
     * already there rather than chaining to it. It does nothing if the thread or handler cannot be
     * read.
     */
    private void installHandlerCallback(Handler.Callback callback) {
        Logger.debug(TAG, "installHCallback()");
        Object activityThread = HookBridge.currentActivityThread();
        if (activityThread != null) {
            Object handler = HookBridge.handler.get(activityThread);
            if (handler != null) {
                HandlerRef.callback.set(handler, callback);
            }
        }
    }

    /**
     * The enable_crashReport pref (default true) must allow it. Unless lightWeight is set, the
     * ENABLE_CRASH_REPORT flag (default true) must allow it as well.
     */
    private void setupCrashHandler(boolean lightWeight) {
        if(((Boolean) new BaseUtil.PrefsHelper(mContext, "excl_lb_crash")
                .getValue("enable_crashReport", true))) {
            //Init crash report manager
            if(lightWeight || FlagStore.getBoolean(mContext, "ENABLE_CRASH_REPORT", true)) {
                LBSdkCrashHandlerManager.getInstance().init(mContext);
            }
        }
    }

    //Disable proxy providers of the bound application by changing their package name
    protected static void removeProxyProviders(Context context, final boolean gameOnly) {
        // Walks the providers list in the ActivityThread's bound application data. Entries named
        // from LBInitProvider or its nested classes are always kept. With gameOnly, only
        // com.galtenor.kxqp.platform.proxy.gameplugin entries change. Without it, every other
        // entry changes except android.support.v4.content.FileProvider. A change overwrites the
        // entry's applicationInfo.packageName with a fixed name.
        Object activityThread = HookBridge.currentActivityThread();
        if(activityThread != null) {
            Object mBoundApplication = HookBridge.boundApplication.get(activityThread);
            if (mBoundApplication != null) {
                Object providers = HookBridge.AppBindData.providers.get(mBoundApplication);
                if (providers instanceof List) {
                    List<ProviderInfo> piList = (List) providers;
                    for (ProviderInfo pi : piList) {
                        if(!pi.name.startsWith(LBInitProvider.class.getName())) {
                            if (gameOnly && pi.name.startsWith("com.galtenor.kxqp.platform.proxy.gameplugin")) {
                                Logger.debug(TAG, "removeProxyProviders: remove %s:%s", pi, pi.authority);
                                pi.applicationInfo.packageName = "com.lbsdk.removed.x.y.z";
                            } else if(!gameOnly && !pi.name.equals("android.support.v4.content.FileProvider")
                                    && !pi.name.startsWith("com.galtenor.kxqp.platform.proxy.gameplugin")) {
                                Logger.debug(TAG, "removeProxyProviders: remove %s:%s", pi, pi.authority);
                                pi.applicationInfo.packageName = "com.lbsdk.removed.x.y.z";
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Written and read only inside getInstance(), under the class lock.
     */
    private static LBSdkHelper sInstance = null;
}
