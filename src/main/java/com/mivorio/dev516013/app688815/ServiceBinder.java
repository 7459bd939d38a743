package com.mivorio.dev516013.app688815;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients. Clients reach the service through
 * serviceReference; the reference is weak so a binder kept by a client does not keep a
 * destroyed service alive.
 */
public class ServiceBinder<S extends Service> extends Binder
{
    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service)
    {
        serviceReference = new WeakReference<>(service);
    }
}
