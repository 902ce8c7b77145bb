/*
 * Android autofill service that hands each fill and save request to an injected AutofillProvider.
 * Fill requests go on with this service's package name added, and save requests go on unchanged.
 * The handler field is set by dependency injection, and getHandler throws if a request arrives
 * before that has happened. The connect and disconnect callbacks only call the superclass.
 */
package com.lantavia.securepass.data.autofill.service;

import android.os.CancellationSignal;
import android.service.autofill.FillCallback;
import android.service.autofill.FillRequest;
import android.service.autofill.SaveCallback;
import android.service.autofill.SaveRequest;

import app.autofill.AutofillProvider;

import d4.BaseAutofillService;

import javax.inject.Inject;

import kotlin.jvm.internal.Intrinsics;

public final class PsonoAutofillService extends BaseAutofillService {
    /**
     * Filled by the injector and null until then; read it through getHandler, which fails loudly
     * instead of returning null.
     */
    @Inject
    public AutofillProvider handler;

    public final AutofillProvider getHandler() {
        AutofillProvider autofillProvider = this.handler;
        if (autofillProvider != null) {
            return autofillProvider;
        }
        // Throws UninitializedPropertyAccessException, so the null return is never reached.
        Intrinsics.throwUninitializedPropertyAccessException("handler");
        return null;
    }

    @Override
    public void onConnected() {
        super.onConnected();
    }

    @Override
    public void onDisconnected() {
        super.onDisconnected();
    }

    @Override
    public void onFillRequest(FillRequest fillRequest, CancellationSignal cancellationSignal,
                              FillCallback fillCallback) {
        Intrinsics.checkNotNullParameter(fillRequest, "request");
        Intrinsics.checkNotNullParameter(cancellationSignal, "cancellationSignal");
        Intrinsics.checkNotNullParameter(fillCallback, "callback");
        AutofillProvider handler = getHandler();
        // getPackageName gives this service's own package, not the package of the app whose fields
        // are being filled.
        String packageName = getPackageName();
        Intrinsics.checkNotNullExpressionValue(packageName, "getPackageName(...)");
        // The provider answers the request through fillCallback; this method returns without
        // touching the callback itself.
        handler.onFillRequest(packageName, fillRequest, cancellationSignal, fillCallback);
    }

    @Override
    public void onSaveRequest(SaveRequest saveRequest, SaveCallback saveCallback) {
        Intrinsics.checkNotNullParameter(saveRequest, "request");
        Intrinsics.checkNotNullParameter(saveCallback, "callback");
        // The provider answers through saveCallback; nothing is stored here.
        getHandler().onSaveRequest(saveRequest, saveCallback);
    }
}
