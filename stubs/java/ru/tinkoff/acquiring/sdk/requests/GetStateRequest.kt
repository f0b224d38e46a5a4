// Stand-in for the acquiring SDK's payment state request: with no server behind it, every
// payment is reported unpaid (NEW).
package ru.tinkoff.acquiring.sdk.requests

import ru.tinkoff.acquiring.sdk.models.enums.ResponseStatus

class GetStateRequest {
    var paymentId: Long? = null

    /**
     * Never calls onFailure, unlike the SDK, which reports request errors through it.
     */
    fun execute(onSuccess: (GetStateResponse) -> Unit, onFailure: (Exception) -> Unit) =
        onSuccess(GetStateResponse(ResponseStatus.NEW, null))
}

class GetStateResponse(val status: ResponseStatus?, val orderId: String?)
