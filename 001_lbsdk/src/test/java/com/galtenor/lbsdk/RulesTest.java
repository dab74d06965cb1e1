/*
 * Tests rules in BaseUtil, VersionManager and SdkManager. These cover URL choice by area and
 * stored domain, channel-id parsing, and ginfo config parsing with its defaults. They also cover
 * component switching, MD5, unzip and deletion, reading the version file, and jar extraction.
 * Tests change GlobalSettings.SELECTED_AREA, application metadata and shared preferences and then
 * read the result through the singletons.
 */
package com.galtenor.lbsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.galtenor.lbsdk.base.BaseUtil;
import com.galtenor.lbsdk.base.ExtractInfo;
import com.galtenor.lbsdk.base.SdkManager;
import com.galtenor.lbsdk.base.VersionManager;
import com.galtenor.open.GlobalSettings;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class RulesTest extends SdkTestCase {

    private BaseUtil util() {
        return BaseUtil.getInstance(app);
    }

    private VersionManager versions() {
        // setContext runs on every fetch so the singleton always works against this test's app.
        VersionManager vm = VersionManager.getInstance();
        vm.setContext(app);
        return vm;
    }

    private String dataDir() {
        return app.getApplicationInfo().dataDir;
    }

    @Test
    public void urlRootFollowsStoredDomainElseAreaAndSecId() throws Exception {
        // No SECID and the default area give the def.dr host. In area 1, SECID g42 and the
        // argument x join into host g42x, while areas 2 and 3 use fixed sdktw and sdksg hosts.
        assertEquals("http://def.dr.update-main.example/", util().getUrlRoot());
        metaData().putString("LEBIAN_SECID", "g42");
        GlobalSettings.SELECTED_AREA = 1;
        assertEquals("http://g42x.update-intl.example/", util().getUrlRoot("x"));
        GlobalSettings.SELECTED_AREA = 2;
        assertEquals("http://sdktw.update-intl.example/", util().getUrlRoot());
        GlobalSettings.SELECTED_AREA = 3;
        assertEquals("http://sdksg.update-intl.example/", util().getUrlRoot());
        // A stored sDomain overrides the area choice and keeps its port.
        app.getSharedPreferences("lebian_base", 0).edit().putString("sDomain", "upd.example:81").commit();
        assertEquals("http://upd.example:81/", util().getUrlRoot());
    }

    @Test
    public void logAndBackupUrlsFollowTheArea() {
        // Each area has its own log and backup hosts; a stored lDomain then overrides the log URL.
        assertEquals("http://log.update-main.example/", util().getLogUrl());
        assertEquals("http://domain.config-service.example/getbk.php", util().getBkUrl());
        GlobalSettings.SELECTED_AREA = 1;
        assertEquals("http://log.update-intl.example/", util().getLogUrl());
        assertEquals("http://domainovs.config-service.example/getbk.php", util().getBkUrl());
        GlobalSettings.SELECTED_AREA = 2;
        assertEquals("http://logtw.update-intl.example/", util().getLogUrl());
        assertEquals("http://domainovstw.config-service.example/getbk.php", util().getBkUrl());
        GlobalSettings.SELECTED_AREA = 3;
        assertEquals("http://logsg.update-intl.example/", util().getLogUrl());
        assertEquals("http://domainsg.config-service.example/getbk.php", util().getBkUrl());
        app.getSharedPreferences("lebian_base", 0).edit().putString("lDomain", "logs.example").commit();
        assertEquals("http://logs.example/", util().getLogUrl());
    }

    @Test
    public void clientChannelIdFromStringIntOrMissingMetaData() throws Exception {
        // Missing ClientChId gives "0", an int is turned into its digits, and a string is trimmed,
        // so " 15 " gives "15".
        assertEquals("0", util().getClientChannelId());
        metaData().putInt("ClientChId", 42);
        assertEquals("42", util().getClientChannelId());
        metaData().putString("ClientChId", " 15 ");
        assertEquals("15", util().getClientChannelId());
    }

    @Test
    public void configAttributesAndDefaults() throws Exception {
        File save = new File(dataDir(), "g.apk");
        write(save, "apk");
        File cfg = config("g1", "savepath=\"" + save + "\" nmd5=\"n5\" expsavepath=\"/obb/main.3.pkg.obb\""
                + " install=\"1\" predl=\"1\" size=\"12\"", false);
        // Attributes map onto ExtractInfo fields; install and predl are true for "1", and the
        // absent gfup leaves forceUpdate "1".
        ExtractInfo info = versions().parseLocalConfig(cfg.getPath());
        assertEquals(save.getPath(), info.savePath);
        assertEquals(cfg.getPath(), info.cfgPath);
        assertEquals("n5", info.nmd5);
        assertEquals("/obb/main.3.pkg.obb", info.expanSavePath);
        assertTrue(info.isInstall && info.preDownload);
        assertEquals("1", info.forceUpdate);

        // Without savepath the path defaults to dataDir/jar/g2.odex.jar; "yes" does not count as
        // true for install, and gfup "0" is kept.
        ExtractInfo plain = versions().parseLocalConfig(config("g2", "gfup=\"0\" install=\"yes\"", true).getPath());
        assertEquals(dataDir() + "/jar/g2.odex.jar", plain.savePath);
        assertEquals("0", plain.forceUpdate);
        assertFalse(plain.isInstall || plain.preDownload);
        assertEquals("/none", versions().parseLocalConfig(config("g3", "savepath=\"/none\"", false).getPath()).savePath);
        // A config file that does not exist gives null.
        assertNull(versions().parseLocalConfig(dataDir() + "/config/none.xml"));
    }

    @Test
    public void lastGinfoWinsAndABadNumberStopsTheParse() throws Exception {
        File cfg = new File(dataDir(), "config/multi.xml");
        // The third ginfo's size "x" stops the parse and the second entry's values are kept; a
        // lone ginfo with a bad number yields null.
        write(cfg, "<gl><ginfo nmd5=\"first\" /><ginfo nmd5=\"second\" /><ginfo nmd5=\"third\" size=\"x\" /></gl>");
        assertEquals("second", versions().parseLocalConfig(cfg.getPath()).nmd5);
        assertNull(versions().parseLocalConfig(config("bad", "flag=\"one\"", true).getPath()));
    }

    @Test
    public void installPackageIsCurrentInfoButNotReady() throws Exception {
        // An install config can be current info but is not ready and has no current save path; a
        // plain config is ready with the default path.
        File cfg = config("inst", "install=\"1\"", true);
        app.getSharedPreferences("excl_lb_extractInfo", 0).edit().putString("current", cfg.getPath()).commit();
        assertFalse(versions().isConfigReady());
        assertNull(versions().getCurrentSavePath());
        assertNotNull(versions().getCurrentInfo());

        cfg = config("game", "", true);
        app.getSharedPreferences("excl_lb_extractInfo", 0).edit().putString("current", cfg.getPath()).commit();
        assertTrue(versions().isConfigReady());
        assertEquals(dataDir() + "/jar/game.odex.jar", versions().getCurrentSavePath());
    }

    @Test
    public void componentsSwitchedByFlag() {
        String pkg = app.getPackageName();
        PackageManager pm = app.getPackageManager();
        ServiceInfo game = service("com.game.MusicService", pkg);
        ServiceInfo listener = service("com.game.Listener", pkg);
        ServiceInfo push = service("com.igexin.PushService", pkg + ":pushservice");
        ServiceInfo sdk = service("com.galtenor.game.Service", pkg);
        ActivityInfo receiver = new ActivityInfo();
        receiver.name = "com.game.Receiver";
        receiver.packageName = pkg;
        receiver.processName = pkg;
        ProviderInfo fileProvider = new ProviderInfo();
        fileProvider.name = "android.support.v4.content.FileProvider";
        fileProvider.packageName = pkg;
        fileProvider.processName = pkg;
        fileProvider.authority = pkg + ".files";
        // Registers a plain game service, a notification listener resolved for its action, a
        // service in the :pushservice process, a service under com.galtenor., a receiver and a
        // FileProvider.
        for (ServiceInfo si : new ServiceInfo[] {game, listener, push, sdk}) {
            shadowOf(pm).addOrUpdateService(si);
        }
        shadowOf(pm).addOrUpdateReceiver(receiver);
        shadowOf(pm).addOrUpdateProvider(fileProvider);
        ResolveInfo bound = new ResolveInfo();
        bound.serviceInfo = listener;
        shadowOf(pm).addResolveInfoForIntent(new Intent("android.service.notification.NotificationListenerService"), bound);

        // With argument 2 only the plain service and the receiver are disabled (state 2); the
        // other four stay at default 0.
        util().handleComponents(2);
        assertEquals(2, state(pm, game.name));
        assertEquals(2, state(pm, receiver.name));
        for (String kept : new String[] {listener.name, push.name, sdk.name, fileProvider.name}) {
            assertEquals(kept, 0, state(pm, kept));
        }

        // A receiver explicitly enabled (1) is not touched by another handleComponents(2), while
        // handleComponents(0) returns both components to default 0.
        pm.setComponentEnabledSetting(new ComponentName(pkg, receiver.name), 1, 0);
        util().handleComponents(2);
        assertEquals(1, state(pm, receiver.name));

        util().handleComponents(0);
        assertEquals(0, state(pm, game.name));
        assertEquals(0, state(pm, receiver.name));
    }

    private static ServiceInfo service(String name, String process) {
        ServiceInfo si = new ServiceInfo();
        si.name = name;
        si.packageName = "com.galtenor.lbsdk";
        si.processName = process;
        return si;
    }

    private int state(PackageManager pm, String name) {
        return pm.getComponentEnabledSetting(new ComponentName(app.getPackageName(), name));
    }

    @Test
    public void fileMd5UnzipDeleteAndSmallPackage() throws Exception {
        File abc = new File(dataDir(), "abc.txt");
        write(abc, "abc");
        // This is the lowercase hex MD5 of the three bytes abc; a missing file gives null.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", BaseUtil.getFileMd5(abc.getPath()));
        assertNull(BaseUtil.getFileMd5(dataDir() + "/none"));

        File zip = new File(dataDir(), "jar/small.odex.jar");
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The ../evil.txt entry would resolve to out/evil.txt, and the assertion shows unzipTo
            // writes nothing there.
            for (String name : new String[] {"assets/tryflag", "../evil.txt"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(1);
                out.closeEntry();
            }
        }
        File target = new File(dataDir(), "out/in");
        BaseUtil.unzipTo(zip, target.getPath());
        assertTrue(new File(target, "assets/tryflag").isFile());
        assertFalse(new File(dataDir(), "out/evil.txt").exists());
        assertTrue(BaseUtil.deleteRecursively(new File(dataDir(), "out")));
        assertFalse(new File(dataDir(), "out").exists());

        // False with no current config, true once a current config is stored.
        assertFalse(BaseUtil.isSmallPackage(app));
        File cfg = config("small", "", false);
        app.getSharedPreferences("excl_lb_extractInfo", 0).edit().putString("current", cfg.getPath()).commit();
        assertTrue(BaseUtil.isSmallPackage(app));
    }

    @Test
    public void versionFileCodeElseTheFallback() throws Exception {
        File apk = new File(dataDir(), "v.apk");
        // "7" parses to 7, while " 7" with a leading space falls back to 0.
        for (String code : new String[] {"7", " 7"}) {
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
                out.putNextEntry(new ZipEntry("assets/lebian/LEBIAN_VERCODE.MF"));
                out.write(code.getBytes("UTF-8"));
            }
            assertEquals(code.equals("7") ? 7 : 0, util().readApkVersionCode(apk.getPath(), true, true));
        }
    }

    @Test
    public void loadExtractsMissingJarsAndFailsOnlyByLogging() {
        SdkManager manager = SdkManager.getInstance(app);
        assertFalse(manager.sdkExists());
        // Loading VM_JAR extracts the missing jars, so sdkExists turns from false to true.
        manager.load(SdkManager.VM_JAR);
        assertTrue(manager.sdkExists());
    }
}
