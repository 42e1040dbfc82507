package com.drarivik.app.data

/**
 * Every function builds a new list on each call, so callers may hold or change a result without
 * affecting later calls.
 */
object CatalogSeed {

    /** Main swiping showcase: showcase items followed by showcase services */
    fun demoForYou(): List<ForYouOffer> = buildList {
        // Order matters here: the four items come first and the four services after, so a swipe
        // deck of these eight always shows products before services.
        addAll(swipeShowcaseItems())
        addAll(swipeShowcaseServices())
    }

    /** Rotating startup slogans — one line shown at launch */
    private val slogans: List<String> = listOf(
        "Меняйся вещами и услугами по всему миру — без лишних трат.",
        "То, что пылится у вас, может осчастливить соседа уже сегодня.",
        "Умный бартер в Европе, СНГ и по всему миру — честно и безопасно.",
        "Свои стройматериалы на нужную услугу, технику или мебель.",
        "Прямой обмен с индексом справедливости и 37 языками автоперевода.",
        "Цепочки обмена: 3 человека, 3 мечты, 0 лишних комиссий.",
        "Защита на каждой сделке: Safe Hubs, трекинг и подтверждение получения.",
        "Услуги мастеров, ремонт и помощь рядом с вами — со строгой модерацией.",
        "Проверьте рыночную цену в Google одним нажатием перед сделкой.",
        "ИИ-помощник SWAP Life оформит объявление и поможет вежливо договориться."
    )

    /**
     * One random slogan, avoiding [lastShown] when another one is available.
     */
    fun startupSlogan(lastShown: String?): String {
        val pool = slogans
        // random() throws NoSuchElementException on an empty list, so this guard keeps launch from
        // crashing if the slogans are ever cleared.
        if (pool.isEmpty()) return ""
        // With only one slogan, avoiding a repeat is impossible, so it is returned even when it
        // equals lastShown.
        if (pool.size == 1) return pool[0]
        // Removing lastShown keeps the whole pool when lastShown is null or no longer in the list.
        // The filtered list can only come out empty if every slogan equals lastShown, so the
        // fallback then repeats one rather than returning nothing.
        return pool.filter { it != lastShown }.randomOrNull()
            ?: pool.random()
    }

    /** Alias — same as [demoForYou] */
    fun fallbackForYou(): List<ForYouOffer> = demoForYou()

    /** Products for swiping */
    fun swipeShowcaseItems(): List<ForYouOffer> = listOf(
        ForYouOffer(
            id = "demo-item-enduro",
            title = "Эндуро KTM 125 — сменяю на 2 квадроцикла",
            type = "MY_OFFER",
            shortReason = "От Алекса из Риги · Semi Swap с доплатой",
            icon = "two_wheeler",
            category = OfferCategory.MY_OFFER,
            matchScore = 98,
            wantName = "Квадроцикл",
            icebreaker = "Привет! Есть 2 квадра в идеале — готов доплатить €300, если обменяем.",
            offeredItemName = "Эндуро KTM 125",
            localityLabel = "Рига, Латвия",
            hasPhoto = true,
        ),
        ForYouOffer(
            id = "demo-item-bmw",
            title = "BMW X5 2018 — обмен на немецкий BMW с небольшой доплатой",
            type = "MY_OFFER",
            shortReason = "От евро-водителя из Варшавы",
            icon = "directions_car",
            category = OfferCategory.MY_OFFER,
            matchScore = 96,
            wantName = "Немецкий BMW",
            icebreaker = "Готов обменяться. Ищу BMW в DE/AT с разумной доплатой.",
            offeredItemName = "BMW X5 2018",
            localityLabel = "Варшава, Польша",
            hasPhoto = true,
        ),
        ForYouOffer(
            id = "demo-item-beanbag",
            title = "Кресло-мешок + инструменты + мотоцикл с документами",
            type = "MY_OFFER",
            shortReason = "Владелец из Кракова",
            icon = "chair",
            category = OfferCategory.MY_OFFER,
            matchScore = 94,
            wantName = "Квадроцикл",
            icebreaker = "Кресло-мешок — классно, инструменты пригодятся. Декора мало.",
            offeredItemName = "Кресло-мешок + инструменты + мотоцикл с документами",
            localityLabel = "Краков, Польша",
            hasPhoto = true,
        ),
        ForYouOffer(
            id = "demo-item-quad",
            title = "Квадроцикл OBEOM",
            type = "MY_OFFER",
            shortReason = "Отдам без ПТС",
            icon = "agriculture",
            category = OfferCategory.MY_OFFER,
            matchScore = 92,
            wantName = "Кресло-мешок + мотоцикл",
            icebreaker = "Отдаю квадроцикл без ПТС, ищу кресло и мотобайк.",
            offeredItemName = "Квадроцикл OBEOM",
            localityLabel = "Местный обмен",
            hasPhoto = true,
        ),
    )

    /** Services for swiping */
    fun swipeShowcaseServices(): List<ForYouOffer> = listOf(
        ForYouOffer(
            id = "demo-svc-driver",
            title = "EU-водитель — грузовики, прицепы, поездки через границы СНГ",
            type = "SERVICE_OFFER",
            shortReason = "Работаю с СНГ и Европой",
            icon = "local_shipping",
            category = OfferCategory.SERVICE_OFFER,
            matchScore = 88,
            localityLabel = "Местный обмен",
        ),
        ForYouOffer(
            id = "demo-svc-shop-surrogate",
            title = "Куплю за вас с продавцом без ScamTrack — магазины одежды ЕС, услуга от 20€",
            type = "SERVICE_OFFER",
            shortReason = "Услуга+",
            icon = "shopping_bag",
            category = OfferCategory.SERVICE_OFFER,
            matchScore = 85,
            localityLabel = "Местный обмен",
        ),
        ForYouOffer(
            id = "demo-svc-motor",
            title = "Ищу на замену финансового обмена на активное слово — обучение мотоциклу",
            type = "SERVICE_OFFER",
            shortReason = "Резюме мотоциклиста",
            icon = "school",
            category = OfferCategory.SERVICE_OFFER,
            matchScore = 82,
            localityLabel = "Местный обмен",
        ),
        ForYouOffer(
            id = "demo-svc-translate",
            title = "Перевод документов и паспортов",
            type = "SERVICE_OFFER",
            shortReason = "Предлагаю",
            icon = "translate",
            category = OfferCategory.SERVICE_OFFER,
            matchScore = 76,
            localityLabel = "Местный обмен",
        ),
    )

    /**
     * Returns the same entries as swipeShowcaseItems, so editing that list changes this fallback
     * too.
     */
    fun fallbackItemsForSwipe(): List<ForYouOffer> = swipeShowcaseItems()

    /**
     * Returns the same entries as swipeShowcaseServices, so editing that list changes this
     * fallback too.
     */
    fun fallbackServicesForSwipe(): List<ForYouOffer> = swipeShowcaseServices()

    /**
     * There are no showcase wish entries, so callers of this fallback must handle an empty deck.
     */
    fun fallbackWishForSwipe(): List<ForYouOffer> = emptyList()

}
