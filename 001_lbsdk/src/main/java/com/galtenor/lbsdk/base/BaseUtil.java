/*
 * Gathers static and per-context helpers for the update SDK: preference access, server URL
 * building, channel, id and version lookup from manifest meta-data or asset files, file and zip
 * handling, and process, service and component control. Most lookups first read the "current"
 * record from the "excl_lb_extractInfo" preferences and parse it with VersionManager. When that
 * record gives a saved plugin APK path, that archive is inspected; otherwise the installed package
 * is used. The area stored in FlagStore under "SELECTED_AREA" picks which host each URL builder
 * uses. Instance methods need the singleton to be created first through getInstance.
 */
package com.galtenor.lbsdk.base;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import com.galtenor.lbsdk.LBConfig;
import com.galtenor.lbsdk.util.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Instance methods work through the context kept by the singleton; the static methods take their
 * own context or none.
 */
public class BaseUtil {

    /**
     * Wraps one named SharedPreferences file with type-dispatched get and put, and retries commits
     * that fail.
     */
    public static class PrefsHelper {
        /**
         * One editor is created with the preferences and reused by every write, so each change and
         * commit on this helper goes through the same editor.
         */
        private SharedPreferences prefs = null;
        private SharedPreferences.Editor editor = null;
        /**
         * Counts failed commits during a single write; each write method sets it back to 0 when it
         * finishes.
         */
        int retryCount = 0;

