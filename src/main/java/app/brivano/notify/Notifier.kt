/*
 * Posts the app's notifications and starts or stops the keepalive service. It builds a silent
 * ongoing notification for the foreground service, a badge notification carrying the unread count,
 * and a high-priority incoming-call notification with a full-screen intent. Each builder first
 * makes sure its channel exists. All user-visible text is resolved through a context localized to
 * the in-app language tag. lastUnread remembers the last count, so refreshForLanguage can redraw
 * the badge in a new language. ensureService and stopService control ReceiveService, which takes
 * its notification from serviceNotification.
 */
package app.brivano.notify

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import app.brivano.MainActivity
import app.brivano.R
import app.brivano.data.LocalNotes
import app.brivano.ui.currentLanguageTag
import app.brivano.ui.localizedContext

/** Builds the background-keepalive notification and badges the unread count. */
object Notifier {
    /**
     * Channel settings are tied to these ids, so changing one creates a new channel and the user's
     * settings on the old one do not carry over.
     */
    const val SERVICE_CHANNEL = "brivano.background"
    const val BADGE_CHANNEL = "brivano.unread"
    const val INCOMING_CALL_CHANNEL = "brivano.incoming_call"
    /**
     * Distinct ids let the three notifications coexist. Posting again with the same id replaces
     * the one shown, which is how updateBadge refreshes its count in place.
     */
    const val SERVICE_NOTIFICATION_ID = 1
    const val BADGE_NOTIFICATION_ID = 2
    const val INCOMING_CALL_NOTIFICATION_ID = 3

    // 点击来电通知时带的意图标记。
    const val EXTRA_INCOMING_CALL = "brivano.incoming_call"
    /**
     * Keys for the extras that showIncomingCall puts on the call intent.
     */
    const val EXTRA_CALL_ID = "brivano.call_id"
    const val EXTRA_CALL_PEER = "brivano.call_peer"

    /**
     * getString on the returned context yields text in the language chosen inside the app rather
     * than the system locale.
     */
    private fun localized(context: Context): Context {
        return localizedContext(context, currentLanguageTag(context))
    }

