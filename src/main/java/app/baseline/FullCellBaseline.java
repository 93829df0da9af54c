/*
 * Runs a fixed on-device check: a single 1280×1684 RGBA image is cut into 51×52 = 2652 cells, each
 * cell is classified by an ONNX model restricted to 14 allowed classes, and the predictions are
 * compared with stored reference indexes and per-label counts. Every input file is located in one
 * private directory and must pass a SHA-256 check before it is read. evaluate drives the whole
 * path: it verifies the files, loads labels and indexes, drops the alpha channel, asks
 * CropBaseline for 48×48 crops in batches of 64, runs the session, and then builds a report map
 * with timings. Large buffers are zeroed in finally blocks whether the run succeeds or throws.
 */
package app.baseline;

import kotlin.TuplesKt;

import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;

import kotlin.jdk7.AutoCloseableKt;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

import android.content.Context;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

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
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

import org.json.JSONArray;
import org.json.JSONException;

public final class FullCellBaseline {
    public static final Companion Companion = new Companion(null);

    /**
     * The 13 codes that, together with NON_CODE, make up the 14 classes evaluate may predict; the
     * count check in evaluate depends on every one of them appearing in the labels file.
     */
    public static final Set<String> candidateCodes = SetsKt.setOf(
            "C16",
            "C20",
            "C23",
            "C24",
            "C25",
            "E11",
            "E18",
            "F9",
            "F19",
            "F24",
            "G14",
            "H2",
            "H7"
    );

    /**
     * Reference histogram of predicted labels, with NON_CODE reported under EMPTY; the values add
     * up to 2652 (168+203+…+140), one per cell.
     */
    public static final Map<String, Integer> expectedCounts = MapsKt.mapOf(
            TuplesKt.to("C16", 168),
            TuplesKt.to("C20", 203),
            TuplesKt.to("C23", 213),
            TuplesKt.to("C24", 183),
            TuplesKt.to("C25", 14),
            TuplesKt.to("E11", 16),
            TuplesKt.to("E18", 378),
            TuplesKt.to("EMPTY", 692),
            TuplesKt.to("F9", 104),
            TuplesKt.to("F19", 79),
            TuplesKt.to("F24", 57),
            TuplesKt.to("G14", 43),
            TuplesKt.to("H2", 362),
            TuplesKt.to("H7", 140)
    );

    /**
     * Root of every fixture file; verifyChecksum refuses any file whose canonical path lies
     * outside it.
     */
    public final File baseDir;

    public final CropBaseline cropper;

    public FullCellBaseline(Context context) {
        baseDir = new File(context.getFilesDir(), "kumaoocr/full-cell-baseline");
        cropper = new CropBaseline(context);
    }

    public final File imageFile() {
        return new File(baseDir, "2555.jpg");
    }

    public final File modelFile() {
        return new File(baseDir, "kumaoocr-cell-classifier-v1-mobile.onnx");
    }

    public final File labelsFile() {
        return new File(baseDir, "kumaoocr-cell-classifier-v1.labels.json");
    }

    public final File expectedIndexFile() {
        return new File(baseDir, "2555-full-label-index-u16le.bin");
    }

    /**
     * Only checks that the four files exist and are regular files; no hashing happens here, so
     * true flags do not mean evaluate will pass.
     */
    public final Map<String, Object> status() {
        return MapsKt.mapOf(
                TuplesKt.to("baselineId", "android-full-cell-v1"),
                TuplesKt.to("imageReady", imageFile().isFile()),
                TuplesKt.to("modelReady", modelFile().isFile()),
                TuplesKt.to("labelsReady", labelsFile().isFile()),
                TuplesKt.to("expectedIndexesReady", expectedIndexFile().isFile())
        );
    }

    /**
     * The image is hashed before its path is reported, and the width and height returned are the
     * same constants evaluate insists on.
     */
    public final Map<String, Object> describeFixture() throws IOException, NoSuchAlgorithmException {
        File file = verifyChecksum(imageFile(), "0092F36194DF9A3F0238A107F6CE2DD8F96F5DB975B9CD4AA305361019E1AEDD");
        return MapsKt.mapOf(
                TuplesKt.to("baselineId", "android-full-cell-v1"),
                TuplesKt.to("imagePath", file.getAbsolutePath()),
                TuplesKt.to("expectedWidth", 1280),
                TuplesKt.to("expectedHeight", 1684)
        );
    }

