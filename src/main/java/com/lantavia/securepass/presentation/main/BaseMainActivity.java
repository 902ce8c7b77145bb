/*
 * Hilt-style base for the Flutter main activity that wires dependency injection into it. The
 * constructor registers a listener, so inject runs once the activity's context becomes available.
 * The injected component comes from an ActivityComponentManager created lazily under a lock.
 * onCreate fetches a SavedStateHandleHolder and gives it the default creation extras when it is
 * invalid, and onDestroy clears it. View models come from Hilt's activity factory wrapped around
 * the Flutter default factory.
 */
package com.lantavia.securepass.presentation.main;

import android.content.Context;
import android.os.Bundle;

import androidx.lifecycle.ViewModelProvider;

import androidx.activity.contextaware.OnContextAvailableListener;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;

import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;

import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.UnsafeCasts;

import i4.MainActivityInjector;

import io.flutter.embedding.android.FlutterFragmentActivity;

public abstract class BaseMainActivity extends FlutterFragmentActivity implements GeneratedComponentManager {
    /**
     * Volatile for the double-checked creation in getComponentManager.
     */
    private volatile ActivityComponentManager componentManager;
    /**
     * Private lock used only to create componentManager.
     */
    private final Object componentLock = new Object();
    /**
     * Makes inject run at most once. It is set before injecting, so a failure during injection is
     * not retried on a later call.
     */
    private boolean injected = false;
    private SavedStateHandleHolder savedStateHandleHolder;

    BaseMainActivity() {
        // Registered in the constructor so injection happens before any code in onCreate reads
        // injected fields.
        injectOnContextAvailable();
    }

    private void injectOnContextAvailable() {
        addOnContextAvailableListener(new OnContextAvailableListener() {
            @Override
            public void onContextAvailable(Context context) {
                inject();
            }
        });
    }

    private void initSavedStateHandleHolder() {
        // Only when the Application is itself a generated component manager. Otherwise the holder
        // stays null, which onDestroy checks.
        if (getApplication() instanceof GeneratedComponentManager) {
            savedStateHandleHolder = getComponentManager().getSavedStateHandleHolder();
            // An invalid holder gets the activity's default creation extras so saved-state handles
            // can be built from them.
            if (savedStateHandleHolder.isInvalid()) {
                savedStateHandleHolder.setExtras(getDefaultViewModelCreationExtras());
            }
        }
    }

    protected void inject() {
        // The cast assumes the concrete subclass is MainActivity; injectMainActivity fills that
        // class's @Inject fields.
        if (!injected) {
            injected = true;
            ((MainActivityInjector) generatedComponent()).injectMainActivity((MainActivity) UnsafeCasts.unsafeCast(this));
        }
    }

    @Override
    public final Object generatedComponent() {
        return getComponentManager().generatedComponent();
    }

    @Override
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        // Wraps the superclass factory, so view models Hilt knows are built by Hilt and any others
        // fall back to the default factory.
        return DefaultViewModelFactories.getActivityFactory(this, super.getDefaultViewModelProviderFactory());
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        initSavedStateHandleHolder();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when initSavedStateHandleHolder did not obtain a holder.
        if (savedStateHandleHolder != null) {
            savedStateHandleHolder.clear();
        }
    }

    public final ActivityComponentManager getComponentManager() {
        // Double-checked: the lock is taken only until the first manager is stored, and the second
        // check stops two threads from each creating one.
        if (componentManager == null) {
            synchronized (componentLock) {
                if (componentManager == null) {
                    componentManager = createComponentManager();
                }
            }
        }
        return componentManager;
    }

    /**
     * Overridable hook; the default builds a manager bound to this activity.
     */
    protected ActivityComponentManager createComponentManager() {
        return new ActivityComponentManager(this);
    }
}
