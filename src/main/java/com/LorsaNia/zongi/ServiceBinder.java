/*
 * Binder that gives a bound client the service instance it wraps, typed to that service's class.
 */
package com.LorsaNia.zongi;

import android.app.Service;
import android.os.Binder;

public class ServiceBinder<T extends Service> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
