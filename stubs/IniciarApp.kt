// The README's start command: brings up the stand-ins, launches MainActivity under Robolectric (Android's
// stand-in here), lets the splash pass, writes a PNG of the screen it shows and prints its path.
// Run with -Dtest=IniciarApp; surefire's default patterns leave it out of the test run.
package stubs

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.privevia.player.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class IniciarApp {
    init { StandIns.iniciar() }

    @get:Rule
    val regra = createAndroidComposeRule<MainActivity>()

    @Test
    fun iniciar() {
        regra.waitUntil(20_000) { regra.onAllNodes(hasText("ENTRAR")).fetchSemanticsNodes().isNotEmpty() }
        regra.waitForIdle()
        val janela = regra.activity.window
        val bitmap = Bitmap.createBitmap(janela.decorView.width, janela.decorView.height, Bitmap.Config.ARGB_8888)
        var resultado = -1
        PixelCopy.request(janela, bitmap, { resultado = it }, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        check(resultado == PixelCopy.SUCCESS) { "PixelCopy falhou: $resultado" }
        val arquivo = File(System.getProperty("stubs.tela") ?: "target/tela-inicial.png").absoluteFile
        arquivo.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("TELA: ${arquivo.path}")
    }
}
