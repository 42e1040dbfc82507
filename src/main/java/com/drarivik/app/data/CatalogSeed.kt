/*
 * Supplies the fixed data of a barter marketplace, plus local helpers that work only on that data:
 * showcase cards, slogans, a two-level category tree, demo listings, offers, chats, banners and
 * tariffs. autofillModelSpecs matches titles against a few known models and converts a euro base
 * price through priceFor. analyzePhotoForItemSpecs and detectCategoryFromTitle call it first and
 * then fall back to their own matching. Search text goes through suggestQueryCorrection, and
 * suggestInstantCategoriesAndItems then matches raw and corrected tokens against flattenCategories
 * and an item pool. No property changes after initialization, but opportunities, offers and rooms
 * pick demoItems by index, so that list's order matters.
 */
package com.drarivik.app.data

import com.drarivik.app.model.AdBanner
import com.drarivik.app.model.AuthUser
import com.drarivik.app.model.CategoryNode
import com.drarivik.app.model.ChatMessage
import com.drarivik.app.model.ChatRoom
import com.drarivik.app.model.ExchangeMode
import com.drarivik.app.model.ExchangeTerms
import com.drarivik.app.model.InstantSuggestResult
import com.drarivik.app.model.ItemCard
import com.drarivik.app.model.ItemCondition
import com.drarivik.app.model.MediaRef
import com.drarivik.app.model.MoneyValue
import com.drarivik.app.model.OfferItem
import com.drarivik.app.model.OpportunityItem
import com.drarivik.app.model.OwnerSummary
import com.drarivik.app.model.ServiceInfo
import com.drarivik.app.model.ServiceTariff
import com.drarivik.app.model.SwapNotification
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.Calendar
import java.util.Locale

/**
 * A Kotlin object, so every property below is built once, on first access, in the order it is
 * written, and a property can only read values declared above it. The get… functions return the
 * same list instances on every call. demoForYou, the swipe and fallback builders, the demo…
 * builders and currentSeasonalBanner build fresh objects each time they run.
 */
object CatalogSeed {

