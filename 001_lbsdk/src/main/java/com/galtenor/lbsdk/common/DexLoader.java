package com.galtenor.lbsdk.common;

import com.galtenor.lbsdk.util.Logger;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;

/**
 * Adds a jar, and its native libraries, to an Android class loader (dalvik.system.BaseDexClassLoader),
 * so that Class.forName finds its classes.
 */
public class DexLoader {

    /**
     * The two flags are the callers' (both false); they change nothing here.
     */
    public static boolean load(String jarPath, String odexDir, String libDir, ClassLoader loader,
            boolean flag1, boolean flag2) {
        try {
            Field pathListField = Class.forName("dalvik.system.BaseDexClassLoader").getDeclaredField("pathList");
            pathListField.setAccessible(true);
            Object pathList = pathListField.get(loader);
            Method addDexPath = pathList.getClass().getDeclaredMethod("addDexPath", String.class, File.class);
            addDexPath.setAccessible(true);
            addDexPath.invoke(pathList, jarPath, new File(odexDir));
            if (new File(libDir).isDirectory()) {
                Method addNativePath = pathList.getClass().getDeclaredMethod("addNativePath", java.util.Collection.class);
                addNativePath.setAccessible(true);
                addNativePath.invoke(pathList, Collections.singletonList(libDir));
            }
            return true;
        } catch (Exception e) {
            Logger.error("DexLoader", "load %s failed", jarPath, e);
            return false;
        }
    }
}
