/*
 * The app's root composable: picks the palette from the appearance choice and serves a Context in
 * the chosen language, so stringResource follows the in-app language and both switch at once.
 */
package app.brivano.ui

import android.content.res.Resources
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import app.brivano.BrivanoModel
import java.util.Locale

@Composable
fun BrivanoApp(model: BrivanoModel) {
    val base = LocalContext.current
    // Appearance and language are read from UiPrefs once and kept as in-memory state. They are
    // passed down as mutable state to BrivanoAppSurface.
    val appearance = remember { mutableStateOf(UiPrefs.appearance(base)) }
    val language = remember { mutableStateOf(UiPrefs.language(base)) }
    val dark = when (appearance.value) {
        Appearance.Dark -> true
        Appearance.Light -> false
        // System follows isSystemInDarkTheme, which reads the current configuration, so the choice
        // tracks the device setting.
        Appearance.System -> isSystemInDarkTheme()
    }
    val palette = if (dark) DarkPalette else LightPalette
    // Same resolution as currentLanguageTag, but from the in-memory choice so a change shows at once.
    val tag = resolveLanguage(language.value, Resources.getSystem().configuration.locales[0] ?: Locale.getDefault())
    // The localized context is rebuilt only when the base context or the resolved tag changes.
    val localized = remember(base, tag) { localizedContext(base, tag) }
    // This starts from Material's default scheme for the mode and replaces the listed roles with
    // palette colours. Roles not listed keep Material's defaults.
    val scheme = (if (dark) darkColorScheme() else lightColorScheme()).copy(
        primary = palette.accent, onPrimary = palette.onAccent,
        primaryContainer = palette.accentSoft, onPrimaryContainer = palette.accentText,
        secondary = palette.accentText, onSecondary = palette.onAccent,
        background = palette.bg, onBackground = palette.text,
        surface = palette.surface, onSurface = palette.text,
        surfaceVariant = palette.surfaceSoft, onSurfaceVariant = palette.textMuted,
        surfaceContainer = palette.surface, surfaceContainerHigh = palette.surfaceSoft,
        surfaceContainerLow = palette.panel, surfaceContainerHighest = palette.surfaceSoft,
        outline = palette.border, outlineVariant = palette.divider,
        error = palette.danger, errorContainer = palette.dangerSoft,
    )
    // Both the palette and the localized context are provided above MaterialTheme so everything
    // below sees them. The unlocalized base context is still passed on separately.
    CompositionLocalProvider(LocalPalette provides palette, LocalContext provides localized) {
        MaterialTheme(colorScheme = scheme) {
            BrivanoAppSurface(palette, model, model.state.collectAsState(), base, appearance, language)
        }
    }
}
