package com.drarivik.app.data

import com.drarivik.app.model.CategoryNode

object CatalogSeed {
  
  // Product Conditions with Quality Weights and Pricing multipliers
  val conditions = listOf(
    ProductCondition("used-3", "Поврежденное", "Damaged", "\u0411/У \u2022 3", 0.10f),
    ProductCondition("used-4", "Отличное состояние", "Excellent Condition", "\u0411/У \u2022 4", 0.40f),
    ProductCondition("used-5", "Практически новое", "Like New", "\u0411/У \u2022 5", 0.70f),
    ProductCondition("new-6", "Новое / В упаковке", "New in Packaging", "\u2605\u2605\u2605\u2605\u2605 New \u2022 6", 1.00f)
  )
  
  // Hierarchical Catalog Tree
  val topCategories = listOf(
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
}
