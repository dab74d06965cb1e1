/*
 * Tests the Handler.Callback hooks that rewrite messages for ActivityThread's main handler.
 * Service-creation messages get their ServiceInfo name swapped to a stub class, and launch
 * messages for one activity are started through the platform and consumed. The helpers build these
 * messages through the ActivityThreadRef mirrors and read the rewritten name back. A stub service
 * is then created with the same token as the handled message, and its className field must give
 * back the original name. The last test checks which exceptions LBInstrumentDelegate claims.
 */
package com.galtenor.lbsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.Message;

import com.galtenor.kxqp.platform.PluginManagerProvider;
import com.galtenor.lbsdk.reflect.android.app.ActivityThreadRef;
import com.galtenor.lbsdk.reflect.android.app.HookBridge;
import com.galtenor.lbsdk.reflect.android.app.ServiceRef;
import com.galtenor.lbsdk.reflect.android.os.HandlerRef;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.File;

public class HookTest extends SdkTestCase {

    /** A CREATE_SERVICE message as mH receives it. */
    private static Message createService(String name, Object token) throws Exception {
        // CreateServiceData has no public constructor, so its declared no-argument one is opened
        // by reflection; the ServiceInfo and the token are then stored through the mirror fields.
        java.lang.reflect.Constructor<?> constructor = ActivityThreadRef.CreateServiceData.TYPE.getDeclaredConstructor();
        constructor.setAccessible(true);
        Object data = constructor.newInstance();
        ServiceInfo info = new ServiceInfo();
        info.name = name;
        ActivityThreadRef.CreateServiceData.info.set(data, info);
        ActivityThreadRef.CreateServiceData.token.set(data, token);
        // The target handler is null because the tests pass the message straight to a callback's
        // handleMessage rather than sending it.
        return Message.obtain(null, 114, data);
    }

    private static String serviceName(Message msg) {
        // Reads the name from the same CreateServiceData object that the callbacks rewrite in
        // place, so an untouched message still shows its original name.
        return ActivityThreadRef.CreateServiceData.info.get(msg.obj).name;
    }

    /** A LAUNCH_ACTIVITY message whose record targets the given activity. */
    private Message launch(String activity) throws Exception {
        // ActivityClientRecord is not public, so it is built by reflection and only its intent is
        // filled; the component class name is the only thing the launch tests vary.
        Object record = Class.forName("android.app.ActivityThread$ActivityClientRecord").getDeclaredConstructor().newInstance();
        java.lang.reflect.Field intent = record.getClass().getDeclaredField("intent");
        intent.setAccessible(true);
        intent.set(record, new Intent().setComponent(new ComponentName(app, activity)));
        return Message.obtain(null, 100, record);
    }

    /** The stub created for the token; its onCreate runs as the framework would call it. */
    private static Service createStub(Class<? extends Service> stub, Object token) {
        // create() already runs onCreate once without a token; the token is then written and
        // onCreate is called again, so the stub runs with the token of the redirected message.
        ServiceController<? extends Service> controller = Robolectric.buildService(stub).create();
        ServiceRef.token.set(controller.get(), token);
        controller.get().onCreate();
        // The stub must stop itself after onCreate; a stub that stayed running fails here.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        return controller.get();
    }

    @Test
    public void installedCallbackRedirectsCreatedServiceToStubAndBack() throws Exception {
        new File(app.getApplicationInfo().dataDir, "gameplugins").mkdirs();
        // Setting up LBInitProvider installs the hook; the current ActivityThread's handler is
        // then read and its callback field must hold an ExcelianceServiceCallback.
        Robolectric.setupContentProvider(LBInitProvider.class, "com.galtenor.lbsdk.LBInitProvider");
        Handler mH = (Handler) HookBridge.handler.get(HookBridge.currentActivityThread());
        Handler.Callback callback = HandlerRef.callback.get(mH);
        assertTrue(callback instanceof ExcelianceServiceCallback);

        Binder token = new Binder();
        Message msg = createService("com.galtenor.lbsdk.base.BaseService", token);
        // Returning false leaves the message to mH, which now creates the stub class instead of
        // BaseService.
        assertFalse(callback.handleMessage(msg));
        assertEquals(LBHCallback.StubService.class.getName(), serviceName(msg));
        // Under this callback a service outside the SDK package keeps its name.
        Message other = createService("com.game.MusicService", new Binder());
        callback.handleMessage(other);
        assertEquals("com.game.MusicService", serviceName(other));

        // The same token as the redirected BaseService message, so the stub's className resolves
        // back to BaseService.
        Service stub = createStub(LBHCallback.StubService.class, token);
        assertEquals("com.galtenor.lbsdk.base.BaseService", ServiceRef.className.get(stub));
    }

