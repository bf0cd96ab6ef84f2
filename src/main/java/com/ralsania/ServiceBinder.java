package com.ralsania;

import android.os.Binder;

/**
 * Hands a bound client the service that runs in the same process.
 */
final class ServiceBinder<T> extends Binder {
    private final T service;

    ServiceBinder(T service) {
        this.service = service;
    }

    T getService() {
        return service;
    }
}
