// Stand-in for the acquiring SDK's enums: only the constants that the library uses.
package ru.tinkoff.acquiring.sdk.models.enums

enum class ResponseStatus { NEW, AUTHORIZED, CONFIRMED }

enum class CheckType { NO }

enum class Tax { NONE }

enum class Taxation { USN_INCOME }
