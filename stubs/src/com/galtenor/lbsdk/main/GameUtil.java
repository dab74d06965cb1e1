package com.galtenor.lbsdk.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for GameUtil of the SDK's runtime jar lbsdk.jar, which is not in this repo. It answers
 * a full-resource download request as the runtime does: a downloadResInfo broadcast, limited to
 * the package, whose result is the type it was asked for.
 */
public class GameUtil {

    public static void switchToDownloadFullRes(Context context, int type, Bundle extra) {
        Intent intent = new Intent("com.galtenor.open.action.downloadResInfo");
        intent.setPackage(context.getPackageName());
        intent.putExtra("result", type);
        context.sendBroadcast(intent);
    }
}
