// Stand-in for the acquiring SDK, a billing service that no registry serves: only the members
// that Sdk and ProxyActivity call. It takes no payment and reaches no server.
package ru.tinkoff.acquiring.sdk

import android.content.Context
import ru.tinkoff.acquiring.sdk.requests.GetStateRequest

/**
 * Unlike the acquiring SDK, this ignores the context and both keys.
 */
class TinkoffAcquiring(context: Context, terminalKey: String?, publicKey: String?) {
    val sdk = AcquiringSdk()

    /** Nothing to prepare: the stand-in has no pay session. */
    fun initTinkoffPayPaymentSession() {}
}

class AcquiringSdk {
    fun getState(request: GetStateRequest.() -> Unit) = GetStateRequest().apply(request)

    companion object {
        var isDebug = false
    }
}
