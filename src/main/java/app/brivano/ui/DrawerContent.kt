/*
 * The drawer's content: the user's name, the app version, the update notice with links to the
 * relay's page and APK, and the four actions. checkForUpdate runs the update check when logged in.
 */
package app.brivano.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.brivano.R
import app.brivano.data.UpdateCheck

/**
 * Draws only from its parameters and keeps no state of its own. Every action is a callback from
 * the caller, so closing the drawer or changing screens is up to the caller. When updateInfo is
 * null, the update notice and both link buttons are left out.
 */
@Composable
fun DrawerContent(
    displayName: String,
    updateInfo: UpdateCheck.Info?,
    version: String,
    onInvite: () -> Unit,
    onAcceptInvite: () -> Unit,
    onSettings: () -> Unit,
    onLogout: () -> Unit,
) {
    // Read during composition so the click lambdas below can later hand a Context to openUrl.
    val ctx = LocalContext.current
    val p = P
    Column(Modifier.padding(16.dp)) {
        Text(displayName, style = MaterialTheme.typography.titleLarge, color = p.text)
        Text(version, color = p.textMuted)
        // The Info supplies the version shown in the notice and two separate URLs, one for the
        // page and one for the APK.
        updateInfo?.let { u ->
            Text(stringResource(R.string.update_available, u.version), color = p.warn, modifier = Modifier.padding(top = 8.dp))
            Row {
                TextButton(onClick = { openUrl(ctx, u.pageUrl) }) { Text(stringResource(R.string.update_open_page), color = p.accentText) }
                TextButton(onClick = { openUrl(ctx, u.apkUrl) }) { Text(stringResource(R.string.update_open_apk), color = p.accentText) }
            }
        }
        HorizontalDivider(Modifier.padding(vertical = 8.dp), color = p.divider)
        // The three ordinary actions are resource-id/callback pairs, drawn in list order. Logout
        // stays outside the list so it can take the danger colour.
        listOf(
            R.string.invite_friend to onInvite,
            R.string.accept_invite to onAcceptInvite,
            R.string.settings to onSettings,
        ).forEach { (id, on) -> TextButton(onClick = on) { Text(stringResource(id), color = p.text) } }
        TextButton(onClick = onLogout) { Text(stringResource(R.string.logout), color = p.danger) }
    }
}

/**
 * Errors from startActivity are caught and dropped by runCatching, for example when no app handles
 * the URL, so a tap then does nothing instead of crashing. FLAG_ACTIVITY_NEW_TASK lets the start
 * work even when ctx is not an Activity context.
 */
private fun openUrl(ctx: Context, url: String) {
    runCatching {
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

/** What the drawer's effect runs: the update check, only while logged in. */
suspend fun checkForUpdate(loggedIn: Boolean, context: Context) {
    // When logged out this returns at once without calling UpdateCheck. Otherwise it suspends for
    // as long as UpdateCheck.check takes.
    if (loggedIn) UpdateCheck.check(context)
}
