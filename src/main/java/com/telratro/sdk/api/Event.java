/*
 * Models one analytics event as a type plus a JSON details object stamped with its creation time.
 * getBase64 and toString wrap the details in an envelope that adds a fixed format value v, the app
 * version code, a snake_case event name and the session id; the version code and session id come
 * from the Service singleton. getBase64 then Base64-encodes that JSON without line breaks. Only
 * the custom type accepts extra cN fields through setCustomField.
 */
package com.telratro.sdk.api;

import android.util.Base64;
import android.util.Log;

import java.util.GregorianCalendar;

import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class Event {
    private static final String LOG_TAG = "WazzSdk";
    public Event.Type type;
    /**
     * The object stays mutable after construction, so callers may keep adding fields;
     * serialization reads it as it is at that moment.
     */
    public final JSONObject details = new JSONObject();

    public enum Type {
        LOAD_ACTIVITY,
        SEE_ALSO_CLICK,
        SEE_ALSO_REQUEST,
        AD_IMPRESSION,
        AD_BUTTON_CLICK,
        APP_LOAD,
        APP_INSTALL,
        REFERRER_RECEIVED,
        AD_REQUEST,
        CUSTOM_EVENT,
    }

    public Event(Type type) {
        this.type = type;

        try {
            // Wall-clock milliseconds at construction, so the timestamp marks when the event was
            // created, not when it is sent.
            details.put("timestamp", new GregorianCalendar().getTimeInMillis());
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error creating event: " + e.getMessage());
        }
    }

    /**
     * Returns null rather than throwing on any failure, including a null type, for which the
     * switch in typeToString throws.
     */
    public String getBase64() {
        try {
            JSONObject json = new JSONObject();
            json.put("v", 20200408);
            json.put("av", Service.getInstance().getAppVersionCode());
            json.put("event_name", typeToString(type));
            json.put("event_details", details);
            json.put("session_id", Service.getInstance().getSessionId());

            String message = json.toString();

            return Base64.encodeToString(message.getBytes(), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    public String toString() {
        try {
            JSONObject json = new JSONObject();
            json.put("v", 20200408);
            json.put("av", Service.getInstance().getAppVersionCode());
            json.put("event_name", typeToString(type));
            json.put("event_details", details);
            json.put("session_id", Service.getInstance().getSessionId());

            return json.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Stores value under the key "c" plus field, so field 3 becomes "c3"; calling again with the
     * same field replaces the earlier value.
     */
    public void setCustomField(int field, String value) throws Exception {
        if (type != Type.CUSTOM_EVENT) {
            throw new Exception("Only custom event can contain custom field");
        }
        details.put("c" + field, value);
    }

    private String typeToString(Type type) throws Exception {
        switch (type) {
            case LOAD_ACTIVITY:
                return "load_activity";
            case APP_LOAD:
                return "app_load";
            case APP_INSTALL:
                return "app_install";
            case AD_REQUEST:
                return "ad_request";
            case AD_IMPRESSION:
                return "ad_impression";
            case AD_BUTTON_CLICK:
                return "ad_button_click";
            case SEE_ALSO_REQUEST:
                return "see_also_request";
            case SEE_ALSO_CLICK:
                return "see_also_click";
            case REFERRER_RECEIVED:
                return "referrer_received";
            case CUSTOM_EVENT:
                return "custom_event";
        }

        throw new Exception();
    }
}