        public PrefsHelper(Context context, String name) {
            // MODE_MULTI_PROCESS is used from API 11 on, so values written in one of the app's
            // processes can be read in another.
            prefs = context.getSharedPreferences(name, Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
            editor = prefs.edit();
        }

        /**
         * Returns true once a commit succeeds, and false after three failed commits.
         */
        public boolean putValue(String name, Object value) {
            // Only Boolean, Float, Integer, Long and String values are staged. For any other type,
            // such as Double, nothing is put, but the commit below still runs.
            if (value instanceof Boolean) {
                editor.putBoolean(name, (Boolean) value);
            } else if (value instanceof Float) {
                editor.putFloat(name, (Float) value);
            } else if (value instanceof Integer) {
                editor.putInt(name, (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(name, (Long) value);
            } else if (value instanceof String) {
                editor.putString(name, (String) value);
            }

            boolean ok = false;
            // Retry trace: the first failure sets the count to 1 and the second to 2. The third
            // failure sets it to 3, which ends the loop, so at most three commits are made.
            while (true) {
                if (editor.commit()) {
                    ok = true;
                    break;
                }
                retryCount++;
                if (retryCount >= 3) {
                    break;
                }
            }
            // The count is reset so the next write starts again with three attempts.
            retryCount = 0;
            return ok;
        }

        /**
         * The type of the default picks the typed getter, so the caller must pass a default of the
         * stored type. For example, getValue("comp_flag", -1) uses getInt and returns an Integer.
         */
        public Object getValue(String name, Object deftValue) {
            if (deftValue instanceof Boolean) {
                return prefs.getBoolean(name, (Boolean) deftValue);
            } else if (deftValue instanceof Float) {
                return prefs.getFloat(name, (Float) deftValue);
            } else if (deftValue instanceof Integer) {
                return prefs.getInt(name, (Integer) deftValue);
            } else if (deftValue instanceof Long) {
                return prefs.getLong(name, (Long) deftValue);
            } else if (deftValue instanceof String || deftValue == null) {
                return prefs.getString(name, (String) deftValue);
            }
            // Reached only for a default of an unsupported type; the stored value is not read.
            return null;
        }

        public void clear() {
            // clear() is staged again before each commit attempt. Like putValue, this gives at
            // most three commits.
            while (!editor.clear().commit()) {
                retryCount++;
                if (retryCount >= 3) {
                    break;
                }
            }
            retryCount = 0;
        }

        public void remove(String name) {
            // Uses the same retry limit of three commits as clear.
            while (!editor.remove(name).commit()) {
                retryCount++;
                if (retryCount >= 3) {
                    break;
                }
            }
            retryCount = 0;
        }

    }

    public static final String TAG = BaseUtil.class.getSimpleName();

    /**
     * Only the context passed on the first getInstance call is kept; later calls ignore their
     * argument.
     */
    private Context context;

    private static BaseUtil instance;

    private BaseUtil(Context context) {
        this.context = context;
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized BaseUtil getInstance(Context context) {
        if (instance == null) {
            instance = new BaseUtil(context);
        }
        return instance;
    }

    public String getUrlRoot() {
        // Uses "r" as the suffix after the sec id in the default host name.
        return getUrlRoot("r");
    }

    public String getUrlRoot(String defaultPre) {
        String base = null;
        // The overriding domain is read through a new PrefsHelper each call, so a value written
        // elsewhere is seen on the next call.
        PrefsHelper helper = new PrefsHelper(context, "lebian_base");
        String domain = (String) helper.getValue("sDomain", null);
        int area = FlagStore.getInt(context, "SELECTED_AREA", LBConfig.AREA_CN);
        if (!TextUtils.isEmpty(domain)) {
            base = "http://" + domain + "/";
        } else {
            // The overseas, TW and SG areas share the international tail; every other area keeps
            // the main tail.
            String domainTail = "update-main.example";
            switch (area) {
                case LBConfig.AREA_OVS:
                    domainTail = "update-intl.example";
                    break;
                case LBConfig.AREA_TW:
                    domainTail = "update-intl.example";
                    break;
                case LBConfig.AREA_SG:
                    domainTail = "update-intl.example";
                    break;
            }
            // TW and SG get fixed head labels. Every other area, including the overseas one, uses
            // the sec id plus the prefix.
            String domainHead;
            switch (area) {
                case LBConfig.AREA_TW:
                    domainHead = "sdktw";
                    break;
                case LBConfig.AREA_SG:
                    domainHead = "sdksg";
                    break;
                default:
                    domainHead = getSecId() + defaultPre;
                    break;
            }
            base = "http://" + domainHead + "." + domainTail + "/";
        }
        return base;
    }

    /**
     * Builds the log server base URL the same way as getUrlRoot. The override key is "lDomain",
     * and the default head is "log", with separate labels for TW and SG.
     */
    public String getLogUrl() {

        // Opens the preferences directly in private mode rather than through PrefsHelper, which
        // would use multi-process mode.
        SharedPreferences prefs = context.getSharedPreferences("lebian_base",
                Context.MODE_PRIVATE);
        String tDomain = prefs.getString("lDomain", null);
        int area = FlagStore.getInt(context, "SELECTED_AREA", LBConfig.AREA_CN);
        String base = null;
        if (!TextUtils.isEmpty(tDomain)) {
            base = "http://" + tDomain + "/";
        } else {
            String domainTail = "update-main.example";
            switch (area) {
                case LBConfig.AREA_OVS:
                    domainTail = "update-intl.example";
                    break;
                case LBConfig.AREA_TW:
                    domainTail = "update-intl.example";
                    break;
                case LBConfig.AREA_SG:
                    domainTail = "update-intl.example";
                    break;
            }
            String domainHead = "log";
            switch (area) {
                case LBConfig.AREA_TW:
                    domainHead = "logtw";
                    break;
                case LBConfig.AREA_SG:
                    domainHead = "logsg";
                    break;
            }
            base = "http://" + domainHead + "." + domainTail + "/";
        }
        return base;
    }

    /**
     * Has no preference override. The area alone selects the head label, and the full URL always
     * ends with the "getbk.php" path.
     */
    public String getBkUrl() {
        String domainHead = "domain";
        int area = FlagStore.getInt(context, "SELECTED_AREA", LBConfig.AREA_CN);
        switch (area) {
            case LBConfig.AREA_OVS:
                domainHead = "domainovs";
                break;
            case LBConfig.AREA_TW:
                domainHead = "domainovstw";
                break;
            case LBConfig.AREA_SG:
                domainHead = "domainsg";
                break;
        }
        String domainTail = "config-service.example";
        return "http://" + domainHead + "." + domainTail + "/" + "getbk.php";
    }

    public int getBuildCode() {
        // A constant build number, not read from the package.
        return 150600;
    }

    public int getMainVersion() {
        // Delegates to the SdkManager singleton for the same context, as does getVmVersion below.
        return SdkManager.getInstance(context).getMainVer();
    }

    public int getVmVersion() {
        return SdkManager.getInstance(context).getVMVer();
    }

    /**
     * 读取lebian-main的渠道id
     */
    public int getMainChannelId() {
        int channelId = 0;
        // Any failure here becomes a RuntimeException, whether the package is not found or
        // metaData is null. A present key with a non-int value is different: getInt returns 0 for
        // it instead of throwing.
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            channelId = appInfo.metaData.getInt("MainChId");
        } catch (Exception e) {
            throw new RuntimeException("No meta-data MainChId found in manifest");
        }
        return channelId;
    }

    /**
     * 读取lebian-client的渠道id
     */
    public String getClientChannelId() {
        // Never returns null. It falls back to "0" and trims the result.
        String channelIdStr = null;
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // get() is tried first so a channel stored as a String keeps its text, while a number
            // is turned into its decimal text.
            Object channelIdValue = appInfo.metaData.get("ClientChId");
            channelIdStr = channelIdValue == null ? null : String.valueOf(channelIdValue);
            if (channelIdStr == null) {
                // A second attempt as an int. The -123456 sentinel means the key was absent, so
                // channelIdStr stays null.
                int channelId = appInfo.metaData.getInt("ClientChId", -123456);
                if (channelId != -123456) {
                    channelIdStr = String.valueOf(channelId);
                }
            }
        } catch (Exception e) {
            Logger.debug(TAG, "getClientChId e:" + e);
        }
        if (channelIdStr == null) {
            channelIdStr = "0";
        }
        return channelIdStr.trim();
    }

    /**
     * Reads "LEBIAN_SECID" from the plugin APK's meta-data when that APK exists on disk, else from
     * the installed package. Errors are only logged, an empty result gets a fixed fallback id, and
     * the value is trimmed.
     */
    public String getSecId() {
        String secId = null;
        try {
            Bundle metaData = null;
            PrefsHelper extractHelper = new PrefsHelper(context,
                    "excl_lb_extractInfo");
            String current = (String) extractHelper.getValue("current", null);

            // The extraction record is looked up the same way as in getPluginVersion and
            // handleComponents.
            ExtractInfo localConfig = VersionManager.getInstance().parseLocalConfig(current);
            if (localConfig != null && localConfig.savePath != null
                    && new File(localConfig.savePath).exists()) {
                // Reads the meta-data of the saved archive without installing it.
                metaData = context.getPackageManager().getPackageArchiveInfo(localConfig.savePath,
                        PackageManager.GET_META_DATA).applicationInfo.metaData;
            }
            // 插件包中没有时回退到宿主的meta-data
            if (metaData == null || !metaData.containsKey("LEBIAN_SECID")) {
                metaData = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(),
                                PackageManager.GET_META_DATA).metaData;
            }
            // The value is taken with get() so that numeric and string meta-data both become text.
            if (metaData.containsKey("LEBIAN_SECID")) {
                secId = String.valueOf(metaData.get("LEBIAN_SECID"));
                // String.valueOf(Object) does not return null, so in practice this branch runs
                // only for an empty string.
                if (secId == null || secId.length() == 0) {
                    String secIdStr = metaData.getString("LEBIAN_SECID");
                    if (secIdStr != null && secIdStr.length() != 0) {
                        secId = secIdStr;
                    }
                }
            }
        } catch (Exception e) {
            Logger.debug(TAG, "getLEBIAN_SECID e:" + e);
        }
        if (secId == null || secId.length() == 0) {
            secId = "def.d";
        }
        return secId.trim();
    }

