/*
 * Sets a daily repeating alarm that broadcasts to KeepAliveReceiver. sendKeepAlive stores a
 * keep-alive event in the events database and asks WorkScheduler for a sync. sendKeepAlive needs
 * both the events database and WorkScheduler to have been initialized first.
 */
package r3;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.lantavia.karma.cache.EventsDB;
import com.lantavia.karma.keepalive.KeepAliveReceiver;

import n3.WorkScheduler;

import o3.Event;

import org.joda.time.DateTimeUtils;

/**
 * Sets the daily keep-alive alarm, and records a keep-alive event when it goes off.
 */
public final class KeepAliveScheduler {
    public static final String ACTION_DAILY_KEEP_ALIVE_ALARM = "com.lantavia.karma.intent.action.DAILY_KEEP_ALIVE_ALARM";
    public static final String EVENT_KEEP_ALIVE = "keep_alive";
    public static final KeepAliveScheduler INSTANCE = new KeepAliveScheduler();

    private KeepAliveScheduler() {
    }

    public void schedule(Context context) {
        Intent intent = new Intent(context, KeepAliveReceiver.class).setAction(ACTION_DAILY_KEEP_ALIVE_ALARM);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent. Scheduling again on
        // every start therefore replaces the alarm instead of adding a second one.
        PendingIntent alarm = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC does not wake the device. The first run comes about one day from now, and as an
        // inexact alarm the system may shift each run.
        alarmManager.setInexactRepeating(AlarmManager.RTC,
                DateTimeUtils.currentTimeMillis() + AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY, alarm);
    }

    public void sendKeepAlive() {
        EventsDB.Companion.getDatabase().getEventDao().insert(new Event(EVENT_KEEP_ALIVE, DateTimeUtils.currentTimeMillis()));
        // Sends the new event soon instead of waiting for the hourly run. This needs
        // WorkScheduler.Companion.init to have run first.
        WorkScheduler.Companion.getInstance().requestSync();
    }
}
