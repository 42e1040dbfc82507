/*
 * Pins the behaviour of CatalogSeed, which holds the offline catalogue: slogans, the swipe deck,
 * the category tree, title-to-category detection, model specs with price estimates, photo-name
 * analysis, search suggestions and URLs, the seasonal banner and the demo users, items, offers and
 * rooms. Each test calls the object's functions directly, with no Android runtime and no server,
 * so results depend only on the seed data and, for the banner, the current month. Several tests
 * check cross-references between data sets rather than single values, so edits to the seed must
 * keep ids, owners and room links consistent.
 */
package com.drarivik.app.data

import com.drarivik.app.data.CatalogSeed.OfferCategory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.URLDecoder
import java.util.Calendar

class CatalogSeedTest {

    @Test
    fun startupSloganNeverRepeatsTheLastOne() {
        val all = CatalogSeed.getSlogans()
        // startupSlogan picks at random, so each slogan is fed back as the last one shown 30
        // times; one draw could pass by luck.
        for (last in all) repeat(30) {
            val s = CatalogSeed.startupSlogan(last)
            assertNotEquals(last, s)
            assertTrue(s in all)
        }
        // A null previous slogan, as on a first start, must still give a member of the list.
        assertTrue(CatalogSeed.startupSlogan(null) in all)
    }

    @Test
    fun demoForYouListsItemsBeforeServices() {
        val deck = CatalogSeed.demoForYou()
        // The deck must be exactly the item fallbacks followed by the service fallbacks, in that
        // order, with no shuffling.
        assertEquals(CatalogSeed.fallbackItemsForSwipe() + CatalogSeed.fallbackServicesForSwipe(), deck)
        val firstService = deck.indexOfFirst { it.category == OfferCategory.SERVICE_OFFER }
        // indexOfFirst gives -1 when no service exists, so requiring a value above 0 also demands
        // at least one service and at least one item before it.
        assertTrue(firstService > 0)
        assertTrue(deck.take(firstService).all { it.category == OfferCategory.MY_OFFER })
        assertTrue(deck.drop(firstService).all { it.category == OfferCategory.SERVICE_OFFER })
        assertTrue(CatalogSeed.fallbackWishForSwipe().isEmpty())
    }

    @Test
    fun flattenAndFindCategories() {
        val flat = CatalogSeed.flattenCategories()
        var root = ""
        // In this three-argument assertEquals, node.id is only the failure message. Every child's
        // parentId must equal the most recent parentless node, so the flat list puts each root
        // directly before its children and the tree is two levels deep.
        for (node in flat) {
            if (node.parentId == null) root = node.id else assertEquals(node.id, root, node.parentId)
        }
        // Ids and slugs must both be unique across the whole flattened tree.
        assertEquals(flat.size, flat.map { it.id }.toSet().size)
        assertEquals(flat.size, flat.map { it.slug }.toSet().size)
        // findCategory matches by id here and by slug below.
        val custom = CatalogSeed.findCategory("cat-srv-custom")!!
        assertTrue(custom.isMutualHelp && custom.requiresSpecialModeration)
        assertEquals("cat-build-tools", CatalogSeed.findCategory("power-tools")?.id)
        // The slug match is case-sensitive, so a capitalised slug finds nothing.
        assertNull(CatalogSeed.findCategory("Power-tools"))
    }

    @Test
    fun detectCategoryTriesModelsThenRulesThenNames() {
        // rules alone would say cat-phones-parts ("зарядка" comes first); the model table wins
        assertEquals("cat-pc-laptop", CatalogSeed.detectCategoryFromTitle("Зарядка от MacBook Air"))
        // Without a known model name in the title, the same keyword falls through to the rule
        // table.
        assertEquals("cat-phones-parts", CatalogSeed.detectCategoryFromTitle("Зарядка от ноутбука"))
        assertEquals("cat-phones-watch", CatalogSeed.detectCategoryFromTitle("Смарт-часы Garmin"))
        // Surrounding spaces are trimmed before matching.
        assertEquals("cat-hobby", CatalogSeed.detectCategoryFromTitle(" Антиквариат "))
        // An unmatched word gives null rather than a guess, and so does a title that is a single
        // letter once trimmed.
        assertNull(CatalogSeed.detectCategoryFromTitle("zzzq"))
        assertNull(CatalogSeed.detectCategoryFromTitle(" x "))
    }

