package com.gardedex.ncsmusic2018;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service hands to its clients: it holds the service itself, weakly, so a client
 * can reach it in the same process. The reference can already be cleared when the client reads it.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        // Weak so that a client holding the binder doesn't keep the service in memory.
        serviceRef = new WeakReference<>(service);
    }
}
