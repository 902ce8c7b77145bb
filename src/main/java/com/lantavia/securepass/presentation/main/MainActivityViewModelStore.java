/*
 * Zero-argument function that returns the activity's ViewModelStore when called, so ViewModelLazy
 * keeps the view model in that activity's store across configuration changes.
 */
package com.lantavia.securepass.presentation.main;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.ViewModelStore;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

public final class MainActivityViewModelStore extends Lambda implements Function0 {
    final ComponentActivity activity;

    public MainActivityViewModelStore(ComponentActivity activity) {
        super(0);
        this.activity = activity;
    }

    @Override
    public final ViewModelStore invoke() {
        return activity.getViewModelStore();
    }
}
