/*
 * Exercises the base process's entry points: a broadcast reaching BGReceiver, the BaseService that
 * broadcast starts, and AssistService's forwarding. Unlike SdkTestCase, only SdkManager's
 * singleton, SdkState and USE_LEBIAN are reset before each test. Started services are read through
 * nextBaseStart, which consumes one queued start and asserts it is BaseService with from=2. The
 * main looper is advanced by hand, so delayed posts run only when a test idles it.
 */
package com.galtenor.lbsdk.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.galtenor.lbsdk.util.SdkState;
import com.galtenor.open.GlobalSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

/** The :lebian.base process of 002's manifest: BGReceiver, BaseService and AssistService. */
@RunWith(RobolectricTestRunner.class)
public class BaseProcessTest {
    private Application app;

    @Before
    public void newProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Same reflective reset SdkTestCase applies to SdkManager; the other GlobalSettings flags
        // are left as they are.
        Field instance = SdkManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        SdkState.setActive(false);
        GlobalSettings.USE_LEBIAN = true;
    }

    /**
     * Returns null when the queue is empty, so tests can assert that nothing was started.
     */
    private Intent nextBaseStart() {
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null) {
            assertEquals(BaseService.class.getName(), started.getComponent().getClassName());
            assertEquals(2, started.getIntExtra("from", 0));
        }
        return started;
    }

    @Test
    public void broadcastWakesBaseServiceWhichHandsOnToTheBackgroundService() throws Exception {
        // The two jars a first start would extract are created as empty files before the broadcast
        // is sent.
        File sdk = new File(app.getApplicationInfo().dataDir, ".lebiansdk");
        sdk.mkdirs();
        new File(sdk, "lbsdk.jar").createNewFile();
        new File(sdk, "lbvmrt.jar").createNewFile();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Broadcast delivery is queued on the main looper; idling runs the receiver before the
        // queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = nextBaseStart();
        // The received broadcast travels inside the start intent as the parcelable extra "intent".
        Intent received = start.getParcelableExtra("intent");
        assertEquals(Intent.ACTION_BOOT_COMPLETED, received.getAction());

        // startCommand(0, 1) passes flags 0 and start id 1. After it, the SDK is active and
        // BGService gets the same boot intent with from=2.
        ServiceController<BaseService> base = Robolectric.buildService(BaseService.class, start).create().startCommand(0, 1);
        assertTrue(SdkState.isActive());
        Intent bg = shadowOf(app).getNextStartedService();
        assertEquals("com.galtenor.lbsdk.main.BGService", bg.getComponent().getClassName());
        assertEquals(2, bg.getIntExtra("from", 0));
        assertEquals(Intent.ACTION_BOOT_COMPLETED, ((Intent) bg.getParcelableExtra("intent")).getAction());
        // Destroying BaseService clears the active flag.
        base.destroy();
        assertFalse(SdkState.isActive());
    }

    @Test
    public void connectivityChangesAreDebouncedThreeSeconds() {
        BGReceiver receiver = new BGReceiver();
        // Changes arrive at 0, 2 and 4 s, and each one restarts the 3 s wait. The loop ends at 6 s
        // with nothing started. One more second reaches 7 s, and exactly one start appears,
        // carrying n=2, the latest change.
        for (int i = 0; i < 3; i++) {
            receiver.onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("n", i));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        assertNull(nextBaseStart());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, ((Intent) nextBaseStart().getParcelableExtra("intent")).getIntExtra("n", -1));
        assertNull(nextBaseStart());
    }

    @Test
    public void skippedWhileActiveOrDisabled() {
        // The flag is cleared between the two receives, so the second case tests the disabled
        // state alone; neither case starts BaseService.
        SdkState.setActive(true);
        new BGReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        SdkState.setActive(false);
        GlobalSettings.USE_LEBIAN = false;
        new BGReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(nextBaseStart());
    }

    @Test
    public void assistServiceForwardsByMethod() {
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context.
        Intent target = new Intent("com.game.ACTION").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent service = new Intent(app, BaseService.class);
        for (int method = 0; method <= 3; method++) {
            Intent forward = new Intent().putExtra("method", method).putExtra("param", method == 2 ? service : target);
            Robolectric.buildService(AssistService.class, forward).create().startCommand(0, method);
        }
        assertEquals("com.game.ACTION", shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(BaseService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("com.game.ACTION", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
