package com.drarivik.app.data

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
object CatalogSeed {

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

}
