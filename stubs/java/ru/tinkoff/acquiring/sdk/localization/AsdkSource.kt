// Stand-in for the acquiring SDK's localization source.
package ru.tinkoff.acquiring.sdk.localization

import java.io.Serializable

/**
 * The acquiring SDK's Language also has EN.
 */
enum class Language { RU }

class AsdkSource(val language: Language) : Serializable
