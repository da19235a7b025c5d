/*
 * Stores one remembered login in private SharedPreferences, keeping the password only as AES-GCM
 * ciphertext under a key held in the Android keystore. salvar normalizes the user and server,
 * calls limparTudo on the favorites and recents managers when the account changes, encrypts the
 * password and writes everything with lembrar set. carregar reverses this and falls back to an
 * empty or password-less result. salvarAcessoValidado chains the two, because salvar swallows its
 * own errors and reloading is the only way to confirm the save.
 */
package com.privevia.player.data

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import java.security.KeyStore

object LoginPreferences {

    private const val PREFS_NAME = "izy_player_login"

    private const val KEY_USUARIO = "usuario"
    private const val KEY_SENHA = "senha"
    private const val KEY_SERVIDOR = "servidor"
    private const val KEY_LEMBRAR = "lembrar"
    private const val KEY_AUTO_ENTRAR = "auto_entrar"
    /**
     * The IV is stored beside the ciphertext because GCM needs the same IV to decrypt. Both values
     * are Base64 without line breaks.
     */
    private const val KEY_IV = "senha_iv"

    private const val KEY_ALIAS = "izy_player_login_key"

    /**
     * The all-default instance, with empty strings and both flags false, is what carregar returns
     * when nothing is remembered.
     */
    data class Credenciais(
        val usuario: String = "",
        val senha: String = "",
        val servidor: String = "",
        val lembrar: Boolean = false,
        val autoEntrar: Boolean = false
    )

    fun salvar(
        context: Context,
        usuario: String,
        senha: String,
        servidor: String,
        autoEntrar: Boolean
    ) {
        try {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // Previous values go through the same trim and normalization as the new ones, so "
            // Host.com/" and "host.com" count as the same server and do not trigger clearing.
            val usuarioAnterior = prefs.getString(KEY_USUARIO, "").orEmpty().trim()
            val servidorAnterior = normalizarServidor(prefs.getString(KEY_SERVIDOR, "").orEmpty())
            val usuarioNovo = usuario.trim()
            val servidorNovo = normalizarServidor(servidor)

            // Remove dados pessoais da conta anterior quando o login muda.
            if (usuarioAnterior.isNotBlank() || servidorAnterior.isNotBlank()) {
                // The outer check skips clearing on a first login, when nothing was stored yet.
                // Only a real switch of user or server clears.
                if (usuarioAnterior != usuarioNovo || servidorAnterior != servidorNovo) {
                    FavoritesManager.limparTudo(context)
                    ContentFavoritesManager.limparTudo(context)
                    RecentesManager.limparTudo(context)
                }
            }

            // Each call gets a fresh random IV, so saving the same password twice produces
            // different ciphertext.
            val criptografada = criptografar(senha)

            // lembrar is always written as true here. apply updates the in-memory map at once, so
            // a carregar right after this already sees these values.
            prefs.edit()
                .putString(KEY_USUARIO, usuarioNovo)
                .putString(KEY_SERVIDOR, servidorNovo)
                .putString(KEY_SENHA, criptografada.first)
                .putString(KEY_IV, criptografada.second)
                .putBoolean(KEY_LEMBRAR, true)
                .putBoolean(KEY_AUTO_ENTRAR, autoEntrar)
                .apply()
        } catch (e: Exception) {
            // Any failure in the keystore, cipher or prefs is only printed. When it happens
            // nothing is written and the caller gets no signal.
            e.printStackTrace()
        }
    }