    @Test
    fun autofillModelSpecsConvertsThePrice() {
        // A misspelt brand with trailing extra words still resolves to the canonical brandModel.
        // With no currency given the price is 75; with "usd" it is 82.
        val eur = CatalogSeed.autofillModelSpecs("Realmi Note 50 синий")!!
        assertEquals("Realme Note 50", eur.brandModel)
        assertEquals("75", eur.estimatedPrice)
        // A lower-case Cyrillic spelling of the brand matches as well, and the currency code is
        // accepted in lower case.
        assertEquals("82", CatalogSeed.autofillModelSpecs("реалми note 50", "usd")!!.estimatedPrice)
        // A two-letter query and an unknown product both give null.
        assertNull(CatalogSeed.autofillModelSpecs("ab"))
        assertNull(CatalogSeed.autofillModelSpecs("Диван угловой"))
    }

    @Test
    fun analyzePhotoFoundNotFoundAndForced() {
        // The file name is cleaned before matching: the extension is dropped, runs of underscores
        // and dashes become one space, and case is kept. "IMG_0001.png" gives "IMG 0001", for
        // example.
        val phone = CatalogSeed.analyzePhotoForItemSpecs("iphone_13--pro.JPG", currency = "USD")
        assertTrue(phone.found)
        assertEquals("iphone 13 pro", phone.fileName)
        assertEquals("Apple iPhone 13 128GB", phone.suggestedTitle)
        assertEquals("376", phone.estimatedPrice)
        assertEquals(listOf("64", "128", "256", "512"), phone.storageOptions)
        // When the file name matches nothing, currentTitle is tried instead, and fileName still
        // reports the cleaned name.
        val byTitle = CatalogSeed.analyzePhotoForItemSpecs("IMG_0001.png", currentTitle = "Realme Note 50")
        assertTrue(byTitle.found)
        assertEquals("IMG 0001", byTitle.fileName)
        assertEquals("64", byTitle.defaultStorage)
        // A tool match carries no storage, so the default storage is empty and there are no
        // storage options.
        val tool = CatalogSeed.analyzePhotoForItemSpecs("bosch-gbh.webp")
        assertEquals("Bosch GBH 2-26 DRE" to "", tool.suggestedTitle to tool.defaultStorage)
        assertTrue(tool.storageOptions.isEmpty())
        // A two-letter currentTitle does not count as a match.
        val none = CatalogSeed.analyzePhotoForItemSpecs("photo_2024.jpg", currentTitle = "ab")
        assertFalse(none.found)
        assertEquals("photo 2024", none.fileName)
        // forceUnrecognized skips matching altogether and leaves fileName as the raw name.
        val forced = CatalogSeed.analyzePhotoForItemSpecs("iphone_13.jpg", forceUnrecognized = true)
        assertFalse(forced.found)
        assertEquals("iphone_13.jpg", forced.fileName)
    }

    @Test
    fun queryCorrectionAndInstantSuggestions() {
        // The query is trimmed and matched without regard to case on one of its words, and the
        // canonical term is returned; a Cyrillic brand spelling maps to the Latin brand.
        assertEquals("iPhone", CatalogSeed.suggestQueryCorrection("  Айфон 15 "))
        assertEquals("Перфоратор", CatalogSeed.suggestQueryCorrection("перфоратор makita"))
        // A blank query gives no correction.
        assertNull(CatalogSeed.suggestQueryCorrection(" "))

        // A query that has a correction reports it as correctedQuery, next to the matched category
        // and items.
        val tile = CatalogSeed.suggestInstantCategoriesAndItems("плитка")
        assertEquals("Керамогранит", tile.correctedQuery)
        assertEquals(listOf("cat-build-tile"), tile.categories.map { it.id })
        assertTrue(tile.items.map { it.id }.containsAll(listOf("item-102", "item-106")))
        val guitar = CatalogSeed.suggestInstantCategoriesAndItems("Гитара")
        // Without a correction, correctedQuery is null, but items are still matched.
        assertNull(guitar.correctedQuery)
        assertTrue(guitar.items.any { it.id == "item-105" })
        // A broad query gives five categories here with the parent first; an empty itemsPool
        // yields no items.
        val many = CatalogSeed.suggestInstantCategoriesAndItems("services", itemsPool = emptyList())
        assertEquals(5, many.categories.size)
        assertEquals("cat-services", many.categories.first().id)
        assertTrue(many.items.isEmpty())
        // A single letter, once trimmed, gives nothing at all.
        val short = CatalogSeed.suggestInstantCategoriesAndItems(" a ")
        assertTrue(short.categories.isEmpty() && short.items.isEmpty() && short.correctedQuery == null)
    }

