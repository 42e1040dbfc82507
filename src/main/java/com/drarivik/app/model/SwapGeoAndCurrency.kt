/*
 * Holds fixed reference data for country, language and currency pickers, plus helpers that convert
 * and format money and choose payment methods for a buyer's country. convertAmount and formatMoney
 * share the private per-EUR rate table, so a converted amount can be passed straight to
 * formatMoney with the target code. The lookup helpers uppercase their code arguments, so callers
 * may pass codes in any case. Nothing here changes at runtime; every list and map is built once
 * when the object is first used.
 */
package com.drarivik.app.model

import java.util.Locale

object SwapGeoAndCurrency {
    /**
     * Each entry gives, in order, a code, a Russian name, a native name, a dial prefix, a currency
     * code, a flag, a region label and sample cities. Dial prefixes and currencies repeat ("+7"
     * for KZ and RU, "+1" for US, CA and WORLD, EUR for many), so neither identifies a country.
     * Every currency used here has an entry in ratePerEur.
     */
    val countries: List<CountryOption> = listOf(
        CountryOption("KZ", "Казахстан", "Қазақстан", "+7", "KZT", "🇰🇿", "СНГ", listOf("Алматы", "Астана", "Шымкент", "Караганда")),
        CountryOption("DE", "Германия", "Deutschland", "+49", "EUR", "🇩🇪", "ЕС", listOf("Берлин", "Мюнхен", "Гамбург", "Франкфурт")),
        CountryOption("RU", "Россия", "Россия", "+7", "RUB", "🇷🇺", "СНГ", listOf("Москва", "Санкт-Петербург", "Казань", "Новосибирск")),
        CountryOption("PL", "Польша", "Polska", "+48", "PLN", "🇵🇱", "ЕС", listOf("Варшава", "Краков", "Вроцлав")),
        CountryOption("FR", "Франция", "France", "+33", "EUR", "🇫🇷", "ЕС", listOf("Париж", "Лион", "Марсель")),
        CountryOption("ES", "Испания", "España", "+34", "EUR", "🇪🇸", "ЕС", listOf("Мадрид", "Барселона", "Валенсия")),
        CountryOption("IT", "Италия", "Italia", "+39", "EUR", "🇮🇹", "ЕС", listOf("Рим", "Милан", "Флоренция")),
        CountryOption("NL", "Нидерланды", "Nederland", "+31", "EUR", "🇳🇱", "ЕС", listOf("Амстердам", "Роттердам")),
        CountryOption("AT", "Австрия", "Österreich", "+43", "EUR", "🇦🇹", "ЕС", listOf("Вена", "Грац")),
        CountryOption("CH", "Швейцария", "Schweiz", "+41", "CHF", "🇨🇭", "Европа", listOf("Цюрих", "Женева")),
        CountryOption("CZ", "Чехия", "Česko", "+420", "CZK", "🇨🇿", "ЕС", listOf("Прага", "Брно")),
        CountryOption("LT", "Литва", "Lietuva", "+370", "EUR", "🇱🇹", "ЕС", listOf("Вильнюс", "Каунас")),
        CountryOption("LV", "Латвия", "Latvija", "+371", "EUR", "🇱🇻", "ЕС", listOf("Рига", "Юрмала")),
        CountryOption("EE", "Эстония", "Eesti", "+372", "EUR", "🇪🇪", "ЕС", listOf("Таллин", "Тарту")),
        CountryOption("UZ", "Узбекистан", "Oʻzbekiston", "+998", "UZS", "🇺🇿", "СНГ", listOf("Ташкент", "Самарканд")),
        CountryOption("KG", "Кыргызстан", "Кыргызстан", "+996", "KGS", "🇰🇬", "СНГ", listOf("Бишкек", "Ош")),
        CountryOption("BY", "Беларусь", "Беларусь", "+375", "BYN", "🇧🇾", "СНГ", listOf("Минск", "Гродно")),
        CountryOption("GE", "Грузия", "საქართველო", "+995", "GEL", "🇬🇪", "Кавказ", listOf("Тбилиси", "Батуми")),
        CountryOption("AZ", "Азербайджан", "Azərbaycan", "+994", "AZN", "🇦🇿", "Кавказ", listOf("Баку", "Гянджа")),
        CountryOption("AM", "Армения", "Հայաստան", "+374", "AMD", "🇦🇲", "Кавказ", listOf("Ереван")),
        CountryOption("TR", "Турция", "Türkiye", "+90", "TRY", "🇹🇷", "Ближний Восток", listOf("Стамбул", "Анталья")),
        CountryOption("AE", "ОАЭ", "الإمارات", "+971", "AED", "🇦🇪", "MENA", listOf("Дубай", "Абу-Даби")),
        CountryOption("GB", "Великобритания", "United Kingdom", "+44", "GBP", "🇬🇧", "Европа", listOf("Лондон", "Манчестер")),
        CountryOption("US", "США", "United States", "+1", "USD", "🇺🇸", "Америка", listOf("Нью-Йорк", "Лос-Анджелес", "Остин")),
        CountryOption("CA", "Канада", "Canada", "+1", "CAD", "🇨🇦", "Америка", listOf("Торонто", "Ванкувер")),
        CountryOption("UA", "Украина", "Україна", "+380", "UAH", "🇺🇦", "Европа", listOf("Киев", "Львов", "Одесса")),
        CountryOption("SE", "Швеция", "Sverige", "+46", "SEK", "🇸🇪", "ЕС", listOf("Стокгольм", "Гётеборг")),
        CountryOption("PT", "Португалия", "Portugal", "+351", "EUR", "🇵🇹", "ЕС", listOf("Лиссабон", "Порту")),
        CountryOption("MD", "Молдова", "Moldova", "+373", "MDL", "🇲🇩", "Европа", listOf("Кишинёв")),
        CountryOption("WORLD", "Весь мир", "Global", "+1", "EUR", "🌍", "Международный", listOf("Global Delivery")),
    )