    public final Map<String, Object> evaluate(byte[] rgba, int width, int height)
            throws OrtException, IOException, NoSuchAlgorithmException, JSONException {
        // The cell grid and crop layout assume this exact decoded size, so any other size is
        // rejected before any file is touched.
        if (width != 1280 || height != 1684) {
            throw new IllegalArgumentException(("Flutter解码尺寸错误：" + width + "x" + height).toString());
        }
        // Four bytes per pixel: 1280×1684×4 = 8,622,080 bytes are expected.
        if (rgba.length != width * height * 4) {
            throw new IllegalArgumentException(("Flutter RGBA长度错误：" + rgba.length).toString());
        }
        // All three files are hash-checked before any of them is parsed; a mismatch throws and
        // nothing is loaded.
        File verifiedModel = verifyChecksum(modelFile(), "50963EC2B60AB6360D52687B6AE9349BFB7C174785CE3D3E97576D60FBB8669D");
        File verifiedLabels = verifyChecksum(labelsFile(), "B498D3BBC3EFB5858A59D82B4DF8144526F48097947CC2E2D7441378A4B36FDB");
        File verifiedIndexes = verifyChecksum(expectedIndexFile(), "66396D447D6CABE8433FD1F69007CFC13B41051117FE0E29C9CF706827305A1B");
        byte[] modelBytes = FilesKt.readBytes(verifiedModel);
        List<String> labels = readLabels(verifiedLabels);
        // 2652 reference label indexes, two bytes each, so the file must be exactly 5304 bytes.
        int[] indexes = readIndexes(verifiedIndexes, 2652);
        // Only the candidate codes and the non-code class take part in the prediction
        Iterable<Integer> labelIndexes = CollectionsKt.getIndices(labels);
        Collection<Integer> allowed = new ArrayList<>();
        for (Integer index : labelIndexes) {
            int labelIndex = index;
            // readLabels guarantees unique labels, so each candidate code and NON_CODE can add at
            // most one index here.
            if (candidateCodes.contains(labels.get(labelIndex)) || Intrinsics.areEqual(labels.get(labelIndex), "NON_CODE")) {
                allowed.add(index);
            }
        }
        // Indexes come out in ascending label-file order; because NON_CODE is always the last
        // label (index 295), it is the last allowed class.
        int[] allowedClasses = CollectionsKt.toIntArray(allowed);
        if (allowedClasses.length != 14) {
            throw new IllegalArgumentException(("候选类别数量错误：" + allowedClasses.length).toString());
        }
        byte[] rgb = new byte[width * height * 3];
        int[] predicted = new int[2652];
        try {
            long convertStart = System.nanoTime();
            // Drop the alpha channel
            int dst = 0;
            // src steps through 4-byte RGBA pixels while dst steps through 3-byte RGB ones, e.g.
            // the second pixel moves from bytes 4–6 to bytes 3–5.
            for (int src = 0; src < rgba.length; src += 4) {
                rgb[dst] = rgba[src];
                rgb[dst + 1] = rgba[src + 1];
                rgb[dst + 2] = rgba[src + 2];
                dst += 3;
            }
            long rgbaToRgbNanos = System.nanoTime() - convertStart;
            long cropNanos = 0L;
            long inferenceNanos = 0L;
            int batchCount = 0;
            OrtEnvironment environment = OrtEnvironment.getEnvironment();
            // The options object is closed on both the success and the failure path below, after
            // the session itself is closed.
            OrtSession.SessionOptions sessionOptions = new OrtSession.SessionOptions();
            long sessionInitNanos;
            try {
                long sessionStart = System.nanoTime();
                OrtSession session = environment.createSession(modelBytes, sessionOptions);
                sessionInitNanos = System.nanoTime() - sessionStart;
                if (session == null) {
                    throw new IllegalArgumentException("Required value was null.");
                }
                try {
                    // Input and output names must match exactly, because the tensor is fed under
                    // "input" and the first result is read as the logits.
                    if (!Intrinsics.areEqual(session.getInputNames(), SetsKt.setOf("input"))) {
                        throw new IllegalArgumentException(("模型输入不匹配：" + session.getInputNames()).toString());
                    }
                    if (!Intrinsics.areEqual(session.getOutputNames(), SetsKt.setOf("logits"))) {
                        throw new IllegalArgumentException(("模型输出不匹配：" + session.getOutputNames()).toString());
                    }
                    // Classify the cells in batches of at most 64
                    int start = 0;
                    // 2652 cells at 64 per batch give 42 batches: 41 full ones and a final batch
                    // of 28 cells (2652 − 41×64).
                    while (start < 2652) {
                        int end = Math.min(start + 64, 2652);
                        int batchSize = end - start;
                        int[] cellIndexes = new int[batchSize];
                        for (int j = 0; j < batchSize; j++) {
                            cellIndexes[j] = start + j;
                        }
                        long cropStart = System.nanoTime();
                        // The returned array is wrapped as a batchSize×3×48×48 tensor, so it must
                        // hold batchSize×6912 floats; a full batch is 442,368 floats, i.e. the
                        // 1,769,472 bytes reported as maximumBatchInputBytes.
                        float[] batchInput = CropBaseline.renderWithDefaults(this.cropper, rgb, cellIndexes, 0, 0, 0, 0, 0.0d, 0.0d, 0.0d, 0.0d, 1020, null);
                        cropNanos += System.nanoTime() - cropStart;
                        long inferenceStart = System.nanoTime();
                        try {
                            OnnxTensor tensor = OnnxTensor.createTensor(environment, FloatBuffer.wrap(batchInput), new long[]{batchSize, 3, 48, 48});
                            try {
                                // The session has exactly one input, so a single-entry map is
                                // enough.
                                OrtSession.Result result = session.run(MapsKt.mapOf(TuplesKt.to("input", tensor)));
                                try {
                                    // Index 0 is the only output, already checked to be named
                                    // "logits"; toLogitRows gives one float array per cell.
                                    float[][] logitRows = toLogitRows(result.get(0).getValue());
                                    if (logitRows.length != batchSize) {
                                        throw new IllegalArgumentException(("模型输出批次错误：" + logitRows.length).toString());
                                    }
                                    for (int row = 0; row < logitRows.length; row++) {
                                        float[] logits = logitRows[row];
                                        // Each row must have one score per label, 296 in all, so
                                        // class indexes can be used directly as positions.
                                        if (logits.length != 296) {
                                            throw new IllegalArgumentException(("模型输出类别数错误：" + logits.length).toString());
                                        }
                                        // Arg max over the allowed classes only
                                        int best = allowedClasses[0];
                                        for (int k = 1; k < allowedClasses.length; k++) {
                                            int classIndex = allowedClasses[k];
                                            float score = logits[classIndex];
                                            if (!Float.isFinite(score)) {
                                                throw new IllegalArgumentException("模型输出包含非有限数".toString());
                                            }
                                            if (score > logits[best]) {
                                                best = classIndex;
                                            }
                                        }
                                        // The loop above checks only the classes from k = 1 on, so
                                        // the starting class is checked for finiteness here.
                                        if (!Float.isFinite(logits[best])) {
                                            throw new IllegalArgumentException("模型输出包含非有限数".toString());
                                        }
                                        // start + row maps the batch row back to its global cell
                                        // number, the same order as cellIndexes.
                                        predicted[start + row] = best;
                                    }
                                } catch (Throwable th) {
                                    // closeFinally closes the result and, if closing also fails,
                                    // attaches that failure to the original throwable before it is
                                    // rethrown.
                                    AutoCloseableKt.closeFinally(result, th);
                                    throw th;
                                }
                                AutoCloseableKt.closeFinally(result, null);
                            } catch (Throwable th) {
                                AutoCloseableKt.closeFinally(tensor, th);
                                throw th;
                            }
                            AutoCloseableKt.closeFinally(tensor, null);
                            // Inference time is added only for batches that finish; a failed batch
                            // throws out of the whole evaluation.
                            inferenceNanos += System.nanoTime() - inferenceStart;
                        } finally {
                            // The batch buffer is zeroed whether or not inference succeeded.
                            ArraysKt.fill(batchInput, 0.0f, 0, batchInput.length);
                        }
                        batchCount++;
                        start = end;
                    }
                } catch (Throwable th) {
                    AutoCloseableKt.closeFinally(session, th);
                    throw th;
                }
                AutoCloseableKt.closeFinally(session, null);
            } catch (Throwable th) {
                sessionOptions.close();
                throw th;
            }
            sessionOptions.close();
            LinkedHashMap<String, Integer> summary = new LinkedHashMap<>();
            int labelMatchCount = 0;
            for (int cell = 0; cell < 2652; cell++) {
                // A cell counts as a match only when its predicted class index equals the stored
                // reference index exactly.
                if (predicted[cell] == indexes[cell]) {
                    labelMatchCount++;
                }
                String label = labels.get(predicted[cell]);
                // Renamed so the histogram uses the same key as expectedCounts.
                if (Intrinsics.areEqual(label, "NON_CODE")) {
                    label = "EMPTY";
                }
                Integer count = summary.get(label);
                summary.put(label, Integer.valueOf((count != null ? count.intValue() : 0) + 1));
            }
            SortedMap<String, Integer> sortedSummary = MapsKt.toSortedMap(summary);
            // Both maps are compared as sorted maps, so any missing, extra or miscounted label
            // makes this false.
            boolean summaryMatches = Intrinsics.areEqual(sortedSummary, MapsKt.toSortedMap(expectedCounts));
            // passed needs all 2652 cells to match their reference index and the histogram to
            // match; timings are converted from nanoseconds to milliseconds.
            return MapsKt.mapOf(TuplesKt.to("baselineId", "android-full-cell-v1"), TuplesKt.to("rows", 51), TuplesKt.to("columns", 52), TuplesKt.to("cellCount", 2652), TuplesKt.to("classCount", 296), TuplesKt.to("allowedClassCount", Integer.valueOf(allowedClasses.length)), TuplesKt.to("batchSize", 64), TuplesKt.to("batchCount", Integer.valueOf(batchCount)), TuplesKt.to("labelMatchCount", Integer.valueOf(labelMatchCount)), TuplesKt.to("summaryMatches", Boolean.valueOf(summaryMatches)), TuplesKt.to("summary", sortedSummary), TuplesKt.to("rgbaToRgbMs", Double.valueOf(rgbaToRgbNanos / 1000000.0d)), TuplesKt.to("sessionInitMs", Double.valueOf(sessionInitNanos / 1000000.0d)), TuplesKt.to("cropMs", Double.valueOf(cropNanos / 1000000.0d)), TuplesKt.to("inferenceMs", Double.valueOf(inferenceNanos / 1000000.0d)), TuplesKt.to("maximumBatchInputBytes", 1769472), TuplesKt.to("passed", Boolean.valueOf(labelMatchCount == 2652 && summaryMatches)));
        } finally {
            // Wipe the image, model and label buffers
            ArraysKt.fill(rgba, (byte) 0, 0, rgba.length);
            // The caller's rgba array is also zeroed above, so its pixels cannot be reused after
            // this call, even when it returns normally.
            ArraysKt.fill(rgb, (byte) 0, 0, rgb.length);
            ArraysKt.fill(modelBytes, (byte) 0, 0, modelBytes.length);
            ArraysKt.fill(indexes, 0, 0, indexes.length);
            ArraysKt.fill(predicted, 0, 0, predicted.length);
        }
    }

