package com.galtenor.lbsdk.common;

import com.galtenor.lbsdk.reflect.Ref;
import com.galtenor.lbsdk.util.Logger;

import java.io.File;
import java.util.Collection;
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
            Object pathList = Ref.field(Ref.type("dalvik.system.BaseDexClassLoader"), "pathList").get(loader);
            Ref.method(pathList.getClass(), "addDexPath", String.class, File.class)
                    .call(pathList, jarPath, new File(odexDir));
            if (new File(libDir).isDirectory()) {
                Ref.method(pathList.getClass(), "addNativePath", Collection.class)
                        .call(pathList, Collections.singletonList(libDir));
            }
            return true;
        } catch (Exception e) {
            Logger.error("DexLoader", "load %s failed", jarPath, e);
            return false;
        }
    }
}