    @Test
    public void launchCallbacksDispatchGActivityToThePlatformAndConsumeIt() throws Exception {
        registerPlatform(PluginManagerProvider.class);
        // Both callbacks must behave alike: the GActivity launch returns true and is started by
        // the platform as a real activity, while any other launch returns false and starts
        // nothing.
        for (Handler.Callback callback : new Handler.Callback[] {
                new LaunchActivityCallback(app), new LBMainHCallback(app)}) {
            assertTrue(callback.handleMessage(launch("com.igexin.sdk.GActivity")));
            assertEquals("com.igexin.sdk.GActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            assertFalse(callback.handleMessage(launch("com.game.MainActivity")));
            // Null also means the queue is empty before the next callback in the array is tried.
            assertNull(shadowOf(app).getNextStartedActivity());
        }
    }

    @Test
    public void launchCallbacksRedirectServicesOutsideTheSdk() throws Exception {
        Binder token = new Binder();
        Message game = createService("com.game.MusicService", token);
        Message sdk = createService("com.galtenor.lbsdk.base.BaseService", new Binder());
        // LBMainHCallback works the other way round from ExcelianceServiceCallback: the game's
        // service goes to its own StubService, and the SDK's BaseService keeps its name.
        assertFalse(new LBMainHCallback(app).handleMessage(game));
        new LBMainHCallback(app).handleMessage(sdk);
        assertEquals(LBMainHCallback.StubService.class.getName(), serviceName(game));
        assertEquals("com.galtenor.lbsdk.base.BaseService", serviceName(sdk));
        // The stub created with the game message's token reports MusicService as its class name.
        assertEquals("com.game.MusicService", ServiceRef.className.get(createStub(LBMainHCallback.StubService.class, token)));

        Message game2 = createService("com.game.MusicService", new Binder());
        // LaunchActivityCallback also redirects a game service, but to LBHCallback's stub instead
        // of LBMainHCallback's.
        new LaunchActivityCallback(app).handleMessage(game2);
        assertEquals(LBHCallback.StubService.class.getName(), serviceName(game2));
    }

    @Test
    public void serviceRedirectCallbackRenamesSdkServicesOnlyWhenEnabled() throws Exception {
        Message enabled = createService("com.galtenor.lbsdk.base.BaseService", new Binder());
        Message disabled = createService("com.galtenor.lbsdk.base.BaseService", new Binder());
        // The boolean decides whether BaseService is renamed: true sends it to LBHCallback's stub,
        // and false leaves the name alone.
        new ServiceRedirectCallback(app, true).handleMessage(enabled);
        new ServiceRedirectCallback(app, false).handleMessage(disabled);
        assertEquals(LBHCallback.StubService.class.getName(), serviceName(enabled));
        assertEquals("com.galtenor.lbsdk.base.BaseService", serviceName(disabled));
        // For this message code the disabled ServiceRedirectCallback returns true and consumes it,
        // while ExcelianceServiceCallback returns false and lets mH handle it.
        assertTrue(new ServiceRedirectCallback(app, false).handleMessage(Message.obtain(null, 126)));
        assertFalse(new ExcelianceServiceCallback(app).handleMessage(Message.obtain(null, 126)));
    }

    @Test
    public void instrumentationHandlesOnlyMissingPlatformClasses() {
        LBInstrumentDelegate delegate = new LBInstrumentDelegate();
        // Only a ClassNotFoundException naming a class under com.galtenor.kxqp.platform is
        // claimed; a game class or another exception type with the same message returns false.
        assertTrue(delegate.onException(null, new ClassNotFoundException("com.galtenor.kxqp.platform.Foo")));
        assertFalse(delegate.onException(null, new ClassNotFoundException("com.game.Foo")));
        assertFalse(delegate.onException(null, new IllegalStateException("com.galtenor.kxqp.platform.Foo")));
    }
}
