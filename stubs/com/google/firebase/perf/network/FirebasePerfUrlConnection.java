/*
 * Stand-in for Firebase Performance (not served): hands the connection back uninstrumented.
 */
package com.google.firebase.perf.network;

public final class FirebasePerfUrlConnection {
    public static Object instrument(Object connection) {
        return connection;
    }
}
