/*
 * Takes a purchase request from a calling activity, runs the acquiring SDK's main payment form for
 * it, and reports the outcome through a handler. launch stores the handler in the companion object
 * and passes the order data as intent extras. onCreate copies those extras into the shared order
 * object, checks them, builds PaymentOptions and starts the form. When the form closes, the result
 * becomes a numeric code that is sent with sku and orderId to the handler. The order fields are
 * then cleared and the activity finishes.
 */
package com.telratro.tinkoff.iap

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import ru.tinkoff.acquiring.sdk.localization.AsdkSource
import ru.tinkoff.acquiring.sdk.localization.Language
import ru.tinkoff.acquiring.sdk.models.Item
import ru.tinkoff.acquiring.sdk.models.Receipt
import ru.tinkoff.acquiring.sdk.models.enums.CheckType
import ru.tinkoff.acquiring.sdk.models.enums.Tax
import ru.tinkoff.acquiring.sdk.models.enums.Taxation
import ru.tinkoff.acquiring.sdk.models.options.screen.PaymentOptions
import ru.tinkoff.acquiring.sdk.redesign.mainform.MainFormLauncher
import ru.tinkoff.acquiring.sdk.utils.Money

/**
 * Hosts the payment form for one purchase and finishes itself once the form returns or the input
 * is rejected.
 */
