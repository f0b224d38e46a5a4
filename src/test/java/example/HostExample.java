/*
 * Runs the host's steps in order. It inits Service, queues an app-load and a custom event and
 * flushes them to statsUrl. Then it inits Sdk, buys, types the email into the dialog and confirms.
 * It starts ProxyActivity from the intent buy left, runs the payment form activity ProxyActivity
 * started and hands that form's result back to ProxyActivity. A property left unset falls back to
 * its default.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.telratro.sdk.WazzUserInfo;
import com.telratro.sdk.api.Connector;
import com.telratro.sdk.api.CustomEvent;
import com.telratro.sdk.api.Event;
import com.telratro.sdk.api.Service;
import com.telratro.tinkoff.iap.ProxyActivity;
import com.telratro.tinkoff.iap.R;
import com.telratro.tinkoff.iap.Sdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import ru.tinkoff.acquiring.sdk.redesign.mainform.PaymentFormActivity;

/**
 * Plays the Unity host's part under Robolectric, and no more: sends stats events to the stats
 * server, buys through the email dialog, ProxyActivity and the stand-in payment form, and prints
 * what Unity was sent. Inputs are system properties (-Dsku=... on the mvn command line).
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    private static String input(String name, String value) {
        return System.getProperty(name, value);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() {
        // Without -DstatsUrl the events go to Connector's default address.
        Connector.serverUrl = input("statsUrl", Connector.serverUrl);
        WazzUserInfo user = new WazzUserInfo();
        user.setUserAdvertisingId(input("adId", "ad-0001"));
        Service.getInstance().init(input("token", "demo-token"), "com.example.game", "ru", "RU", 1, user);
        Service.getInstance().addEvent(new Event(Event.Type.APP_LOAD));
        // custom is split on commas, so the default level,5 gives CustomEvent("level", "5").
        Service.getInstance().addEvent(new CustomEvent(input("custom", "level,5").split(",")));
        Service.getInstance().flushEvents();

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Sdk sdk = new Sdk();
        sdk.init(host, input("terminalKey", "DemoTerminal"), input("publicKey", "demo-public-key"), true);
        sdk.buy(input("userId", "user-1"), input("sku", "gems_100"), input("orderId", "order-1"),
                input("title", "Gems"), input("desc", "100 gems"), Integer.parseInt(input("price", "14999")));
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.email_input)).setText(input("email", "player@example.com"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        Intent purchase = shadowOf(host).getNextStartedActivity();
        // Null when nothing was started, as when a malformed email keeps the dialog open; the
        // purchase steps are then skipped.
        if (purchase != null) {
            ProxyActivity proxy = Robolectric.buildActivity(ProxyActivity.class, purchase).setup().get();
            Intent formIntent = shadowOf(proxy).getNextStartedActivity();
            if (formIntent != null) {
                Activity form = Robolectric.buildActivity(PaymentFormActivity.class, formIntent).setup().get();
                // The form's own result code and data are handed back as ProxyActivity's activity
                // result, which it turns into the message for Unity.
                shadowOf(proxy).receiveResult(formIntent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
            }
        }

        System.out.println("Unity was sent: " + ShadowLog.getLogsForTag("Unity").stream().map(log -> log.msg).toList());
    }
}
