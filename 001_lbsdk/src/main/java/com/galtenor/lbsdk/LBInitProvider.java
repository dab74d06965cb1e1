package com.galtenor.lbsdk;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.galtenor.lbsdk.base.BaseUtil;
import com.galtenor.lbsdk.base.FlagStore;
import com.galtenor.lbsdk.debug.LBSdkCrashHandlerManager;

/**
 * The class to initialize the sdk when the provider is created, a fake content
 * provider must be declared in manifest to take effect.
 *
 */
public class LBInitProvider extends ContentProvider {
    /**
     * Providers are created after Application.attachBaseContext and before Application.onCreate,
     * so sdk setup runs early here. USE_LEBIAN defaults to true.
     */
    @Override
    public boolean onCreate() {
        Context context = getContext().getApplicationContext();
        //Check if could init sdk here
        if(context instanceof Application) {
            if(FlagStore.getBoolean(context, "USE_LEBIAN", true)) {
                LBSdkHelper.getInstance(context).attachBaseContext(
                        (Application)context, ((Application)context).getBaseContext());
            } else if(context.getApplicationInfo().processName
                    .equals(LBSdkCrashHandlerManager.getProcessName(getContext(), android.os.Process.myPid()))) {
                LBSdkHelper.removeProxyProviders(context, true);
                BaseUtil.getInstance(context).handleComponents(0);
            }
        }

        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * Separate class names allow separate manifest entries. removeProxyProviders() skips them,
     * because a name such as com.galtenor.lbsdk.LBInitProvider$P03 starts with this class's
     * name.
     */
    public static class P00 extends LBInitProvider { }
    public static class P01 extends LBInitProvider { }
    public static class P02 extends LBInitProvider { }
    public static class P03 extends LBInitProvider { }
    public static class P04 extends LBInitProvider { }
    public static class P05 extends LBInitProvider { }
    public static class P06 extends LBInitProvider { }
    public static class P07 extends LBInitProvider { }
    public static class P08 extends LBInitProvider { }
    public static class P09 extends LBInitProvider { }

    public static class PCore extends LBInitProvider { }
}
