// Stand-in for the acquiring SDK's payment form. The form takes no payment: it always answers
// Canceled. Only a caller that delivers RESULT_OK itself (a test) gets Success.
package ru.tinkoff.acquiring.sdk.redesign.mainform

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContract
import ru.tinkoff.acquiring.sdk.models.options.screen.PaymentOptions

object MainFormLauncher {
    const val EXTRA_OPTIONS = "payment_options"
    const val RESULT_ERROR = 500

    sealed class Result
    object Success : Result()
    object Error : Result()
    object Canceled : Result()

    class StartData(val paymentOptions: PaymentOptions)

    object Contract : ActivityResultContract<StartData, Result>() {
        override fun createIntent(context: Context, input: StartData) =
            Intent(context, PaymentFormActivity::class.java).putExtra(EXTRA_OPTIONS, input.paymentOptions)

        /**
         * The intent is ignored, so results carry none of the payment id or error the SDK reads
         * from its extras.
         */
        override fun parseResult(resultCode: Int, intent: Intent?) = when (resultCode) {
            Activity.RESULT_OK -> Success
            RESULT_ERROR -> Error
            else -> Canceled
        }
    }
}

class PaymentFormActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setResult(RESULT_CANCELED)
        finish()
    }
}