    /**
     * Strips a leading U+FEFF before parsing the JSON array, then requires exactly 296 distinct
     * strings with NON_CODE last; evaluate's class mapping relies on all three rules.
     */
    public final List<String> readLabels(File file) throws IOException, JSONException {
        JSONArray jsonArray = new JSONArray(StringsKt.removePrefix(FilesKt.readText(file, Charsets.UTF_8), "\ufeff"));
        int length = jsonArray.length();
        ArrayList<String> list = new ArrayList<>(length);
        for (int i = 0; i < length; i++) {
            list.add(jsonArray.getString(i));
        }
        if (list.size() != 296 || CollectionsKt.toSet(list).size() != 296) {
            throw new IllegalArgumentException("模型标签必须包含296个唯一值".toString());
        }
        if (Intrinsics.areEqual(CollectionsKt.last(list), "NON_CODE")) {
            return list;
        }
        throw new IllegalArgumentException("最后一个模型标签必须是NON_CODE".toString());
    }

    /**
     * Decodes count unsigned 16-bit little-endian values and throws unless the file length is
     * exactly count×2 bytes.
     */
    public final int[] readIndexes(File file, int count) throws IOException {
        byte[] bytes = FilesKt.readBytes(file);
        if (bytes.length != count * 2) {
            throw new IllegalArgumentException(("阶段1.5标签索引长度错误：" + bytes.length).toString());
        }
        short[] shorts = new short[count];
        // Little-endian order means the low byte comes first: bytes 0x27, 0x01 decode to 0x0127 =
        // 295.
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts);
        // The raw bytes are zeroed once decoded into shorts.
        ArraysKt.fill(bytes, (byte) 0, 0, bytes.length);
        int[] result = new int[count];
        for (int i = 0; i < count; i++) {
            // Masking with 65535 reads each short as unsigned, so values from 32768 to 65535 do
            // not turn negative.
            result[i] = shorts[i] & 65535;
        }
        return result;
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the containment check, and
     * Path.startsWith compares whole name elements, so a sibling directory whose name only begins
     * with the same text does not pass.
     */
    public final File verifyChecksum(File file, String expectedHash) throws IOException, NoSuchAlgorithmException {
        Path basePath = baseDir.getCanonicalFile().toPath();
        if (!file.getCanonicalFile().toPath().startsWith(basePath)) {
            throw new IllegalArgumentException("拒绝读取App私有全量基线目录之外的文件".toString());
        }
        if (!file.isFile()) {
            throw new IllegalArgumentException(("阶段1.5基线文件不存在：" + file.getName()).toString());
        }
        String actualHash = sha256Hex(file);
        // The comparison is exact and case-sensitive, so expected hashes must be written in the
        // uppercase hex that sha256Hex produces.
        if (Intrinsics.areEqual(actualHash, expectedHash)) {
            return file;
        }
        // The error includes the actual hash so a mismatch can be compared with the expected
        // value.
        throw new IllegalArgumentException(("阶段1.5基线文件指纹错误：" + file.getName() + "，实际 " + actualHash).toString());
    }

