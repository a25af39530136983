/*
 * Defines the dark and light colour sets and exposes whichever one a caller provides to Compose
 * through a composition local. It also turns the user's language choice into a locale-bound
 * Context. currentLanguageTag combines the tag stored by UiPrefs with the first device locale,
 * resolveLanguage maps that pair to a shipped tag, and localizedContext builds a Context whose
 * resources use that tag. Choosing between light and dark happens wherever LocalPalette is
 * provided; nothing here picks one.
 */
package app.brivano.ui

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import java.util.Locale

/**
 * The effective palette.
 */
data class Palette(
    val dark: Boolean,
    val bg: Color,            // window background
    val surface: Color,       // cards
    val surfaceSoft: Color,   // inputs / hover / muted surfaces
    val border: Color,
    val divider: Color,
    val accent: Color,        // primary action
    val onAccent: Color,      // text on accent
    val accentText: Color,    // accent-coloured text
    val accentSoft: Color,    // tinted accent background
    val accentFaint: Color,
    val text: Color,
    val textMuted: Color,
    val textSoft: Color,
    val warn: Color,
    val danger: Color,
    val dangerSoft: Color,
    val panel: Color,
    val bubbleTheirs: Color,
    val badge: Color,
    val onBadge: Color,
)

/** BrivaNo dark palette. */
val DarkPalette = Palette(
    dark = true,
    bg = Color(0xFF0F1419),
    surface = Color(0xFF151D27),
    surfaceSoft = Color(0xFF1A2332),
    border = Color(0xFF2A384A),
    divider = Color(0xFF22303F),
    accent = Color(0xFF3DDC97),
    onAccent = Color(0xFF062117),
    accentText = Color(0xFF3DDC97),
    accentSoft = Color(0xFF143528),
    accentFaint = Color(0xFF12241E),
    text = Color(0xFFE7EEF5),
    textMuted = Color(0xFF8BA0B5),
    textSoft = Color(0xFF7F92A6),
    warn = Color(0xFFFFB020),
    danger = Color(0xFFFF8A80),
    dangerSoft = Color(0xFF2A1B1E),
    panel = Color(0xFF121A23),
    bubbleTheirs = Color(0xFF151D27),
    badge = Color(0xFFD93025),
    onBadge = Color(0xFFFFFFFF),
)

/** BrivaNo light palette. */
val LightPalette = Palette(
    dark = false,
    bg = Color(0xFFF3F6F8),
    surface = Color(0xFFFFFFFF),
    surfaceSoft = Color(0xFFFFFFFF),
    border = Color(0xFFD3DDE5),
    divider = Color(0xFFE2E9EE),
    accent = Color(0xFF3DDC97),
    onAccent = Color(0xFF062117),
    accentText = Color(0xFF0B7A4F),
    accentSoft = Color(0xFFD8F6E8),
    accentFaint = Color(0xFFE3F7EE),
    text = Color(0xFF14202B),
    textMuted = Color(0xFF4F6275),
    textSoft = Color(0xFF5A6B7C),
    warn = Color(0xFF8A5A00),
    danger = Color(0xFFB3261E),
    dangerSoft = Color(0xFFFDECEA),
    panel = Color(0xFFFFFFFF),
    bubbleTheirs = Color(0xFFFFFFFF),
    badge = Color(0xFFD93025),
    onBadge = Color(0xFFFFFFFF),
)

// `P.x` reads the *active* palette; it defaults to dark when nothing provides one.
val LocalPalette = staticCompositionLocalOf { DarkPalette }
/**
 * This reads LocalPalette.current, so it only works during composition. Because the local is
 * static, providing a different palette recomposes the whole subtree below the provider.
 */
val P: Palette @Composable get() = LocalPalette.current

/**
 * resolveLanguage compares only the language subtag against these tags. That means the two Chinese
 * entries are reached only through its "zh" branch, never through the generic lookup.
 */
val LANGUAGES = listOf(
    LanguageOption("zh-CN", "简体中文"),
    LanguageOption("zh-TW", "繁體中文"),
    LanguageOption("en", "English"),
    LanguageOption("ja", "日本語"),
    LanguageOption("ko", "한국어"),
    LanguageOption("es", "Español"),
    LanguageOption("fr", "Français"),
    LanguageOption("de", "Deutsch"),
    LanguageOption("pt", "Português"),
    LanguageOption("ru", "Русский"),
    LanguageOption("ar", "العربية"),
    LanguageOption("hi", "हिन्दी"),
    LanguageOption("id", "Bahasa Indonesia"),
    LanguageOption("tr", "Türkçe"),
    LanguageOption("vi", "Tiếng Việt"),
    LanguageOption("it", "Italiano"),
    LanguageOption("th", "ไทย"),
)

/**
 * Resolve the user's language choice to a shipped tag. [choice] is either the
 * generic System option (blank) or an explicit language tag; [system] is the
 * first locale the OS reports.
 */
fun resolveLanguage(choice: String, system: Locale): String = when {
    /**
     * An explicit choice is returned unchanged, without being checked against LANGUAGES. A
     * whitespace-only string counts as blank and falls through to the system locale.
     */
    choice.isNotBlank() -> choice
    system.language == "zh" -> {
        // Match the script tag first (handles zh-Hant-HK), then the region as a
        // fallback for bare "zh-TW"/"zh-HK"/"zh-MO" where script is empty.
        val hant = system.script == "Hant" ||
            system.country == "TW" || system.country == "HK" || system.country == "MO"
        // For example, zh-Hant-HK matches on script and yields "zh-TW". zh-SG has an empty script
        // and a non-traditional region, so it yields "zh-CN".
        if (hant) "zh-TW" else "zh-CN"
    }
    /**
     * The remaining cases match on the language subtag alone. fr-CA yields "fr", while a language
     * with no entry, such as "sv", falls back to "zh-CN".
     */
    system.language == "in" -> "id" // Indonesian keeps its legacy ISO code on Android
    else -> if (LANGUAGES.any { it.tag == system.language }) system.language else "zh-CN"
}

/** Build the [Locale] for a resolved tag (accepts `zh-CN` and `zh-Hans` alike). */
fun localeFor(tag: String): Locale = Locale.forLanguageTag(tag)

/**
 * A context whose resources resolve against [tag].
 */
fun localizedContext(base: Context, tag: String): Context {
    // Copying the base configuration keeps every other field, such as density and night mode, and
    // changes only the locale. The base context's own configuration is left untouched.
    val config = Configuration(base.resources.configuration).apply { setLocale(localeFor(tag)) }
    val configured = base.createConfigurationContext(config)
    // The wrapper keeps base as the delegate for everything else and redirects only resource
    // lookups to the configured context.
    return LocaleContextWrapper(base, configured)
}

fun currentLanguageTag(base: Context): String {
    // Resources.getSystem() reports the device configuration rather than the app's, so a per-app
    // locale override never feeds back into the System option. If the first entry is null, the JVM
    // default locale is used instead.
    val system = Resources.getSystem().configuration.locales[0] ?: Locale.getDefault()
    return resolveLanguage(UiPrefs.language(base), system)
}
