/*
 * Sets up the app's Material 3 look: a cream-and-burgundy light palette, a chocolate dark palette,
 * a shape scale and a type scale. DrariVikTheme resolves a ThemeMode to light or dark and passes
 * the matching scheme, plus the shared shapes and typography, to MaterialTheme around its content.
 * The color constants are public so other code can use them directly. The two schemes are private
 * and reach screens only through DrariVikTheme. holidayVisualStyleFor stands apart from the theme:
 * it maps a preset name to a fixed HolidayVisualStyle, or to null.
 */
package com.drarivik.app.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ── Cream & burgundy ─────────────────────────────────────────────────────────
val CreamBg = Color(0xFFFAF3EE)
val CreamSurface = Color(0xFFFFFBF8)
val CreamSurfaceVariant = Color(0xFFF3E6DC)
val BurgundyPrimary = Color(0xFF471F2C)
val BurgundySoft = Color(0xFF6B3244)
val HoneyAccent = Color(0xFFC8782B)
val WarmBorder = Color(0xFFE6D5C8)
val WarmInk = Color(0xFF2B171D)
val WarmMuted = Color(0xFF7B5D66)
val ForestSuccess = Color(0xFF2D6A4F)
val SoftRedDanger = Color(0xFFB42318)

// ── Темная кофейная / шоколадная тема ───────────────────────────────────────
val ChocolateBg = Color(0xFF161013)
val ChocolateSurface = Color(0xFF21171C)
val ChocolateCard = Color(0xFF2A1D23)
val ChocolatePrimary = Color(0xFFE8B49A)
val ChocolateAccent = Color(0xFFE09145)
val ChocolateBorder = Color(0xFF423039)
val ChocolateInk = Color(0xFFF7ECE6)
val ChocolateMuted = Color(0xFFC4A7B1)

/**
 * Any color role not passed here keeps the default that lightColorScheme supplies, so adding a
 * role changes only that role.
 */
private val SwapLightColors = lightColorScheme(
    primary = BurgundyPrimary,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFF2DCE2),
    onPrimaryContainer = BurgundyPrimary,
    secondary = HoneyAccent,
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFFBE9D7),
    onSecondaryContainer = Color(0xFF5D340C),
    tertiary = ForestSuccess,
    onTertiary = Color.White,
    error = SoftRedDanger,
    onError = Color.White,
    background = CreamBg,
    onBackground = WarmInk,
    surface = CreamSurface,
    onSurface = WarmInk,
    surfaceVariant = CreamSurfaceVariant,
    onSurfaceVariant = WarmMuted,
    outline = WarmBorder
)

/**
 * Uses the same role layout as the light scheme but with the chocolate constants. Tertiary and
 * error are literals rather than ForestSuccess and SoftRedDanger, so editing those named constants
 * does not change dark mode.
 */
private val SwapDarkColors = darkColorScheme(
    primary = ChocolatePrimary,
    onPrimary = Color(0xFF2C131C),
    primaryContainer = Color(0xFF4C2634),
    onPrimaryContainer = ChocolateInk,
    secondary = ChocolateAccent,
    onSecondary = Color(0xFF231304),
    secondaryContainer = Color(0xFF4F3116),
    onSecondaryContainer = Color(0xFFFFE5CC),
    tertiary = Color(0xFF7AD6A7),
    onTertiary = Color(0xFF0B2E1E),
    error = Color(0xFFF97066),
    onError = Color(0xFF2F0805),
    background = ChocolateBg,
    onBackground = ChocolateInk,
    surface = ChocolateSurface,
    onSurface = ChocolateInk,
    surfaceVariant = ChocolateCard,
    onSurfaceVariant = ChocolateMuted,
    outline = ChocolateBorder
)

/**
 * Corner radii grow at each step, from extraSmall at 8 dp to extraLarge at 30 dp. Material
 * components choose which slot they read, so changing one size affects every component bound to
 * it.
 */
val SwapShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(18.dp),
    large = RoundedCornerShape(24.dp),
    extraLarge = RoundedCornerShape(30.dp)
)

/**
 * Only seven text styles are overridden; every other style keeps the Typography defaults. Display
 * and headline use a serif family; titles, body and labels use sans-serif. For example, bodyMedium
 * is 13 sp text on a 19 sp line.
 */
val SwapTypography = Typography(
    displaySmall = TextStyle(
        fontFamily = FontFamily.Serif,
        fontWeight = FontWeight.Bold,
        fontSize = 28.sp,
        lineHeight = 34.sp
    ),
    headlineSmall = TextStyle(
        fontFamily = FontFamily.Serif,
        fontWeight = FontWeight.SemiBold,
        fontSize = 22.sp,
        lineHeight = 28.sp
    ),
    titleLarge = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.Bold,
        fontSize = 19.sp,
        lineHeight = 25.sp
    ),
    titleMedium = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.SemiBold,
        fontSize = 16.sp,
        lineHeight = 22.sp
    ),
    bodyLarge = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.Normal,
        fontSize = 15.sp,
        lineHeight = 22.sp
    ),
    bodyMedium = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.Normal,
        fontSize = 13.sp,
        lineHeight = 19.sp
    ),
    labelMedium = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.SemiBold,
        fontSize = 12.sp,
        lineHeight = 16.sp
    )
)

