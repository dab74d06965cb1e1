/*
 * Drives the SDK's crash handling end to end: installing the default uncaught-exception handler,
 * turning a crash into a report Intent for LBSdkCrashReportService, running that service, and
 * checking the gzipped multipart upload it sends. Uploads go to a loopback HttpServer set as the
 * JVM's HTTP proxy, so requests meant for the report hosts arrive with their absolute address as
 * the request URI. A SecurityManager catches the handler's exit call. Other tests cover the area
 * chosen through GlobalSettings, the fifteen-minute throttle kept in shared preferences, and the
 * report process that installs no handler.
 */
package com.galtenor.lbsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import com.galtenor.lbsdk.debug.LBSdkCrashHandlerManager;
import com.galtenor.lbsdk.debug.LBSdkCrashReportService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.Permission;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

public class CrashReportTest extends SdkTestCase {
    /** The log server's stand-in: this test's own HTTP receiver on loopback, reached as the JVM's proxy. */
    private HttpServer logServer;
    /**
     * Each entry holds the request URI and the raw body decoded as ISO-8859-1, which maps each
     * byte to one char so the gzip bytes survive into nextUpload.
     */
    private final BlockingQueue<String[]> uploads = new LinkedBlockingQueue<>();

    /** Keeps the handler's System.exit from ending the test run. */
    static class NoExit extends SecurityManager {
        /**
         * The status of the last exit attempt; null if none was made.
         */
        Integer status;

        /**
         * Allowing every other permission keeps the test's own actions, such as setting the
         * manager back to null, from being refused.
         */
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkPermission(Permission perm, Object context) {
        }

        /**
         * Recording then throwing stops the JVM from exiting; the SecurityException unwinds out of
         * uncaughtException into the test.
         */
        @Override
        public void checkExit(int status) {
            this.status = status;
            throw new SecurityException("exit " + status);
        }
    }

    @Before
    public void startLogServer() throws Exception {
        // Channel ids the report must carry: 12 appears as chid and mainChId, and "7" as cpmeta
        // and subChId.
        metaData().putInt("MainChId", 12);
        metaData().putString("ClientChId", "7");
        // Port 0 lets the system pick a free port.
        logServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        logServer.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            uploads.add(new String[] {exchange.getRequestURI().toString(), new String(body, "ISO-8859-1")});
            // A length of -1 sends the 200 with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        logServer.start();
        // HTTP requests using the JVM's proxy settings now reach this server, whose request URI is
        // then the full address that the assertions on upload[0] check.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(logServer.getAddress().getPort()));
    }

    @After
    public void stopLogServer() {
        // Clearing the proxy before stopping keeps later tests in this JVM from sending to a
        // closed port.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        logServer.stop(0);
    }

    /** The uploaded file, gunzipped, and the request's address. */
    private String[] nextUpload() throws Exception {
        // Waits up to ten seconds; if nothing arrives, upload is null and the next line throws.
        String[] upload = uploads.poll(10, TimeUnit.SECONDS);
        String body = upload[1];
        // The file bytes start after the first blank line, which ends the part's headers, and stop
        // at the closing boundary, so the slice is the gzip data alone.
        int start = body.indexOf("\r\n\r\n") + 4;
        int end = body.lastIndexOf("\r\n--**UploadThread**--");
        byte[] gz = body.substring(start, end).getBytes("ISO-8859-1");
        InputStream in = new GZIPInputStream(new ByteArrayInputStream(gz));
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        in.transferTo(text);
        return new String[] {upload[0], text.toString("UTF-8")};
    }

    @Test
    public void crashIsReportedAndUploaded() throws Exception {
        // The second init checks that a repeated call still leaves the manager itself as the
        // default handler.
        LBSdkCrashHandlerManager.getInstance().init(app);
        LBSdkCrashHandlerManager.getInstance().init(app);
        assertSame(LBSdkCrashHandlerManager.getInstance(), Thread.getDefaultUncaughtExceptionHandler());

        // NoExit turns the handler's System.exit into a SecurityException caught below; the
        // finally removes the manager whatever happens.
        NoExit noExit = new NoExit();
        System.setSecurityManager(noExit);
        try {
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                    new IllegalStateException("boom at level 3"));
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(null);
        }
        // The handler asked to exit with status 10.
        assertEquals(Integer.valueOf(10), noExit.status);

