// Stand-in for the acquiring SDK's payment form options: the blocks and fields that
// ProxyActivity sets, kept as given.
package ru.tinkoff.acquiring.sdk.models.options.screen

import java.io.Serializable
import ru.tinkoff.acquiring.sdk.localization.AsdkSource
import ru.tinkoff.acquiring.sdk.models.Receipt
import ru.tinkoff.acquiring.sdk.utils.Money

class PaymentOptions : Serializable {
    val order = OrderOptions()
    val customer = CustomerOptions()
    val features = FeaturesOptions()
    var terminalKey: String? = null
    var publicKey: String? = null

    fun setOptions(options: PaymentOptions.() -> Unit) = apply(options)
    fun orderOptions(options: OrderOptions.() -> Unit) = order.options()
    fun customerOptions(options: CustomerOptions.() -> Unit) = customer.options()
    fun featuresOptions(options: FeaturesOptions.() -> Unit) = features.options()

    fun setTerminalParams(terminalKey: String?, publicKey: String?) {
        this.terminalKey = terminalKey
        this.publicKey = publicKey
    }
}

class OrderOptions : Serializable {
    var id: String? = null
    var amount: Money? = null
    var title: String? = null
    var description: String? = null
    var recurrent = false
    var receipt: Receipt? = null
    var additionalData: MutableMap<String, String>? = null

    fun setOrderId(orderId: String) { id = orderId }
    fun setRecurrentPayment(recurrentPayment: Boolean) { recurrent = recurrentPayment }
}

class CustomerOptions : Serializable {
    var checkType: String? = null
    var customerKey: String? = null
    var email: String? = null
}

class FeaturesOptions : Serializable {
    var localizationSource: AsdkSource? = null
    /**
     * Here every flag lands in one map by name; the acquiring SDK keeps each as its own property.
     */
    val flags = LinkedHashMap<String, Boolean>()

    fun setUseSecureKeyboard(value: Boolean) { flags["useSecureKeyboard"] = value }
    fun setValidateExpiryDate(value: Boolean) { flags["validateExpiryDate"] = value }
    fun setTinkoffPayEnabled(value: Boolean) { flags["tinkoffPayEnabled"] = value }
    fun setFpsEnabled(value: Boolean) { flags["fpsEnabled"] = value }
    fun setUserCanSelectCard(value: Boolean) { flags["userCanSelectCard"] = value }
    fun setDuplicateEmailToReceipt(value: Boolean) { flags["duplicateEmailToReceipt"] = value }
    fun setEmailRequired(value: Boolean) { flags["emailRequired"] = value }
}
