/*
 * Keeps the process alive as a foreground service and runs a single coroutine loop that keeps
 * realtime up and pulls data through the shared model. onStartCommand first promotes the service
 * with Notifier's service notification. It then starts the loop only once, however often it is
 * called, because scope doubles as the started flag. onDestroy cancels that scope, which ends the
 * loop.
 */
package app.brivano.notify

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import app.brivano.BrivanoRuntime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * A foreground service that keeps the local mailbox catching up while the app
 * is backgrounded.
 *
 * Besides keeping realtime up, it runs a periodic background pull as a safety
 * net: every 20 seconds while realtime is disconnected, every minute while it is
 * connected. The service asks to be restarted (START_STICKY).
 */
class ReceiveService : Service() {
    /**
     * Stays null until the first successful start and becomes null again after onDestroy. A
     * non-null value means the loop is already running.
     */
    private var scope: CoroutineScope? = null

    /**
     * The service is never bound; it is only started, through Notifier.ensureService.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notification = Notifier.serviceNotification(this)
        try {
            // From API 34 the foreground service type must be passed to startForeground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(
                    Notifier.SERVICE_NOTIFICATION_ID,
                    notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING
                )
            } else {
                startForeground(Notifier.SERVICE_NOTIFICATION_ID, notification)
            }
        } catch (error: Exception) {
            // Do not let a failed foreground start turn a keepalive attempt into a process fault.
            stopSelf()
            // NOT_STICKY stops the system from recreating a service whose foreground start just
            // failed.
            return START_NOT_STICKY
        }

        if (scope == null) {
            // SupervisorJob, together with runCatching around each model call, keeps one failing
            // call from ending the loop. The work runs on the IO dispatcher.
            val loopScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
            scope = loopScope
            val model = BrivanoRuntime.model(application)
            // One reconnect and one pull run right away, so data arrives without waiting out the
            // first 20- or 60-second delay.
            loopScope.launch {
                runCatching { model.ensureRealtime() }
                runCatching { model.backgroundPull() }
                // isActive turns false once onDestroy cancels the scope, and delay also throws on
                // cancellation, so the loop ends promptly even mid-sleep.
                while (isActive) {
                    runCatching { model.ensureRealtime() }
                    // Without realtime, pull every 20 seconds; with realtime alive,
                    // polling drops to a one-minute catch-up loop.
                    if (!model.isRealtimeConnected()) {
                        runCatching { model.backgroundPull() }
                        delay(20_000L)
                    } else {
                        runCatching { model.backgroundPull() }
                        delay(60_000L)
                    }
                }
            }
        }
        // STICKY lets the system recreate the service after killing it. The recreated call may
        // carry a null intent, which this method never reads.
        return START_STICKY
    }

    override fun onDestroy() {
        scope?.cancel()
        scope = null
        super.onDestroy()
    }
}
