/*
 * Tests the daily keep-alive broadcast. The matching action stores exactly one keep_alive event
 * and enqueues one SyncWorker run. Another action, a null context or intent, or a cleared database
 * instance store nothing. WorkManager runs on a SynchronousExecutor so that enqueued work is
 * already recorded when the assertions run.
 */
package com.lantavia.karma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.lantavia.karma.cache.EventsDB;
import com.lantavia.karma.keepalive.KeepAliveReceiver;
import com.lantavia.karma.work.SyncWorker;
import com.lantavia.securepass.AppState;

import java.util.List;

import o3.Event;
import o3.EventDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveReceiverTest extends AppState {
    private static final String ACTION = "com.lantavia.karma.intent.action.DAILY_KEEP_ALIVE_ALARM";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Read-side access to the same event store the receiver writes into.
     */
    private final EventDao dao = EventsDB.Companion.getDatabase().getEventDao();

    @Before
    public void setUp() {
        // The test WorkManager must be in place before any broadcast, otherwise the receiver's
        // enqueue has nowhere to go.
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    @Test
    public void dailyAlarmRecordsAKeepAliveAndAsksForASync() throws Exception {
        context.sendBroadcast(new Intent(ACTION).setPackage(context.getPackageName()));
        // The broadcast is delivered on the main looper; idling it runs onReceive before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();

        List<Event> events = dao.getAll();
        assertEquals(1, events.size());
        assertEquals("keep_alive", events.get(0).type);
        // The work is found by a tag equal to the worker's class name.
        List<WorkInfo> sync = WorkManager.getInstance(context).getWorkInfosByTag(SyncWorker.class.getName()).get();
        assertEquals(1, sync.size());
        assertEquals(WorkInfo.State.ENQUEUED, sync.get(0).getState());
    }

    @Test
    public void otherActionsNullsOrADisabledPolicyDoNothing() {
        KeepAliveReceiver receiver = new KeepAliveReceiver();
        receiver.onReceive(context, new Intent("com.lantavia.karma.intent.action.OTHER"));
        receiver.onReceive(null, new Intent(ACTION));
        receiver.onReceive(context, null);
        assertTrue(dao.getAll().isEmpty());

        // With the static instance cleared, the receiver records nothing. The old instance is
        // restored afterwards so that the dao check and the cleanup in AppState still find it.
        EventsDB db = EventsDB.getInstance();
        EventsDB.setInstance(null);
        receiver.onReceive(context, new Intent(ACTION));
        EventsDB.setInstance(db);
        assertTrue(dao.getAll().isEmpty());
    }
}
