/*
 * Lists the account area's sections, each paired with a Russian title for display.
 */
package com.drarivik.app.ui

/** Разделы кабинета. */
enum class AccountSection(val title: String) {
    /**
     * Declaration order sets each entry's ordinal, so DASHBOARD is zero.
     */
    DASHBOARD("Кабинет"),
    MY_ITEMS("Мои лоты"),
    OPPORTUNITIES("Совпадения"),
    MARKS("Отметки"),
    OFFERS("Предложения"),
    FAVORITES("Избранное"),
    NOTIFICATIONS("Уведомления"),
    BILLING("Тарифы"),
    SETTINGS("Настройки"),
    PHILOSOPHY("Философия"),
    INFO("Инструкция и помощь"),
}
