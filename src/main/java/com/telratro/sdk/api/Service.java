/*
 * Keeps one process-wide analytics session and batches events for sending. init records app data,
 * builds the Connector, starts the session and schedules flushEvents on a single background
 * thread, every five seconds after a two-second delay. Callers enqueue with addEvent from any
 * thread. Each flush first tries onInit, then drains the whole queue and passes it to the
 * Connector as one array.
 */
package com.telratro.sdk.api;

import android.util.Log;

import com.telratro.sdk.WazzUserInfo;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Service {
    private static final String LOG_TAG = "WazzSdk";
    /**
     * Created eagerly when the class loads; getInstance always returns this one object.
     */
    private static Service ourInstance = new Service();
    private WazzUserInfo user;
    private String sessionId;
    private long sessionStartTime;
    private int appVersionCode;
    private long sessionLength = 0;
    private Connector connector;
    private boolean isInited = false;

    private Queue<Event> eventQueue = new LinkedList<>();
    private Queue<AbstractMap.SimpleEntry<String, Map<String, Object>>> onInitQueue = new LinkedList<>();
    private ScheduledExecutorService messageSenderThread = Executors.newSingleThreadScheduledExecutor();

    public static Service getInstance() {
        return ourInstance;
    }

    private Service() {
    }

    public void init(String token, String packageName, String locale, String country, int appVersionCode, WazzUserInfo user) {
        Log.i(LOG_TAG, "Init");

        this.appVersionCode = appVersionCode;

        connector = new Connector(token, packageName, locale, country, user);

        this.user = user;

        resumeSession();

        messageSenderThread.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                Service.this.flushEvents();
            }
        }, 2, 5, TimeUnit.SECONDS);
    }

    public void resumeSession() {
        // A session id created once survives later resumes; only the start time is reset.
        if (sessionId == null) {
            sessionId = UUID.randomUUID().toString();
        }

        sessionStartTime = System.currentTimeMillis();
    }

    public long getSessionLength() {
        // Example: with sessionLength 0 and a resume 30000 ms ago, this returns 30000.
        return sessionLength + System.currentTimeMillis() - sessionStartTime;
    }

    public void flushEvents() {
        // Events are drained and sent whether or not onInit managed to complete; connector and
        // user must already be set by init.
        if (!isInited) {
            onInit();
        }

        List<Event> events = new ArrayList<>();

        // Polls through the synchronized getEvent one item at a time, so an event added
        // concurrently either lands in this batch or waits for the next flush.
        do {
            Event event = getEvent();
            if (event == null) break;
            events.add(event);
        } while (true);

        if (events.size() > 0) {
            connector.sendStatMessage(events.toArray(new Event[events.size()]));
        }
    }

    public void onInit() {
        if (isInited) {
            return;
        }

        // Initialization is deferred until the user has an advertising id; until then every
        // scheduled flush retries it.
        if (user.getUserAdvertisingId() == null) {
            return;
        }

        isInited = true;
        // Drain the tasks that were waiting for initialization
        while (true) {
            final AbstractMap.SimpleEntry<String, Map<String, Object>> task = onInitQueue.poll();
            if (task == null) break;

            final String method = task.getKey();
            Log.i(LOG_TAG, "OnInitTask: " + method);
        }
    }

    /**
     * Synchronized together with getEvent because producer threads and the sender thread share the
     * plain LinkedList.
     */
    public synchronized void addEvent(Event event) {
        eventQueue.add(event);
    }

    public synchronized Event getEvent() {
        return eventQueue.poll();
    }

    public String getSessionId() {
        return sessionId;
    }

    public int getAppVersionCode() {
        return appVersionCode;
    }
}
