/*
 * Defines the exchange modes, each pairing the string used by the API with a Russian label and a
 * short badge; fromApi maps incoming strings back to a mode.
 */
package com.drarivik.app.model

enum class ExchangeMode(
    val apiValue: String,
    val labelRu: String,
    val badgeRu: String
) {
    OPEN_PROPOSALS(
        "ANY",
        "✨ Жду предложения (любые варианты)",
        "Жду предложения"
    ),
    BARTER(
        "BARTER",
        "Обмен вещами",
        "Обмен"
    ),
    BARTER_PLUS_CASH(
        "BARTER_PLUS_CASH",
        "Обмен + доплата",
        "Доплата"
    ),
    SERVICE_FOR_GOODS(
        "SERVICE_FOR_GOODS",
        "Услуга за вещь",
        "Услуга"
    ),
    GIVE_AWAY(
        "GIVE_AWAY",
        "Отдам даром",
        "Даром"
    ),
    HELP_ONLY(
        "HELP_ONLY",
        "Взаимопомощь / Волонтёрство",
        "Помощь"
    );

    companion object {
        /**
         * Matching ignores case, and "ANY" or "FLEXIBLE" both give OPEN_PROPOSALS. Null or any
         * unknown string also falls back to OPEN_PROPOSALS, while "barter" gives BARTER.
         */
        fun fromApi(raw: String?): ExchangeMode =
            if (raw.equals("ANY", ignoreCase = true) || raw.equals("FLEXIBLE", ignoreCase = true)) {
                OPEN_PROPOSALS
            } else {
                entries.firstOrNull { it.apiValue.equals(raw, ignoreCase = true) } ?: OPEN_PROPOSALS
            }
    }
}
