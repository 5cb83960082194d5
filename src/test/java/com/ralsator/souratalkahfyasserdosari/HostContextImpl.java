/*
 * Connects bindService to the Host's own running service instances. It falls back to Robolectric's
 * shadow when Host.bind gives null: there is no Host yet, the intent has no component, or the
 * class is unknown.
 */
package com.ralsator.souratalkahfyasserdosari;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/** The host's bindService: connects to the Host's running instance of the service. */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class HostContextImpl extends ShadowContextImpl {

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        final IBinder binder = Host.bind(intent);
        if (binder == null) return super.bindService(intent, connection, flags);
        final ComponentName name = intent.getComponent();
        // Posting keeps onServiceConnected until after bindService returns, as on a device, and it
        // runs on the next idle of the main looper.
        new Handler(Looper.getMainLooper()).post(() -> connection.onServiceConnected(name, binder));
        return true;
    }
}
