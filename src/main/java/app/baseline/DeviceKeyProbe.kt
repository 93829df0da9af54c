/*
 * Runs a self-check of device-bound key wrapping through the Android Keystore, gated by an
 * enable-marker file in the app's private files directory. The probe creates two temporary RSA key
 * pairs and seals a random 32-byte content key under one of them. It then confirms that only that
 * pair's private key can open it and that no key-like files sit in the baseline directory. Callers
 * first check readiness with getStatus, then call runProbe, which either returns a metrics map or
 * throws on the first failed check.
 */
package app.baseline

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import java.io.File
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.interfaces.RSAKey
import java.security.spec.MGF1ParameterSpec
import javax.crypto.Cipher
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource

class DeviceKeyProbe(context: Context) {
    /**
     * The enable marker lives in this directory, and runProbe also scans the whole tree under it.
     */
    private val baselineDir = File(context.filesDir, "kumaoocr/device-key-baseline")

    /**
     * Reports only whether the marker is a regular file; the canonical-path check is left to
     * runProbe.
     */
    fun getStatus(): Map<String, Any?> = mapOf(
        "baselineId" to "android-device-key-v1",
        "supported" to true,
        "enabled" to enabledFile().isFile,
    )

    /**
     * Every check uses require, so any failure throws IllegalArgumentException instead of
     * returning a map with passed set to false.
     */
    fun runProbe(): Map<String, Any?> {
        requireEnabledFile()
        val startedAt = System.nanoTime()
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // Deleting both aliases first clears entries left by an interrupted earlier run, so every
        // check applies to freshly generated keys.
        keyStore.deleteEntry(primaryAlias)
        keyStore.deleteEntry(foreignAlias)
        val plaintextKey = ByteArray(32).also { SecureRandom().nextBytes(it) }
        // Starts as an empty array so the finally block can zero it even when decryption never
        // runs.
        var unwrappedKey = ByteArray(0)
        try {
            val primaryPair = generateKeyPair(primaryAlias)
            generateKeyPair(foreignAlias)
            val primaryPrivate = requireNotNull(keyStore.getKey(primaryAlias, null))
            val primaryPublic = requireNotNull(keyStore.getCertificate(primaryAlias)?.publicKey)
            val foreignPrivate = requireNotNull(keyStore.getKey(foreignAlias, null))
            // A Keystore-held private key returns a null encoding when its material cannot be
            // exported; any non-null encoding fails the probe.
            require(primaryPrivate.encoded == null) {
                "Android Keystore私钥可被导出"
            }
            require(primaryPair.public.encoded.contentEquals(
                primaryPublic.encoded,
            )) {
                "Android Keystore公钥读取不一致"
            }
            // With a 3072-bit modulus, the wrapped output is always 384 bytes. OAEP with SHA-256
            // can take up to 384 - 2*32 - 2 = 318 bytes of input, so the 32-byte key fits.
            val wrappedKey = createCipher(Cipher.ENCRYPT_MODE, primaryPublic).doFinal(
                plaintextKey,
            )
            unwrappedKey = createCipher(Cipher.DECRYPT_MODE, primaryPrivate).doFinal(
                wrappedKey,
            )
            val roundTripMatches = MessageDigest.isEqual(
                plaintextKey,
                unwrappedKey,
            )
            require(roundTripMatches) { "设备密钥解封结果不一致" }
            // A key from another alias must not be able to unwrap the data.
            val wrongDeviceRejected = runCatching {
                createCipher(
                    Cipher.DECRYPT_MODE,
                    foreignPrivate,
                ).doFinal(wrappedKey)
                // Reaching this line means the foreign key decrypted the data, so the result is
                // false; any exception maps to true through getOrDefault.
                false
            }.getOrDefault(true)
            require(wrongDeviceRejected) { "其他设备密钥错误解封成功" }
            val primaryFactory = KeyFactory.getInstance(
                primaryPrivate.algorithm,
                "AndroidKeyStore",
            )
            val keyInfo = primaryFactory.getKeySpec(
                primaryPrivate,
                KeyInfo::class.java,
            )
            // Matching ignores case, so a file named "a.Content-Key" also counts.
            val plaintextKeyFileCount = baselineDir.walk()
                .filter { it.isFile }
                .filter {
                    it.name.endsWith(".content-key", true) ||
                        it.name.endsWith(".private-key", true)
                }
                .count()
            require(plaintextKeyFileCount == 0) {
                "App私有目录出现明文内容密钥或私钥文件"
            }
            // privateKeyExportable is fixed at false because the earlier encoding check already
            // required it.
            return mapOf(
                "baselineId" to "android-device-key-v1",
                "androidSdk" to Build.VERSION.SDK_INT,
                "algorithm" to primaryPrivate.algorithm,
                "keySizeBits" to (primaryPublic as RSAKey).modulus.bitLength(),
                "privateKeyExportable" to false,
                "insideSecureHardware" to keyInfo.isInsideSecureHardware,
                "publicKeySha256" to sha256Hex(primaryPublic.encoded),
                "wrappedKeyBytes" to wrappedKey.size,
                "roundTripMatches" to roundTripMatches,
                "wrongDeviceRejected" to wrongDeviceRejected,
                "plaintextKeyFileCount" to plaintextKeyFileCount,
                "elapsedMs" to elapsedMs(startedAt, System.nanoTime()),
                "passed" to true,
            )
        } finally {
            // Runs on both success and failure, so no key bytes stay in memory and neither alias
            // persists after a run.
            plaintextKey.fill(0)
            unwrappedKey.fill(0)
            keyStore.deleteEntry(primaryAlias)
            keyStore.deleteEntry(foreignAlias)
        }
    }

