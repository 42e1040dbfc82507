/*
 * Tests deal flows on SwapViewModel: interest marks and bundle offers with the chat room they
 * create, offer status changes, the fairness score, opportunity rooms kept to one per partner,
 * tariff purchases with promo codes, and support messages. Expected values come from CatalogSeed
 * demo data, so the tests depend on its order and contents. Each test reads state right after each
 * call, with short sleeps where ordering or notification ids rely on time.
 */
package com.drarivik.app.ui

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import com.drarivik.app.app
import com.drarivik.app.data.CatalogSeed
import com.drarivik.app.model.MoneyValue
import com.drarivik.app.model.OfferVariant
import com.drarivik.app.model.OwnerSummary
import com.drarivik.app.newViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Interest marks, offers, opportunity rooms, tariffs and support through SwapViewModel. */
@RunWith(RobolectricTestRunner::class)
class DealsViewModelTest {
    /**
     * Indices pick specific demo lots, so the tests rely on the seed order.
     */
    private val items = CatalogSeed.getDemoItems()

    @Test
    fun marksMakeOneOfferAndARoomThatTheSamePartnerReuses() {
        val vm = newViewModel()
        val mine = items[4]
        val targets = listOf(items[1], items[3])
        // Selected first, so the test can check that submitting a bundle clears the trade targets.
        vm.toggleTradeTarget(items[1].id)
        val variants = listOf(
            OfferVariant("v1", emptyList(), listOf("Гитара"), "FROM_RECIPIENT", "500", "KZT"),
            OfferVariant("v2", emptyList(), emptyList(), "FROM_ME", "0", "KZT"),
        )
        // One mark is made per target, each with a cash delta of 50 in the preferred currency. The
        // padded comment is trimmed under a header naming both targets. Variant 1 lists its item
        // with FROM_RECIPIENT 500 KZT, and the empty variant 2 becomes a choice from the catalog.
        vm.submitInterestMarkBundle(targets, "BARTER", listOf(mine), "50", " Меняю ", variants)
        var s = vm.state.value
        val marks = s.marks
        assertEquals(targets, marks.map { it.targetItem })
        assertTrue(marks.all { it.cashDelta == MoneyValue("50", s.preferredCurrency) && it.offeredItems == listOf(mine) })
        val comment = marks[0].comment
        assertTrue(comment.startsWith("Выбрано чужих товаров (2): ${items[1].title} + ${items[3].title}\nМеняю"))
        assertTrue(comment.contains("• Вариант 1: Гитара (с доплатой мне 500 KZT)\n• Вариант 2: выбор из каталога"))
        // The new offer goes to the front, so there is one more offer than in the seed. Its
        // counterpart is the first target's owner, and its one room is titled with the lot count.
        val offer = s.offers[0]
        val room = s.rooms.single()
        assertEquals(CatalogSeed.demoOffers().size + 1, s.offers.size)
        assertEquals(targets, offer.theirItems)
        assertEquals(items[1].owner, offer.counterpart)
        assertEquals(room.id, offer.roomId)
        assertEquals("Комбо-обмен (2 лотов)", room.title)
        assertEquals(listOf(comment), room.messages.map { it.text })
        assertTrue(s.selectedTradeTargetIds.isEmpty())

        // Same partner, no comment: the room is reused and gets the greeting; cash that is not positive is dropped.
        vm.submitInterestMark(items[1], "BARTER", listOf(mine), "abc", "  ")
        s = vm.state.value
        val greeting = "Здравствуйте! Предлагаю обмен на «${items[1].title}» 🤝"
        assertEquals(room.id, s.rooms.single().id)
        assertEquals(listOf(comment, greeting), s.rooms.single().messages.map { it.text })
        assertNull(s.marks[0].cashDelta)
        // Two bundle marks plus this one make three, newest first.
        assertEquals(3, s.marks.size)
        assertEquals("Отклик отправлен и создан чат с ${items[1].owner.displayName} 💬", s.toastMessage)

        // marks comes from the earlier snapshot, so its first mark now sits at index 1: PENDING,
        // WITHDRAWN, PENDING.
        vm.withdrawMark(marks[0].id)
        s = vm.state.value
        assertEquals(listOf("PENDING", "WITHDRAWN", "PENDING"), s.marks.map { it.status })
        assertEquals("\u041e\u0442\u043c\u0435\u0442\u043a\u0430 \u0438\u043d\u0442\u0435\u0440\u0435\u0441\u0430 \u043e\u0442\u043e\u0437\u0432\u0430\u043d\u0430", s.toastMessage)

        vm.logout()
        // After logout, the mark is refused with the login toast and the count stays at 3.
        vm.submitInterestMark(items[0], "BARTER", listOf(mine), "", "Привет")
        assertEquals("Войдите в аккаунт для отправки предложения", vm.state.value.toastMessage)
        assertEquals(3, vm.state.value.marks.size)
    }