/**
 * Returns null when no preset matches, so callers must treat null as "no holiday styling". The
 * returned preset field is always the canonical uppercase constant, not the caller's raw text.
 * Each branch uses customTitle only if it is not blank; null or whitespace such as "   " falls
 * back to the built-in title.
 */
fun holidayVisualStyleFor(preset: String?, customTitle: String? = null): HolidayVisualStyle? {
    // Matching trims and uppercases the input, so " easter " selects EASTER. A null preset
    // short-circuits through the safe calls to null and falls into else, as does any unknown name
    // such as "NONE".
    return when (preset?.trim()?.uppercase()) {
        "NEW_YEAR" -> HolidayVisualStyle(
            preset = "NEW_YEAR",
            title = customTitle?.takeIf { it.isNotBlank() } ?: "С Новым годом и Рождеством!",
            subtitle = "Зимние обмены подарками и тёплые находки рядом",
            accent = "🎄",
            surface = Color(0xFF0F4C3A),
            card = Color(0xFF165634),
            secondary = Color(0xFFB91C1C),
            tertiary = Color(0xFFEF4444),
            primaryText = Color(0xFFECFDF5),
            secondaryText = Color(0xFF15803D)
        )
        "NAURYZ" -> HolidayVisualStyle(
            preset = "NAURYZ",
            title = customTitle?.takeIf { it.isNotBlank() } ?: "Наурыз мейрамы құтты болсын!",
            subtitle = "Весеннее обновление дома и душевный обмен в добром кругу",
            accent = "🌷",
            surface = Color(0xFF0F766E),
            card = Color(0xFF0D9488),
            secondary = Color(0xFFD97706),
            tertiary = Color(0xFFD97706),
            primaryText = Color(0xFFF0FDFA),
            secondaryText = Color(0xFF0D9488)
        )
        "BLACK_FRIDAY" -> HolidayVisualStyle(
            preset = "BLACK_FRIDAY",
            title = customTitle?.takeIf { it.isNotBlank() } ?: "SWAP Friday — Ноль денег, максимум находок!",
            subtitle = "Большой обмен редких лотов без трат и переплат",
            accent = "⚡",
            surface = Color(0xFF111827),
            card = Color(0xFF27272A),
            secondary = Color(0xFFB45309),
            tertiary = Color(0xFFEAB308),
            primaryText = Color(0xFFFEFCE8),
            secondaryText = Color(0xFFA16207)
        )
        "EASTER" -> HolidayVisualStyle(
            preset = "EASTER",
            title = customTitle?.takeIf { it.isNotBlank() } ?: "Светлой Пасхи и весеннего обновления!",
            subtitle = "Весенний уют, декор и добрый обмен без лишних покупок",
            accent = "🐣",
            surface = Color(0xFF6B21A8),
            card = Color(0xFF9333EA),
            secondary = Color(0xFFDB2777),
            tertiary = Color(0xFFDB2777),
            primaryText = Color(0xFFFDF4FF),
            secondaryText = Color(0xFF7E22CE)
        )
        "OKTOBERFEST" -> HolidayVisualStyle(
            preset = "OKTOBERFEST",
            title = customTitle?.takeIf { it.isNotBlank() } ?: "Праздничная ярмарка и Октоберфест!",
            subtitle = "Баварское настроение, обмен посудой, хобби и вещами",
            accent = "🥨",
            surface = Color(0xFF1E3A8A),
            card = Color(0xFF1D4ED8),
            secondary = Color(0xFFB45309),
            tertiary = Color(0xFFD97706),
            primaryText = Color(0xFFEFF6FF),
            secondaryText = Color(0xFF1D4ED8)
        )
        else -> null
    }
}

/**
 * Only themeMode affects what this function renders. Shapes and typography are the same in both
 * modes.
 */
@Composable
fun DrariVikTheme(
    themeMode: ThemeMode = ThemeMode.LIGHT,
    holidayPreset: String = "NONE",
    content: @Composable () -> Unit
) {
    // LIGHT and DARK are fixed choices that ignore the device setting.
    val darkTheme = when (themeMode) {
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
        // isSystemInDarkTheme is read during composition, so SYSTEM follows the device setting
        // whenever this function recomposes.
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
    }

    // Only colorScheme depends on darkTheme, so switching modes changes colors while corner shapes
    // and text metrics stay the same.
    MaterialTheme(
        colorScheme = if (darkTheme) SwapDarkColors else SwapLightColors,
        shapes = SwapShapes,
        typography = SwapTypography,
        content = content
    )
}