    private fun sha256Hex(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        // The Byte is formatted as unsigned, so -1 becomes "FF". A digest always yields 64
        // uppercase hex characters.
        return digest.joinToString("") { "%02X".format(it) }
    }

    private fun enabledFile(): File = File(baselineDir, "enabled")

    /**
     * The canonical comparison rejects a marker that resolves outside baselineDir, for example
     * through a symlink, and the marker must also be a regular file.
     */
    private fun requireEnabledFile() {
        val enabled = enabledFile()
        require(
            enabled.canonicalFile.toPath().startsWith(
                baselineDir.canonicalFile.toPath(),
            ) && enabled.isFile
        ) { "阶段2.3A启用标记不存在或越界" }
    }

    private fun generateKeyPair(alias: String): java.security.KeyPair =
        KeyPairGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_RSA,
            "AndroidKeyStore",
        ).apply {
            // Both keys are restricted to decryption with OAEP and SHA-256, and they need no user
            // authentication, so the probe runs without any prompt.
            initialize(KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_DECRYPT,
            )
                .setKeySize(keySizeBits)
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setEncryptionPaddings(
                    KeyProperties.ENCRYPTION_PADDING_RSA_OAEP,
                )
                .setUserAuthenticationRequired(false)
                .build())
        }.generateKeyPair()

    private fun createCipher(
        mode: Int,
        key: java.security.Key,
    ): Cipher = Cipher.getInstance(transformation).apply {
        init(mode, key, oaepParams)
    }

    /**
     * Converts a nanosecond difference to milliseconds, so 1,500,000 ns gives 1.5.
     */
    private fun elapsedMs(start: Long, end: Long): Double =
        (end - start) / 1_000_000.0

    companion object {
        private const val primaryAlias = "kumaoocr-stage23-device-wrap-v1"
        private const val foreignAlias = "kumaoocr-stage23-other-wrap-v1"
        private const val keySizeBits = 3072
        private const val transformation = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding"
        /**
         * Both cipher modes use these same parameters: SHA-256 as the OAEP digest, SHA-1 inside
         * MGF1, and the default empty label.
         */
        private val oaepParams = OAEPParameterSpec(
            "SHA-256",
            "MGF1",
            MGF1ParameterSpec.SHA1,
            PSource.PSpecified.DEFAULT,
        )
    }
}
