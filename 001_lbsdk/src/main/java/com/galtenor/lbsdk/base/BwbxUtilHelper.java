/*
 * Asks the game's own download service, addressed by action and limited to this package, to resume
 * its download check. dlsType is 2 and downloadingCheck is true.
 */
package com.galtenor.lbsdk.base;

import android.content.Context;
import android.content.Intent;

import com.galtenor.lbsdk.util.Logger;

public class BwbxUtilHelper {

    /**
     * Resumes the play-while-downloading check, as SdkManager.init asks it.
     */
    public static void init(Context context) {
        // startService can throw, for example when a background start is refused; the catch only
        // logs, so the caller carries on.
        try {
            Intent intent = new Intent("com.galtenor.open.action.bwbxdla");
            intent.setPackage(context.getPackageName());
            intent.putExtra("dlsType", 2);
            intent.putExtra("downloadingCheck", true);
            context.startService(intent);
        } catch (Exception e) {
            Logger.log("BwbxUtilHelper", "startService e=" + e);
        }
    }
}
