/*
 * Drives Sdk's purchase flow under Robolectric. buy shows an AlertDialog asking for an email
 * unless one is stored in the watinkoff-iap preferences. It then starts ProxyActivity with sku,
 * order id, price and email in its extras. ProxyActivity opens the payment form and turns its
 * result into a status for Unity, or for a handler given to buy; what Unity was sent is read back
 * from the log under the tag Unity.
 */
package com.telratro.tinkoff.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import ru.tinkoff.acquiring.sdk.AcquiringSdk;
import ru.tinkoff.acquiring.sdk.models.Item;
import ru.tinkoff.acquiring.sdk.models.options.screen.PaymentOptions;
import ru.tinkoff.acquiring.sdk.redesign.mainform.MainFormLauncher;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    private Activity host;
    private Sdk sdk;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        sdk = new Sdk();
        sdk.init(host, "terminal-1", "public-key", true);
    }

    private static void idle() {
        // Runs the tasks waiting on the main looper, so any work left there by buy or a button
        // click has run before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog buyThroughDialog() {
        sdk.buy("user1", "gems", "order7", "Gems", "100 gems", 14999);
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private Intent buyWithStoredEmail(int priceX100) {
        // commit writes the preferences at once, so the email is stored before buy reads it.
        host.getSharedPreferences("watinkoff-iap", Context.MODE_PRIVATE).edit()
                .putString("email_receipt", "a@b.ru").commit();
        sdk.buy("user1", "gems", "order7", "Gems", "100 gems", priceX100);
        // With an email stored no dialog is shown, so the next started activity is the
        // ProxyActivity intent.
        return shadowOf(host).getNextStartedActivity();
    }

    private static ProxyActivity startProxy(Intent intent) {
        return Robolectric.buildActivity(ProxyActivity.class, intent).setup().get();
    }

    private static List<String> unityMessages() {
        // Each entry reads GameObject.method: message, the form in which UnityPlayer logs.
        return ShadowLog.getLogsForTag("Unity").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    @Test
    public void dialogKeepsInvalidEmailAndStoresValidOne() {
        AlertDialog dialog = buyThroughDialog();
        EditText input = dialog.findViewById(R.id.email_input);

        input.setText("not-an-email");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // A malformed email keeps the dialog open with its warning shown and starts nothing.
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.email_warn).getVisibility());
        assertNull(shadowOf(host).getNextStartedActivity());

        input.setText("player@mail.ru");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        Intent proxy = shadowOf(host).getNextStartedActivity();
        assertEquals(ProxyActivity.class.getName(), proxy.getComponent().getClassName());
        assertEquals("gems", proxy.getStringExtra("sku"));
        assertEquals("order7", proxy.getStringExtra("orderId"));
        assertEquals(14999, proxy.getIntExtra("priceX100", 0));
        assertEquals("player@mail.ru", proxy.getStringExtra("email"));

        // The stored email skips the dialog next time.
        sdk.buy("user1", "gems", "order8", "Gems", "100 gems", 14999);
        idle();
        // The first dialog is still the latest, so the second buy showed none.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("player@mail.ru", shadowOf(host).getNextStartedActivity().getStringExtra("email"));
    }

    @Test
    public void cancelSendsUnityStatusZero() {
        AlertDialog dialog = buyThroughDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();

        assertFalse(dialog.isShowing());
        assertNull(shadowOf(host).getNextStartedActivity());
        // Cancel sends status 0 as sku|status|orderId.
        assertEquals(List.of("Purchaser2Ru.OnPurchaseChanged: gems|0|order7"), unityMessages());

        // A caller's own handler learns of the cancel instead of Unity.
        List<String> handled = new ArrayList<>();
        // The handler's uid receives the order id: the expected gems|0|order8 carries order8, not
        // user1.
        sdk.buy((productId, uid, status) -> handled.add(productId + "|" + status + "|" + uid),
                "user1", "gems", "order8", "Gems", "100 gems", 14999);
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(List.of("gems|0|order8"), handled);
        // Still one Unity message: with a handler given, the second cancel went only to it.
        assertEquals(1, unityMessages().size());
    }

    @Test
    public void proxyActivityLaunchesPaymentForm() {
        ProxyActivity proxy = startProxy(buyWithStoredEmail(14999));
        Intent form = shadowOf(proxy).getNextStartedActivityForResult().intent;
        PaymentOptions options = (PaymentOptions) form.getSerializableExtra(MainFormLauncher.EXTRA_OPTIONS);

        // priceX100 14999, that is 149.99, is passed unchanged as the order's coins and as the
        // item's price and amount.
        assertEquals(14999, options.getOrder().getAmount().getCoins());
        assertEquals("order7", options.getOrder().getId());
        Item item = options.getOrder().getReceipt().getItems().get(0);
        assertEquals(14999, item.getPrice());
        assertEquals(14999, item.getAmount());
        assertEquals("a@b.ru", options.getCustomer().getEmail());
        assertEquals("user1", options.getCustomer().getCustomerKey());
        assertEquals("terminal-1", options.getTerminalKey());
        assertEquals("public-key", options.getPublicKey());
        // The last init argument, true, set the acquiring SDK's debug flag.
        assertTrue(AcquiringSdk.Companion.isDebug());
    }

    @Test
    public void paymentFormResultReachesUnity() {
        int[] resultCodes = {Activity.RESULT_OK, MainFormLauncher.RESULT_ERROR, Activity.RESULT_CANCELED};
        for (int i = 0; i < resultCodes.length; i++) {
            ProxyActivity proxy = startProxy(buyWithStoredEmail(14999));
            Intent form = shadowOf(proxy).getNextStartedActivityForResult().intent;
            shadowOf(proxy).receiveResult(form, resultCodes[i], null);

            assertTrue(proxy.isFinishing());
            List<String> messages = unityMessages();
            // The status is the code's position plus one: RESULT_OK gives 1, RESULT_ERROR 2,
            // RESULT_CANCELED 3.
            assertEquals("Purchaser2Ru.OnPurchaseChanged: gems|" + (i + 1) + "|order7", messages.get(messages.size() - 1));
        }
    }

    @Test
    public void proxyActivityWithoutFullOrderFinishesSilently() {
        Intent missingSku = buyWithStoredEmail(14999);
        missingSku.removeExtra("sku");
        // A price of 0 still starts ProxyActivity, which then finishes on it as on a missing
        // field.
        Intent noPrice = buyWithStoredEmail(0);

        // An intent with no extras, one lacking sku and one with price 0 each make ProxyActivity
        // finish without starting the form.
        for (Intent intent : List.of(new Intent(host, ProxyActivity.class), missingSku, noPrice)) {
            ProxyActivity proxy = startProxy(intent);
            assertTrue(proxy.isFinishing());
            assertNull(shadowOf(proxy).getNextStartedActivity());
        }
        assertTrue(unityMessages().isEmpty());
    }
}
