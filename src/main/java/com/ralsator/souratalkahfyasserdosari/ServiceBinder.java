package com.ralsator.souratalkahfyasserdosari;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind; clients take the service from serviceRef.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * Weak, so a client holding the binder does not keep the service alive. get() returns null
     * once it is gone.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
