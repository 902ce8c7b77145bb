package u3;

import android.app.Application;

import androidx.work.Configuration;

import app.melnorex.BdMelnoRex;

import com.lantavia.karma.cache.EventsDB;
import com.lantavia.securepass.R;

import dagger.hilt.android.HiltAndroidApp;

import n3.WorkScheduler;

import r3.KeepAliveScheduler;

/**
 * The Hilt application base; its onCreate starts the cloud client, the event cache, the sync and
 * the keep-alive alarm. WorkManager starts on demand with this application's configuration.
 */
@HiltAndroidApp(Application.class)
public abstract class BaseApplication extends Hilt_BaseApplication implements Configuration.Provider {
    @Override
    public Configuration getWorkManagerConfiguration() {
        // A default configuration. Supplying it here lets WorkManager start on demand.
        return new Configuration.Builder().build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        BdMelnoRex.init(this, getString(R.string.client_key));
        // The events database starts before the scheduler and alarm that record and sync events.
        EventsDB.Companion.init(this);
        WorkScheduler.Companion.init(this);
        KeepAliveScheduler.INSTANCE.schedule(this);
    }
}
