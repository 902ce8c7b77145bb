/*
 * Checks what application startup leaves in place under Robolectric. The application class is
 * AutofillApp, the EventsDB instance exists, exactly one unique sync work is enqueued, and the
 * next alarm repeats daily with the keep-alive action. Robolectric creates the application before
 * the test runs, so these checks see the state after startup, and AppState clears the singletons
 * afterwards.
 */
package com.lantavia.securepass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.melnorex.BdMelnoRex;

import com.lantavia.karma.cache.EventsDB;

import java.util.List;

import n3.WorkScheduler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AutofillAppTest extends AppState {
    @Test
    public void startStartsTheParts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof AutofillApp);

        assertNotNull(new BdMelnoRex());
        assertNotNull(EventsDB.getInstance());
        List<WorkInfo> sync = WorkManager.getInstance(app).getWorkInfosForUniqueWork(WorkScheduler.SYNC_WORK).get();
        assertEquals(1, sync.size());
        assertEquals(WorkInfo.State.ENQUEUED, sync.get(0).getState());

        // The alarm's PendingIntent keeps the Intent it was made from, which the shadow exposes
        // for the action check.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        assertEquals("com.lantavia.karma.intent.action.DAILY_KEEP_ALIVE_ALARM",
                shadowOf(alarm.operation).getSavedIntent().getAction());
    }
}
