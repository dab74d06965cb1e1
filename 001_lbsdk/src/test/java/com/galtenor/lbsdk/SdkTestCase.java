/*
 * Gives every Robolectric test of the SDK the same clean start. Before each test it nulls the SDK
 * singletons' static fields by reflection, resets SdkState and the GlobalSettings flags to their
 * declared defaults, and empties the platform's option map. It then records the uncaught-exception
 * handlers so the after-step can put them back. Subclasses arrange their case with the helpers:
 * metaData edits the manifest meta-data, registerPlatform installs a provider at the authority
 * PluginManagerClient calls, and config and write lay out files under the data directory.
 */
package com.galtenor.lbsdk;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.ProviderInfo;
import android.os.Bundle;

import com.galtenor.kxqp.platform.ApplicationProxy;
import com.galtenor.kxqp.platform.PluginManagerProvider;
import com.galtenor.lbsdk.base.BaseUtil;
import com.galtenor.lbsdk.base.OverlayManager;
import com.galtenor.lbsdk.base.SdkManager;
import com.galtenor.lbsdk.base.VersionManager;
import com.galtenor.lbsdk.debug.LBSdkCrashHandlerManager;
import com.galtenor.lbsdk.debug.LBSdkCrashReportService;
import com.galtenor.lbsdk.reflect.android.app.HookBridge;
import com.galtenor.lbsdk.reflect.android.os.HandlerRef;
import com.galtenor.lbsdk.util.SdkState;
import com.galtenor.open.GlobalSettings;

import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

/**
 * Each test starts as a new process of the game would: the SDK's singletons and the stand-ins'
 * state cleared, and the process's uncaught-exception handlers restored afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {
    protected Application app;
    /**
     * Captured before the test body runs, so restoreHandlers can undo the crash handler that
     * startup installs as the default handler.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;
    private Thread.UncaughtExceptionHandler threadHandler;

    @Before
    public void newProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Static singletons outlive a test in the same class loader, so each listed class's field
        // named "instance" is nulled; a class lacking that field makes getDeclaredField throw, and
        // every test then fails in setup.
        for (Class<?> c : new Class<?>[] {SdkManager.class, BaseUtil.class, VersionManager.class,
                OverlayManager.class, LBSdkCrashHandlerManager.class, PluginManagerClient.class}) {
            setStatic(c, "instance", null);
        }
        setStatic(LBSdkHelper.class, "sInstance", null);
        setStatic(PluginManagerClient.class, "applicationProxy", null);
        setStatic(ApplicationProxy.class, "sInstance", null);
        setStatic(LBSdkCrashReportService.class, "lastReportTime", 0L);
        SdkState.setActive(false);
        // These values match the initializers in GlobalSettings and PluginManagerProvider; tests
        // such as the disabled-SDK case change them, so they are restored here.
        GlobalSettings.USE_LEBIAN = true;
        GlobalSettings.SELECTED_AREA = 0;
        GlobalSettings.USE_BWBX = false;
        GlobalSettings.ENABLE_CRASH_REPORT = true;
        GlobalSettings.AUTO_CHECK_NEWVER_ONSTART = true;
        PluginManagerProvider.version = 3;
        PluginManagerProvider.options.clear();
        // Read after the resets but before any SDK code in the test runs, so these are the
        // process's handlers without the SDK.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        threadHandler = Thread.currentThread().getUncaughtExceptionHandler();
    }

    @After
    public void restoreHandlers() {
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
        Thread.currentThread().setUncaughtExceptionHandler(threadHandler);
        // Nulls the callback on the current activity thread's handler, reached through the
        // HookBridge and HandlerRef accessors, so a callback set during one test does not stay on
        // that shared handler for the next.
        HandlerRef.callback.set(HookBridge.handler.get(HookBridge.currentActivityThread()), null);
    }

    /** The game's meta-data, as its manifest would give it. */
    protected Bundle metaData() throws Exception {
        // The internal mutable PackageInfo is the package manager's own copy, so entries put into
        // the returned bundle are what later getApplicationInfo reads see; a missing bundle is
        // created and stored back first.
        ApplicationInfo info = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        if (info.metaData == null) {
            info.metaData = new Bundle();
        }
        return info.metaData;
    }

    /** The stand-in platform at the authority that PluginManagerClient calls. */
    protected void registerPlatform(Class<? extends PluginManagerProvider> platform) {
        ProviderInfo info = new ProviderInfo();
        // The authority is the package name, a colon and the class name; for package p it is
        // "p:com.galtenor.kxqp.platform.PluginManagerProvider".
        info.authority = app.getPackageName() + ":com.galtenor.kxqp.platform.PluginManagerProvider";
        Robolectric.buildContentProvider(platform).create(info);
    }

    /** A game config with one ginfo element; its save file is created when asked. */
    protected File config(String name, String attributes, boolean withSaveFile) throws Exception {
        // For name "g1" this writes dataDir/config/g1.xml and, if asked, dataDir/jar/g1.odex.jar;
        // attributes are pasted raw into the ginfo tag, so they must already be well-formed, e.g.
        // version="2".
        File dir = new File(app.getApplicationInfo().dataDir);
        File cfg = new File(dir, "config/" + name + ".xml");
        File save = new File(dir, "jar/" + name + ".odex.jar");
        write(cfg, "<?xml version=\"1.0\" encoding=\"utf-8\"?><gl><ginfo id=\"1\" " + attributes + " /></gl>");
        if (withSaveFile) {
            write(save, "apk");
        }
        return cfg;
    }

    protected static void write(File file, String text) throws Exception {
        // Creates missing folders such as config/ or jar/; mkdirs' result is ignored, so a failure
        // shows up as FileNotFoundException from the stream, which also truncates an existing
        // file.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    protected static void setStatic(Class<?> c, String name, Object value) throws Exception {
        // getDeclaredField sees only fields declared on c itself, not inherited ones;
        // setAccessible lets private fields be written, and the null receiver works only for
        // static fields.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