    public int getEnvCode() {
        // Gives 209 when the "USE_BWBX" flag is set, else 109.
        return isBwbxEnabled(context) ? 209 : 109;
    }

    /**
     * Returns the app's OBB directory, or "" when neither path below can be found.
     */
    public static String getObbDirPath(Context context) {
        String obbDirPath = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                && context.getObbDir() != null) {
            obbDirPath = context.getObbDir().getPath();
        }

        // Fallback when the context gives no OBB dir: if external storage is mounted, the path is
        // built as <external storage>/Android/obb/<package name>.
        if (obbDirPath == null || obbDirPath.length() <= 0) {
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                StringBuffer obbDir = new StringBuffer(Environment
                        .getExternalStorageDirectory().getPath());
                obbDir.append("/Android/obb/").append(context.getPackageName());
                obbDirPath = obbDir.toString();
            }
        }
        return obbDirPath;
    }

    public String getPluginVersion() {
        return getPluginVersion(false);
    }

    public String getPluginVersion(boolean lbCore) {
        return getPluginVersion(lbCore, false);
    }

    /**
     * Uses the saved plugin APK path when the extraction record has one, else the installed
     * package's resource path. The version code is returned as text, so "0" means no version was
     * found.
     */
    public String getPluginVersion(boolean lbCore, boolean canFromCode) {
        String result = null;
        PrefsHelper extractHelper = new PrefsHelper(context, "excl_lb_extractInfo");
        String current = (String) extractHelper.getValue("current", null);
        ExtractInfo localConfig = VersionManager.getInstance().parseLocalConfig(current);
        // Unlike getSecId, this does not check that the file exists; a missing file leaves the
        // lookup to return 0.
        if (localConfig != null && localConfig.savePath != null) {
            result = String.valueOf(readApkVersionCode(localConfig.savePath,
                    lbCore, canFromCode));
        } else {
            result = String.valueOf(readApkVersionCode(
                    context.getPackageResourcePath(), lbCore, canFromCode));
        }
        return result;
    }

    /**
     * 获取 apk 版本号
     *
     * @param apkPath apk 的完整安装路径
     */
    public int getApkVersionCode(String apkPath) {
        // Same as getApkVersionCode(apkPath, false).
        return getApkVersionCode(apkPath, false);
    }

    public int getApkVersionCode(String apkPath, boolean lbCore) {
        return readApkVersionCode(apkPath, lbCore, false);
    }

    /**
     * Tries up to three sources in turn and stops at the first positive value. The first is the
     * first line of the LEBIAN_VERCODE.MF asset, used only when canFromCode is set. The second is
     * the "LEBIAN_VERCODE" meta-data, skipped when lbCore is set. The third is the package's
     * versionCode. It returns 0 when all of them fail.
     */
    public int readApkVersionCode(String apkPath, boolean lbCore, boolean canFromCode) {
        int apkCode = 0;
        if (canFromCode) {
            InputStream is = null;
            ZipFile zipFile = null;
            try {
                String verPath = "lebian/LEBIAN_VERCODE.MF";
                // The running package's own APK is read through AssetManager, which already strips
                // the "assets/" prefix. Any other path is opened as a zip, and the entry is looked
                // up with "assets/" in front.
                if (apkPath.equals(context.getPackageResourcePath())) {
                    is = context.getAssets().open(verPath);
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(is, "UTF-8"));
                    // Only the first line is parsed. A line such as " 12" or "abc" throws
                    // NumberFormatException, which leaves apkCode at 0.
                    apkCode = Integer.valueOf(reader.readLine());
                    reader.close();
                    is.close();
                } else {
                    zipFile = new ZipFile(apkPath);
                    ZipEntry entry = zipFile.getEntry("assets/" + verPath);
                    if (entry != null) {
                        is = zipFile.getInputStream(entry);
                        BufferedReader reader = new BufferedReader(
                                new InputStreamReader(is, "UTF-8"));
                        apkCode = Integer.valueOf(reader.readLine());
                        reader.close();
                        is.close();
                    }
                    zipFile.close();
                }
            } catch (IOException | NumberFormatException e) {
                // An unreadable or non-numeric version file falls back to the package's codes.
            } finally {
                // Closing a second time after the reads above does no harm, and it releases the
                // streams when an exception skipped those closes.
                try {
                    if (is != null) {
                        is.close();
                    }
                    if (zipFile != null) {
                        zipFile.close();
                    }
                } catch (IOException e) {
                }
            }
        }
        // Reached when no asset was read or the asset held a value of 0 or less.
        if (apkCode <= 0) {
            try {
                PackageInfo packageInfo = context.getPackageManager()
                        .getPackageArchiveInfo(apkPath,
                                PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA);
                if (!lbCore) {
                    // -1 stands for "no meta-data bundle". Both it and an absent key (0) then fall
                    // through to versionCode.
                    int metaCode = -1;
                    Bundle param = packageInfo.applicationInfo.metaData;
                    if (param != null) {
                        metaCode = param.getInt("LEBIAN_VERCODE", 0);
                    }
                    apkCode = metaCode;
                }
                // Example: with LEBIAN_VERCODE 0 and versionCode 57, the result is 57. If the
                // archive cannot be parsed, the exception is swallowed and apkCode keeps its
                // earlier value.
                if (apkCode <= 0) {
                    apkCode = packageInfo.versionCode;
                }
            } catch (Exception e) {
            }
        }
        return apkCode;
    }

    /**
     * Calls the hidden SystemProperties.get(key, "") through reflection. Unset keys and any
     * reflection failure both return "".
     */
    public static String getSystemProperty(String key) {
        String value = "";
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method method = clazz.getDeclaredMethod("get", String.class, String.class);
            method.setAccessible(true);
            value = (String) method.invoke(null, key, "");
            if (value == null) {
                value = "";
            }
        } catch (Exception ex) {
            value = "";
        }
        return value;
    }

    /**
     * 递归删除文件目录
     */
    public static boolean deleteRecursively(File path) {
        // Children are deleted before their parent because File.delete only removes empty
        // directories. Deletion stops at the first failure and returns false, leaving the
        // remaining entries in place.
        if (path.isDirectory()) {
            String[] list = path.list();
            if (list != null) {
                for (int i = 0; i < list.length; i++) {
                    if (!deleteRecursively(new File(path, list[i]))) {
                        return false;
                    }
                }
            }
        }
        // Also deletes a plain file, and returns false when the path does not exist.
        return path.delete();
    }

    /**
     * 获取文件MD5值
     */
    public static String getFileMd5(String filePath) {
        // Returns null for an empty path, a missing file or any read error; otherwise a
        // 32-character lowercase hex string.
        if (TextUtils.isEmpty(filePath)) {
            return null;
        }

        String value = null;
        File file = new File(filePath);
        if (file.exists()) {
            FileInputStream in = null;
            try {
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                in = new FileInputStream(file);
                byte[] bytes = new byte[1024];
                int length = -1;
                // Reads in 1 KB blocks so that large files are hashed without being loaded whole.
                while ((length = in.read(bytes, 0, 1024)) != -1) {
                    md5.update(bytes, 0, length);
                }
                in.close();
                byte[] digests = md5.digest();
                StringBuffer stringbuffer = new StringBuffer();

                for (int i = 0; i < digests.length; i++) {
                    // Adding 0x100 forces three hex digits, and the first is dropped. Example:
                    // byte 0x0A gives 10 + 256 = 266, written as "10a", which becomes "0a".
                    stringbuffer.append(Integer.toString((digests[i] & 0xFF) + 0x100, 16).substring(1));
                }

                value = stringbuffer.toString();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    /**
     * Extracts every entry of the zip under targetDir, overwriting existing files. IOExceptions
     * reach the caller.
     */
    public static void unzipTo(File zipFile, String targetDir) throws IOException {
        int BUFFER = 1024;
        if (!targetDir.endsWith(File.separator)) {
            targetDir = targetDir + File.separator;
        }
        // The canonical base always ends with a separator, so the prefix check cannot match a
        // sibling. Example: base "/data/x/" does not match "/data/xy/f".
        String basePath = new File(targetDir).getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        ZipFile zfile = new ZipFile(zipFile);
        Enumeration<?> zList = zfile.entries();
        ZipEntry ze = null;
        byte[] buf = new byte[BUFFER];
        while (zList.hasMoreElements()) {
            ze = (ZipEntry) zList.nextElement(); // 取出一个条目
            // Any entry whose resolved path falls outside the target directory, such as one named
            // "../f", is skipped without writing anything.
            if (!isInsideDir(basePath, new File(targetDir + ze.getName()))) {
                continue;
            }
            if (ze.isDirectory()) {
                String dirstr = targetDir + ze.getName();
                File f = new File(dirstr);
                // Uses mkdir, not mkdirs. A missing parent is created later by the file-entry
                // branch, through mkdirs on the parent of a file.
                f.mkdir();
                continue;
            }
            File appFile = new File(targetDir + ze.getName());
            File fParent = appFile.getParentFile();
            if (!fParent.exists()) {
                fParent.mkdirs();
            }
            // The entry is written to a ".tmp" file first; the target name is replaced only after
            // the copy has finished.
            OutputStream os = new BufferedOutputStream(new FileOutputStream(targetDir + ze.getName() + ".tmp"));
            InputStream is = new BufferedInputStream(zfile.getInputStream(ze));
            int readLen = 0;
            //读完一个文件，拷完一个文件
            while ((readLen = is.read(buf, 0, BUFFER)) != -1) {
                os.write(buf, 0, readLen);
            }
            os.flush();
            os.close();
            is.close();
            File newFile = new File(targetDir + ze.getName());
            // The old file is deleted before the rename, because File.renameTo may fail when the
            // destination already exists.
            newFile.delete();
            new File(targetDir + ze.getName() + ".tmp").renameTo(newFile);
        }
        zfile.close();
    }

    /**
     * Resolving "..", "." and symbolic links to a canonical path before the prefix test means that
     * names containing them are judged by where they really point.
     */
    private static boolean isInsideDir(String basePath, File file) throws IOException {
        String path = file.getCanonicalPath();
        return path.startsWith(basePath);
    }

    /**
     * 通过进程名杀死进程
     */
    public void killProcessByName(String procName, boolean contain) {
        try {
            // Only processes that share this app's uid are considered.
            int uid = android.os.Process.myUid();
            int pid = android.os.Process.myPid();
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> procList = am.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo proc : procList) {
                if (proc.uid == uid) {
                    // When contain is true this is a suffix match, so ":push" matches "pkg:push".
                    // When it is false, the whole name must be equal.
                    boolean isAlive = (contain && proc.processName.endsWith(procName))
                            || (!contain && proc.processName.equals(procName));
                    if (isAlive) {
                        Logger.debug(TAG, "alive " + proc.processName + ", pid=" + proc.pid);
                        android.os.Process.killProcess(proc.pid);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports whether a "tryflag" asset exists. Before VersionManager has its config, the running
     * APK's own assets are checked. After that, the current saved plugin APK is checked instead.
     * Any error returns false.
     */
    public static boolean isSmallPackage(Context context) {
        boolean result = false;
        VersionManager versionManager = VersionManager.getInstance();
        // The context must be set on VersionManager before isConfigReady and getCurrentSavePath
        // are called.
        versionManager.setContext(context);
        if (!versionManager.isConfigReady()) {
            try {
                // Opening and closing the asset is enough: the IOException for a missing file
                // decides the answer.
                context.getAssets().open("tryflag").close();
                result = true;
            } catch (IOException e) {
            }
        } else {
            String filePath = versionManager.getCurrentSavePath();
            Logger.debug(TAG, "isSmallPkg filePath:" + filePath);
            if (filePath != null && new File(filePath).exists()) {
                ZipEntry entry = null;
                try {
                    ZipFile zipFile = new ZipFile(filePath);
                    // In the raw archive, assets are stored under the "assets/" prefix.
                    entry = zipFile.getEntry("assets/tryflag");
                    Logger.debug(TAG, "isSmallPkg entry:" + entry);
                    if (entry != null) {
                        result = true;
                    }
                    zipFile.close();
                } catch (Exception e) {
                }
            }
        }
        return result;
    }

    /**
     * Returns the class name of the top activity in the top task, or null when no task is
     * reported.
     */
    public static String getTopActivity(Context context) {
        ActivityManager manager = ((ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = manager
                .getRunningTasks(1);
        if (!runningTaskInfos.isEmpty()) {
            return runningTaskInfos.get(0).topActivity.getClassName();
        }
        return null;
    }

    public static boolean isTopPackageSelf(Context context) {
        ActivityManager manager = ((ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = manager
                .getRunningTasks(1);
        if (!runningTaskInfos.isEmpty()) {
            String packageName = runningTaskInfos.get(0).topActivity
                    .getPackageName();
            Logger.debug(TAG, "runPackageName=" + packageName);
            // True only when the package of the top task's top activity is this app's package.
            if (packageName.length() > 0
                    && packageName.equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 得到当前栈顶activity
     */
    public static Activity getTopActivity() {
        try {
            // Reads ActivityThread's private mActivities map through reflection. The first record
            // whose "paused" field is false, in the map's iteration order, gives the activity
            // returned. The result is null when none is found or reflection fails.
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread")
                    .invoke(null);
            Field activitiesField = activityThreadClass
                    .getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Map<?, ?> activities = (Map<?, ?>) activitiesField.get(activityThread);

            for (Object activityRecord : activities.values()) {
                Class<?> activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                if (!pausedField.getBoolean(activityRecord)) {
                    Field activityField = activityRecordClass
                            .getDeclaredField("activity");
                    activityField.setAccessible(true);
                    Activity activity = (Activity) activityField.get(activityRecord);
                    return activity;
                }
            }
        } catch (Exception e) {
            Logger.debug(TAG, "getTopActivity");
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Stops matching services first, then kills every same-uid process except those whose names
     * contain ":lebian." or end with ":lbcore" or ":lbmain".
     */
    public static void killGameProcesses(Context context) {
        try {
            stopRunningServices(context);
            int uid = android.os.Process.myUid();
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> procList = am.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo proc : procList) {
                if (proc.uid == uid) {
                    Logger.debug(TAG, "alive " + proc.processName + ", pid=" + proc.pid);
                    // The list is not filtered by pid, so the calling process is killed too when
                    // its name matches none of the exceptions.
                    if (!proc.processName.contains(":lebian.")
                            && !proc.processName.endsWith(":lbcore")
                            && !proc.processName.endsWith(":lbmain")) {
                        android.os.Process.killProcess(proc.pid);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void stopRunningServices(Context context) {
        try {
            int uid = android.os.Process.myUid();
            int pid = android.os.Process.myPid();
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Asks for at most 3000 services. Only those under this app's uid that are outside the
            // excepted processes are stopped, and errors are ignored.
            List<ActivityManager.RunningServiceInfo> servList = am.getRunningServices(3000);
            for (ActivityManager.RunningServiceInfo service : servList) {
                if (service.uid == uid
                        && !service.process.contains(":lebian.")
                        && !service.process.endsWith(":lbcore")
                        && !service.process.endsWith(":lbmain")) {
                    // An explicit intent with the running service's component stops that exact
                    // service.
                    Intent intent = new Intent();
                    intent.setComponent(service.service);
                    context.stopService(intent);
                    Logger.debug(TAG, "stop services in pid=" + service.pid + ", pname=" + service.process);
                }
            }
        } catch (Exception e) {
        }
    }

    public static void startService(Intent intent, Context context) {
        // Calls context.startService directly, with nothing else around the call.
        context.startService(intent);
    }

    public static void switchToDownloadFullRes(final Context context) {
        // Uses type 1 and no extras by default.
        switchToDownloadFullRes(context, 1);
    }

    public static void switchToDownloadFullRes(final Context context, final int type) {
        switchToDownloadFullRes(context, type, null);
    }

    public static void switchToDownloadFullRes(final Context context, final int type, final Bundle extra) {

        Logger.debug(TAG, "switchToDownloadFullRes enter");
        try {
            // The class is loaded with initialize=false from the application class loader, and the
            // static switchToDownloadFullRes(Context, int, Bundle) is called through reflection.
            // Any failure is only printed.
            Class<?> clazz = Class.forName("com.galtenor.lbsdk.main.GameUtil",
                    false, getPluginClassLoader(context));
            Method method = clazz.getDeclaredMethod("switchToDownloadFullRes",
                    Context.class, int.class, Bundle.class);
            method.setAccessible(true);
            method.invoke(null, context, type, extra);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 是否启用bwbx
     */
    public static boolean isBwbxEnabled(Context context) {
        // Reads the "USE_BWBX" flag from FlagStore, defaulting to false. getEnvCode depends on
        // this value.
        return FlagStore.getBoolean(context, "USE_BWBX", false);
    }

    public static ClassLoader getPluginClassLoader(Context context) {
        // Prefers the application context's class loader and falls back to the given context's own
        // loader.
        if (context.getApplicationContext() != null) {
            return context.getApplicationContext().getClassLoader();
        } else {
            return context.getClassLoader();
        }
    }

    /**
     * 当然的应用是否在前台运行
     */
    public static boolean isForeground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // On API 21 and later, a same-uid process with foreground importance is required before
        // the top task is checked. On older versions, only the top task is checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int uid = android.os.Process.myUid();
            List<ActivityManager.RunningAppProcessInfo> procList = manager.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo proc : procList) {
                if (proc.uid == uid) {
                    if (proc.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        List<ActivityManager.RunningTaskInfo> runningTaskInfos = manager.getRunningTasks(1);
                        if (!runningTaskInfos.isEmpty()) {
                            ComponentName top = runningTaskInfos.get(0).topActivity;
                            String packageName = top.getPackageName();
                            // Also counts as foreground when the top activity belongs to one of
                            // three listed outside packages, or its class name contains
                            // "GrantPermissionsActivity".
                            if (packageName.equals(context.getPackageName())
                                    || packageName.equals("com.gionee.gsp")
                                    || packageName.equals("com.xiaomi.gamecenter.sdk.service")
                                    || packageName.equals("com.huawei.gamebox")
                                    || top.getClassName().contains("GrantPermissionsActivity")) {//runtime permissions
                                Logger.debug(TAG, "is forwardground pkg=" + packageName);
                                return true;
                            }
                            Logger.debug(TAG, "top=" + top.getClassName() + ", pkg=" + packageName);
                        }
                    }
                }
            }
        } else {
            List<ActivityManager.RunningTaskInfo> runningTaskInfos = manager.getRunningTasks(1);
            if (!runningTaskInfos.isEmpty()) {
                ComponentName top = runningTaskInfos.get(0).topActivity;
                String packageName = top.getPackageName();
                if (packageName.equals(context.getPackageName())
                        || packageName.equals("com.gionee.gsp")
                        || packageName.equals("com.xiaomi.gamecenter.sdk.service")
                        || packageName.equals("com.huawei.gamebox")
                        || top.getClassName().contains("GrantPermissionsActivity")) {//runtime permissions
                    Logger.debug(TAG, "is forwardground pkg=" + packageName);
                    return true;
                }
                Logger.debug(TAG, "top=" + top.getClassName() + ", pkg=" + packageName);
            }
        }
        Logger.debug(TAG, "is not forwardground");
        return false;
    }

    /**
     * 开关控制组件
     *
     * @param flag 2 禁用不属于当前插件包的rcv,srv,cp；其他值恢复默认状态
     */
    public void handleComponents(int flag) {
        // The flag is kept in "comp_flag" in the "lebian_base" preferences. Calling again with the
        // stored flag returns at once; -1 is the value used when nothing is stored.
        PrefsHelper helper = new PrefsHelper(context, "lebian_base");
        if ((Integer) helper.getValue("comp_flag", -1) == flag) {
            return;
        }
        // The flag is saved before any component is changed. A later call with the same flag
        // returns early even if the changes below threw part way.
        helper.putValue("comp_flag", flag);

        // Only flag 2 turns on disabling. Any other value sets every handled component back to its
        // default manifest state.
        int newState = 0;
        if (flag == 2) {
            newState = 1;
        }

        Logger.debug(TAG, "handleComponents flag=" + flag);

        String packageName = context.getPackageName();
        String processName = context.getApplicationInfo().processName;
        PackageManager pm = context.getPackageManager();
        // Holds components that are never touched: services for the notification listener,
        // accessibility and account authenticator actions, and receivers for device-admin
        // enabling. All of them belong to this package and run in its main process.
        Set<String> nhCompList = new HashSet<String>();
        if (pm != null) {
            String[] queryIntents = new String[]{
                    "android.service.notification.NotificationListenerService",
                    "android.accessibilityservice.AccessibilityService",
                    "android.accounts.AccountAuthenticator",
            };

            List<ResolveInfo> resolveList;
            for (String queryIntent : queryIntents) {
                resolveList = pm.queryIntentServices(new Intent(
                                queryIntent),
                        PackageManager.GET_SIGNATURES);
                for (ResolveInfo info : resolveList) {
                    if (info.serviceInfo != null
                            && packageName.equals(info.serviceInfo.packageName)
                            && processName.equals(info.serviceInfo.processName)) {
                        nhCompList.add(info.serviceInfo.name);
                        Logger.debug(TAG, "skip " + info.serviceInfo.name);
                    }
                }
            }

            queryIntents = new String[]{
                    "android.app.action.DEVICE_ADMIN_ENABLED",
            };

            List<ResolveInfo> resolveList2;
            for (String queryIntent : queryIntents) {
                resolveList2 = pm.queryBroadcastReceivers(new Intent(
                                queryIntent),
                        PackageManager.GET_SIGNATURES);
                for (ResolveInfo info : resolveList2) {
                    if (info.activityInfo != null
                            && packageName.equals(info.activityInfo.packageName)
                            && processName.equals(info.activityInfo.processName)) {
                        nhCompList.add(info.activityInfo.name);
                        Logger.debug(TAG, "skip " + info.activityInfo.name);
                    }
                }
            }

            PackageInfo pkgInfo = null;
            // 当前插件包中声明的组件
            PackageInfo apkInfo = null;
            try {
                // GET_DISABLED_COMPONENTS also lists components an earlier call disabled, so a
                // later call with another flag can restore them.
                pkgInfo = pm.getPackageInfo(packageName,
                        PackageManager.GET_RECEIVERS
                                | PackageManager.GET_SERVICES
                                | PackageManager.GET_PROVIDERS
                                | PackageManager.GET_DISABLED_COMPONENTS);

                // The component sets of the saved plugin APK are read only when an extraction
                // record exists.
                String current = (String) new PrefsHelper(context, "excl_lb_extractInfo").getValue("current", null);
                if (current != null) {
                    ExtractInfo localConfig = VersionManager.getInstance().parseLocalConfig(current);
                    if (localConfig != null && localConfig.savePath != null) {
                        apkInfo = pm.getPackageArchiveInfo(localConfig.savePath,
                                PackageManager.GET_RECEIVERS
                                        | PackageManager.GET_SERVICES
                                        | PackageManager.GET_PROVIDERS);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Names declared by the plugin APK, leaving out the SDK's own "com.galtenor" classes.
            // With flag 2, a main-process component whose name is in the matching set stays at its
            // default state.
            Set<String> oltRcvSet = new HashSet<String>();
            Set<String> oltSrvSet = new HashSet<String>();
            Set<String> oltCpSet = new HashSet<String>();
            if (apkInfo != null) {
                if (apkInfo.receivers != null) {
                    for (ActivityInfo info : apkInfo.receivers) {
                        if (info.name.startsWith("com.galtenor") == false) {
                            oltRcvSet.add(info.name);
                        }
                    }
                }
                if (apkInfo.services != null) {
                    for (ServiceInfo info : apkInfo.services) {
                        if (info.name.startsWith("com.galtenor") == false) {
                            oltSrvSet.add(info.name);
                        }
                    }
                }
                if (apkInfo.providers != null) {
                    for (ProviderInfo info : apkInfo.providers) {
                        if (info.name.startsWith("com.galtenor") == false) {
                            oltCpSet.add(info.name);
                        }
                    }
                }
            }
            if (pkgInfo != null) {
                try {
                    if (pkgInfo.receivers != null) {
                        // Components that are never changed: the SDK's own classes, those in the
                        // kept list, and those with one listed third-party prefix that run in a
                        // ":pushservice" process.
                        for (ActivityInfo info : pkgInfo.receivers) {
                            //跳过自己的及需保留的组件
                            if (info.name.startsWith("com.galtenor") == false
                                    && !nhCompList.contains(info.name)
                                    && !(info.name.startsWith("com.igexin.")//个推的有所区别
                            && info.processName.endsWith(":pushservice"))) {
                                ComponentName com = new ComponentName(packageName, info.name);
                                int state = PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
                                // Example with flag 2: a receiver in the main process that the
                                // plugin also declares keeps the default state. A receiver
                                // declared only by the host, or one running in another process, is
                                // disabled.
                                if (newState != 0
                                        && !(processName.equals(info.processName) && oltRcvSet.contains(info.name))) {
                                    state = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
                                }
                                Logger.debug(TAG, "handle " + info.name + ", newState=" + state);
                                // DONT_KILL_APP keeps the app's processes alive while each
                                // component's state changes.
                                pm.setComponentEnabledSetting(com, state, PackageManager.DONT_KILL_APP);
                            }
                        }
                    }
                    if (pkgInfo.services != null) {
                        // Services are filtered the same way as receivers and checked against the
                        // plugin's service names.
                        for (ServiceInfo info : pkgInfo.services) {
                            //跳过自己的及需保留的组件
                            if (info.name.startsWith("com.galtenor") == false
                                    && !nhCompList.contains(info.name)
                                    && !(info.name.startsWith("com.igexin.")//个推的有所区别
                            && info.processName.endsWith(":pushservice"))) {
                                ComponentName com = new ComponentName(packageName, info.name);
                                int state = PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
                                if (newState != 0
                                        && !(processName.equals(info.processName) && oltSrvSet.contains(info.name))) {
                                    state = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
                                }
                                Logger.debug(TAG, "handle " + info.name + ", newState=" + state);
                                pm.setComponentEnabledSetting(com, state, PackageManager.DONT_KILL_APP);
                            }
                        }
                    }
                    if (pkgInfo.providers != null) {
                        // Providers use the same filter as receivers, except that the support
                        // library's FileProvider is skipped in place of the kept list.
                        for (ProviderInfo info : pkgInfo.providers) {
                            //跳过自己的及文件共享
                            if (info.name.startsWith("com.galtenor") == false
                                    && !info.name.equals("android.support.v4.content.FileProvider")
                                    && !(info.name.startsWith("com.igexin.")//个推的有所区别
                            && info.processName.endsWith(":pushservice"))) {
                                ComponentName com = new ComponentName(packageName, info.name);
                                int state = PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
                                if (newState != 0
                                        && !(processName.equals(info.processName) && oltCpSet.contains(info.name))) {
                                    state = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
                                }
                                Logger.debug(TAG, "handle " + info.name + ", newState=" + state);
                                pm.setComponentEnabledSetting(com, state, PackageManager.DONT_KILL_APP);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Deletes only direct children of the OBB directory whose names end with the package name plus
     * ".obb". When no OBB path is found, the path is "" and listFiles gives null, so nothing is
     * deleted.
     */
    public void deleteObbFiles() {
        String pkgName = context.getPackageName();
        String obbDir = getObbDirPath(context);
        File dirFile = new File(obbDir);
        File[] files = dirFile.listFiles();
        File file = null;
        if (files != null) {
            for (int i = 0, len = files.length; i < len; i++) {
                file = files[i];
                // A suffix match, so files such as "main.1.<package name>.obb" are deleted.
                if (file.getName().endsWith(pkgName + ".obb")) {
                    file.delete();
                }
            }
        }
    }

}
