/*
 * Runs an on-device check that an ONNX classifier kept in the app's private files directory
 * reproduces stored reference logits. verifyFile and sha256 confine each of the model, input and
 * expected-logits files to the baseline directory and match it against a fixed SHA-256
 * fingerprint, and only then does readFloats decode the two vectors. runBaseline feeds a 28 by 3
 * by 48 by 48 tensor through an ONNX Runtime session, reshapes the output with toLogitsMatrix and
 * compares it value by value with the references, returning a report map. describeStatus only
 * reports which files exist, without reading or verifying them.
 */
package app.baseline;

import kotlin.TuplesKt;

import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.collections.ArraysKt;

import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;

import kotlin.jdk7.AutoCloseableKt;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtSession;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

public final class DevBaseline {
    public static final Companion Companion = new Companion(null);
    /**
     * Root of all baseline files: each file accessor resolves a fixed name under it, and
     * verifyFile rejects any file whose canonical path falls outside it.
     */
    public final File dir;

    public DevBaseline(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.dir = new File(context.getFilesDir(), "kumaoocr/dev-baseline");
    }

    /**
     * The byte's bits are formatted as unsigned, so -1 gives FF and 10 gives 0A; the uppercase
     * digits matter because sha256's result is compared case-sensitively with the uppercase
     * constants in runBaseline.
     */
    public static final CharSequence hexByte(byte value) {
        return String.format("%02X", value);
    }

    /**
     * Each flag comes from isFile alone, so true means the file exists, not that its fingerprint
     * or size is correct.
     */
    public final Map<String, Object> describeStatus() {
        return MapsKt.mapOf(TuplesKt.to("baselineId", "edge-inference-v1"), TuplesKt.to("modelReady", modelFile().isFile()), TuplesKt.to("inputReady", inputFile().isFile()), TuplesKt.to("expectedLogitsReady", logitsFile().isFile()), TuplesKt.to("manifestReady", manifestFile().isFile()));
    }

    /**
     * Accepts only an Object[] whose elements are all float[]; the row arrays are stored as they
     * are rather than copied, and row lengths are left for the caller to check.
     */
    public final float[][] toLogitsMatrix(Object output) {
        if (!(output instanceof Object[])) {
            throw new IllegalArgumentException("\u6a21\u578b\u8f93\u51fa\u4e0d\u662f\u4e8c\u7ef4\u6570\u7ec4");
        }
        Object[] rows = (Object[]) output;
        int length = rows.length;
        float[][] matrix = new float[length][];
        int i = 0;
        while (i < length) {
            Object row = rows[i];
            if (!(row instanceof float[])) {
                throw new IllegalArgumentException(("\u6a21\u578b\u8f93\u51fa\u7b2c" + i + "\u9879\u4e0d\u662ffloat32\u6570\u7ec4").toString());
            }
            matrix[i] = (float[]) row;
            i++;
        }
        return matrix;
    }

    public final File logitsFile() {
        return new File(this.dir, "2555-selected-logits-f32le.bin");
    }

    public final File inputFile() {
        return new File(this.dir, "2555-selected-input-f32le.bin");
    }

    public final File manifestFile() {
        return new File(this.dir, "manifest.json");
    }

    public final File modelFile() {
        return new File(this.dir, "kumaoocr-cell-classifier-v1-mobile.onnx");
    }

    /**
     * The file must hold exactly size little-endian float32 values, so size 8288 requires 33152
     * bytes; any other length is rejected before decoding.
     */
    public final float[] readFloats(File file, int size) throws IOException {
        byte[] bytes = FilesKt.readBytes(file);
        if (bytes.length != size * 4) {
            throw new IllegalArgumentException(("\u9636\u6bb51.1\u5411\u91cf\u957f\u5ea6\u9519\u8bef\uff1a" + file.getName() + "\uff0c\u5b9e\u9645 " + bytes.length + " \u5b57\u8282").toString());
        }
        float[] values = new float[size];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(values);
        // Zero the raw bytes once they have been decoded.
        ArraysKt.fill(bytes, (byte) 0, 0, bytes.length);
        return values;
    }

    public final File verifyFile(File file, String expectedSha256) throws IOException, NoSuchAlgorithmException {
        // Both sides are canonicalised so symbolic links and ".." segments are resolved before the
        // containment test.
        Path path = this.dir.getCanonicalFile().toPath();
        // Path.startsWith compares whole name elements, so a sibling directory such as
        // dev-baseline2 does not count as inside the baseline directory.
        if (!file.getCanonicalFile().toPath().startsWith(path)) {
            throw new IllegalArgumentException("\u62d2\u7edd\u8bfb\u53d6App\u79c1\u6709\u57fa\u7ebf\u76ee\u5f55\u4e4b\u5916\u7684\u6587\u4ef6");
        }
        if (!file.isFile()) {
            throw new IllegalArgumentException(("\u9636\u6bb51.1\u57fa\u7ebf\u6587\u4ef6\u4e0d\u5b58\u5728\uff1a" + file.getName()).toString());
        }
        // Hashing runs only after the containment and existence checks, so nothing outside the
        // directory is ever read.
        String sha256 = sha256(file);
        if (!Intrinsics.areEqual(sha256, expectedSha256)) {
            throw new IllegalArgumentException(("\u9636\u6bb51.1\u57fa\u7ebf\u6587\u4ef6\u6307\u7eb9\u9519\u8bef\uff1a" + file.getName() + "\uff0c\u5b9e\u9645 " + sha256).toString());
        }
        return file;
    }

