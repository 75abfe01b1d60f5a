/*
 * Wraps a service in a weak reference; AudioService.onBind returns a new one for each bind.
 */
package com.elrivia.remix.populer;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that a local service hands out from onBind: its clients, in the same process, take the
 * service itself from it. The reference is weak, so get() can yield null.
 */
public class LocalBinder<T> extends Binder {

    /**
     * Clients call serviceRef.get() and must handle null.
     */
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
