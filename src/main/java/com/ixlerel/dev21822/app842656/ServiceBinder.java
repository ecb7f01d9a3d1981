package com.ixlerel.dev21822.app842656;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Returned from onBind by the local services; clients take the service from serviceReference.
 */
public class ServiceBinder<T extends Service> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        this.serviceReference = new WeakReference<>(service);
    }
}
