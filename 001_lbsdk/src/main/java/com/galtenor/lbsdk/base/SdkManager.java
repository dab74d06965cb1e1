/*
 * Manages two SDK jars, main and VM, under ".lebiansdk/" in the app's data directory. It copies
 * them out of assets when needed, swaps in replacements staged under "new/main" and "new/vm",
 * loads them through DexLoader, and records their versions in the "lebian_base" preferences and in
 * a sdkinfo.txt on external storage. init is the per-process entry point. In the main process it
 * detects a reinstall from the APK's modification time and wipes SDK files and preference stores
 * if so, makes sure the jars exist, applies staged jars, and starts the base and background
 * services. In the ":lbcore" process it only applies staged jars.
 */
package com.galtenor.lbsdk.base;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;

import com.galtenor.lbsdk.PluginManagerClient;
import com.galtenor.lbsdk.common.DexLoader;
import com.galtenor.lbsdk.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.zip.ZipFile;

public class SdkManager implements Serializable {
    private static SdkManager instance = null;
    /**
     * Always ends in a slash, so paths are built by plain concatenation, for example sdkDir +
     * "new/main".
     */
    private String sdkDir;
    private String dataDir;
    /**
     * A relative path; saveVersions appends it to the external storage root.
     */
    private String obbDir;
    /**
     * -1 means unknown or absent. The value is read from preferences at construction and then
     * overwritten by extraction or a detected reinstall.
     */
    private int mainVer;
    private int vmVer;
    private Context context;
    /**
     * Set through setVMFlag and setMainFlag, and persisted only by saveVersions(false).
     */
    private int vmFlag;
    private int mainFlag;
    /**
     * The part before the first dot names the native library directory; for example, "lbsdk.jar"
     * gives "liblbsdk".
     */
    public static final String MAIN_JAR = "lbsdk.jar";
    public static final String VM_JAR = "lbvmrt.jar";

    private PluginManagerClient pluginManager;
    /**
     * get instance
     */
    public static SdkManager getInstance(Context context) {
        synchronized (SdkManager.class) {
            if (instance == null) {
                instance = new SdkManager(context);
            }
        }
        return instance;
    }

    /**
     * context must be assigned before getMainVer and getVMVer run, because both read preferences
     * through it.
     */
    private SdkManager(Context context) {
         this.context = context;
         this.dataDir = context.getApplicationInfo().dataDir;
        this.obbDir = "/Android/obb/" + context.getApplicationInfo().packageName;
        this.sdkDir = dataDir + "/.lebiansdk/";
        this.mainVer = getMainVer();
        this.vmVer =  getVMVer();
        pluginManager = PluginManagerClient.getInstance(context);
    }

