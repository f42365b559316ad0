/*
 * onBind can return one of these, so that a local client casts the IBinder back and calls the
 * service object directly.
 */
package com.zalmerex.mcbruninho.jagodoamor;

import android.os.Binder;

/**
 * Hands a client in this process the service it bound.
 */
public class ServiceBinder<T> extends Binder {
  private final T service;

  public ServiceBinder(final T service) {
    this.service = service;
  }

  public T getService() {
    return service;
  }
}
