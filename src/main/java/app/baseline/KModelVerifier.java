/*
 * Verifies an encrypted, signed classifier package kept under the app's private files directory,
 * decrypts it in memory and checks the decrypted ONNX model against a fixed input batch and its
 * expected logits. verifyAndInfer drives the whole path. It loads every file through
 * requireInsideBaseline and compares pinned SHA-256 values. It then lets parseContainer split the
 * container so Ed25519Verifier can check the signed bytes, decrypts with AES-GCM, lets
 * parsePayload split and hash the sections, and hands the model to runClassifier. A failed check
 * throws, and a successful run returns one map of flags, counts, timings and classifier results,
 * while the finally block zeroes the buffers the try block uses, including the caller's content
 * key.
 */
package app.baseline;

import kotlin.Pair;
import kotlin.TuplesKt;

import kotlin.collections.ArraysKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;

import kotlin.io.FilesKt;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

import android.content.Context;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.crypto.Ed25519Verifier;

/**
 * Holds only the resolved baseline directory as instance state; every other method works on its
 * arguments and fixed file names.
 */
public final class KModelVerifier {

    /**
     * Singleton of the Companion class, which carries no members besides its constructors.
     */
    public static final Companion companion = new Companion(null);

    /**
     * Eight ASCII bytes that must open every encrypted container; parseContainer compares them
     * before trusting any length field.
     */
    public static final byte[] magicContainer;

    /**
     * Eight ASCII bytes that must open the decrypted payload; parsePayload checks them together
     * with the version.
     */
    public static final byte[] magicPayload;

    /**
     * Resolved once in the constructor; every file helper builds its path from it, and
     * requireInsideBaseline uses its canonical form as the boundary.
     */
    public final File baselineDirectory;

