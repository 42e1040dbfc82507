package com.drarivik.app.data

import com.drarivik.app.model.AdBanner
import com.drarivik.app.model.AuthUser
import com.drarivik.app.model.InstantSuggestResult
import com.drarivik.app.model.ItemCard
import com.drarivik.app.model.MoneyValue
import com.drarivik.app.model.OfferItem
import com.drarivik.app.model.OpportunityItem
import com.drarivik.app.model.ServiceTariff
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.Calendar
import java.util.Locale

object CatalogSeed {

    fun suggestQueryCorrection(query: String): String? {
        val clean = query.trim().lowercase(Locale.getDefault())
        if (clean.isEmpty()) return null
        // Picks the first entry, in the map's iteration order, whose key appears anywhere in the
        // query. It returns that entry's value rather than a rewritten query, so entry order
        // decides which correction wins.
        return typoMap.entries.firstOrNull { clean.contains(it.key) }?.value
    }

    fun suggestInstantCategoriesAndItems(
        rawQuery: String,
        itemsPool: List<ItemCard> = demoItems
    ): InstantSuggestResult {
        val query = rawQuery.trim()
        // Queries shorter than two characters after trimming return an empty result with no
        // correction.
        if (query.length < 2) {
            return InstantSuggestResult(correctedQuery = null, categories = emptyList(), items = emptyList())
        }
        val corrected = suggestQueryCorrection(query)
        // Builds tokens from both the raw query and the correction, splits them on whitespace,
        // drops one-letter tokens and removes duplicates. For example, "iphone x" gives only
        // "iphone".
        val tokens = listOfNotNull(
            query.lowercase(Locale.getDefault()),
            corrected?.lowercase(Locale.getDefault())
        ).flatMap { it.split(Regex("\\s+")) }
            .filter { it.length >= 2 }
            .distinct()

        val allCategories = flattenCategories()
        // This is a substring match on the lowercased names and slug. take(5) keeps the first five
        // in flattenCategories order, not the best five.
        val categoryMatches = allCategories.filter { node ->
            val haystack = "${node.nameRu} ${node.nameEn} ${node.slug}".lowercase(Locale.getDefault())
            tokens.any { token -> haystack.contains(token) }
        }.take(5)

        val itemMatches = itemsPool.filter { item ->
            val haystack = "${item.title} ${item.description} ${item.brandModel.orEmpty()} ${item.defectsTags.joinToString(" ")} ${item.desiredSummary} ${item.city} ${item.categoryName}".lowercase(Locale.getDefault())
            tokens.any { token -> haystack.contains(token) }
        }.take(5)

        // The correction is dropped when it differs from the query only in case, so the same text
        // is never offered back.
        val correctedDistinct = corrected?.takeIf { !it.equals(query, ignoreCase = true) }
        return InstantSuggestResult(
            correctedQuery = correctedDistinct,
            categories = categoryMatches,
            items = itemMatches
        )
    }

    fun buildGoogleSearchUrl(query: String, mode: String): String {
        // A blank query falls back to a fixed phrase, so q is never empty.
        val cleanQuery = query.trim().ifEmpty { "SWAP Life item" }
        // Matches only the exact strings "USED" and "NEW". Any other mode, including lowercase,
        // gets the English hint.
        val modeHint = when (mode) {
            "USED" -> " цена б/у купить"
            "NEW" -> " цена новый купить"
            else -> " price used new"
        }
        // Form encoding turns spaces into '+'. For example, "Bosch" with the default hint becomes
        // "Bosch+price+used+new".
        val encoded = URLEncoder.encode("$cleanQuery$modeHint", "UTF-8")
        return "https://www.google.com/search?q=$encoded"
    }

    @Throws(UnsupportedEncodingException::class)
    fun buildGoogleLensHintUrl(query: String): String {
        val clean = query.trim().ifEmpty { "barter item" }
        val encoded = URLEncoder.encode(clean, "UTF-8")
        return "https://www.google.com/search?tbm=isch&q=$encoded"
    }

