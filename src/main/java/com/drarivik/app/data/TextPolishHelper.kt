package com.drarivik.app.data

/**
 * Локальный автокорректор опечаток и переписывание фраз в вежливый тон —
 * без интернета и сторонних сервисов, только on-device эвристики.
 *
 *  - [fixSpellingAndPunctuation] — мягкая типографика и частые опечатки (в т.ч. слитное/
 *    раздельное: «что бы» → «чтобы», «по этому» → «поэтому», «так же» → «также»). Не пытается
 *    исправлять грамматику целиком — это простой словарный автокорректор.
 *  - [rewriteInPoliteListing] — для сообщения в объявлении (включая резкий текст):
 *    исправить опечатки и заменить грубые формулировки на нейтрально-вежливые варианты.
 *  - [rewriteInPoliteStyle] — оформление черновика как вежливого сообщения с приветствием.
 */
object TextPolishHelper {

    /** Быстрые словарные поправки (точные словоформы). */
    private val directTypos: Map<String, String> = mapOf(
        // mild/local typos
        "обшым" to "в общем",
        "вапще" to "вообще", "вобще" to "вообще", "ваще" to "вообще",
        "меняца" to "обменяться", "миняться" to "обменяться", "минятся" to "обменяться",
        "менятся" to "обменяться",
        "хачу" to "хочу", "хочю" to "хочу",
        "обмин" to "обмен", "вилоспд" to "велосипед", "велоспед" to "велосипед",
        "велисапед" to "велосипед",
        "тилефон" to "телефон", "телефн" to "телефон",
        "ноубук" to "ноутбук", "кампьютер" to "компьютер",
        "састаяние" to "состояние", "состаяние" to "состояние",
        "хароший" to "хороший", "харошее" to "хорошее", "харошем" to "хорошем",
        "атличное" to "отличное", "идиально" to "идеально",
        "работаит" to "работает", "роботает" to "работает",
        "каробка" to "коробка", "дакументы" to "документы",
        "зорядка" to "зарядка", "пожалуста" to "пожалуйста", "пажалуста" to "пожалуйста",
        "пожалуцста" to "пожалуйста",
        "здраствуйте" to "здравствуйте", "здрасте" to "здравствуйте",
        "извените" to "извините", "ксасти" to "кстати", "кстасти" to "кстати",
        "ошиьочно" to "ошибочно", "ошыбочно" to "ошибочно",
        "веждиво" to "вежливо", "вежлево" to "вежливо",
        "прадам" to "предлагаю", "прадаю" to "предлагаю", "продам" to "предлагаю",
        "ти" to "ты",
        "писла" to "писал", "напесал" to "написал",
        "хостин" to "хостинг", "норм" to "в хорошем состоянии", "нормас" to "в хорошем состоянии",
    )

    /** Словарь эталонных слов для нечёткой правки опечатки в одну букву. */
    private val vocab: List<String> = listOf(
        "здравствуйте", "пожалуйста", "спасибо", "извините", "кстати", "ошибочно",
        "вежливо", "телефон", "смартфон", "ноутбук", "компьютер", "велосипед", "самокат",
        "автомобиль", "гитара", "камера", "планшет", "наушники", "монитор", "принтер",
        "инструмент", "состояние", "отличное", "хорошее", "идеальное", "новое", "рабочее",
        "оригинал", "коробка", "документы", "зарядка", "аккумулятор", "память", "экран",
        "комплект", "царапины", "дефекты", "работает", "проверено", "предлагаю", "обменяю",
        "обмен", "доплата", "вариант", "встреча", "доставка", "подскажите", "посмотрите",
        "рассмотреть", "договориться", "интересует", "актуально", "стоимость", "характеристики",
        "модель", "товар", "объявление", "описание", "хостинг",
    )

