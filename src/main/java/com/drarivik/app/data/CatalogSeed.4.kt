package com.drarivik.app.data

import com.drarivik.app.model.AdBanner
import com.drarivik.app.model.AuthUser
import com.drarivik.app.model.ItemCard
import com.drarivik.app.model.ServiceTariff

// Seed lists, maps, banners, tariffs and the demo user used to fill the catalog.
object CatalogSeed {

    private val quickDefectTags = listOf("Без дефектов", "Мелкие царапины", "Нет коробки", "Остаток после ремонта", "Потёртости корпуса", "Требуется профилактика")

    private val quickIcebreakers = listOf("Здравствуйте! Интересует обмен — посмотрите мои лоты 😊", "Готов встретиться сегодня в Safe Hub!", "Могу добавить небольшую доплату, обсудим?", "Отправка почтой с трек-номером подойдёт?", "Какое состояние вживую, есть нюансы?")

    /**
     * Each emoji is a String rather than a Char because entries like "❤️" and "🛡️" span several
     * UTF-16 units.
     */
    private val chatEmojis = listOf("😊", "🤝", "👍", "🔥", "✨", "💬", "📦", "🚚", "📍", "✅", "❤️", "🙏", "🎉", "🛡️", "📷", "🎥", "☕", "🔧", "🧱", "⚡")

    // Опечатки и сокращения в запросе → каноническое название для поиска
private val typoMap = mapOf(
        "айфон" to "iPhone", "аифон" to "iPhone",
        "realmi" to "Realme", "реалми" to "Realme", "риалми" to "Realme",
        "makbook" to "MacBook", "макбук" to "MacBook",
        "ноут" to "Ноутбук",
        "велик" to "Велосипед", "вели" to "Велосипед", "веласипед" to "Велосипед", "велисапед" to "Велосипед", "вилоспд" to "Велосипед",
        "плит" to "Керамогранит", "плитка" to "Керамогранит",
        "перф" to "Перфоратор", "перфоратор" to "Инструмент",
        "инстру" to "Электроинструмент",
        "гитара" to "Гитара", "кофе" to "Кофемашина",
        "ремонт" to "Ремонт", "samokat" to "Электросамокат", "самокат" to "Электросамокат",
        "трансп" to "Грузоперевозки"
    )

    // Образцы подписей на фото и распознанное по ним название
    private val photoLabelSamples = listOf(
        "📱 Бирка: Realme Note 50" to "Realme Note 50",
        "🍎 Бирка: iPhone 13 128GB" to "iPhone 13",
        "💻 MacBook Air M1" to "MacBook Air",
        "🛠️ Bosch GBH 2-26" to "Bosch GBH",
        "☕ DeLonghi Magnifica" to "DeLonghi Magnifica"
    )

/**
 * 0xFF471F2C is beyond Int range, so the literal is already a Long. Kept as a Long, it does not
 * turn negative the way it would as an Int.
 */
private val adBanners = listOf(
        AdBanner(
            id = "ad-pro-1",
            placement = "HOME_TOP",
            title = "Пакет Мастера и Строителя — ТОП на 7 дней",
            subtitle = "Увеличенные слоты и поднятие остатков стройматериалов в вашей области",
            cta = "Тарифы и промокод SWAP20",
            deepLink = "drarivik://billing",
            accentColorLong = 0xFF471F2C.toLong()
        ),
        AdBanner(
            id = "ad-biz-2",
            placement = "SEARCH_TOP",
            title = "Локальные Safe Hubs в Алматы, Берлине и Варшаве",
            subtitle = "Удобные точки безопасной передачи вещей с проверкой на месте",
            cta = "Правила безопасности",
            deepLink = "drarivik://safety",
            accentColorLong = 0xFF2D6A4F.toLong()
        )
    )

    /**
     * Prices are string literals next to a currency code, so "2.90" keeps both decimals exactly.
     * The seventh and eighth values match the day and slot counts in each title (VIP_7D: 7, 0;
     * SLOTS_20: 30, 20). The last value is null only for the slot extension.
     */
    private val demoTariffs = listOf(
        ServiceTariff("tar-top3", "TOP_3D", "Поднятие в ТОП · 3 дня", "Выделение рамкой и приоритет в ленте и поиске", "2.90", "EUR", 3, 0, "STANDARD"),
        ServiceTariff("tar-vip7", "VIP_7D", "VIP-выделение · 7 дней", "Значок Находки дня + автоперевод в карточке", "5.90", "EUR", 7, 0, "VIP"),
        ServiceTariff("tar-slots", "SLOTS_20", "+20 активных слотов", "Постоянное расширение лимита объявлений в профиле", "4.50", "EUR", 30, 20, null),
        ServiceTariff("tar-biz", "BIZ_PRO", "Бизнес / Мастер Про", "50 слотов + 14 дней VIP + приоритетная модерация услуг", "14.90", "EUR", 14, 50, "PRO")
    )

    /**
     * Arguments are positional, so their order must match the AuthUser constructor. Neighbours of
     * the same type, such as the two "ru" strings or the three true flags, would still compile if
     * swapped.
     */
    private val demoUser = AuthUser(
        "demo-user-1",
        "Алихан (Демо-кабинет)",
        "+77015550192",
        "alikhan@swap.example",
        null,
        "Алматы",
        "KZ",
        "ru",
        "ru",
        "EUR",
        4.9,
        19,
        14,
        33,
        "SWAP-ALMATY",
        3,
        true,
        true,
        true,
        16,
        null
    )

    private val demoItems: List<ItemCard>

}