    /** Main swiping showcase: showcase items followed by showcase services */
    fun demoForYou(): List<ForYouOffer> = buildList {
        // Product cards are added first, so in the combined deck the four products sit at indexes
        // 0 to 3, ahead of every service. demoForYou and fallbackForYou therefore return eight
        // cards.
        addAll(swipeShowcaseItems())
        // Services fill the second half of the deck. Their matchScore values (88 down to 76) are
        // all lower than the products' (98 down to 92), so the combined deck is in descending
        // score order, although nothing here sorts it.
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
        // Reads the fixed slogan list. The two guards below only matter if that list is cut down
        // to zero or one entry.
        val pool = slogans
        // An empty pool gives an empty string rather than null, so callers always get a String.
        if (pool.isEmpty()) return ""
        // With a single slogan there is nothing to avoid, so it is returned even when it equals
        // lastShown.
        if (pool.size == 1) return pool[0]
        // Drops the previous slogan and picks at random among the rest. With the ten slogans here
        // and lastShown set to one of them, the pick is uniform over the other nine; with
        // lastShown null or not in the list, it is uniform over all ten. The elvis fallback runs
        // only when every entry equals lastShown, which would take duplicate slogans.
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
     * Same content as swipeShowcaseItems, rebuilt on each call: the four product cards whose ids
     * start with demo-item-.
     */
    fun fallbackItemsForSwipe(): List<ForYouOffer> = swipeShowcaseItems()

    /**
     * Same content as swipeShowcaseServices: the four service cards whose ids start with
     * demo-svc-.
     */
    fun fallbackServicesForSwipe(): List<ForYouOffer> = swipeShowcaseServices()

    /**
     * Returns an empty list on every call, so a wish deck fed from here has no cards.
     */
    fun fallbackWishForSwipe(): List<ForYouOffer> = emptyList()


  
  // Product Conditions with Quality Weights and Pricing multipliers
  val conditions = listOf(
    ProductCondition("used-3", "Поврежденное", "Damaged", "\u0411/У \u2022 3", 0.10f),
    ProductCondition("used-4", "Отличное состояние", "Excellent Condition", "\u0411/У \u2022 4", 0.40f),
    ProductCondition("used-5", "Практически новое", "Like New", "\u0411/У \u2022 5", 0.70f),
    ProductCondition("new-6", "Новое / В упаковке", "New in Packaging", "\u2605\u2605\u2605\u2605\u2605 New \u2022 6", 1.00f)
  )
  
  // Hierarchical Catalog Tree
  private val topCategories = listOf(
    CategoryNode(
      id = "cat-elec",
      slug = "electronics",
      titleRu = "Бытовая электроника",
      titleEn = "Consumer Electronics",
      icon = "\uD83C\uDFA7",
      children = listOf(
        CategoryNode("cat-elec-audio", "electronics-audio", "Аудио и Hi-Fi", "Audio & Hi-Fi", "\uD83D\uDD0A", parentId = "cat-elec"),
        CategoryNode("cat-elec-tv", "electronics-tv", "Телевизоры и проекторы", "TV & Projectors", "\uD83D\uDCFA", parentId = "cat-elec"),
        CategoryNode("cat-elec-home", "electronics-appliances", "Техника для дома и кухни", "Home Appliances", "\u2615", parentId = "cat-elec")
      )
    ),
    CategoryNode(
      id = "cat-phones",
      slug = "phones-tablets",
      titleRu = "Телефоны и аксессуары",
      titleEn = "Phones & Accessories",
      icon = "\uD83D\uDCF1",
      children = listOf(
        CategoryNode("cat-phones-smart", "smartphones", "Смартфоны", "Smartphones", "\uD83D\uDCF2", parentId = "cat-phones"),
        CategoryNode("cat-phones-watch", "smartwatches", "Смарт-часы и трекеры", "Smartwatches", "\u231A", parentId = "cat-phones"),
        CategoryNode("cat-phones-parts", "phone-accessories", "Чехлы, зарядки, пауэрбанки", "Accessories", "\uD83D\uDD0B", parentId = "cat-phones")
      )
    ),
    CategoryNode(
      id = "cat-pc",
      slug = "computers-tech",
      titleRu = "Компьютеры и сети",
      titleEn = "Computers & Networking",
      icon = "\uD83D\uDCBB",
      children = listOf(
        CategoryNode("cat-pc-laptop", "laptops", "Ноутбуки", "Laptops", "\uD83D\uDCBB", parentId = "cat-pc"),
        CategoryNode("cat-pc-tab", "tablets", "Планшеты и электронные книги", "Tablets & E-readers", "\uD83D\uDCD6", parentId = "cat-pc"),
        CategoryNode("cat-pc-parts", "pc-components", "Комплектующие и мониторы", "Components & Monitors", "\uD83D\uDDA5\uFE0F", parentId = "cat-pc"),
        CategoryNode("cat-pc-net", "networking", "Роутеры и серверное", "Networking", "\uD83D\uDCE1", parentId = "cat-pc")
      )
    ),
    CategoryNode(
      id = "cat-photo",
      slug = "cameras-photo",
      titleRu = "Фотоаппараты и камеры",
      titleEn = "Cameras & Photo",
      icon = "\uD83D\uDCF7",
      children = listOf(
        CategoryNode("cat-photo-cam", "cameras", "Камеры и беззеркалки", "Cameras", "\uD83D\uDCF8", parentId = "cat-photo"),
        CategoryNode("cat-photo-lens", "lenses", "Объективы и свет", "Lenses & Lighting", "\uD83D\uDD2D", parentId = "cat-photo")
      )
    ),
    CategoryNode(
      id = "cat-build",
      slug = "building-materials",
      titleRu = "Стройматериалы и остатки",
      titleEn = "Building Materials & Leftovers",
      icon = "\uD83E\uDDF1",
      children = listOf(
        CategoryNode("cat-build-tile", "tiles-ceramic", "Плитка, керамогранит и мозаика", "Tiles & Ceramic", "\uD83D\uDD32", parentId = "cat-build"),
        CategoryNode("cat-build-floor", "laminate-parquet", "Ламинат, паркет и плинтус", "Flooring", "\uD83E\uDEB5", parentId = "cat-build"),
        CategoryNode("cat-build-dry", "dry-mixes-cement", "Цемент, штукатурка, шпаклёвка", "Mixes & Cement", "\uD83E\uDEA3", parentId = "cat-build"),
        CategoryNode("cat-build-wood", "lumber-timber", "Брус, доска, фанера, ОСБ", "Lumber & Boards", "\uD83E\uDE9A", parentId = "cat-build"),
        CategoryNode("cat-build-paint", "paints-varnish", "Краски, лаки, грунтовка", "Paints & Coatings", "\uD83C\uDFA8", parentId = "cat-build"),
        CategoryNode("cat-build-plumb", "plumbing-pipes", "Сантехника, смесители и трубы", "Plumbing & Pipes", "\uD83D\uDEB0", parentId = "cat-build"),
        CategoryNode("cat-build-electr", "electrical-cables", "Кабели, автоматы, розетки", "Electrical & Wiring", "\u26A1", parentId = "cat-build"),
        CategoryNode("cat-build-doors", "doors-windows", "Двери, окна, фурнитура", "Doors & Windows", "\uD83D\uDEAA", parentId = "cat-build"),
        CategoryNode("cat-build-tools", "power-tools", "Электроинструмент и стройлес", "Power Tools", "\uD83D\uDEE0\uFE0F", parentId = "cat-build"),
        CategoryNode("cat-build-roof", "roofing-insulation", "Кровля, утеплитель, профиль", "Roofing & Insulation", "\uD83C\uDFD7\uFE0F", parentId = "cat-build")
      )
    ),
    CategoryNode(
      id = "cat-services",
      slug = "services",
      titleRu = "Услуги и взаимопомощь",
      titleEn = "Services & Mutual Help",
      icon = "\uD83D\uDD27",
      isMutualHelp = true,
      children = listOf(
        CategoryNode("cat-srv-repair", "services-repair", "Ремонт техники и электроники", "Tech Repair", "\uD83D\uDD29", "cat-services", isMutualHelp = true),
        CategoryNode("cat-srv-home", "services-construction-repair", "Отделка, электрика, сантехника", "Home Repair & Trades", "\uD83E\uDE9C", "cat-services", isMutualHelp = true),
        CategoryNode("cat-srv-trans", "services-transport", "Грузоперевозки, переезд, автоуслуги", "Transport & Delivery", "\uD83D\uDE9A", "cat-services", isMutualHelp = true),
        CategoryNode("cat-srv-clean", "services-cleaning-garden", "Уборка, химчистка, участок", "Cleaning & Garden", "\uD83C\uDF3F", "cat-services", isMutualHelp = true),
        CategoryNode("cat-srv-tutor", "services-tutoring-it", "Репетиторы, переводы, IT и дизайн", "Tutoring & IT", "\uD83D\uDCA1", "cat-services", isMutualHelp = true),
        CategoryNode("cat-srv-beauty", "services-beauty-wellness", "Стиль, фотосъёмка, здоровье", "Beauty & Media", "\u2728", "cat-services", isMutualHelp = true),
        CategoryNode("cat-srv-custom", "services-custom-moderated", "Необычная / индивидуальная услуга (Строгая модерация)", "Custom Service (Strict Moderation)", "\uD83D\uDEE1\uFE0F", "cat-services", isMutualHelp = true, requiresSpecialModeration = true)
      )
    ),
    CategoryNode(
      id = "cat-home",
      slug = "home-garden",
      titleRu = "Дом, мебель и сад",
      titleEn = "Home & Garden",
      icon = "\uD83D\uDECB\uFE0F"
    ),
    CategoryNode(
      id = "cat-fashion",
      slug = "fashion-shoes",
      titleRu = "Одежда, обувь и аксессуары",
      titleEn = "Fashion & Shoes",
      icon = "\uD83E\uDDE5"
    ),
    CategoryNode(
      id = "cat-auto",
      slug = "auto-moto",
      titleRu = "Автотовары и запчасти",
      titleEn = "Auto Parts & Motors",
      icon = "\uD83D\uDE97"
    ),
    CategoryNode(
      id = "cat-sport",
      slug = "sports-outdoor",
      titleRu = "Спорт и туризм",
      titleEn = "Sports & Outdoors",
      icon = "\u26FA"
    ),
    CategoryNode(
      id = "cat-kids",
      slug = "kids-baby",
      titleRu = "Детские товары и коляски",
      titleEn = "Kids & Baby",
      icon = "\uD83E\uDDF8"
    ),
    CategoryNode(
      id = "cat-books",
      slug = "books-media",
      titleRu = "Книги, винил, DVD и фильмы",
      titleEn = "Books & Vinyl",
      icon = "\uD83D\uDCDA"
    ),
    CategoryNode(
      id = "cat-music",
      slug = "musical-instruments",
      titleRu = "Музыкальные инструменты",
      titleEn = "Musical Instruments",
      icon = "\uD83C\uDFB8"
    ),
    CategoryNode(
      id = "cat-games",
      slug = "video-games",
      titleRu = "Видеоигры и приставки",
      titleEn = "Video Games & Consoles",
      icon = "\uD83C\uDFAE"
    ),
    CategoryNode(
      id = "cat-hobby",
      slug = "antiques-collectibles",
      titleRu = "Антиквариат и коллекционирование",
      titleEn = "Antiques & Collectibles",
      icon = "\uD83C\uDFFA"
    ),
    CategoryNode(
      id = "cat-art",
      slug = "art-craft",
      titleRu = "Искусство и рукоделие",
      titleEn = "Art & Crafts",
      icon = "\uD83D\uDD8C\uFE0F"
    ),
    CategoryNode(
      id = "cat-jewelry",
      slug = "jewelry-watches",
      titleRu = "Ювелирные изделия и часы",
      titleEn = "Jewelry & Watches",
      icon = "\uD83D\uDC8D"
    ),
    CategoryNode(
      id = "cat-beauty",
      slug = "health-beauty",
      titleRu = "Здоровье и красота",
      titleEn = "Health & Beauty",
      icon = "\uD83E\uDDF4"
    ),
    CategoryNode(
      id = "cat-pets",
      slug = "pets-care",
      titleRu = "Товары для животных",
      titleEn = "Pet Supplies",
      icon = "\uD83D\uDC3E"
    ),
    CategoryNode(
      id = "cat-office",
      slug = "business-industrial",
      titleRu = "Бизнес, офис и станки",
      titleEn = "Business & Industrial",
      icon = "\uD83C\uDFED"
    ),
    CategoryNode(
      id = "cat-travel",
      slug = "travel-luggage",
      titleRu = "Чемоданы и путешествия",
      titleEn = "Travel & Luggage",
      icon = "\uD83E\uDDF3"
    ),
    CategoryNode(
      id = "cat-tickets",
      slug = "tickets-events",
      titleRu = "Билеты и сертификаты",
      titleEn = "Tickets & Vouchers",
      icon = "\uD83C\uDF9F\uFE0F"
    ),
    CategoryNode(
      id = "cat-free",
      slug = "give-away-free",
      titleRu = "Отдам даром / Помощь",
      titleEn = "Free / Mutual Aid",
      icon = "\uD83C\uDF81"
    ),
    CategoryNode(
      id = "cat-other",
      slug = "other",
      titleRu = "Разное",
      titleEn = "Other",
      icon = "\uD83D\uDCE6"
    )
  )

/**
 * Maps a listing title to a category id by regular expression. Every pattern is case-insensitive
 * and unanchored, so a word matches anywhere in the title, even inside a longer word. The rules
 * sit in a List rather than a Map to keep their order, and one title can match several rules. For
 * example, "смарт-часы" matches both cat-phones-watch and the "часы" alternative of cat-jewelry,
 * and "фитнес-браслет" matches both through "браслет". If only the first match is used, the
 * earlier and more specific rule wins, so moving a rule can change the category a title gets. Case
 * folding does not treat ё and е as the same letter, which is why spellings such as
 * шуруповерт/шуруповёрт and ковер/ковёр are listed twice. Cyrillic and Latin spellings of a brand
 * are separate alternatives for the same reason. A title that matches no rule gets no category
 * from this table.
 */
    // ─── Smart category mapping ───────────────────────────────────────────────
    private val titleCategoryRules: List<Pair<Regex, String>> = listOf(
        Regex("(iphone|айфон|аифон|samsung|самсунг|galaxy|xiaomi|сяоми|redmi|редми|realme|реалми|риалми|poco|поко|honor|хонор|huawei|хуавей|vivo|oppo|oneplus|pixel|nokia|motorola|смартфон|телефон)", RegexOption.IGNORE_CASE) to "cat-phones-smart",
        Regex("(apple watch|смарт-часы|смарт часы|умные часы|фитнес-браслет|mi band|garmin)", RegexOption.IGNORE_CASE) to "cat-phones-watch",
        Regex("(пауэрбанк|повербанк|powerbank|зарядка|чехол)", RegexOption.IGNORE_CASE) to "cat-phones-parts",
        Regex("(macbook|макбук|ноутбук|ультрабук|thinkpad|ideapad|zenbook|vivobook|laptop|acer|asus|lenovo|hp|dell|msi)", RegexOption.IGNORE_CASE) to "cat-pc-laptop",
        Regex("(ipad|айпад|планшет|tablet|kindle|электронная книга|ридер)", RegexOption.IGNORE_CASE) to "cat-pc-tab",
        Regex("(монитор|видеокарта|rtx|gtx|radeon|процессор|ryzen|intel|системный блок|моноблок|imac|материнская плата|оперативная память|клавиатура|мышь)", RegexOption.IGNORE_CASE) to "cat-pc-parts",
        Regex("(роутер|маршрутизатор|модем)", RegexOption.IGNORE_CASE) to "cat-pc-net",
        Regex("(airpods|наушники|гарнитура|колонка|jbl|marshall|bose|саундбар|акустика)", RegexOption.IGNORE_CASE) to "cat-elec-audio",
        Regex("(телевизор|проектор|smart tv|oled|qled)", RegexOption.IGNORE_CASE) to "cat-elec-tv",
        Regex("(кофемашина|кофеварка|delonghi|делонги|миксер|блендер|мультиварка|микроволновка|аэрогриль|тостер|чайник|холодильник|морозильник|стиральная|посудомоечная|плита|духовка|пылесос|dyson|дайсон|утюг|отпариватель|кондиционер|увлажнитель)", RegexOption.IGNORE_CASE) to "cat-elec-home",
        Regex("(фотоаппарат|камера|canon|nikon|fujifilm|gopro|dji|квадрокоптер|дрон)", RegexOption.IGNORE_CASE) to "cat-photo-cam",
        Regex("(объектив|вспышка|штатив)", RegexOption.IGNORE_CASE) to "cat-photo-lens",
        Regex("(перфоратор|шуруповерт|шуруповёрт|дрель|болгарка|ушм|лобзик|пила|циркулярка|фрезер|сварочный|компрессор|генератор|лазерный уровень|bosch|makita|макита|dewalt|деволт|metabo|hilti|инструмент)", RegexOption.IGNORE_CASE) to "cat-build-tools",
        Regex("(плитка|керамогранит|мозаика)", RegexOption.IGNORE_CASE) to "cat-build-tile",
        Regex("(ламинат|паркет|плинтус|линолеум)", RegexOption.IGNORE_CASE) to "cat-build-floor",
        Regex("(цемент|штукатурка|шпаклевка|шпаклёвка|гипсокартон|кирпич|газоблок)", RegexOption.IGNORE_CASE) to "cat-build-dry",
        Regex("(брус|доска|фанера|осб|osb)", RegexOption.IGNORE_CASE) to "cat-build-wood",
        Regex("(краска|лак|грунтовка|эмаль)", RegexOption.IGNORE_CASE) to "cat-build-paint",
        Regex("(сантехника|смеситель|труба|унитаз|раковина|ванна|радиатор)", RegexOption.IGNORE_CASE) to "cat-build-plumb",
        Regex("(кабель|провод|автомат|розетка|щиток)", RegexOption.IGNORE_CASE) to "cat-build-electr",
        Regex("(дверь|двери|окно|окна)", RegexOption.IGNORE_CASE) to "cat-build-doors",
        Regex("(кровля|утеплитель|минвата|пеноплекс|профлист|черепица)", RegexOption.IGNORE_CASE) to "cat-build-roof",
        Regex("(ремонт квартир|отделка|электрик|сантехник)", RegexOption.IGNORE_CASE) to "cat-srv-home",
        Regex("(ремонт техники|ремонт телефона)", RegexOption.IGNORE_CASE) to "cat-srv-repair",
        Regex("(грузоперевозки|переезд|газель|грузчик)", RegexOption.IGNORE_CASE) to "cat-srv-trans",
        Regex("(уборка|клининг|химчистка)", RegexOption.IGNORE_CASE) to "cat-srv-clean",
        Regex("(репетитор|уроки|перевод|дизайн|сайт)", RegexOption.IGNORE_CASE) to "cat-srv-tutor",
        Regex("(диван|кресло|кровать|матрас|стол|стул|стулья|шкаф|комод|стеллаж|тумба|пуф|люстра|торшер|лампа|ковер|ковёр|шторы|посуда|мангал|казан|газонокосилка)", RegexOption.IGNORE_CASE) to "cat-home",
        Regex("(куртка|пуховик|пальто|парка|плащ|ветровка|платье|юбка|блузка|костюм|пиджак|брюки|джинсы|рубашка|толстовка|худи|свитер|футболка|шуба|кроссовки|ботинки|туфли|сапоги|кеды|обувь|одежда|сумка|рюкзак)", RegexOption.IGNORE_CASE) to "cat-fashion",
        Regex("(шины|резина|диски|колеса|колёса|магнитола|сабвуфер|видеорегистратор|антирадар|автобокс|багажник|мотоцикл|мопед|скутер|квадроцикл|запчасти|фары|бампер)", RegexOption.IGNORE_CASE) to "cat-auto",
        Regex("(велосипед|велик|самокат|электросамокат|палатка|спальник|лыжи|сноуборд|коньки|гантели|штанга|тренажер|тренажёр|удочка|спиннинг|лодка)", RegexOption.IGNORE_CASE) to "cat-sport",
        Regex("(коляска|автокресло|манеж|кроватка|лего|lego|конструктор|кукла|игрушка|беговел)", RegexOption.IGNORE_CASE) to "cat-kids",
        Regex("(книга|книги|роман|энциклопедия|учебник|пластинка|винил|комикс|манга)", RegexOption.IGNORE_CASE) to "cat-books",
        Regex("(гитара|электрогитара|пианино|фортепиано|синтезатор|домбра|домбыра|баян|аккордеон|скрипка|барабан|укулеле)", RegexOption.IGNORE_CASE) to "cat-music",
        Regex("(ps5|ps4|playstation|плейстейшен|плойка|xbox|nintendo|switch|steam deck|приставка|консоль|геймпад|джойстик)", RegexOption.IGNORE_CASE) to "cat-games",
        Regex("(часы|casio|seiko|tissot|orient|кольцо|серьги|цепочка|браслет|кулон|серебро|золото|янтарь)", RegexOption.IGNORE_CASE) to "cat-jewelry",
        Regex("(парфюм|духи|фен|стайлер|массажер)", RegexOption.IGNORE_CASE) to "cat-beauty",
        Regex("(аквариум|террариум|когтеточка|переноска|клетка|лежанка)", RegexOption.IGNORE_CASE) to "cat-pets",
    )


// Seed lists, maps, banners, tariffs and the demo user used to fill the catalog.

    private val quickDefectTags = listOf("Без дефектов", "Мелкие царапины", "Нет коробки", "Остаток после ремонта", "Потёртости корпуса", "Требуется профилактика")

    /**
     * Canned opening messages, returned by getQuickIcebreakers in this order. Unlike the
     * icebreaker text on showcase cards, none of them is tied to a particular listing.
     */
    private val quickIcebreakers = listOf("Здравствуйте! Интересует обмен — посмотрите мои лоты 😊", "Готов встретиться сегодня в Safe Hub!", "Могу добавить небольшую доплату, обсудим?", "Отправка почтой с трек-номером подойдёт?", "Какое состояние вживую, есть нюансы?")

    /**
     * Twenty emoji strings for a chat picker, returned unchanged by getChatEmojis. Several take
     * more than one UTF-16 char or carry a variation selector, so a consumer has to treat each
     * entry as a string rather than a single Char.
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
 * Two fixed banners with placements HOME_TOP and SEARCH_TOP, returned by getAdBanners. The
 * HOME_HERO banner is built separately by currentSeasonalBanner and is not part of this list.
 */
private val adBanners = listOf(
        AdBanner(
            id = "ad-pro-1",
            placement = "HOME_TOP",
            title = "Пакет Мастера и Строителя — ТОП на 7 дней",
            subtitle = "Увеличенные слоты и поднятие остатков стройматериалов в вашей области",
            ctaLabel = "Тарифы и промокод SWAP20",
            targetUrl = "drarivik://billing",
            accentHex = 0xFF471F2C
        ),
        AdBanner(
            id = "ad-biz-2",
            placement = "SEARCH_TOP",
            title = "Локальные Safe Hubs в Алматы, Берлине и Варшаве",
            subtitle = "Удобные точки безопасной передачи вещей с проверкой на месте",
            ctaLabel = "Правила безопасности",
            targetUrl = "drarivik://safety",
            accentHex = 0xFF2D6A4F
        )
    )

    /**
     * Four tariffs built with positional arguments, so each value must stay in the slot the
     * ServiceTariff constructor expects. Prices are decimal strings with a separate currency code,
     * the same form as the MoneyValue amounts, so storing them involves no floating-point
     * rounding. One entry passes null as its last argument.
     */
    private val demoTariffs = listOf(
        ServiceTariff("tar-top3", "TOP_3D", "Поднятие в ТОП · 3 дня", "Выделение рамкой и приоритет в ленте и поиске", "2.90", "EUR", 3, 0, "STANDARD"),
        ServiceTariff("tar-vip7", "VIP_7D", "VIP-выделение · 7 дней", "Значок Находки дня + автоперевод в карточке", "5.90", "EUR", 7, 0, "VIP"),
        ServiceTariff("tar-slots", "SLOTS_20", "+20 активных слотов", "Постоянное расширение лимита объявлений в профиле", "4.50", "EUR", 30, 20, null),
        ServiceTariff("tar-biz", "BIZ_PRO", "Бизнес / Мастер Про", "50 слотов + 14 дней VIP + приоритетная модерация услуг", "14.90", "EUR", 14, 50, "PRO")
    )

    /**
     * Built with positional arguments in AuthUser constructor order. It must stay declared above
     * demoItems: two demo items copy its id, name, city, country and rating fields while they are
     * initialized, and object properties are set top to bottom, so a property declared later would
     * not yet be set at that point.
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
    )


/**
 * Amounts are kept as strings with two decimal places, all in EUR. The give-away card still
 * carries "0.00" rather than omitting the price, so every card has a price value.
 */
    // Demo item cards shown in the catalog.
    private val demoItems = listOf(
        ItemCard(
            id = "item-101",
            title = "Кофемашина De'Longhi Magnifica S (как новая)",
            description = "Обслуживалась вовремя, чистый капучинатор, сделана декальцинация. Отлично подходит для дома или небольшого офиса. Хочу обменять на хороший велотренажёр, электросамокат или виниловый проигрыватель.",
            coverUrl = "https://images.unsplash.com/photo-1514432324607-a09d9b4aefdd?w=900",
            media = listOf(
                MediaRef("m1", "image", "https://images.unsplash.com/photo-1514432324607-a09d9b4aefdd?w=1200"),
                MediaRef("m2", "image", "https://images.unsplash.com/photo-1509042239860-f550ce710b93?w=1200")
            ),
            exchangeValue = MoneyValue("260.00", "EUR"), condition = ItemCondition.LIKE_NEW, exchangeMode = ExchangeMode.BARTER_PLUS_CASH,
            defectsText = "Едва заметные следы на металлическом поддоне для чашек.",
            defectsTags = listOf("Мелкие царапины", "Нет коробки"),
            brandModel = "De'Longhi ECAM 22.110",
            city = "Алматы", country = "KZ", distanceKm = 2.4,
            publishedAt = "Сегодня, 11:20", categoryId = "cat-elec-home", categorySlug = "electronics-appliances", categoryName = "Техника для дома и кухни",
            owner = OwnerSummary(
                id = "u-marina", displayName = "Марина К.", city = "Алматы", country = "KZ",
                ratingAvg = 4.9, ratingCount = 16, completedExchanges = 12, identityVerified = true
            ),
            desiredSummary = "Электросамокат, виниловый проигрыватель или стройматериалы для кухни",
            isPromoted = true, promotionTier = "VIP",
            viewsCount = 248, marksCount = 7
        ),
        ItemCard(
            id = "item-102",
            title = "Керамогранит Marazzi 60x60 (11 упаковок · 15.8 м², новый)",
            description = "Остался после ремонта гостиной в новостройке. Цвет — тёплый травертин, матовый R10. Все упаковки запечатаны, одна партия.",
            coverUrl = "https://images.unsplash.com/photo-1584622650111-993a426fbf0a?w=900",
            media = listOf(MediaRef("m3", "image", "https://images.unsplash.com/photo-1584622650111-993a426fbf0a?w=1200")),
            exchangeValue = MoneyValue("340.00", "EUR"), condition = ItemCondition.NEW, exchangeMode = ExchangeMode.BARTER,
            defectsText = "Новые запечатанные пачки, хранение в тёплом помещении.",
            defectsTags = listOf("Остаток после ремонта", "Без дефектов"),
            brandModel = "Marazzi Mystone 60x60",
            city = "Алматы", country = "KZ", distanceKm = 5.1,
            publishedAt = "Вчера, 19:05", categoryId = "cat-build-tile", categorySlug = "tiles-ceramic", categoryName = "Плитка, керамогранит и мозаика",
            owner = OwnerSummary(
                id = "u-timur", displayName = "Тимур Б.", city = "Алматы", country = "KZ",
                ratingAvg = 4.8, ratingCount = 9, completedExchanges = 6
            ),
            desiredSummary = "Услуги сантехника / электрика или перфоратор Makita / Bosch",
            isPromoted = true, promotionTier = "STANDARD",
            viewsCount = 183, marksCount = 5
        ),
        ItemCard(
            id = "item-103",
            title = "Профессиональный монтаж электропроводки и щитков (Услуга)",
            description = "Дипломированный электрик с допуском до 1000В. Разводка квартир и частных домов, сборка щитов ABB/Schneider, диагностика. Готов бартером на компьютерную технику, iPhone или стройматериалы.",
            coverUrl = "https://images.unsplash.com/photo-1621905251189-08b45d6a269e?w=900",
            media = listOf(MediaRef("m4", "image", "https://images.unsplash.com/photo-1621905251189-08b45d6a269e?w=1200")),
            exchangeValue = MoneyValue("200.00", "EUR"), condition = ItemCondition.NEW, exchangeMode = ExchangeMode.SERVICE_FOR_GOODS,
            brandModel = "Услуга мастера · Выезд по городу",
            city = "Берлин", country = "DE", distanceKm = 12.0,
            publishedAt = "Сегодня, 09:40", categoryId = "cat-srv-home", categorySlug = "services-construction-repair", categoryName = "Отделка, электрика, сантехника",
            owner = OwnerSummary(
                id = "u-lukas", displayName = "Lukas Weber", city = "Berlin", country = "DE",
                ratingAvg = 5.0, ratingCount = 27, completedExchanges = 24, identityVerified = true
            ),
            desiredSummary = "Ноутбук ThinkPad, iPad, фотокамера или стройинструмент",
            viewsCount = 145, marksCount = 4,
            serviceInfo = ServiceInfo(
                true, false,
                moderationStatus = "APPROVED", regionScope = "CITY", turnaroundDays = 2
            )
        ),
        ItemCard(
            id = "item-104",
            title = "Fujifilm X-T30 + XF 18-55mm f/2.8-4",
            description = "Пробег затвора 6200 кадров. В комплекте две батареи, ремешок из натуральной кожи, зарядка USB-C. Без пыли под стеклом.",
            coverUrl = "https://images.unsplash.com/photo-1516035069371-29a1b244cc32?w=900",
            media = listOf(MediaRef("m5", "image", "https://images.unsplash.com/photo-1516035069371-29a1b244cc32?w=1200")),
            exchangeValue = MoneyValue("680.00", "EUR"), condition = ItemCondition.LIKE_NEW, exchangeMode = ExchangeMode.BARTER,
            defectsText = "Состояние отличное, на экране наклеено защитное стекло.",
            defectsTags = listOf("Без дефектов"),
            brandModel = "Fujifilm X-T30 Kit",
            city = "Варшава", country = "PL", distanceKm = 8.7,
            publishedAt = "2 дня назад", categoryId = "cat-photo-cam", categorySlug = "cameras", categoryName = "Камеры и беззеркалки",
            owner = OwnerSummary(
                id = "u-anna", displayName = "Anna Kowalska", city = "Warszawa", country = "PL",
                ratingAvg = 4.9, ratingCount = 21, completedExchanges = 18, identityVerified = true
            ),
            desiredSummary = "MacBook Air M1/M2 или графический планшет Wacom / iPad Pro",
            isPromoted = true, promotionTier = "VIP",
            viewsCount = 319, marksCount = 11
        ),
        ItemCard(
            id = "item-105",
            title = "Акустическая гитара Yamaha FG800 (цельная ель)",
            description = "Тёплое сбалансированное звучание, свежие струны Elixir. Чехол с утеплителем в комплекте.",
            coverUrl = "https://images.unsplash.com/photo-1510915361894-db8b60106cb1?w=900",
            media = listOf(MediaRef("m6", "image", "https://images.unsplash.com/photo-1510915361894-db8b60106cb1?w=1200")),
            exchangeValue = MoneyValue("220.00", "EUR"), condition = ItemCondition.GOOD, exchangeMode = ExchangeMode.BARTER,
            defectsText = "Микропотёртость на пикгарде от медиатора.",
            defectsTags = listOf("Потёртости корпуса"),
            brandModel = "Yamaha FG800 Natural",
            city = "Алматы", country = "KZ", distanceKm = 3.8,
            publishedAt = "3 дня назад", categoryId = "cat-music", categorySlug = "musical-instruments", categoryName = "Музыкальные инструменты",
            owner = OwnerSummary(
                id = demoUser.id, displayName = demoUser.displayName, city = demoUser.city, country = demoUser.country,
                ratingAvg = demoUser.ratingAvg, ratingCount = demoUser.ratingCount,
                completedExchanges = demoUser.completedExchanges, identityVerified = true
            ),
            desiredSummary = "Студийный микрофон Shure / Rode или наушники Sony WH-1000XM5",
            viewsCount = 96, marksCount = 3
        ),
        ItemCard(
            id = "item-106",
            title = "Перфоратор Bosch GBH 2-26 DFR + набор буров SDS+",
            description = "Использовался на одном ремонте квартиры, полностью обслужен. Сменный патрон в комплекте.",
            coverUrl = "https://images.unsplash.com/photo-1504148455328-c376907d081c?w=900",
            media = listOf(MediaRef("m7", "image", "https://images.unsplash.com/photo-1504148455328-c376907d081c?w=1200")),
            exchangeValue = MoneyValue("155.00", "EUR"), condition = ItemCondition.GOOD, exchangeMode = ExchangeMode.BARTER,
            defectsTags = listOf("Потёртости корпуса"),
            brandModel = "Bosch GBH 2-26 DFR",
            city = "Астана", country = "KZ", distanceKm = 18.0,
            publishedAt = "4 дня назад", categoryId = "cat-build-tools", categorySlug = "power-tools", categoryName = "Электроинструмент и стройлес",
            owner = OwnerSummary(
                id = demoUser.id, displayName = demoUser.displayName, city = demoUser.city, country = demoUser.country,
                ratingAvg = demoUser.ratingAvg, ratingCount = demoUser.ratingCount,
                completedExchanges = demoUser.completedExchanges, identityVerified = true
            ),
            desiredSummary = "Ламинат 33 класса, керамогранит или велосипед",
            viewsCount = 132, marksCount = 6
        ),
        ItemCard(
            id = "item-107",
            title = "Оцифровка старинных семейных VHS-кассет и фотоальбомов (Индивидуальная услуга)",
            description = "Профессиональная реставрация и шумоподавление видеокассет 90-х и слайдов на специализированном сканере. Необычная услуга: прошла строгую ручную модерацию качества и легальности.",
            coverUrl = "https://images.unsplash.com/photo-1526374965328-7f61d4dc18c5?w=900",
            media = listOf(MediaRef("m8", "image", "https://images.unsplash.com/photo-1526374965328-7f61d4dc18c5?w=1200")),
            exchangeValue = MoneyValue("95.00", "EUR"), condition = ItemCondition.NEW, exchangeMode = ExchangeMode.SERVICE_FOR_GOODS,
            brandModel = "Услуга · Строгая модерация пройдена",
            city = "Мюнхен", country = "DE", distanceKm = 21.0,
            publishedAt = "Сегодня, 08:15", categoryId = "cat-srv-custom", categorySlug = "services-custom-moderated", categoryName = "Необычная / индивидуальная услуга (Строгая модерация)",
            owner = OwnerSummary(
                id = "u-sophie", displayName = "Sophie Braun", city = "München", country = "DE",
                ratingAvg = 4.9, ratingCount = 11, completedExchanges = 9, identityVerified = true
            ),
            desiredSummary = "Книги на немецком/русском, винил, кофемашина",
            viewsCount = 87, marksCount = 2,
            serviceInfo = ServiceInfo(
                true, true,
                "Оцифровка без потери цвета + запись на USB-накопитель",
                "APPROVED", "EUROPE", 4
            )
        ),
        ItemCard(
            id = "item-108",
            title = "Детская деревянная кроватка Stokke + матрас (Отдам даром нуждающимся)",
            description = "Растёт вместе с ребёнком до 3 лет. Отдам безвозмездно молодой семье, приехавшей в город.",
            coverUrl = "https://images.unsplash.com/photo-1519710164239-da123dc03ef4?w=900",
            media = listOf(MediaRef("m9", "image", "https://images.unsplash.com/photo-1519710164239-da123dc03ef4?w=1200")),
            exchangeValue = MoneyValue("0.00", "EUR"), condition = ItemCondition.GOOD, exchangeMode = ExchangeMode.GIVE_AWAY,
            defectsTags = listOf("Без дефектов"),
            city = "Алматы", country = "KZ", distanceKm = 1.9,
            publishedAt = "Сегодня, 10:02", categoryId = "cat-free", categorySlug = "give-away-free", categoryName = "Отдам даром / Помощь",
            owner = OwnerSummary(
                id = "u-dana", displayName = "Дана С.", city = "Алматы", country = "KZ",
                ratingAvg = 5.0, ratingCount = 8, completedExchanges = 7
            ),
            desiredSummary = "Бескорыстная передача — самовывоз",
            viewsCount = 204, marksCount = 9
        ),
    )


    /**
     * Returns the same list startupSlogan draws from, so callers see all ten slogans in their
     * written order.
     */
    fun getSlogans(): List<String> = slogans

    /**
     * Top-level nodes only. Their children stay nested inside each node's children list.
     */
    fun getTopCategories(): List<CategoryNode> = topCategories

    /**
     * Flattens the tree to depth two: each root is followed directly by its own children, in
     * declaration order, and nothing below the children is visited. The list is rebuilt on every
     * call, and findCategory, detectCategoryFromTitle and suggestInstantCategoriesAndItems all
     * call this function each time they run.
     */
    fun flattenCategories(): List<CategoryNode> {
        // A new list per call. The CategoryNode objects in it are the tree's own instances.
        val out = mutableListOf<CategoryNode>()
        // For example, the electronics root comes out first, then its three children, then the
        // phones root and its three children, and so on through the list.
        topCategories.forEach { root ->
            out.addAll(listOf(root) + root.children)
        }
        // The six roots declared with explicit children add 29 child nodes to the roots
        // themselves.
        return out
    }

    /**
     * Exact, case-sensitive match on either id or slug, returning the first hit in flattened
     * order, or null when nothing matches. For example, both cat-build-tile and tiles-ceramic find
     * the same node. Every id here starts with cat- and no slug does, so one string cannot hit two
     * different nodes.
     */
    fun findCategory(idOrSlug: String): CategoryNode? =
        flattenCategories().find { it.id == idOrSlug || it.slug == idOrSlug }

    /** Авто-распознавание категории по тексту заголовка. */
    fun detectCategoryFromTitle(rawTitle: String): String? {
        // Trimming first means a title made only of spaces counts as empty.
        val title = rawTitle.trim()
        // A title shorter than two characters after trimming gets no category.
        if (title.length < 2) return null
        // A recognised model wins over the keyword table. autofillModelSpecs has its own
        // three-character minimum, so a two-character title skips straight to the regex rules.
        // Only categoryId is used from the suggestion, so the default EUR currency has no effect
        // here.
        autofillModelSpecs(title)?.let { return it.categoryId }
        // Second step: the first rule whose regex occurs anywhere in the trimmed title. Only when
        // no rule matches does the last step run. It returns the first node, in flattened order,
        // whose lowercased Russian or English title contains the whole lowercased title. For
        // example, "Аудио" matches no model and no rule, passes over the electronics root, and
        // lands on cat-elec-audio through that node's Russian title. If the last step also finds
        // nothing, the result is null.
        return titleCategoryRules.firstOrNull { (regex, _) -> regex.containsMatchIn(title) }?.second
            ?: flattenCategories()
                .firstOrNull { node ->
                    node.titleRu.lowercase(Locale.getDefault()).contains(title.lowercase(Locale.getDefault())) ||
                        node.titleEn.lowercase(Locale.getDefault()).contains(title.lowercase(Locale.getDefault()))
                }?.id
    }

    /**
     * The six defect labels in written order. The demo items reuse exactly these strings in their
     * defectsTags, so comparing a tag with this list works by plain string equality.
     */
    fun getQuickDefectTags(): List<String> = quickDefectTags

    /**
     * The same list instance on every call, in written order.
     */
    fun getQuickIcebreakers(): List<String> = quickIcebreakers

    /**
     * All twenty emoji strings, unchanged.
     */
    fun getChatEmojis(): List<String> = chatEmojis

    /**
     * Converts a euro base price by the currency factor and rounds to a whole number.
     * kotlin.math.round sends exact halves to the even neighbour, and maxOf keeps the result from
     * going below 5. For example, 75.0 × 1.09 = 81.75 becomes "82", 75.0 × 535 becomes "40125",
     * and any product under 4.5 gives "5". The result has no decimals and no currency sign, unlike
     * the two-decimal MoneyValue amounts.
     */
    private fun priceFor(ratio: Double, eur: Double): String =
        maxOf(5, kotlin.math.round(eur * ratio).toInt()).toString()

    /** Авто-заполнение модели, характеристик и цены по тексту заголовка. */
    fun autofillModelSpecs(rawTitle: String, currency: String = "EUR"): ModelAutofillSuggestion? {
        // Trims and lowercases with the device locale before any match, so capital letters in the
        // title do not affect the substring checks below.
        val title = rawTitle.trim().lowercase(Locale.getDefault())
        // Folds three misspellings into one spelling so they reach the same branch. Because
        // replace works on substrings, the correction also applies inside longer words.
        val normalized = title
            .replace("realmi", "realme")
            .replace("реалми", "realme")
            .replace("риалми", "realme")
        // The length check runs after normalising, so a title of one or two characters, or one
        // made only of spaces, returns null without reaching the branches.
        if (normalized.length < 3) return null
        // Fixed factors from euros, matched on an uppercased code with Locale.US so the lookup
        // does not depend on device language; "usd", "Usd" and "USD" all give 1.09. Any other
        // code, "EUR" included, keeps factor 1.0, which returns the base euro figure unchanged.
        val rate = when (currency.uppercase(Locale.US)) {
            "USD" -> 1.09
            "RUB" -> 105.0
            "KZT" -> 535.0
            else -> 1.0
        }
        when {
            // Branches are tried top to bottom, and the first substring hit returns, so a title
            // naming two known models gets the earlier one. Each branch returns a fixed suggestion
            // whose only computed field is estimatedPrice. In RUB, this first one costs 75.0 ×
            // 105.0 = "7875".
            normalized.contains("realme note 50") ->
                return ModelAutofillSuggestion(
                    brandModel = "Realme Note 50",
                    categoryId = "cat-phones-smart",
                    estimatedPrice = priceFor(rate, 75.0),
                    badges = listOf("Память: 64 ГБ (можно поменять на 128 ГБ)", "ОЗУ: 4 ГБ", "Экран: 6.74\" 90Hz", "АКБ: 5000 мАч"),
                    description = "Смартфон Realme Note 50 — экран 6.74\" IPS 90 Гц, процессор Unisoc T612, аккумулятор 5000 мАч, защита IP54, двойная камера 13 Мп.",
                    desiredSummary = "Жду предложения (техника, электроинструмент или обмен с доплатой)",
                )
            // Matches either the Latin or the Cyrillic spelling, because the normalisation above
            // does not translate between scripts. In USD the price is 345.0 × 1.09 = 376.05, which
            // rounds to "376".
            normalized.contains("iphone 13") || normalized.contains("айфон 13") ->
                return ModelAutofillSuggestion(
                    brandModel = "Apple iPhone 13",
                    categoryId = "cat-phones-smart",
                    estimatedPrice = priceFor(rate, 345.0),
                    badges = listOf("Память: 128 ГБ", "OLED 6.1\"", "Чип A15 Bionic", "MagSafe"),
                    description = "Apple iPhone 13 — дисплей 6.1\" OLED Super Retina XDR, процессор A15 Bionic, Face ID. Уточните ваш объём памяти и % АКБ.",
                    desiredSummary = "Жду предложения",
                )
            // Base 620 euros. In KZT that gives 620 × 535 = 331700, returned as "331700".
            normalized.contains("iphone 15") || normalized.contains("айфон 15") ->
                return ModelAutofillSuggestion(
                    brandModel = "Apple iPhone 15",
                    categoryId = "cat-phones-smart",
                    estimatedPrice = priceFor(rate, 620.0),
                    badges = listOf("Память: 128/256 ГБ", "USB-C", "Камера 48 Мп"),
                    description = "Apple iPhone 15 — OLED 6.1\", A16 Bionic, камера 48 Мп, разъём USB-C.",
                    desiredSummary = "Жду предложения",
                )
            // The Cyrillic alternative is the bare product word with no model suffix, so any title
            // containing it lands in this branch and the laptop category. Base 640 euros; in USD,
            // 640 × 1.09 = 697.6 rounds to "698".
            normalized.contains("macbook air") || normalized.contains("макбук") ->
                return ModelAutofillSuggestion(
                    brandModel = "Apple MacBook Air M1/M2",
                    categoryId = "cat-pc-laptop",
                    estimatedPrice = priceFor(rate, 640.0),
                    badges = listOf("SSD: 256/512 ГБ", "ОЗУ: 8/16 ГБ", "Retina 13\""),
                    description = "Ноутбук Apple MacBook Air (M1/M2) — бесшумный алюминиевый корпус, экран Retina, до 18 ч работы.",
                    desiredSummary = "Жду предложения",
                )
            // Lands in cat-build-tools, the same id the keyword table's tool rule maps to. Base
            // 125 euros; in USD, 136.25 rounds to "136".
            normalized.contains("bosch gbh") || normalized.contains("перфоратор bosch") ->
                return ModelAutofillSuggestion(
                    brandModel = "Bosch GBH 2-26 DRE",
                    categoryId = "cat-build-tools",
                    estimatedPrice = priceFor(rate, 125.0),
                    badges = listOf("800 Вт", "Удар 2.7 Дж", "SDS-plus", "3 режима"),
                    description = "Перфоратор Bosch GBH 2-26 (SDS-plus, 800 Вт, 2.7 Дж, 3 режима работы).",
                    desiredSummary = "Жду предложения",
                )
            // Either the brand or the model name alone is enough. The base of 260 euros equals the
            // matching demo item's exchangeValue, so in EUR the estimate is "260".
            normalized.contains("delonghi") || normalized.contains("magnifica") ->
                return ModelAutofillSuggestion(
                    brandModel = "De'Longhi Magnifica S",
                    categoryId = "cat-elec-home",
                    estimatedPrice = priceFor(rate, 260.0),
                    badges = listOf("15 бар", "Кофемолка 13 степ.", "Капучинатор"),
                    description = "Зерновая кофемашина De'Longhi Magnifica S — давление 15 бар, встроенная кофемолка и капучинатор.",
                    desiredSummary = "Жду предложения",
                )
        }
        // No branch matched. Callers read null as "unknown model" and fall back to their own
        // matching.
        return null
    }

    /**
     * Pairs of a sample label and the model name expected from it. Each of the five labels
     * contains a string that autofillModelSpecs recognises once lowercased and cleaned, so every
     * one gives a found result when passed to analyzePhotoForItemSpecs.
     */
    fun getPhotoLabelSamples(): List<Pair<String, String>> = photoLabelSamples

    /** Распознавание модели и характеристик по фото/бирке (имитация ИИ). */
    fun analyzePhotoForItemSpecs(
        labelOrFileName: String,
        currentTitle: String = "",
        currency: String = "EUR",
        forceUnrecognized: Boolean = false,
    ): PhotoAiAnalysisResult {
        // The forced branch skips all parsing and returns the input unchanged as fileName, so the
        // not-recognised path can be shown without depending on the text.
        if (forceUnrecognized) {
            // All other fields keep their declared defaults even though nothing was recognised, so
            // found is the field to check before reading any of them.
            return PhotoAiAnalysisResult(
                found = false,
                fileName = labelOrFileName,
                message = "По этому фото не удалось точно распознать бирку или модель товара. Перейдите к Шагу 2 ниже и введите название товара вручную — ИИ заполнит характеристики по модели!",
            )
        }
        // Strips one trailing image extension, ignoring case, then turns each run of underscores
        // or hyphens into a single space. For example, "Model_name--2.JPEG" becomes "Model name
        // 2". An extension that is not in the list stays, and one in the middle of the name is
        // left alone because the pattern is anchored at the end.
        val cleaned = labelOrFileName.replace(Regex("\\.(jpg|jpeg|png|webp|heic)$", RegexOption.IGNORE_CASE), "").replace(Regex("[_\\-]+"), " ").trim()
        // The cleaned label is tried before the current title, and either one is dropped when
        // shorter than three characters, the same minimum autofillModelSpecs applies. When both
        // are too short, the loop does nothing and the not-found result below is returned.
        val candidates = listOf(cleaned, currentTitle.trim()).filter { it.length >= 3 }
        // Stops at the first candidate that autofillModelSpecs recognises, so a recognised label
        // wins even when the current title names a different model.
        for (candidate in candidates) {
            // Passes the caller's currency through, so estimatedPrice in the result is already
            // converted by priceFor.
            autofillModelSpecs(candidate, currency)?.let { spec ->
                val isPhoneOrLaptop = spec.categoryId == "cat-phones-smart" || spec.categoryId == "cat-pc-laptop"
                // Brand checks come before isPhoneOrLaptop, so Realme gets "64" and MacBook gets
                // "256" instead of the generic "128".
                val storage = when {
                    // The brand tests read the suggestion's brandModel, not the user's text, so
                    // the storage value depends only on which autofill branch matched.
                    spec.brandModel.contains("Realme", ignoreCase = true) -> "64"
                    spec.brandModel.contains("MacBook", ignoreCase = true) -> "256"
                    // The two handset branches, which have no brand test of their own, get "128".
                    isPhoneOrLaptop -> "128"
                    else -> ""
                }
                // An empty storage means a category without memory sizes, and the title is then
                // just brandModel.
                val titleWithStorage = when {
                    // For example, storage "256" gives brandModel followed by " 256GB", with no
                    // space before GB.
                    storage.isNotEmpty() -> "${spec.brandModel} ${storage}GB"
                    else -> spec.brandModel
                }
                // Copies the autofill suggestion into the result and adds the storage-based title,
                // the default storage and, for phones and laptops only, four storage choices.
                // fileName falls back to brandModel only when the match came from the current
                // title and the cleaned label was blank.
                return PhotoAiAnalysisResult(
                    found = true,
                    fileName = cleaned.ifBlank { spec.brandModel },
                    suggestedTitle = titleWithStorage,
                    brandModel = spec.brandModel,
                    categoryId = spec.categoryId,
                    estimatedPrice = spec.estimatedPrice,
                    defaultStorage = storage,
                    storageOptions = if (isPhoneOrLaptop) listOf("64", "128", "256", "512") else emptyList(),
                    badges = spec.badges,
                    description = spec.description,
                    desiredSummary = spec.desiredSummary,
                    message = "ИИ распознал товар по фото/бирке «${spec.brandModel}». Проверьте данные, при необходимости измените память или цену и нажмите «Сохранить»!",
                )
            }
        }
        // Reached when no candidate matched, including when every candidate was too short. Here
        // fileName is the cleaned label, not the raw input, unlike in the forced branch.
        return PhotoAiAnalysisResult(
            found = false,
            fileName = cleaned,
            message = "На фото не найдена читаемая бирка или маркировка модели. Определите товар по названию в Шаге 2 ниже ↓",
        )
    }



    /**
     * Returns the canonical term for the first typo key found anywhere in the lowercased query,
     * not a rewritten query; "продам велик" gives just "Велосипед". mapOf keeps insertion order,
     * so earlier and shorter keys shadow later ones: "велисапед" already contains the earlier key
     * "вели" and is answered by that entry. A blank query returns null.
     */
    fun suggestQueryCorrection(query: String): String? {
        // Lowercasing matches the all-lowercase keys of typoMap.
        val clean = query.trim().lowercase(Locale.getDefault())
        // Blank input is empty after trimming, and no lookup is made.
        if (clean.isEmpty()) return null
        return typoMap.entries.firstOrNull { clean.contains(it.key) }?.value
    }

    /**
     * Builds search-as-you-type suggestions: up to five categories and up to five items, each kept
     * in source order with no ranking. Matching is a plain substring test on any query token, so a
     * short token such as a number can match many entries. By default it searches demoItems, but
     * callers can pass their own pool.
     */
    fun suggestInstantCategoriesAndItems(
        rawQuery: String,
        itemsPool: List<ItemCard> = demoItems
    ): InstantSuggestResult {
        // Trimmed before the length check, so surrounding spaces do not count.
        val query = rawQuery.trim()
        // A query under two characters returns an empty result with no correction.
        if (query.length < 2) {
            return InstantSuggestResult(correctedQuery = null, categories = emptyList(), items = emptyList())
        }
        // The correction uses the trimmed query as typed, because suggestQueryCorrection
        // lowercases it itself.
        val corrected = suggestQueryCorrection(query)
        // Tokens come from both the query and its correction. For "велик 26" the correction is
        // "Велосипед", so the tokens are "велик", "26" and "велосипед". One-letter tokens are
        // dropped and duplicates removed.
        val tokens = listOfNotNull(
            query.lowercase(Locale.getDefault()),
            corrected?.lowercase(Locale.getDefault())
        ).flatMap { it.split(Regex("\\s+")) }
            .filter { it.length >= 2 }
            .distinct()

        // Flattened roots and children, so a token can match a root and its child alike.
        val allCategories = flattenCategories()
        // A node matches when any token occurs in its Russian title, English title or slug, joined
        // with spaces and lowercased. take(5) keeps the first five in flattened order.
        val categoryMatches = allCategories.filter { node ->
            val haystack = "${node.titleRu} ${node.titleEn} ${node.slug}".lowercase(Locale.getDefault())
            tokens.any { token -> haystack.contains(token) }
        }.take(5)

        // Items match on a wider text: title, description, brand and model, defect tags, desired
        // summary, city and category name. When brandModel is null, orEmpty puts empty text in its
        // place.
        val itemMatches = itemsPool.filter { item ->
            val haystack = "${item.title} ${item.description} ${item.brandModel.orEmpty()} ${item.defectsTags.joinToString(" ")} ${item.desiredSummary} ${item.city} ${item.categoryName}".lowercase(Locale.getDefault())
            // Owner names and item ids are not part of this text, so a search by a person's name
            // finds no item.
            tokens.any { token -> haystack.contains(token) }
        }.take(5)

        // The correction is reported only when it differs from the whole query, ignoring case.
        // "Гитара" corrects to "Гитара" and so gives null, while "гитара бу" gives "Гитара".
        val correctedDistinct = corrected?.takeIf { !it.equals(query, ignoreCase = true) }
        // Categories and items can both be empty even when a correction is returned.
        return InstantSuggestResult(
            correctedQuery = correctedDistinct,
            categories = categoryMatches,
            items = itemMatches
        )
    }

    /**
     * Builds a web search link that asks for current prices: the query plus a hint chosen by mode.
     */
    fun buildGoogleSearchUrl(query: String, mode: String): String {
        // A blank query still gives a usable link by falling back to a fixed phrase.
        val cleanQuery = query.trim().ifEmpty { "SWAP Life item" }
        // Mode must be exactly "USED" or "NEW", case-sensitive. Anything else, lowercase forms
        // included, gets the English hint that asks for both used and new prices.
        val modeHint = when (mode) {
            "USED" -> " цена б/у купить"
            "NEW" -> " цена новый купить"
            else -> " price used new"
        }
        // Form encoding turns spaces into "+" and non-ASCII letters into percent-encoded UTF-8
        // bytes, so the query and hint travel together in the single q parameter. The charset-name
        // overload of URLEncoder.encode declares UnsupportedEncodingException, but Java platforms
        // must support UTF-8.
        val encoded = URLEncoder.encode("$cleanQuery$modeHint", "UTF-8")
        // The encoded text is the only query parameter of the link.
        return "https://www.google.com/search?q=$encoded"
    }

    /**
     * Declares the checked exception of the charset-name encode overload for Java callers. Kotlin
     * callers need no try block.
     */
    @Throws(UnsupportedEncodingException::class)
    fun buildGoogleLensHintUrl(query: String): String {
        // Blank input falls back to a fixed phrase, with no price hint added.
        val clean = query.trim().ifEmpty { "barter item" }
        // The same form encoding as the price search, but the query is sent with no hint.
        val encoded = URLEncoder.encode(clean, "UTF-8")
        // tbm=isch asks Google for image results, so the user compares pictures of the item rather
        // than prices.
        return "https://www.google.com/search?tbm=isch&q=$encoded"
    }

    /**
     * Picks one of four banners from the device's calendar month, building a new AdBanner on each
     * call.
     */
    fun currentSeasonalBanner(): AdBanner {
        // Calendar.MONTH counts from 0, so adding 1 gives 1 for January through 12 for December.
        // The time zone is the device default.
        val month = Calendar.getInstance().get(Calendar.MONTH) + 1
        // Months are grouped as 12 and 1 for winter, 3 to 5 for spring and 9 to 11 for autumn.
        // Months 2, 6, 7 and 8 all reach the else branch.
        return when (month) {
            // December and January share the winter banner, so the year change does not switch
            // banners.
            12, 1 -> AdBanner(
                id = "holiday-winter",
                placement = "HOME_HERO",
                title = "Зимняя ярмарка обмена SWAP Life",
                subtitle = "Дарите вторую жизнь технике, спорту и тёплым вещам — 0% комиссии за бартер",
                ctaLabel = "Смотреть находки дня",
                targetUrl = "drarivik://search?sort=newest",
                accentHex = 0xFF7B2D3D,
            )
            // March to May. The banner points at the building-materials slug used by the category
            // tree above.
            3, 4, 5 -> AdBanner(
                id = "holiday-spring",
                placement = "HOME_HERO",
                title = "Весна: Ремонт, Дача и Стройматериалы",
                subtitle = "Остались плитка, ламинат или кабель? Обменяйте остатки на услуги мастеров и инструмент",
                ctaLabel = "Открыть стройматериалы",
                targetUrl = "drarivik://category/building-materials",
                accentHex = 0xFF2D6A4F,
            )
            // September to November.
            9, 10, 11 -> AdBanner(
                id = "holiday-autumn",
                placement = "HOME_HERO",
                title = "Уютная осень на SWAP Life",
                subtitle = "Тёплый бартер между Европой и СНГ: 37 языков автоперевода и Safe Hubs",
                ctaLabel = "Подобрать цепочку",
                targetUrl = "drarivik://opportunities",
                accentHex = 0xFFC8782B,
            )
            else -> AdBanner(
                id = "seasonal-summer",
                placement = "HOME_HERO",
                title = "Международный сезон обмена",
                subtitle = "Путешествуйте налегке — меняйтесь в 30+ странах и проверяйте цены в Google за 1 тап",
                ctaLabel = "Поиск рядом со мной",
                targetUrl = "drarivik://search?nearby=1",
                accentHex = 0xFF471F2C,
            )
        }
    }

    /**
     * The two fixed banners from adBanners, without the seasonal one.
     */
    fun getAdBanners(): List<AdBanner> = adBanners

    /**
     * All four tariffs in declared order.
     */
    fun getDemoTariffs(): List<ServiceTariff> = demoTariffs

    /**
     * The single demo account whose fields two demo items copy into their owner.
     */
    fun getDemoUser(): AuthUser = demoUser

    /**
     * The eight demo listings. Their order matters because the opportunity, offer and room
     * builders pick items by index.
     */
    fun getDemoItems(): List<ItemCard> = demoItems

    /**
     * Three opportunities built from demoItems by index. myItem is always index 5 or 4, the two
     * items whose owner is copied from demoUser, and partnerItem is index 1, 2 or 0, items with
     * other owners. Reordering demoItems changes these pairs, and the list needs at least six
     * entries.
     */
    fun demoOpportunities(): List<OpportunityItem> = listOf(
        OpportunityItem(
            id = "opp-1",
            kind = "EXACT_MATCH",
            myItem = demoItems[5],
            partnerItem = demoItems[1],
            fairnessScore = 93,
            distanceKm = 5.1,
            summary = "Вы хотите керамогранит Marazzi, а Тимур ищет перфоратор Bosch!"
        ),
        OpportunityItem(
            id = "opp-2",
            kind = "SERVICE_MATCH",
            myItem = demoItems[4],
            partnerItem = demoItems[2],
            fairnessScore = 95,
            distanceKm = 12.0,
            summary = "Электромонтажные работы Lukas в обмен на вашу технику или инструмент"
        ),
        OpportunityItem(
            id = "opp-3",
            kind = "CHAIN",
            myItem = demoItems[4],
            partnerItem = demoItems[0],
            fairnessScore = 91,
            distanceKm = 3.2,
            summary = "3-сторонняя цепочка: Ваша гитара → Анна (Варшава) → Кофемашина Марины → Вам!",
            chainSteps = listOf(
                "Вы отдаёте гитару Yamaha",
                "Анна передаёт аксессуары фото Марине",
                "Марина передаёт кофемашину De'Longhi вам"
            )
        ),

    )

    /**
     * Reads demoItems at indexes 0, 1, 4 and 5, and takes each counterpart from the owner of the
     * item in theirItems.
     */
    fun demoOffers(): List<OfferItem> = listOf(
        OfferItem(
            id = "off-1",
            direction = "INCOMING",
            status = "PENDING",
            counterpart = demoItems[1].owner,
            myItems = listOf(demoItems[5]),
            theirItems = listOf(demoItems[1]),
            cashDelta = MoneyValue("120.00", "EUR"),
            fairnessScore = 92,
            note = "Могу привезти плитку сегодня вечером в Safe Hub или к подъезду.",
            roomId = "room-1",
            createdAt = "2 часа назад",
        ),
        OfferItem(
            id = "off-2",
            direction = "OUTGOING",
            status = "COUNTERED",
            counterpart = demoItems[0].owner,
            myItems = listOf(demoItems[4]),
            theirItems = listOf(demoItems[0]),
            cashDelta = MoneyValue("40.00", "EUR"),
            fairnessScore = 96,
            note = "Предлагаю гитару + 40€ доплаты за кофемашину.",
            roomId = "room-2",
            createdAt = "Вчера",
        ),
    )


// Demo data for the catalog: demo chat rooms and notifications, plus two nested
// data holders for catalog autofill and photo analysis results.

    /**
     * Builds a new list on each call. Room-1's preview time "12:18" matches the timestamp of its
     * last message.
     * demoRooms() reads indexes 1, 2, 4 and 5, so the list needs at least six items.
     */
    fun demoRooms(): List<ChatRoom> {
        // Two rooms with positional arguments. In each room the third argument is the owner of the
        // item passed eighth, and the seventh argument is one of the two listings owned by the
        // demo account. Every message carries the id of the room that holds it, and messages from
        // the demo account use the same id string as demoUser.
        return listOf(
            ChatRoom(
                "room-1",
                "Обмен: Перфоратор Bosch ⇄ Керамогранит Marazzi",
                demoItems[1].owner,
                "Договорились, буду в 18:30 у Safe Hub Мега Парк!",
                "12:18",
                2,
                demoItems[5],
                demoItems[1],
                ExchangeTerms(2, "Safe Hub: Мега Парк Алматы, вход А", "Сегодня, 18:30", "MEETUP", "0 EUR", true, false, exchangeStatus = "NEGOTIATING"),
                listOf(
                    ChatMessage("msg-1", "room-1", "u-timur", "Тимур Б.", "Здравствуйте! Перфоратор полностью исправен? Режим удара работает?", "Hello! Is the rotary hammer fully functional?", readByOther = true, createdAt = "11:45"),
                    ChatMessage("msg-2", "room-1", "demo-user-1", "Алихан", "Да, конечно! Можете проверить прямо на месте от розетки Safe Hub 👍", "Yes, of course! You can test it on the spot 👍", readByOther = true, createdAt = "11:50"),
                    ChatMessage("msg-3", "room-1", "u-timur", "Тимур Б.", "Договорились, буду в 18:30 у Safe Hub Мега Парк! 🤝", "Agreed, I'll be at Safe Hub Mega Park at 18:30! 🤝", readByOther = false, createdAt = "12:18"),
                ),
            ),
            ChatRoom(
                "room-2",
                "Международный чат: Услуга электрика (DE ⇄ KZ)",
                demoItems[2].owner,
                "Hallo! Ich kann den Schaltplan vorab per Video prüfen.",
                "Вчера",
                0,
                demoItems[4],
                demoItems[2],
                ExchangeTerms(1, "Онлайн-консультация + доставка DHL/Почта", "По согласованию", "POST", "20 EUR", exchangeStatus = "NEGOTIATING"),
                listOf(
                    ChatMessage("msg-4", "room-2", "u-lukas", "Lukas Weber", "Hallo! Ich kann den Schaltplan vorab per Video prüfen.", "Привет! Могу предварительно проверить электросхему по видеосвязи.", readByOther = true, createdAt = "Вчера, 20:10"),
                ),
            ),
        )
    }

    /**
     * Builds three notifications on each call, newest first by their relative time labels.
     */
    fun demoNotifications(): List<SwapNotification> {
        // Positional SwapNotification arguments. The second entry's body repeats the latest
        // preview text of room-1, and the first refers to the same two listings that offer off-1
        // and opportunity opp-1 pair.
        return listOf(SwapNotification("n1", "MATCH", "Новое точное совпадение (93%)", "Тимур Б. хочет обменять ваш перфоратор Bosch на керамогранит Marazzi.", null, null, "15 мин назад"), SwapNotification("n2", "CHAT", "Новое сообщение от Тимура Б.", "Договорились, буду в 18:30 у Safe Hub Мега Парк!", null, null, "35 мин назад"), SwapNotification("n3", "MODERATION", "Услуга прошла проверку", "Ваш профиль готов к публикации услуг и бартеру.", null, "2026-11-17T08:00:00Z", "Вчера"))
    }

    /**
     * Only found and fileName are required. Any other field left out falls back to these
     * defaults, such as category "cat-phones-smart" and price "100", stored as a string rather
     * than a number.
     */
    data class PhotoAiAnalysisResult(
        val found: Boolean,
        val fileName: String,
        val suggestedTitle: String = "",
        val brandModel: String = "",
        val categoryId: String = "cat-phones-smart",
        val estimatedPrice: String = "100",
        val defaultStorage: String = "",
        val storageOptions: List<String> = emptyList(),
        val badges: List<String> = emptyList(),
        val description: String = "",
        val desiredSummary: String = "Жду предложения",
        val message: String = "",
    )

    /**
     * Fixed result of autofillModelSpecs. Every field is required, and estimatedPrice holds the
     * whole-number string from priceFor in the requested currency.
     */
    data class ModelAutofillSuggestion(
        val brandModel: String,
        val categoryId: String,
        val estimatedPrice: String,
        val badges: List<String>,
        val description: String,
        val desiredSummary: String,
    )

    /**
     * One card of the swipe showcase ([demoForYou]). Services leave out wantName, icebreaker,
     * offeredItemName and hasPhoto.
     */
    data class ForYouOffer(
        val id: String,
        val title: String,
        val type: String,
        val shortReason: String,
        val icon: String,
        val category: OfferCategory,
        val matchScore: Int,
        val wantName: String = "",
        val icebreaker: String = "",
        val offeredItemName: String = "",
        val localityLabel: String,
        val hasPhoto: Boolean = false,
    )

    /** Kind of a showcase card: a product offer or a service offer. */
    enum class OfferCategory {
        /**
         * In the showcase lists each card's type string equals its category's enum name: MY_OFFER
         * for the four products and SERVICE_OFFER for the four services. Either field can
         * therefore tell the two kinds apart.
         */
        MY_OFFER,
        SERVICE_OFFER,
    }

    /** A product condition grade with its Russian and English titles, badge and price multiplier. */
    data class ProductCondition(
        val id: String,
        val titleRu: String,
        val titleEn: String,
        val badge: String,
        val priceMultiplier: Float,
    )
}
