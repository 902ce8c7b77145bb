/*
 * Tests the network client against local HTTPS mock servers that LocalCloud puts into the server
 * list. The cases are failover across listed servers, the error built when no server answers,
 * refresh of a stale server list from /bdnc/config, a guard that stops a method after three errors
 * until a set time has passed, form posts, parsing of CloudResponse bodies including an event for
 * invalid credentials, and logging to a file that must be turned on. Each test queues answers with
 * answer(), calls send(), then reads what the server recorded; tearDown shuts the server, turns
 * logging off and restores the real clock.
 */
package app.melnorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.lantavia.securepass.AppState;
import com.lantavia.securepass.R;

import common.Logger;

import events.InvalidCredentialsEvent;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.joda.time.DateTimeUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BdMelnoRexTest extends AppState {
    private final Context context = RuntimeEnvironment.getApplication();
    private MockWebServer server;
    private InvalidCredentialsEvent invalidCredentials;

    @Before
    public void setUp() throws Exception {
        // LocalCloud points the default server and the saved list at this server and marks the
        // list as just refreshed, so no config fetch happens unless a test backdates the refresh
        // time.
        server = LocalCloud.start(context);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        // Logger.enabled and the fixed clock are static and would otherwise leak into the next
        // test.
        Logger.enabled = false;
        DateTimeUtils.setCurrentMillisSystem();
    }

    /**
     * Preference file in which the client keeps its server list and the time of its last refresh.
     */
    private SharedPreferences prefs() {
        return context.getSharedPreferences("bd.connect", 0);
    }

    /**
     * Queues the same answer `times` times; MockWebServer hands out queued answers in order, one
     * per request.
     */
    private void answer(int code, String body, int times) {
        for (int i = 0; i < times; i++) {
            server.enqueue(new MockResponse().setResponseCode(code).setBody(body));
        }
    }

    /**
     * Every request goes to path rpc/items with `method` as the RPC name; the second JSON object
     * is sent as params.connect_source, as the first test checks.
     */
    private CloudResponse send(BdMelnoRex client, String method) throws Exception {
        return client.sendRequest("rpc/items", method, new JSONObject().put("q", 1), new JSONObject().put("app", "test"));
    }

    @Test
    public void sendRequestFallsBackToTheNextServerThatAnswers() throws Exception {
        MockWebServer failing = LocalCloud.start(context);
        // The first listed server fails four times, and the second fails once and then answers
        // 200. The final 200, together with four requests on the first server and two on the
        // second, shows that the client keeps retrying after a 503 and moves on to the next
        // server.
        for (int i = 0; i < 4; i++) {
            failing.enqueue(new MockResponse().setResponseCode(503).setBody("down"));
        }
        answer(503, "busy", 1);
        answer(200, "{\"id\":1,\"result\":{\"ok\":true}}", 1);
        prefs().edit().putString("dispatch_list", new JSONArray(Arrays.asList(
                "https://localhost:" + failing.getPort(), "https://localhost:" + server.getPort())).toString()).commit();

        CloudResponse response = send(new BdMelnoRex(), "items_get");

        assertEquals(200, response.getCode());
        assertTrue(response.getResultJson().getBoolean("ok"));
        assertEquals(4, failing.getRequestCount());
        // The first recorded request is the one that got "busy"; the checks below run on the
        // second one, which got the 200.
        server.takeRequest();
        RecordedRequest request = server.takeRequest();
        assertEquals("/rpc/items", request.getPath());
        assertEquals(context.getString(R.string.client_key), request.getHeader("X-Nimbus-ClientId"));
        assertEquals(BdMelnoRex.getClientUuid(), request.getHeader("X-Nimbus-UUID"));
        assertTrue(request.getHeader("User-Agent").startsWith("com.lantavia.securepass/1.0 (Android "));
        JSONObject envelope = new JSONObject(request.getBody().readUtf8());
        assertEquals("2.0", envelope.getString("jsonrpc"));
        assertEquals("items_get", envelope.getString("method"));
        assertEquals(1, envelope.getJSONObject("params").getInt("q"));
        assertEquals("test", envelope.getJSONObject("params").getJSONObject("connect_source").getString("app"));
        failing.shutdown();
    }

    @Test
    public void noServerAnsweringGivesTheSynthesizedError() throws Exception {
        BdMelnoRex client = new BdMelnoRex();
        // With the client disabled, the one queued 500 is the final answer. The code stays 500 and
        // the body "  overloaded " is trimmed and wrapped as {"error":"overloaded"}.
        client.setEnabled(false);
        answer(500, "  overloaded ", 1);

        CloudResponse response = send(client, "items_get");

        assertEquals(500, response.getCode());
        assertEquals("{\"error\":\"overloaded\"}", response.getBody());
        assertEquals("overloaded", response.getErrorJson().getString("error"));
    }

    @Test
    public void staleServerListIsRefreshedFromConfigAndSaved() throws Exception {
        // A refresh time of 0 makes the list stale, so the next send fetches /bdnc/config before
        // the RPC.
        prefs().edit().putLong("dispatch_last_refresh_time", 0).commit();
        String local = CloudPrefs.getInstance().getDefaultServer();
        answer(200, "{\"benchmarkInterval\":7200,\"servers\":[\"backup.example\",\"https://backup2.example/\"]}", 1);
        answer(200, "{\"result\":{}}", 1);

        assertEquals(200, send(new BdMelnoRex(), "items_get").getCode());

        assertEquals("/bdnc/config", server.takeRequest().getPath());
        assertEquals("/rpc/items", server.takeRequest().getPath());
        assertEquals(7200, CloudPrefs.getInstance().getBenchmarkInterval());
        assertEquals(local, CloudPrefs.getInstance().getServerList().get(0));
        assertEquals(3, CloudPrefs.getInstance().getServerList().size());
        assertTrue(CloudPrefs.getInstance().getServerList().contains("https://backup.example"));
        assertTrue(CloudPrefs.getInstance().getServerList().contains("https://backup2.example"));

        // The second send goes straight to rpc/items, which shows that the new refresh time was
        // saved.
        answer(200, "{\"result\":{}}", 1);
        assertEquals(200, send(new BdMelnoRex(), "items_get").getCode());
        assertEquals("/rpc/items", server.takeRequest().getPath());
    }

    @Test
    public void guardianBlocksAnEndpointAfterThreeErrorsUntilItsTimeIsUp() throws Exception {
        BdMelnoRex client = new BdMelnoRex();
        client.setEnabled(false);
        // Three 502 answers for items_get make the guard block that method.
        answer(502, "bad gateway", 3);
        for (int i = 0; i < 3; i++) {
            send(client, "items_get");
        }

        // The fourth call still returns 502 "bad gateway", but the request count stays at 3: the
        // guard repeats the last error without contacting the server.
        CloudResponse blocked = send(client, "items_get");
        assertEquals(502, blocked.getCode());
        assertEquals("bad gateway", blocked.getBody());
        assertEquals(3, server.getRequestCount());

        answer(200, "{\"result\":{}}", 1);
        // A different method is not blocked, so the guard counts errors per method.
        assertEquals(200, send(client, "items_other").getCode());

        // Moving the fixed clock five minutes ahead ends the block. The next items_get reaches the
        // server and gets 200, the one after that gets the queued 502, and the total becomes 3 + 1
        // + 2 = 6.
        DateTimeUtils.setCurrentMillisFixed(System.currentTimeMillis() + 5 * 60 * 1000L);
        answer(200, "{\"result\":{}}", 1);
        answer(502, "bad gateway", 1);
        assertEquals(200, send(client, "items_get").getCode());
        assertEquals(502, send(client, "items_get").getCode());
        assertEquals(6, server.getRequestCount());
    }

    @Test
    public void postFormSendsTheNonNullHeaders() throws Exception {
        // A plain HTTP server outside LocalCloud, since postForm takes a full URL instead of
        // choosing from the server list.
        MockWebServer plain = new MockWebServer();
        plain.enqueue(new MockResponse().setResponseCode(201).setBody("created"));
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Token", "abc");
        // A header with a null value must be left out of the request, as the assertion below
        // checks.
        headers.put("X-Empty", null);

        CloudResponse response = new BdMelnoRex().postForm(plain.url("/form").toString(), headers);

        assertEquals(201, response.getCode());
        assertEquals("created", response.getBody());
        RecordedRequest request = plain.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("abc", request.getHeader("X-Token"));
        assertNull(request.getHeader("X-Empty"));
        assertEquals(0, request.getBodySize());
        plain.shutdown();
    }

    /**
     * Subscriber on the default EventBus; it is registered only while the response below is being
     * built.
     */
    @Subscribe
    public void onInvalidCredentials(InvalidCredentialsEvent event) {
        invalidCredentials = event;
    }

    @Test
    public void responseReadsErrorsResultsAndInvalidCredentials() throws Exception {
        // Result code rules: error.data.code (7) wins over error.code (5), error.code is used when
        // data has no code, and a body with no error gives -101.
        assertEquals(7, new CloudResponse(200, "{\"error\":{\"code\":5,\"data\":{\"code\":7}}}").getResultCode());
        assertEquals(5, new CloudResponse(200, "{\"error\":{\"code\":5}}").getResultCode());
        assertEquals(-101, new CloudResponse(200, "{\"result\":{\"a\":1}}").getResultCode());
        // A result that is an array gives a null result object, and a body that is not JSON gives
        // a null body object.
        assertNull(new CloudResponse(200, "{\"result\":[1]}").getResultJson());
        assertNull(new CloudResponse(200, "not json").getBodyJson());

        EventBus.getDefault().register(this);
        try {
            // Building the response is enough to post the event, with the reason taken from
            // error.data.reason. Unregistering in finally keeps this test instance off the shared
            // default bus in later tests.
            new CloudResponse(200, "{\"error\":{\"code\":32004,\"data\":{\"reason\":\"expired\"}}}");
        } finally {
            EventBus.getDefault().unregister(this);
        }
        assertEquals("expired", invalidCredentials.getReason());
    }

    @Test
    public void logFileIsWrittenOnlyWhenLoggingIsOn() throws Exception {
        File log = new File(context.getFilesDir(), "MelnoRexLog/BdMelnoRexLogs.txt");
        // Two answers are queued for the two sends, one with logging off and one with it on.
        answer(200, "{\"result\":{}}", 2);
        send(new BdMelnoRex(), "items_get");
        // Logging starts off because tearDown resets it after every test, so the first send leaves
        // no file.
        assertFalse(log.exists());

        Logger.enabled = true;
        send(new BdMelnoRex(), "items_get");
        String text = new String(java.nio.file.Files.readAllBytes(log.toPath()));
        assertTrue(text.contains("making POST request"));
        assertTrue(text.contains("\"method\":\"items_get\""));
    }
}
