/*
 * The language screen: follow the system, or one of LANGUAGES by its native name. The current
 * choice is marked; a pick goes to onPick (blank tag = system).
 */
package app.brivano.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.brivano.R

/**
 * The system row always comes first, followed by LANGUAGES in their list order. At most one row is
 * marked. A blank lang marks the system row, and a tag not in LANGUAGES marks none.
 */
@Composable
fun LanguageScreen(lang: String, onPick: (String) -> Unit, onBack: () -> Unit) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        SettingsHeader(stringResource(R.string.language), onBack)
        // The empty tag is how "follow the system" reaches onPick.
        LanguageRow(stringResource(R.string.language_system), lang.isBlank()) { onPick("") }
        LANGUAGES.forEach { o -> LanguageRow(o.nativeName, lang == o.tag) { onPick(o.tag) } }
    }
}

@Composable
private fun LanguageRow(name: String, current: Boolean, onClick: () -> Unit) {
    // The whole row takes the tap. The radio button gets a null onClick, so it only shows the
    // state and never handles clicks itself.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        RadioButton(current, null, colors = RadioButtonDefaults.colors(selectedColor = P.accent, unselectedColor = P.border))
        Text(name, color = if (current) P.accentText else P.text, modifier = Modifier.padding(start = 8.dp))
    }
}
