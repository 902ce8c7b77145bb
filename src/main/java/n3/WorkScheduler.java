/*
 * Keeps the cached events in step with the server. Companion.init stores the single instance,
 * built from the application context, and enqueues an hourly unique sync. requestSync adds one
 * extra run. sync reads every cached event and posts them in one JSON request through BdMelnoRex.
 * It deletes them only after a 200 response whose parsed body has no error. getInstance is null
 * until init has run.
 */
package n3;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import app.melnorex.BdMelnoRex;
import app.melnorex.CloudResponse;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.lantavia.karma.cache.EventsDB;
import com.lantavia.karma.http.response.ApiResponse;
import com.lantavia.karma.http.response.ErrorDataAdapter;
import com.lantavia.karma.work.SyncWorker;

import java.util.List;
import java.util.concurrent.TimeUnit;

import o3.Event;
import o3.EventDao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Enqueues the periodic sync, and sends the cached events to the server.
 */
public final class WorkScheduler {
    public static final String SYNC_WORK = "karma_sync";
    public static final String SYNC_PATH = "karma/events";
    public static final String SYNC_METHOD = "add_events";
    public static final Companion Companion = new Companion();

    /**
     * Volatile, so a thread calling getInstance sees the instance once init has stored it.
     */
    private static volatile WorkScheduler instance;

    private final Context context;
    private final Gson gson;

    private WorkScheduler(Context context) {
        this.context = context;
        ErrorDataAdapter errorDataAdapter = new ErrorDataAdapter();
        // The adapter reads objects with a plain Gson, so it does not call itself.
        errorDataAdapter.gson = new Gson();
        // This Gson is used only in sync to read the server's ApiResponse. The registered adapter
        // handles the error-data part of that response.
        this.gson = new GsonBuilder()
                .registerTypeAdapter(ApiResponse.ResponseError.ErrorData.class, errorDataAdapter)
                .create();
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Keeps the scheduler for this context and enqueues the periodic sync.
         */
        public void init(Context context) {
            // Keeps the application context rather than the one passed in, so no activity or
            // service context is held. A second init replaces the instance and enqueues again.
            instance = new WorkScheduler(context.getApplicationContext());
            instance.schedulePeriodicSync();
        }

        public WorkScheduler getInstance() {
            return instance;
        }
    }

    private static Constraints networkConstraints() {
        return new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
    }

    private void schedulePeriodicSync() {
        // Runs once an hour, the first time after an hour's delay, and only while a network is
        // connected.
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(SyncWorker.class, 1, TimeUnit.HOURS)
                .setInitialDelay(1, TimeUnit.HOURS)
                .setConstraints(networkConstraints())
                .build();
        // KEEP leaves already enqueued work of this name untouched, so calling init on every start
        // does not reset the schedule.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(SYNC_WORK, ExistingPeriodicWorkPolicy.KEEP, request);
    }

    /**
     * Asks for one sync as soon as the network allows.
     */
    public void requestSync() {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(SyncWorker.class)
                .setConstraints(networkConstraints())
                .build();
        // A plain enqueue, not unique work, so each call adds another run and several can wait at
        // once.
        WorkManager.getInstance(context).enqueue(request);
    }

    /**
     * Sends the cached events in one request; they are deleted only when the server took them.
     */
    public void sync() {
        EventDao eventDao = EventsDB.Companion.getDatabase().getEventDao();
        List<Event> events = eventDao.getAll();
        // An empty cache returns here, so no request is made.
        if (events.isEmpty()) {
            return;
        }
        JSONObject params = new JSONObject();
        try {
            JSONArray list = new JSONArray();
            for (Event event : events) {
                // Each event becomes an object with type and timestamp, and the id is not sent.
                // Two cached events give {"events": [{...}, {...}]}, in id order from getAll.
                list.put(new JSONObject().put("type", event.type).put("timestamp", event.timestamp));
            }
            params.put("events", list);
        } catch (JSONException e) {
            // On a JSON error nothing is sent, and the events stay for the next run.
            return;
        }
        CloudResponse response = new BdMelnoRex().sendRequest(SYNC_PATH, SYNC_METHOD, params, null);
        // A null response or any code other than 200 leaves the events cached, so they are sent
        // again on a later run.
        if (response == null || response.getCode() != 200) {
            return;
        }
        ApiResponse apiResponse;
        try {
            apiResponse = gson.fromJson(response.getBody(), ApiResponse.class);
        } catch (JsonParseException e) {
            return;
        }
        // Only the events read at the start are deleted, by primary key. Events inserted while the
        // request was out stay for the next sync.
        if (apiResponse != null && apiResponse.getError() == null) {
            eventDao.delete(events);
        }
    }
}
