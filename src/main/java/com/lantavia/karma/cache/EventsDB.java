/*
 * Room database holding Event rows, kept as one process-wide instance in a static volatile field
 * reached through getInstance and setInstance. Callers run Companion.init with any Context before
 * Companion.getDatabase. init builds the database at most once, using a double-checked lock.
 * getDatabase fails if init has not stored an instance yet. DAO access goes through getEventDao on
 * the returned instance.
 */
package com.lantavia.karma.cache;

import android.content.Context;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;

import o3.Event;
import o3.EventDao;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * With exportSchema false, Room writes no schema file for version 1 of this database.
 */
@Database(entities = {Event.class}, version = 1, exportSchema = false)
public abstract class EventsDB extends RoomDatabase {
    // Volatile, so an instance stored under the lock in init is seen by threads that read it in
    // the unlocked first check.
    private static volatile EventsDB instance;
    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        private Companion() {

        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /**
         * Returns the instance built by init. Before init has run, or after setInstance(null),
         * checkNotNull throws instead of returning null.
         */
        public final EventsDB getDatabase() {
            EventsDB instance = EventsDB.getInstance();
            Intrinsics.checkNotNull(instance);
            return instance;
        }

        public final void init(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            // The first check skips locking once the instance exists. The second check, under the
            // lock, stops two racing callers from each building a database.
            if (getInstance() == null) {
                // Locks on the Kotlin class object for EventsDB, which any other code locking on
                // that object shares.
                synchronized (Reflection.getOrCreateKotlinClass(EventsDB.class)) {
                    if (getInstance() == null) {
                        // The application context is stored instead of the argument, so the
                        // database never holds on to an Activity or another short-lived context.
                        Context applicationContext = context.getApplicationContext();
                        Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
                        // allowMainThreadQueries lets DAO calls run on the UI thread without
                        // Room's main-thread check throwing.
                        EventsDB.setInstance(
                                Room.databaseBuilder(applicationContext, EventsDB.class,
                                                "KarmaEvents.db")
                                        .allowMainThreadQueries()
                                        .build());
                    }
                }
            }
        }
    }

    public static final EventsDB getInstance() {
        return instance;
    }

    // Replaces the shared instance without taking the lock that init uses.
    public static final void setInstance(EventsDB eventsDB) {
        instance = eventsDB;
    }

    public abstract EventDao getEventDao();
}
