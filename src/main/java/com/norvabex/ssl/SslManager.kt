/*
 * Produces a TLS server socket factory backed by one RSA key and certificate, kept in a keystore
 * file in the app's private files directory. getSSLServerSocketFactory loads that keystore, or
 * creates and saves a new one when the file is missing or fails to load, and then wraps it in a
 * key manager and an SSLContext. regenerateCert writes a fresh key pair and certificate, so a
 * factory obtained after that call presents the new certificate.
 */
package com.norvabex.ssl

import android.content.Context
import android.util.Log

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.Date

import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLServerSocketFactory

import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

/**
 * Manages a self-signed RSA-2048 + SHA-256 certificate using BouncyCastle.
 * Stored as BKS keystore in app private storage.
 */
class SslManager(private val context: Context) {

    private val keystoreFile = File(context.filesDir, "server.bks")
    private val keystorePassword = "KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray()

    fun getSSLServerSocketFactory(): SSLServerSocketFactory {
        val ks = loadOrCreateKeystore()
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        // The same password protects the store and the key entry, which lets the key manager
        // unwrap the "server" entry with it.
        kmf.init(ks, keystorePassword)
        val sslContext = SSLContext.getInstance("TLS")
        // Only key managers are supplied. The null trust managers and null random source select
        // the provider defaults, and the context presents this server certificate.
        sslContext.init(kmf.keyManagers, null, null)
        return sslContext.serverSocketFactory
    }

    /** Force-regenerate certificate */
    fun regenerateCert() {
        // The result of delete() is ignored, because createKeystore truncates and rewrites the
        // file anyway.
        keystoreFile.delete()
        createKeystore()
        Log.i(TAG, "SSL cert regenerated")
    }

    fun certExists(): Boolean = keystoreFile.exists()

    /**
     * Any load failure, such as a damaged file or a password mismatch, leads to a new keystore.
     * The new keystore replaces the file, and with it the previous key.
     */
    private fun loadOrCreateKeystore(): KeyStore {
        return if (keystoreFile.exists()) {
            try {
                val ks = KeyStore.getInstance("BKS")
                FileInputStream(keystoreFile).use { ks.load(it, keystorePassword) }
                ks
            } catch (e: Exception) {
                Log.w(TAG, "Corrupt keystore, regenerating", e)
                createKeystore()
            }
        } else {
            createKeystore()
        }
    }

    private fun createKeystore(): KeyStore {
        val keyPair = generateKeyPair()
        val cert = generateCert(keyPair)
        val ks = KeyStore.getInstance("BKS")
        // Loading with a null stream initialises an empty keystore, which must happen before any
        // entry can be set.
        ks.load(null, keystorePassword)
        // The private key goes under the alias "server" with a one-element chain, because the
        // certificate signs itself.
        ks.setKeyEntry("server", keyPair.private, keystorePassword, arrayOf(cert))
        // The keystore is saved before returning, so the next call loads this same key instead of
        // generating another one.
        FileOutputStream(keystoreFile).use { ks.store(it, keystorePassword) }
        Log.i(TAG, "New self-signed cert created")
        return ks
    }

    private fun generateKeyPair(): KeyPair {
        val gen = KeyPairGenerator.getInstance("RSA")
        gen.initialize(2048, SecureRandom())
        return gen.generateKeyPair()
    }

    private fun generateCert(keyPair: KeyPair): X509Certificate {
        // The same name is used as both subject and issuer, and the certificate is signed with its
        // own key, which makes it self-signed.
        val subject = X500Name("CN=A-SWDAV,O=A-SWDAV,C=US")
        // The current time in milliseconds becomes the serial number, so serials increase across
        // regenerations.
        val serial = BigInteger.valueOf(System.currentTimeMillis())
        // Validity starts one day (86,400,000 ms) in the past, so a client whose clock is slightly
        // behind still sees the certificate as valid.
        val notBefore = Date(System.currentTimeMillis() - 86_400_000L)
        // Validity ends 10 × 365 days ahead, ignoring leap days, which is 315,360,000,000 ms.
        val notAfter  = Date(System.currentTimeMillis() + 10L * 365 * 86_400_000L)

        val builder = JcaX509v3CertificateBuilder(
            subject, serial, notBefore, notAfter, subject, keyPair.public
        )
        val signer = JcaContentSignerBuilder("SHA256WithRSA").build(keyPair.private)
        // The converter turns the BouncyCastle certificate holder into a standard X509Certificate
        // that the JCA keystore accepts.
        return JcaX509CertificateConverter().getCertificate(builder.build(signer))
    }

    companion object {
        private const val TAG = "SslManager"
    }
}
