/*
 * Runs purchases for a Unity game through the acquiring SDK. init stores the activity and terminal
 * keys and prepares the acquiring client. buy first gets a receipt email, either from saved
 * preferences or from a dialog, then hands the order, the handler and the email to ProxyActivity.
 * Status changes go to the handler given to buy, or to this class, which forwards them to Unity.
 * init must run first, since buy uses the stored activity.
 */
package com.telratro.tinkoff.iap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import java.util.regex.Pattern;

import kotlin.Unit;

import ru.tinkoff.acquiring.sdk.AcquiringSdk;
import ru.tinkoff.acquiring.sdk.TinkoffAcquiring;
import ru.tinkoff.acquiring.sdk.models.enums.ResponseStatus;
import ru.tinkoff.acquiring.sdk.requests.GetStateRequest;

public class Sdk implements ISdkHandler {
    /**
     * Static, so the keys set by the latest init are shared by every instance; they are null until
     * then.
     */
    public static String TerminalKey = null;
    public static String PublicKey = null;

    public static String LOG_TAG = "WTinkoff";
    private TinkoffAcquiring tinkoffAcquiring = null;
    private Activity activity = null;

    public void init(Activity activity, String terminalKey, String publicKey, boolean isTest) {
        this.activity = activity;
        TerminalKey = terminalKey;
        PublicKey = publicKey;

        AcquiringSdk.Companion.setDebug(isTest);
        tinkoffAcquiring = new TinkoffAcquiring(activity.getApplicationContext(), terminalKey, publicKey);

        tinkoffAcquiring.initTinkoffPayPaymentSession();
    }

    public void buy(String userId, String sku, String orderId, String title, String desc, int priceX100){
        // A null handler makes this instance the receiver, so status changes go to Unity.
        this.buy(null, userId, sku, orderId, title, desc, priceX100);
    }

    private void showUserInfoDialog(IBuyHandler onComplete, ISdkHandler handler, String sku, String orderId){
        final SharedPreferences sharedPref = activity.getSharedPreferences("watinkoff-iap", Context.MODE_PRIVATE);

        final String prefEmail = sharedPref.getString("email_receipt", null);
        // A saved address that matches skips the dialog and continues on the calling thread. The
        // pattern needs one or more characters, an @, then one or more non-whitespace characters
        // to the end: "a@b" passes, while "a@b c" and "@b" do not.
        if(prefEmail != null && Pattern.compile("^(.+)@(\\S+)$").matcher(prefEmail).matches()) {
            onComplete.buy(prefEmail);
            return;
        }
        // Dialog work must run on the UI thread, so the method returns before the user answers.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                final LayoutInflater inflater = activity.getLayoutInflater();

                // The positive button gets a null listener here and a real one in onShow, because
                // a listener set through the builder would close the dialog even when the address
                // is invalid. setCancelable(false) blocks back-key and outside-touch dismissal, so
                // only the two buttons end the dialog.
                builder.setView(inflater.inflate(R.layout.user_info, null))
                        .setPositiveButton("Далее", null)
                        .setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            dialog.dismiss();
                            // Cancel is reported with status 0 through the given handler.
                            handler.OnPurchaseChanged(sku, orderId, 0);
                            }
                        })
                        .setCancelable(false);

                final AlertDialog dialog = builder.create();

                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {

                        Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        b.setOnClickListener(new View.OnClickListener() {
                            @Override

                            public void onClick(View view) {
                                String email = ((EditText) dialog.findViewById(R.id.email_input)).getText().toString();

                                if (email != null && Pattern.compile("^(.+)@(\\S+)$").matcher(email).matches()) {
                                    final SharedPreferences.Editor editor = sharedPref.edit();
                                    // The valid address is saved so later purchases skip the
                                    // dialog; apply writes it in the background.
                                    editor.putString("email_receipt", email);
                                    editor.apply();

                                    dialog.dismiss();
                                    onComplete.buy(email);
                                } else {
                                    final TextView warn = dialog.findViewById(R.id.email_warn);
                                    warn.setVisibility(View.VISIBLE);
                                }
                            }
                        });

                    }
                });

                dialog.show();
            }
        });
    }

    public void buy(ISdkHandler handler, String userId, String sku, String orderId, String title, String desc, int priceX100) {

        showUserInfoDialog(new IBuyHandler() {
            @Override
            public void buy(String userEmail) {
                // The handler falls back to this instance exactly as on the cancel path, so cancel
                // and purchase results reach the same receiver.
                ProxyActivity.Companion.launch(activity, handler != null ? handler : Sdk.this, userId, sku, orderId, title, desc, priceX100, userEmail);
            }
        } ,handler != null ? handler : Sdk.this, sku, orderId);
    }

    public void OnPurchaseChanged(String productId, String uid, int status) {
        Log.d(LOG_TAG, "Pass callback to Unity: " +  productId + "_" + status);
        // Example: product "gems", status 0 and uid "42" send "gems|0|42" to method
        // OnPurchaseChanged of the Unity object Purchaser2Ru; the log line leaves out the uid.
        UnityPlayer.UnitySendMessage("Purchaser2Ru", "OnPurchaseChanged", productId + "|" + status + "|" + uid);
    }

    private void checkState(final long paymentId) {
        // The Kotlin builder lambda sets the payment id and must return Unit.INSTANCE.
        final GetStateRequest request = tinkoffAcquiring.getSdk().getState(r -> {
            r.setPaymentId(paymentId);
            return Unit.INSTANCE;
        });

        // execute runs on a new thread so the caller is not blocked; both callbacks return
        // Unit.INSTANCE as the Kotlin function types require.
        new Thread(() -> request.execute(
                r -> {
                    ResponseStatus status = r.getStatus();
                    if (status == ResponseStatus.AUTHORIZED || status == ResponseStatus.CONFIRMED) {
                        String orderId = r.getOrderId();
                    }
                    return Unit.INSTANCE;
                },
                e -> {
                    return Unit.INSTANCE;
                }
        )).start();
    }
}
