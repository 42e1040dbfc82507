/*
 * Checks pure helpers in the model package: currency conversion and money formatting in
 * SwapGeoAndCurrency, payment methods per country, and the parsers that turn API strings into
 * ExchangeMode, ItemCondition and MoneyValue numbers. Unknown, null or malformed inputs fall back
 * to defaults instead of throwing.
 */
package com.drarivik.app.model

import org.junit.Assert.assertEquals
import org.junit.Test

class GeoAndModelsTest {

    @Test
    fun convertAmountGoesThroughEur() {
        assertEquals(49082.57, SwapGeoAndCurrency.convertAmount(100.0, "USD", "KZT"), 0.01)
        // Codes are matched without regard to case, and converting to the same currency leaves the
        // amount unchanged.
        assertEquals(5.0, SwapGeoAndCurrency.convertAmount(5.0, "eur", "EUR"), 0.0)
        // an unknown code counts as EUR
        assertEquals(10.9, SwapGeoAndCurrency.convertAmount(10.0, "XXX", "USD"), 1e-9)
    }

    @Test
    fun formatMoneyRoundsAndPlacesTheSymbolAfter() {
        // EUR is rounded to a whole number while USD and RUB keep two decimals. The symbol follows
        // the amount, and CHF, which has no symbol here, shows its code.
        assertEquals("1235 €", SwapGeoAndCurrency.formatMoney(1234.56, "EUR"))
        assertEquals("9.50 $", SwapGeoAndCurrency.formatMoney(9.5, "usd"))
        assertEquals("-250.00 ₽", SwapGeoAndCurrency.formatMoney(-250.0, "rub"))
        assertEquals("150 CHF", SwapGeoAndCurrency.formatMoney(150.0, "CHF"))
    }

    @Test
    fun paymentMethodsPerCountry() {
        // Country codes are matched in any case, and each country's preferred method comes first.
        assertEquals("KASPI_QR", SwapGeoAndCurrency.paymentMethodsForCountry("kz").first().first)
        assertEquals("SEPA", SwapGeoAndCurrency.paymentMethodsForCountry("pt").first().first)
        // Russia keeps the GOOGLE_PAY key but shows it under its own label.
        assertEquals("Mir Pay", SwapGeoAndCurrency.paymentMethodsForCountry("RU").toMap()["GOOGLE_PAY"])
        val fallback = listOf("STRIPE", "GOOGLE_PAY", "PAYPAL")
        // A country without its own entry gets the generic list, in this order.
        assertEquals(fallback, SwapGeoAndCurrency.paymentMethodsForCountry("CZ").map { it.first })
    }

    @Test
    fun apiValuesParseWithFallbacks() {
        // Several spellings, both cases and unknown or null values all land on OPEN_PROPOSALS.
        assertEquals(ExchangeMode.OPEN_PROPOSALS, ExchangeMode.fromApi("flexible"))
        assertEquals(ExchangeMode.OPEN_PROPOSALS, ExchangeMode.fromApi("ANY"))
        assertEquals(ExchangeMode.BARTER_PLUS_CASH, ExchangeMode.fromApi("barter_plus_cash"))
        assertEquals(ExchangeMode.OPEN_PROPOSALS, ExchangeMode.fromApi(null))
        assertEquals(ExchangeMode.OPEN_PROPOSALS, ExchangeMode.fromApi("SELL"))
        assertEquals(ItemCondition.LIKE_NEW, ItemCondition.fromApi("like_new"))
        assertEquals(ItemCondition.GOOD, ItemCondition.fromApi(null))
        assertEquals(ItemCondition.GOOD, ItemCondition.fromApi("broken"))
        // A comma decimal separator is accepted, and text that cannot be parsed gives 0.0.
        assertEquals(12.5, MoneyValue("12,50", "EUR").numeric(), 0.0)
        assertEquals(0.0, MoneyValue("abc").numeric(), 0.0)
    }
}