    fun carregar(context: Context): Credenciais {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        val lembrar = prefs.getBoolean(KEY_LEMBRAR, false)
        // Nothing else is read unless lembrar is set, so after limpar or before any save the
        // result is the default Credenciais.
        if (!lembrar) return Credenciais()

        val usuario = prefs.getString(KEY_USUARIO, "") ?: ""
        val servidor = prefs.getString(KEY_SERVIDOR, "") ?: ""
        val senhaCriptografada = prefs.getString(KEY_SENHA, "") ?: ""
        val ivSalvo = prefs.getString(KEY_IV, "") ?: ""
        val autoEntrar = prefs.getBoolean(KEY_AUTO_ENTRAR, false)

        return try {
            // A missing ciphertext or IV gives an empty password rather than an error.
            val senha = if (senhaCriptografada.isNotBlank() && ivSalvo.isNotBlank()) {
                descriptografar(senhaCriptografada, ivSalvo)
            } else {
                ""
            }

            Credenciais(
                usuario = usuario,
                senha = senha,
                servidor = servidor,
                lembrar = true,
                autoEntrar = autoEntrar
            )
        } catch (_: Exception) {
            // If decryption throws, for example because the GCM tag check fails, user and server
            // are kept but lembrar and autoEntrar are reported as false.
            Credenciais(
                usuario = usuario,
                senha = "",
                servidor = servidor,
                lembrar = false,
                autoEntrar = false
            )
        }
    }

    fun salvarAcessoValidado(
        context: Context,
        usuario: String,
        senha: String,
        servidor: String,
        autoEntrar: Boolean
    ): Boolean {
        // Blank inputs are rejected before anything is written, so they never trigger the clearing
        // in salvar.
        if (usuario.isBlank() || senha.isBlank() || servidor.isBlank()) return false

        salvar(context, usuario, senha, servidor, autoEntrar)
        val gravado = carregar(context)
        return gravado.lembrar &&
            gravado.usuario == usuario.trim() &&
            gravado.senha == senha &&
            gravado.servidor == normalizarServidor(servidor) &&
            gravado.autoEntrar == autoEntrar
    }

    fun definirAutoEntrar(context: Context, ativado: Boolean) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Only the flag changes; lembrar and the stored credentials stay as they are.
        prefs.edit().putBoolean(KEY_AUTO_ENTRAR, ativado).apply()
    }

    fun limpar(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Removes every stored key, including lembrar. The keystore key is not touched, so a later
        // salvar reuses it.
        prefs.edit().clear().apply()
    }

    private fun normalizarServidor(servidor: String): String {
        // trimEnd removes every trailing slash, not just one.
        return servidor.trim().trimEnd('/').lowercase()
    }

    private fun criptografar(texto: String): Pair<String, String> {
        val key = obterOuCriarChave()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // Initializing for encryption without parameters lets the provider choose a random IV,
        // which is read back from cipher.iv.
        cipher.init(Cipher.ENCRYPT_MODE, key)

        val criptografado = cipher.doFinal(texto.toByteArray(Charsets.UTF_8))
        val senhaBase64 = Base64.encodeToString(criptografado, Base64.NO_WRAP)
        val ivBase64 = Base64.encodeToString(cipher.iv, Base64.NO_WRAP)

        return senhaBase64 to ivBase64
    }

    private fun descriptografar(senhaCriptografada: String, ivSalvo: String): String {
        val key = obterOuCriarChave()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val iv = Base64.decode(ivSalvo, Base64.NO_WRAP)
        // 128 is the GCM tag length in bits. doFinal throws if the ciphertext, IV or key do not
        // match.
        val spec = GCMParameterSpec(128, iv)

        cipher.init(Cipher.DECRYPT_MODE, key, spec)

        val bytes = Base64.decode(senhaCriptografada, Base64.NO_WRAP)
        val descriptografado = cipher.doFinal(bytes)

        return String(descriptografado, Charsets.UTF_8)
    }

    private fun obterOuCriarChave(): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply {
            load(null)
        }

        // The key is looked up by alias on every call and generated only when absent.
        val existente = keyStore.getKey(KEY_ALIAS, null) as? SecretKey
        if (existente != null) return existente

        val keyGenerator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore"
        )

        // The key is bound to GCM with no padding, matching the AES/GCM/NoPadding transformation
        // used by both cipher methods.
        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build()

        keyGenerator.init(spec)
        return keyGenerator.generateKey()
    }
}
