package com.drarivik.app.data

import com.drarivik.app.model.CategoryNode
import java.util.Locale

object CatalogSeed {

    fun getSlogans(): List<String> = slogans

    fun getTopCategories(): List<CategoryNode> = topCategories

    /**
     * Only one level is flattened: each root is followed by its direct children. The list is
     * rebuilt on every call.
     */
    fun flattenCategories(): List<CategoryNode> {
        val out = mutableListOf<CategoryNode>()
        topCategories.forEach { root ->
            out.addAll(listOf(root) + root.children)
        }
        return out
    }

    /**
     * The first node in flattened order whose id or slug equals the argument exactly wins.
     */
    fun findCategory(idOrSlug: String): CategoryNode? =
        flattenCategories().find { it.id == idOrSlug || it.slug == idOrSlug }

    /** Авто-распознавание категории по тексту заголовка. */
    fun detectCategoryFromTitle(rawTitle: String): String? {
        val title = rawTitle.trim()
        if (title.length < 2) return null
        // The model table runs first with the default EUR currency, so a known model's category
        // beats the regex rules. Titles shorter than 3 characters after trimming never match
        // there.
        autofillModelSpecs(title)?.let { return it.categoryId }
        // Rules are tried in list order and the first match wins. The fallback needs the whole
        // lowercased title to appear inside a category name, not the other way round.
        return titleCategoryRules.firstOrNull { (regex, _) -> regex.containsMatchIn(title) }?.second
            ?: flattenCategories()
                .firstOrNull { node ->
                    node.nameRu.lowercase(Locale.getDefault()).contains(title.lowercase(Locale.getDefault())) ||
                        node.nameEn.lowercase(Locale.getDefault()).contains(title.lowercase(Locale.getDefault()))
                }?.id
    }

    fun getQuickDefectTags(): List<String> = quickDefectTags

    fun getQuickIcebreakers(): List<String> = quickIcebreakers

    fun getChatEmojis(): List<String> = chatEmojis

    /**
     * Never below 5. kotlin.math.round sends ties to the even integer. For example, 75 EUR at 1.09
     * gives 81.75, so "82", and 75 EUR at 105.0 gives "7875".
     */
    private fun priceFor(ratio: Double, eur: Double): String =
        maxOf(5, kotlin.math.round(eur * ratio).toInt()).toString()

