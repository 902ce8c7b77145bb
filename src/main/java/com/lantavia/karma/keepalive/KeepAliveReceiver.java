/*
 * Broadcast receiver that sends a keep-alive through KeepAliveScheduler when the daily keep-alive
 * alarm fires and KeepAlivePolicy reports it enabled.
 */
package com.lantavia.karma.keepalive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import d3.KeepAlivePolicy;

import kotlin.jvm.internal.Intrinsics;

import r3.KeepAliveScheduler;

public final class KeepAliveReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A null context or intent, any other action, or a disabled policy returns here and
        // nothing is sent.
        if (context == null || intent == null || !Intrinsics.areEqual(intent.getAction(), KeepAliveScheduler.ACTION_DAILY_KEEP_ALIVE_ALARM) || !KeepAlivePolicy.isEnabled()) {
            return;
        }
        KeepAliveScheduler.INSTANCE.sendKeepAlive();
    }
}
