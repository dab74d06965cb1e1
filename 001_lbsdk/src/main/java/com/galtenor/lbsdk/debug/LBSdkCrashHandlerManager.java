/*
 * Installs itself as the default and current-thread uncaught exception handler for the app's
 * processes. On a crash it logs the throwable, builds a CrashReport and starts the package's
 * CRASH_REPORT service with the process name, the report and an optional tombstone path. It then
 * kills the process. init decides per process: it loads the native handler except in processes
 * ending in ":lbcore", ":lbmain" or ":lebian.base", and it installs nothing when the service is
 * missing or when it runs inside the service's own process. buildReport is a static formatter that
 * combines system properties, read by reflection, with package and crash details.
 */
package com.galtenor.lbsdk.debug;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class LBSdkCrashHandlerManager implements Thread.UncaughtExceptionHandler {

    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static LBSdkCrashHandlerManager instance;
    /**
     * Stays null when reflection fails; getSystemProperty then catches the resulting exception and
     * returns the caller's default.
     */
    private static Method systemPropertyGet;
    /**
     * Set only when System.loadLibrary succeeds. Every native method call checks it first, because
     * calling one without the library throws UnsatisfiedLinkError.
     */
    private static boolean nativeLoaded = false;

    private Context context = null;
    private String processName = null;
    /**
     * Set on the first crash so that a second throwable raised while reporting does not start
     * another report; it is never reset because the process exits.
     */
    private boolean reporting = false;

    /** 系统默认的UncaughtException处理类 */
    private Thread.UncaughtExceptionHandler defaultHandler = null;
    private Thread.UncaughtExceptionHandler threadHandler = null;

    static {
        try {
            Class<?> sp = Class.forName("android.os.SystemProperties");
            systemPropertyGet = sp.getDeclaredMethod("get", String.class, String.class);
            systemPropertyGet.setAccessible(true);
        } catch (Exception ignore) {
            systemPropertyGet = null;
        }
    }

    /** 保证只有一个LBSdkCrashHandlerManager实例 */
    public static LBSdkCrashHandlerManager getInstance() {
        // Locks on the class so concurrent first calls still create one instance.
        synchronized (LBSdkCrashHandlerManager.class) {
            if (instance == null) {
                instance = new LBSdkCrashHandlerManager();
            }
            return instance;
        }
    }

    /**
     * A null context is rejected with IllegalArgumentException before any state is stored.
     */
    public void init(final Context context) {

        if (context == null) {
            throw new IllegalArgumentException(String.format("Invalid context %s", context));
        }

        this.context = context;

        // The name is null if the pid is not in the running-process list, and then the native
        // library is not loaded.
        this.processName = getProcessName(context, android.os.Process.myPid());

        // the native handler is not loaded in the SDK's own processes
        if (processName != null &&
                !processName.endsWith(":lbcore") &&
                !processName.endsWith(":lbmain") &&
                !processName.endsWith(":lebian.base")) {
            // Throwable is caught because a missing library raises UnsatisfiedLinkError, an Error
            // rather than an Exception.
            try {
                System.loadLibrary("lbcrashhandler");
                nativeLoaded = true;
            } catch (Throwable ignore) {
            }
        }

        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent("com.galtenor.lbsdk.debug.action.CRASH_REPORT");
        intent.setPackage(this.context.getPackageName());
        // If no service in this package handles the CRASH_REPORT action, init returns before
        // installing any handler, so crashes keep the previous handling.
        ResolveInfo info = pm.resolveService(intent, 0);
        if (info == null || info.serviceInfo == null) {
            return;
        }

        // In the reporting service's own process no handler is installed, so that process keeps
        // its previous crash handling and never sends a report to itself.
        if (TextUtils.equals(info.serviceInfo.processName, processName)) {
            return;
        }

        // The native client starts only when the library loaded and a writable tombstone directory
        // was found.
        if (nativeLoaded) {
            File tombstonesDir = getOrCreateDir(context, "lbsdk_tombstones");
            if (tombstonesDir != null) {
                nativeDbgClientInit(null, tombstonesDir.getAbsolutePath(), null);
            }
        }

        // The instanceof checks prevent installing this handler over itself when init is called
        // more than once.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        if (!(defaultHandler instanceof LBSdkCrashHandlerManager)) {
            Thread.setDefaultUncaughtExceptionHandler(this);
        }

        threadHandler = Thread.currentThread().getUncaughtExceptionHandler();
        if (!(threadHandler instanceof LBSdkCrashHandlerManager)) {
            Thread.currentThread().setUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            if (reporting) return;
            reporting = true;

            final int pid = android.os.Process.myPid();

            StringBuilder builder = new StringBuilder();
            builder.append("FATAL EXCEPTION: ").append(thread.getName()).append("\n");
            // The process name is looked up again at crash time from the current pid.
            final String processName = getProcessName(context, pid);
            if (processName != null) {
                builder.append("Process: ").append(processName).append(", ");
            }
            builder.append("PID: ").append(pid);
            logError("DEBUG   ", builder.toString(), ex);

            CrashReport report = new CrashReport(ex);

            sendReport(report);
        } catch (final Throwable e) {
            try {
                logError("DEBUG   ", "Error reporting crash", e);
            } catch (final Throwable e2) {
            }
        } finally {
            // killProcess is followed by System.exit(10) in case the process is still running
            // after the kill signal.
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
        }
    }

    /**
     * Prefers the app-specific external directory and falls back to the private internal directory
     * from getDir. It returns null when neither exists and is writable, and callers then skip the
     * native step.
     */
    public static File getOrCreateDir(Context context, String name) {
        File target = context.getExternalFilesDir(name);
        if (target != null) {
            target.mkdirs();
        }

        // fall back to the internal app directory
        if (target == null || !target.exists() || !target.canWrite()) {
            target = context.getDir(name, Context.MODE_PRIVATE);
            if (target != null) {
                target.mkdirs();
            }
        }

        if (target != null && target.exists() && target.canWrite()) {
            return target;
        }
        return null;
    }

    /**
     * Scans the running processes linearly and returns null when no entry has the given pid.
     */
    public static String getProcessName(Context context, int pid) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo info : runningAppProcesses) {
            if (info != null && info.pid == pid) {
                return info.processName;
            }
        }
        return null;
    }

    /**
     * Returns the default when the reflected method is unavailable or the call fails.
     */
    public static String getSystemProperty(String key, String def) {
        try {
            return (String) systemPropertyGet.invoke(null, key, def);
        } catch (Exception ignore) {
            return def;
        }
    }

    /**
     * Builds two text sections, system properties and then package and exception details. Each
     * property falls back to "unknown", and the time printed is when the report is built. AppFlags
     * are printed in hex, so flags 255 appear as "AppFlags:0xff".
     */
    public static String buildReport(String processName, PackageInfo packageInfo, CrashReport report) {

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw, false);

        Date date = new Date();

        pw.println("---------------------------------------- SYSTEM INFO -----------------------------------");
        pw.print("\n\n");
        pw.println("CrashTime:" + dateFormat.format(date));
        pw.println("dalvik.vm.checkjni:" + getSystemProperty("dalvik.vm.checkjni", "unknown"));
        pw.println("debug.checkjni:" + getSystemProperty("debug.checkjni", "unknown"));
        pw.println("debug.assert:" + getSystemProperty("debug.assert", "unknown"));
        pw.println("debug.jni.logging:" + getSystemProperty("debug.jni.logging", "unknown"));
        pw.println("gsm.version.baseband:" + getSystemProperty("gsm.version.baseband", "unknown"));
        pw.println("ro.bootloader:" + getSystemProperty("ro.bootloader", "unknown"));
        pw.println("ro.board.platform:" + getSystemProperty("ro.board.platform", "unknown"));
        pw.println("ro.boot.hardware:" + getSystemProperty("ro.boot.hardware", "unknown"));
        pw.println("ro.build.display.id:" + getSystemProperty("ro.build.display.id", "unknown"));
        pw.println("ro.build.description:" + getSystemProperty("ro.build.description", "unknown"));
        pw.println("ro.build.fingerprint:" + getSystemProperty("ro.build.fingerprint", "unknown"));
        pw.println("ro.build.host:" + getSystemProperty("ro.build.host", "unknown"));
        pw.println("ro.build.id:" + getSystemProperty("ro.build.id", "unknown"));
        pw.println("ro.build.tags:" + getSystemProperty("ro.build.tags", "unknown"));
        pw.println("ro.build.type:" + getSystemProperty("ro.build.type", "unknown"));
        pw.println("ro.build.user:" + getSystemProperty("ro.build.user", "unknown"));
        pw.println("ro.build.date:" + getSystemProperty("ro.build.date", "unknown"));
        pw.println("ro.build.flavor:" + getSystemProperty("ro.build.flavor", "unknown"));
        pw.println("ro.build.version.codename:" + getSystemProperty("ro.build.version.codename", "unknown"));
        pw.println("ro.build.version.incremental:" + getSystemProperty("ro.build.version.incremental", "unknown"));
        pw.println("ro.build.version.release:" + getSystemProperty("ro.build.version.release", "unknown"));
        pw.println("ro.build.version.sdk:" + getSystemProperty("ro.build.version.sdk", "unknown"));
        pw.println("ro.debuggable:" + getSystemProperty("ro.debuggable", "unknown"));
        pw.println("ro.hardware:" + getSystemProperty("ro.hardware", "unknown"));
        pw.println("ro.kernel.android.checkjni:" + getSystemProperty("ro.kernel.android.checkjni", "unknown"));
        pw.println("ro.product.board:" + getSystemProperty("ro.product.board", "unknown"));
        pw.println("ro.product.brand:" + getSystemProperty("ro.product.brand", "unknown"));
        pw.println("ro.product.cpu.abi:" + getSystemProperty("ro.product.cpu.abi", "unknown"));
        pw.println("ro.product.cpu.abi2:" + getSystemProperty("ro.product.cpu.abi2", "unknown"));
        pw.println("ro.product.cpu.abilist32:" + getSystemProperty("ro.product.cpu.abilist32", "unknown"));
        pw.println("ro.product.cpu.abilist64:" + getSystemProperty("ro.product.cpu.abilist64", "unknown"));
        pw.println("ro.product.device:" + getSystemProperty("ro.product.device", "unknown"));
        pw.println("ro.product.manufacturer:" + getSystemProperty("ro.product.manufacturer", "unknown"));
        pw.println("ro.product.model:" + getSystemProperty("ro.product.model", "unknown"));
        pw.println("ro.product.name:" + getSystemProperty("ro.product.name", "unknown"));
        pw.println("ro.cm.version:" + getSystemProperty("ro.cm.version", "unknown"));
        pw.println("ro.cm.display.version:" + getSystemProperty("ro.cm.display.version", "unknown"));
        pw.println("ro.cm.releasetype:" + getSystemProperty("ro.cm.releasetype", "unknown"));
        pw.print("\n\n");

        pw.println("---------------------------------------- EXCEPTION -----------------------------------");
        pw.print("\n\n");
        pw.println("packageName:" + packageInfo.packageName);
        pw.println("processName:" + processName);
        pw.println("VersionCode:" + packageInfo.versionCode);
        pw.println("VersionName:" + packageInfo.versionName);
        pw.println("AppFlags:0x" + Integer.toHexString(packageInfo.applicationInfo.flags));
        pw.println("exceptionClassName:" + report.exceptionClassName);
        pw.println("exceptionMessage:" + report.exceptionMessage);
        pw.println("throwFileName:" + report.throwFileName);
        pw.println("throwClassName:" + report.throwClassName);
        pw.println("throwMethodName:" + report.throwMethodName);
        pw.println("throwMethodName:" + report.throwMethodName);
        pw.println("throwLineNumber:" + report.throwLineNumber);
        pw.println("stackTrace:" + '\n' + report.stackTrace);
        pw.print("\n");

        return sw.toString();
    }

    /**
     * Picks the tombstone path: for a native crash it is the report's throwFileName; for a Java
     * crash with the library loaded it is the log the native side captures into "lbsdk_logs".
     * Otherwise the extra is sent as null.
     */
    private void sendReport(CrashReport report) {

        String tombstone = null;

        if (report.crashType == CrashReport.TYPE_NATIVE) {
            tombstone = report.throwFileName;
        } else if (report.crashType == CrashReport.TYPE_JAVA) {
            if (nativeLoaded) {
                File logsDir = getOrCreateDir(context, "lbsdk_logs");
                if (logsDir != null) {
                    final int pid = android.os.Process.myPid();
                    // The native call captures the "system" and "main" logs for this pid into the
                    // logs directory and returns the file path.
                    tombstone = nativeDbgCaptureLog(pid, "system:main", logsDir.getAbsolutePath());
                }
            }
        }

        Intent intent = new Intent("com.galtenor.lbsdk.debug.action.CRASH_REPORT");
        intent.setPackage(context.getPackageName());
        intent.putExtra("extra.crashreport.arg.processname", processName);
        // CrashReport must be Parcelable or Serializable for this putExtra overload to compile.
        intent.putExtra("extra.crashreport.arg.report", report);
        intent.putExtra("extra.crashreport.arg.tombstone", tombstone);

        // The service runs in another process, as checked in init, so it can keep working after
        // this process is killed.
        context.startService(intent);
    }

    /**
     * The stack trace text is appended after a newline so it appears in a single log entry.
     */
    private static int logError(final String tag, final String msg, final Throwable tr) {
        return Log.e(tag, msg + '\n' + Log.getStackTraceString(tr));
    }

    /**
     * Implemented in the "lbcrashhandler" library and called only when nativeLoaded is true.
     */
    private native void nativeDbgClientInit(String resDir, String logDir, String javaLibraryPath);

    private native String nativeDbgCaptureLog(int pid, String logTypes, String filePath);
}