class ProxyActivity:  ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Log.d(Sdk.LOG_TAG, "Temp activity created")

        // Without extras there is no order to pay for, so the activity closes without calling the
        // handler.
        if(intent.extras==null) {
            finish()
            return
        }

        order.userId = intent.extras?.getString("userId")
        order.orderId = intent.extras?.getString("orderId")
        order.sku = intent.extras?.getString("sku")
        order.title = intent.extras?.getString("title")
        order.desc = intent.extras?.getString("desc")
        // Bundle.getInt returns 0 for a missing key, so an absent price becomes 0 and is rejected
        // by the check below.
        order.priceX100 = intent.extras?.getInt("priceX100")
        order.email = intent.extras?.getString("email")

        Log.d(Sdk.LOG_TAG, "Try Buy: ${order.orderId} for price RUB ${order.priceX100}")

        // Any missing field or a zero price ends the activity silently, and the handler is not
        // notified in that case.
        if(order.userId==null || order.sku==null || order.orderId==null || order.title==null || order.desc==null || order.priceX100==0 || order.email==null) {
            finish()
            return
        }

        // Для запуска платёжной формы
        val paymentOptions: PaymentOptions = createPaymentOptions(
                     order.userId?:"", order.sku?:"", order.orderId?:"",
                    order.title?:"", order.desc?:"", order.priceX100?:0, order.email?:"")
        // Запускаем платежную форму
        val paymentForm = registerForActivityResult(MainFormLauncher.Contract) { result ->
            // Сюда попадаем, когда MainForm закрывается и приходит результат ее работы
            // 1 - успех, 2 - ошибка, 3 - отмена пользователем
            val code =
                when (result) {
                    is MainFormLauncher.Success -> {
                        1
                    }
                    is MainFormLauncher.Error -> {
                        2
                    }
                    is MainFormLauncher.Canceled -> {
                        3
                    }
            }

            // sku and orderId are read from the shared order object, which still holds the values
            // written earlier in this onCreate; if no handler was stored, the safe call skips the
            // notification.
            ProxyActivity.handler?.OnPurchaseChanged(order.sku, order.orderId, code)

            // Clearing the shared fields after reporting leaves no stale order data for the next
            // purchase.
            order.userId = null
            order.orderId  = null
            order.sku  = null
            order.title  = null
            order.desc  = null
            order.priceX100  = null
            order.email  = null

            finish()
        }

        // The Activity Result API requires a launcher to be registered before the activity is
        // started, so registration and launch both happen here in onCreate; the form opens at once
        // with the options built above.
        paymentForm.launch(MainFormLauncher.StartData(paymentOptions))

    }

    private fun createPaymentOptions(
        userId: String,
        sku: String,
        orderId: String,
        title: String,
        desc: String,
        priceX100: Int,
        email: String
    ): PaymentOptions {  // Параметры платежной формы

        return PaymentOptions().setOptions {

            /** Параметры заказа  */
            orderOptions {
                setOrderId(orderId)  ///custom ID
                // priceX100 is in kopecks; dividing by 100.0 gives rubles, so 12990 becomes 129.9.
                this.amount = Money.ofRubles(priceX100/100.0)
                this.title = title
                this.description = desc
                this.setRecurrentPayment(false)

                // The receipt holds a single item whose price and amount both equal priceX100 in
                // kopecks, with quantity 1.0, so the receipt total matches the order amount.
                this.receipt =  Receipt(
                    arrayListOf(
                        Item(
                            title,
                            priceX100.toLong(),
                            1.0,
                            priceX100.toLong(),
                            Tax.NONE
                        )
                    ), email, Taxation.USN_INCOME
                )
                // userId and sku travel with the order as additional data alongside the custom
                // order ID.
                this.additionalData = mutableMapOf("userId" to userId, "sku" to sku)
            }

            /** Параметры плательщика  */
            customerOptions {
                this.checkType = CheckType.NO.toString()
                // The caller's userId also serves as the customer key.
                this.customerKey = userId
                this.email = email
            }

            /** Настройки Экрана оплаты  */
            featuresOptions {
                this.localizationSource = AsdkSource(Language.RU) // Кастомизация текстов на экранах
                this.setUseSecureKeyboard(true) // Безопасная клавиатура для ввода данных карты в своем приложении
                this.setValidateExpiryDate(true) // Действительная карта (Проверка срока действия)
                this.setTinkoffPayEnabled(true) // Разрешить оплату Tinkoff Pay
                this.setFpsEnabled(false) // Разрешить оплату SBP
                this.setUserCanSelectCard(true) // Разрешить выбирать сохранённые карты
                this.setDuplicateEmailToReceipt(true) // Дублировать ли Email из данных плательщика
                this.setEmailRequired(true) // Поле Email в качестве обязательно для заполнения
            }

            setTerminalParams(Sdk.TerminalKey, Sdk.PublicKey)
        }
    }

    companion object {
        private const val PAYMENT_REQUEST_CODE = 438

        /**
         * launch sets this and the result callback reads it; because it lives in the companion
         * object, it outlives the activity and each launch replaces it.
         */
        private var handler:ISdkHandler? = null

        /**
         * Entry point for callers: stores the handler, packs the order data into extras and starts
         * ProxyActivity from previous.
         */
        fun launch(
            previous: Activity,
            handler:ISdkHandler,

            userId: String?,
            sku: String?,
            orderId: String?,
            title: String?,
            desc: String?,
            priceX100: Int,
            email: String?
        ){
            ProxyActivity.handler = handler

            // These extra keys must match the names read in onCreate.
            val intent = Intent(previous, ProxyActivity::class.java)
            intent.putExtra("userId", userId)
            intent.putExtra("orderId", orderId)
            intent.putExtra("sku", sku)
            intent.putExtra("title", title)
            intent.putExtra("desc", desc)
            intent.putExtra("priceX100", priceX100)
            intent.putExtra("email", email)

            Log.d(Sdk.LOG_TAG, "Try start pending activity for purchase...")

            previous.startActivity(intent)
        }

        /**
         * Process-wide holder for the current order, filled in onCreate and cleared after the
         * result, so only one order is tracked at a time.
         */
        private object order {
            var userId: String? = null
            var orderId: String? = null
            var sku: String? = null
            var title: String? = null
            var desc: String? = null
            /**
             * Starts at 0 but is set to null after each result; onCreate always overwrites it from
             * the extras.
             */
            var priceX100: Int? = 0
            var email: String? = null
        }
    }

}
