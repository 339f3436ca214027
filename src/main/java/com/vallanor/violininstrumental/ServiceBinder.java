package com.vallanor.violininstrumental;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind: it hands the bound client the service itself.
 * The reference is weak, so a client that outlives the service does not keep it alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        this.serviceRef = new WeakReference<>(service);
    }
}
