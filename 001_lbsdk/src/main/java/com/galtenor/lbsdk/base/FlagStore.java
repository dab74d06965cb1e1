package com.galtenor.lbsdk.base;

import android.content.Context;

import java.lang.reflect.Field;

/**
 * The game's switches: the public static fields of its com.galtenor.open.GlobalSettings, read
 * through the application's class loader. def when the class or the field is absent.
 */
public class FlagStore {

    public static boolean getBoolean(Context context, String name, boolean def) {
        Field field = getField(context, name);
        try {
            return field == null ? def : field.getBoolean(null);
        } catch (Exception e) {
            return def;
        }
    }

    public static int getInt(Context context, String name, int def) {
        Field field = getField(context, name);
        try {
            return field == null ? def : field.getInt(null);
        } catch (Exception e) {
            return def;
        }
    }

    private static Field getField(Context context, String name) {
        try {
            return Class.forName("com.galtenor.open.GlobalSettings", false,
                    context.getApplicationContext().getClassLoader()).getField(name);
        } catch (Exception e) {
            return null;
        }
    }
}
