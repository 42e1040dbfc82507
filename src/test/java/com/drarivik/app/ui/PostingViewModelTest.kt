/*
 * Exercises SwapViewModel's listing flow under Robolectric: the stored draft, the AI fill from the
 * title and its undo snapshot, description polishing, the online spec lookup, publish validation
 * and the status actions on a user's own items. Persistence is checked by building a second
 * ViewModel with newViewModel and comparing the draft it reads back. Tests that reach the stub
 * server first wait in readyViewModel until serverOnline is true. Callback results are captured in
 * local variables and awaited with waitUntil, and the private publish extension turns one
 * update-and-publish step into a returned card.
 */
package com.drarivik.app.ui

import com.drarivik.app.data.TextPolishHelper
import com.drarivik.app.model.ItemCard
import com.drarivik.app.network.SwapPrefs
import com.drarivik.app.network.WebLookupResult
import com.drarivik.app.newViewModel
import com.drarivik.app.app
import com.drarivik.app.Stub
import com.drarivik.app.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The draft, AI help, publishing and "my items" through SwapViewModel. */
@RunWith(RobolectricTestRunner::class)
class PostingViewModelTest {

    /**
     * Waiting for serverOnline keeps server-bound calls from running before the connection check
     * has finished; tests that only touch local draft logic call newViewModel directly.
     */
    private fun readyViewModel(): SwapViewModel = newViewModel().also { vm -> waitUntil { vm.state.value.serverOnline } }

    /** Publishes [draft] and returns the published card. */
    private fun SwapViewModel.publish(draft: (ItemDraftState) -> ItemDraftState): ItemCard {
        updateDraft(draft)
        var published: ItemCard? = null
        // The captured card is read right after publishDraft returns, so the callback must already
        // have run; if validation rejected the draft, the non-null assertion below throws.
        publishDraft { published = it }
        Thread.sleep(2) // new ids are time-based
        return published!!
    }

    @Test
    fun draftIsRestoredByANewViewModelAndClearingKeepsOnlyPlaceFields() {
        val vm = newViewModel()
        // The draft gets the edit target, the place fields (country, city, currency) and content
        // fields such as title, description, price and defect tags, so that clearing can be
        // checked field by field.
        vm.updateDraft { it.copy(editingItemId = "e1", title = "Гитара Yamaha", description = "Почти новая", priceAmount = "42", priceCurrency = "USD", city = "Астана", country = "DE", selectedDefectTags = setOf("Царапины")) }
        val saved = vm.state.value.draft
        // A fresh ViewModel reading an identical draft shows that updateDraft stored it, not only
        // changed in-memory state.
        assertEquals(saved, newViewModel().state.value.draft)

        vm.clearDraftFieldsKeepingPhotos()
        // After clearing, editingItemId, currency, city and country survive, priceAmount is
        // emptied and every other field falls back to its ItemDraftState default.
        val cleared = ItemDraftState(editingItemId = "e1", priceAmount = "", priceCurrency = "USD", city = "Астана", country = "DE")
        assertEquals(cleared, vm.state.value.draft)
        // Clearing also drops the AI undo snapshot, so a later revert cannot bring the cleared
        // content back.
        assertNull(vm.state.value.aiUndoSnapshot)
        assertEquals(cleared, newViewModel().state.value.draft)
    }

    @Test
    fun aiFillGuessesCategoryAndCanBeUndone() {
        val vm = newViewModel()
        vm.updateDraft { it.copy(title = "Электрогитара Fender") }
        val before = vm.state.value.draft
        // The result is checked right after the call, so the fill must finish synchronously from
        // the title alone.
        vm.runAiFillDraftFromTitle()
        val s = vm.state.value
        // The category is inferred from the title's words; an electric guitar maps to cat-music.
        assertEquals("cat-music", s.draft.categoryId)
        assertTrue(s.draft.description.contains("«Электрогитара Fender»"))
        assertTrue(s.draft.desiredSummary.isNotBlank())
        // The snapshot is the draft exactly as it stood before the fill, and the label names which
        // helper made the change.
        assertEquals(before, s.aiUndoSnapshot)
        assertEquals("общий ИИ-помощник", s.aiUndoSourceLabel)

        // Revert restores the snapshot, clears it and stores the restored draft, as the fresh
        // ViewModel below confirms.
        vm.revertAiDraftChanges()
        assertEquals(before, vm.state.value.draft)
        assertNull(vm.state.value.aiUndoSnapshot)
        assertEquals(before, newViewModel().state.value.draft)
        // With no snapshot left, a second revert changes nothing.
        val after = vm.state.value
        vm.revertAiDraftChanges()
        assertEquals(after, vm.state.value)
    }