    /**
     * Словоформы, которые НЕЛЬЗЯ «исправлять» словарной эвристикой по одной букве —
     * это рабочие формы слов, а не опечатки.
     */
    private val protectedWords: Set<String> = setOf(
        "доплаты", "доплату", "доплатой", "обмена", "обмену", "обменом", "состоянии", "состояния",
        "телефона", "телефоном", "айфона", "ноутбука", "коробкой", "гарантией", "встречи",
        "встречу", "детали", "деталей", "варианты", "вариантов", "вопросы", "вопросов", "срочно", "быстро",
    )

    /** Damerau-Левенштейн (включая одну перестановку соседних) — удобно для сверки словоформ. */
    private fun damerau(a: String, b: String): Int {
        val n = a.length; val m = b.length
        // Any pair whose lengths differ by more than 2 has a distance above 2 anyway, so the table
        // is skipped; callers only test for a distance of 1, so 99 just means "too far".
        if (kotlin.math.abs(n - m) > 2) return 99
        val dp = Array(n + 1) { IntArray(m + 1) }
        for (i in 0..n) dp[i][0] = i
        for (j in 0..m) dp[0][j] = j
        for (i in 1..n) for (j in 1..m) {
            val cost = if (a[i - 1] == b[j - 1]) 0 else 1
            var v = minOf(dp[i - 1][j] + 1, dp[i][j - 1] + 1, dp[i - 1][j - 1] + cost)
            // Swapping two adjacent letters counts as one edit, not two. Example: "кстаит" vs
            // "кстати" gives 1 here, while plain Levenshtein gives 2.
            if (i > 1 && j > 1 && a[i - 1] == b[j - 2] && a[i - 2] == b[j - 1])
                v = minOf(v, dp[i - 2][j - 2] + 1)
            dp[i][j] = v
        }
        return dp[n][m]
    }

    /** Переносит регистр исходного слова (всё заглавными / с заглавной) на замену. */
    private fun applyCase(orig: String, rep: String): String = when {
        orig.isEmpty() -> rep
        // A single capital letter counts as "capitalised", not "all caps", so one-letter words
        // never force the whole replacement into upper case. Example: "ТИ" becomes "ТЫ", and "Ти"
        // becomes "Ты".
        orig.length > 1 && orig == orig.uppercase() -> rep.uppercase()
        orig[0].isUpperCase() -> rep.replaceFirstChar { it.uppercase() }
        else -> rep
    }