    @Test
    fun googleUrls() {
        // The query is trimmed and spaces are encoded as "+". The condition match is
        // case-sensitive: lower-case "used" gets the generic English suffix.
        assertEquals("https://www.google.com/search?q=Bosch+price+used+new", CatalogSeed.buildGoogleSearchUrl(" Bosch ", "used"))
        // A blank query is replaced by a default title, and "USED" in upper case picks the Russian
        // used-item wording.
        val used = CatalogSeed.buildGoogleSearchUrl("  ", "USED")
        assertEquals("SWAP Life item цена б/у купить", URLDecoder.decode(used.substringAfter("?q="), "UTF-8"))
        val new = CatalogSeed.buildGoogleSearchUrl("iPhone", "NEW")
        assertEquals("iPhone цена новый купить", URLDecoder.decode(new.substringAfter("?q="), "UTF-8"))
        // A blank hint falls back to "barter item", and "&" is percent-encoded so it cannot split
        // the query.
        assertEquals("https://www.google.com/search?tbm=isch&q=barter+item", CatalogSeed.buildGoogleLensHintUrl(" "))
        assertEquals("https://www.google.com/search?tbm=isch&q=a%26b+c", CatalogSeed.buildGoogleLensHintUrl("a&b c"))
    }

    @Test
    fun seasonalBannerFollowsTheMonth() {
        // Calendar.MONTH is zero-based, so adding 1 gives 1 to 12. The test copies the month table
        // and so passes in whatever month it runs.
        val expected = when (Calendar.getInstance().get(Calendar.MONTH) + 1) {
            12, 1 -> "holiday-winter"
            3, 4, 5 -> "holiday-spring"
            9, 10, 11 -> "holiday-autumn"
            else -> "seasonal-summer"
        }
        assertEquals(expected, CatalogSeed.currentSeasonalBanner().id)
    }

    @Test
    fun demoDataSetsReferToExistingItemsAndRooms() {
        val items = CatalogSeed.getDemoItems()
        val me = CatalogSeed.getDemoUser().id
        // Every opportunity pairs one of the demo user's own items with an item owned by someone
        // else.
        for (o in CatalogSeed.demoOpportunities()) {
            assertTrue(o.myItem in items && o.partnerItem in items)
            assertEquals(me, o.myItem.owner.id)
            assertNotEquals(me, o.partnerItem.owner.id)
        }
        val rooms = CatalogSeed.demoRooms()
        for (offer in CatalogSeed.demoOffers()) {
            // Every item in an offer exists, all of the user's offered items are the user's own,
            // the counterpart owns the first requested item, and the offer's room exists.
            assertTrue(items.containsAll(offer.myItems + offer.theirItems))
            assertTrue(offer.myItems.all { it.owner.id == me })
            assertEquals(offer.theirItems.first().owner, offer.counterpart)
            assertTrue(rooms.any { it.id == offer.roomId })
        }
        for (room in rooms) {
            assertTrue(room.myItem in items && room.partnerItem in items)
            assertEquals(room.partnerItem!!.owner, room.partner)
            assertTrue(room.messages.isNotEmpty() && room.messages.all { it.roomId == room.id })
            // lastMessage only has to be a prefix of the last message's text, so it may be a
            // shortened preview.
            assertTrue(room.messages.last().text.startsWith(room.lastMessage))
        }
        for (item in items) {
            val c = CatalogSeed.findCategory(item.categoryId)!!
            // Each item's category slug and Russian name, stored on the item itself, must match
            // its category; item.id is only the failure message.
            assertEquals(item.id, c.slug to c.titleRu, item.categorySlug to item.categoryName)
        }
    }
}
