package app.brivano

import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Test

/** README's start: the relay stand-in and MainActivity under Robolectric, printing the first screen. */
class StartApp : AppTest() {
    @Test fun start() {
        launch()
        waitFor { state.screen == Screen.Login }
        println("relay stand-in at $base\nfirst screen: ${state.screen}\n" + compose.onRoot(useUnmergedTree = true).printToString())
    }
}
