/*
 * Zero-argument function that ViewModelLazy calls to get a factory. It returns the activity's
 * default factory at call time, which BaseMainActivity overrides with the Hilt-wrapped one.
 */
package com.lantavia.securepass.presentation.main;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.ViewModelProvider;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

public final class MainActivityViewModelFactory extends Lambda implements Function0 {
    final ComponentActivity activity;

    public MainActivityViewModelFactory(ComponentActivity activity) {
        super(0);
        this.activity = activity;
    }

    @Override
    public final ViewModelProvider.Factory invoke() {
        return this.activity.getDefaultViewModelProviderFactory();
    }
}
