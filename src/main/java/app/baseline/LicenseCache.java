/*
 * Checks signed model licenses for this device and keeps the last good one on disk. Every entry
 * point except getStatus first calls requireEnabled, which needs API 26 or higher and an enabled
 * marker file inside baselineDir. verifyLicense drives the main path: it decodes the three
 * Base64URL inputs, pins the Ed25519 signing key by its SHA-256, verifies the signature, insists
 * the license JSON is in sorted-key canonical form, checks fields and time window in parseLicense,
 * unwraps a 32-byte content key with the Keystore RSA key under WRAP_ALIAS, and hands that key to
 * baselineCache. The online and refresh paths then store the signed triple atomically, and
 * loadCachedLicense later re-runs the same checks on it.
 */
package app.baseline;

import app.crypto.Ed25519Verifier;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import kotlin.io.FileWalkDirection;
import kotlin.io.FilesKt;

import kotlin.ranges.RangesKt;

import kotlin.sequences.Sequence;

import kotlin.text.StringsKt;

import ai.onnxruntime.OrtException;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.interfaces.RSAKey;
import java.security.spec.MGF1ParameterSpec;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Validates signed model licenses bound to an Android Keystore device key and caches them. */
public final class LicenseCache {
    public static final Companion Companion = new Companion(null);
    /**
     * Keystore alias of the RSA decrypt key; creation, private-key lookup and certificate lookup
     * all use it, so renaming it leads to a new key whose fingerprint no existing license names.
     */
    private static final String WRAP_ALIAS = "kumaoocr-model-license-wrap-v1";
    /**
     * File name of the cached wrapper inside licenseDir; writes go first to this name plus .tmp.
     */
    private static final String CACHE_NAME = "cell-classifier-license-v1.json";
    /**
     * OAEP with SHA-256 as the main digest but SHA-1 for MGF1; parseLicense requires the license's
     * keyWrap block to state exactly these two digests, so both places must change together.
     */
    public static final OAEPParameterSpec OAEP_SPEC =
            new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);

    /**
     * Holds the enabled, force-refresh and force-revoke markers, and is scanned by
     * plaintextSecretFiles.
     */
    public final File baselineDir;
    /**
     * Lives under getNoBackupFilesDir, whose contents Android auto backup leaves out.
     */
    public final File licenseDir;
    /**
     * Given the same relative path as baselineDir; verifyLicense passes it the unwrapped content
     * key and getStatus merges its contentKeyStatus.
     */
    public final KModelVerifier baselineCache;

    public LicenseCache(Context context) {
        this.baselineDir = new File(context.getFilesDir(), "kumaoocr/license-baseline");
        this.licenseDir = new File(context.getNoBackupFilesDir(), "kumaoocr/licenses");
        this.baselineCache = new KModelVerifier(context, "kumaoocr/license-baseline");
    }

    /**
     * Skips requireEnabled, so it reports even before enablement or on old API levels. The
     * baselineCache map loses its own baselineId before merging, so it cannot replace the one set
     * here.
     */
    public final Map<String, Object> getStatus() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("baselineId", "android-model-license-v1");
        out.put("supported", Build.VERSION.SDK_INT >= 26);
        out.put("enabled", getEnabledFile().isFile());
        out.put("licenseCacheReady", getLicenseFile().isFile());
        out.put("forceRefresh", getForceRefreshFile().isFile());
        out.put("forceRevoke", getForceRevokeFile().isFile());
        out.putAll(MapsKt.minus(baselineCache.contentKeyStatus(), "baselineId"));
        return out;
    }

    /**
     * Creates the device key on first call, then refuses it if the private key exposes encoded
     * bytes or the public modulus is not 3072 bits. deviceKeyId is the uppercase hex SHA-256 of
     * the same encoded public key returned as devicePublicKey, the value parseLicense compares
     * against.
     */
    public final Map<String, Object> getDeviceKeyStatus() throws GeneralSecurityException, IOException {
        requireEnabled();
        KeyStore store = getKeyStore();
        if (!store.containsAlias(WRAP_ALIAS)) generateDeviceKey();
        Key privateKey = store.getKey(WRAP_ALIAS, null);
        Certificate certificate = store.getCertificate(WRAP_ALIAS);
        Key publicKey = certificate == null ? null : certificate.getPublicKey();
        if (privateKey == null || publicKey == null) throw new IllegalArgumentException("Required value was null.");
        if (privateKey.getEncoded() != null) {
            throw new IllegalArgumentException("许可证设备私钥可以导出");
        }
        if (!(publicKey instanceof RSAKey)
                || ((RSAKey) publicKey).getModulus().bitLength() != 3072) {
            throw new IllegalArgumentException("许可证设备公钥位数错误");
        }
        byte[] encoded = publicKey.getEncoded();
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("baselineId", "android-model-license-v1");
        out.put("devicePublicKey", encodeBase64Url(encoded));
        out.put("deviceKeyId", sha256Hex(encoded));
        out.put("privateKeyExportable", false);
        out.put("keySizeBits", ((RSAKey) publicKey).getModulus().bitLength());
        return out;
    }

    /**
     * The input must decode to at most 384 bytes, one RSA-3072 block, and the OAEP plaintext must
     * be exactly 32 bytes, which is returned re-encoded as Base64URL. Unlike getDeviceKeyStatus
     * this never creates the key.
     */
    public final String decryptChallenge(String encryptedChallenge)
            throws GeneralSecurityException, IOException {
        requireEnabled();
        Key privateKey = getKeyStore().getKey(WRAP_ALIAS, null);
        if (privateKey == null) throw new IllegalArgumentException("许可证设备私钥不存在");
        byte[] encoded = decodeBase64Url(encryptedChallenge, 384);
        byte[] challenge = createCipher(Cipher.DECRYPT_MODE, privateKey).doFinal(encoded);
        try {
            if (challenge.length != 32) throw new IllegalArgumentException("许可证挑战长度错误");
            return encodeBase64Url(challenge);
        } finally {
            // Both buffers are wiped whether the length check passes or throws.
            Arrays.fill(challenge, (byte) 0);
            Arrays.fill(encoded, (byte) 0);
        }
    }

    /**
     * Requires exactly the four keys writeCache stores and schemaVersion 1, then runs
     * verifyLicense with source cache and no write, so a cached license is re-verified in full,
     * time window included, but never rewritten.
     */
    public final Map<String, Object> loadCachedLicense(String expectedProjectId)
            throws GeneralSecurityException, IOException, JSONException, OrtException {
        requireEnabled();
        File file = getValidatedCacheFile();
        // The exclusive bound of 32769 matches the 32768-byte limit writeCache enforces.
        if (file.length() < 1 || file.length() >= 32769) {
            throw new IllegalArgumentException("许可证缓存长度错误");
        }
        JSONObject wrapper = new JSONObject(
                new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        Set<String> keys = new HashSet<>();
        Iterator<String> iterator = wrapper.keys();
        while (iterator.hasNext()) keys.add(iterator.next());
        // Extra or missing keys both fail, since the sets must be equal.
        if (!keys.equals(new HashSet<>(Arrays.asList(
                "schemaVersion", "license", "signature", "signingPublicKey")))
                || wrapper.getInt("schemaVersion") != 1) {
            throw new IllegalArgumentException("许可证缓存结构错误");
        }
        return verifyLicense(wrapper.getString("license"), wrapper.getString("signature"),
                wrapper.getString("signingPublicKey"), expectedProjectId, "cache", false);
    }

    /**
     * A pass stores the signed triple as the new cache.
     */
    public final Map<String, Object> verifyOnlineLicense(
            String encodedLicense, String encodedSignature, String encodedSigningPublicKey, String expectedProjectId)
            throws GeneralSecurityException, IOException, JSONException, OrtException {
        return verifyLicense(encodedLicense, encodedSignature, encodedSigningPublicKey,
                expectedProjectId, "online", true);
    }

    /**
     * Differs from verifyOnlineLicense only in the source label put in the result.
     */
    public final Map<String, Object> refreshLicense(
            String encodedLicense,
            String encodedSignature,
            String encodedSigningPublicKey,
            String expectedProjectId,
            boolean reactivated)
            throws GeneralSecurityException, IOException, JSONException, OrtException {
        return verifyLicense(encodedLicense, encodedSignature, encodedSigningPublicKey,
                expectedProjectId, reactivated ? "reactivated" : "refresh", true);
    }

    /**
     * Pairs the cached signed triple with the current device public key and its id. Only
     * schemaVersion is checked here; loadCachedLicense is the path that verifies. Throws if the
     * device key is absent rather than creating it.
     */
    public final Map<String, Object> getDeviceInfo() throws GeneralSecurityException, IOException, JSONException {
        requireEnabled();
        File file = getValidatedCacheFile();
        JSONObject wrapper = new JSONObject(
                new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        if (wrapper.getInt("schemaVersion") != 1) {
            throw new IllegalArgumentException("许可证缓存版本错误");
        }
        Certificate certificate = getKeyStore().getCertificate(WRAP_ALIAS);
        Key publicKey = certificate == null ? null : certificate.getPublicKey();
        if (publicKey == null) throw new IllegalArgumentException("许可证设备公钥不存在");
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("license", wrapper.getString("license"));
        out.put("signature", wrapper.getString("signature"));
        out.put("signingPublicKey", wrapper.getString("signingPublicKey"));
        out.put("devicePublicKey", encodeBase64Url(publicKey.getEncoded()));
        out.put("deviceKeyId", sha256Hex(publicKey.getEncoded()));
        return out;
    }

    /**
     * Throws on the first failed check, so the true flags below are constants of a passing run,
     * while licensePassed mirrors the verifier's own passed entry. Stage timings come from
     * System.nanoTime marks taken between steps.
     */
    public final Map<String, Object> verifyLicense(
            String encodedLicense,
            String encodedSignature,
            String encodedPublicKey,
            String expectedProjectId,
            String source,
            boolean writeCache)
            throws GeneralSecurityException, IOException, JSONException, OrtException {
        requireEnabled();
        long start = System.nanoTime();
        // Caps on decoded size: license up to 16384 bytes, signature up to 64 and public key up to
        // 32, the Ed25519 sizes.
        byte[] licenseBytes = decodeBase64Url(encodedLicense, 16384);
        byte[] signature = decodeBase64Url(encodedSignature, 64);
        byte[] publicKey = decodeBase64Url(encodedPublicKey, 32);
        // Starts empty so the finally block can wipe it even when unwrapping is never reached.
        byte[] contentKey = new byte[0];
        try {
            // The supplied key must hash to this fixed value, so a license signed by any other key
            // fails before the signature is checked.
            if (!"81EFF34EA0C7BA3FFC145E813F206D20DCE3606CC773D32CA07DEADDEB08778A".equals(sha256Hex(publicKey))) {
                throw new IllegalArgumentException("许可证签名公钥信任锚不匹配");
            }
            // Runs on the raw decoded bytes before they are parsed as JSON.
            new Ed25519Verifier(publicKey).verify(signature, licenseBytes);
            long signatureVerified = System.nanoTime();
            String licenseJson = new String(licenseBytes, StandardCharsets.UTF_8);
            // Example: {"b":1,"a":2} parses but re-serializes as {"a":2,"b":1}, so it fails the
            // check below; whitespace between tokens fails the same way.
            JSONObject license = new JSONObject(licenseJson);
            // The signed bytes must already be in canonical (sorted-key) form.
            if (!licenseJson.equals(toJsonString(license))) {
                throw new IllegalArgumentException("许可证不是规范JSON");
            }
            // Also yields the refresh and grace flags reported below.
            LicenseTimeState timeState = parseLicense(license, expectedProjectId);
            long fieldsVerified = System.nanoTime();

            // One RSA-3072 OAEP block, so 384 bytes at most.
            byte[] wrapped = decodeBase64Url(license.getString("wrappedModelKey"), 384);
            KeyStore store = getKeyStore();
            Key privateKey = store.getKey(WRAP_ALIAS, null);
            if (privateKey == null) throw new IllegalArgumentException("许可证设备私钥不存在");
            // Uses the same OAEP_SPEC as decryptChallenge; a key wrapped with other OAEP digests
            // makes doFinal throw.
            contentKey = createCipher(Cipher.DECRYPT_MODE, privateKey).doFinal(wrapped);
            Arrays.fill(wrapped, (byte) 0);
            if (contentKey.length != 32) throw new IllegalArgumentException("许可证内容密钥长度错误");
            long unwrapped = System.nanoTime();
            // Its map is merged after the entries set here, so any same-named keys it returns
            // override them.
            Map<String, Object> verification = baselineCache.verifyAndInfer(contentKey);
            long verified = System.nanoTime();

            // Fails the run if either directory holds a file that looks like a raw content key, an
            // Ed25519 private key or an ONNX model; it runs after baselineCache has finished, so
            // files present at that point count.
            int plaintextSecretFiles = plaintextSecretFiles(baselineDir)
                    + plaintextSecretFiles(licenseDir);
            if (plaintextSecretFiles != 0) {
                throw new IllegalArgumentException("许可证基线目录出现明文密钥或模型文件");
            }
            Map<String, Object> status = new LinkedHashMap<>();
            status.put("licenseBaselineId", "android-model-license-v1");
            status.put("licenseSource", source);
            status.put("licenseId", license.getString("licenseId"));
            status.put("deviceKeyId", license.getString("deviceKeyId"));
            status.put("licenseSigningPublicKeySha256", sha256Hex(publicKey));
            status.put("licenseSignatureVerified", true);
            status.put("licenseFieldsVerified", true);
            status.put("deviceKeyUnwrapped", true);
            // True on paths that write, or when a cache file already exists; the write itself
            // happens only after this map is built.
            status.put("licenseCacheStored", writeCache || getLicenseFile().isFile());
            status.put("refreshRequired", timeState.isRefreshRequired());
            status.put("offlineGraceActive", timeState.isOfflineGraceActive());
            status.put("expiresAt", timeState.getExpiresAt().toString());
            status.put("graceUntil", timeState.getGraceUntil().toString());
            status.put("plaintextSecretFileCount", 0);
            status.put("licenseSignatureVerifyMs", elapsedMs(start, signatureVerified));
            status.put("licenseFieldsVerifyMs", elapsedMs(signatureVerified, fieldsVerified));
            status.put("deviceKeyUnwrapMs", elapsedMs(fieldsVerified, unwrapped));
            status.put("licensedModelVerifyMs", elapsedMs(unwrapped, verified));
            status.put("licensedElapsedMs", elapsedMs(start, verified));
            // True only when the verifier's passed entry is Boolean true; a missing or non-Boolean
            // value gives false.
            status.put("licensePassed", Boolean.TRUE.equals(verification.get("passed")));
            status.putAll(verification);
            // Written last, after every check passed; a write failure throws and no status is
            // returned.
            if (writeCache) writeCache(encodedLicense, encodedSignature, encodedPublicKey);
            return status;
        } finally {
            // Content key and decoded inputs are zeroed on success and on any exception.
            Arrays.fill(contentKey, (byte) 0);
            Arrays.fill(licenseBytes, (byte) 0);
            Arrays.fill(signature, (byte) 0);
            Arrays.fill(publicKey, (byte) 0);
        }
    }

    /**
     * Requires exactly these seventeen field names, compares the identity fields with fixed values
     * and deviceKeyId with this device's key fingerprint, then checks the time window. licenseId
     * and wrappedModelKey are only required to be present here.
     */
    public final LicenseTimeState parseLicense(JSONObject license, String expectedProjectId)
            throws GeneralSecurityException, IOException, JSONException {
        Set<String> fields = new HashSet<>();
        Iterator<String> keys = license.keys();
        while (keys.hasNext()) fields.add(keys.next());
        if (!fields.equals(new HashSet<>(Arrays.asList(
                "schemaVersion", "licenseId", "projectId", "deviceKeyId", "modelId",
                "modelVersion", "releaseId", "packageFile", "packageBytes",
                "packageSha256", "issuedAt", "refreshAfter", "expiresAt", "graceUntil",
                "wrappedModelKey", "keyWrap", "signingKeyId")))) {
            throw new IllegalArgumentException("许可证字段集合错误");
        }
        if (license.getInt("schemaVersion") != 1) throw new IllegalArgumentException("许可证版本错误");
        String projectId = license.getString("projectId");
        // Example: with expected p1, both p1 and p1:u:42 pass, while p10 fails because it neither
        // equals p1 nor starts with p1:u:.
        if (!expectedProjectId.equals(projectId)
                && !projectId.startsWith(expectedProjectId + ":u:")) {
            throw new IllegalArgumentException("许可证项目或用户主体不匹配");
        }
        // getDeviceKeyId throws if the Keystore key has not been generated yet.
        if (!license.getString("deviceKeyId").equals(getDeviceKeyId())) {
            throw new IllegalArgumentException("许可证设备不匹配");
        }
        if (!"kumaoocr-cell-classifier".equals(license.getString("modelId"))) {
            throw new IllegalArgumentException("许可证模型ID错误");
        }
        if (!"2026.6.1".equals(license.getString("modelVersion"))) {
            throw new IllegalArgumentException("许可证模型版本错误");
        }
        if (!"cell-classifier-2026.6.1".equals(license.getString("releaseId"))) {
            throw new IllegalArgumentException("许可证发布ID错误");
        }
        if (!"kumaoocr-cell-classifier-2026.6.1.kmodel".equals(license.getString("packageFile"))) {
            throw new IllegalArgumentException("许可证包名错误");
        }
        if (license.getLong("packageBytes") != 5404494L) {
            throw new IllegalArgumentException("许可证包长度错误");
        }
        if (!"AC064DB6582009F81D718D96F81FE55CA92B30DBAE44DCD7405528B30A02B91D"
                .equals(license.getString("packageSha256"))) {
            throw new IllegalArgumentException("许可证包SHA256错误");
        }
        // Derived from the pinned hash: its first 24 hex characters lowercased after an ed25519:
        // prefix, so the license must name the same key verifyLicense pinned.
        String expectedKeyId = "ed25519:" + "81EFF34EA0C7BA3FFC145E813F206D20DCE3606CC773D32CA07DEADDEB08778A"
                .substring(0, 24).toLowerCase(Locale.ROOT);
        if (!expectedKeyId.equals(license.getString("signingKeyId"))) {
            throw new IllegalArgumentException("许可证签名密钥ID错误");
        }
        JSONObject wrap = license.getJSONObject("keyWrap");
        // Exactly three entries, and the stated digests must match OAEP_SPEC.
        if (wrap.length() != 3
                || !"RSA-OAEP".equals(wrap.getString("algorithm"))
                || !"SHA-256".equals(wrap.getString("digest"))
                || !"SHA-1".equals(wrap.getString("mgf1Digest"))) {
            throw new IllegalArgumentException("许可证密钥封装参数错误");
        }
        Instant now = Instant.now();
        Instant issuedAt = Instant.parse(license.getString("issuedAt"));
        Instant refreshAfter = Instant.parse(license.getString("refreshAfter"));
        Instant expiresAt = Instant.parse(license.getString("expiresAt"));
        Instant graceUntil = Instant.parse(license.getString("graceUntil"));
        // Allows up to five minutes of clock skew; an issuedAt 301 seconds ahead of the device
        // clock is rejected.
        if (issuedAt.isAfter(now.plusSeconds(300))) {
            throw new IllegalArgumentException("许可证签发时间超前");
        }
        // Together with the next check, requires issuedAt < refreshAfter < expiresAt < graceUntil,
        // all strict.
        if (!refreshAfter.isAfter(issuedAt) || !expiresAt.isAfter(refreshAfter)) {
            throw new IllegalArgumentException("许可证有效期顺序错误");
        }
        // After graceUntil the license is rejected on every path, the cache path included.
        if (!graceUntil.isAfter(expiresAt) || !graceUntil.isAfter(now)) {
            throw new IllegalArgumentException("许可证宽限期已经结束或顺序错误");
        }
        // Both flags are inclusive at their boundary. Example: with refreshAfter at day 10,
        // expiresAt day 20, graceUntil day 25 and now day 22, refreshRequired and
        // offlineGraceActive are both true and the license still passes.
        boolean refreshRequired = !now.isBefore(refreshAfter);
        boolean offlineGrace = !now.isBefore(expiresAt);
        return new LicenseTimeState(refreshRequired, offlineGrace, expiresAt, graceUntil);
    }

    /**
     * Stores the three Base64URL strings as received in a sorted-key wrapper: written to a
     * temporary file, synced, limited to owner read and write, then moved atomically over the
     * cache file.
     */
    public final void writeCache(String license, String signature, String signingPublicKey)
            throws IOException {
        // The mkdirs result is ignored; the isDirectory check covers both a failed creation and an
        // existing non-directory.
        licenseDir.mkdirs();
        if (!licenseDir.isDirectory()) {
            throw new IllegalArgumentException("许可证缓存目录不可用");
        }
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("schemaVersion", 1);
        root.put("license", license);
        root.put("signature", signature);
        root.put("signingPublicKey", signingPublicKey);
        byte[] bytes = toJsonString(new JSONObject(root)).getBytes(StandardCharsets.UTF_8);
        // Same limit loadCachedLicense applies on read.
        if (bytes.length > 32768) {
            throw new IllegalArgumentException("许可证缓存过大");
        }
        File temporary = new File(licenseDir, CACHE_NAME + ".tmp");
        try {
            try (FileOutputStream out = new FileOutputStream(temporary)) {
                out.write(bytes);
                out.getFD().sync();
            }
            // Clears access for everyone first, then grants it back to the owner only; just the
            // second pair of calls is checked.
            temporary.setReadable(false, false);
            temporary.setWritable(false, false);
            if (!temporary.setReadable(true, true) || !temporary.setWritable(true, true)) {
                throw new IllegalArgumentException("许可证缓存权限设置失败");
            }
            // ATOMIC_MOVE means readers see the old file or the new one, never a partial write;
            // the move throws instead of falling back when it cannot be atomic.
            Files.move(temporary.toPath(), getLicenseFile().toPath(),
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Arrays.fill(bytes, (byte) 0);
            // After a successful move the temporary no longer exists, so this delete matters only
            // on failure.
            temporary.delete();
        }
    }

    /**
     * Decrypt-only RSA-3072 key with OAEP padding and SHA-256, usable without user authentication;
     * these settings match what getDeviceKeyStatus checks and what createCipher requests.
     */
    public final void generateDeviceKey() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
                WRAP_ALIAS, KeyProperties.PURPOSE_DECRYPT)
                .setKeySize(3072)
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                .setUserAuthenticationRequired(false);
        generator.initialize(builder.build());
        generator.generateKeyPair();
    }

    public final Cipher createCipher(int mode, Key key)
            throws GeneralSecurityException {
        // The transformation names SHA-256; the explicit OAEP_SPEC passed to init is what fixes
        // MGF1 to SHA-1.
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        cipher.init(mode, key, OAEP_SPEC);
        return cipher;
    }

    /**
     * Loads a fresh AndroidKeyStore instance on each call; load(null) is needed before use and
     * takes no password.
     */
    public final KeyStore getKeyStore() throws GeneralSecurityException, IOException {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        return store;
    }

    /**
     * Same fingerprint getDeviceKeyStatus reports as deviceKeyId; throws if the key does not
     * exist.
     */
    public final String getDeviceKeyId() throws GeneralSecurityException, IOException {
        Certificate certificate = getKeyStore().getCertificate(WRAP_ALIAS);
        Key publicKey = certificate == null ? null : certificate.getPublicKey();
        if (publicKey == null) throw new IllegalArgumentException("Required value was null.");
        return sha256Hex(publicKey.getEncoded());
    }

    /**
     * Canonical paths resolve links and dot segments, so the cache file must stay under licenseDir
     * and be a regular file.
     */
    public final File getValidatedCacheFile() throws IOException {
        Path root = licenseDir.getCanonicalFile().toPath();
        if (!getLicenseFile().getCanonicalFile().toPath().startsWith(root)
                || !getLicenseFile().isFile()) {
            throw new IllegalArgumentException("许可证缓存不存在或越界");
        }
        return getLicenseFile();
    }

    /**
     * The enabled marker is checked through its canonical path, so a link pointing outside
     * baselineDir does not count.
     */
    public final void requireEnabled() throws IOException {
        if (Build.VERSION.SDK_INT < 26) {
            throw new IllegalArgumentException("阶段2.3B2要求Android 8.0或更高版本");
        }
        Path root = baselineDir.getCanonicalFile().toPath();
        if (!getEnabledFile().getCanonicalFile().toPath().startsWith(root)
                || !getEnabledFile().isFile()) {
            throw new IllegalArgumentException("阶段2.3B2启用标记不存在或越界");
        }
    }

    public final double elapsedMs(long start, long end) {
        // Example: a difference of 2,500,000 ns gives 2.5.
        return (end - start) / 1_000_000.0;
    }

    /** Counts key material or plain ONNX models lying around under the given directory. */
    private static int plaintextSecretFiles(File root) {
        // Walks the whole tree matching names case-insensitively, so model.ONNX counts but
        // model.onnx.enc does not; a missing root yields nothing that is a file and counts zero.
        int count = 0;
        Iterator<File> iterator = fileSequence(root).iterator();
        while (iterator.hasNext()) {
            File file = iterator.next();
            if (!file.isFile()) continue;
            String name = file.getName();
            if (StringsKt.endsWith(name, ".content-key", true)
                    || StringsKt.endsWith(name, ".ed25519-private", true)
                    || StringsKt.equals(FilesKt.getExtension(file), "onnx", true)) {
                count++;
            }
        }
        return count;
    }

    public static final Sequence<File> fileSequence(File root) {
        // Lazy, so files are visited only as the caller iterates.
        return FilesKt.walk(root, FileWalkDirection.TOP_DOWN);
    }

    public final String sha256Hex(byte[] value) throws NoSuchAlgorithmException {
        // Two uppercase hex digits per byte, 64 characters in all; %02X on a negative byte still
        // gives two digits, for example (byte) -1 prints FF. The fixed pins compared elsewhere
        // rely on this uppercase form.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        return ArraysKt.joinToString(
                digest.digest(value), "", "", "", -1, "...", b -> String.format("%02X", b));
    }

    public final String encodeBase64Url(byte[] value) {
        return Base64.encodeToString(value, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    public final byte[] decodeBase64Url(String value, int maximum) {
        // Strict decoding: padding and empty input are refused, the decoded length must be 1 to
        // maximum, and re-encoding must reproduce the input exactly. Example: AB would carry
        // nonzero trailing bits and re-encode as AA, so it is rejected.
        if (value.isEmpty() || value.contains("=")) {
            throw new IllegalArgumentException("Base64URL格式错误");
        }
        byte[] decoded = Base64.decode(value, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        if (decoded.length == 0 || decoded.length > maximum
                || !encodeBase64Url(decoded).equals(value)) {
            throw new IllegalArgumentException("Base64URL内容错误");
        }
        return decoded;
    }

    /** Serializes JSON with object keys sorted, giving the canonical form of a license. */
    public final String toJsonString(Object value) {
        // Nested objects are sorted too while arrays keep their order; keys sort by
        // String.compareTo, so uppercase letters come before lowercase. Strings use
        // JSONObject.quote and numbers use toString, so canonical form follows those exact
        // renderings.
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Iterator<String> iterator = object.keys();
            List<String> keys = new ArrayList<>();
            while (iterator.hasNext()) keys.add(iterator.next());
            Collections.sort(keys);
            return CollectionsKt.joinToString(keys, ",", "{", "}", -1, "...", key -> {
                try {
                    return JSONObject.quote(key) + ":" + toJsonString(object.get(key));
                } catch (JSONException e) {
                    // The lambda cannot declare JSONException, so it is rethrown unchecked and
                    // still reaches the caller as JSONException.
                    throw sneakyThrow(e);
                }
            });
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            return CollectionsKt.joinToString(RangesKt.until(0, array.length()), ",", "[",
                    "]", -1, "...", index -> {
                        try {
                            return toJsonString(array.get(index));
                        } catch (JSONException e) {
                            throw sneakyThrow(e);
                        }
                    });
        }
        if (value instanceof String) return JSONObject.quote((String) value);
        if (value instanceof Number || value instanceof Boolean) return value.toString();
        // org.json's NULL sentinel and a Java null both serialize as null.
        if (value == JSONObject.NULL || value == null) return "null";
        // Any other value type fails canonicalization and with it the license.
        throw new IllegalStateException("许可证包含不支持的JSON类型");
    }

    /** Rethrows a checked exception unchanged from inside a lambda. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original exception is thrown as is; the return
        // type only lets callers write throw.
        throw (T) thrown;
    }

    public final File getEnabledFile() {
        return new File(baselineDir, "enabled");
    }

    public final File getLicenseFile() {
        return new File(licenseDir, CACHE_NAME);
    }

    /**
     * These two markers are only reported by getStatus in this class.
     */
    public final File getForceRefreshFile() {
        return new File(baselineDir, "force-refresh");
    }

    public final File getForceRevokeFile() {
        return new File(baselineDir, "force-revoke");
    }

    public static final class Companion {
        public Companion(kotlin.jvm.internal.DefaultConstructorMarker $constructor_marker) {
            this();
        }

        public Companion() {
        }
    }

    /**
     * Value result of parseLicense with field-based equality; verifyLicense reads both flags and
     * renders both instants with Instant.toString, which is ISO-8601 in UTC.
     */
    public static final class LicenseTimeState {
        public final boolean refreshRequired;
        public final boolean offlineGraceActive;
        public final Instant expiresAt;
        public final Instant graceUntil;

        public LicenseTimeState(boolean refreshRequired, boolean offlineGraceActive,
                Instant expiresAt, Instant graceUntil) {
            this.refreshRequired = refreshRequired;
            this.offlineGraceActive = offlineGraceActive;
            this.expiresAt = expiresAt;
            this.graceUntil = graceUntil;
        }

        public final Instant getExpiresAt() {
            return expiresAt;
        }

        public final Instant getGraceUntil() {
            return graceUntil;
        }

        public final boolean isOfflineGraceActive() {
            return offlineGraceActive;
        }

        public final boolean isRefreshRequired() {
            return refreshRequired;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof LicenseTimeState)) {
                return false;
            }
            LicenseTimeState other = (LicenseTimeState) o;
            return refreshRequired == other.refreshRequired
                    && offlineGraceActive == other.offlineGraceActive
                    && expiresAt.equals(other.expiresAt)
                    && graceUntil.equals(other.graceUntil);
        }

        @Override
        public int hashCode() {
            return ((Boolean.hashCode(refreshRequired) * 31 + Boolean.hashCode(offlineGraceActive)) * 31
                    + expiresAt.hashCode()) * 31 + graceUntil.hashCode();
        }

        @Override
        public String toString() {
            return "LicenseTimeState(refreshRequired=" + refreshRequired + ", offlineGraceActive="
                    + offlineGraceActive + ", expiresAt=" + expiresAt + ", graceUntil=" + graceUntil + ")";
        }
    }
}
