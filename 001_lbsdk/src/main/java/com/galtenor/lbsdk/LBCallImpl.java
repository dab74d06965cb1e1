/*
 * Sends a method, an argument and a Bundle to a named content provider or service in the app's own
 * package, and returns the result Bundle. resolveConnectionType() picks the transport once and
 * caches it. A provider client wins when one can be acquired; on API 14+ it is tried first, and
 * below that only as a fallback. Otherwise the service is used if the package manager resolves it,
 * and else the type is INVALID. Service calls bind through the activity manager by reflection,
 * wait until onServiceConnected() stores the binder, then transact a parcel. The provider client,
 * binder and dispatcher stay cached until release(), which onServiceDisconnected() also runs.
 */
package com.galtenor.lbsdk;

import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.AndroidRuntimeException;

import com.galtenor.lbsdk.reflect.android.app.ActivityManagerNativeRef;
import com.galtenor.lbsdk.reflect.android.app.HookBridge;
import com.galtenor.lbsdk.reflect.android.app.IActivityManagerRef;
import com.galtenor.lbsdk.reflect.android.app.LoadedApkRef;
import com.galtenor.lbsdk.reflect.android.content.ContentProviderClientCompat;
import com.galtenor.lbsdk.util.Logger;
import com.galtenor.lbsdk.debug.LBSdkCrashHandlerManager;

/** 
 * This class is used as an util for calling plugin provider or service
 * from exterior application.
 *  
 */ 
public class LBCallImpl implements ServiceConnection {
    private static final String TAG = LBCallImpl.class.getSimpleName();

    private final Context mContext;
    private final String providerAuthority;
    private final String serviceName;
    /**
     * Cached by resolveConnectionType(); null means not resolved yet. Once set it is never reset,
     * not even by release().
     */
    private ConnectionType mConnectionType = null;
    /**
     * Three-state cache for needsProcessCheck(); null means not computed yet.
     */
    private Boolean mNeedsProcessCheck = null;
    /**
     * Filled lazily in needsProcessCheck() from HookBridge, falling back to a pid lookup if that
     * throws.
     */
    private String mProcessName = null;
    /**
     * When true on API 16+, acquireProviderClient() asks for an unstable client instead of a
     * stable one.
     */
    private boolean mUnstableProvider = false;
    /**
     * Shared by type resolution and call(), and guarded by the instance lock; release() closes and
     * clears it.
     */
    private ContentProviderClient mProviderClient = null;

    /**
     * getServiceBinder() closes this before each bind and waits on it; onServiceConnected() opens
     * it once the binder is stored.
     */
    private final ConditionVariable mBindCondition = new ConditionVariable();
    /**
     * Written on the connection callback in onServiceConnected() and cleared in release().
     */
    private IBinder mBinder = null;
    /**
     * The ServiceDispatcher wrapping this connection. It is created on the first bind, reused
     * while set, and dropped by unbindService() so the next bind builds a fresh one.
     */
    private Object mServiceDispatcher = null;

    /**
     * Caches the resolve result. A ResolveInfo with a null serviceInfo marks a failed lookup, so
     * the package manager is asked only once.
     */
    private ResolveInfo mServiceResolveInfo = null;

    /**
     * Constructor
     * 
     * @param context context
     * @param providerAuth authority of calling provider, may be null
     * @param service class name of calling service, maybe null or empty if "provider" 
     *     is avaliable
     */
    public LBCallImpl(Context context, String providerAuth, String service) {
        // Only the context is required. With a null authority and an empty service name the type
        // resolves to INVALID, and every call() throws.
        if(context == null) {
            throw new IllegalArgumentException("context == null");
        }
        this.mContext = context;
        this.providerAuthority = providerAuth;
        this.serviceName = service;
    }