    /**
     * Streams the file in 8 KB chunks, so large model files never need to be held whole for
     * hashing.
     */
    public final String sha256Hex(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        InputStream inputStream = new BufferedInputStream(new FileInputStream(file), 8192);
        try {
            byte[] buffer = new byte[8192];
            while (true) {
                int read = inputStream.read(buffer);
                if (read < 0) {
                    break;
                }
                messageDigest.update(buffer, 0, read);
            }
            // Zeroes the read buffer only once the loop ends without an exception.
            ArraysKt.fill(buffer, (byte) 0, 0, buffer.length);
        } catch (Throwable th) {
            CloseableKt.closeFinally(inputStream, th);
            throw th;
        }
        CloseableKt.closeFinally(inputStream, null);
        byte[] digest = messageDigest.digest();
        // A limit of -1 means no truncation: all 32 digest bytes become 64 uppercase hex
        // characters.
        return ArraysKt.joinToString(digest, "", "", "", -1, "...", value -> toHexByte(value));
    }

    public static final CharSequence toHexByte(byte value) {
        // %02X prints a byte as its unsigned value, so -1 becomes "FF" rather than a sign-extended
        // int.
        return String.format("%02X", value);
    }

    /**
     * Expects the value of a 2-D float tensor, i.e. an Object[] whose elements are float[] rows;
     * anything else throws, naming the position of the first row that is not a float[].
     */
    public final float[][] toLogitRows(Object output) {
        if (!(output instanceof Object[])) {
            throw new IllegalArgumentException("模型输出不是二维数组".toString());
        }
        Object[] rows = (Object[]) output;
        float[][] result = new float[rows.length][];
        int length = rows.length;
        for (int i = 0; i < length; i++) {
            Object row = rows[i];
            if (!(row instanceof float[])) {
                throw new IllegalArgumentException(("模型输出第" + i + "项不是float32数组").toString());
            }
            result[i] = (float[]) row;
        }
        return result;
    }

    /**
     * Holds no members; the marker constructor only delegates to the no-argument one.
     */
    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public Companion() {}
    }
}
