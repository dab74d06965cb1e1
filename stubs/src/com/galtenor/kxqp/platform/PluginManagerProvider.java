package com.galtenor.kxqp.platform;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the plugin platform's PluginManagerProvider of lbvmrt.jar (the virtual-app engine),
 * which is not in this repo. It answers the "vm_call" commands that PluginManagerClient sends, at
 * the authority "<package>:com.galtenor.kxqp.platform.PluginManagerProvider" where the tests
 * register it. The platform's virtual app is the host package itself; options are kept
 * in memory.
 */
public class PluginManagerProvider extends ContentProvider {
    /** The protocol version that command 0 answers. */
    public static int version = 3;
    public static final Map<String, Object> options = new HashMap<>();

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"vm_call".equals(method)) {
            return null;
        }
        List<?> args = (List<?>) extras.getSerializable("extra.vmcall.args");
        ArrayList<Object> result = new ArrayList<>();
        result.add(run(extras.getInt("extra.vmcall.cmd"), args));
        Bundle reply = new Bundle();
        reply.putSerializable("extra.vmcall.result", result);
        return reply;
    }

    private Object run(int cmd, List<?> args) {
        // Commands 23, 24 and 28 carry the user id first; 4, 5 and 10 are their older forms.
        int from = cmd == 23 || cmd == 24 || cmd == 28 ? 1 : 0;
        switch (cmd) {
            case 0:
                return version;
            case 4:
            case 23:
                return packageInfo((String) args.get(from), (Integer) args.get(from + 1));
            case 5:
            case 24:
                return new File((String) args.get(from)).isFile() ? 1 : 0;
            case 10:
            case 28:
                Intent intent = new Intent((Intent) args.get(from)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
                return 1;
            case 53:
                options.put(args.get(1) + "/" + args.get(2), args.get(3));
                return true;
            case 56:
                Object value = options.get(args.get(1));
                return value instanceof Integer ? value : args.get(2);
            case 57:
                options.put(args.get(1) + "/res", args.get(2));
                return true;
            default:
                return null;
        }
    }

    private PackageInfo packageInfo(String packageName, int flags) {
        try {
            return getContext().getPackageManager().getPackageInfo(packageName, flags);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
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
}