    /**
     * Streams the file through the digest in 8192-byte chunks, so large model files are never
     * loaded whole here.
     */
    public final String sha256(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        InputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(file), 8192);
        try {
            byte[] buffer = new byte[8192];
            while (true) {
                int read = bufferedInputStream.read(buffer);
                if (read < 0) {
                    break;
                }
                messageDigest.update(buffer, 0, read);
            }
            ArraysKt.fill(buffer, (byte) 0, 0, buffer.length);
        } catch (Throwable th) {
            // On failure the stream is closed with the original error kept as primary, then the
            // error is rethrown; the normal path closes it after the loop.
            CloseableKt.closeFinally(bufferedInputStream, th);
            throw th;
        }
        CloseableKt.closeFinally(bufferedInputStream, null);
        byte[] digest = messageDigest.digest();
        Intrinsics.checkNotNullExpressionValue(digest, "digest(...)");
        // No separator and a limit of -1 (no truncation) yield the full 64-character uppercase hex
        // string.
        return ArraysKt.joinToString(digest, "", "", "", -1, "...", value -> hexByte(value));
    }

    /**
     * All three fingerprints are checked before any content is read, so a tampered or missing file
     * fails early with no session created.
     */
    public final Map<String, Object> runBaseline() throws ai.onnxruntime.OrtException, IOException, NoSuchAlgorithmException {
        File model = verifyFile(modelFile(), "50963EC2B60AB6360D52687B6AE9349BFB7C174785CE3D3E97576D60FBB8669D");
        File input = verifyFile(inputFile(), "0018FE9357E0E622780D6DA4BC9F10CABC3617BA9E4383302C49F7359FAEF1B2");
        File logits = verifyFile(logitsFile(), "B69536A78BA83124E3C2216DC315EC22EEA9ECF395F277ACC8999FF2E2987F53");
        byte[] modelBytes = FilesKt.readBytes(model);
        // 193536 is 28 * 3 * 48 * 48, the element count of the input tensor shape below.
        float[] inputValues = readFloats(input, 193536);
        // 8288 is 28 samples * 296 classes, stored row-major so that sample s, class c sits at s *
        // 296 + c.
        float[] expectedLogits = readFloats(logits, 8288);
        OrtEnvironment environment = OrtEnvironment.getEnvironment();
        Map<String, Object> report;
        long elapsed;
        try {
            // Timing starts before the session options are created, so elapsed covers session
            // creation, inference and the comparison loop.
            long start = System.nanoTime();
            OrtSession.SessionOptions sessionOptions = new OrtSession.SessionOptions();
            try {
                OrtSession session = environment.createSession(modelBytes, sessionOptions);
                try {
                    // The raw model bytes are cleared as soon as the session exists; they are
                    // cleared again in both exit paths further down.
                    ArraysKt.fill(modelBytes, (byte) 0, 0, modelBytes.length);
                    // The model must expose exactly one input named "input" and one output named
                    // "logits", matching the map passed to run and the result.get(0) call below.
                    if (!Intrinsics.areEqual(session.getInputNames(), SetsKt.setOf("input"))) {
                        throw new IllegalArgumentException(("\u6a21\u578b\u8f93\u5165\u4e0d\u5339\u914d\uff1a" + session.getInputNames()).toString());
                    }
                    if (!Intrinsics.areEqual(session.getOutputNames(), SetsKt.setOf("logits"))) {
                        throw new IllegalArgumentException(("\u6a21\u578b\u8f93\u51fa\u4e0d\u5339\u914d\uff1a" + session.getOutputNames()).toString());
                    }
                    OnnxTensor tensor = OnnxTensor.createTensor(environment, FloatBuffer.wrap(inputValues), new long[]{28, 3, 48, 48});
                    try {
                        OrtSession.Result result = session.run(MapsKt.mapOf(TuplesKt.to("input", tensor)));
                        try {
                            // With the single "logits" output verified above, index 0 is that
                            // output.
                            float[][] logitsMatrix = toLogitsMatrix(result.get(0).getValue());
                            if (logitsMatrix.length != 28) {
                                throw new IllegalArgumentException(("\u6a21\u578b\u8f93\u51fa\u6279\u6b21\u9519\u8bef\uff1a" + logitsMatrix.length).toString());
                            }
                            int matchCount = 0;
                            double maxError = 0.0d;
                            double errorSum = 0.0d;
                            int valueCount = 0;
                            // Compare each sample's logits with the expected ones and count matching argmax classes.
                            for (int sample = 0; sample < 28; sample++) {
                                float[] row = logitsMatrix[sample];
                                if (row.length != 296) {
                                    throw new IllegalArgumentException(("\u7b2c" + sample + "\u9879\u8f93\u51fa\u7c7b\u522b\u6570\u9519\u8bef\uff1a" + row.length).toString());
                                }
                                // For example, sample 3 starts at 3 * 296 = 888 in the flat
                                // expected array.
                                int offset = sample * 296;
                                int actualArgmax = 0;
                                int expectedArgmax = 0;
                                for (int cls = 0; cls < 296; cls++) {
                                    float actual = row[cls];
                                    float expected = expectedLogits[offset + cls];
                                    // Math.abs(NaN) <= MAX_VALUE is false and infinity exceeds
                                    // MAX_VALUE, so this rejects both NaN and infinite outputs.
                                    if (!(Math.abs(actual) <= Float.MAX_VALUE)) {
                                        throw new IllegalArgumentException(("\u7b2c" + sample + "\u9879\u7b2c" + cls + "\u7c7b\u8f93\u51fa\u4e0d\u662f\u6709\u9650\u6570").toString());
                                    }
                                    double error = Math.abs(actual - expected);
                                    maxError = Math.max(maxError, error);
                                    errorSum += error;
                                    valueCount++;
                                    // The strict comparison keeps the first index on ties, and the
                                    // same rule applies to the expected argmax, so equal rows
                                    // agree.
                                    if (actual > row[actualArgmax]) {
                                        actualArgmax = cls;
                                    }
                                    if (expected > expectedLogits[offset + expectedArgmax]) {
                                        expectedArgmax = cls;
                                    }
                                }
                                if (actualArgmax == expectedArgmax) {
                                    matchCount++;
                                }
                            }
                            // valueCount is 28 * 296 = 8288 here, since any wrong row length
                            // throws before the loop finishes.
                            double meanError = errorSum / valueCount;
                            // Passing needs both all 28 top-class matches and a worst-case
                            // absolute difference of at most 1e-4; meanError is reported but not
                            // tested.
                            boolean passed = matchCount == 28 && maxError <= 1.0E-4d;
                            report = MapsKt.mapOf(TuplesKt.to("baselineId", "edge-inference-v1"), TuplesKt.to("sampleCount", 28), TuplesKt.to("classCount", 296), TuplesKt.to("argmaxMatchCount", Integer.valueOf(matchCount)), TuplesKt.to("maxAbsoluteError", Double.valueOf(maxError)), TuplesKt.to("meanAbsoluteError", Double.valueOf(meanError)), TuplesKt.to("maxAbsoluteErrorLimit", Double.valueOf(1.0E-4d)), TuplesKt.to("passed", Boolean.valueOf(passed)));
                        } catch (Throwable th) {
                            AutoCloseableKt.closeFinally(result, th);
                            throw th;
                        }
                        AutoCloseableKt.closeFinally(result, null);
                    } catch (Throwable th2) {
                        AutoCloseableKt.closeFinally(tensor, th2);
                        throw th2;
                    }
                    AutoCloseableKt.closeFinally(tensor, null);
                } catch (Throwable th3) {
                    AutoCloseableKt.closeFinally(session, th3);
                    throw th3;
                }
                AutoCloseableKt.closeFinally(session, null);
            } catch (Throwable th4) {
                AutoCloseableKt.closeFinally(sessionOptions, th4);
                throw th4;
            }
            AutoCloseableKt.closeFinally(sessionOptions, null);
            elapsed = System.nanoTime() - start;
        } catch (Throwable th5) {
            // Clears model, input and reference data on the failure path too before rethrowing, so
            // no exit path leaves them populated.
            ArraysKt.fill(modelBytes, (byte) 0, 0, modelBytes.length);
            ArraysKt.fill(inputValues, 0.0f, 0, inputValues.length);
            ArraysKt.fill(expectedLogits, 0.0f, 0, expectedLogits.length);
            throw th5;
        }
        ArraysKt.fill(modelBytes, (byte) 0, 0, modelBytes.length);
        ArraysKt.fill(inputValues, 0.0f, 0, inputValues.length);
        ArraysKt.fill(expectedLogits, 0.0f, 0, expectedLogits.length);
        // report is assigned only on the success path; every failure has already thrown.
        if (report == null) {
            throw new IllegalArgumentException("Required value was null.");
        }
        // Nanoseconds are divided by 1e6 to give milliseconds as a double, so 2,500,000 ns is
        // reported as 2.5.
        return MapsKt.plus(report, MapsKt.mapOf(TuplesKt.to("elapsedMs", elapsed / 1E06)));
    }

    /**
     * Has no members; the marker constructor just delegates to the no-argument one.
     */
    public static final class Companion {

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public Companion() {
        }
    }
}
