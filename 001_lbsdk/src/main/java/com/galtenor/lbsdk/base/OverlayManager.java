/*
 * Carries overlay settings from the "excl_lb_overlayInfo" preferences to the PluginManagerClient
 * for this app's own package. enableOverlay applies two boolean options and a resource path.
 * clearOverlay resets the options, deletes the path, and wipes the preferences. enableOverlay
 * falls back to clearOverlay when the stored path is gone from disk. One lazily created instance
 * keeps the first Context it receives and passes it to the VersionManager singleton.
 */
package com.galtenor.lbsdk.base;

import android.content.Context;
import android.content.SharedPreferences;

import com.galtenor.lbsdk.PluginManagerClient;
import com.galtenor.lbsdk.util.Logger;

import java.io.File;

public class OverlayManager {
    private static OverlayManager instance = null;
    private VersionManager versionManager;
    private Context context;
    private OverlayManager(Context context) {
        this.context = context;
        versionManager = VersionManager.getInstance();
        versionManager.setContext(this.context);
    }
    /**
     * Only the Context from the first call is kept; Contexts passed on later calls are ignored.
     */
    public static synchronized OverlayManager getInstance(Context context) {
        if(instance == null) {
            instance = new OverlayManager(context);
        }
        return instance;
    }
    /**
     * An option is set back to true only when its stored flag is true. The client's string option
     * is then given null and the stored path is deleted. The preferences are cleared with commit,
     * which removes "id", so a later enableOverlay reads the default "-1" and returns early.
     */
    public void clearOverlay() {
        String packageName = this.context.getPackageName();
        SharedPreferences overlayPrefs = this.context.getSharedPreferences("excl_lb_overlayInfo", Context.MODE_PRIVATE);
        if(overlayPrefs.getBoolean("overlay_md", false)) {
            PluginManagerClient.getInstance(this.context).setBooleanOption(0, packageName, 2097152L, true);
        }
        if(overlayPrefs.getBoolean("overlay_sign", false)) {
            PluginManagerClient.getInstance(this.context).setBooleanOption(0, packageName, 16777216L, true);
        }
        String overlayPath = overlayPrefs.getString("overlay_res", null);
        if(overlayPath != null) {
            PluginManagerClient.getInstance(this.context).checkStringOption(0, packageName, null);
            File overlayDir = new File(overlayPath);
            overlayDir.delete();
        }
        overlayPrefs.edit().clear().commit();
    }
    /**
     * Runs only when an install is recorded, either as an "installed" entry in the extract
     * preferences or as VersionManager's current info, and only when an overlay id is stored. Each
     * option is sent the negation of its stored flag; for example, overlay_md true sends false.
     */
    public void enableOverlay() {
        boolean installed = this.context.getSharedPreferences("excl_lb_extractInfo", Context.MODE_PRIVATE).getString("installed", null) != null;
        installed = installed || this.versionManager.getCurrentInfo() != null;
        if(!installed) {
            return;
        }
        SharedPreferences overlayPrefs = this.context.getSharedPreferences("excl_lb_overlayInfo", Context.MODE_PRIVATE);
        String id = overlayPrefs.getString("id", "-1");
        if(id.equals("-1")) {
            return;
        }
        Logger.log("OverlayManager", "enable overlay "+id);
        String packageName = this.context.getPackageName();
        boolean md = overlayPrefs.getBoolean("overlay_md", false);
        PluginManagerClient.getInstance(context).setBooleanOption(0, packageName, 2097152L, !md);
        boolean sign = overlayPrefs.getBoolean("overlay_sign", false);
        PluginManagerClient.getInstance(context).setBooleanOption(0, packageName, 16777216L, !sign);
        String overlayPath = overlayPrefs.getString("overlay_res", null);
        if(overlayPath != null) {
            File overlayDir = new File(overlayPath);
            // A stored path that no longer exists is treated as stale, so clearOverlay resets the
            // options and wipes the preferences.
            if(overlayDir.exists()) {
                PluginManagerClient.getInstance(context).checkStringOption(0, packageName, overlayPath);
            } else {
                clearOverlay();
            }
        }
    }
}
