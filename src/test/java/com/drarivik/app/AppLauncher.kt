/*
 * Sets the base URL before the activity launches. It then alternates virtual main-looper idling
 * with real sleeps so background work can deliver results. After that it walks the unmerged
 * semantics tree depth-first and prints each node's text, indented by depth.
 */
package com.drarivik.app

import android.app.Application
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.drarivik.app.network.SwapPrefs
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * The host's part of the start command (tools/start.sh): points the app at the stub server, opens
 * MainActivity under Robolectric and prints the text that each section shows. Not a test; run with -Dtest=AppLauncher.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    /**
     * An empty rule, because ActivityScenario launches the activity; the rule is only used to wait
     * for idle and read the tree.
     */
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        SwapPrefs(app).apiBaseUrl = "http://127.0.0.1:${System.getenv("STUB_PORT") ?: "8787"}/api/v1"
        ActivityScenario.launch(MainActivity::class.java).use {
            // Twenty rounds of 100 ms virtual idle plus a 100 ms real sleep, about 2 s in all.
            repeat(20) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); Thread.sleep(100) }
            rule.waitForIdle()
            val out = StringBuilder()
            fun walk(node: SemanticsNode, depth: Int) {
                // Text holds a list of strings, joined with spaces. Editable fields fall back to
                // EditableText.
                val text = node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")
                    ?: node.config.getOrNull(SemanticsProperties.EditableText)?.text
                // Indentation stops at depth 6 (12 spaces), so deeper nodes line up at that level.
                if (!text.isNullOrBlank()) out.append("  ".repeat(depth.coerceAtMost(6))).append(text).append('\n')
                node.children.forEach { walk(it, depth + 1) }
            }
            // The unmerged tree keeps each Text node separate instead of folding it into its
            // clickable parent.
            walk(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode(), 0)
            println("===== MainActivity =====\n$out")
        }
    }
}