    /** Мягкая типографика + частые опечатки. */
    fun fixSpellingAndPunctuation(raw: String): String {
        // дробные формы (слитно/раздельно), типичные в шумном вводе без смыслового влияния
        var s = raw.trim().replace(Regex("\\s+"), " ")
        // The leading character is captured and written back as $1, and the lookahead requires a
        // non-letter after "бы", so "что быстро" is left alone.
        s = s.replace(Regex("(?iu)(^|[^\\p{L}])что\\s+бы(?=$|[^\\p{L}])"), "$1чтобы")  // что бы → чтобы
        s = s.replace(Regex("(?iu)(^|[^\\p{L}])по\\s+этому(?=$|[^\\p{L}])"), "$1поэтому")
        s = s.replace(Regex("(?iu)(^|[^\\p{L}])так\\s+же(?=$|[^\\p{L}])"), "$1также")
        // пробелы ДО знаков пунктуации убираем: «готово ?» → «готово?»
        s = s.replace(Regex("([\\p{L}])\\s*([,.;!?]+)")) { "${it.groupValues[1]}${it.groupValues[2]}" }
        // отсутствующий пробел ПОСЛЕ запятой/;/?/! (защита от «исполнен,продам…»)
        s = s.replace(Regex("([,;!?])([\\p{L}])")) { "${it.groupValues[1]} ${it.groupValues[2]}" }

        // Словарные опечатки применяем ТОЛЬКО к словам/кодам (буквы/цифры/_/-) и автосогласуем
        // регистр с оригиналом. Любую пунктуацию («,!?.») функция НЕ трогает.
        s = Regex("[\\p{L}\\p{N}_-]+").replace(s) { m ->
            val orig = m.value
            // Dictionary keys are lowercase, and applyCase restores the original casing. A
            // dictionary hit returns before the fuzzy pass, so replacements spanning several
            // words, like "норм", are never re-checked.
            val w = orig.lowercase()
            val direct = directTypos[w]
            if (direct != null) return@replace applyCase(orig, direct)
            // осторожная нечёткая подсказка — только для длинных слов без цифр и не для рабочих форм
            if (w in vocab || w in protectedWords || w.length < 5) return@replace orig
            if (w.any { it.isDigit() }) return@replace orig
            // The first vocab entry that passes wins, not the closest one, so list order settles
            // ties. The first-letter test allows a single insertion, deletion or swap at the start
            // of the word.
            val nearest = vocab.firstOrNull { v ->
                kotlin.math.abs(v.length - w.length) <= 1 &&
                    (v[0] == w[0] || v[1] == w[0] || v[0] == w[1]) &&
                    // Разница только в гласных окончания — это другое окончание слова, а не опечатка.
                    v.commonPrefixWith(w).length.let { p -> (v.drop(p) + w.drop(p)).any { it !in "аяоеуюыийь" } } &&
                    damerau(w, v) == 1
            }
            if (nearest != null) applyCase(orig, nearest) else orig
        }

        // запятые перед союзами, затем убрать двойные запятые и лишние пробелы
        // This runs after the typo pass, so "что бы" has already been merged into "чтобы". Both
        // sides require whitespace, so "а" only matches as a whole word. A word that already has a
        // comma before it is not matched, because that comma sits between the word and the space.
        s = s.replace(Regex("(?i)([\\p{L}\\p{N}])\\s+(но|а|чтобы|потому что|если)\\s+"), "$1, $2 ")
        // Joins any doubled commas created by the insertion above into one.
        s = s.replace(Regex(",\\s*,+"), ",")
        s = s.replace(Regex("\\s+"), " ").trim()
        // капитализация начала после точки/!?
        s = s.replace(Regex("(^|[.!?]\\s+)(\\p{Ll})")) { it.groupValues[1] + it.groupValues[2].uppercase() }
        // финальная точка, если ни одна терминальная пунктуация не закрывает фразу
        if (s.isNotEmpty() && !s.endsWith(".") && !s.endsWith("!") && !s.endsWith("?")) s += "."
        return s
    }

    /**
     * Для сообщения в объявлении: исправляет опечатки и заменяет грубые формулировки
     * нейтрально-вежливыми. Если после смягчения ничего не осталось — возвращает исправленный текст.
     */
    fun rewriteInPoliteListing(raw: String): String {
        val s = fixSpellingAndPunctuation(raw)
        // Whitespace-only input comes back from the typo pass as "", because the final period is
        // only added to non-empty text.
        if (s.isBlank()) return ""
        val polished = softenRudeExpressions(s)
        // If softening removed everything, the corrected but unsoftened text is returned instead
        // of an empty string.
        return polished.ifBlank { s }
    }

    /**
     * Для черновика сообщения: исправляет опечатки, смягчает тон и оборачивает текст
     * в приветствие и вопрос. Для пустого ввода — шаблон с [fallbackTargetTitle], если он задан.
     */
    fun rewriteInPoliteStyle(raw: String, fallbackTargetTitle: String? = null): String {
        val s = fixSpellingAndPunctuation(raw)
        if (s.isBlank()) {
            // A blank title is treated the same as no title.
            val title = fallbackTargetTitle?.takeIf { it.isNotBlank() }
            return if (title != null)
                "Здравствуйте! Подскажите, пожалуйста, интересен ли вам обмен на «$title»? Готов(а) обсудить состояние и удобный формат встречи."
            else
                "Здравствуйте! Подскажите, пожалуйста, актуален ли ещё обмен и когда удобно обсудить детали?"
        }
        // Drops a leading greeting so the wrapper below does not repeat "Здравствуйте". The
        // lowercase letter this can leave at the start is capitalised again inside
        // softenRudeExpressions.
        val cleaned = s.replace(Regex("^(?iu)(добрый день|здравствуйте|привет)(?=$|[^\\p{L}])[!.,\\s]*"), "").trim()
        val toned = softenRudeExpressions(cleaned)
        // Covers input made only of a greeting or only of removed insults.
        val core = if (toned.isBlank()) "Предлагаю рассмотреть взаимный обмен нашими товарами." else toned
        return "Здравствуйте! $core Подскажите, пожалуйста, интересен ли вам такой вариант?"
    }

