/*
 * Tests LebianSdk.queryUpdate and downloadFullRes. Each call starts work and then reports one
 * integer code to its callback. The code comes either from a broadcast the test sends or, when
 * nobody answers, from a timeout the test passes by idling the main looper. sdkPresent writes the
 * two jars whose presence decides between the no-SDK codes and a real request. updateInfo sends
 * the answer and drains the looper so the receiver runs before the assertions.
 */
package com.galtenor.lbsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import com.galtenor.open.GlobalSettings;

import org.junit.Test;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LebianSdkTest extends SdkTestCase {
    /**
     * A fresh list per test; each callback appends its code, so the assertions check order and
     * number of deliveries together.
     */
    private final List<Integer> results = new ArrayList<>();

    private void sdkPresent() throws Exception {
        // With both jars under .lebiansdk the calls go ahead; without them queryUpdate reports -2
        // and downloadFullRes reports -5.
        write(new File(app.getApplicationInfo().dataDir, ".lebiansdk/lbsdk.jar"), "jar");
        write(new File(app.getApplicationInfo().dataDir, ".lebiansdk/lbvmrt.jar"), "jar");
    }

    private void updateInfo(Integer result) {
        // The explicit package keeps the broadcast inside the app; a null result sends no "result"
        // extra, which the second test shows is reported as 1.
        Intent intent = new Intent("com.galtenor.open.action.updateInfo").setPackage(app.getPackageName());
        if (result != null) {
            intent.putExtra("result", result);
        }
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void queryUpdateStartsTheCheckAndDeliversTheFirstAnswerOnce() throws Exception {
        sdkPresent();
        // The started check service carries action gameverchk, the queryUpdate flag and the custom
        // channel, and the caller's pid is stored as queryPid in excl_lb_prompt.
        LebianSdk.queryUpdate(app, results::add, "chan7");

        Intent check = shadowOf(app).getNextStartedService();
        assertEquals("com.galtenor.open.action.gameverchk", check.getAction());
        assertTrue(check.getBooleanExtra("queryUpdate", false));
        assertEquals("chan7", check.getStringExtra("customChannel"));
        assertEquals(android.os.Process.myPid(), app.getSharedPreferences("excl_lb_prompt", 0).getInt("queryPid", -1));

        // Two answers, then 11 seconds of idling past any timeout, yet only 5 arrives: once the
        // first code is delivered, later answers and the timeout are dropped.
        updateInfo(5);
        updateInfo(6);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(Arrays.asList(5), results);
    }

    @Test
    public void queryUpdateCodesWithoutAnAnswer() throws Exception {
        // With USE_LEBIAN off the code is -3; with it on but no jars it is -2; neither case starts
        // the check service.
        GlobalSettings.USE_LEBIAN = false;
        LebianSdk.queryUpdate(app, results::add, null);
        GlobalSettings.USE_LEBIAN = true;
        LebianSdk.queryUpdate(app, results::add, null);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(Arrays.asList(-3, -2), results);

        sdkPresent();
        results.clear();
        // An answer without a result gives 1; a second query nobody answers gives 2 once 10
        // seconds have passed.
        LebianSdk.queryUpdate(app, results::add, null);
        updateInfo(null);
        LebianSdk.queryUpdate(app, results::add, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(Arrays.asList(1, 2), results);
    }

    @Test
    public void pendingQuerySuppressesOneStartWithoutChannel() throws Exception {
        sdkPresent();
        // With queryUpdating set in excl_lb_gameInfo, the first query without a channel starts
        // nothing, and the second starts the check, so the flag holds back exactly one start.
        app.getSharedPreferences("excl_lb_gameInfo", 0).edit().putBoolean("queryUpdating", true).commit();
        LebianSdk.queryUpdate(app, null, null);
        assertNull(shadowOf(app).getNextStartedService());
        LebianSdk.queryUpdate(app, null, null);
        assertEquals("com.galtenor.open.action.gameverchk", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void downloadFullResAsksTheRuntimeAndDeliversItsAnswer() throws Exception {
        // Without jars the download reports -5 at once; with jars the in-process runtime answers 1
        // within the idled 11 seconds.
        LebianSdk.downloadFullRes(app, results::add);
        sdkPresent();
        LebianSdk.downloadFullRes(app, results::add);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(Arrays.asList(-5, 1), results);
    }

    @Test
    public void downloadCodesWhenTheRuntimeDoesNotAnswer() throws Exception {
        sdkPresent();
        // A game whose class loader has no runtime jar: nobody answers the download request.
        ClassLoader noRuntime = new ClassLoader(app.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (name.startsWith("com.galtenor.lbsdk.main.")) {
                    throw new ClassNotFoundException(name);
                }
                return super.loadClass(name, resolve);
            }
        };
        // Only the class loader of the application context is replaced; the wrapper still
        // delegates to app, so broadcasts reach the same receivers.
        Context game = new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return new ContextWrapper(app) {
                    @Override
                    public ClassLoader getClassLoader() {
                        return noRuntime;
                    }
                };
            }
        };
        // A downloadResInfo broadcast without a result gives -6; a second request with no
        // broadcast gives -7 after 10 seconds.
        LebianSdk.downloadFullRes(game, results::add);
        app.sendBroadcast(new Intent("com.galtenor.open.action.downloadResInfo").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        LebianSdk.downloadFullRes(game, results::add);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(Arrays.asList(-6, -7), results);
    }
}