    fun currentSeasonalBanner(): AdBanner {
        val month = Calendar.getInstance().get(Calendar.MONTH) + 1
        return when (month) {
            // Calendar.MONTH is zero-based (January is 0), so adding 1 gives 1 to 12. February is
            // not listed here, so it falls to the else branch along with June to August.
            12, 1 -> AdBanner(
                id = "holiday-winter",
                placement = "HOME_HERO",
                title = "Зимняя ярмарка обмена SWAP Life",
                subtitle = "Дарите вторую жизнь технике, спорту и тёплым вещам — 0% комиссии за бартер",
                ctaLabel = "Смотреть находки дня",
                ctaDeepLink = "drarivik://search?sort=newest",
                colorArgb = 0xFF7B2D3D,
            )
            3, 4, 5 -> AdBanner(
                id = "holiday-spring",
                placement = "HOME_HERO",
                title = "Весна: Ремонт, Дача и Стройматериалы",
                subtitle = "Остались плитка, ламинат или кабель? Обменяйте остатки на услуги мастеров и инструмент",
                ctaLabel = "Открыть стройматериалы",
                ctaDeepLink = "drarivik://category/building-materials",
                colorArgb = 0xFF2D6A4F,
            )
            9, 10, 11 -> AdBanner(
                id = "holiday-autumn",
                placement = "HOME_HERO",
                title = "Уютная осень на SWAP Life",
                subtitle = "Тёплый бартер между Европой и СНГ: 37 языков автоперевода и Safe Hubs",
                ctaLabel = "Подобрать цепочку",
                ctaDeepLink = "drarivik://opportunities",
                colorArgb = 0xFFC8782B,
            )
            else -> AdBanner(
                id = "seasonal-summer",
                placement = "HOME_HERO",
                title = "Международный сезон обмена",
                subtitle = "Путешествуйте налегке — меняйтесь в 30+ странах и проверяйте цены в Google за 1 тап",
                ctaLabel = "Поиск рядом со мной",
                ctaDeepLink = "drarivik://search?nearby=1",
                colorArgb = 0xFF471F2C,
            )
        }
    }

    private val demoItems: List<ItemCard>

    fun getAdBanners(): List<AdBanner> = adBanners

    fun getDemoTariffs(): List<ServiceTariff> = demoTariffs

    fun getDemoUser(): AuthUser = demoUser

    fun getDemoItems(): List<ItemCard> = demoItems

    /**
     * Indexes demoItems directly, so it needs at least six items or it throws
     * IndexOutOfBoundsException. A new list is built on every call.
     */
    fun demoOpportunities(): List<OpportunityItem> = listOf(
        OpportunityItem(
            id = "opp-1",
            kind = "EXACT_MATCH",
            wanted = demoItems[5],
            offered = demoItems[1],
            matchScore = 93,
            etaDays = 5.1,
            explain = "Вы хотите керамогранит Marazzi, а Тимур ищет перфоратор Bosch!"
        ),
        OpportunityItem(
            id = "opp-2",
            kind = "SERVICE_MATCH",
            wanted = demoItems[4],
            offered = demoItems[2],
            matchScore = 95,
            etaDays = 12.0,
            explain = "Электромонтажные работы Lukas в обмен на вашу технику или инструмент"
        ),
        OpportunityItem(
            id = "opp-3",
            kind = "CHAIN",
            wanted = demoItems[4],
            offered = demoItems[0],
            matchScore = 91,
            etaDays = 3.2,
            explain = "3-сторонняя цепочка: Ваша гитара → Анна (Варшава) → Кофемашина Марины → Вам!",
            chainPath = listOf(
                "Вы отдаёте гитару Yamaha",
                "Анна передаёт аксессуары фото Марине",
                "Марина передаёт кофемашину De'Longhi вам"
            )
        ),

    )

    /**
     * Reads demoItems at indexes 0, 1, 4 and 5, and takes each sender from the owner of the wanted
     * item.
     */
    fun demoOffers(): List<OfferItem> = listOf(
        OfferItem(
            id = "off-1",
            direction = "INCOMING",
            status = "PENDING",
            fromUser = demoItems[1].owner,
            offered = listOf(demoItems[5]),
            wanted = listOf(demoItems[1]),
            cashDeltaFiat = MoneyValue("120.00", "EUR"),
            loneScore = 92,
            note = "Могу привезти плитку сегодня вечером в Safe Hub или к подъезду.",
            roomId = "room-1",
            createdLabel = "2 часа назад",
        ),
        OfferItem(
            id = "off-2",
            direction = "OUTGOING",
            status = "COUNTERED",
            fromUser = demoItems[0].owner,
            offered = listOf(demoItems[4]),
            wanted = listOf(demoItems[0]),
            cashDeltaFiat = MoneyValue("40.00", "EUR"),
            loneScore = 96,
            note = "Предлагаю гитару + 40€ доплаты за кофемашину.",
            roomId = "room-2",
            createdLabel = "Вчера",
        ),
    )

}
