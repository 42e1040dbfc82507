/*
 * Checks TextPolishHelper's three rewrites by exact output on Russian samples: spelling and
 * punctuation fixing, rewriting a listing in a polite tone, and wrapping a chat message in a fixed
 * greeting and closing. Whole strings are compared, so any change to the word lists or templates
 * shows up here.
 */
package com.drarivik.app.data

import org.junit.Assert.assertEquals
import org.junit.Test

class TextPolishHelperTest {

    @Test
    fun fixesTyposAndPunctuation() {
        // Runs of spaces collapse, the space before a comma goes, "что бы" is joined, the first
        // letter is capitalised and a final period is added.
        assertEquals("Хочу обмен, чтобы ты был рад.", TextPolishHelper.fixSpellingAndPunctuation("  Хачу   обмин , что бы  ти был рад "))
        // fuzzy one-letter fixes, a comma before "но", the final period
        assertEquals("Телефон работает, но спасибо.", TextPolishHelper.fixSpellingAndPunctuation("телефпн работаит но спосибо"))
        // "что быстро" is not "чтобы", protected forms stay, all-caps kept, space after a comma added
        assertEquals(
            "Здравствуйте! Что быстро ТЫ меняешь, без доплаты?",
            TextPolishHelper.fixSpellingAndPunctuation("здраствуйте ! что быстро ТИ меняешь,без доплаты ?"),
        )
        // Spellings split into two words are merged into one.
        assertEquals("Поэтому также.", TextPolishHelper.fixSpellingAndPunctuation("по этому так же"))
        // word forms a letter away from a dictionary word are not typos
        assertEquals("Новые товары, экраны хорошие.", TextPolishHelper.fixSpellingAndPunctuation("новые товары, экраны хорошие"))
        // Blank input gives an empty string, with no period added.
        assertEquals("", TextPolishHelper.fixSpellingAndPunctuation("   "))
    }

    @Test
    fun politeListingSoftensRudeText() {
        // The whole rude, urgent text becomes one polite sentence, and none of its words survive.
        assertEquals(
            "Товар готов к передаче в ближайшее время — с радостью рассмотрю ваш отклик.",
            TextPolishHelper.rewriteInPoliteListing("Эй, бери быстро, иначе выкину"),
        )
        // An insult plus a proposal to swap gives only the polite proposal.
        assertEquals("Предлагаю вам рассмотреть взаимный обмен.", TextPolishHelper.rewriteInPoliteListing("Дурак, давай обменяемся"))
        // phrases match whole words only
        assertEquals("Готов(а) предложить вам этот товар.", TextPolishHelper.rewriteInPoliteListing("Отдаю свой товар"))
        // A text with no rude phrase is kept as it is, apart from the final period.
        assertEquals("Условия моего обмена просты.", TextPolishHelper.rewriteInPoliteListing("Условия моего обмена просты"))
        // Whitespace-only input, newlines included, gives an empty string.
        assertEquals("", TextPolishHelper.rewriteInPoliteListing(" \n "))
    }

    @Test
    fun politeStyleWithAndWithoutTitle() {
        // An empty message with a title asks about a swap for that title, set in «» quotes.
        assertEquals(
            "Здравствуйте! Подскажите, пожалуйста, интересен ли вам обмен на «Велосипед»? Готов(а) обсудить состояние и удобный формат встречи.",
            TextPolishHelper.rewriteInPoliteStyle("", "Велосипед"),
        )
        // When both the message and the title are blank, the result is a generic question about
        // whether the swap still stands.
        assertEquals(
            "Здравствуйте! Подскажите, пожалуйста, актуален ли ещё обмен и когда удобно обсудить детали?",
            TextPolishHelper.rewriteInPoliteStyle(" ", "  "),
        )
        // the leading greeting is not repeated
        assertEquals(
            "Здравствуйте! Предлагаю вам рассмотреть взаимный обмен. Подскажите, пожалуйста, интересен ли вам такой вариант?",
            TextPolishHelper.rewriteInPoliteStyle("привет, давай обменяемся", "Велосипед"),
        )
        // Only a casual leading greeting is dropped. "Приветствую" stays inside the body after the
        // fixed "Здравствуйте!".
        assertEquals(
            "Здравствуйте! Приветствую, предлагаю вам рассмотреть взаимный обмен. Подскажите, пожалуйста, интересен ли вам такой вариант?",
            TextPolishHelper.rewriteInPoliteStyle("Приветствую, давай обменяемся"),
        )
        // A message that is only a greeting gets the default proposal, so the body is never empty.
        assertEquals(
            "Здравствуйте! Предлагаю рассмотреть взаимный обмен нашими товарами. Подскажите, пожалуйста, интересен ли вам такой вариант?",
            TextPolishHelper.rewriteInPoliteStyle("Здравствуйте!"),
        )
    }
}
