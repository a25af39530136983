/*
 * A private set of icon identifiers, one enum constant per glyph.
 */
package app.brivano.ui

private enum class ChatIcon {
    Back, Phone, Lock, Shield, VoiceWave, Keyboard, Smile, Plus,
    Close, Image, File, Mic, SpeakerOut, SpeakerIn, Doc, Clock, ClockAlert, Dot,
}
