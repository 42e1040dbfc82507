/*
 * Builds a scrollable screen that presents the app's values as an intro panel, a card listing
 * three values, three illustrated story cards and a pair of action buttons. The whole body is kept
 * in one composable lambda that takes a Modifier, so the same content is rendered either inside a
 * Scaffold with a back-arrow top bar or directly, depending on whether a back callback is
 * supplied. The two buttons only forward taps to the caller's callbacks, and the only state held
 * here is the scroll position.
 */
package com.drarivik.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drarivik.app.R
import com.drarivik.app.theme.ForestSuccess

/**
 * The opt-in is required because TopAppBar is marked experimental in Material3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PhilosophyScreen(
    onBack: (() -> Unit)? = null,
    onOpenPost: () -> Unit,
    onOpenSearch: () -> Unit
) {
    // The caller's modifier is applied before the scroll, so Scaffold insets stay outside the
    // scrolling area. The 14dp padding comes after verticalScroll, so it scrolls together with the
    // content.
    val content: @Composable (Modifier) -> Unit = { modifier ->
        Column(
            modifier = modifier
                .verticalScroll(rememberScrollState())
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // The intro panel is a bordered Surface using the theme's large shape, which sets it
            // apart visually from the Cards below.
            Surface(
                shape = MaterialTheme.shapes.large,
                color = MaterialTheme.colorScheme.surface,
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text(
                        text = "SWAP Life — магазин вторых вещей и вторых жизней",
                        fontWeight = FontWeight.Bold,
                        fontSize = 18.sp
                    )
                    Text(
                        text = "Объединяем обмен, аренду и продажу подержанных вещей в одном приложении. SWAP Life продлевает жизнь вещи, снижает бытовые траты и делает обмен удобным в любой точке мира.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }

            // The container color is overridden to surface so this Card matches the Surface above
            // instead of using the default card tint.
            Card(
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text("Три главные ценности", fontWeight = FontWeight.Bold)
                    Text(
                        text = "1. Вторая жизнь — выбираем подержанные вещи вместо новых: это экономно, практично и бережно к ресурсам Земли. SWAP Life помогает найти подходящее предложение без бесконечного поиска.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    Text(
                        text = "2. Выгода для всех — арендодатель получает доход, арендатор экономит, покупатель приобретает качественную вещь дешевле. Каждая сторона находит выгодное условие.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    Text(
                        text = "3. Мир в пользу всем — больше обмена между соседями по городу, странам, штатам и континентам. SWAP Life берёт на себя перевод, валюты и доставку, чтобы люди могли пользоваться друг другом без языковых ограничений.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }

            // Each story card receives a drawable resource id. Its title also serves as the
            // image's content description.
            PhilosophyStoryCard(
                imageRes = R.drawable.philosophy_sprout,
                badge = "Смысл символа SWAP Life",
                title = "Белый круг, две стрелки и зелёный росток",
                text = "Белый фон — это искренность и чистота намерений. Две стрелки, идущие по часовой стрелке по кругу, символизируют непрерывное движение вещей и помощи в мире. А живой росток с двумя листочками в центре — это новая жизнь каждой вещи и бережная забота о природе."
            )

            PhilosophyStoryCard(
                imageRes = R.drawable.philosophy_workshop,
                badge = "Вторая жизнь и мастерство",
                title = "От остатков ремонта до новых увлечений",
                text = "Неиспользованная плитка, инструмент или старая фотокамера обретают нового владельца, превращаясь в работу мастера, обучение, уют в доме или неожиданное хобби. В SWAP Life меняются не только предметами, но и талантом и взаимопомощью."
            )

            PhilosophyStoryCard(
                imageRes = R.drawable.philosophy_nature,
                badge = "Экология и общие ресурсы",
                title = "Меньше лишнего — больше пользы миру",
                text = "Когда вещь продолжает служить людям вместо того, чтобы пылиться на балконе, мы сохраняем ресурсы Земли, снижаем лишнее производство и соединяем людей в 30+ странах без языковых барьеров."
            )

            // Both buttons take weight(1f), so they split the row width evenly after the 10dp gap.
            // For example, a 360dp row gives each button 175dp.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Button(onClick = onOpenPost, modifier = Modifier.weight(1f)) { Text("Разместить") }
                OutlinedButton(onClick = onOpenSearch, modifier = Modifier.weight(1f)) { Text("Смотреть") }
            }

            // Below the buttons there is the 14dp spacedBy gap, then this 24dp spacer, then the
            // column's 14dp bottom padding, for 52dp of trailing space in total.
            Spacer(Modifier.height(24.dp))
        }
    }

    // A non-null onBack is the only signal that selects the Scaffold layout. Passing null hides
    // the top bar and the back arrow.
    if (onBack != null) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text("Философия SWAP Life") },
                    navigationIcon = {
                        IconButton(onClick = onBack) {
                            // The content description lets screen readers announce the icon-only
                            // back button.
                            Icon(Icons.Default.ArrowBack, contentDescription = "Назад")
                        }
                    }
                )
            }
        ) { inner ->
            content(Modifier.fillMaxSize().padding(inner))
        }
    } else {
        // Without a Scaffold there are no inner paddings to apply, so any top bar or system insets
        // are left to whatever hosts this screen.
        content(Modifier.fillMaxSize())
    }
}

/**
 * Lays out one story as an image on top followed by a badge, a title and body text. All four
 * parameters are required, and imageRes must be a valid drawable id or painterResource fails.
 */
@Composable
private fun PhilosophyStoryCard(
    imageRes: Int,
    badge: String,
    title: String,
    text: String
) {
    Card(
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
    ) {
        Column {
            // The width fills the card, and aspectRatio derives the height as width × 3/4. For
            // example, 328dp wide gives 246dp tall. Crop fills that box and trims any overflow
            // from the image.
            Image(
                painter = painterResource(imageRes),
                contentDescription = title,
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(4f / 3f)
                    .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)),
                contentScale = ContentScale.Crop
            )
            Column(
                modifier = Modifier.padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp)
            ) {
                // The badge uses a fixed palette color rather than a color-scheme role, so it does
                // not change with the color scheme.
                Text(
                    text = badge,
                    color = ForestSuccess,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                // Body text sets an explicit 13sp size with a 19sp line height, which overrides
                // the default typography for these longer paragraphs.
                Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, lineHeight = 19.sp)
            }
        }
    }
}