    /** Авто-заполнение модели, характеристик и цены по тексту заголовка. */
    fun autofillModelSpecs(rawTitle: String, currency: String = "EUR"): ModelAutofillSuggestion? {
        val title = rawTitle.trim().lowercase(Locale.getDefault())
        // Spelling variants become "realme" before the length check and before any model is
        // matched.
        val normalized = title
            .replace("realmi", "realme")
            .replace("реалми", "realme")
            .replace("риалми", "realme")
        if (normalized.length < 3) return null
        // Uppercasing with Locale.US keeps the code match independent of the device locale. Any
        // unknown code, or "EUR", keeps the base EUR figures.
        val rate = when (currency.uppercase(Locale.US)) {
            "USD" -> 1.09
            "RUB" -> 105.0
            "KZT" -> 535.0
            else -> 1.0
        }
        when {
            normalized.contains("realme note 50") ->
                return ModelAutofillSuggestion(
                    brandModel = "Realme Note 50",
                    categoryId = "cat-phones-smart",
                    estimatedPrice = priceFor(rate, 75.0),
                    badges = listOf("Память: 64 ГБ (можно поменять на 128 ГБ)", "ОЗУ: 4 ГБ", "Экран: 6.74\" 90Hz", "АКБ: 5000 мАч"),
                    description = "Смартфон Realme Note 50 — экран 6.74\" IPS 90 Гц, процессор Unisoc T612, аккумулятор 5000 мАч, защита IP54, двойная камера 13 Мп.",
                    desiredSummary = "Жду предложения (техника, электроинструмент или обмен с доплатой)",
                )
            normalized.contains("iphone 13") || normalized.contains("айфон 13") ->
                return ModelAutofillSuggestion(
                    brandModel = "Apple iPhone 13",
                    categoryId = "cat-phones-smart",
                    estimatedPrice = priceFor(rate, 345.0),
                    badges = listOf("Память: 128 ГБ", "OLED 6.1\"", "Чип A15 Bionic", "MagSafe"),
                    description = "Apple iPhone 13 — дисплей 6.1\" OLED Super Retina XDR, процессор A15 Bionic, Face ID. Уточните ваш объём памяти и % АКБ.",
                    desiredSummary = "Жду предложения",
                )
            normalized.contains("iphone 15") || normalized.contains("айфон 15") ->
                return ModelAutofillSuggestion(
                    brandModel = "Apple iPhone 15",
                    categoryId = "cat-phones-smart",
                    estimatedPrice = priceFor(rate, 620.0),
                    badges = listOf("Память: 128/256 ГБ", "USB-C", "Камера 48 Мп"),
                    description = "Apple iPhone 15 — OLED 6.1\", A16 Bionic, камера 48 Мп, разъём USB-C.",
                    desiredSummary = "Жду предложения",
                )
            normalized.contains("macbook air") || normalized.contains("макбук") ->
                return ModelAutofillSuggestion(
                    brandModel = "Apple MacBook Air M1/M2",
                    categoryId = "cat-pc-laptop",
                    estimatedPrice = priceFor(rate, 640.0),
                    badges = listOf("SSD: 256/512 ГБ", "ОЗУ: 8/16 ГБ", "Retina 13\""),
                    description = "Ноутбук Apple MacBook Air (M1/M2) — бесшумный алюминиевый корпус, экран Retina, до 18 ч работы.",
                    desiredSummary = "Жду предложения",
                )
            normalized.contains("bosch gbh") || normalized.contains("перфоратор bosch") ->
                return ModelAutofillSuggestion(
                    brandModel = "Bosch GBH 2-26 DRE",
                    categoryId = "cat-build-tools",
                    estimatedPrice = priceFor(rate, 125.0),
                    badges = listOf("800 Вт", "Удар 2.7 Дж", "SDS-plus", "3 режима"),
                    description = "Перфоратор Bosch GBH 2-26 (SDS-plus, 800 Вт, 2.7 Дж, 3 режима работы).",
                    desiredSummary = "Жду предложения",
                )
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
        return null
    }

    fun getPhotoLabelSamples(): List<Pair<String, String>> = photoLabelSamples

    /** Распознавание модели и характеристик по фото/бирке (имитация ИИ). */
    fun analyzePhotoForItemSpecs(
        labelOrFileName: String,
        currentTitle: String = "",
        currency: String = "EUR",
        forceUnrecognized: Boolean = false,
    ): PhotoAiAnalysisResult {
        // This returns before any cleaning, so the raw file name is reported unchanged.
        if (forceUnrecognized) {
            return PhotoAiAnalysisResult(
                found = false,
                fileName = labelOrFileName,
                message = "По этому фото не удалось точно распознать бирку или модель товара. Перейдите к Шагу 2 ниже и введите название товара вручную — ИИ заполнит характеристики по модели!",
            )
        }
        // Only one trailing image extension is removed, then each run of '_' or '-' becomes one
        // space. For example, "iphone_13--pro.JPG" becomes "iphone 13 pro".
        val cleaned = labelOrFileName.replace(Regex("\\.(jpg|jpeg|png|webp|heic)$", RegexOption.IGNORE_CASE), "").replace(Regex("[_\\-]+"), " ").trim()
        // The cleaned file name is tried before the current title. Candidates shorter than 3
        // characters are dropped, and if none are left the not-found result is returned.
        val candidates = listOf(cleaned, currentTitle.trim()).filter { it.length >= 3 }
        for (candidate in candidates) {
            autofillModelSpecs(candidate, currency)?.let { spec ->
                val isPhone = spec.categoryId == "cat-phones-smart" || spec.categoryId == "cat-pc-laptop"
                // The brand checks come before isPhone so that Realme gets "64" and MacBook gets
                // "256" instead of the generic "128".
                val storage = when {
                    spec.brandModel.contains("Realme", ignoreCase = true) -> "64"
                    spec.brandModel.contains("MacBook", ignoreCase = true) -> "256"
                    isPhone -> "128"
                    else -> ""
                }
                val titleWithStorage = when {
                    storage.isNotEmpty() -> "${spec.brandModel} ${storage}GB"
                    else -> spec.brandModel
                }
                return PhotoAiAnalysisResult(
                    found = true,
                    fileName = cleaned.ifBlank { spec.brandModel },
                    suggestedTitle = titleWithStorage,
                    brandModel = spec.brandModel,
                    categoryId = spec.categoryId,
                    estimatedPrice = spec.estimatedPrice,
                    defaultStorage = storage,
                    storageOptions = if (isPhone) listOf("64", "128", "256", "512") else emptyList(),
                    badges = spec.badges,
                    description = spec.description,
                    desiredSummary = spec.desiredSummary,
                    message = "ИИ распознал товар по фото/бирке «${spec.brandModel}». Проверьте данные, при необходимости измените память или цену и нажмите «Сохранить»!",
                )
            }
        }
        return PhotoAiAnalysisResult(
            found = false,
            fileName = cleaned,
            message = "На фото не найдена читаемая бирка или маркировка модели. Определите товар по названию в Шаге 2 ниже ↓",
        )
    }

}
