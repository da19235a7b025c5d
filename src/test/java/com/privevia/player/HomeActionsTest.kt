/*
 * Exercises the home's settings, parental control and DNS download actions through the UI, seeding
 * the data managers directly with the application context and reading them back to confirm each
 * effect. configuracao and controlePais open a menu, pick an action, fill its fields and confirm.
 * Every step waits on visible text, so each call must follow the screen the previous one left. The
 * download test moves the newest request of Robolectric's DownloadManager shadow by hand through
 * progress, cancel, a rejected file and an install.
 */
package com.privevia.player

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Environment
import androidx.test.core.app.ApplicationProvider
import com.privevia.player.data.ContentFavoritesManager
import com.privevia.player.data.FavoritesManager
import com.privevia.player.data.ParentalControlManager
import com.privevia.player.data.ProgressoManager
import com.privevia.player.data.RecentesManager
import com.privevia.player.domain.Channel
import com.privevia.player.domain.Movie
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import androidx.activity.ComponentDialog
import stubs.StandIns

@RunWith(RobolectricTestRunner::class)
class HomeActionsTest {
    /**
     * Runs in the constructor before the rule below is initialised, since Kotlin runs initialisers
     * in declaration order. JUnit builds a new instance for each test, so it runs once per test.
     */
    init { StandIns.iniciar() }

    @get:Rule
    val regra = regraDoApp()

    private val context: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * Opens a settings action and waits for its confirmation text, so the dialog being confirmed
     * is the one expected.
     */
    private fun configuracao(acao: String, titulo: String) {
        regra.clicar("CONFIGURAÇÕES")
        regra.clicar(acao)
        regra.esperar(titulo)
        regra.clicar("CONFIRMAR")
    }

    @Test
    fun eachCleanUpEmptiesExactlyItsRows() {
        regra.entrar()
        regra.esperar("FILMES RECOMENDADOS")
        // One movie is put in progress, recents and content favourites, and one channel in channel
        // favourites, so each clean-up below can be seen to remove only its own row.
        val aventura = Movie("1001", "Aventura na Selva", "", "x", "10", genre = "Ação")
        ProgressoManager.prepararFilme(context, aventura)
        ProgressoManager.salvarFilmeCompleto(context, "1001", aventura.name, "", "x", 60_000, 600_000)
        RecentesManager.adicionarFilme(context, aventura)
        ContentFavoritesManager.adicionarFilme(context, aventura)
        FavoritesManager.alternar(context, Channel("101", "Jornal 24h", "", "x", "1"))

        configuracao("Limpar histórico", "Os canais, filmes e séries vistos recentemente serão removidos.")
        regra.esperar("FILMES FAVORITOS")
        regra.esperar("CONTINUAR ASSISTINDO FILMES")
        regra.esperarSumir("FILMES RECENTES")
        assertTrue(RecentesManager.carregarFilmes(context).isEmpty())

        configuracao("Limpar favoritos", "Os canais favoritos não serão alterados.")
        regra.esperarSumir("FILMES FAVORITOS")
        regra.esperar("CANAIS FAVORITOS")

        configuracao("Limpar progresso", "será removido da seção Continuar Assistindo")
        regra.esperarSumir("CONTINUAR ASSISTINDO FILMES")
        assertTrue(ProgressoManager.carregarFilmesEmAndamento(context).isEmpty())

        // Recents and a favourite are added again so the combined clean-up has something to
        // remove. The channel favourite must survive it, hence the size of 1.
        RecentesManager.adicionarFilme(context, aventura)
        ContentFavoritesManager.adicionarFilme(context, aventura)
        configuracao("Limpar dados de conteúdo", "progresso de reprodução serão removidos")
        assertTrue(RecentesManager.carregarFilmes(context).isEmpty())
        assertTrue(ContentFavoritesManager.carregarFilmes(context).isEmpty())
        assertEquals(1, FavoritesManager.carregar(context).size)
    }

    /**
     * Pairs the labels with the given PINs in order and stops at the shorter list: two PINs fill
     * PIN atual and Novo PIN, and a third would fill PIN.
     */
    private fun controlePais(acao: String, vararg pins: String) {
        regra.clicar("CONTROLE DOS PAIS")
        regra.clicar(acao)
        listOf("PIN atual", "Novo PIN", "PIN").zip(pins.toList()).forEach { (rotulo, pin) -> regra.digitar(rotulo, pin) }
        regra.clicar("CONFIRMAR")
    }

    private fun abrirCategoriaAdulta() {
        // Exact match, as other texts on the home, such as FILMES RECOMENDADOS, also contain
        // FILMES.
        regra.clicar("FILMES", substring = false)
        regra.clicar("Adultos")
    }

