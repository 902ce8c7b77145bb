/*
 * Tests SyncWorker and the event store it drains. Before each test, LocalCloud's HTTPS server
 * becomes the target and two events are stored. The worker posts them as an add_events RPC; it
 * deletes them after an answer carrying a total and keeps them after an error answer, returning
 * success both times. The last test checks ErrorDataAdapter, which reads error.data whether it is
 * a string, an object or a number.
 */
package com.lantavia.karma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.testing.TestWorkerBuilder;

import app.melnorex.LocalCloud;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lantavia.karma.cache.EventsDB;
import com.lantavia.karma.http.response.ApiResponse;
import com.lantavia.karma.http.response.ErrorDataAdapter;
import com.lantavia.karma.work.SyncWorker;
import com.lantavia.securepass.AppState;

import java.util.List;
import java.util.concurrent.Executors;

import o3.Event;
import o3.EventDao;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SyncWorkerTest extends AppState {
    private final Context context = RuntimeEnvironment.getApplication();
    private final EventDao dao = EventsDB.Companion.getDatabase().getEventDao();
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        server = LocalCloud.start(context);
        // Timestamps 1000 and 2000; the tests expect getAll to return them in this order.
        dao.insert(new Event("keep_alive", 1000));
        dao.insert(new Event("login", 2000));
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * One answer is queued per run, and doWork is called directly, so the worker's request and its
     * effects are complete when this returns.
     */
    private ListenableWorker.Result runWorker(String answer) {
        server.enqueue(new MockResponse().setBody(answer));
        return TestWorkerBuilder.from(context, SyncWorker.class, Executors.newSingleThreadExecutor()).build().doWork();
    }

    @Test
    public void daoKeepsReadsAndDeletesEvents() {
        List<Event> events = dao.getAll();
        assertEquals("keep_alive", events.get(0).type);
        assertEquals(2000, events.get(1).timestamp);
        dao.delete(events.subList(0, 1));
        assertEquals("login", dao.getAll().get(0).type);
    }

    @Test
    public void syncSendsTheEventsAndDeletesWhatTheServerTook() throws Exception {
        // The total is sent as the string "2", matching the two stored events, and both are then
        // deleted.
        assertEquals(ListenableWorker.Result.success(), runWorker("{\"id\":1,\"total\":\"2\"}"));

        JSONObject envelope = new JSONObject(server.takeRequest().getBody().readUtf8());
        assertEquals("add_events", envelope.getString("method"));
        // The events go out in stored order, so the second entry is the login event.
        assertEquals("login", envelope.getJSONObject("params").getJSONArray("events").getJSONObject(1).getString("type"));
        assertTrue(dao.getAll().isEmpty());
    }

    @Test
    public void failedSyncKeepsTheEvents() {
        // An error answer still yields success, so the run is not retried; the two events stay
        // stored for a later sync.
        assertEquals(ListenableWorker.Result.success(), runWorker("{\"error\":{\"message\":\"rejected\",\"data\":\"quota\"}}"));
        assertEquals(2, dao.getAll().size());
    }

    @Test
    public void errorDataIsReadFromAStringOrAnObjectAndWrittenBack() {
        ErrorDataAdapter adapter = new ErrorDataAdapter();
        // The adapter reads through its gson field, so the field has to be set before the adapter
        // is registered and used.
        adapter.gson = new Gson();
        Gson gson = new GsonBuilder().registerTypeAdapter(ApiResponse.ResponseError.ErrorData.class, adapter).create();

        ApiResponse text = gson.fromJson("{\"error\":{\"data\":\"quota\"}}", ApiResponse.class);
        // A plain string in data becomes an ErrorData whose message is that string.
        assertEquals("{\"message\":\"quota\"}", gson.toJson(text.getError().getData()));

        ApiResponse object = gson.fromJson("{\"error\":{\"data\":{\"message\":\"m\",\"events_error\":[{\"id\":3}]}}}", ApiResponse.class);
        assertEquals(1, object.getError().getData().getEventsError().size());
        // The id comes back as 3.0 because the untyped list entry is read as a map and its number
        // as a double.
        assertEquals("{\"message\":\"m\",\"events_error\":[{\"id\":3.0}]}", gson.toJson(object.getError().getData()));

        ApiResponse number = gson.fromJson("{\"error\":{\"data\":5,\"message\":\"rejected\"},\"id\":1}", ApiResponse.class);
        // A number in data gives an empty ErrorData, written back as {}.
        assertEquals("{}", gson.toJson(number.getError().getData()));
    }
}
