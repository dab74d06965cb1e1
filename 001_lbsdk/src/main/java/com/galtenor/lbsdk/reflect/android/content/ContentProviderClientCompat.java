/*
 * Calls a provider's call method through the client, passing method, arg and extras unchanged and
 * returning its Bundle; a RemoteException reaches the caller.
 */
package com.galtenor.lbsdk.reflect.android.content;

import android.content.ContentProviderClient;
import android.os.Bundle;
import android.os.RemoteException;

public class ContentProviderClientCompat {

    public static Bundle compat_call(ContentProviderClient client, String method, String arg,
            Bundle extras) throws RemoteException {
        return client.call(method, arg, extras);
    }
}