    @Test
    fun pinChangeAndTurningControlOff() {
        regra.entrar()
        // A wrong current PIN is refused and the dialog stays open for CANCELAR. The second try
        // uses the right current PIN and closes the dialog.
        controlePais("Alterar PIN", "9999", "1234")
        regra.esperar("PIN incorreto. Tente novamente.")
        regra.clicar("CANCELAR")
        controlePais("Alterar PIN", "0000", "1234")
        regra.esperarSumir("Novo PIN")

        abrirCategoriaAdulta()
        // After the change the old PIN is refused in the adult category, and the new one opens it.
        regra.digitarPin("0000")
        regra.esperar("PIN incorreto. Tente novamente.")
        regra.digitarPin("1234")
        regra.esperar("Filme Noturno")
        regra.voltar()
        regra.voltar()

        regra.clicar("CONTROLE DOS PAIS")
        regra.clicar("Desativar controle dos pais")
        regra.digitar("PIN", "1234")
        regra.clicar("CONFIRMAR")
        regra.esperarSumir("Desativar controle dos pais")
        assertFalse(ParentalControlManager.isEnabled(context))
        abrirCategoriaAdulta()
        regra.esperar("Filme Noturno")
    }

    @Test
    fun dnsDownloadProgressCancelValidationAndInstall() {
        regra.entrar()
        val downloads = shadowOf(context.getSystemService(DownloadManager::class.java))
        // Returns the request with the highest id from 0 to 100 that exists, which is the one
        // enqueued by the latest BAIXAR press. If none exists, last throws and the test fails.
        fun pedido() = downloads.getRequest((0L..100L).last { downloads.getRequest(it) != null })

        regra.clicar("BAIXAR DESBLOQUEADOR DNS")
        regra.esperar("Desbloqueador DNS")
        assertEquals("https://downloads.example/downloads/purple.dns.apk", shadowOf(pedido()).uri.toString())
        shadowOf(pedido()).totalSize = 1000
        shadowOf(pedido()).bytesSoFar = 500
        shadowOf(pedido()).status = DownloadManager.STATUS_RUNNING
        regra.esperar("50%")
        // Leaving the dialog while it downloads asks first.
        regra.runOnUiThread { (ShadowDialog.getLatestDialog() as ComponentDialog).onBackPressedDispatcher.onBackPressed() }
        regra.esperar("Deseja cancelar o download em andamento?")
        regra.clicar("CANCELAR DOWNLOAD")
        regra.esperarSumir("Deseja cancelar")
        // The dialog is gone before BAIXAR is pressed again, as on a TV: a press through the semantics that came
        // in the same frame as the close would keep the old dialog, with its old state.
        regra.esperarSumir("Desbloqueador DNS")

        // A finished file that is not an APK ends in the validation error.
        regra.clicar("BAIXAR DESBLOQUEADOR DNS")
        regra.esperar("Desbloqueador DNS")
        // The app keeps the name of its download file under this key. The test writes that file in
        // the app's downloads folder so the app finds it when the status turns successful.
        val nome = context.getSharedPreferences("izy_dns_download", Context.MODE_PRIVATE).getString("arquivo", null)!!
        val arquivo = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), nome)
        // A zip with only classes.dex and no manifest, which must end in the validation error.
        ZipOutputStream(arquivo.outputStream()).use { it.putNextEntry(ZipEntry("classes.dex")); it.write(1) }
        // The total size is set to the file's real length, so size and file agree when the
        // download finishes.
        shadowOf(pedido()).totalSize = arquivo.length()
        shadowOf(pedido()).status = DownloadManager.STATUS_SUCCESSFUL
        regra.esperar("O arquivo recebido não é um APK válido.")
        regra.clicar("VOLTAR")
        regra.esperarSumir("Desbloqueador DNS")

        // A complete APK (its parsed info given to Robolectric's package manager) reaches the installer.
        regra.clicar("BAIXAR DESBLOQUEADOR DNS")
        regra.esperar("Desbloqueador DNS")
        val valido = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
            context.getSharedPreferences("izy_dns_download", Context.MODE_PRIVATE).getString("arquivo", null)!!)
        ZipOutputStream(valido.outputStream()).use { it.putNextEntry(ZipEntry("AndroidManifest.xml")); it.write(ByteArray(64) { 3 }) }
        val gerenciador = shadowOf(context.packageManager)
        // The package info the app gets for this path is registered on the package manager shadow.
        // The install screen then shows its package name.
        gerenciador.setPackageArchiveInfo(valido.absolutePath, PackageInfo().apply {
            packageName = "com.exemplo.dns"
            versionName = "1.2"
            applicationInfo = ApplicationInfo().apply { packageName = "com.exemplo.dns"; nonLocalizedLabel = "DNS"; minSdkVersion = 21 }
            signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(ByteArray(16) { 7 }))) }
        })
        gerenciador.setCanRequestPackageInstalls(true)
        shadowOf(pedido()).totalSize = valido.length()
        shadowOf(pedido()).status = DownloadManager.STATUS_SUCCESSFUL
        regra.esperar("Pacote: com.exemplo.dns")
        regra.clicar("INSTALAR")
        regra.esperar("Instalador do Android aberto.")
        // The installer is checked through the activity's next started intent: a view of the APK's
        // MIME type through the app's file provider.
        val instalar = shadowOf(regra.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, instalar.action)
        assertEquals("com.privevia.player.fileprovider", instalar.data!!.authority)
        assertEquals("application/vnd.android.package-archive", instalar.type)
    }
}
