/*
 * Tests crash reporting and the drawer's update offer against the in-memory relay. The crash test
 * calls the application's onCreate once before a thread dies, so a crash file is written, and
 * reads that file back from filesDir. It then calls onCreate again as the next start, which sends
 * the report to the relay and empties the folder.
 */
package app.brivano

import android.content.Intent
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import java.io.File
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import relay.RelayStub

/** Jobs 24 and 25: crash reports reach the relay at the next start; the drawer offers an update. */
class SystemTest : AppTest() {
    @Test fun aCrashIsSavedScrubbedAndUploadedAtTheNextStart() {
        launch()
        val original = Thread.getDefaultUncaughtExceptionHandler()
        // A no-op default handler is set first, so the thrown exception doesn't end the test run;
        // the original handler is put back in finally.
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
        try {
            (app as BrivanoApplication).onCreate()
            thread { throw IllegalStateException("boom password=hunter2") }.join()
            val saved = File(app.filesDir, "brivano-crashes").listFiles()!!.single().readText()
            assertTrue(saved.contains("boom"))
            assertFalse(saved.contains("hunter2"))
            (app as BrivanoApplication).onCreate()
            waitFor { relay.crashReports.isNotEmpty() }
            assertTrue(relay.crashReports.single().getString("stack").contains("[redacted]"))
            waitFor { File(app.filesDir, "brivano-crashes").listFiles()!!.isEmpty() }
        } finally { Thread.setDefaultUncaughtExceptionHandler(original) }
    }

    @Test fun theDrawerOffersANewerVersion() {
        // The relay is replaced before sign-up, so the app sees 9.9.9 as the latest version.
        relay.shutdown()
        relay = RelayStub(latestVersion = "9.9.9")
        base = relay.start()
        signUpInApp()
        compose.onRoot().performTouchInput { swipeRight() }
        waitText(tr(R.string.update_available, "9.9.9"))
        click(R.string.update_open_page)
        val open = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals(relay.pageUrl, open.dataString)
    }
}
