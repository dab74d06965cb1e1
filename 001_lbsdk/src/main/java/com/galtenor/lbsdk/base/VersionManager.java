/*
 * Reads per-game XML config files into ExtractInfo objects and moves the app from its "current"
 * config to a pending "next" one. The switch state lives in the "excl_lb_extractInfo" preferences
 * under "current", "next", "preinstall", "installed", "nmd5" and "dlfnotifyed", and each key holds
 * a config path or a flag. getCurrentInfo, getCurrentSavePath and isConfigReady parse the
 * "current" path and accept it only if its save file exists. handlePendingUpdate parses "next",
 * may call handleEnablePackage or show a prompt, and promotes "next" to "current" once "installed"
 * names it. setContext must run before any method that reads preferences or system services.
 */
package com.galtenor.lbsdk.base;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.Xml;

import com.galtenor.lbsdk.PluginManagerClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VersionManager {

    private static VersionManager instance = null;
    private Context context = null;
    private String configPath = null;
    private final String tag = "VersionManager";
    private Object lock = new Object();

    public int mode = 1;

    /**
     * Lazily creates the single instance; the static synchronization makes concurrent first calls
     * share one object.
     */
    public static synchronized VersionManager getInstance()
    {
        if(instance == null)
        {
            instance = new VersionManager();
        }
        return instance;
    }

    private VersionManager() {

    }

    /**
     * The context is used for preferences, the notification service and the plugin manager, so it
     * stays null until this is called.
     */
    public void setContext(Context cxt) {
        context = cxt;
    }

    /**
     * Returns null for a null path, a missing file or empty content. Otherwise it returns the
     * ExtractInfo built from the last "ginfo" start tag, because each match replaces the previous
     * one. Parse errors are caught and printed, so whatever was built before the error is
     * returned, or null.
     */
    public ExtractInfo parseLocalConfig(String cfgFile)
    {
        if(cfgFile == null)
            return null;
        File file = new File(cfgFile);
        if(!file.exists())
            return null;
        Log.d(tag,"parseLocalConfig:"+cfgFile);
        FileInputStream fis = null;
        StringBuilder builder = new StringBuilder();
        try {
            fis = new FileInputStream(file);
            // Decoded as one stream, so a character split between two reads stays whole.
            InputStreamReader reader = new InputStreamReader(fis, "UTF-8");
            char[] buffer = new char[1024];
            int len = 0;
            // read returns -1 at end of stream, which ends the loop.
            while ((len = reader.read(buffer)) > 0) {
                builder.append(buffer, 0, len);
            }
            fis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        String config =  builder.toString();
        // An empty file gives an empty builder and ends here with null.
        if (config == null ||  config.length() == 0) {
            return null;
        }
        ByteArrayInputStream in = null;
        try {
            if(config != null&& !(config.trim().equals(""))) {
                in = new ByteArrayInputStream(config.getBytes());
            }
        } catch (Exception e) {
            Log.d(tag, "parseLocalConfig e" +e);
            e.printStackTrace();
            return null;
        }
        ExtractInfo extInfo = null;
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(in, "UTF-8");
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        // The tag name is matched case-insensitively, and each attribute is looked
                        // up with no namespace, so an absent attribute comes back as null.
                        if (parser.getName().equalsIgnoreCase("ginfo")) {
                            String gameId = parser.getAttributeValue(null, "id");
                            String version = parser.getAttributeValue(null, "version");
                            String gameName = parser.getAttributeValue(null, "name");
                            String gameLib = parser.getAttributeValue(null, "abbr");
                            String savePath = parser.getAttributeValue(null, "savepath");
                            String url = parser.getAttributeValue(null, "url");
                            String patch = parser.getAttributeValue(null, "patch");
                            String omd5 = parser.getAttributeValue(null, "omd5");
                            String nmd5 = parser.getAttributeValue(null, "nmd5");
                            String dmd5 = parser.getAttributeValue(null, "dmd5");
                            String size = parser.getAttributeValue(null, "size");

                            String expomd5 = parser.getAttributeValue(null, "expomd5");
                            String expdmd5 = parser.getAttributeValue(null, "expdmd5");
                            String expnmd5 = parser.getAttributeValue(null, "expnmd5");
                            String expsize = parser.getAttributeValue(null, "expsize");
                            String expurl = parser.getAttributeValue(null, "expurl");
                            String expsavepath = parser.getAttributeValue(null, "expsavepath");
                            String exppatch = parser.getAttributeValue(null, "exppatch");

                            // Missing size and expsize default to "0" so Long.parseLong below gets
                            // a number; a non-numeric value throws NumberFormatException, which
                            // the outer catch handles.
                            if(size == null) {
                                size = "0";
                            }
                            if(expsize == null) {
                                expsize = "0";
                            }
                            int flag = 0;
                            String sflag = parser.getAttributeValue(null, "flag");
                            if(sflag != null) {
                                // A non-numeric flag throws here and ends parsing through the
                                // outer catch.
                                flag = Integer.parseInt(sflag);
                            }
                            String ntftitle = parser.getAttributeValue(null, "ntftitle");
                            String ntfmsg = parser.getAttributeValue(null, "ntfmsg");

                            //版本升级级别，默认值1。
                            String upLevel = parser.getAttributeValue(null, "level");
                            if(upLevel == null) {
                                upLevel = "1";
                            }

                            // A missing metaversion defaults to "1".
                            String metaver = parser.getAttributeValue(null, "metaversion");
                            if(metaver == null) {
                                metaver = "1";
                            }
                            //默认为gfup=1
                            String gfup = parser.getAttributeValue(null, "gfup");
                            if(gfup == null) {
                                gfup = "1";
                            }

                            int hasPatch = 0;
                            // An empty patch counts as 0, but exppatch is only checked for null,
                            // so an empty exppatch reaches parseInt and throws.
                            if(patch != null && patch.length() > 0) {
                                hasPatch = Integer.parseInt(patch);
                            }
                            int hasExpPatch = 0;
                            if(exppatch != null) {
                                hasExpPatch = Integer.parseInt(exppatch);
                            }
                            String adl = parser.getAttributeValue(null ,"adl");
                            boolean addtoList = false;
                            // Only the exact string "1" sets the flag; values such as "true" or
                            // "01" leave it false.
                            if(adl != null && adl.equals("1")) {
                                addtoList = true;
                            }

                            String inst = parser.getAttributeValue(null ,"install");
                            boolean isInstall = false;
                            if(inst != null && inst.equals("1")) {
                                isInstall = true;
                            }

                            String preDownload = parser.getAttributeValue(null ,"predl");
                            boolean isPreDownload = false;
                            if(preDownload != null && preDownload.equals("1")) {
                                isPreDownload = true;
                            }
                            // A missing or nonexistent savepath falls back to a path derived from
                            // the config path. For example, "/d/config/g1.xml" becomes
                            // "/d/jar/g1.odex.jar", and it is used only if that file exists. A
                            // path with no '.' makes substring throw, which the outer catch
                            // handles.
                            if(savePath == null || (!new File(savePath).exists())) {
                                String sp = cfgFile.replace("/config/", "/jar/");
                                sp = sp.substring(0,  sp.lastIndexOf('.'));
                                sp += ".odex.jar";
                                if(new File(sp).exists()) {
                                    savePath = sp;
                                }
                            }
                            Log.d(tag, "gameId="+gameId+" version="+version+" level="+upLevel+" gameLib="+gameLib);
                            // The arguments are positional, so their order must match the
                            // ExtractInfo constructor exactly.
                            extInfo = new ExtractInfo(gameId,gameLib,gameName,url,savePath,cfgFile,Long.parseLong(size),version,upLevel,metaver,gfup,hasPatch,omd5,nmd5,dmd5,addtoList,flag,ntftitle,ntfmsg,isInstall,isPreDownload,expomd5,expdmd5,expnmd5,Long.parseLong(expsize),expurl,expsavepath,hasExpPatch);
                        }
                        break;
                }
                // next() advances to the following event, and the loop stops at END_DOCUMENT.
                event = parser.next();
            }
            in.close();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }catch (Exception e) {
            e.printStackTrace();
        }

        return extInfo;
    }

    /**
     * Returns true only when getCurrentSavePath finds a parsable "current" config whose save file
     * exists and which is not an install-type config.
     */
    public boolean isConfigReady() {
        boolean ret = false;
        String savePath = getCurrentSavePath();
        if (savePath != null) {
            ret = true;
        }
        return ret;
    }

    /**
     * Parses the pending "next" config. If it is ready, this may trigger enabling or a
     * forced-update prompt, and once "installed" equals the new path it deletes the old files and
     * makes the new path "current".
     */
    public void handlePendingUpdate() {
        BaseUtil.PrefsHelper ph = new BaseUtil.PrefsHelper(context,"excl_lb_extractInfo");
        String newCfg = (String)ph.getValue("next",null);
        // A null "next" gives null info, so only the notification handling below runs.
        ExtractInfo info = parseLocalConfig(newCfg);

        boolean dlfnotifyed = (Boolean)ph.getValue("dlfnotifyed", false);
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // When "dlfnotifyed" is set, all notifications are cancelled and the flag is cleared,
        // whether or not the update goes ahead.
        if(dlfnotifyed) {
            mNotificationManager.cancelAll();
            ph.putValue("dlfnotifyed",false);
        }

        // The update proceeds only for a parsed config that is not a pre-download and whose save
        // file exists.
        if(info != null && !info.preDownload && info.savePath != null && (new File(info.savePath).exists())) {
            // Cancels notifications here only when the block above has not already done it.
            if(!dlfnotifyed) {
                mNotificationManager.cancelAll();
            }

            ExtractInfo old = null;

            String oldCfg = (String)ph.getValue("current", null);
            // If a non-install config names the same path as "current" and the stored "nmd5"
            // equals that config's nmd5, the update counts as applied. The pending keys are
            // cleared, and the method returns without touching files.
            if(oldCfg != null && !info.isInstall) {
                old = parseLocalConfig(oldCfg);
                if (newCfg.equals(oldCfg)) {
                    String nmd5 = (String)ph.getValue("nmd5", null);
                    if (nmd5 != null && nmd5.equals(old.nmd5)) {
                        ph.remove("preinstall");
                        ph.remove("installed");
                        ph.remove("next");
                        return;
                    }
                }
            }
            String preinstall = (String)ph.getValue("preinstall", null);
            String installed = (String)ph.getValue("installed", null);

            boolean enpkg = false;
            if(!info.isInstall) {

                // A path recorded as "preinstall" is passed to handleEnablePackage, which may
                // write it into "installed".
                if(newCfg.equals(preinstall)) {
                    handleEnablePackage(newCfg);
                } else if (!newCfg.equals(installed) && info.forceUpdate.equals("1") && BaseUtil.isForeground(context)) {
                    String top = BaseUtil.getTopActivity(context);
                    Log.d(tag,"top:"+top);
                    if(top != null && !top.contains("NextChapter")) {
                        Intent i = new Intent("com.galtenor.open.action.startPromptActivity");
                        i.putExtra("dialogtype", 8);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        i.setPackage(context.getPackageName());
                        context.startActivity(i);
                        BaseUtil.killGameProcesses(context);
                    }
                }

                // Reread because handleEnablePackage may have just stored the new path as
                // "installed".
                installed = (String)ph.getValue("installed", null);
                if(newCfg.equals(installed)) {
                    enpkg = true;
                }
            }

            // The old save file, old config and md5Info.cfg are deleted before "current" is
            // switched, so only the new config's files remain referenced. A config updated in
            // place keeps its files.
            if(enpkg) {
                ph.remove("preinstall");
                ph.remove("installed");
                if (!info.isInstall) {
                    if (oldCfg != null && !oldCfg.equals(newCfg)) {
                        if (old != null && old.savePath != null) {
                            new File(old.savePath).delete();
                        }
                        new File(oldCfg).delete();

                        // The md5 file sits beside the old config. For example, "/d/config/g1.xml"
                        // gives "/d/config/md5Info.cfg".
                        String md5path = oldCfg.substring(0, oldCfg.lastIndexOf("/") + 1) + "md5Info.cfg";
                        File md5file = new File(md5path);
                        md5file.delete();
                    }
                    ph.remove("next");
                    ph.putValue("current", newCfg);
                    // After the switch, the cached "queryUpdateResult" in the separate
                    // "excl_lb_gameInfo" preferences is removed.
                    BaseUtil.PrefsHelper ph_res = new BaseUtil.PrefsHelper(context,"excl_lb_gameInfo");
                    ph_res.remove("queryUpdateResult");
                }
            }
        }
    }

    /**
     * Asks the plugin manager for an int option for this package. Only the value 1 moves the path
     * from "preinstall" to "installed" and enables the overlay. Any other value leaves the
     * preferences unchanged, so a later handlePendingUpdate tries again.
     */
    public void handleEnablePackage(String newCfg) {
        PluginManagerClient pmClient = PluginManagerClient.getInstance(context);
        int enpkg = pmClient.getIntOption(0,context.getPackageName(), 0);
        Log.d(tag,"enpkg="+enpkg);
        if(enpkg == 1) {
            BaseUtil.PrefsHelper ph = new BaseUtil.PrefsHelper(context, "excl_lb_extractInfo");
            ph.remove("preinstall");
            ph.putValue("installed", newCfg);
            OverlayManager ovManager = OverlayManager.getInstance(context);
            ovManager.enableOverlay();
        }
    }

    /**
     * Same outcome as handleEnablePackage, but it is driven by a value queried for the given APK
     * path instead of for the package.
     */
    public void handleInstallResult(String newCfg, String apkPath) {
        PluginManagerClient pmClient = PluginManagerClient.getInstance(context);
        int inst = pmClient.getPackageIntValue(0, apkPath, 65538);
        Log.d(tag,"inst="+inst);
        if(inst == 1) {
            BaseUtil.PrefsHelper ph = new BaseUtil.PrefsHelper(context, "excl_lb_extractInfo");
            ph.remove("preinstall");
            ph.putValue("installed", newCfg);
            OverlayManager ovManager = OverlayManager.getInstance(context);
            ovManager.enableOverlay();
        }
    }

    /**
     * Unlike getCurrentSavePath, this also returns install-type configs, as long as their save
     * file exists.
     */
    public ExtractInfo getCurrentInfo() {
        BaseUtil.PrefsHelper ph = new BaseUtil.PrefsHelper(context, "excl_lb_extractInfo");
        String cfgPath = (String)ph.getValue("current", null);
        ExtractInfo info = parseLocalConfig(cfgPath);
        if (info != null && info.savePath != null && (new File(info.savePath).exists())) {
            return info;
        }
        return null;
    }

    public String getCurrentSavePath() {
        BaseUtil.PrefsHelper ph = new BaseUtil.PrefsHelper(context, "excl_lb_extractInfo");
        String cfgPath = (String)ph.getValue("current", null);
        ExtractInfo info = parseLocalConfig(cfgPath);
        if (info != null && info.savePath != null && (new File(info.savePath).exists()) && !info.isInstall) {
            return info.savePath;
        }
        return null;
    }
}