    public void init(String processName) {
        if(processName != null && processName.equals(context.getApplicationInfo().processName)) {
            VersionManager versionManager = VersionManager.getInstance();
            versionManager.setContext(context);
            /* check re-install */
            boolean needClearOverlay = false;
            BaseUtil.PrefsHelper helper = new BaseUtil.PrefsHelper(context, "lebian_base");
            BaseUtil.PrefsHelper extractHelper = new BaseUtil.PrefsHelper(context, "excl_lb_extractInfo");
            // The stored value is compared with the APK file's modification time, which changes
            // whenever the package file is replaced.
            long lastVersion = (Long)helper.getValue("lastVersionSdk", 0L);
            long currentVersion = new File(context.getPackageResourcePath()).lastModified();
            String oldExtract = (String)extractHelper.getValue("lastVersionSdk", null);
            Logger.log("LBSMC", "lastVersion:" + lastVersion + ", currentVersion:" + currentVersion + ", old:" + oldExtract);

            // On a first run lastVersion is 0 and no old extract entry exists, so nothing is wiped
            // and only the time is stored. On a later run, a different time (for example 1000
            // stored against 2000 now) or a leftover extract entry counts as a reinstall.
            if(currentVersion != lastVersion || oldExtract != null) {
                if(!(lastVersion == 0 && oldExtract == null)) {
                    Logger.log("LBSMC", "reinstalled");
                    needClearOverlay = true;
                    // Marks both versions unknown, since the jars are about to be deleted.
                    mainVer = -1;
                    vmVer = -1;
                    try {
                        if(!BaseUtil.isSmallPackage(context)) {
                            String versionCode = String.valueOf(BaseUtil.getInstance(context).getApkVersionCode(context.getPackageResourcePath(), true));
                            String destFile = (String)extractHelper.getValue("next", null);
                            ExtractInfo extractInfo = versionManager.parseLocalConfig(destFile);
                            boolean needCleanObb = false;
                            if(extractInfo != null && extractInfo.expanSavePath != null) {
                                File obbFile = new File(extractInfo.expanSavePath);
                                // The expansion file is moved only if its name holds the installed
                                // APK's version code between dots; for example, code 42 matches
                                // "main.42.x.obb".
                                if(obbFile.exists() && extractInfo.expanSavePath.contains("." + versionCode + ".")) {
                                    needCleanObb = true;
                                }
                            }
                            if(needCleanObb) {
                                BaseUtil.getInstance(context).deleteObbFiles();
                                String obbPrefix = "/main.";
                                // Keeps the name from the last "/main." onward, for example
                                // "/a/b/main.42.x.obb" becomes "/main.42.x.obb", and then prefixes
                                // it with the app's obb directory.
                                String newObbPath = extractInfo.expanSavePath.substring(extractInfo.expanSavePath.lastIndexOf(obbPrefix), extractInfo.expanSavePath.length());
                                newObbPath = BaseUtil.getObbDirPath(context) + newObbPath;
                                File sourceDir = new File(extractInfo.expanSavePath);
                                sourceDir.renameTo(new File(newObbPath));
                            }
                        }
                        File sdkDirF = new File(sdkDir);
                        // The SDK and plugin directories are removed. The ":lbcore" process is
                        // killed only when a plugin directory existed.
                        BaseUtil.deleteRecursively(sdkDirF);
                        File pluginDirF = new File(dataDir, "gameplugins");
                        if(pluginDirF.exists()) {
                            BaseUtil.deleteRecursively(pluginDirF);
                            BaseUtil.getInstance(context).killProcessByName(":lbcore", true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // These stores are cleared even if the file cleanup above threw, since that
                    // exception is caught first.
                    helper.clear();
                    extractHelper.clear();
                    SharedPreferences userInfoSp = context.getSharedPreferences("excl_lb_userInfo", Context.MODE_PRIVATE);
                    userInfoSp.edit().clear().commit();
                    SharedPreferences overlaySp = context.getSharedPreferences("excl_lb_overlayInfo", Context.MODE_PRIVATE);
                    overlaySp.edit().clear().commit();
                    SharedPreferences gameinfo = context.getSharedPreferences("excl_lb_gameInfo", Context.MODE_PRIVATE);
                    gameinfo.edit().clear().commit();
                    SharedPreferences crash = context.getSharedPreferences("excl_lb_crash", Context.MODE_PRIVATE);
                    crash.edit().clear().commit();
                }
                // Stored on the first run as well, so the next start has a value to compare
                // against.
                helper.putValue("lastVersionSdk", currentVersion);
            }
            if(!sdkExists()) {
                extractSdkIfMissing();
            }
            String resumedAct = BaseUtil.getTopActivity(context);
            // Staged jars are applied here only when a top activity is known and its name lacks
            // "NextChapter". Passing true kills ":lbcore" after a successful VM swap.
            if(resumedAct != null && !resumedAct.contains("NextChapter")) {
                applyNewJars(true);
            }
            startBase();
            versionManager.handlePendingUpdate();
            ExtractInfo info = versionManager.getCurrentInfo();
            // This covers a downloaded but uninstalled package whose file still exists. If the
            // plugin client reports no package info for this app, the install result is replayed
            // through VersionManager.
            if(info != null && !info.isInstall && info.savePath != null && new File(info.savePath).exists()) {
                if(pluginManager.getPackageInfo(0, context.getPackageName(), 0) == null) {
                    Logger.log("LBSMC", "not properly installed");
                    versionManager.handleInstallResult(info.cfgPath, info.savePath);
                }
                if(!BaseUtil.isSmallPackage(context)) {
                    File obbFile = info.expanSavePath == null ? null : new File(info.expanSavePath);
                    if(obbFile != null && obbFile.exists()) {
                        BaseUtil.getInstance(context).deleteObbFiles();
                        String obbPrefix = "/main.";
                        String newObbPath = info.expanSavePath.substring(info.expanSavePath.lastIndexOf(obbPrefix), info.expanSavePath.length());
                        newObbPath = BaseUtil.getObbDirPath(context) + newObbPath;
                        File sourceDir = new File(info.expanSavePath);
                        sourceDir.renameTo(new File(newObbPath));
                    }
                }
            }
            // handleComponents gets 2 for that same pending-file case and 0 otherwise.
            int flag = 0;
            if(info != null && !info.isInstall && info.savePath != null && new File(info.savePath).exists()) {
                flag = 2;
            }
            BaseUtil.getInstance(context).handleComponents(flag);
            Bundle bundle = new Bundle();
            bundle.putBoolean("startGame", true);
            // startGame is always sent. startQuery is added only when the stored flag is true, and
            // the flag defaults to true.
            if(FlagStore.getBoolean(context, "AUTO_CHECK_NEWVER_ONSTART", true)) {
                bundle.putBoolean("startQuery", true);
            }
            startBg(bundle);
            
            // Runs only for a small package with both jars present and the service enabled. It
            // sends a cancel request first, then a new request with dlsType 2 and downloadingCheck
            // set.
            if(sdkExists() && BaseUtil.isBwbxEnabled(context) && BaseUtil.isSmallPackage(context)) {
                try {
                    Intent intent = new Intent("com.galtenor.open.action.bwbxdla");
                    intent.setPackage(context.getPackageName());
                    intent.putExtra("cancel", true);
                    context.startService(intent);
                    intent = new Intent("com.galtenor.open.action.bwbxdla");
                    intent.setPackage(context.getPackageName());
                    intent.putExtra("dlsType", 2);
                    intent.putExtra("downloadingCheck", true);
                    context.startService(intent);
                } catch (Exception e) {
                    Logger.log("LBSMC", "startService e="+e);
                }
            }
        } else if(processName != null && processName.endsWith(":lbcore")) {
            // Passes false, so this process does not kill itself after a VM swap.
            applyNewJars(false);
        }
    }

    /**
     * Each staged jar is first validated by opening it as a zip. On failure the staged file is
     * deleted and its "newmain" or "newvm" entry is removed, so the getters fall back to the
     * default version. On success the old jar, its sibling .dex file and its lib directory are
     * removed before the rename, and the staging directory is then deleted.
     */
    protected void applyNewJars(boolean killBwbxdlaIfSuccess) {
         /* main jar */
        File newMainJar = new File(sdkDir + "new/main", MAIN_JAR);
        boolean exists = newMainJar.exists();
        if(exists) {
            try {
                new ZipFile(newMainJar).close();
                /* first remove old main jar */
                File mainJar = new File(sdkDir, MAIN_JAR);
                if(mainJar.exists()) {
                    mainJar.delete();
                    // Replaces the extension of the old jar's path; for example, sdkDir +
                    // "lbsdk.jar" gives sdkDir + "lbsdk.dex".
                    String optimizePath = mainJar.getPath().substring(0, mainJar.getPath().lastIndexOf('.')) + ".dex";
                    File optimizeFile = new File(optimizePath);
                    if(optimizeFile.exists()) {
                        Logger.log("LBSMC", "remove "+optimizeFile.getPath());
                        optimizeFile.delete();
                    }
                    String libName = MAIN_JAR.substring(0, MAIN_JAR.indexOf('.'));
                    String libPath = sdkDir + "lib" + libName;
                    File libFile = new File(libPath);
                    BaseUtil.deleteRecursively(libFile);
                }
                newMainJar.renameTo(mainJar);
                File newMain = new File(sdkDir + "new/main/");
                BaseUtil.deleteRecursively(newMain);
            } catch (Exception e) {
                newMainJar.delete();
                BaseUtil.PrefsHelper helper = new BaseUtil.PrefsHelper(context, "lebian_base");
                helper.remove("newmain");
                e.printStackTrace();
            }
        }
        
        String newVmDir = sdkDir + "new/vm";
        File newVmJar = new File(newVmDir, VM_JAR);
        exists = newVmJar.exists();
        if(exists) {
            try {
                new ZipFile(newVmJar).close();
                /* first remove old vm jar */
                File vmJar = new File(sdkDir, VM_JAR);
                if(vmJar.exists()) {
                    vmJar.delete();
                    /* clear optimize file if exists */
                    String optimizePath = vmJar.getPath().substring(0, vmJar.getPath().lastIndexOf('.')) + ".dex";
                    File optimizeFile = new File(optimizePath);
                    if(optimizeFile.exists()) {
                        Logger.log("LBSMC", "remove "+optimizeFile.getPath());
                        optimizeFile.delete();
                    }
                    String libName = VM_JAR.substring(0, VM_JAR.indexOf('.'));
                    String libPath = sdkDir + "lib" + libName;
                    File libFile = new File(libPath);
                    BaseUtil.deleteRecursively(libFile);
                }
                newVmJar.renameTo(vmJar);
                File newVm = new File( newVmDir + "/");
                BaseUtil.deleteRecursively(newVm);
                // Only a successful VM swap can trigger this kill; a main jar swap never does.
                if(killBwbxdlaIfSuccess) {
                    BaseUtil.getInstance(context).killProcessByName(":lbcore", true);
                }
            } catch (Exception e) {
                newVmJar.delete();
                BaseUtil.PrefsHelper helper = new BaseUtil.PrefsHelper(context, "lebian_base");
                helper.remove("newvm");
                e.printStackTrace();
            }
        }
    }

    /**
     * A staged jar is preferred over the installed one. Any name other than MAIN_JAR looks in
     * "new/vm/". jarName must contain a dot, or substring throws. The lib directory sits next to
     * the chosen jar; for example, a staged main jar gives sdkDir + "new/main/liblbsdk". Nothing
     * is loaded if neither file exists.
     */
    public void load(String jarName) {
        if(!sdkExists()) {
            extractSdkIfMissing();
        }
        String newDir = null;
        if(jarName.equals(MAIN_JAR)) {
            newDir = "new/main/";
        } else {
            newDir = "new/vm/";
        }
        File jar = new File(sdkDir, newDir + jarName);
        if(!jar.exists()) {
            jar = new File(sdkDir, jarName);
        }

        if(jar.exists()) {
            String libName = jarName.substring(0, jarName.indexOf('.'));
            String libPath = jar.getParent() + "/" + "lib" + libName;
            DexLoader.load(jar.getPath(), jar.getParent(), libPath, context.getClassLoader(), false, false);
        }
    }

    /**
     * Returns -1 when the jar file is absent. Otherwise it returns "newmain", falling back to
     * "defmain" and then to -1. It reads preferences on every call and neither reads nor updates
     * the field.
     */
    public int getMainVer() {
        int mainVer = -1;
        if(hasMainJar()) {
            BaseUtil.PrefsHelper helper = new BaseUtil.PrefsHelper(context, "lebian_base");
            int mainVerVf = (Integer)helper.getValue("newmain", -1);
            if(mainVerVf == -1) {
                mainVerVf = (Integer)helper.getValue("defmain", -1);
            }
            mainVer = mainVerVf;
        }
        return mainVer;
    }

    public void setMainVer(int mainVer) {
        this.mainVer = mainVer;
    }

    /**
     * Follows the same lookup as getMainVer, using the VM jar and the "newvm" and "defvm" entries.
     */
    public int getVMVer() {
        int vmVer = -1;
        if(hasVmJar()) {
            BaseUtil.PrefsHelper helper = new BaseUtil.PrefsHelper(context, "lebian_base");
            int vmVerVf = (Integer)helper.getValue("newvm", -1);
            if(vmVerVf == -1) {
                vmVerVf = (Integer)helper.getValue("defvm", -1);
            }
            vmVer = vmVerVf;
        }
        return vmVer;
    }

    public void setVMVer(int vmVer) {
        this.vmVer = vmVer;
    }

    /**
     * This is the staging root that applyNewJars and load read replacement jars from.
     */
    public String getDownloadDir() {
        return sdkDir + "new/";
    }

    /**
     * Returns at once if sdkinfo.txt exists in sdkDir. Both assets must open before any copying
     * starts. Each one is copied to its name plus ".ext", and a failed copy deletes its own ".ext"
     * file.
     */
    protected void extractSdkIfMissing() {
        String sdkinfo = sdkDir + "sdkinfo.txt";
        File sdkinfoFile = new File(sdkinfo);
        if(sdkinfoFile.exists()) {
            return;
        }
        String[] fileNames = new String[] { MAIN_JAR, VM_JAR };
        String fileSuffix = ".ext";
        String mainJarExt = sdkDir + MAIN_JAR + fileSuffix;
        File mainJarFile = new File(mainJarExt);
        String vmJarExt = sdkDir + VM_JAR + fileSuffix;
        File vmJarFile = new File(vmJarExt);
        File mySdkDir = new File(sdkDir);
        if(!mySdkDir.exists()) {
            mySdkDir.mkdirs();
        }
        boolean assetsExists = true;
        try {
            for(String name : fileNames) {
                InputStream in = context.getAssets().open(name);
                in.close();
                in = null;
            }
        } catch (IOException e) {
            assetsExists = false;
        }
        if(assetsExists) {
            for(String name : fileNames) {
                byte[] buffer = new byte[1024];
                int length = 0;
                String fullPath = sdkDir + name;
                try {
                    OutputStream out = new FileOutputStream(
                            fullPath + fileSuffix);
                    InputStream in = context.getAssets().open(name);
                    while ((length = in.read(buffer)) > 0) {
                        out.write(buffer, 0, length);
                    }
                    out.flush();
                    out.close();
                    out = null;
                    in.close();
                    in = null;
                } catch (Exception e) {
                    Logger.log("LBSMC", "LBNOTE extract jar failed: "+name);
                    new File(fullPath + fileSuffix).delete();
                }
            }
      }
        // Both ".ext" files must exist before either installed jar is deleted and replaced.
        boolean extractSuccess = mainJarFile.exists() && vmJarFile.exists();
        /* in case extract is failed when missing ".ext" file */
        if(extractSuccess) {
            File mainJar = new File(sdkDir, MAIN_JAR);
            File vmJar = new File(sdkDir, VM_JAR);
            mainJar.delete();
            vmJar.delete();
            mainJarFile.renameTo(mainJar);
            vmJarFile.renameTo(vmJar);
            extractSuccess = mainJar.exists() && vmJar.exists();
            if(extractSuccess) {
                BaseUtil instance = BaseUtil.getInstance(context);
                // Versions are read from the extracted jars themselves rather than from
                // preferences.
                this.mainVer = instance
                        .getApkVersionCode(sdkDir + MAIN_JAR);
                this.vmVer = instance
                        .getApkVersionCode(sdkDir + VM_JAR);
                Logger.log("LBSMC", "main="+mainVer+", comp="+vmVer);
                try {
                    // A main jar that fails to open as a zip is deleted, but its already-read
                    // version is still saved below.
                    new ZipFile(mainJar).close();
                } catch (Exception e) {
                    Logger.log("LBSMC", "invalid main");
                    e.printStackTrace();
                    mainJar.delete();
                }
            }
        } else {
            this.mainVer = -1;
            this.vmVer = -1;
        }
        // Always saved as the default versions, so a failed extraction stores -1 for both.
        saveVersions(true);
    }

    /**
     * save versions to sdcard
     * @param isDefault
     */
    protected void saveVersions(boolean isDefault) {
        BaseUtil.PrefsHelper helper = new BaseUtil.PrefsHelper(context, "lebian_base");
        if(isDefault) {
            helper.putValue("defmain", mainVer);
            helper.putValue("defvm", vmVer);
        } else {
            helper.putValue("newmain", mainVer);
            helper.putValue("newvm", vmVer);
            helper.putValue("mainflag", mainFlag);
            helper.putValue("vmflag", vmFlag);
        }
        try {
            String sdcardState = Environment.getExternalStorageState();
            if(sdcardState.equals(Environment.MEDIA_MOUNTED)) {
                File sdcard = Environment.getExternalStorageDirectory();
                String sdkVersionInfo = obbDir + "/" + "sdkinfo.txt";
                File sdkinfo = new File(sdcard, sdkVersionInfo);
                // Creates the obb path under external storage before the file is rewritten.
                sdkinfo.getParentFile().mkdirs();
                if(sdkinfo.exists()) {
                    sdkinfo.delete();
                }
                PrintWriter writer = new PrintWriter(new FileOutputStream(sdkinfo));
                writer.println(mainVer);
                writer.println(vmVer);
                writer.flush();
                writer.close();
            }
        } catch (Exception e) {
            Logger.log("LBSMC", "save sdkinf to sdcard failed, main="+mainVer+", vm="+vmVer);
           
        }
    }

    /**
     * whether jars exists.
     * @return
     */
    public boolean sdkExists() {
        // True only when both jars exist; either one alone is not enough.
        return hasMainJar() && hasVmJar();
    }

    /**
     * whether main jar exists.
     * @return
     */
    private boolean hasMainJar() {
        File mainJar = new File(sdkDir, MAIN_JAR);
        return mainJar.exists();
    }

    private boolean hasVmJar() {
        File vmJar = new File(sdkDir, VM_JAR);
        return vmJar.exists();
    }

    /**
     * Starts BaseService with "from" set to 1. A failure to start is logged rather than thrown.
     */
    private void startBase() {
        try {
            Logger.log("LBSMC", "start base");
            Intent intent = new Intent(context, BaseService.class);
            intent.putExtra("from", 1);
            context.startService(intent);
        } catch (Exception e) {
            Logger.log("LBSMC", "startBase e="+e);
        }
    }

    /**
     * Does nothing unless both jars exist. replaceExtras swaps in the bundle's extras as the
     * intent's whole extras. The component is named by class string inside this package.
     */
    public void startBg(Bundle bundle) {
        if(sdkExists()) {
            Logger.log("LBSMC", "start dns");
            try {
                Intent intent = new Intent("com.galtenor.open.action.gameverchk");
                intent.setComponent(new ComponentName(context, "com.galtenor.lbsdk.main.BGService"));
                if(bundle != null) {
                    intent.replaceExtras(bundle);
                }
                intent.setPackage(context.getPackageName());
                context.startService(intent);
            } catch (Exception e) {
                Logger.log("LBSMC", "startBg e="+e);
            }
        }
    }

    /**
     * Writes only the two version ints, with no default field data. After readObject every other
     * field, including context, holds its default value.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeInt(mainVer);
        out.writeInt(vmVer);
    }

    private void readObject(ObjectInputStream in) throws IOException {
        mainVer = in.readInt();
        vmVer = in.readInt();
    }

    /**
     * Text that is not a number, including null, gives 0; for example, "3" gives 3 and "abc" gives
     * 0.
     */
    public void setVMFlag(String result) {
        try {
            vmFlag = Integer.valueOf(result);
        } catch (NumberFormatException e) {
            vmFlag = 0;
        }
    }

    /**
     * Parses the same way as setVMFlag; the value is persisted only by saveVersions(false).
     */
    public void setMainFlag(String result) {
        try {
            mainFlag = Integer.valueOf(result);
        } catch (NumberFormatException e) {
            mainFlag = 0;
        }
    }
}
