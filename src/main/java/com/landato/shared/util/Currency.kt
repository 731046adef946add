package com.landato.shared.util

/** The sign shown before an amount; unknown codes are shown as the code itself. */
fun currencySymbol(code: String): String = when (code.uppercase()) {
    "CNY", "JPY" -> "¥"
    "USD" -> "$"
    "EUR" -> "€"
    "GBP" -> "£"
    else -> "$code "
}