    /**
     * Заменяет грубые и фамильярные выражения нейтрально-вежливыми и подчищает
     * пунктуацию, оставшуюся после вырезанных фрагментов.
     */
    private fun softenRudeExpressions(input: String): String {
        var s = input

        // убрать фамильярные обращения в начале фразы
        s = s.replace(Regex("^(?iu)(?:(?:эй|слышь|слыш|алло|братан|бро|мужик|короче|ну|типа)[,!.]*\\s+)+"), "")

        // Order matters because each pattern sees the output of the ones before it. Longer phrases
        // come before their shorter parts, so they are matched whole. Examples: "бери быстро …
        // иначе выкину" before "иначе выкину", "давай обменяемся" before a bare "давай", and "мой
        // хлам" before a bare "хлам".
        val replacements: List<Pair<Regex, String>> = listOf(
            // претензии к цене → вежливый вопрос об условиях
            Regex("(?iu)(?:ты\\s+)?(?:что|ч[её])\\s+(?:такой\\s+)?(?:дорогой|высокий|конский)\\s+ценник\\s+поставил[аи]?") to
                "цена кажется немного высокой — подскажите, пожалуйста, возможен ли торг",
            Regex("(?iu)(?:ты\\s+)?(?:что|ч[её])\\s+(?:такой|так)\\s+дорог(?:ой|о)") to
                "стоимость кажется немного высокой — подскажите, пожалуйста, возможны ли иные условия",
            Regex("(?iu)ценник\\s+(?:конь|конский|космос|бешеный|завышен)") to
                "стоимость представляется завышенной",

            // грубые реплики о вопросах и манере общения → просьба общаться по делу
            Regex("(?iu)(?:тупые|глупые|дурацкие|идиотские|тупых)\\s+вопросы\\s+не\\s+задава(?:йте|ть|й)") to
                "пожалуйста, уточняйте детали по существу.",
            Regex("(?iu)(?:не\\s+тупите|не\\s+тупи|без\\s+тупизма|хватит\\s+тупить|не\\s+тормозите|не\\s+тормози)") to
                "буду признателен(на) за конструктивное общение.",
            Regex("(?iu)(?:иначе\\s+)?(?:лесом\\s+иди(?:те)?|иди(?:те)?\\s+(?:лесом|нафиг|на\\s*хер|в\\s*баню|куда\\s+подальше))") to
                "буду благодарен(на) за спокойный ответ по делу",

            // оскорбления убираем (только с начала слова, чтобы не задеть «неплохое» и т.п.)
            Regex("(?iu)(^|[^\\p{L}])(?:тупой|идиот|дебил|дурак|баран|лох)") to "$1",
            Regex("(?iu)(?:бери|забирай)\\s+(?:быстро|срочно)[\\s,!;:-]*иначе\\s+(?:выкину|выброшу)") to
                "товар готов к передаче в ближайшее время — с радостью рассмотрю ваш отклик",
            Regex("(?iu)(?:иначе|а\\s+то)\\s+(?:выкину|выброшу)") to "предложение актуально в ближайшее время",
            Regex("(?iu)(?:бери|забирай)\\s+(?:быстро|срочно)") to "товар доступен к обмену в ближайшее время",
            Regex("(?iu)(?:быстро|срочно)\\s+(?:бери|забирай)") to "товар доступен к обмену в ближайшее время",

            // резкий отказ от торга → нейтральная формулировка
            Regex("(?iu)торг(?:а)?\\s+(?:нафиг|на\\s*хер|вообще|совсем)?\\s*не\\s+нуж(?:ен|на)") to
                "стоимость указана окончательно",
            Regex("(?iu)без\\s+торг[ау]\\s*(?:нафиг|на\\s*хер)?") to "указанная стоимость окончательна",

            // «хлам» → нейтральные формулировки
            Regex("(?iu)хлам\\s+(?:не\\s+предлага(?:ть|й|йте)|мне\\s+не\\s+нуж(?:ен|на))") to
                "рассмотрю обмен на достойные вещи в хорошем состоянии",
            Regex("(?iu)(?:на\\s+)?мой\\s+хлам") to "на мой товар",
            Regex("(?iu)(^|[^\\p{L}])хлам(?=$|[^\\p{L}])") to "$1вещи ненадлежащего качества",
            Regex("(?iu)на\\s*(?:фиг|хер)\\s+не\\s+нуж(?:ен|но|на)") to "мне, к сожалению, не подходит",
            Regex("(?iu)(^|[^\\p{L}])(?:нафиг|на\\s*хер|нафик|фигня|чёрт)(?=$|[^\\p{L}])") to "$1",

            // согласование падежа: «без доплата» → «без доплаты»
            Regex("(?iu)без\\s+доплата(?=$|[^\\p{L}])") to "без доплаты",

            // предметная формулировка обменного предложения
            Regex("(?iu)я\\s+даю\\s+(?:этот|данный|свой)?\\s*товар") to
                "я хотел(а) бы предложить вам этот товар для обмена со своей стороны",
            Regex("(?iu)(^|[^\\p{L}])даю\\s+(?:этот|данный|свой)\\s+товар") to "$1хочу предложить этот товар для обмена",
            Regex("(?iu)отдаю\\s+(?:этот|данный|свой)\\s+товар") to "готов(а) предложить вам этот товар",
            Regex("(?iu)(?:забирай|бери)\\s*(?:этот|это|его|товар)") to "можете смело рассмотреть этот вариант",

            // фамильярные призывы → вежливое предложение
            Regex("(?iu)(^|[^\\p{L}])(?:давай|го)\\s+(?:обменяемся|меняться|поменяемся|обмен)") to
                "$1предлагаю вам рассмотреть взаимный обмен",
            Regex("(?iu)(^|[^\\p{L}])давай(?=$|[^\\p{L}])") to "$1предлагаю вам",
            Regex("(?iu)(^|[^\\p{L}])(?:мне\\s+)?не\\s+надо(?=$|[^\\p{L}])") to "$1к сожалению, этот вариант мне не совсем подходит",
            Regex("(?iu)(^|[^\\p{L}])дорого(?=$|[^\\p{L}])") to "$1подскажите, пожалуйста, возможны ли иные условия оценки",
            Regex("(?iu)(^|[^\\p{L}])(?:дай|скинь|пришли)(?=$|[^\\p{L}])") to "$1подскажите, пожалуйста, или отправьте",
        )
        for ((regex, replacement) in replacements) s = regex.replace(s, replacement)

        // прибрать висячие/двойные знаки и лишние пробелы от вырезанных обрывков
        s = s.replace(Regex("\\s*[,;]+\\s*([,;.!?])"), "$1")
        // Removes commas, colons and spaces left at the start of a sentence by a deleted word.
        // Example: "Дурак, давай" becomes ", предлагаю вам", which then becomes "предлагаю вам".
        s = s.replace(Regex("(^|[.!?]\\s+)[,;:\\s]+"), "$1")
        s = s.replace(Regex("\\s{2,}"), " ").trim()
        // заглавная после начала/точки
        s = s.replace(Regex("(^|[.!?]\\s+)(\\p{Ll})")) { it.groupValues[1] + it.groupValues[2].uppercase() }
        // Any non-empty result ends with terminal punctuation. rewriteInPoliteStyle relies on this
        // when it appends the next sentence.
        if (s.isNotEmpty() && !s.endsWith(".") && !s.endsWith("!") && !s.endsWith("?")) s += "."
        return s
    }
}
