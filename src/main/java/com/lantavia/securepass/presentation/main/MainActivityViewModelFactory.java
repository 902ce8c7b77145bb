package com.lantavia.securepass.presentation.main;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.ViewModelProvider;

import ec.Function0;

import fc.Lambda;

/**
 * Hands ViewModelLazy the activity's default factory, read on each invoke rather than at
 * construction.
 */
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
