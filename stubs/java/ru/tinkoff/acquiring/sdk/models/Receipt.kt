// Stand-in for the acquiring SDK's receipt: prices and amounts in kopecks.
package ru.tinkoff.acquiring.sdk.models

import java.io.Serializable
import ru.tinkoff.acquiring.sdk.models.enums.Tax
import ru.tinkoff.acquiring.sdk.models.enums.Taxation

class Item(val name: String, val price: Long, val quantity: Double, val amount: Long, val tax: Tax) : Serializable

class Receipt(val items: List<Item>, val email: String, val taxation: Taxation) : Serializable
