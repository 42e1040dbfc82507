/*
 * Checks what SwapViewModel keeps across instances: the biometric lock, user settings such as
 * theme, locale, country, currency and API URL, and the site policy, holiday theme and UI
 * translations loaded from the stub. Each vm() call optionally stores a base URL, then creates a
 * new ViewModel in a shared store under a unique key and waits for its first search to finish.
 * Later instances read the preferences earlier ones wrote, which is how persistence is verified,
 * and the store is cleared after each test.
 */
package com.drarivik.app.ui

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.drarivik.app.Stub
import com.drarivik.app.app
import com.drarivik.app.network.SwapPrefs
import com.drarivik.app.theme.ThemeMode
import com.drarivik.app.theme.holidayVisualStyleFor
import com.drarivik.app.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsViewModelTest {
    /**
     * One store serves the whole test; unique keys keep it from handing back an existing instance.
     */
    private val store = ViewModelStore()
    /**
     * A getter, so each read builds a new SwapPrefs on the application context.
     */
    private val prefs get() = SwapPrefs(app())

    /** A ViewModel as the activity gets it (with [base] stored first, when given). */
    private fun vm(base: String? = Stub.apiBaseUrl): SwapViewModel {
        // A null base leaves the stored URL as it is, so the new instance reads what an earlier
        // one saved.
        if (base != null) prefs.apiBaseUrl = base
        val vm = ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(app()))
            .get("vm${System.nanoTime()}", SwapViewModel::class.java)
        // Waiting for isSearching to turn false means the first catalog load has run before the
        // test reads state.
        waitUntil { !vm.state.value.isSearching }
        return vm
    }

    /**
     * Uses - as the fallback, so a missing key reads as -.
     */
    private fun SwapViewModel.tr(key: String) = state.value.tr(key, "-")

    @After fun clear() = store.clear()

    @Test fun biometricLockAcrossNewViewModel() {
        val vm = vm()
        assertFalse(vm.state.value.biometricLocked)
        vm.setBiometricEnabled(true)
        // Enabling does not lock the current instance; only a new one starts locked.
        assertFalse(vm.state.value.biometricLocked)
        val next = vm()
        assertTrue(next.state.value.biometricLocked && next.state.value.biometricEnabled)
        // Unlocking applies to this instance alone; the next instance starts locked again.
        next.unlockBiometric()
        assertFalse(next.state.value.biometricLocked)
        assertTrue(vm().state.value.biometricLocked)
        next.setBiometricEnabled(false)
        // Disabling is stored, so the next instance is neither locked nor enabled.
        assertEquals(false to false, vm().state.value.let { it.biometricLocked to it.biometricEnabled })
    }

    @Test fun settingsPersistAcrossNewViewModel() {
        val vm = vm(Stub.OFFLINE_URL)
        assertFalse(vm.state.value.serverOnline)
        // Surrounding spaces and the trailing slash are trimmed before storing.
        vm.setApiBaseUrl(" ${Stub.apiBaseUrl}/ ")
        assertEquals(Stub.apiBaseUrl, vm.state.value.apiBaseUrl)
        waitUntil { vm.state.value.serverOnline }

        vm.setThemeMode(ThemeMode.DARK)
        vm.setLocale("en")
        // The stub's translations prefix the source text with the language tag, so a match shows
        // the English set has loaded.
        waitUntil { vm.tr("tab_home") == "[en] Главная" }
        vm.setCountry("PL")
        // Setting the country also picks its currency.
        assertEquals("PL" to "PLN", vm.state.value.let { it.countryCode to it.preferredCurrency })
        // The catalog follows the new region at once.
        waitUntil { vm.state.value.items.map { it.id } == listOf("srv-item-7") }
        waitUntil { vm.state.value.holidayPreset == "BLACK_FRIDAY" }
        // An explicit currency overrides the one taken from the country.
        vm.setPreferredCurrency("USD")

        val s = vm(base = null).state.value
        // The new ViewModel's catalog is searched in the stored country.
        assertEquals(listOf("srv-item-7"), s.items.map { it.id })
        // filters.country also follows the stored country.
        assertEquals(listOf(ThemeMode.DARK, "en", "PL", "USD", Stub.apiBaseUrl, "PL"),
            listOf(s.themeMode, s.locale, s.countryCode, s.preferredCurrency, s.apiBaseUrl, s.filters.country))
    }

    @Test fun sitePolicyHolidayThemeAndUiTranslations() {
        // Stored before the ViewModel exists, so it starts with this country and locale.
        prefs.countryCode = "DE"
        prefs.locale = "en"
        val vm = vm()
        waitUntil { vm.state.value.holidayPreset == "OKTOBERFEST" }
        assertEquals("Oktoberfest-Tauschmarkt", vm.state.value.holidayCustomTitle)
        val style = holidayVisualStyleFor(vm.state.value.holidayPreset, vm.state.value.holidayCustomTitle)!!
        assertEquals("Oktoberfest-Tauschmarkt" to "🥨", style.title to style.accent)
        // Preset matching ignores case and surrounding spaces, and a blank custom title falls back
        // to the preset's own title.
        assertEquals("SWAP Friday — Ноль денег, максимум находок!", holidayVisualStyleFor(" black_friday ", " ")?.title)
        assertNull(holidayVisualStyleFor("NONE"))

        // Holiday texts and item titles join the fixed keys once their data is in.
        waitUntil { vm.tr("holiday_badge") == "[en] Oktoberfest-Tauschmarkt" }
        waitUntil { vm.tr("item_title_srv-item-5") == "[en] Ноутбук Lenovo ThinkPad T14 Gen 2" }
        assertEquals("[en] Главная", vm.tr("tab_home"))
        // Switching to ru clears the translations at once, with no wait, so the lookup falls back
        // to - straight away.
        vm.refreshUiTranslations("de")
        waitUntil { vm.tr("tab_home") == "[de] Главная" }
        vm.refreshUiTranslations("ru")
        assertEquals("-", vm.tr("tab_home"))

        // The stub's site config (stubs/settings.json) as the app reads it.
        vm.refreshSitePolicy()
        // Expected values come from the stub's own response, not literals, so the test follows
        // that file.
        val auth = Stub.get("/api/v1/public/site-config").getAsJsonObject("authPolicy")
        // The stub's settings require SMS on registration, which the default policy does not.
        waitUntil { vm.state.value.sitePolicy.requireSmsOnRegister == auth["requireSmsOnRegister"].asBoolean }
        assertEquals(auth["emailAtRegistration"].asString, vm.state.value.sitePolicy.emailAtRegistration)
        assertEquals(auth["simpleTestRegistration"].asBoolean, vm.state.value.sitePolicy.simpleTestRegistration)
    }
}
