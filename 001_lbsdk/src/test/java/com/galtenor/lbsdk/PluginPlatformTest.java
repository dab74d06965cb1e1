/*
 * Tests PluginManagerClient and its LBCallImpl transport against a provider that records the
 * command number of each call. PluginManagerProvider's static version chooses the protocol, and
 * its static options map shows what the client set. VersionManager's pending-update and
 * install-result handling and OverlayManager's clearing are then checked through that map, shared
 * preferences and files on disk. Because these statics outlive a test, client() resets them before
 * registering the provider.
 */
package com.galtenor.lbsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.AndroidRuntimeException;

import com.galtenor.kxqp.platform.PluginManagerProvider;
import com.galtenor.lbsdk.base.OverlayManager;
import com.galtenor.lbsdk.base.VersionManager;
import com.galtenor.lbsdk.reflect.android.app.ActivityManagerNativeRef;
import com.galtenor.lbsdk.reflect.android.app.IActivityManagerRef;
import com.galtenor.lbsdk.reflect.android.app.LoadedApkRef;

import org.junit.Test;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PluginPlatformTest extends SdkTestCase {

    /** The stand-in platform, recording the commands it gets; "odd" makes its replies empty. */
    public static class RecordingPlatform extends PluginManagerProvider {
        /**
         * Static, because registration creates the provider instance and the test never holds it.
         */
        static final List<Integer> cmds = new ArrayList<>();
        static Bundle odd;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            cmds.add(extras.getInt("extra.vmcall.cmd"));
            // A non-null odd Bundle replaces every reply, so the client's failure values can be
            // checked.
            return odd != null ? odd : super.call(method, arg, extras);
        }
    }

    /**
     * Resets the version, the command list and the odd reply, then registers the recording
     * provider before the client is fetched.
     */
    private PluginManagerClient client(int version) {
        PluginManagerProvider.version = version;
        RecordingPlatform.cmds.clear();
        RecordingPlatform.odd = null;
        registerPlatform(RecordingPlatform.class);
        return PluginManagerClient.getInstance(app);
    }

    @Test
    public void clientCallsThePlatformAndReleasesTheConnection() throws Exception {
        PluginManagerClient client = client(3);
        File apk = new File(app.getApplicationInfo().dataDir, "g.apk");
        write(apk, "apk");
        Intent intent = new Intent().setComponent(new ComponentName(app, "com.igexin.sdk.GActivity"));

        assertEquals(app.getPackageName(), client.getPackageInfo(0, app.getPackageName(), 0).packageName);
        assertEquals(1, client.getPackageIntValue(0, apk.getPath(), 65538));
        assertEquals(1, client.dispatchIntent(0, intent));
        assertEquals("com.igexin.sdk.GActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(client.setBooleanOption(0, "pkg", 2097152L, true));
        // Options are keyed as "package/flag" strings.
        assertEquals(true, PluginManagerProvider.options.get("pkg/2097152"));
        // Seven is both the default passed in and the value returned here.
        assertEquals(7, client.getIntOption(0, "pkg", 7));
        // One command per call in call order, led by a 0 that appears first in every recorded
        // list.
        assertEquals(Arrays.asList(0, 23, 24, 28, 53, 56), RecordingPlatform.cmds);

        Field callImpl = PluginManagerClient.class.getDeclaredField("callImpl");
        callImpl.setAccessible(true);
        Field providerClient = LBCallImpl.class.getDeclaredField("mProviderClient");
        providerClient.setAccessible(true);
        // The client's LBCallImpl holds no provider client after the calls, so each connection was
        // released.
        assertNull(providerClient.get(callImpl.get(client)));
    }

    @Test
    public void olderProtocolsUseTheOldCommandsAndNoOptions() {
        PluginManagerClient client = client(1);
        assertEquals(app.getPackageName(), client.getPackageInfo(0, app.getPackageName(), 0).packageName);
        assertEquals(1, client.dispatchIntent(0, new Intent("x")));
        // Under version 1 setBooleanOption returns false and sends no command, so the list holds
        // only 0, 4 and 10.
        assertFalse(client.setBooleanOption(0, "pkg", 1L, true));
        assertEquals(Arrays.asList(0, 4, 10), RecordingPlatform.cmds);
    }

    @Test
    public void oddRepliesGiveTheFailureValues() {
        PluginManagerClient client = client(3);
        // With empty replies getPackageInfo gives null and the int calls give -1111; the commands
        // sent become 0, 4, 5, 56 instead of the version-3 numbers.
        RecordingPlatform.odd = new Bundle();
        assertNull(client.getPackageInfo(0, app.getPackageName(), 0));
        assertEquals(-1111, client.getPackageIntValue(0, "a.apk", 0));
        assertEquals(-1111, client.getIntOption(0, "pkg", 0));
        assertEquals(Arrays.asList(0, 4, 5, 56), RecordingPlatform.cmds);
    }

    @Test
    public void withoutTransportTheCallIsNotSupportedAndTheChoiceIsKept() throws Exception {
        String authority = app.getPackageName() + ":com.galtenor.kxqp.platform.PluginManagerProvider";
        // Built before any provider is registered, so the call throws "Call is not supported !!".
        LBCallImpl call = new LBCallImpl(app, authority, null);
        try {
            call.call("vm_call", null, new Bundle());
            fail();
        } catch (AndroidRuntimeException e) {
            assertEquals("Call is not supported !!", e.getMessage());
        }
        client(3);
        Bundle args = new Bundle();
        // A new instance made after registration succeeds, while the first one keeps failing: the
        // transport choice made at its first call is not revisited.
        args.putSerializable("extra.vmcall.args", new ArrayList<>());
        assertNotNull(new LBCallImpl(app, authority, null).call("vm_call", null, args));
        try {
            call.call("vm_call", null, args);
            fail();
        } catch (AndroidRuntimeException expected) {
        }
    }

    @Test
    public void serviceTransportGoesThroughTheActivityManagerMirrors() {
        // The mirrors resolve under Robolectric, so the failure below is not a missing reflection
        // target.
        assertNotNull(LoadedApkRef.ServiceDispatcher.constructor);
        assertNotNull(LoadedApkRef.ServiceDispatcher.getIServiceConnection);
        assertNotNull(ActivityManagerNativeRef.getDefault);
        assertNotNull(IActivityManagerRef.unbindService);
        // BaseService runs in another process, so the call binds it through the activity manager,
        // which does not connect here.
        LBCallImpl call = new LBCallImpl(app, null, "com.galtenor.lbsdk.base.BaseService");
        try {
            call.call("vm_call", null, new Bundle());
            fail();
        } catch (Exception e) {
            // The service path fails with the same message as the missing-provider case.
            assertEquals("Call is not supported !!", e.getMessage());
        }
    }

    private void pendingUpdate() throws Exception {
        // g1 is current with md5Info.cfg beside it, g2 is both next and preinstall, and overlay id
        // 9 is stored; setContext comes last so VersionManager reads these preferences.
        File old = config("g1", "nmd5=\"a\"", true);
        File next = config("g2", "nmd5=\"b\"", true);
        write(new File(old.getParentFile(), "md5Info.cfg"), "md5");
        app.getSharedPreferences("excl_lb_extractInfo", 0).edit().putString("current", old.getPath())
                .putString("next", next.getPath()).putString("preinstall", next.getPath()).commit();
        app.getSharedPreferences("excl_lb_overlayInfo", 0).edit().putString("id", "9").commit();
        VersionManager.getInstance().setContext(app);
    }

    @Test
    public void pendingUpdateBecomesCurrentOnceThePlatformEnablesIt() throws Exception {
        client(3);
        pendingUpdate();
        String dir = app.getApplicationInfo().dataDir;

        // Without an option set for the package, the update stays pending and g1 remains current.
        VersionManager.getInstance().handlePendingUpdate();
        assertEquals(dir + "/config/g1.xml", app.getSharedPreferences("excl_lb_extractInfo", 0).getString("current", null));

        // Once the package's option is 1, g2 becomes current, next is removed, g1's config, odex
        // jar and md5Info.cfg are deleted, and two flag options are set to true.
        PluginManagerProvider.options.put(app.getPackageName(), 1);
        VersionManager.getInstance().handlePendingUpdate();
        assertEquals(dir + "/config/g2.xml", app.getSharedPreferences("excl_lb_extractInfo", 0).getString("current", null));
        assertFalse(app.getSharedPreferences("excl_lb_extractInfo", 0).contains("next"));
        assertFalse(new File(dir, "config/g1.xml").exists() || new File(dir, "jar/g1.odex.jar").exists()
                || new File(dir, "config/md5Info.cfg").exists());
        assertEquals(true, PluginManagerProvider.options.get(app.getPackageName() + "/2097152"));
        assertEquals(true, PluginManagerProvider.options.get(app.getPackageName() + "/16777216"));

        // The current config rewritten in place with a new nmd5 stays current with its files.
        app.getSharedPreferences("excl_lb_extractInfo", 0).edit().putString("next", dir + "/config/g2.xml")
                .putString("preinstall", dir + "/config/g2.xml").putString("nmd5", "a").commit();
        // Here next is already the current config, and the final assertion shows that promoting it
        // keeps its own config and jar.
        VersionManager.getInstance().handlePendingUpdate();
        assertEquals(dir + "/config/g2.xml", app.getSharedPreferences("excl_lb_extractInfo", 0).getString("current", null));
        assertTrue(new File(dir, "config/g2.xml").exists() && new File(dir, "jar/g2.odex.jar").exists());
    }

    @Test
    public void installResultAndClearedOverlay() throws Exception {
        client(3);
        File res = new File(app.getApplicationInfo().dataDir, "overlay");
        res.mkdirs();
        app.getSharedPreferences("excl_lb_overlayInfo", 0).edit().putString("id", "9")
                .putString("overlay_res", res.getPath()).putBoolean("overlay_md", true).commit();
        VersionManager.getInstance().setContext(app);
        File apk = new File(app.getApplicationInfo().dataDir, "jar/g3.odex.jar");
        write(apk, "apk");

        // The config name is stored as installed, flag 2097152 goes to false, and the overlay_res
        // path is published as the package's res option.
        VersionManager.getInstance().handleInstallResult("cfg3", apk.getPath());
        assertEquals("cfg3", app.getSharedPreferences("excl_lb_extractInfo", 0).getString("installed", null));
        assertEquals(false, PluginManagerProvider.options.get(app.getPackageName() + "/2097152"));
        assertEquals(res.getPath(), PluginManagerProvider.options.get(app.getPackageName() + "/res"));

        // Clearing removes the res option, deletes the overlay directory and drops the stored
        // overlay id.
        OverlayManager.getInstance(app).clearOverlay();
        assertNull(PluginManagerProvider.options.get(app.getPackageName() + "/res"));
        assertFalse(res.exists());
        assertFalse(app.getSharedPreferences("excl_lb_overlayInfo", 0).contains("id"));
    }
}