    /**
     * Each entry pairs a language code with its native name and then its Russian name.
     */
    val languages: List<LanguageOption> = listOf(
        LanguageOption("ru", "Русский", "Русский"),
        LanguageOption("en", "English", "Английский"),
        LanguageOption("kk", "Қазақша", "Казахский"),
        LanguageOption("de", "Deutsch", "Немецкий"),
        LanguageOption("fr", "Français", "Французский"),
        LanguageOption("es", "Español", "Испанский"),
        LanguageOption("it", "Italiano", "Итальянский"),
        LanguageOption("pl", "Polski", "Польский"),
        LanguageOption("uk", "Українська", "Украинский"),
        LanguageOption("tr", "Türkçe", "Турецкий"),
        LanguageOption("ar", "العربية", "Арабский"),
        LanguageOption("zh", "中文", "Китайский"),
        LanguageOption("ja", "日本語", "Японский"),
        LanguageOption("ko", "한국어", "Корейский"),
        LanguageOption("pt", "Português", "Португальский"),
        LanguageOption("nl", "Nederlands", "Нидерландский"),
        LanguageOption("cs", "Čeština", "Чешский"),
        LanguageOption("sk", "Slovenčina", "Словацкий"),
        LanguageOption("ro", "Română", "Румынский"),
        LanguageOption("hu", "Magyar", "Венгерский"),
        LanguageOption("bg", "Български", "Болгарский"),
        LanguageOption("mn", "Монгол", "Монгольский"),
        LanguageOption("el", "Ελληνικά", "Греческий"),
        LanguageOption("sv", "Svenska", "Шведский"),
        LanguageOption("no", "Norsk", "Норвежский"),
        LanguageOption("da", "Dansk", "Датский"),
        LanguageOption("fi", "Suomi", "Финский"),
        LanguageOption("lt", "Lietuvių", "Литовский"),
        LanguageOption("lv", "Latviešu", "Латышский"),
        LanguageOption("et", "Eesti", "Эстонский"),
        LanguageOption("ka", "ქართული", "Грузинский"),
        LanguageOption("az", "Azərbaycanca", "Азербайджанский"),
        LanguageOption("hy", "Հայերեն", "Армянский"),
        LanguageOption("uz", "Oʻzbekcha", "Узбекский"),
        LanguageOption("ky", "Кыргызча", "Кыргызский"),
        LanguageOption("be", "Беларуская", "Белорусский"),
        LanguageOption("hi", "हिन्दी", "Хинди"),
        LanguageOption("vi", "Tiếng Việt", "Вьетнамский"),
        LanguageOption("th", "ไทย", "Тайский"),
    )

    /**
     * Every code in this list has a rate in ratePerEur, but the map also covers codes not listed
     * here, such as BYN or CZK.
     */
    val currencies: List<String> = listOf("EUR", "USD", "KZT", "RUB", "PLN", "GBP", "CHF", "TRY", "AED", "UZS", "GEL")

