/*
 * Generic Binder subclass that adds no members of its own to android.os.Binder.
 */
package com.bd.android.shared.services;

import android.os.Binder;

public final class ServiceBinder<T> extends Binder {
}
