/*
 * WorkManager job that runs the shared WorkScheduler's sync and reports success to WorkManager.
 */
package com.lantavia.karma.work;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import kotlin.jvm.internal.Intrinsics;

import n3.WorkScheduler;

public final class SyncWorker extends Worker {
    public SyncWorker(Context context, WorkerParameters workerParameters) {
        super(context, workerParameters);
        Intrinsics.checkNotNullParameter(context, "appContext");
        Intrinsics.checkNotNullParameter(workerParameters, "workerParams");
    }

    @Override
    public ListenableWorker.Result doWork() {
        // Runs on the worker's background thread. Success is returned whenever sync comes back
        // normally; an exception from sync propagates out of doWork instead.
        WorkScheduler.Companion.getInstance().sync();
        ListenableWorker.Result result = ListenableWorker.Result.success();
        Intrinsics.checkNotNullExpressionValue(result, "success(...)");
        return result;
    }
}