    /**
     * Units of each currency per one EUR; EUR is 1.0 and serves as the pivot for every conversion
     * in convertAmount.
     */
    private val ratePerEur: Map<String, Double> = mapOf(
        "EUR" to 1.0,
        "USD" to 1.09,
        "KZT" to 535.0,
        "RUB" to 105.0,
        "PLN" to 4.32,
        "GBP" to 0.84,
        "CHF" to 0.94,
        "TRY" to 37.5,
        "AED" to 4.0,
        "UZS" to 13950.0,
        "GEL" to 2.95,
        "BYN" to 3.55,
        "KGS" to 94.0,
        "UAH" to 45.0,
        "CZK" to 25.3,
        "CAD" to 1.52,
        "SEK" to 11.4,
        "MDL" to 19.6,
        "AZN" to 1.85,
        "AMD" to 425.0,
    )

    /**
     * Converts through EUR: divide by the source rate, then multiply by the target rate. For
     * example, 1000 KZT to USD is 1000 / 535 ≈ 1.869 EUR, times 1.09 ≈ 2.037 USD.
     */
    fun convertAmount(amount: Double, fromCurrency: String, toCurrency: String): Double {
        // Same-code requests skip the table, so the amount comes back unchanged even for codes the
        // map lacks.
        if (fromCurrency.equals(toCurrency, ignoreCase = true)) return amount
        // A code missing from the map falls back to 1.0 and is therefore treated as if it were
        // EUR.
        val fromRate = ratePerEur[fromCurrency.uppercase()] ?: 1.0
        val toRate = ratePerEur[toCurrency.uppercase()] ?: 1.0
        val inEur = amount / fromRate
        return inEur * toRate
    }

    /**
     * Puts the number first and the symbol after it with a space. For example, 2.0374 USD becomes
     * "2.04 $".
     */
    fun formatMoney(amount: Double, currency: String): String {
        // Amounts of 100 or more are rounded to a whole number, so 2037.38 gives "2037". Smaller
        // amounts, including every negative one, keep two decimals. Locale.US fixes the dot as the
        // decimal separator whatever the device locale.
        val rounded = if (amount >= 100) Math.round(amount).toString() else String.format(Locale.US, "%.2f", amount)
        // Only seven codes get a symbol; any other code, such as CHF, is printed as the code
        // itself.
        val symbol = when (currency.uppercase()) {
            "USD" -> "$"
            "EUR" -> "€"
            "KZT" -> "₸"
            "RUB" -> "₽"
            "GBP" -> "£"
            "TRY" -> "₺"
            "PLN" -> "zł"
            else -> currency
        }
        // Builds the result as the rounded number, one space, then the symbol or code.
        return "$rounded $symbol"
    }

    /** Локальные методы оплаты по стране покупателя */
    fun paymentMethodsForCountry(countryCode: String): List<Pair<String, String>> {
        // Each pair is an internal method id and a display label. Ids repeat across countries with
        // different labels, so logic should match on the id, not the label. Codes not named here,
        // including CH, CZ, GB, US and WORLD, get the generic card list.
        return when (countryCode.uppercase()) {
            "KZ" -> listOf(
                "KASPI_QR" to "Kaspi QR / Kaspi Gold",
                "FREEDOM" to "Freedom Pay / Карта KZ",
                "GOOGLE_PAY" to "Google Pay",
                "MOBILE_SMS" to "Баланс телефона",
            )
            "RU" -> listOf(
                "SBP" to "СБП (мгновенный перевод)",
                "YOOKASSA" to "ЮKassa / МИР",
                "GOOGLE_PAY" to "Mir Pay",
            )
            "DE", "FR", "ES", "IT", "NL", "AT", "PL", "LT", "LV", "EE", "SE", "PT" -> listOf(
                "SEPA" to "SEPA Instant / IBAN",
                "KLARNA" to "Klarna",
                "PAYPAL" to "PayPal",
                "GOOGLE_PAY" to "Google Pay / Visa",
                "STRIPE" to "Stripe Card",
            )
            else -> listOf(
                "STRIPE" to "Visa / Mastercard (Stripe)",
                "GOOGLE_PAY" to "Google Pay",
                "PAYPAL" to "PayPal",
            )
        }
    }
}
