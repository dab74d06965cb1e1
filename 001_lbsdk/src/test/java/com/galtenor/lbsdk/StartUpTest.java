/*
 * Drives the SDK's process start through LBInitProvider and checks what each configuration leaves
 * behind. It checks jars extracted to .lebiansdk, the services started, the preferences rewritten,
 * the crash handler installed and the bound application's provider list. Each test first arranges
 * its state (GlobalSettings flags, preferences, files, a registered platform, a provider list),
 * then calls startProcess, then reads the results from Robolectric's shadow of the application.
 * State must be in place before startProcess, since creating the provider is what runs the startup
 * under test.
 */
package com.galtenor.lbsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ProviderInfo;

import com.galtenor.kxqp.platform.ApplicationProxy;
import com.galtenor.kxqp.platform.PluginManagerProvider;
import com.galtenor.lbsdk.debug.LBSdkCrashHandlerManager;
import com.galtenor.lbsdk.reflect.android.app.HookBridge;
import com.galtenor.open.GlobalSettings;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StartUpTest extends SdkTestCase {

    private void startProcess() {
        // setupContentProvider creates LBInitProvider under that authority and calls its onCreate,
        // as the system does for a provider when a process starts.
        Robolectric.setupContentProvider(LBInitProvider.class, "com.galtenor.lbsdk.LBInitProvider");
    }

    private File sdkDir() {
        // File.list on this folder returns null when it was never created, which the disabled-SDK
        // test relies on.
        return new File(app.getApplicationInfo().dataDir, ".lebiansdk");
    }

    private List<String> startedServices() {
        List<String> names = new ArrayList<>();
        // Each getNextStartedService call removes one intent from the shadow's queue, so this
        // drains it; explicit intents are named by class, implicit ones by action.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            names.add(i.getComponent() != null ? i.getComponent().getClassName() : i.getAction());
        }
        return names;
    }

    /** The bound application's providers, as the removal rules see them. */
    private List<ProviderInfo> providers(String... names) {
        List<ProviderInfo> list = new ArrayList<>();
        for (String name : names) {
            ProviderInfo pi = new ProviderInfo();
            pi.name = name;
            // Each entry starts with the host package, so after startup a test can tell which
            // entries were rewritten by their packageName alone.
            pi.applicationInfo = new ApplicationInfo();
            pi.applicationInfo.packageName = app.getPackageName();
            list.add(pi);
        }
        // The list is put into the current activity thread's bound-application data by reflection,
        // and the same objects are returned so the test can inspect them after startup.
        Object bound = HookBridge.boundApplication.get(HookBridge.currentActivityThread());
        HookBridge.AppBindData.providers.set(bound, list);
        return list;
    }

    @Test
    public void firstStartExtractsJarsStartsServicesAndInstallsCrashHandler() {
        startProcess();

        // Sorted because File.list gives no fixed order.
        assertEquals(Arrays.asList("lbsdk.jar", "lbvmrt.jar"), sorted(sdkDir().list()));
        // Order matters: BaseService comes off the queue first with from=1, then BGService with
        // both start flags set.
        Intent base = shadowOf(app).getNextStartedService();
        assertEquals("com.galtenor.lbsdk.base.BaseService", base.getComponent().getClassName());
        assertEquals(1, base.getIntExtra("from", 0));
        Intent bg = shadowOf(app).getNextStartedService();
        assertEquals("com.galtenor.lbsdk.main.BGService", bg.getComponent().getClassName());
        assertTrue(bg.getBooleanExtra("startGame", false) && bg.getBooleanExtra("startQuery", false));
        // The crash handler manager singleton itself is the default handler; restoreHandlers
        // undoes this after the test.
        assertSame(LBSdkCrashHandlerManager.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        assertTrue(LBSdkHelper.getInstance(app).attachBaseContext(app, app.getBaseContext()));
    }

    @Test
    public void changedApkClearsSdkFolderAndPreferences() throws Exception {
        app.getSharedPreferences("lebian_base", 0).edit().putLong("lastVersionSdk", 1L).commit();
        app.getSharedPreferences("excl_lb_gameInfo", 0).edit().putString("queryUpdateResult", "x").commit();
        write(new File(sdkDir(), "stale.jar"), "old");

        startProcess();

        assertFalse(new File(sdkDir(), "stale.jar").exists());
        assertTrue(new File(sdkDir(), "lbsdk.jar").exists());
        assertFalse(app.getSharedPreferences("excl_lb_gameInfo", 0).contains("queryUpdateResult"));
        long apkTime = new File(app.getPackageResourcePath()).lastModified();
        assertEquals(apkTime, app.getSharedPreferences("lebian_base", 0).getLong("lastVersionSdk", 0));
    }

    @Test
    public void enabledSdkHooksAndHandsTheAppToThePlatform() throws Exception {
        registerPlatform(PluginManagerProvider.class);
        File cfg = config("g1", "version=\"2\"", true);
        // Points the extract-info preference at the config just written, which has version 2 and a
        // save file.
        app.getSharedPreferences("excl_lb_extractInfo", 0).edit().putString("current", cfg.getPath()).commit();
        // The SDK's own P01 and a game-plugin proxy keep the host package, while the ordinary game
        // provider is moved to "com.lbsdk.removed.x.y.z".
        List<ProviderInfo> list = providers(LBInitProvider.P01.class.getName(),
                "com.galtenor.kxqp.platform.proxy.gameplugin.P1", "com.game.DataProvider");

        startProcess();

        // Shows the base context reached the platform through ApplicationProxy.attachBaseContext.
        assertSame(app.getBaseContext(), ApplicationProxy.getInstance().base);
        assertEquals(app.getPackageName(), list.get(0).applicationInfo.packageName);
        assertEquals(app.getPackageName(), list.get(1).applicationInfo.packageName);
        assertEquals("com.lbsdk.removed.x.y.z", list.get(2).applicationInfo.packageName);
        // comp_flag is 2 when enabled, against 0 in the disabled test.
        assertEquals(2, app.getSharedPreferences("lebian_base", 0).getInt("comp_flag", -1));
        // The helper's onCreate answers false while the proxy records created, so the call was
        // handed on to ApplicationProxy.
        assertFalse(LBSdkHelper.getInstance(app).onCreate(app));
        assertTrue(ApplicationProxy.getInstance().created);
    }

    @Test
    public void playWhileDownloadingStartResumesTheDownloadCheck() {
        GlobalSettings.USE_BWBX = true;

        startProcess();

        Intent check = null;
        // Keeps the last bwbxdla intent and skips other started services; if none is found, check
        // stays null and the next line throws NullPointerException instead of failing an
        // assertion.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            check = "com.galtenor.open.action.bwbxdla".equals(i.getAction()) ? i : check;
        }
        assertEquals(2, check.getIntExtra("dlsType", 0));
        assertTrue(check.getBooleanExtra("downloadingCheck", false));
    }

    @Test
    public void disabledSdkOnlyRemovesGameProxiesAndRestoresComponents() {
        // The outcome is the reverse of the enabled case: the game-plugin proxy is removed and the
        // game's own provider is kept.
        GlobalSettings.USE_LEBIAN = false;
        List<ProviderInfo> list = providers("com.galtenor.kxqp.platform.proxy.gameplugin.P1", "com.game.DataProvider");

        startProcess();

        // Null, not an empty array, so the folder was never created.
        assertNull(sdkDir().list());
        assertTrue(startedServices().isEmpty());
        assertEquals("com.lbsdk.removed.x.y.z", list.get(0).applicationInfo.packageName);
        assertEquals(app.getPackageName(), list.get(1).applicationInfo.packageName);
        assertEquals(0, app.getSharedPreferences("lebian_base", 0).getInt("comp_flag", -1));
    }

    private static List<String> sorted(String[] names) {
        // Sorts the array in place; a null array, from a missing folder, throws
        // NullPointerException here.
        Arrays.sort(names);
        return Arrays.asList(names);
    }
}
