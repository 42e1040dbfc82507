/*
 * Covers catalog behaviour through SwapViewModel: server search, the offline fallback that filters
 * the demo catalog, recent-search history kept in prefs, the GPS nearby filter with and without
 * location permission, saved searches, and the local toggles for favourites, comparison, trade
 * targets, blocking and reports. vm() takes a base URL, so a test can point at Stub.OFFLINE_URL.
 * The start-up load then fails, and results come from the locally filtered demo items. ids() reads
 * result ids in display order, so the assertions also check sorting.
 */
package com.drarivik.app.ui

import android.Manifest
import android.location.Location
import android.location.LocationManager
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.drarivik.app.Stub
import com.drarivik.app.app
import com.drarivik.app.network.SwapPrefs
import com.drarivik.app.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CatalogViewModelTest {
    private val store = ViewModelStore()

    /** A ViewModel as the activity gets it, pointed at [base], once its start-up catalog load is done. */
    private fun vm(base: String = Stub.apiBaseUrl): SwapViewModel {
        // Set before the ViewModel is built, because its start-up catalog load reads the base URL.
        SwapPrefs(app()).apiBaseUrl = base
        val vm = ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(app()))
            .get("vm${System.nanoTime()}", SwapViewModel::class.java)
        waitUntil { !vm.state.value.isSearching }
        return vm
    }

    private fun ids(vm: SwapViewModel) = vm.state.value.items.map { it.id }

    @After fun clear() = store.clear()

    @Test fun searchReachesServerAndKeepsRecentSearches() {
        val vm = vm()
        vm.updateFilters { copy(country = "WORLD", categorySlug = "laptops") }
        // Padded on purpose: the stored filters.query must come back trimmed.
        vm.runSearch("  ThinkPad ")
        waitUntil { ids(vm) == listOf("srv-item-5") }
        assertTrue(vm.state.value.serverOnline)
        assertEquals("ThinkPad", vm.state.value.filters.query)

        ('a'..'i').forEach { vm.runSearch(it.toString()) }
        vm.runSearch("c")
        val expected = listOf("c", "i", "h", "g", "f", "e", "d", "b")
        assertEquals(expected, vm.state.value.recentSearches)
        assertEquals(expected, SwapPrefs(app()).recentSearches)
        // A brand-new ViewModel must load the same history from prefs.
        assertEquals(expected, vm().state.value.recentSearches)
    }

    @Test fun offlineFallbackFiltersDemoCatalog() {
        val vm = vm(Stub.OFFLINE_URL)
        // Start-up filters take the country from prefs (KZ).
        assertEquals(listOf("item-101", "item-102", "item-105", "item-106", "item-108"), ids(vm))
        assertFalse(vm.state.value.serverOnline)

        // WORLD lifts the country limit, and the nearby sort orders the results under the price
        // cap by distance.
        vm.updateFilters { copy(country = "WORLD", maxPrice = "250", sort = "nearby") }
        vm.runSearch()
        waitUntil { ids(vm) == listOf("item-108", "item-105", "item-103", "item-106", "item-107") }
        // These filters combine with the ones already set, so the cap of 250 and the nearby sort
        // still apply.
        vm.updateFilters { copy(categorySlug = "services", minPrice = "100") }
        vm.runSearch()
        waitUntil { ids(vm) == listOf("item-103") }
        // Clearing the category and minimum price while keeping BARTER leaves two barter lots.
        vm.updateFilters { copy(categorySlug = null, minPrice = "", exchangeMode = "BARTER") }
        vm.runSearch()
        waitUntil { ids(vm) == listOf("item-105", "item-106") }
        // Takes a partial word; matching by substring leaves only item-105.
        vm.runSearch("Гитар")
        waitUntil { ids(vm) == listOf("item-105") }
    }

    @Test fun nearbyGpsFilterWithAndWithoutPermissionAndSavedSearch() {
        val vm = vm()
        // No location permission is granted yet; the filter still turns on and the server returns
        // lots sorted by distance.
        vm.activateNearbyGpsFilter()
        assertEquals("Сортировка по расстоянию от вас включена", vm.state.value.toastMessage)
        assertTrue(vm.state.value.filters.nearbyOnly)
        waitUntil { ids(vm) == listOf(2, 1, 4, 8, 3, 9).map { "srv-item-$it" } }

        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app().getSystemService(LocationManager::class.java)
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 43.2567; longitude = 76.9286 })
        // With permission granted, the call toggles: the filter was already on, so this turns it
        // off, and the next call turns it on with GPS.
        vm.activateNearbyGpsFilter()
        assertEquals("Фильтр по расстоянию снят", vm.state.value.toastMessage)
        assertFalse(vm.state.value.filters.nearbyOnly)
        vm.activateNearbyGpsFilter()
        // Built with String.format in the default locale, so it must match how the ViewModel
        // formats the coordinates.
        assertEquals("Показаны лоты рядом по GPS (" + String.format("%.2f, %.2f", 43.2567, 76.9286) + ")",
            vm.state.value.toastMessage)
        assertTrue(vm.state.value.filters.nearbyOnly)

        vm.updateFilters { copy(query = "велосипед", categorySlug = "sports-outdoor") }
        // A blank name still saves the search, named after its query text. Newer saves go first,
        // so the pair destructures as named, then unnamed.
        vm.saveCurrentSearch(" ")
        vm.saveCurrentSearch("Велики")
        val (named, unnamed) = vm.state.value.savedSearches
        assertEquals("Велики", named.name)
        assertEquals(listOf("велосипед", "велосипед", "sports-outdoor", "KZ"),
            listOf(unnamed.name, unnamed.queryText, unnamed.categorySlug, unnamed.country))
    }

    @Test fun favoritesCompareTradeTargetsBlockAndReport() {
        val vm = vm()
        val s = vm.state
        vm.toggleFavorite("item-101")
        assertEquals(setOf("item-101") to "Добавлено в избранное ❤️", s.value.favoriteIds to s.value.toastMessage)
        vm.toggleFavorite("item-101")
        assertEquals(emptySet<String>() to "Удалено из избранного", s.value.favoriteIds to s.value.toastMessage)

        // The fourth lot is refused with the limit toast, since at most three lots can be
        // compared.
        listOf("a", "b", "c", "d").forEach(vm::toggleCompare)
        assertEquals(setOf("a", "b", "c") to "Для сравнения выберите до 3 лотов", s.value.compareIds to s.value.toastMessage)
        vm.toggleCompare("a")
        assertEquals(setOf("b", "c"), s.value.compareIds)

        // x toggled twice is removed, leaving only y.
        listOf("x", "y", "x").forEach(vm::toggleTradeTarget)
        assertEquals(setOf("y"), s.value.selectedTradeTargetIds)
        vm.clearTradeTargets()
        assertTrue(s.value.selectedTradeTargetIds.isEmpty())

        vm.blockUser("u-marina")
        vm.blockUser("u-timur")
        assertEquals(setOf("u-marina", "u-timur"), s.value.blockedUserIds)
        vm.unblockUser("u-marina")
        assertEquals(setOf("u-timur") to "Пользователь разблокирован", s.value.blockedUserIds to s.value.toastMessage)

        vm.submitReport("ITEM", "item-101", "Мошенничество")
        assertEquals("Жалоба (Мошенничество) отправлена модераторам SWAP Life", s.value.toastMessage)
    }
}
