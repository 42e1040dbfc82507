/*
 * Holds the negotiated terms of one exchange, with defaults for place, time, delivery and cash
 * difference. Flags track each side's confirmation and the sending and receiving of goods.
 */
package com.drarivik.app.model

data class ExchangeTerms(
    val version: Int = 1,
    val location: String = "Safe Hub: Мега Парк / Центральный вход",
    val meetAt: String = "Завтра, 18:30",
    val deliveryMethod: String = "MEETUP",
    val cashDelta: String = "0 EUR",
    // Подтверждения условий
    val myConfirmed: Boolean = false,
    val partnerConfirmed: Boolean = false,
    // Передача имущества
    val mySent: Boolean = false,
    val myReceived: Boolean = false,
    val partnerSent: Boolean = false,
    val partnerReceived: Boolean = false,
    val trackingNumber: String = "", // Трек-номер отправления
    val exchangeStatus: String = "NEGOTIATING"
)