    /** Create both channels (idempotent):
     *   - brivano.unread     → the badge on the app icon; LOW importance, silent.
     *   - brivano.background → required for the foreground service; MIN
     *                          importance and silent so the user isn't spammed.
     */
    fun ensureChannels(context: Context) {
        val l = localized(context)
        val nm = context.getSystemService(NotificationManager::class.java)

        // Creating a channel that already exists only updates its name and description. That makes
        // repeated calls cheap and lets refreshForLanguage rename channels, while importance and
        // sound stay as the user left them.
        val serviceCh = NotificationChannel(
            SERVICE_CHANNEL, l.getString(R.string.bg_channel_name),
            NotificationManager.IMPORTANCE_MIN
        ).apply {
            description = l.getString(R.string.bg_channel_desc)
            setShowBadge(false)
            // A null sound makes the channel silent at channel level, not only per notification.
            setSound(null, null)
        }
        val unreadCh = NotificationChannel(
            BADGE_CHANNEL, l.getString(R.string.unread_channel_name),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = l.getString(R.string.unread_channel_desc)
            setShowBadge(true)
            setSound(null, null)
        }
        nm.createNotificationChannel(serviceCh)
        nm.createNotificationChannel(unreadCh)
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT means every caller shares one PendingIntent.
     * SINGLE_TOP brings an existing MainActivity forward instead of stacking another.
     * FLAG_IMMUTABLE is required on Android 12 and later.
     */
    private fun openApp(context: Context): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        return PendingIntent.getActivity(
            context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /** The persistent summary notification for the foreground service. MIN priority → nearly invisible. */
    fun serviceNotification(context: Context): Notification {
        // ReceiveService calls this as its very first step, so the channel must be created here
        // before the foreground notification is posted.
        ensureChannels(context)
        return NotificationCompat.Builder(context, SERVICE_CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_brivano)
            .setContentTitle("瞬信")
            .setContentText(localized(context).getString(R.string.bg_running))
            .setOngoing(true)
            .setSilent(true)
            .setShowWhen(false)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setContentIntent(openApp(context))
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_DEFERRED)
            .build()
    }

    /**
     * Holds the last count passed to updateBadge, so a language change can redraw the badge
     * without the caller supplying the count. It is volatile because refreshForLanguage reads it
     * without holding the lock that updateBadge takes.
     */
    @Volatile
    private var lastUnread = 0

    /** Called when the language changes in-app, so notification text re-resolves
     *  in the new locale without killing the process. Rebuild the channels (their
     *  display name is fixed at creation) and refresh the live unread badge. */
    fun refreshForLanguage(context: Context) {
        ensureChannels(context)
        updateBadge(context, lastUnread)
    }

    /** Badge the app icon with the unread count.
     *  Passed <=0 = cancel the badge notification. Idempotent. */
    @Synchronized
    fun updateBadge(context: Context, unread: Int) {
        // The count is recorded before the early return, so a later language refresh after a zero
        // keeps the badge cleared.
        lastUnread = unread
        val nm = context.getSystemService(NotificationManager::class.java)
        if (unread <= 0) {
            nm.cancel(BADGE_NOTIFICATION_ID)
            applyLauncherBadge(context, 0)
            return
        }
        ensureChannels(context)
        // setNumber receives the raw count, while the visible text uses the label produced by
        // LocalNotes.
        val label = LocalNotes.unreadLabel(unread)
        val text = localized(context).getString(R.string.unread_count, label)
        val notification = NotificationCompat.Builder(context, BADGE_CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_brivano)
            .setContentTitle("瞬信")
            .setContentText(text)
            .setNumber(unread)
            .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setShowWhen(false)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setContentIntent(openApp(context))
            .setAutoCancel(false)
            .build()
        // Any exception from posting is swallowed, so the launcher badge step below still runs.
        try {
            nm.notify(BADGE_NOTIFICATION_ID, notification)
        } catch (_: Exception) {}
        applyLauncherBadge(context, unread)
    }

    // 仅在 OPPO / realme / OnePlus 上写桌面角标：先调角标 provider，再发 OPPO 的角标广播。
    // 数字封顶 999，<=0 表示清除。
    private fun applyLauncherBadge(context: Context, unread: Int) {
        // Manufacturer and brand are joined and lowercased so a match on either field counts.
        // Every other device returns here, keeping only the standard notification badge.
        val maker = (Build.MANUFACTURER + " " + Build.BRAND).lowercase()
        if (listOf("oppo", "realme", "oneplus").none { maker.contains(it) }) {
            return
        }
        // Examples: 1500 becomes 999, 7 stays 7, and 0 or -3 become 0.
        val n = if (unread > 0) minOf(unread, 999) else 0
        val pkg = context.packageName
        // The provider call and the broadcast are tried independently, so a failing provider still
        // lets the broadcast go out.
        try {
            val extras = Bundle().apply {
                putInt("app_badge_count", n)
                putString("app_badge_packageName", pkg)
            }
            val result = context.contentResolver.call(
                Uri.parse("content://com.android.badge/badge"), "setAppBadgeCount", null, extras
            )
            Log.i("BrivanoBadge", "launcher badge set count=$n pkg=$pkg result=${result?.toString() ?: "null"}")
        } catch (e: Exception) {
            Log.w("BrivanoBadge", "launcher badge provider failed: ${e.message}")
        }
        try {
            val intent = Intent("com.oppo.unsettledevent").apply {
                putExtra("pakeageName", pkg)
                // The broadcast encodes clearing as -1 rather than 0. With n = 0 both number and
                // upgradeNumber are -1; with n = 12 both are 12.
                putExtra("number", if (n <= 0) -1 else n)
                putExtra("upgradeNumber", if (n > 0) n else -1)
            }
            context.sendBroadcast(intent)
        } catch (_: Exception) {}
    }

    /** 来电通知：高优先级全屏意图——息屏/锁屏时弹出全屏来电界面。 */
    fun showIncomingCall(context: Context, peerName: String, callId: String) {
        // The shared channels are ensured first. The call channel is then recreated on every call,
        // so its name follows the current language.
        ensureChannels(context)
        val nm = context.getSystemService(NotificationManager::class.java)
        // 来电用独立通道，不带通知音，只振动
        val ch = NotificationChannel(INCOMING_CALL_CHANNEL,
            localized(context).getString(R.string.call_incoming),
            NotificationManager.IMPORTANCE_HIGH).apply {
            description = "瞬信来电"
            setSound(null, null)
            enableVibration(true)
            setShowBadge(false)
        }
        nm.createNotificationChannel(ch)

        val callIntent = Intent(context, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            putExtra(EXTRA_INCOMING_CALL, true)
            putExtra(EXTRA_CALL_PEER, peerName)
            putExtra(EXTRA_CALL_ID, callId)
        }
        // Request code 41 keeps this PendingIntent distinct from openApp's code 0, so the call
        // extras never overwrite, or get folded into, the plain app-open intent.
        val pending = PendingIntent.getActivity(
            context, 41, callIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // The notification is ongoing with auto-cancel off, so it stays until cancelIncomingCall
        // removes it by INCOMING_CALL_NOTIFICATION_ID.
        val n = NotificationCompat.Builder(context, INCOMING_CALL_CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_brivano)
            .setContentTitle("瞬信")
            .setContentText("$peerName ${localized(context).getString(R.string.call_invite_you)}")
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setOngoing(true)
            .setAutoCancel(false)
            .setContentIntent(pending)
            // 锁屏/未解锁也全屏弹出来电。
            .setFullScreenIntent(pending, true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .build()
        // The notification is posted before the direct launch, so the full-screen intent is
        // already in place if the launch is refused.
        try { nm.notify(INCOMING_CALL_NOTIFICATION_ID, n) } catch (e: Exception) {
            Log.w("BrivanoCall", "incoming notify failed: ${e.message}")
        }
        // 后台直接启动 Activity 可能被系统拦截；此时仍靠全屏意图弹出。
        try { context.startActivity(callIntent) } catch (e: Exception) {
            Log.w("BrivanoCall", "startActivity incoming blocked: ${e.message}")
        }
    }

    /**
     * Only removes the notification; an activity already opened by the call intent is left as it
     * is.
     */
    fun cancelIncomingCall(context: Context) {
        try {
            context.getSystemService(NotificationManager::class.java)
                .cancel(INCOMING_CALL_NOTIFICATION_ID)
        } catch (_: Exception) {}
    }

    /** Start the keepalive service (idempotent). Safe to call repeatedly. */
    fun ensureService(context: Context) {
        try {
            // On Android 8 and later this obliges the service to call startForeground shortly
            // after starting, which ReceiveService.onStartCommand does first.
            ContextCompat.startForegroundService(context, Intent(context, ReceiveService::class.java))
        } catch (_: Exception) {
            // Starting the service can be refused (e.g. background-start restrictions); ignore.
        }
    }

    fun stopService(context: Context) {
        // Stopping the service leads to ReceiveService.onDestroy, which cancels its polling loop.
        try { context.stopService(Intent(context, ReceiveService::class.java)) } catch (_: Exception) {}
    }
}
