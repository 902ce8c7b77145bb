/*
 * Base for the autofill service that gives it a Hilt service component and injects its fields from
 * that component. onCreate calls inject before the framework's onCreate, so the fields are set
 * before any subclass code in onCreate runs. The component manager is created lazily on first use
 * and then reused.
 */
package d4;

import android.service.autofill.AutofillService;

import com.lantavia.securepass.data.autofill.service.PsonoAutofillService;

import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Base that injects PsonoAutofillService's fields from the service component before onCreate.
 */
public abstract class BaseAutofillService extends AutofillService implements GeneratedComponentManager {
    private volatile ServiceComponentManager componentManager;
    private final Object componentLock = new Object();
    private boolean injected = false;

    @Override
    public void onCreate() {
        inject();
        super.onCreate();
    }

    /**
     * The flag turns every later call into a no-op. The cast assumes this object is a
     * PsonoAutofillService.
     */
    protected void inject() {
        if (!injected) {
            injected = true;
            ((PsonoAutofillServiceInjector) generatedComponent()).injectPsonoAutofillService((PsonoAutofillService) UnsafeCasts.unsafeCast(this));
        }
    }

    @Override
    public final Object generatedComponent() {
        return getComponentManager().generatedComponent();
    }

    public final ServiceComponentManager getComponentManager() {
        // The volatile field lets the fast path skip the lock once the manager is set. The second
        // check under the lock keeps two threads from each creating a manager.
        if (componentManager == null) {
            synchronized (componentLock) {
                if (componentManager == null) {
                    componentManager = new ServiceComponentManager(this);
                }
            }
        }
        return componentManager;
    }
}
