/*
 * Sends numbered commands to a plugin manager in this package through LBCallImpl, built from an
 * authority that joins the package name and a fixed provider name. Each command puts its arguments
 * in an ArrayList inside a Bundle, calls "vm_call" and returns the first element of the result
 * list. The first versioned request fetches the remote version with command 0 and caches it; later
 * requests use newer command numbers that take a userId when the version is high enough. It also
 * forwards Application lifecycle calls to an ApplicationProxy singleton loaded by reflection.
 */
package com.galtenor.lbsdk;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.util.AndroidRuntimeException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * 功能描述：client of PluginManagerService
 */
public class PluginManagerClient {

    private static final String TAG = PluginManagerClient.class.getSimpleName();
    private final Context context;
    private LBCallImpl callImpl;

    private static PluginManagerClient instance = null;

    private static Object applicationProxy = null;

    /**
     * -100 means not yet queried. A failed or non-Integer answer caches -1111, which is below
     * every version threshold, so the older commands are used and the query is never repeated.
     */
    private int pluginVersion = -100;

    /**
     * The first caller's context is kept for the process; context arguments on later calls are
     * ignored.
     */
    public static PluginManagerClient getInstance(Context context) {
        synchronized (PluginManagerClient.class) {
            if (instance == null) {
                instance = new PluginManagerClient(context);
            }
        }
        return instance;
    }

    private PluginManagerClient(Context context) {
        this.context = context;
        // The authority is the package name, a colon and a fixed provider name, for example
        // "pkg:com.galtenor.kxqp.platform.PluginManagerProvider".
        String authority = context.getPackageName() + ":" + "com.galtenor.kxqp.platform.PluginManagerProvider";
        callImpl = new LBCallImpl(this.context, authority, "com.galtenor.kxqp.platform.PluginManagerService");
    }

