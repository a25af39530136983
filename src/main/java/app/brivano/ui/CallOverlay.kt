/*
 * The call on screen: a full-screen opaque layer while a call rings, waits or runs, and a small
 * banner after it ends (a tap clears it). It reads state.call; every action goes to the model.
 */
package app.brivano.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.brivano.BrivanoModel
import app.brivano.R
import app.brivano.UiState
import app.brivano.call.CallPhase

/**
 * Minutes do not wrap into hours: 3725 seconds gives "62:05", and 5 gives "0:05".
 */
internal fun mmss(sec: Int): String = "%d:%02d".format(sec / 60, sec % 60)

@Composable
private fun CallButton(text: String, container: Color, content: Color, onClick: () -> Unit) =
    Button(onClick = onClick, colors = ButtonDefaults.buttonColors(containerColor = container, contentColor = content)) { Text(text) }

@Composable
private fun CallToggle(text: String, on: Boolean, onClick: () -> Unit) {
    val p = P
    FilterChip(
        selected = on, onClick = onClick, label = { Text(text) },
        colors = FilterChipDefaults.filterChipColors(
            labelColor = p.text, selectedContainerColor = p.accentSoft, selectedLabelColor = p.accentText,
        ),
    )
}

@Composable
fun CallOverlay(model: BrivanoModel, state: UiState) {
    val c = state.call
    val p = P
    // In the Idle phase only the ended banner can show. When it is null, nothing is drawn.
    if (c.phase == CallPhase.Idle) {
        if (c.endedBanner == null) return
        Box(Modifier.fillMaxSize().padding(16.dp), contentAlignment = Alignment.TopCenter) {
            // Only whether endedBanner is null matters here; the shown duration comes from
            // endedDurationSec. A tap anywhere on the banner calls clearBanner.
            Text(
                stringResource(R.string.call_ended_banner, mmss(c.endedDurationSec)), color = p.text,
                modifier = Modifier.background(p.surfaceSoft, RoundedCornerShape(12.dp))
                    .clickable { model.clearBanner() }.padding(horizontal = 20.dp, vertical = 12.dp),
            )
        }
        // The return keeps the full-screen layer from being drawn while idle.
        return
    }
    // Opaque and swallowing taps, so nothing below can be touched during a call.
    Box(
        Modifier.fillMaxSize().background(p.bg)
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {},
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier.fillMaxWidth().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            if (c.phase == CallPhase.Incoming) Text(stringResource(R.string.call_incoming), color = p.textMuted)
            // With no peer, the name line is empty.
            Text(c.peer?.let(model::displayNameOf) ?: "", style = MaterialTheme.typography.headlineMedium, color = p.text)
            val hangup = stringResource(R.string.call_hangup)
            // The else branch covers every non-Idle phase other than Outgoing and Incoming, and
            // shows the timer and the in-call controls.
            when (c.phase) {
                CallPhase.Outgoing -> {
                    Text(stringResource(R.string.call_outgoing), color = p.textMuted)
                    CallButton(hangup, p.badge, p.onBadge) { model.hangup() }
                }
                CallPhase.Incoming -> {
                    Text(stringResource(R.string.call_invite_you), color = p.textMuted)
                    Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                        CallButton(stringResource(R.string.call_reject), p.badge, p.onBadge) { model.rejectCall() }
                        CallButton(stringResource(R.string.call_accept), p.accent, p.onAccent) { model.acceptCall() }
                    }
                }
                else -> {
                    // Elapsed time is worked out from state.now and connectedAt in milliseconds. A
                    // connectedAt of 0 or less shows 0:00, and a negative gap is clamped to 0. A
                    // gap of 65400 ms gives 65 s, shown as "1:05". The timer moves only when
                    // state.now changes.
                    val sec = if (c.connectedAt > 0) ((state.now - c.connectedAt) / 1000).coerceAtLeast(0).toInt() else 0
                    Text(mmss(sec), style = MaterialTheme.typography.titleLarge, color = p.accentText)
                    Text(stringResource(R.string.call_e2e), color = p.textMuted)
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Each toggle sends the opposite of the current value. The chip reads
                        // state.call, so its look changes only once the model updates the state.
                        CallToggle(stringResource(R.string.call_mute), c.muted) { model.setMuted(!c.muted) }
                        CallToggle(stringResource(R.string.call_speaker), c.speaker) { model.setSpeaker(!c.speaker) }
                    }
                    // The note line is shown only when fxNote is not null.
                    c.fxNote?.let { Text(it, color = p.textSoft, textAlign = TextAlign.Center) }
                    CallButton(hangup, p.badge, p.onBadge) { model.hangup() }
                }
            }
        }
    }
}