        // Before exiting, the handler started the report service, naming the package as the
        // crashing process.
        Intent report = shadowOf(app).getNextStartedService();
        assertEquals(LBSdkCrashReportService.ACTION_REPORT, report.getAction());
        assertEquals(app.getPackageName(), report.getStringExtra(LBSdkCrashReportService.EXTRA_CRASHREPORT_ARG_PROCESSNAME));
        // The service's work runs in this thread through handleIntent.
        Robolectric.buildIntentService(LBSdkCrashReportService.class, report).create().handleIntent();

        String[] upload = nextUpload();
        // type=1 is this app's Java crash; chid and cpmeta come from the meta-data set up earlier;
        // sdkint=35 is the Android level under test; gzip=1 matches the compressed body.
        assertTrue(upload[0], upload[0].startsWith("http://log.reportsite-one.example/lbsdklog.php?model="));
        assertTrue(upload[0], upload[0].contains("&type=1") && upload[0].contains("&chid=12") && upload[0].contains("&cpmeta=7") && upload[0].contains("&sdkint=35")
                && upload[0].contains("&pkg=" + app.getPackageName()) && upload[0].endsWith("&gzip=1"));
        // runningOnVm is false because the SDK's classes share the application's loader;
        // throwMethodName is this test because the exception was created here.
        assertTrue(upload[1], upload[1].contains("mainChId:12\nsubChId:7\nrunningOnVm:false")
                && upload[1].contains("exceptionClassName:java.lang.IllegalStateException")
                && upload[1].contains("exceptionMessage:boom at level 3")
                && upload[1].contains("throwMethodName:crashIsReportedAndUploaded"));
    }

    @Test
    public void platformCrashIsUploadedAsVmReportToTheAreasServer() throws Exception {
        // Area 3 sends uploads to the second report host. The field is static and stays set for
        // later tests in this JVM.
        com.galtenor.open.GlobalSettings.SELECTED_AREA = 3;
        // The platform's crash action, carrying trace text and a plugin process name, gives a type
        // 2 report marked runningOnVm true whose text ends with that trace.
        Intent intent = new Intent("com.galtenor.kxqp.platform.action.CRASH_REPORT")
                .putExtra(LBSdkCrashReportService.EXTRA_CRASHREPORT_ARG_REPORT, "plugin stack trace")
                .putExtra(LBSdkCrashReportService.EXTRA_CRASHREPORT_ARG_PROCESSNAME, "pkg:platform.gameplugin");
        Robolectric.buildIntentService(LBSdkCrashReportService.class, intent).create().handleIntent();

        String[] upload = nextUpload();
        assertTrue(upload[0], upload[0].startsWith("http://logsg.reportsite-two.example/lbsdklog.php?")
                && upload[0].contains("&type=2"));
        assertTrue(upload[1], upload[1].contains("runningOnVm:true") && upload[1].endsWith("plugin stack trace"));
    }

    @Test
    public void reportWithinFifteenMinutesOfTheLastIsBlocked() throws Exception {
        // Fourteen minutes ago lies inside the fifteen-minute window, so the service must neither
        // upload nor update the stored time.
        long last = System.currentTimeMillis() - 14 * 60 * 1000;
        app.getSharedPreferences("excl_lb_crash", 0).edit().putLong("last_report_time", last).commit();
        Intent intent = new Intent("com.galtenor.kxqp.platform.action.CRASH_REPORT")
                .putExtra(LBSdkCrashReportService.EXTRA_CRASHREPORT_ARG_REPORT, "trace");
        Robolectric.buildIntentService(LBSdkCrashReportService.class, intent).create().handleIntent();

        assertEquals(last, app.getSharedPreferences("excl_lb_crash", 0).getLong("last_report_time", 0));
        // One second with no request counts as no upload.
        assertNull(uploads.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void reportServiceProcessInstallsNoHandler() {
        // Presents this process as the SDK's :lebian.bugreport process, where init must leave the
        // default handler alone.
        ActivityManager.RunningAppProcessInfo proc = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName() + ":lebian.bugreport", android.os.Process.myPid(), null);
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Collections.singletonList(proc));
        LBSdkCrashHandlerManager.getInstance().init(app);
        assertNotSame(LBSdkCrashHandlerManager.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
    }
}
