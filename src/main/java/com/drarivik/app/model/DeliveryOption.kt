/*
 * Enumerates delivery methods; each apiValue equals its constant's name, and labelRu holds the
 * display text.
 */
package com.drarivik.app.model

enum class DeliveryOption(val apiValue: String, val labelRu: String) {
    PICKUP("PICKUP", "Самовывоз"),
    MEETUP("MEETUP", "Личная встреча / Safe Hub"),
    COURIER("COURIER", "Курьер по городу"),
    POST("POST", "Почта / Доставка (EU & СНГ)");
}