    /**
     * If the proxy can't be loaded nothing happens; an exception thrown inside the proxy's
     * onCreate is rethrown unchecked with its original cause.
     */
    public void notifyOnCreate(Application app) {
        Object appProxy = getApplicationProxy();
        if (appProxy != null) {
            try {
                invokeMethod(appProxy, "onCreate", null, null);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e.getTargetException());
            }
        }
    }

    public void notifyAttachBaseContext(Application app, Context base) {
        Object appProxy = getApplicationProxy();
        if (appProxy != null) {
            try {
                invokeMethod(appProxy, "attachBaseContext", new Class[]{Context.class}, new Object[]{base});
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e.getTargetException());
            }
        }
    }

    /**
     * A failed lookup leaves the static null, so the next call tries the lookup again.
     */
    private Object getApplicationProxy() {
        if (applicationProxy == null) {
            try {
                Class<?> clazz = Class.forName("com.galtenor.kxqp.platform.ApplicationProxy");
                Method method = clazz.getDeclaredMethod("getInstance");
                applicationProxy = method.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return applicationProxy;
    }

    /**
     * 反射方法
     */
    private static Object invokeMethod(Object obj, String action, Class[] paramsClass, Object[] params) throws InvocationTargetException {
        if (obj == null) {
            return null;
        }
        Class clz = obj.getClass();
        Object object = null;
        try {
            Method method = clz.getDeclaredMethod(action, paramsClass);
            method.setAccessible(true);
            object = method.invoke(obj, params);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Throws on any transport failure or a null reply; an empty or absent result list returns
     * null.
     */
    private Object callPluginManager(int cmd, Object[] args) {
        if (context == null) {
            throw new RuntimeException("mContext == null !!!");
        }
        ArrayList array = new ArrayList();
        if (args != null && args.length > 0) {
            int index = 0;
            for (Object a : args) {
                array.add(index++, a);
            }
        }
        Bundle bundle = new Bundle();
        bundle.putInt("extra.vmcall.cmd", cmd);
        bundle.putSerializable("extra.vmcall.args", array);
        // Serialised because callImpl may be replaced during the retry below and is released after
        // every call.
        synchronized (this) {
            try {
                Bundle result;
                try {
                    result = callImpl.call("vm_call", null, bundle);
                } catch (DeadObjectException e1) {
                    try {
                        callImpl.release();
                        String authority = context.getPackageName() + ":" + "com.galtenor.kxqp.platform.PluginManagerProvider";
                        callImpl = new LBCallImpl(context, authority, "com.galtenor.kxqp.platform.PluginManagerService");
                        result = callImpl.call("vm_call", null, bundle);
                    } catch (Exception e2) {
                        throw new AndroidRuntimeException(e2);
                    }
                } catch (Exception e) {
                    throw new AndroidRuntimeException(e);
                }

                if (result != null) {
                    Object n = result.getSerializable("extra.vmcall.result");
                    if (n != null && ((ArrayList) n).size() > 0) {
                        return ((ArrayList) n).get(0);
                    }
                    return null;
                } else {
                    throw new AndroidRuntimeException(
                            "pluginmanager call failed!"
                    );
                }
            } finally {
                // Runs after success and failure alike, so each command opens its own connection.
                callImpl.release();
            }
        }
    }

    /**
     * Any exception becomes null, so callers can't tell a failed call from an empty answer.
     */
    private Object callPluginManagerSafely(int cmd, Object[] args) {
        try {
            return callPluginManager(cmd, args);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private int getPluginVersion() {
        if (pluginVersion == -100) {
            Object ret = callPluginManagerSafely(0, new Object[] {});
            if (ret instanceof Integer) {
                pluginVersion = (Integer) ret;
            }
            else {
                pluginVersion = -1111;
            }
        }
        return pluginVersion;
    }

    public PackageInfo getPackageInfo(int userId, String packageName, int flags) {
        int ver = getPluginVersion();
        Object ret = null;
        // Version 2 and above use command 23 with a userId; older or unknown versions use command
        // 4 without it. Transport errors propagate here.
        if (ver >= 2) {
            ret = callPluginManager(23, new Object[]{userId, packageName, flags});
            if (ret instanceof PackageInfo) {
                return (PackageInfo) ret;
            }
        }
        else {
            ret = callPluginManager(4, new Object[]{packageName, flags});
            if (ret instanceof PackageInfo) {
                return (PackageInfo) ret;
            }
        }
        return null;
    }

    public int getPackageIntValue(int userId, String packageName, int flags) {
        int ret = -1111;
        int ver = getPluginVersion();
        Object obj = null;
        if (ver >= 2) {
            obj = callPluginManager(24, new Object[]{userId, packageName, flags});
            if (obj instanceof Integer) {
                return (Integer) obj;
            }
        }
        else {
            obj = callPluginManager(5, new Object[]{packageName, flags});
            if (obj instanceof Integer) {
                return (Integer) obj;
            }
        }
        return ret;
    }

    /**
     * Unlike the lookups above, this one uses the non-throwing call and returns -1111 on any
     * failure.
     */
    public int dispatchIntent(int userId, Intent intent) {
        int ver = getPluginVersion();
        if (ver >= 2) {
            Object obj = callPluginManagerSafely(28, new Object[]{userId, intent});
            if (obj instanceof Integer) {
                return (Integer) obj;
            }
        }
        else {
            Object obj = callPluginManagerSafely(10, new Object[]{intent});
            if (obj instanceof Integer) {
                return (Integer) obj;
            }
        }
        return -1111;
    }

    public boolean setBooleanOption(int userId, String key, long option, boolean value) {
        int ver = getPluginVersion();
        // Below version 3, including the -1111 failure value, false is returned without any remote
        // call.
        if (ver >= 3) {
            Object obj = callPluginManager(53, new Object[]{userId, key, option, value});
            if (obj instanceof Boolean) {
                return (Boolean) obj;
            }
        }
        return false;
    }

    /**
     * No version check; any transport failure throws.
     */
    public int getIntOption(int userId, String key, int defaultVal) {
        Object obj = callPluginManager(56, new Object[]{userId, key, defaultVal});
        if (obj instanceof Integer) {
            return (Integer) obj;
        }
        return -1111;
    }

    public boolean checkStringOption(int userId, String key, String value) {
        Object obj = callPluginManager(57, new Object[]{userId, key, value});
        if (obj instanceof Boolean) {
            return (Boolean) obj;
        }
        return false;
    }
}
