package com.lantavia.securepass;

import androidx.work.impl.WorkManagerImpl;

import com.lantavia.karma.cache.EventsDB;

import org.junit.After;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric keeps static fields from one test to the next, while each test starts a new
 * application: the process-wide singletons are cleared after each test.
 */
public abstract class AppState {
    @After
    public void clearProcessState() throws Exception {
        // Closed before the reference is dropped, so the next test opens its own database.
        EventsDB db = EventsDB.getInstance();
        if (db != null) {
            db.close();
        }
        EventsDB.setInstance(null);
        ReflectionHelpers.setStaticField(Class.forName("app.melnorex.CloudPrefs"), "instance", null);
        // The delegate and the default instance are cleared so the next test's WorkManager setup
        // starts from nothing.
        WorkManagerImpl.setDelegate(null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
    }
}
