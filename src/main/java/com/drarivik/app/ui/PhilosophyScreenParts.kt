/*
 * Holds the static pieces of the project philosophy screen as composable lambdas in internal
 * properties, so a screen can place them into layout slots. Some pieces build on others: the
 * header column puts logoContent and projectNameContent inside their own surfaces, and the
 * manifesto card puts footerContent inside a bordered surface. The button pieces take a RowScope
 * receiver and the card piece a ColumnScope receiver, which are the receiver types Material 3 uses
 * for button and card content. None of the lambdas read or keep state, so they can be invoked in
 * any order and recomposed freely.
 */
package com.drarivik.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drarivik.app.theme.BurgundyPrimary
import com.drarivik.app.theme.CreamSurface
import com.drarivik.app.theme.ForestSuccess
import com.drarivik.app.theme.HoneyAccent

/**
 * Draws the logo at 84.dp with 6.dp padding, which keeps it off the edge of the circular surface
 * that philosophyScreenContent wraps it in.
 */
@Suppress("unused")
internal val logoContent: @Composable () -> Unit = {
    SwapLifeLogo(size = 84.dp, modifier = Modifier.padding(6.dp))
}

/**
 * Badge label with no background of its own; it relies on the rounded surface around it in
 * philosophyScreenContent for its tinted pill look.
 */
@Suppress("unused")
internal val projectNameContent: @Composable () -> Unit =
    {
        Text(
            "🌱 ФИЛОСОФИЯ ПРОЕКТА SWAP LIFE",
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            color = ForestSuccess,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
        )
    }

/**
 * Header block: a full-width column with a vertical gradient starting at CreamSurface, children
 * 10.dp apart and centred. Modifier order matters here: background comes before padding, so the
 * gradient also fills the 20.dp padding area, and swapping them would leave that area uncoloured.
 */
@Suppress("unused")
internal val philosophyScreenContent: @Composable () -> Unit = {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                Brush.verticalGradient(
                    listOf(CreamSurface, Color(0xFFF3ECE4)),
                ),
            )
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // CircleShape clips the logo's padded box to a circle, and the shadow and thin border set
        // it apart from the gradient behind it.
        Surface(
            shape = CircleShape,
            color = Color.White,
            shadowElevation = 4.dp,
            border = BorderStroke(1.dp, Color(0xFFE8D9D1)),
        ) {
            logoContent()
        }

        Surface(shape = RoundedCornerShape(12.dp), color = Color(0xFFE8F5EE)) {
            projectNameContent()
        }

        // The slogan takes headlineSmall from the theme but overrides its weight and colour.
        Text(
            "В каждом ненужном есть возможность.",
            color = BurgundyPrimary,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineSmall,
        )
    }
}

/**
 * The 12.dp inset around this text comes from its own modifier, not from the bordered surface that
 * cardContent places it in.
 */
@Suppress("unused")
internal val footerContent: @Composable () -> Unit = {
    Text(
        text = "SWAP LIFE создан для бережного отношения ко всему, что нам дано: к вещам, ресурсам и природе. Ведь ценить — значит не растрачивать, а находить новое применение тому, что уже существует.",
        modifier = Modifier.padding(12.dp),
        color = Color(0xFF1F4D3A),
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium,
        lineHeight = 20.sp,
    )
}

/**
 * Although typed with a ColumnScope receiver, it does not use that scope. It opens its own Column,
 * so the caller's column gets one child with 16.dp padding, and the texts inside are start-aligned
 * and 10.dp apart.
 */
@Suppress("unused")
internal val cardContent: @Composable (ColumnScope.() -> Unit) = {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Манифест SWAP LIFE", color = HoneyAccent, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Text("Мы верим, что у каждой вещи есть ценность и возможность обрести новую жизнь.", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Text(
            text = "То, что больше не нужно одному, может стать настоящей находкой для другого, принести пользу и радость. А иногда — открыть возможности, о которых мы даже не задумывались.",
            fontSize = 14.sp,
            lineHeight = 20.sp,
        )
        Surface(
            shape = RoundedCornerShape(12.dp),
            color = Color(0xFFF1F8F4),
            border = BorderStroke(1.dp, Color(0xFFB7DFC8)),
        ) {
            footerContent()
        }
        Text(
            "Мы не всегда знаем, как лучше распорядиться тем, что имеем. Но, передавая вещи тем, кому они действительно нужны, мы возвращаем им ценность, создаём новые возможности и помогаем сохранять окружающий мир.",
            fontSize = 14.sp,
            lineHeight = 20.sp,
        )
        Text(
            "Именно поэтому SWAP LIFE — это не просто обмен желаемым. Это возможность открыть для себя нечто неожиданное, полезное и приятное.",
            fontSize = 14.sp,
            lineHeight = 20.sp,
        )
        // Unlike the other texts, this closing line takes its colour from the theme's primary
        // colour, so it follows theme changes.
        Text(
            "SWAP LIFE — открываем возможности, возвращаем ценность, бережём мир.",
            color = MaterialTheme.colorScheme.primary,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * The RowScope receiver lets this lambda be passed directly as a button's content slot.
 */
@Suppress("unused")
internal val lotButtonContent: @Composable (RowScope.() -> Unit) =
    {
        Text("Разместить лот 🌱")
    }

@Suppress("unused")
internal val findNotesButtonContent: @Composable (RowScope.() -> Unit) =
    {
        Text("Найти находки")
    }

@Suppress("unused")
internal val titleContent: @Composable (() -> Unit) = { Text("Философия SWAP Life") }

/**
 * AutoMirrored flips the arrow in right-to-left layouts, and the second argument is the content
 * description read by accessibility services.
 */
@Suppress("unused")
internal val backIconContent: @Composable (() -> Unit) = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад")
}