    /**
     * The name is resolved relative to Context.getFilesDir(), so a value such as "a/b" names a
     * nested folder in app-private storage; the directory itself is not created here.
     */
    public KModelVerifier(Context context, String baselineDirectory) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(baselineDirectory, "baselineDirectory");
        this.baselineDirectory = new File(context.getFilesDir(), baselineDirectory);
    }

    // Kotlin default-argument constructor: bit 2 of the mask selects the default directory.
    public KModelVerifier(Context context, String baselineDirectory, int mask, DefaultConstructorMarker marker) {
        this(context, (mask & 2) != 0 ? "kumaoocr/kmodel-baseline" : baselineDirectory);
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public Companion() {
        }
    }

    /**
     * Result of parseContainer: the parsed public JSON header, the 12-byte nonce, and four byte
     * ranges cut from the same container, namely the prefix plus header used as AES-GCM additional
     * data, the ciphertext with its trailing tag, the span covered by the signature, and the
     * 64-byte signature. Each range comes from copyOfRange, so zeroing the package array later
     * does not clear them.
     */
    public static final class ParsedContainer {
        public final JSONObject publicHeader;
        public final byte[] nonce;
        public final byte[] authenticatedHeader;
        public final byte[] ciphertextAndTag;
        public final byte[] signedData;
        public final byte[] signature;

        public ParsedContainer(JSONObject publicHeader, byte[] nonce, byte[] authenticatedHeader, byte[] ciphertextAndTag, byte[] signedData, byte[] signature) {
            Intrinsics.checkNotNullParameter(publicHeader, "publicHeader");
            Intrinsics.checkNotNullParameter(nonce, "nonce");
            Intrinsics.checkNotNullParameter(authenticatedHeader, "authenticatedHeader");
            Intrinsics.checkNotNullParameter(ciphertextAndTag, "ciphertextAndTag");
            Intrinsics.checkNotNullParameter(signedData, "signedData");
            Intrinsics.checkNotNullParameter(signature, "signature");
            this.publicHeader = publicHeader;
            this.nonce = nonce;
            this.authenticatedHeader = authenticatedHeader;
            this.ciphertextAndTag = ciphertextAndTag;
            this.signedData = signedData;
            this.signature = signature;
        }

        public final byte[] getAuthenticatedHeader() {
            return this.authenticatedHeader;
        }

        public final byte[] getCiphertextAndTag() {
            return this.ciphertextAndTag;
        }

        public final byte[] getNonce() {
            return this.nonce;
        }

        public final JSONObject getPublicHeader() {
            return this.publicHeader;
        }

        public final byte[] getSignature() {
            return this.signature;
        }

        public final byte[] getSignedData() {
            return this.signedData;
        }

        @Override
        public String toString() {
            return "ParsedContainer(publicHeader=" + publicHeader + ", nonce=" + Arrays.toString(nonce) + ", authenticatedHeader=" + Arrays.toString(authenticatedHeader) + ", ciphertextAndTag=" + Arrays.toString(ciphertextAndTag) + ", signedData=" + Arrays.toString(signedData) + ", signature=" + Arrays.toString(signature) + ")";
        }

        @Override
        public int hashCode() {
            // Hashes array contents rather than identities, folding the six field hashes together
            // with the usual multiplier of 31.
            int result = this.publicHeader.hashCode();
            return (((((((((result * 31) + Arrays.hashCode(this.nonce)) * 31) + Arrays.hashCode(this.authenticatedHeader)) * 31) + Arrays.hashCode(this.ciphertextAndTag)) * 31) + Arrays.hashCode(this.signedData)) * 31) + Arrays.hashCode(this.signature);
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof ParsedContainer)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.publicHeader, ((ParsedContainer) other).publicHeader)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.nonce, ((ParsedContainer) other).nonce)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.authenticatedHeader, ((ParsedContainer) other).authenticatedHeader)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.ciphertextAndTag, ((ParsedContainer) other).ciphertextAndTag)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.signedData, ((ParsedContainer) other).signedData)) {
                return false;
            }
            return Intrinsics.areEqual(this.signature, ((ParsedContainer) other).signature);
        }
    }

    /**
     * Result of parsePayload: the contract object from the payload manifest and the section bytes
     * keyed by section name.
     */
    public static final class ParsedPayload {
        public final JSONObject contract;
        /**
         * Built as a LinkedHashMap by parsePayload, so iteration follows the manifest's section
         * order; names are unique because duplicates are rejected there.
         */
        public final Map<String, byte[]> sections;

        public ParsedPayload(JSONObject contract, Map<String, byte[]> sections) {
            Intrinsics.checkNotNullParameter(contract, "contract");
            Intrinsics.checkNotNullParameter(sections, "sections");
            this.contract = contract;
            this.sections = sections;
        }

        public final JSONObject getContract() {
            return this.contract;
        }

        public final Map<String, byte[]> getSections() {
            return this.sections;
        }

        @Override
        public String toString() {
            return "ParsedPayload(contract=" + this.contract + ", sections=" + this.sections + ")";
        }

        @Override
        public int hashCode() {
            int result = this.contract.hashCode();
            return (result * 31) + this.sections.hashCode();
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof ParsedPayload)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.contract, ((ParsedPayload) other).contract)) {
                return false;
            }
            return Intrinsics.areEqual(this.sections, ((ParsedPayload) other).sections);
        }
    }

    /**
     * Renders one member as "key":"value" with both sides escaped by JSONObject.quote;
     * canonicalPublicHeader joins these into the expected header text, and a missing key makes
     * getString throw.
     */
    public static final CharSequence jsonFieldPair(JSONObject object, String key) {
        try {
            Intrinsics.checkNotNullParameter(key, "key");
            return JSONObject.quote(key) + ":" + JSONObject.quote(object.getString(key));
        } catch (JSONException e) {
            // The lambda in canonicalPublicHeader cannot declare checked exceptions, so the
            // JSONException is rethrown unchanged through sneakyThrow; the throw keyword only
            // satisfies the compiler, since sneakyThrow never returns.
            throw sneakyThrow(e);
        }
    }

    /**
     * Formats one signed byte as two upper-case hex digits; %02X uses the byte's unsigned form, so
     * (byte) -1 gives "FF" rather than a negative number.
     */
    public static final CharSequence byteToHex(byte value) {
        return String.format("%02X", value);
    }

    /**
     * Same output as byteToHex; sha256Hex uses this one and sha256OfFile uses byteToHex, so both
     * hash helpers return 64 upper-case hex characters.
     */
    public static final CharSequence byteToHexString(byte value) {
        return String.format("%02X", value);
    }

    /**
     * Each file helper only joins a constant name onto baselineDirectory, without touching the
     * file system.
     */
    public final File packageFile() {
        return new File(baselineDirectory, "kumaoocr-cell-classifier-2026.6.1.kmodel");
    }

    public final File manifestFile() {
        return new File(baselineDirectory, "kumaoocr-cell-classifier-2026.6.1.manifest.json");
    }

    public final File publicKeyFile() {
        return new File(baselineDirectory, "dev-signing.ed25519-public");
    }

    public final File contentKeyFile() {
        return new File(baselineDirectory, "kumaoocr-cell-classifier-2026.6.1.content-key");
    }

    public final File inputFile() {
        return new File(baselineDirectory, "2555-selected-input-f32le.bin");
    }

    public final File expectedLogitsFile() {
        return new File(baselineDirectory, "2555-selected-logits-f32le.bin");
    }

    /**
     * Probes each expected file with isFile only; unlike verifyAndInfer it does not canonicalise
     * paths, check hashes or read contents, so true means only that a regular file exists at that
     * path.
     */
    public final Map<String, Object> readinessReport() {
        return MapsKt.mapOf(
                TuplesKt.to("baselineId", "android-kmodel-v1"),
                TuplesKt.to("packageReady", packageFile().isFile()),
                TuplesKt.to("manifestReady", manifestFile().isFile()),
                TuplesKt.to("publicKeyReady", publicKeyFile().isFile()),
                TuplesKt.to("contentKeyReady", contentKeyFile().isFile()),
                TuplesKt.to("inputReady", inputFile().isFile()),
                TuplesKt.to("expectedLogitsReady", expectedLogitsFile().isFile()));
    }

    /**
     * Same report with the contentKeyReady entry dropped; MapsKt.minus returns a new map and
     * leaves the readiness map untouched.
     */
    public final Map<String, Object> contentKeyStatus() {
        return MapsKt.minus(readinessReport(), "contentKeyReady");
    }

    /**
     * Reads the content key from its file and passes that fresh array to verifyAndInfer, which
     * zeroes it when done.
     */
    public final Map<String, Object> verifyFromKeyFile() throws OrtException, IOException, GeneralSecurityException, JSONException {
        return verifyAndInfer(FilesKt.readBytes(requireInsideBaseline(contentKeyFile())));
    }

    /**
     * Checks run in a fixed order: key and manifest fields, then the package hash, then the
     * signature and header binding, then decryption, payload checks and inference, so the content
     * key reaches the cipher only after the package matched both its pinned hash and its
     * signature. The caller's contentKey array is zeroed in the finally block and holds only zeros
     * afterwards.
     */
    public final Map<String, Object> verifyAndInfer(byte[] contentKey) throws OrtException, IOException, GeneralSecurityException, JSONException {
        Intrinsics.checkNotNullParameter(contentKey, "contentKey");
        // One start mark shared by the total elapsed time and the first phase timing in the
        // report.
        long totalStart = System.nanoTime();
        byte[] packageBytes = FilesKt.readBytes(requireInsideBaseline(packageFile()));
        JSONObject manifest = new JSONObject(FilesKt.readText(requireInsideBaseline(manifestFile()), Charsets.UTF_8));
        byte[] publicKey = FilesKt.readBytes(requireInsideBaseline(publicKeyFile()));
        // 193536 floats is 28 × 3 × 48 × 48, the exact batch shape runClassifier builds its tensor
        // with; the file must match its pinned hash before its bytes are turned into floats.
        float[] inputValues = readFloatVector(requireInsideBaseline(inputFile()), 193536, "0018FE9357E0E622780D6DA4BC9F10CABC3617BA9E4383302C49F7359FAEF1B2");
        // 8288 floats is 28 rows × 296 classes, matching the row-major indexing in runClassifier.
        float[] expectedLogits = readFloatVector(requireInsideBaseline(expectedLogitsFile()), 8288, "B69536A78BA83124E3C2216DC315EC22EEA9ECF395F277ACC8999FF2E2987F53");
        // Start as empty arrays so the finally block can fill them without null checks even when a
        // check fails before decryption assigns them.
        byte[] plaintext = new byte[0];
        byte[] modelBytes = new byte[0];
        byte[] labelBytes = new byte[0];
        try {
            // Ed25519 public keys and AES-256 keys are both exactly 32 bytes, so any other length
            // stops the run here.
            if (publicKey.length != 32) {
                throw new IllegalArgumentException("Ed25519公钥长度错误".toString());
            }
            // The public key file is pinned by its SHA-256, so replacing the key file alone cannot
            // make a package signed with another key pass.
            if (!Intrinsics.areEqual(sha256Hex(publicKey), "2D5178FEC35F890469F71F5DCF9B941E290E7BE33AF635F9A99DA537696EB69D")) {
                throw new IllegalArgumentException("Ed25519公钥信任锚不匹配".toString());
            }
            if (contentKey.length != 32) {
                throw new IllegalArgumentException("AES-256内容密钥长度错误".toString());
            }
            if (manifest.getInt("schemaVersion") != 1) {
                throw new IllegalArgumentException("公开manifest版本错误".toString());
            }
            if (manifest.getInt("formatVersion") != 1) {
                throw new IllegalArgumentException("容器版本错误".toString());
            }
            // The manifest's stated size is compared against the actual array length, so a wrong
            // size is rejected before the package is hashed.
            if (manifest.getLong("packageBytes") != packageBytes.length) {
                throw new IllegalArgumentException("公开manifest包长度不匹配".toString());
            }
            // The manifest must name the same pinned package hash that the package bytes are
            // checked against next; both comparisons use the upper-case form sha256Hex returns.
            if (!Intrinsics.areEqual(manifest.getString("packageSha256"), "AC064DB6582009F81D718D96F81FE55CA92B30DBAE44DCD7405528B30A02B91D")) {
                throw new IllegalArgumentException("公开manifest不是当前受信任模型包".toString());
            }
            String encryptedPackageHash = sha256Hex(packageBytes);
            if (!Intrinsics.areEqual(encryptedPackageHash, "AC064DB6582009F81D718D96F81FE55CA92B30DBAE44DCD7405528B30A02B91D")) {
                throw new IllegalArgumentException("加密模型包SHA256不匹配".toString());
            }
            // Manifest hash values are compared as exact strings, so they must be written in
            // upper-case hex to match sha256Hex.
            if (!Intrinsics.areEqual(manifest.getString("signingPublicKeySha256"), sha256Hex(publicKey))) {
                throw new IllegalArgumentException("公开manifest签名公钥SHA256不匹配".toString());
            }
            long shaVerifyStart = System.nanoTime();
            ParsedContainer parsedContainer = parseContainer(packageBytes);
            // The return value of verify is not used, so only an exception from it can stop the
            // flow at this step; the bytes it checks cover the prefix, header, ciphertext and tag.
            new Ed25519Verifier(publicKey).verify(parsedContainer.getSignature(), parsedContainer.getSignedData());
            // The key identifier is the first 24 hex characters of the key hash, lowered because
            // sha256Hex returns upper case; a hash beginning "ABCDEF..." yields an id beginning
            // "ed25519:abcdef".
            String lowerCase = StringsKt.take(sha256Hex(publicKey), 24).toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
            String expectedSigningKeyId = "ed25519:" + lowerCase;
            // Comparing against the signed header binds that header to the very key whose hash was
            // pinned above.
            if (!Intrinsics.areEqual(parsedContainer.getPublicHeader().getString("signingKeyId"), expectedSigningKeyId)) {
                throw new IllegalArgumentException("签名公钥ID不匹配".toString());
            }
            // The public manifest must agree with the signed container header on these fields.
            String[] boundKeys = new String[]{"modelId", "modelVersion", "releaseId", "createdAt", "signingKeyId"};
            for (int i = 0; i < 5; i++) {
                String key = boundKeys[i];
                if (!Intrinsics.areEqual(manifest.getString(key), parsedContainer.getPublicHeader().getString(key))) {
                    throw new IllegalArgumentException(("公开manifest与签名容器不一致：" + key).toString());
                }
            }
            // Decryption begins only after the signature and all field bindings have passed.
            long decryptStart = System.nanoTime();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag size matches the 16-byte tagLen that parseContainer enforces.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(contentKey, "AES"), new GCMParameterSpec(128, parsedContainer.getNonce()));
            // The additional data is the container prefix plus JSON header, so altering any length
            // field or header value makes doFinal fail authentication.
            cipher.updateAAD(parsedContainer.getAuthenticatedHeader());
            // doFinal checks the 16-byte tag at the end of ciphertextAndTag and throws
            // AEADBadTagException on mismatch instead of returning plaintext.
            plaintext = cipher.doFinal(parsedContainer.getCiphertextAndTag());
            Intrinsics.checkNotNullExpressionValue(plaintext, "doFinal(...)");
            long payloadStart = System.nanoTime();
            // Each section's own hash is checked inside parsePayload; the two sections read below
            // are additionally pinned to fixed hashes.
            ParsedPayload parsedPayload = parsePayload(plaintext);
            Map<String, byte[]> sections = parsedPayload.getSections();
            byte[] modelSection = sections.get("model.onnx");
            if (modelSection == null) {
                throw new IllegalArgumentException("密文payload缺少模型分区".toString());
            }
            modelBytes = modelSection;
            byte[] labelSection = sections.get("labels.json");
            if (labelSection == null) {
                throw new IllegalArgumentException("密文payload缺少标签分区".toString());
            }
            labelBytes = labelSection;
            String modelSha256 = sha256Hex(modelBytes);
            if (!Intrinsics.areEqual(modelSha256, "50963EC2B60AB6360D52687B6AE9349BFB7C174785CE3D3E97576D60FBB8669D")) {
                throw new IllegalArgumentException("解密模型SHA256错误".toString());
            }
            if (!Intrinsics.areEqual(sha256Hex(labelBytes), "B498D3BBC3EFB5858A59D82B4DF8144526F48097947CC2E2D7441378A4B36FDB")) {
                throw new IllegalArgumentException("解密标签SHA256错误".toString());
            }
            // The encrypted contract must name the same model and version as the public manifest,
            // tying the decrypted content to the public description.
            if (!Intrinsics.areEqual(parsedPayload.getContract().getString("modelId"), manifest.getString("modelId"))) {
                throw new IllegalArgumentException("密文contract模型ID不匹配".toString());
            }
            if (!Intrinsics.areEqual(parsedPayload.getContract().getString("modelVersion"), manifest.getString("modelVersion"))) {
                throw new IllegalArgumentException("密文contract模型版本不匹配".toString());
            }
            // Strips a leading U+FEFF byte order mark so the text handed to JSONArray starts
            // directly with the array.
            String labelsJson = StringsKt.removePrefix(new String(labelBytes, StandardCharsets.UTF_8), "\ufeff");
            JSONArray classNames = new JSONArray(labelsJson);
            // Exactly 296 labels are required, matching the per-row class count runClassifier
            // demands, with "NON_CODE" as the last entry at index 295.
            if (classNames.length() != 296 || !Intrinsics.areEqual(classNames.getString(295), "NON_CODE")) {
                throw new IllegalArgumentException("解密标签契约错误".toString());
            }
            long inferenceStart = System.nanoTime();
            // A mismatch in the logits does not throw; it only sets inferencePassed to false in
            // the returned report.
            Map<String, Object> classifierReport = runClassifier(modelBytes, inputValues, expectedLogits);
            long inferenceEnd = System.nanoTime();
            // No plaintext model or label file may be left in the private directory.
            int plaintextFileCount = 0;
            // walkTopDown visits the directory itself and every nested entry; only regular files
            // are counted.
            Iterator<File> iterator = FilesKt.walkTopDown(baselineDirectory).iterator();
            while (iterator.hasNext()) {
                File file = iterator.next();
                if (file.isFile()) {
                    // A file counts when its extension is "onnx" or its name ends with
                    // "labels.json", both ignoring case; every other file is skipped by the
                    // continue.
                    if (!StringsKt.equals(FilesKt.getExtension(file), "onnx", true)) {
                        String name = file.getName();
                        Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
                        if (!StringsKt.endsWith(name, "labels.json", true)) {
                            continue;
                        }
                    }
                    plaintextFileCount++;
                }
            }
            // The decrypted model and labels are held only in memory here, so the run fails
            // whenever such a file is present, even after inference has already finished.
            if (plaintextFileCount != 0) {
                throw new IllegalArgumentException("App私有目录出现明文模型或标签文件".toString());
            }
            // The verified flags are constant true because reaching this line already required
            // each matching check to pass.
            Pair[] entries = new Pair[19];
            entries[0] = TuplesKt.to("baselineId", "android-kmodel-v1");
            entries[1] = TuplesKt.to("modelId", manifest.getString("modelId"));
            entries[2] = TuplesKt.to("modelVersion", manifest.getString("modelVersion"));
            entries[3] = TuplesKt.to("packageBytes", packageBytes.length);
            entries[4] = TuplesKt.to("packageSha256", encryptedPackageHash);
            entries[5] = TuplesKt.to("packageShaVerified", Boolean.TRUE);
            entries[6] = TuplesKt.to("signatureVerified", Boolean.TRUE);
            entries[7] = TuplesKt.to("gcmVerified", Boolean.TRUE);
            entries[8] = TuplesKt.to("modelShaVerified", Boolean.TRUE);
            entries[9] = TuplesKt.to("labelsShaVerified", Boolean.TRUE);
            entries[10] = TuplesKt.to("labelsCount", classNames.length());
            entries[11] = TuplesKt.to("plaintextModelFileCount", plaintextFileCount);
            // shaVerifyMs spans file loading plus the key, manifest and package hash checks;
            // signatureVerifyMs spans container parsing, signature and header binding; decryptMs
            // covers cipher setup and doFinal.
            entries[12] = TuplesKt.to("shaVerifyMs", elapsedMillis(totalStart, shaVerifyStart));
            entries[13] = TuplesKt.to("signatureVerifyMs", elapsedMillis(shaVerifyStart, decryptStart));
            entries[14] = TuplesKt.to("decryptMs", elapsedMillis(decryptStart, payloadStart));
            entries[15] = TuplesKt.to("payloadVerifyMs", elapsedMillis(payloadStart, inferenceStart));
            entries[16] = TuplesKt.to("inferenceMs", elapsedMillis(inferenceStart, inferenceEnd));
            entries[17] = TuplesKt.to("elapsedMs", elapsedMillis(totalStart, inferenceEnd));
            // passed mirrors the classifier's inferencePassed flag and is false unless that entry
            // equals Boolean.TRUE.
            entries[18] = TuplesKt.to("passed", Intrinsics.areEqual(classifierReport.get("inferencePassed"), Boolean.TRUE));
            // MapsKt.plus would let classifier entries override same-named keys, but none of its
            // seven keys overlap the nineteen above.
            return MapsKt.plus(MapsKt.mapOf(entries), classifierReport);
        } finally {
            // Wipe key material, vectors and decrypted data on every exit path.
            ArraysKt.fill(contentKey, (byte) 0, 0, contentKey.length);
            ArraysKt.fill(inputValues, 0.0f, 0, inputValues.length);
            ArraysKt.fill(expectedLogits, 0.0f, 0, expectedLogits.length);
            ArraysKt.fill(plaintext, (byte) 0, 0, plaintext.length);
            ArraysKt.fill(modelBytes, (byte) 0, 0, modelBytes.length);
            ArraysKt.fill(labelBytes, (byte) 0, 0, labelBytes.length);
            ArraysKt.fill(packageBytes, (byte) 0, 0, packageBytes.length);
            ArraysKt.fill(publicKey, (byte) 0, 0, publicKey.length);
        }
    }

    /**
     * Converts a nanoTime interval to fractional milliseconds; 2,500,000 ns gives 2.5.
     */
    public final double elapsedMillis(long startNs, long endNs) {
        return (endNs - startNs) / 1000000.0d;
    }

    /**
     * Both paths are canonicalised, which resolves ".." segments and symbolic links, before the
     * prefix test.
     */
    public final File requireInsideBaseline(File file) throws IOException {
        Path basePath = this.baselineDirectory.getCanonicalFile().toPath();
        Path targetPath = file.getCanonicalFile().toPath();
        // Path.startsWith compares whole name elements, so a sibling such as "baseline2" does not
        // pass as inside "baseline"; the target must also exist as a regular file.
        if (!targetPath.startsWith(basePath) || !file.isFile()) {
            throw new IllegalArgumentException(("阶段2.2私有文件不存在或越界：" + file.getName()).toString());
        }
        return file;
    }

    /**
     * Streams the file once for its hash, then reads it whole; the hash must match before the
     * length is even checked.
     */
    public final float[] readFloatVector(File file, int expectedLength, String expectedSha256) throws IOException, NoSuchAlgorithmException {
        if (!Intrinsics.areEqual(sha256OfFile(file), expectedSha256)) {
            throw new IllegalArgumentException(("固定向量SHA256错误：" + file.getName()).toString());
        }
        byte[] bytes = FilesKt.readBytes(file);
        // Each float32 takes 4 bytes, so the 193536-value input needs exactly 774144 bytes.
        if (bytes.length != expectedLength * 4) {
            throw new IllegalArgumentException(("固定向量长度错误：" + file.getName()).toString());
        }
        float[] values = new float[expectedLength];
        // Values are stored as little-endian float32, so the buffer is reordered before being
        // viewed as floats; get fills the whole array.
        FloatBuffer floatBuffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();
        floatBuffer.get(values);
        // The raw bytes are zeroed once converted, leaving only the float array returned to the
        // caller.
        ArraysKt.fill(bytes, (byte) 0, 0, bytes.length);
        return values;
    }

    /**
     * Container layout: 8-byte magic, u16 version, u32 header length, u64 ciphertext length,
     * u16 tag length, u16 signature length, JSON header, ciphertext, tag, signature.
     */
    public final ParsedContainer parseContainer(byte[] bytes) throws JSONException {
        // 106 bytes is the 26-byte fixed prefix plus the 16-byte tag and 64-byte signature, enough
        // to read every fixed field before the exact total check below.
        if (bytes.length < 106) {
            throw new IllegalArgumentException("加密模型包被截断".toString());
        }
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN);
        byte[] magic = new byte[8];
        buffer.get(magic);
        if (!Arrays.equals(magic, magicContainer)) {
            throw new IllegalArgumentException("加密模型包magic错误".toString());
        }
        // Unsigned 16-bit fields are masked with 65535, so 0xFFFF reads as 65535 rather than -1.
        int version = buffer.getShort() & 65535;
        int headerLen = buffer.getInt();
        long ciphertextLen = buffer.getLong();
        int tagLen = buffer.getShort() & 65535;
        int sigLen = buffer.getShort() & 65535;
        if (version != 1) {
            throw new IllegalArgumentException("不支持的加密模型包版本".toString());
        }
        // Accepts header lengths 1 through 65536; a negative int read from the prefix fails here
        // too.
        if (1 > headerLen || headerLen >= 65537) {
            throw new IllegalArgumentException("加密模型包头长度错误".toString());
        }
        // Ciphertext lengths from 1 to 268435456 bytes pass, which keeps the later int cast in
        // range.
        if (1L > ciphertextLen || ciphertextLen >= 268435457L) {
            throw new IllegalArgumentException("密文长度错误".toString());
        }
        if (tagLen != 16 || sigLen != 64) {
            throw new IllegalArgumentException("加密模型包密码字段长度错误".toString());
        }
        // The sum is computed in long, so oversized fields cannot wrap around, and the parts must
        // add up exactly with no trailing bytes; a 200-byte header and 1000-byte ciphertext need
        // 200 + 26 + 1000 + 16 + 64 = 1306 bytes.
        if (headerLen + 26L + ciphertextLen + tagLen + sigLen != bytes.length) {
            throw new IllegalArgumentException("加密模型包总长度错误".toString());
        }
        // The 26-byte prefix is 8 magic + 2 version + 4 header length + 8 ciphertext length + 2
        // tag length + 2 signature length; with the sizes above, headerEnd is 226 and signedEnd is
        // 1242.
        int headerEnd = headerLen + 26;
        int signedEnd = (int) ciphertextLen + headerEnd + tagLen;
        String headerJson = new String(bytes, 26, headerLen, StandardCharsets.UTF_8);
        JSONObject header = new JSONObject(headerJson);
        if (!Intrinsics.areEqual(header.getString("algorithm"), "AES-256-GCM")) {
            throw new IllegalArgumentException("加密算法不支持".toString());
        }
        // Comparing the raw header text to its rebuilt canonical form rejects extra whitespace, a
        // different key order or alternative escaping, so only one byte sequence represents a
        // given header.
        if (!Intrinsics.areEqual(headerJson, canonicalPublicHeader(header))) {
            throw new IllegalArgumentException("公开头不是规范JSON".toString());
        }
        // The decoded nonce must be exactly the 12 bytes later passed to GCMParameterSpec.
        byte[] nonce = Base64.decode(header.getString("nonce"), Base64.DEFAULT);
        if (nonce.length != 12) {
            throw new IllegalArgumentException("AES-GCM nonce长度错误".toString());
        }
        // Ranges: additional data is [0, headerEnd), ciphertext with tag is [headerEnd,
        // signedEnd), signed data is [0, signedEnd) and the signature is the final 64 bytes.
        return new ParsedContainer(header, nonce, ArraysKt.copyOfRange(bytes, 0, headerEnd), ArraysKt.copyOfRange(bytes, headerEnd, signedEnd), ArraysKt.copyOfRange(bytes, 0, signedEnd), ArraysKt.copyOfRange(bytes, signedEnd, bytes.length));
    }

    /** Rebuilds the header as compact JSON with its keys in sorted order. */
    public final String canonicalPublicHeader(JSONObject jsonObject) {
        // Keys are listed in sorted order; the header must hold exactly these seven, as the count
        // check rejects extras and getString rejects missing ones.
        String[] keys = new String[]{"algorithm", "createdAt", "modelId", "modelVersion", "nonce", "releaseId", "signingKeyId"};
        if (jsonObject.length() != 7) {
            throw new IllegalArgumentException("公开头字段数量错误".toString());
        }
        // A limit of -1 joins every key, giving compact text such as
        // {"algorithm":"...","createdAt":"...",...} with no spaces.
        return ArraysKt.joinToString(keys, ",", "{", "}", -1, "...", key -> jsonFieldPair(jsonObject, key));
    }

    /**
     * Payload layout: 8-byte magic, u16 version, u32 manifest length, JSON manifest,
     * then the sections back to back in the order the manifest lists them.
     */
    public final ParsedPayload parsePayload(byte[] bytes) throws NoSuchAlgorithmException, JSONException {
        // 14 bytes is the fixed prefix: 8 magic, 2 version and 4 manifest length.
        if (bytes.length < 14) {
            throw new IllegalArgumentException("解密payload被截断".toString());
        }
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN);
        byte[] magic = new byte[8];
        buffer.get(magic);
        int version = buffer.getShort() & 65535;
        // Read as a signed int, so an oversized value shows up negative and fails the range check
        // below.
        int manifestLen = buffer.getInt();
        if (!Arrays.equals(magic, magicPayload) || version != 1) {
            throw new IllegalArgumentException("解密payload头错误".toString());
        }
        // Manifest length must be 1 through 1048576 bytes, which keeps dataStart from overflowing.
        if (1 > manifestLen || manifestLen >= 1048577) {
            throw new IllegalArgumentException("payload清单长度错误".toString());
        }
        // Section offsets count from here; a 300-byte manifest puts section data at byte 314.
        int dataStart = manifestLen + 14;
        if (dataStart > bytes.length) {
            throw new IllegalArgumentException("payload清单被截断".toString());
        }
        String manifestJson = new String(bytes, 14, manifestLen, StandardCharsets.UTF_8);
        JSONObject payloadManifest = new JSONObject(manifestJson);
        if (payloadManifest.getInt("payloadVersion") != 1) {
            throw new IllegalArgumentException("payload版本错误".toString());
        }
        JSONObject contract = payloadManifest.getJSONObject("contract");
        JSONArray sectionList = payloadManifest.getJSONArray("sections");
        LinkedHashMap<String, byte[]> sections = new LinkedHashMap<>();
        int sectionCount = sectionList.length();
        // Sections must be contiguous, each starting where the previous ended, so lengths 50 and
        // 20 require offsets 0 and 50.
        int expectedOffset = 0;
        for (int index = 0; index < sectionCount; index++) {
            JSONObject section = sectionList.getJSONObject(index);
            String name = section.getString("name");
            int offset = section.getInt("offset");
            int length = section.getInt("length");
            // Rejects gaps or overlaps, empty sections and repeated names, so each name maps to
            // one non-empty range.
            if (offset != expectedOffset || length <= 0 || sections.containsKey(name)) {
                throw new IllegalArgumentException("payload分区范围错误".toString());
            }
            int start = offset + dataStart;
            int end = start + length;
            if (end > bytes.length) {
                throw new IllegalArgumentException("payload分区被截断".toString());
            }
            byte[] data = ArraysKt.copyOfRange(bytes, start, end);
            // Section hashes are compared as exact strings against sha256Hex, so they must be
            // upper-case hex.
            if (!Intrinsics.areEqual(section.getString("sha256"), sha256Hex(data))) {
                throw new IllegalArgumentException(("payload分区SHA256错误：" + name).toString());
            }
            sections.put(name, data);
            expectedOffset += length;
        }
        // The sections must end exactly at the end of the plaintext; with an empty sections list
        // this holds only when the manifest is the last thing in the buffer.
        if (dataStart + expectedOffset != bytes.length) {
            throw new IllegalArgumentException("payload存在未引用数据".toString());
        }
        return new ParsedPayload(contract, sections);
    }

    /**
     * Loads the model from the byte array rather than from a file; try-with-resources closes the
     * options and the session, while the shared OrtEnvironment is not closed here.
     */
    public final Map<String, Object> runClassifier(byte[] modelBytes, float[] inputValues, float[] expectedLogits) throws OrtException {
        OrtEnvironment environment = OrtEnvironment.getEnvironment();
        try (OrtSession.SessionOptions options = new OrtSession.SessionOptions();
             OrtSession session = environment.createSession(modelBytes, options)) {
            // Exact set equality, so the model must expose a single input named "input" and a
            // single output named "logits".
            if (!Intrinsics.areEqual(session.getInputNames(), SetsKt.setOf("input"))) {
                throw new IllegalArgumentException("解密模型输入契约错误".toString());
            }
            if (!Intrinsics.areEqual(session.getOutputNames(), SetsKt.setOf("logits"))) {
                throw new IllegalArgumentException("解密模型输出契约错误".toString());
            }
            // The tensor is built from inputValues with the 28 × 3 × 48 × 48 shape; the tensor and
            // the result are closed before the session.
            try (OnnxTensor tensor = OnnxTensor.createTensor(environment, FloatBuffer.wrap(inputValues), new long[]{28, 3, 48, 48});
                 OrtSession.Result result = session.run(MapsKt.mapOf(TuplesKt.to("input", tensor)))) {
                // Index 0 is the only output given the check above; toFloatMatrix rejects anything
                // other than rows of float32.
                float[][] logits = toFloatMatrix(result.get(0).getValue());
                if (logits.length != 28) {
                    throw new IllegalArgumentException("解密模型输出批次错误".toString());
                }
                int rowCount = logits.length;
                double maxError = 0.0d;
                int passCount = 0;
                int valueCount = 0;
                double errSum = 0.0d;
                for (int row = 0; row < rowCount; row++) {
                    float[] logitsRow = logits[row];
                    if (logitsRow.length != 296) {
                        throw new IllegalArgumentException("解密模型输出类别数错误".toString());
                    }
                    // expectedLogits is row-major, so row 2 starts at index 592.
                    int sampleOffset = row * 296;
                    int actualMax = 0;
                    int expectedMax = 0;
                    for (int j = 0; j < 296; j++) {
                        float value = logitsRow[j];
                        float expected = expectedLogits[sampleOffset + j];
                        if (!Float.isFinite(value)) {
                            throw new IllegalArgumentException("解密模型输出包含非有限数".toString());
                        }
                        // The absolute difference per value feeds both the running maximum and the
                        // sum used for the mean.
                        double error = Math.abs(value - expected);
                        maxError = Math.max(maxError, error);
                        errSum += error;
                        valueCount++;
                        // Strict greater-than keeps the first index on ties for both rows, so
                        // equal maxima at classes 3 and 7 both pick 3.
                        if (value > logitsRow[actualMax]) {
                            actualMax = j;
                        }
                        if (expected > expectedLogits[sampleOffset + expectedMax]) {
                            expectedMax = j;
                        }
                    }
                    // A sample passes when both rows pick the same class, however large the value
                    // errors are.
                    if (actualMax == expectedMax) {
                        passCount++;
                    }
                }
                // The mean divides by all 8288 compared values; inference passes only when all 28
                // argmax values match and no value differs by more than 0.0001.
                return MapsKt.mapOf(TuplesKt.to("sampleCount", 28), TuplesKt.to("classCount", 296), TuplesKt.to("argmaxMatchCount", Integer.valueOf(passCount)), TuplesKt.to("logitsMaximumAbsoluteError", Double.valueOf(maxError)), TuplesKt.to("logitsMeanAbsoluteError", Double.valueOf(errSum / valueCount)), TuplesKt.to("logitsMaximumAbsoluteErrorLimit", Double.valueOf(0.0001d)), TuplesKt.to("inferencePassed", Boolean.valueOf(passCount == 28 && maxError <= 0.0001d)));
            }
        }
    }

    /**
     * Expects the value ONNX Runtime gives for a 2-D float tensor, an array of float[] rows; row
     * lengths are left to the caller to check.
     */
    public final float[][] toFloatMatrix(Object output) {
        if (!(output instanceof Object[])) {
            throw new IllegalArgumentException("模型输出不是二维数组".toString());
        }
        Object[] outputRows = (Object[]) output;
        int length = outputRows.length;
        float[][] rows = new float[length][];
        for (int i = 0; i < length; i++) {
            Object row = outputRows[i];
            if (!(row instanceof float[])) {
                throw new IllegalArgumentException("模型输出行不是float32数组".toString());
            }
            rows[i] = (float[]) row;
        }
        return rows;
    }

    /**
     * Hashes the whole array in one call and returns 64 upper-case hex characters.
     */
    public final String sha256Hex(byte[] bytes) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
        Intrinsics.checkNotNullExpressionValue(digest, "digest(...)");
        // A limit of -1 means no truncation, so all 32 digest bytes appear.
        return ArraysKt.joinToString(digest, "", "", "", -1, "...", value -> byteToHexString(value));
    }

    /**
     * Reads in 8192-byte chunks so the file need not fit in memory; the read buffer is zeroed
     * before the stream closes.
     */
    public final String sha256OfFile(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new BufferedInputStream(new FileInputStream(file), 8192)) {
            byte[] buffer = new byte[8192];
            while (true) {
                int len = input.read(buffer);
                if (len < 0) {
                    break;
                }
                digest.update(buffer, 0, len);
            }
            ArraysKt.fill(buffer, (byte) 0, 0, buffer.length);
        }
        byte[] hash = digest.digest();
        Intrinsics.checkNotNullExpressionValue(hash, "digest(...)");
        return ArraysKt.joinToString(hash, "", "", "", -1, "...", value -> byteToHex(value));
    }

    /**
     * Type erasure makes the cast unchecked at run time, so the same checked exception propagates
     * without being declared or wrapped; the method never returns normally.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable exception) throws T {
        throw (T) exception;
    }

    static {
        // US-ASCII encoding gives exactly eight bytes for each magic value, matching the 8-byte
        // reads in parseContainer and parsePayload.
        magicContainer = "KMOCRMDL".getBytes(StandardCharsets.US_ASCII);
        magicPayload = "KMOCRPAY".getBytes(StandardCharsets.US_ASCII);
    }
}