    /**
     * Decides the transport under the instance lock. For example, on API 21 with a reachable
     * authority, PROVIDER wins even if the service also resolves; on API 10 the service is
     * preferred. A failing provider lookup can sleep through its retries while this lock is held.
     */
    private ConnectionType resolveConnectionType() {
        synchronized(this) {
            if(mConnectionType == null) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
                        && acquireProviderClient() != null) {
                    // Use content provider if it's available for API >= 14
                    mConnectionType = ConnectionType.PROVIDER;
                }

                if(mConnectionType == null) {
                    if(resolveServiceInfo() != null) {
                        mConnectionType = ConnectionType.SERVICE;
                    } else {
                        if(Build.VERSION.SDK_INT <  Build.VERSION_CODES.ICE_CREAM_SANDWICH
                                && acquireProviderClient() != null) {
                            // Use content provider if it's available for API < 14
                            mConnectionType = ConnectionType.PROVIDER;
                        } else {
                            mConnectionType = ConnectionType.INVALID;
                        }
                    }
                }
            }
        }
        return mConnectionType;
    }

    private ServiceInfo resolveServiceInfo() {
        // Returns null when no service name is given or when the explicit component does not
        // resolve for the CALL_ACTION intent.
        if(TextUtils.isEmpty(serviceName)) {
            return null;
        }

        if(mServiceResolveInfo == null) {
            Intent serviceIntent = new Intent("com.galtenor.kxqp.platform.CALL_ACTION");
            serviceIntent.setComponent(new ComponentName(mContext.getPackageName(), serviceName));
            ResolveInfo ri = mContext.getPackageManager().resolveService(serviceIntent, 0);
            if(ri != null) {
                mServiceResolveInfo = ri;
            } else {
                mServiceResolveInfo = new ResolveInfo();
                mServiceResolveInfo.serviceInfo = null;
            }
        }

        return mServiceResolveInfo.serviceInfo;
    }

    /**
     * The result decides whether getServiceBinder() may bind at all: false means no bind. It is
     * false for INVALID, and for SERVICE when the service info is missing or the service's process
     * name equals the current one; PROVIDER keeps true. It is computed once.
     */
    private boolean needsProcessCheck() {
        if(mNeedsProcessCheck == null) {
            boolean needsCheck = true;
            if(resolveConnectionType() == ConnectionType.SERVICE) {
                if(TextUtils.isEmpty(mProcessName)) {
                    try {
                        mProcessName = HookBridge.currentProcessName();
                    } catch (Exception e) {
                        mProcessName = LBSdkCrashHandlerManager.getProcessName(mContext, android.os.Process.myPid());
                    }
                }
                ServiceInfo svi = resolveServiceInfo();
                // A service declared in this very process is not bound, so getServiceBinder()
                // returns null and call() ends in its unsupported-call exception.
                if(svi == null || TextUtils.equals(mProcessName, svi.processName)) {
                    needsCheck = false;
                }
            } else if(resolveConnectionType() == ConnectionType.INVALID) {
                needsCheck = false;
            }
            mNeedsProcessCheck = needsCheck;
        }
        return mNeedsProcessCheck;
    }

    private ContentProviderClient acquireProviderClient() {
        if(providerAuthority == null) {
            return null;
        }

        Logger.verbose(TAG, "getProviderClient: provider %s, client %s", providerAuthority, mProviderClient);

        synchronized (this) {
            if(mProviderClient == null) {
                Uri uri = Uri.parse("content://" + providerAuthority);

                ContentProviderClient client = null;
                int retryTimes = 5;

                do {
                    if(mUnstableProvider && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        client = mContext.getContentResolver().acquireUnstableContentProviderClient(uri);
                    } else {
                        client = mContext.getContentResolver().acquireContentProviderClient(uri);
                    }                    

                    if(client == null) {
                        Logger.warn(TAG, "acquireContentProviderClient failed, retry = %s", retryTimes);
                        try {
                            Thread.sleep(200);
                        } catch (Exception e) {
                        }
                    }
                } while(client == null && --retryTimes >= 0);

                // After all retries fail this stays null, so the next call tries the whole
                // sequence again.
                mProviderClient = client;
            }
        }

        return mProviderClient;
    }

    // Binds the service through the activity manager directly, bypassing Context#bindService
    private boolean bindService(Intent service, ServiceConnection conn, int flags) {
        // Builds the dispatcher for conn on first use, with the pre-Froyo class under PackageInfo.
        // It then fetches its IServiceConnection and calls IActivityManager.bindService with this
        // app's application thread as caller. A null or negative result throws and is caught
        // below, so every failure returns false; a result of 0 also returns false.
        try {
            if(mServiceDispatcher == null) {
                if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
                    mServiceDispatcher = HookBridge.PackageInfo.ServiceDispatcher.constructor
                            .newInstance(new Object[] { conn, mContext, null, flags });
                } else {
                    mServiceDispatcher = LoadedApkRef.ServiceDispatcher.constructor
                            .newInstance(new Object[] { conn, mContext, null, flags });
                }
            }

            Object am = ActivityManagerNativeRef.getDefault.call(null);
            Object caller = HookBridge.getApplicationThread();

            Object iconn = null;
            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
                iconn = HookBridge.PackageInfo.ServiceDispatcher.getIServiceConnection
                        .call(mServiceDispatcher, null);
            } else {
                iconn = LoadedApkRef.ServiceDispatcher.getIServiceConnection
                        .call(mServiceDispatcher, null);
            }

            Logger.debug(TAG, "bindService: service %s, sd %s, am %s, caller %s, iconn %s",
                    service, mServiceDispatcher, am, caller, iconn);

            Integer res = IActivityManagerRef.bindService(am, 
                    caller, 
                    null, 
                    service, 
                    null, 
                    iconn,
                    flags,
                    mContext.getPackageName());
            if(res == null || res < 0) {
                throw new SecurityException("Not allowed to bind to service " + service + ", res " + res);
            }
            return res != 0;
        } catch(Exception e) {
            Logger.error(TAG, "bindService error !", e);
        }
        return false;
    }

    /**
     * Unbinds only if a dispatcher exists and then drops it. Errors are logged and never thrown to
     * the caller.
     */
    private void unbindService(ServiceConnection conn) {
        try {
            Logger.debug(TAG, "unbindService: conn %s", conn);

            if(mServiceDispatcher != null) {
                Object iconn = null;
                if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
                    iconn = HookBridge.PackageInfo.ServiceDispatcher.getIServiceConnection
                            .call(mServiceDispatcher, null);
                } else {
                    iconn = LoadedApkRef.ServiceDispatcher.getIServiceConnection
                            .call(mServiceDispatcher, null);
                }

                IActivityManagerRef.unbindService.call(ActivityManagerNativeRef.getDefault.call(null), 
                    new Object[] { iconn });

                mServiceDispatcher = null;
            }
        } catch(Exception e) {
            Logger.error(TAG, "unbindService error !", e);
        }
    }

    /**
     * Returns the cached binder, or binds and waits for one. The whole bind runs under the
     * instance lock, so concurrent callers wait behind one bind. A null return makes call() fall
     * through to its unsupported-call exception.
     */
    private IBinder getServiceBinder() {
        Intent serviceIntent = new Intent("com.galtenor.kxqp.platform.CALL_ACTION");
        serviceIntent.setComponent(new ComponentName(mContext.getPackageName(), serviceName));

        Logger.verbose(TAG, "getServiceBinder: service %s, intent %s, binder %s", 
                serviceName, serviceIntent, mBinder);

        synchronized (this) {
            if(mBinder == null) {
                if(!needsProcessCheck()) {
                    return null;
                }
                // Closing first makes block() wait for this bind's connection rather than return
                // at once from an earlier open().
                mBindCondition.close();
                if(bindService(serviceIntent, this, Context.BIND_AUTO_CREATE)) {
                    // Waits with the lock held, at most 10 s, until onServiceConnected() opens
                    // the condition; with no connection by then the bind is dropped.
                    if(!mBindCondition.block(10000L)) {
                        Logger.warn(TAG, "bindService to %s timed out!", serviceIntent);
                        unbindService(this);
                        return null;
                    }
                } else {
                    Logger.warn(TAG, "bindService to %s failed!", serviceIntent);
                    return null;
                }
            }
        }

        // Set by onServiceConnected() before it opened the condition.
        return mBinder;
    }

    /**
     * Call after used to release connection to the service or content provider
     */
    public void release() {
        // Both resources are cleared under the lock, so a later call() acquires or binds again;
        // the chosen connection type stays cached.
        synchronized (this) {
            if(mProviderClient != null) {
                mProviderClient.release();
                mProviderClient = null;
            }
            if(mBinder != null) {
                unbindService(this);
                mBinder = null;
            }
        }
    }

    /**
     * Call provider or service specified in constructor.
     * 
     * @param method method to call
     * @param arg argument to call
     * @param extra extra info to call
     * @return call result
     */
    public Bundle call(String method, String arg, Bundle extra) throws RemoteException {
        // On PROVIDER, a failure of the compat call is logged and rethrown unchanged. On SERVICE,
        // the token, method, arg and extras order and FIRST_CALL_TRANSACTION must match what the
        // service reads. Any other outcome, including a null client or binder, ends in the "not
        // supported" exception.
        if(resolveConnectionType() == ConnectionType.PROVIDER) {
            ContentProviderClient client = acquireProviderClient();
            if(client != null) {
                try {
                    return ContentProviderClientCompat.compat_call(client, method, arg, extra);
                } catch (Exception e) {
                    Logger.error(TAG, "Provider call failure !", e);
                    throw e;
                }
            }
        } else if(resolveConnectionType() == ConnectionType.SERVICE) {
            IBinder binder = getServiceBinder();
            if(binder != null) {
                // Both parcels come from the pool and go back in finally, whether or not the
                // transaction succeeds.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.galtenor.kxqp.platform.CALL_ACTION");
                    data.writeString(method);
                    data.writeString(arg);
                    data.writeBundle(extra);
                    binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
                    // Rethrows an exception the remote side wrote into the reply before the result
                    // Bundle is read.
                    reply.readException();
                    return reply.readBundle();
                } catch (RemoteException e) {
                    throw new AndroidRuntimeException(e);
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }
        }
        throw new AndroidRuntimeException("Call is not supported !!");
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Logger.debug(TAG, "onServiceConnected: name %s, service %s",
                name, service);

        // The binder is stored before the condition opens, so the waiting getServiceBinder() sees
        // it when block() returns.
        mBinder = service;
        mBindCondition.open();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Logger.debug(TAG, "onServiceDisconnected: name %s", name);

        // A disconnect drops the binder and also any provider client; the next call() binds again.
        release();
    }

    /**
     * INVALID is cached like the other values, so once nothing resolves, every later call() throws
     * without looking again.
     */
    static enum ConnectionType {
        SERVICE, PROVIDER, INVALID;
    }
}
