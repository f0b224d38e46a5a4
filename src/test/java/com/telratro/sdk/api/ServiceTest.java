/*
 * Tests Service's event queue against a real local server. Before each test StatsServer starts,
 * Connector.serverUrl is pointed at it, and the lines the server prints go into a buffer that
 * received() splits. Service.getInstance() is shared by all tests, and init is called again for
 * each. The tests check the order and JSON of flushed events, that the advertising id is read at
 * each send, that no event is lost while another thread adds, and that custom fields are refused
 * on other event types.
 */
package com.telratro.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import com.telratro.sdk.WazzUserInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import statsserver.StatsServer;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private HttpServer server;

    @Before
    public void startServer() throws IOException {
        // Port 0 asks for any free port, so the URL is built from the port the server actually
        // got.
        server = StatsServer.start(0, new PrintStream(received, true));
        Connector.serverUrl = "http://localhost:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static Service init(WazzUserInfo user) {
        Service.getInstance().init("token1", "com.game", "ru", "RU", 42, user);
        return Service.getInstance();
    }

    /** The lines the server printed: "token package advertisingId: event JSON". */
    private List<String> received() {
        String text = received.toString();
        // Splitting an empty string gives one empty line, so an empty buffer is mapped to an empty
        // list instead.
        return text.isEmpty() ? List.of() : List.of(text.split("\n"));
    }

    @Test
    public void flushSendsQueuedEventsInOrder() throws Exception {
        WazzUserInfo user = new WazzUserInfo();
        user.setUserAdvertisingId("ad-1");
        Service service = init(user);

        service.addEvent(new Event(Event.Type.APP_LOAD));
        service.addEvent(new CustomEvent("level", "5"));
        service.flushEvents();

        List<String> lines = received();
        assertEquals(2, lines.size());
        String prefix = "token1 com.game ad-1: ";
        assertTrue(lines.get(0).startsWith(prefix));
        JSONObject load = new JSONObject(lines.get(0).substring(prefix.length()));
        assertEquals(20200408, load.getInt("v"));
        // av is the 42 that init passed in.
        assertEquals(42, load.getInt("av"));
        assertEquals("app_load", load.getString("event_name"));
        assertTrue(load.getJSONObject("event_details").getLong("timestamp") > 0);
        assertEquals(service.getSessionId(), load.getString("session_id"));
        JSONObject custom = new JSONObject(lines.get(1).substring(prefix.length())).getJSONObject("event_details");
        assertEquals("level", custom.getString("c1"));
        assertEquals("5", custom.getString("c2"));

        // An empty queue sends nothing.
        service.flushEvents();
        assertEquals(2, received().size());
    }

    @Test
    public void eventsFlushBeforeAdvertisingIdArrives() {
        WazzUserInfo user = new WazzUserInfo();
        Service service = init(user);

        service.addEvent(new Event(Event.Type.APP_INSTALL));
        service.flushEvents();
        user.setUserAdvertisingId("ad-2");
        service.addEvent(new Event(Event.Type.APP_LOAD));
        service.flushEvents();

        List<String> lines = received();
        assertEquals(2, lines.size());
        // The id was still null at the first flush, so aid went empty and the server printed
        // nothing between package and colon.
        assertTrue(lines.get(0).startsWith("token1 com.game : {"));
        assertTrue(lines.get(1).startsWith("token1 com.game ad-2: {"));
    }

    @Test
    public void eventsAddedWhileTheSenderPollsAreKept() throws Exception {
        Service service = Service.getInstance();
        Event event = new Event(Event.Type.AD_IMPRESSION);
        Thread game = new Thread(() -> {
            for (int i = 0; i < 200000; i++) {
                service.addEvent(event);
            }
        });
        game.start();
        int polled = 0;
        boolean adding;
        do {
            // isAlive is read before draining, so after the adding thread ends one more full drain
            // runs and no late event is left queued.
            adding = game.isAlive();
            while (service.getEvent() != null) {
                polled++;
            }
        } while (adding);

        // Earlier tests' timed flushes may take some of the events to the server.
        for (int wait = 0; polled + received().size() < 200000 && wait < 100; wait++) {
            Thread.sleep(20);
        }
        // Each of the 200000 additions is counted once, either polled here or already received by
        // the server.
        assertEquals(200000, polled + received().size());
    }

    @Test
    public void customFieldsOnlyOnCustomEvents() {
        try {
            new Event(Event.Type.AD_REQUEST).setCustomField(1, "x");
            fail();
        } catch (Exception expected) {
            assertEquals("Only custom event can contain custom field", expected.getMessage());
        }
    }
}