    @Test
    fun offerStatusAndFairnessScore() {
        val vm = newViewModel()
        vm.updateOfferStatus("off-1", "ACCEPTED")
        assertEquals("ACCEPTED", vm.state.value.offers.first { it.id == "off-1" }.status)
        assertEquals("Предложение принято! Согласуйте встречу в чате 🤝", vm.state.value.toastMessage)
        vm.updateOfferStatus("off-2", "DECLINED")
        assertEquals("Предложение отклонено", vm.state.value.toastMessage)
        vm.updateOfferStatus("off-2", "COUNTERED")
        assertEquals(listOf("ACCEPTED", "COUNTERED"), vm.state.value.offers.take(2).map { it.status })
        assertEquals("Статус предложения обновлён", vm.state.value.toastMessage)

        // Pins the score curve: equal values give 100, an offer at 80 against 100 gives 84, and
        // one ten times higher gives 45.
        assertEquals(100, vm.computeFairnessScore(100.0, 100.0, 0.0))
        assertEquals(84, vm.computeFairnessScore(80.0, 100.0, 0.0))
        assertEquals(45, vm.computeFairnessScore(1000.0, 100.0, 0.0))
    }

    @Test
    fun opportunityRoomsOnePerPartner() {
        val vm = newViewModel()
        val opps = CatalogSeed.demoOpportunities()
        // A 2 ms gap gives each room a distinct creation time; rooms list newest first, so their
        // ids come back reversed.
        val ids = opps.map { opp -> vm.startOpportunityRoom(opp).also { Thread.sleep(2) } }
        val rooms = vm.state.value.rooms
        assertEquals(ids.reversed(), rooms.map { it.id })
        opps.zip(ids).forEach { (opp, id) ->
            val room = rooms.first { it.id == id }
            assertEquals(opp.partnerItem.owner, room.partner)
            // The room title depends on whether the opportunity is a CHAIN.
            val title = if (opp.kind == "CHAIN") "\u0426\u0435\u043f\u043e\u0447\u043a\u0430 SWAP Life: ${opp.myItem.title}"
                else "\u0421\u043e\u0432\u043f\u0430\u0434\u0435\u043d\u0438\u0435: ${opp.partnerItem.title}"
            assertEquals(title, room.title)
            // The opening message carries the fairness percentage and the opportunity summary.
            assertTrue(room.messages.single().text.contains("(${opp.fairnessScore}%): ${opp.summary}"))
        }
        // The same partner reuses its room even under a new opportunity id, so there are still
        // three rooms.
        assertEquals(ids[0], vm.startOpportunityRoom(opps[0].copy(id = "opp-again")))
        assertEquals(3, vm.state.value.rooms.size)

        vm.logout()
        val stranger = opps[0].copy(partnerItem = opps[0].partnerItem.copy(owner = OwnerSummary("u-new", "Новый")))
        // Logged out, a partner without a room yields an empty id and no room is created. An
        // existing partner's room id is still returned.
        assertEquals("", vm.startOpportunityRoom(stranger))
        assertEquals(ids[1], vm.startOpportunityRoom(opps[1]))
        assertEquals(3, vm.state.value.rooms.size)
    }

    @Test
    fun tariffDiscountSlotsAndSupport() {
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val vm = newViewModel()
        val limit = vm.state.value.currentUser!!.activeItemsLimit
        val tariffs = CatalogSeed.getDemoTariffs()
        // The 20-slot tariff at 4.50 €.
        val slots = tariffs.first { it.extraItemSlots == 20 && it.priceAmount == "4.50" }
        // The promo code is trimmed and matched without case: 20 % off 4.50 gives 3.60. The slot
        // limit grows by 20, and the payment method appears in the notification title.
        vm.buyTariff(slots, " swap20 ", "Kaspi")
        var s = vm.state.value
        assertEquals(limit + 20, s.currentUser!!.activeItemsLimit)
        assertEquals("Заказ оформлен (Kaspi)", s.notifications[0].title)
        assertEquals("${slots.name} на сумму 3.60 € активирован!", s.notifications[0].body)
        assertEquals("Оплата через Kaspi: ${slots.name} (-20% SWAP20 ✓)", s.toastMessage)

        Thread.sleep(2) // system notification ids are time-based
        val top = tariffs.first { it.extraItemSlots == 0 && it.priceAmount == "2.90" }
        // An unknown code gives no discount, so the full 2.90 applies. This tariff adds no slots,
        // and a second system notification is posted.
        vm.buyTariff(top, "NOPE", "Card")
        s = vm.state.value
        assertEquals(limit + 20, s.currentUser!!.activeItemsLimit)
        assertEquals("${top.name} на сумму 2.90 € активирован!", s.notifications[0].body)
        val nm = app().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertEquals(2, shadowOf(nm).allNotifications.size)

        // Blank text is rejected with a prompt to describe the issue.
        vm.sendSupportMessage("Оплата", "  ")
        assertEquals("Опишите ваш вопрос", vm.state.value.toastMessage)
        vm.sendSupportMessage("Оплата", "Не пришёл чек")
        assertEquals("Обращение по теме «Оплата» отправлено в службу заботы SWAP Life ✓", vm.state.value.toastMessage)
    }
}
