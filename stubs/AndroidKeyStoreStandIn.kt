// Stand-in for the device's AndroidKeyStore, which Robolectric lacks: a JCA provider named "AndroidKeyStore"
// with a KeyStore and an AES KeyGenerator that takes KeyGenParameterSpec. Keys live in memory, by alias.
package stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "stand-in for the device keystore") {
    init {
        put("KeyStore.AndroidKeyStore", Armazem::class.java.name)
        put("KeyGenerator.AES", Gerador::class.java.name)
    }

    companion object {
        val chaves = ConcurrentHashMap<String, SecretKey>()

        fun instalar() {
            if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreStandIn())
        }
    }

    class Armazem : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = chaves[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            chaves[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { chaves.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(chaves.keys.toList())
        override fun engineContainsAlias(alias: String) = chaves.containsKey(alias)
        override fun engineSize() = chaves.size
        override fun engineIsKeyEntry(alias: String) = chaves.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    class Gerador : KeyGeneratorSpi() {
        private var alias = ""
        private var random = SecureRandom()

        override fun engineInit(random: SecureRandom?) {}
        /**
         * Only the alias is read from the spec; the purposes, block modes and paddings that the
         * device keystore enforces on a key are ignored.
         */
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = (params as KeyGenParameterSpec).keystoreAlias
            if (random != null) this.random = random
        }
        override fun engineInit(keysize: Int, random: SecureRandom?) {}
        override fun engineGenerateKey(): SecretKey {
            // The key is always 256 bits and its bytes stay readable through getEncoded, whereas
            // device AndroidKeyStore keys take their size from the spec and give null from
            // getEncoded.
            val chave = SecretKeySpec(ByteArray(32).also { random.nextBytes(it) }, "AES")
            chaves[alias] = chave
            return chave
        }
    }
}
