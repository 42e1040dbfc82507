package com.drarivik.app.data

import com.drarivik.app.model.ExchangeMode
import com.drarivik.app.model.ItemCard
import com.drarivik.app.model.ItemCondition
import com.drarivik.app.model.MediaRef
import com.drarivik.app.model.MoneyValue
import com.drarivik.app.model.OwnerSummary
import com.drarivik.app.model.ServiceInfo

/**
 * Amounts are kept as strings with two decimal places, all in EUR. The give-away card still
 * carries "0.00" rather than omitting the price, so every card has a price value.
 */
object CatalogSeed {
    // Demo item cards shown in the catalog.
    private val demoItems = listOf(
        ItemCard(
            id = "item-101",
            title = "Кофемашина De'Longhi Magnifica S (как новая)",
            description = "Обслуживалась вовремя, чистый капучинатор, сделана декальцинация. Отлично подходит для дома или небольшого офиса. Хочу обменять на хороший велотренажёр, электросамокат или виниловый проигрыватель.",
            img = "https://images.unsplash.com/photo-1514432324607-a09d9b4aefdd?w=900",
            images = listOf(
                MediaRef("m1", "image", "https://images.unsplash.com/photo-1514432324607-a09d9b4aefdd?w=1200"),
                MediaRef("m2", "image", "https://images.unsplash.com/photo-1509042239860-f550ce710b93?w=1200")
            ),
            price = MoneyValue("260.00", "EUR"), condition = ItemCondition.LIKE_NEW, exchangeMode = ExchangeMode.BARTER_PLUS_CASH,
            conditionNote = "Едва заметные следы на металлическом поддоне для чашек.",
            tags = listOf("Мелкие царапины", "Нет коробки"),
            subtitle = "De'Longhi ECAM 22.110",
            city = "Алматы", country = "KZ", distanceKm = 2.4,
            postedAt = "Сегодня, 11:20", categoryId = "cat-elec-home", categorySectionId = "electronics-appliances", categoryLabel = "Техника для дома и кухни",
            ownerSummary = OwnerSummary(
                id = "u-marina", displayName = "Марина К.", city = "Алматы", country = "KZ",
                ratingAvg = 4.9, ratingCount = 16, completedExchanges = 12, isVerified = true
            ),
            desiredItem = "Электросамокат, виниловый проигрыватель или стройматериалы для кухни",
            isPartnershipProgram = true, partnershipBadge = "VIP",
            viewsCount = 248, favoritesCount = 7
        ),
        ItemCard(
            id = "item-102",
            title = "Керамогранит Marazzi 60x60 (11 упаковок · 15.8 м², новый)",
            description = "Остался после ремонта гостиной в новостройке. Цвет — тёплый травертин, матовый R10. Все упаковки запечатаны, одна партия.",
            img = "https://images.unsplash.com/photo-1584622650111-993a426fbf0a?w=900",
            images = listOf(MediaRef("m3", "image", "https://images.unsplash.com/photo-1584622650111-993a426fbf0a?w=1200")),
            price = MoneyValue("340.00", "EUR"), condition = ItemCondition.NEW, exchangeMode = ExchangeMode.BARTER,
            conditionNote = "Новые запечатанные пачки, хранение в тёплом помещении.",
            tags = listOf("Остаток после ремонта", "Без дефектов"),
            subtitle = "Marazzi Mystone 60x60",
            city = "Алматы", country = "KZ", distanceKm = 5.1,
            postedAt = "Вчера, 19:05", categoryId = "cat-build-tile", categorySectionId = "tiles-ceramic", categoryLabel = "Плитка, керамогранит и мозаика",
            ownerSummary = OwnerSummary(
                id = "u-timur", displayName = "Тимур Б.", city = "Алматы", country = "KZ",
                ratingAvg = 4.8, ratingCount = 9, completedExchanges = 6
            ),
            desiredItem = "Услуги сантехника / электрика или перфоратор Makita / Bosch",
            isPartnershipProgram = true, partnershipBadge = "STANDARD",
            viewsCount = 183, favoritesCount = 5
        ),
        ItemCard(
            id = "item-103",
            title = "Профессиональный монтаж электропроводки и щитков (Услуга)",
            description = "Дипломированный электрик с допуском до 1000В. Разводка квартир и частных домов, сборка щитов ABB/Schneider, диагностика. Готов бартером на компьютерную технику, iPhone или стройматериалы.",
            img = "https://images.unsplash.com/photo-1621905251189-08b45d6a269e?w=900",
            images = listOf(MediaRef("m4", "image", "https://images.unsplash.com/photo-1621905251189-08b45d6a269e?w=1200")),
            price = MoneyValue("200.00", "EUR"), condition = ItemCondition.NEW, exchangeMode = ExchangeMode.SERVICE_FOR_GOODS,
            subtitle = "Услуга мастера · Выезд по городу",
            city = "Берлин", country = "DE", distanceKm = 12.0,
            postedAt = "Сегодня, 09:40", categoryId = "cat-srv-home", categorySectionId = "services-construction-repair", categoryLabel = "Отделка, электрика, сантехника",
            ownerSummary = OwnerSummary(
                id = "u-lukas", displayName = "Lukas Weber", city = "Berlin", country = "DE",
                ratingAvg = 5.0, ratingCount = 27, completedExchanges = 24, isVerified = true
            ),
            desiredItem = "Ноутбук ThinkPad, iPad, фотокамера или стройинструмент",
            viewsCount = 145, favoritesCount = 4,
            serviceInfo = ServiceInfo(
                true, false,
                moderationStatus = "APPROVED", coverage = "CITY", leadTimeDays = 2, durationDays = 4
            )
        ),
        ItemCard(
            id = "item-104",
            title = "Fujifilm X-T30 + XF 18-55mm f/2.8-4",
            description = "Пробег затвора 6200 кадров. В комплекте две батареи, ремешок из натуральной кожи, зарядка USB-C. Без пыли под стеклом.",
            img = "https://images.unsplash.com/photo-1516035069371-29a1b244cc32?w=900",
            images = listOf(MediaRef("m5", "image", "https://images.unsplash.com/photo-1516035069371-29a1b244cc32?w=1200")),
            price = MoneyValue("680.00", "EUR"), condition = ItemCondition.LIKE_NEW, exchangeMode = ExchangeMode.BARTER,
            conditionNote = "Состояние отличное, на экране наклеено защитное стекло.",
            tags = listOf("Без дефектов"),
            subtitle = "Fujifilm X-T30 Kit",
            city = "Варшава", country = "PL", distanceKm = 8.7,
            postedAt = "2 дня назад", categoryId = "cat-photo-cam", categorySectionId = "cameras", categoryLabel = "Камеры и беззеркалки",
            ownerSummary = OwnerSummary(
                id = "u-anna", displayName = "Anna Kowalska", city = "Warszawa", country = "PL",
                ratingAvg = 4.9, ratingCount = 21, completedExchanges = 18, isVerified = true
            ),
            desiredItem = "MacBook Air M1/M2 или графический планшет Wacom / iPad Pro",
            isPartnershipProgram = true, partnershipBadge = "VIP",
            viewsCount = 319, favoritesCount = 11
        ),
        ItemCard(
            id = "item-105",
            title = "Акустическая гитара Yamaha FG800 (цельная ель)",
            description = "Тёплое сбалансированное звучание, свежие струны Elixir. Чехол с утеплителем в комплекте.",
            img = "https://images.unsplash.com/photo-1510915361894-db8b60106cb1?w=900",
            images = listOf(MediaRef("m6", "image", "https://images.unsplash.com/photo-1510915361894-db8b60106cb1?w=1200")),
            price = MoneyValue("220.00", "EUR"), condition = ItemCondition.GOOD, exchangeMode = ExchangeMode.BARTER,
            conditionNote = "Микропотёртость на пикгарде от медиатора.",
            tags = listOf("Потёртости корпуса"),
            subtitle = "Yamaha FG800 Natural",
            city = "Алматы", country = "KZ", distanceKm = 3.8,
            postedAt = "3 дня назад", categoryId = "cat-music", categorySectionId = "musical-instruments", categoryLabel = "Музыкальные инструменты",
            ownerSummary = OwnerSummary(
                id = demoUser.id, displayName = demoUser.displayName, city = demoUser.city, country = demoUser.country,
                ratingAvg = demoUser.ratingAvg, ratingCount = demoUser.ratingCount,
                completedExchanges = demoUser.completedExchanges, isVerified = true
            ),
            desiredItem = "Студийный микрофон Shure / Rode или наушники Sony WH-1000XM5",
            viewsCount = 96, favoritesCount = 3
        ),
        ItemCard(
            id = "item-106",
            title = "Перфоратор Bosch GBH 2-26 DFR + набор буров SDS+",
            description = "Использовался на одном ремонте квартиры, полностью обслужен. Сменный патрон в комплекте.",
            img = "https://images.unsplash.com/photo-1504148455328-c376907d081c?w=900",
            images = listOf(MediaRef("m7", "image", "https://images.unsplash.com/photo-1504148455328-c376907d081c?w=1200")),
            price = MoneyValue("155.00", "EUR"), condition = ItemCondition.GOOD, exchangeMode = ExchangeMode.BARTER,
            tags = listOf("Потёртости корпуса"),
            subtitle = "Bosch GBH 2-26 DFR",
            city = "Астана", country = "KZ", distanceKm = 18.0,
            postedAt = "4 дня назад", categoryId = "cat-build-tools", categorySectionId = "power-tools", categoryLabel = "Электроинструмент и стройлес",
            ownerSummary = OwnerSummary(
                id = demoUser.id, displayName = demoUser.displayName, city = demoUser.city, country = demoUser.country,
                ratingAvg = demoUser.ratingAvg, ratingCount = demoUser.ratingCount,
                completedExchanges = demoUser.completedExchanges, isVerified = true
            ),
            desiredItem = "Ламинат 33 класса, керамогранит или велосипед",
            viewsCount = 132, favoritesCount = 6
        ),
        ItemCard(
            id = "item-107",
            title = "Оцифровка старинных семейных VHS-кассет и фотоальбомов (Индивидуальная услуга)",
            description = "Профессиональная реставрация и шумоподавление видеокассет 90-х и слайдов на специализированном сканере. Необычная услуга: прошла строгую ручную модерацию качества и легальности.",
            img = "https://images.unsplash.com/photo-1526374965328-7f61d4dc18c5?w=900",
            images = listOf(MediaRef("m8", "image", "https://images.unsplash.com/photo-1526374965328-7f61d4dc18c5?w=1200")),
            price = MoneyValue("95.00", "EUR"), condition = ItemCondition.NEW, exchangeMode = ExchangeMode.SERVICE_FOR_GOODS,
            subtitle = "Услуга · Строгая модерация пройдена",
            city = "Мюнхен", country = "DE", distanceKm = 21.0,
            postedAt = "Сегодня, 08:15", categoryId = "cat-srv-custom", categorySectionId = "services-custom-moderated", categoryLabel = "Необычная / индивидуальная услуга (Строгая модерация)",
            ownerSummary = OwnerSummary(
                id = "u-sophie", displayName = "Sophie Braun", city = "München", country = "DE",
                ratingAvg = 4.9, ratingCount = 11, completedExchanges = 9, isVerified = true
            ),
            desiredItem = "Книги на немецком/русском, винил, кофемашина",
            viewsCount = 87, favoritesCount = 2,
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
            img = "https://images.unsplash.com/photo-1519710164239-da123dc03ef4?w=900",
            images = listOf(MediaRef("m9", "image", "https://images.unsplash.com/photo-1519710164239-da123dc03ef4?w=1200")),
            price = MoneyValue("0.00", "EUR"), condition = ItemCondition.GOOD, exchangeMode = ExchangeMode.GIVE_AWAY,
            tags = listOf("Без дефектов"),
            city = "Алматы", country = "KZ", distanceKm = 1.9,
            postedAt = "Сегодня, 10:02", categoryId = "cat-free", categorySectionId = "give-away-free", categoryLabel = "Отдам даром / Помощь",
            ownerSummary = OwnerSummary(
                id = "u-dana", displayName = "Дана С.", city = "Алматы", country = "KZ",
                ratingAvg = 5.0, ratingCount = 8, completedExchanges = 7
            ),
            desiredItem = "Бескорыстная передача — самовывоз",
            viewsCount = 204, favoritesCount = 9
        ),
    )
}