    @Test
    fun polishAppliesTheLocalRewriteAndKeepsItWhenTheServerHasNoRewrite() {
        val vm = readyViewModel()
        // Doubled spaces, a space before the comma and informal wording give the local rewrite
        // something to change; the inequality check below ensures the test cannot pass on
        // unchanged text.
        val raw = "эй  что бы обменять гитару ,пишите"
        vm.updateDraft { it.copy(description = raw) }
        // The local rewrite lands in the draft at once, before any server reply, together with a
        // confirmation toast.
        vm.runAiPolishDescription()
        val local = TextPolishHelper.rewriteInPoliteListing(raw)
        assertTrue(local != raw)
        assertEquals(local, vm.state.value.draft.description)
        assertEquals("Текст приведён в вежливый и грамотный стиль ✓", vm.state.value.toastMessage)
        // The server call (no /ai/rewrite on the stub) falls back to the same local text.
        var reply: String? = null
        // Listing mode is passed, so the fallback must match the polish rewrite; the draft itself
        // must stay as polished.
        vm.rewritePoliteText(raw, "listing") { reply = it }
        waitUntil { reply != null }
        assertEquals(local, reply)
        assertEquals(local, vm.state.value.draft.description)
    }

    @Test
    fun specsLookupAndPoliteRewriteReachTheServer() {
        val vm = readyViewModel()
        var found: WebLookupResult? = null
        // For this query the stub returns a fixed catalog entry whose provider is stub-catalog.
        vm.lookupSpecsOnline("Fender Stratocaster") { found = it }
        waitUntil { found != null }
        assertTrue(found!!.found)
        assertEquals("Электрогитара Fender Player Stratocaster", found!!.title)
        assertEquals("stub-catalog", found!!.provider)

        var polite: String? = null
        vm.rewritePoliteText("дай гитару", "chat") { polite = it }
        waitUntil { polite != null }
        // Chat mode is expected to equal the local polite-style rewrite called with an empty
        // second argument.
        assertEquals(TextPolishHelper.rewriteInPoliteStyle("дай гитару", ""), polite)
        assertTrue(polite!!.startsWith("Здравствуйте!"))

        // No server: the callback receives null.
        val offline = newViewModel(Stub.OFFLINE_URL)
        var called = false
        var result: WebLookupResult? = null
        offline.lookupSpecsOnline("Fender") { result = it; called = true }
        waitUntil { called }
        assertNull(result)
    }

    @Test
    fun publishChecksTheDraftThenAddsOrReplacesTheItem() {
        val vm = readyViewModel()
        val count = vm.state.value.items.size
        var calls = 0
        // Trimmed, this title has two characters, one short of the three-character minimum.
        vm.updateDraft { it.copy(title = " ab ") }
        vm.publishDraft { calls++ }
        assertEquals("Укажите понятный заголовок (от 3 символов)", vm.state.value.toastMessage)
        // cat-srv-custom makes the draft an unusual service, which adds a stricter check: this
        // description has 11 characters, below the 15 required.
        vm.updateDraft { it.copy(title = "Сборка мебели", categoryId = "cat-srv-custom", customServiceDescription = "Соберу шкаф") }
        vm.publishDraft { calls++ }
        assertEquals("Для необычной услуги подробно опишите суть для строгой модерации (от 15 символов)", vm.state.value.toastMessage)
        // Neither rejected attempt ran the callback or added an item.
        assertEquals(0, calls)
        assertEquals(count, vm.state.value.items.size)

        // Publishing joins the selected defect tags and the free defects text with " · ", and an
        // unusual service goes to strict moderation rather than ACTIVE.
        val service = vm.publish { it.copy(customServiceDescription = "Соберу шкаф IKEA за один вечер", selectedDefectTags = setOf("Скол"), defectsText = "батарея") }
        assertEquals("Скол · батарея", service.defectsText)
        assertEquals("PENDING_STRICT_MODERATION", service.status)
        assertEquals("STRICT_PENDING", service.serviceInfo?.moderationStatus)
        // New cards are put at the front, so this later item sits ahead of the service; locally
        // made ids carry the local- prefix.
        val plain = vm.publish { it.copy(title = "Дрель Bosch", categoryId = "cat-elec", isCustomUnusualService = false) }
        var s = vm.state.value
        assertEquals("ACTIVE", plain.status)
        assertEquals(listOf(plain, service), s.items.take(2))
        assertTrue(plain.id.startsWith("local-"))
        // A successful publish removes the stored draft JSON and resets the draft to its defaults,
        // taking only the preferred currency from state.
        assertNull(SwapPrefs(app()).draftItemJson)
        assertEquals(ItemDraftState(country = "KZ", city = "Алматы", priceCurrency = s.preferredCurrency), s.draft)

        // Loading a card fills the draft and sets editingItemId, so the next publish replaces that
        // card rather than adding one.
        vm.loadItemForEdit(service)
        assertEquals(service.id, vm.state.value.draft.editingItemId)
        val edited = vm.publish { it.copy(title = "Сборка мебели на дому") }
        s = vm.state.value
        assertEquals(service.id, edited.id)
        // Loading for edit splits the tags off again, so a round trip keeps the defects text as it was.
        assertEquals(service.defectsText, edited.defectsText)
        // The list grows by two, not three, and the edited service keeps its second place behind
        // the later item.
        assertEquals(count + 2, s.items.size)
        assertEquals(edited, s.items[1])
        assertEquals("Отправлено на строгую модерацию услуг 🛡️", s.toastMessage)

        // After logout an otherwise valid title is refused with a sign-in toast, and the callback
        // does not run.
        vm.logout()
        vm.updateDraft { it.copy(title = "Велосипед") }
        vm.publishDraft { calls++ }
        assertEquals("Войдите в аккаунт для публикации объявления", vm.state.value.toastMessage)
        assertEquals(0, calls)
    }

