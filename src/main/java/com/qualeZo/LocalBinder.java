package com.qualeZo;

import android.os.Binder;

/**
 * Binder for clients in the same process: it hands the service itself to them.
 */
public class LocalBinder<T> extends Binder {
    /**
     * Every client that binds gets this same instance.
     */
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
