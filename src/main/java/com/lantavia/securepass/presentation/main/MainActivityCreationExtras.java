/*
 * Zero-argument function that supplies CreationExtras to ViewModelLazy. It asks the optional
 * producer first and falls back to the activity's default extras when there is no producer or the
 * producer returns null.
 */
package com.lantavia.securepass.presentation.main;

import androidx.activity.ComponentActivity;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

import androidx.lifecycle.viewmodel.CreationExtras;

public final class MainActivityCreationExtras extends Lambda implements Function0 {
    final Function0 extrasProducer;
    final ComponentActivity activity;

    public MainActivityCreationExtras(Function0 extrasProducer, ComponentActivity activity) {
        super(0);
        this.extrasProducer = extrasProducer;
        this.activity = activity;
    }

    @Override
    public final CreationExtras invoke() {
        CreationExtras extras;
        Function0 producer = this.extrasProducer;
        // MainActivity passes a null producer, so there the activity's default extras are always
        // used.
        if (producer == null || (extras = (CreationExtras) producer.invoke()) == null) {
            extras = this.activity.getDefaultViewModelCreationExtras();
        }
        return extras;
    }
}
