package com.galtenor.lbsdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.galtenor.lbsdk.LBInitProvider;
import com.galtenor.lbsdk.LBSdkHelper;
import com.galtenor.lbsdk.reflect.android.app.HookBridge;
import com.galtenor.lbsdk.reflect.android.os.HandlerRef;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

/**
 * The start: Robolectric plays Android. The app of 001_lbsdk's manifest starts with the game's
 * bundled lbsdk.jar and lbvmrt.jar in its assets (stubs/assets), LBInitProvider is created as
 * Android creates it at process start, the game's Application.onCreate calls LBSdkHelper.onCreate
 * once, and what the SDK did is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(LBInitProvider.class, "com.galtenor.lbsdk.LBInitProvider");
        // The game's Application.onCreate makes this call; its own onCreate runs when it is true.
        boolean runGameOnCreate = LBSdkHelper.getInstance(app).onCreate(app);

        File sdkDir = new File(app.getApplicationInfo().dataDir, ".lebiansdk");
        String[] files = sdkDir.list();
        Arrays.sort(files);
        System.out.println("files in " + sdkDir + ": " + Arrays.toString(files));
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            System.out.println("service started: " + i.getComponent().getClassName()
                    + (i.getExtras() == null ? "" : " " + i.getExtras()));
        }
        Object callback = HandlerRef.callback.get(HookBridge.handler.get(HookBridge.currentActivityThread()));
        System.out.println("handler callback on mH: " + (callback == null ? "none" : callback.getClass().getName()));
        Object crashHandler = Thread.getDefaultUncaughtExceptionHandler();
        System.out.println("crash handler: " + (crashHandler == null ? "none" : crashHandler.getClass().getName()));
        System.out.println("game's own onCreate runs: " + runGameOnCreate);
    }
}
