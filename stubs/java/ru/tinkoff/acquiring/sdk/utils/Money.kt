// Stand-in for the acquiring SDK's money type: an amount kept in kopecks.
package ru.tinkoff.acquiring.sdk.utils

import java.io.Serializable

class Money private constructor(val coins: Long) : Serializable {
    companion object {
        fun ofRubles(rubles: Double) = Money(Math.round(rubles * 100))
    }
}
