/*
 * Keeps a four-digit parental PIN as a salted PBKDF2 hash in private SharedPreferences and decides
 * whether titles are blocked. Every accessor goes through preferences, which seeds a PIN hash on
 * first use. Methods that change the PIN or the enabled flag verify first and relock the in-memory
 * session after a successful write. shouldBlock combines the enabled flag, the session flag and an
 * accent-insensitive pattern match over the given names.
 */
package com.privevia.player.data

import android.content.Context
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.Normalizer
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/** PIN local e validação centralizada do controle parental. */
object ParentalControlManager {
    private const val PREFS_NAME = "parental_control"
    private const val KEY_PIN_SALT = "pin_salt"
    private const val KEY_PIN_HASH = "pin_hash"
    private const val KEY_ENABLED = "enabled"
    private const val ITERATIONS = 100_000
    private const val DEFAULT_PIN = "0000"

    /**
     * Held only in memory for this process, so it starts locked and is shared by all callers.
     * Volatile makes a write from one thread visible to the others.
     */
    @Volatile private var sessionUnlocked = false

    /**
     * The lookarounds require that no letter or digit touches the match, so "hotel" does not match
     * hot while "Hot Movies" does.
     */
    private val adultPattern = Regex(
        "(?<![a-z0-9])(?:adultos?|adulta[s]?|adults?|xxx|porn[a-z]*|sexo|sex|sexy|erotic[a-z]*|" +
            " erotico[s]?|hot|\\+\\s*18|18\\s*\\+)(?![a-z0-9])"
    )

    @Synchronized
    private fun preferences(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).also { prefs ->
            if (!prefs.contains(KEY_PIN_HASH) && !prefs.contains(KEY_PIN_SALT)) {
                try {
                    val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
                    val hash = hashPin(DEFAULT_PIN, salt)
                    prefs.edit()
                        .putString(KEY_PIN_SALT, Base64.encodeToString(salt, Base64.NO_WRAP))
                        .putString(KEY_PIN_HASH, Base64.encodeToString(hash, Base64.NO_WRAP))
                        .putBoolean(KEY_ENABLED, prefs.getBoolean(KEY_ENABLED, true))
                        .commit()
                } catch (_: Exception) {
                }
            }
        }

    fun hasPin(context: Context): Boolean = preferences(context).let {
        it.contains(KEY_PIN_HASH) && it.contains(KEY_PIN_SALT)
    }

    fun isEnabled(context: Context): Boolean = preferences(context).getBoolean(KEY_ENABLED, true)

    @Synchronized
    fun createPin(context: Context, pin: String): Boolean {
        // Because preferences seeds a PIN on first access, this returns false unless that seeding
        // failed.
        if (hasPin(context) || !isValidPin(pin)) return false
        return savePin(context, pin)
    }

    @Synchronized
    fun changePin(context: Context, currentPin: String, newPin: String): Boolean {
        // The current PIN must match before the new one replaces it.
        if (!isValidPin(newPin) || !verifyPin(context, currentPin)) return false
        return savePin(context, newPin)
    }

    fun verifyPin(context: Context, pin: String): Boolean {
        if (!isValidPin(pin)) return false
        val prefs = preferences(context)
        val storedHash = prefs.getString(KEY_PIN_HASH, null) ?: return false
        val storedSalt = prefs.getString(KEY_PIN_SALT, null) ?: return false
        return try {
            val salt = Base64.decode(storedSalt, Base64.NO_WRAP)
            val expected = Base64.decode(storedHash, Base64.NO_WRAP)
            val actual = hashPin(pin, salt)
            // isEqual takes the same time wherever the bytes differ.
            MessageDigest.isEqual(expected, actual)
        } catch (_: Exception) {
            false
        }
    }

    @Synchronized
    fun setEnabled(context: Context, enabled: Boolean, pin: String): Boolean {
        if (!verifyPin(context, pin)) return false
        // Relocking after a successful write means a session unlocked earlier must enter the PIN
        // again.
        val saved = preferences(context).edit().putBoolean(KEY_ENABLED, enabled).commit()
        if (saved) lockSession()
        return saved
    }

    fun unlockSession(context: Context, pin: String): Boolean {
        if (!verifyPin(context, pin)) return false
        sessionUnlocked = true
        return true
    }

    fun lockSession() { sessionUnlocked = false }
    fun isSessionUnlocked(): Boolean = sessionUnlocked

    /**
     * For example, "Filmes Eróticos" normalizes to "filmes eroticos" and matches erotic[a-z]*.
     * Null or blank names are skipped, and any single matching name returns true.
     */
    fun isAdultContent(vararg names: String?): Boolean = names.any { name ->
        !name.isNullOrBlank() && adultPattern.containsMatchIn(name.normalize())
    }

    fun shouldBlock(context: Context, vararg names: String?): Boolean =
        isEnabled(context) && !sessionUnlocked && isAdultContent(*names)

    fun canSaveToHistory(vararg names: String?): Boolean = !isAdultContent(*names)

    /**
     * Only exactly four ASCII digits pass, so "12a4" and "12345" both fail.
     */
    private fun isValidPin(pin: String): Boolean = pin.length == 4 && pin.all { it in '0'..'9' }

    /**
     * Draws a new random salt on each call, and a successful save also sets the control back to
     * enabled.
     */
    private fun savePin(context: Context, pin: String): Boolean = try {
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        preferences(context).edit()
            .putString(KEY_PIN_SALT, Base64.encodeToString(salt, Base64.NO_WRAP))
            .putString(KEY_PIN_HASH, Base64.encodeToString(hashPin(pin, salt), Base64.NO_WRAP))
            .putBoolean(KEY_ENABLED, true)
            .commit()
            .also { if (it) lockSession() }
    } catch (_: Exception) {
        false
    }

    private fun hashPin(pin: String, salt: ByteArray): ByteArray {
        // Uses PBKDF2 with HMAC-SHA1, 100,000 iterations and a 256-bit output. clearPassword in
        // finally wipes the spec's copy of the PIN even if derivation throws.
        val spec = PBEKeySpec(pin.toCharArray(), salt, ITERATIONS, 256)
        return try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).encoded
        } finally {
            spec.clearPassword()
        }
    }

    /**
     * NFD splits an accented letter into its base plus a combining mark, and removing \p{M} keeps
     * only the base, so "é" becomes "e".
     */
    private fun String.normalize(): String = Normalizer
        .normalize(this, Normalizer.Form.NFD)
        .replace("\\p{M}+".toRegex(), "")
        .lowercase()
}
