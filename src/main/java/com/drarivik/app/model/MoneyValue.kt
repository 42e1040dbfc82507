/*
 * Stores a money amount as text with a currency code.
 */
package com.drarivik.app.model

data class MoneyValue(
    val amount: String = "0.00",
    val currency: String = "EUR",
) {
    /**
     * A comma counts as the decimal point, so "12,50" gives 12.5; unparsable text gives 0.0.
     */
    fun numeric(): Double = amount.replace(",", ".").toDoubleOrNull() ?: 0.0
}