    @Test
    fun myItemActionsChangeStatusAndState() {
        val vm = readyViewModel()
        val item = vm.publish { it.copy(title = "Дрель Bosch") }
        val service = vm.publish { it.copy(title = "Сборка мебели", categoryId = "cat-srv-custom", customServiceDescription = "Соберу шкаф IKEA за один вечер") }
        // Looks the card up again each time because every action replaces it in state, leaving
        // earlier references stale.
        fun card(id: String) = vm.state.value.items.first { it.id == id }

        // Pausing toggles between PAUSED and ACTIVE, with a separate toast for each direction.
        vm.toggleItemPause(item.id)
        assertEquals("PAUSED", card(item.id).status)
        assertEquals("Лот приостановлен", vm.state.value.toastMessage)
        vm.toggleItemPause(item.id)
        assertEquals("ACTIVE", card(item.id).status)
        assertEquals("Лот активирован", vm.state.value.toastMessage)

        // Extending writes its marker into status itself, and archiving then overwrites it; the
        // service card is left in strict moderation.
        vm.extendItemDays(item.id)
        assertEquals("\u041f\u0440\u043e\u0434\u043b\u0435\u043d\u043e +30 \u0434\u043d.", card(item.id).status)
        assertEquals("\u0421\u0440\u043e\u043a \u043f\u0443\u0431\u043b\u0438\u043a\u0430\u0446\u0438\u0438 \u043f\u0440\u043e\u0434\u043b\u0451\u043d \u043d\u0430 30 \u0434\u043d\u0435\u0439 \u2713", vm.state.value.toastMessage)
        vm.archiveItem(item.id)
        assertEquals("ARCHIVED", card(item.id).status)
        assertEquals("\u041b\u043e\u0442 \u043f\u0435\u0440\u0435\u043d\u0435\u0441\u0451\u043d \u0432 \u0430\u0440\u0445\u0438\u0432", vm.state.value.toastMessage)
        assertEquals("PENDING_STRICT_MODERATION", card(service.id).status)

        // The demo moderation sets both the card status and serviceInfo.moderationStatus, and a
        // rejected service can still be approved afterwards.
        vm.approveStrictModerationDemo(service.id, approved = false)
        assertEquals("REJECTED", card(service.id).status)
        assertEquals("REJECTED", card(service.id).serviceInfo?.moderationStatus)
        vm.approveStrictModerationDemo(service.id, approved = true)
        assertEquals("ACTIVE", card(service.id).status)
        assertEquals("APPROVED", card(service.id).serviceInfo?.moderationStatus)
        assertEquals("\u041c\u043e\u0434\u0435\u0440\u0430\u0446\u0438\u044f \u043f\u0440\u043e\u0439\u0434\u0435\u043d\u0430 \u2014 \u0443\u0441\u043b\u0443\u0433\u0430 \u0430\u043a\u0442\u0438\u0432\u043d\u0430 \u2713", vm.state.value.toastMessage)
        // Approving the service left the archived item untouched.
        assertEquals("ARCHIVED", card(item.id).status)

        // The billing target is a plain id in state, and passing null clears it.
        vm.selectBillingItem(item.id)
        assertEquals(item.id, vm.state.value.billingTargetItemId)
        vm.selectBillingItem(null)
        assertNull(vm.state.value.billingTargetItemId)
    }
}
