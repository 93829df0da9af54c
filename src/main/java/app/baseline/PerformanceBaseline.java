/*
 * Measures how an ONNX cell classifier performs on the device across a fixed grid of cells in
 * known sample images, and reports timings, memory readings and a prediction checksum as
 * string-keyed maps. The model and sample files live in the app's private baseline directory, and
 * each is checked against a hard-coded SHA-256 hex digest before use. A caller lists the verified
 * samples with availableSamples, decodes the chosen image itself, and passes its RGBA bytes to
 * runBenchmark. runBenchmark converts the pixels to RGB, scales the spec's grid geometry to the
 * decoded size, has CropBaseline render the cells in batches of 64, runs each batch and checks the
 * logits. status only checks that the files exist and does no hashing.
 */
package app.baseline;

import kotlin.Pair;
import kotlin.TuplesKt;

import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;

import kotlin.jdk7.AutoCloseableKt;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtSession;
import ai.onnxruntime.OrtException;

import android.content.Context;
import android.os.Debug;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.FloatBuffer;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Holds no mutable state beyond its two final fields, so the per-run counters all live as locals
 * inside runBenchmark.
 */
public final class PerformanceBaseline {

    public static final Companion companion;

    /**
     * Every file this class reads must resolve inside this directory, and verifyFile enforces
     * that.
     */
    public final File baseDir;
    /**
     * Turns RGB pixels plus a cell grid into float input for the model, one batch of cell indexes
     * at a time.
     */
    public final CropBaseline cropper;

    /**
     * Grid geometry is given in source-image pixels: 100 rows by 87 columns, giving 8700 cells,
     * with each cell about 11.65 by 11.68 pixels.
     */
    public static final SampleSpec jou8Spec;

    /**
     * A 104 by 104 grid, giving 10816 cells, on a 4380x4996 source, so any decode of it must be
     * downscaled to pass the 2048 limit in runBenchmark.
     */
    public static final SampleSpec sample845Spec;

    /**
     * Listing order is jou8 then 845; availableSamples keeps this order, and runBenchmark searches
     * the whole list for the id.
     */
    public static final List<SampleSpec> samples;

    static {
        companion = new PerformanceBaseline.Companion();
        jou8Spec = new PerformanceBaseline.SampleSpec(
            "jou8",
            "jou8.jfif",
            "6CEF98C88B074D8CC5E881EFB2F47944FDC701E38C0A94362C9EB769269ADBAB",
            1080,
            1482,
            100,
            87,
            25.64639498432602,
            31.682904059511994,
            11.646394984326019,
            11.682904059511994
        );
        sample845Spec = new PerformanceBaseline.SampleSpec(
            "845",
            "845.png",
            "CD2C6E03D588B67379647F91C6CF632761FCC60EABA541E91A39FAA1090D2866",
            4380,
            4996,
            104,
            104,
            109.0,
            211.0,
            40.00961538461539,
            39.97859416445623
        );
        samples = CollectionsKt.listOf(new PerformanceBaseline.SampleSpec[]{jou8Spec, sample845Spec});
    }

    public PerformanceBaseline(Context context) {
        // Resolves to a fixed subdirectory of the app's internal files directory; the directory is
        // not created here.
        this.baseDir = new File(context.getFilesDir(), "kumaoocr/performance-baseline");
        this.cropper = new CropBaseline(context);
    }

    /**
     * Formats one digest byte as exactly two uppercase hex digits, so a negative byte such as -1
     * becomes FF. This matches the uppercase digests that verifyFile compares against
     * case-sensitively.
     */
    public static final CharSequence toHex(byte value) {
        return String.format("%02X", value);
    }

    /**
     * Reads the process's total proportional set size in kilobytes from Android's Debug API.
     */
    public final int totalPssKb() {
        Debug.MemoryInfo info = new Debug.MemoryInfo();
        Debug.getMemoryInfo(info);
        return info.getTotalPss();
    }

    /**
     * Heap in use is allocated minus free, in bytes. The value moves with garbage collection, so
     * the peaks recorded from it are only the highest values seen at the sampling points.
     */
    public final long usedJavaHeap() {
        Runtime runtime = Runtime.getRuntime();
        return runtime.totalMemory() - runtime.freeMemory();
    }

    /**
     * Returns one six-entry map per sample whose file exists and whose hash matches. Any mismatch
     * throws instead of skipping the sample.
     */
    public final List<Map<String, Object>> availableSamples() throws IOException, NoSuchAlgorithmException {
        // The model is verified first, so a missing or altered model makes even the listing fail,
        // although the model bytes are not used here.
        this.verifyFile(this.modelFile(), "50963EC2B60AB6360D52687B6AE9349BFB7C174785CE3D3E97576D60FBB8669D");
        ArrayList<SampleSpec> present = new ArrayList<>();
        for (SampleSpec candidate : samples) {
            // Existence alone filters at this point; a file that is present but wrong is caught by
            // the hash check below, not dropped.
            if (this.sampleFile(candidate).isFile()) {
                present.add(candidate);
            }
        }

        ArrayList<Map<String, Object>> result = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(present, 10));
        int size = present.size();
        int index = 0;

        while (index < size) {
            Pair[] entries = new Pair[6];
            SampleSpec spec = present.get(index);
            index++;
            // A hash mismatch or a path outside baseDir throws IllegalArgumentException and aborts
            // the whole list.
            File sample = this.verifyFile(this.sampleFile(spec), spec.getSha256());
            entries[0] = TuplesKt.to("sampleId", spec.getId());
            entries[1] = TuplesKt.to("imagePath", sample.getAbsolutePath());
            entries[2] = TuplesKt.to("sourceWidth", spec.getSourceWidth());
            entries[3] = TuplesKt.to("sourceHeight", spec.getSourceHeight());
            entries[4] = TuplesKt.to("rows", spec.getRows());
            entries[5] = TuplesKt.to("columns", spec.getColumns());
            result.add(MapsKt.mapOf(entries));
        }

        return result;
    }

    /**
     * The caller decodes the image and passes tightly packed RGBA bytes of size decodedWidth by
     * decodedHeight. The rgba array is zeroed before this method returns or throws, so the caller
     * must not rely on its contents afterwards.
     */
    public final Map<String, Object> runBenchmark(String sampleId, byte[] rgba, int decodedWidth, int decodedHeight) throws OrtException, IOException, NoSuchAlgorithmException {
        // A sample is only accepted when exactly one spec carries the requested id
        SampleSpec spec = null;
        boolean found = false;
        for (SampleSpec candidate : samples) {
            if (!Objects.equals(candidate.getId(), sampleId)) {
                continue;
            }
            // A second spec with the same id clears the match, so duplicate ids are rejected by
            // the null check below, just like an unknown id.
            if (found) {
                spec = null;
                break;
            }
            spec = candidate;
            found = true;
        }

        if (spec == null) {
            throw new IllegalArgumentException("未知性能样本：" + sampleId);
        }

        // A decode may shrink the source but never enlarge it, and each side must be at least 1.
        if (1 > decodedWidth || decodedWidth > spec.getSourceWidth() || 1 > decodedHeight || decodedHeight > spec.getSourceHeight()) {
            throw new IllegalArgumentException("性能样本解码尺寸错误：" + decodedWidth + "x" + decodedHeight);
        }

        // For the 845 sample, a width of 1095 passes this check and gives scaleX 4.0 below; the
        // full 4380 width is rejected.
        if (Math.max(decodedWidth, decodedHeight) > 2048) {
            throw new IllegalArgumentException("性能样本超过分析分辨率上限");
        }

        int pixelCount = decodedWidth * decodedHeight;
        // Four bytes per pixel are expected, so a 2x2 decode must supply exactly 16 bytes.
        if (rgba.length != pixelCount * 4) {
            throw new IllegalArgumentException("性能样本RGBA长度错误：" + rgba.length);
        }

        // Reads the model again under the same digest check as availableSamples, because the file
        // could have changed between the two calls.
        byte[] modelBytes = FilesKt.readBytes(this.verifyFile(this.modelFile(), "50963EC2B60AB6360D52687B6AE9349BFB7C174785CE3D3E97576D60FBB8669D"));
        byte[] rgb = new byte[pixelCount * 3];
        // The scale maps source pixels to decoded pixels. For jou8 decoded at 540 wide, scaleX is
        // 2.0, so gridLeft 25.646 becomes 12.82 and cellWidth 11.646 becomes 5.82.
        double scaleX = (double) spec.getSourceWidth() / decodedWidth;
        double scaleY = (double) spec.getSourceHeight() / decodedHeight;
        // These before-readings are taken after the model bytes and the RGB buffer are allocated,
        // so both buffers count in the baseline.
        long javaHeapBeforeBytes = this.usedJavaHeap();
        int pssBeforeKb = this.totalPssKb();

        try {
            long conversionStart = System.nanoTime();
            int src = 0;
            int dst = 0;
            // Copies R, G and B and drops the fourth byte of each pixel. The source index steps by
            // 4 and the destination by 3, so the loop ends together with both arrays.
            while (src < rgba.length) {
                rgb[dst] = rgba[src];
                rgb[dst + 1] = rgba[src + 1];
                rgb[dst + 2] = rgba[src + 2];
                src += 4;
                dst += 3;
            }
            long rgbaToRgbNs = System.nanoTime() - conversionStart;
            // Peaks start from the before and after readings of the conversion, which matches the
            // two samples that the existing pssSampleCount note refers to.
            long maxJavaHeapBytes = Math.max(javaHeapBeforeBytes, this.usedJavaHeap());
            int maximumPssKb = Math.max(pssBeforeKb, this.totalPssKb());
            long cropNs = 0L;
            long inferenceNs = 0L;
            int batchCount = 0;
            int completedCells = 0;
            long finiteLogitCount = 0L;
            long predictionChecksum = 1L;
            int pssSampleCount = 0;
            long sessionInitNs = 0L;
            // Session creation time is measured separately from inference, and the SessionOptions
            // are closed in the finally block whether or not the session is created.
            OrtEnvironment environment = OrtEnvironment.getEnvironment();
            OrtSession.SessionOptions options = new OrtSession.SessionOptions();

            try {
                long sessionStart = System.nanoTime();
                OrtSession session = environment.createSession(modelBytes, options);
                sessionInitNs = System.nanoTime() - sessionStart;
                if (session == null) {
                    throw new IllegalArgumentException("Required value was null.");
                }

                try {
                    // The input and output name sets must match exactly; a model with extra inputs
                    // or outputs is rejected before any cropping starts.
                    if (!Objects.equals(session.getInputNames(), SetsKt.setOf("input"))) {
                        throw new IllegalArgumentException("模型输入不匹配：" + session.getInputNames());
                    }

                    if (!Objects.equals(session.getOutputNames(), SetsKt.setOf("logits"))) {
                        throw new IllegalArgumentException("模型输出不匹配：" + session.getOutputNames());
                    }

                    int batchStart = 0;
                    // Memory was already sampled before and after the RGBA conversion
                    pssSampleCount = 2;

                    // With 64 cells per batch, jou8's 8700 cells run as 135 full batches plus one
                    // batch of 60, giving 136 batches; 845's 10816 cells split into exactly 169
                    // full batches.
                    while (batchStart < spec.cellCount()) {
                        int batchEnd = Math.min(batchStart + 64, spec.cellCount());
                        int batchSize = batchEnd - batchStart;
                        int[] cellIndexes = new int[batchSize];

                        for (int i = 0; i < batchSize; ++i) {
                            cellIndexes[i] = batchStart + i;
                        }

                        long cropStart = System.nanoTime();
                        // Grid origin and cell size are divided by the scale so the crops line up
                        // with the decoded image, not the source. The returned array must hold
                        // batchSize times 3 times 48 times 48 floats to fit the tensor shape
                        // below.
                        float[] inputValues = this.cropper.renderCropCells(
                            rgb,
                            cellIndexes,
                            decodedWidth,
                            decodedHeight,
                            spec.getRows(),
                            spec.getColumns(),
                            spec.getGridLeft() / scaleX,
                            spec.getGridTop() / scaleY,
                            spec.getCellWidth() / scaleX,
                            spec.getCellHeight() / scaleY
                        );
                        cropNs += System.nanoTime() - cropStart;

                        try {
                            long inferenceStart = System.nanoTime();
                            // The tensor is shaped NCHW, with batchSize images of 3 channels at 48
                            // by 48 pixels; its name must be input, as checked above.
                            OnnxTensor inputTensor = OnnxTensor.createTensor(environment, FloatBuffer.wrap(inputValues), new long[]{batchSize, 3L, 48L, 48L});

                            try {
                                OrtSession.Result result = session.run(MapsKt.mapOf(TuplesKt.to("input", inputTensor)));

                                try {
                                    // Takes the first output, which is the only one since the
                                    // output set is exactly logits, and expects one float row per
                                    // cell in the batch.
                                    float[][] rows = this.toLogits(result.get(0).getValue());
                                    if (rows.length != batchSize) {
                                        throw new IllegalArgumentException("模型输出批次错误：" + rows.length);
                                    }

                                    for (float[] row : rows) {
                                        // 296 classifier classes per cell
                                        if (row.length != 296) {
                                            throw new IllegalArgumentException("模型输出类别数错误：" + row.length);
                                        }

                                        // Arg-max starts at class 0 and moves only on a strictly
                                        // larger value, so a tie keeps the lowest class index.
                                        int bestClass = 0;
                                        for (int i = 0; i < row.length; ++i) {
                                            float value = row[i];
                                            // Written as a negated comparison so that NaN, which
                                            // fails every comparison, is rejected along with
                                            // positive and negative infinity.
                                            if (!(Math.abs(value) <= Float.MAX_VALUE)) {
                                                throw new IllegalArgumentException("模型输出包含非有限数");
                                            }

                                            ++finiteLogitCount;
                                            if (value > row[bestClass]) {
                                                bestClass = i;
                                            }
                                        }

                                        // The checksum depends on order and wraps on long
                                        // overflow. For example, best classes 5 then 7 give 1*31+5
                                        // = 36, then 36*31+7 = 1123.
                                        predictionChecksum = predictionChecksum * 31L + bestClass;
                                    }
                                } catch (Throwable error) {
                                    AutoCloseableKt.closeFinally(result, error);
                                    throw error;
                                }

                                AutoCloseableKt.closeFinally(result, null);
                            } catch (Throwable error) {
                                AutoCloseableKt.closeFinally(inputTensor, error);
                                throw error;
                            }

                            AutoCloseableKt.closeFinally(inputTensor, null);
                            // Inference time covers tensor creation, the run, logit checking and
                            // closing, and it is added only when the batch succeeds.
                            inferenceNs += System.nanoTime() - inferenceStart;
                        } finally {
                            // The crop buffer is wiped whether inference succeeds or throws.
                            ArraysKt.fill(inputValues, 0.0F, 0, inputValues.length);
                        }

                        completedCells += batchSize;
                        ++batchCount;
                        maxJavaHeapBytes = Math.max(maxJavaHeapBytes, this.usedJavaHeap());
                        // PSS is read only on every eighth batch and on the last one. For jou8,
                        // batch 136 is both, so batches 8 through 136 give 17 readings, and the
                        // run totals 2 + 17 + 1 = 20 samples. For 845 the total is 2 + 22 + 1 =
                        // 25.
                        if (batchCount % 8 == 0 || batchEnd == spec.cellCount()) {
                            maximumPssKb = Math.max(maximumPssKb, this.totalPssKb());
                            ++pssSampleCount;
                        }

                        batchStart = batchEnd;
                    }
                } catch (Throwable error) {
                    AutoCloseableKt.closeFinally(session, error);
                    throw error;
                }

                AutoCloseableKt.closeFinally(session, null);
            } finally {
                options.close();
            }

            long javaHeapAfterBytes = this.usedJavaHeap();
            int pssAfterKb = this.totalPssKb();
            // Counts the after-reading taken just above.
            ++pssSampleCount;
            long maximumJavaHeapBytes = Math.max(maxJavaHeapBytes, javaHeapAfterBytes);
            int maximumPss = Math.max(maximumPssKb, pssAfterKb);
            // For jou8, 8700 cells times 296 classes gives 2,575,200 expected logits.
            long expectedLogitCount = (long) spec.cellCount() * 296;

            Pair[] entries = new Pair[29];
            entries[0] = TuplesKt.to("baselineId", "android-performance-v1");
            entries[1] = TuplesKt.to("sampleId", spec.getId());
            entries[2] = TuplesKt.to("sourceWidth", spec.getSourceWidth());
            entries[3] = TuplesKt.to("sourceHeight", spec.getSourceHeight());
            entries[4] = TuplesKt.to("decodedWidth", decodedWidth);
            entries[5] = TuplesKt.to("decodedHeight", decodedHeight);
            entries[6] = TuplesKt.to("rows", spec.getRows());
            entries[7] = TuplesKt.to("columns", spec.getColumns());
            entries[8] = TuplesKt.to("cellCount", spec.cellCount());
            entries[9] = TuplesKt.to("completedCellCount", completedCells);
            entries[10] = TuplesKt.to("classCount", 296);
            entries[11] = TuplesKt.to("finiteLogitCount", finiteLogitCount);
            entries[12] = TuplesKt.to("batchSize", 64);
            entries[13] = TuplesKt.to("batchCount", batchCount);
            // 64 cells * 3 channels * 48 * 48 float32 values
            entries[14] = TuplesKt.to("maximumBatchInputBytes", 1769472);
            entries[15] = TuplesKt.to("rgbaToRgbMs", rgbaToRgbNs / 1E06);
            entries[16] = TuplesKt.to("sessionInitMs", sessionInitNs / 1E06);
            entries[17] = TuplesKt.to("cropMs", cropNs / 1E06);
            entries[18] = TuplesKt.to("inferenceMs", inferenceNs / 1E06);
            entries[19] = TuplesKt.to("javaHeapBeforeBytes", javaHeapBeforeBytes);
            entries[20] = TuplesKt.to("maximumJavaHeapBytes", maximumJavaHeapBytes);
            entries[21] = TuplesKt.to("javaHeapAfterBytes", javaHeapAfterBytes);
            entries[22] = TuplesKt.to("pssBeforeKb", pssBeforeKb);
            entries[23] = TuplesKt.to("maximumPssKb", maximumPss);
            entries[24] = TuplesKt.to("pssAfterKb", pssAfterKb);
            entries[25] = TuplesKt.to("pssSampleCount", pssSampleCount);
            entries[26] = TuplesKt.to("predictedIndexChecksum", predictionChecksum);
            entries[27] = TuplesKt.to("accuracyClassification", "performance-only");
            // Any failure before this point throws instead of returning false, so passed only
            // cross-checks the counts once every batch has finished.
            boolean passed = completedCells == spec.cellCount() && finiteLogitCount == expectedLogitCount;
            entries[28] = TuplesKt.to("passed", passed);
            return MapsKt.mapOf(entries);
        } finally {
            // Runs on both return and exception, wiping the caller's pixels, the RGB copy and the
            // model bytes.
            ArraysKt.fill(rgba, (byte) 0, 0, rgba.length);
            ArraysKt.fill(rgb, (byte) 0, 0, rgb.length);
            ArraysKt.fill(modelBytes, (byte) 0, 0, modelBytes.length);
        }
    }

    /**
     * Reports only whether each file exists, with no hashing, so a file shown as ready can still
     * fail verifyFile later.
     */
    public final Map<String, Object> status() {
        Pair[] entries = new Pair[4];
        entries[0] = TuplesKt.to("baselineId", "android-performance-v1");
        entries[1] = TuplesKt.to("modelReady", this.modelFile().isFile());
        entries[2] = TuplesKt.to("jou8Ready", this.sampleFile(jou8Spec).isFile());
        entries[3] = TuplesKt.to("sample845Ready", this.sampleFile(sample845Spec).isFile());
        return MapsKt.mapOf(entries);
    }

    public final File modelFile() {
        return new File(this.baseDir, "kumaoocr-cell-classifier-v1-mobile.onnx");
    }

    /**
     * File names come from the fixed specs, and verifyFile still resolves the canonical path
     * before reading anything.
     */
    public final File sampleFile(PerformanceBaseline.SampleSpec spec) {
        return new File(this.baseDir, spec.getFileName());
    }

    /**
     * Expects the value ONNX Runtime gives for a two-dimensional float tensor: an Object array
     * whose elements are float arrays, one per batch row. Any other shape throws.
     */
    public final float[][] toLogits(Object output) {
        if (!(output instanceof Object[])) {
            throw new IllegalArgumentException("模型输出不是二维数组");
        }

        Object[] rows = (Object[]) output;
        float[][] logits = new float[rows.length][];
        int row = 0;

        for (int count = rows.length; row < count; ++row) {
            Object element = rows[row];
            if (!(element instanceof float[])) {
                throw new IllegalArgumentException("模型输出第" + row + "项不是float32数组");
            }

            // Row arrays are stored as returned, not copied, and their lengths are checked by the
            // caller.
            logits[row] = (float[]) element;
        }

        return logits;
    }

    public final File verifyFile(File file, String expected) throws IOException, NoSuchAlgorithmException {
        // Canonical paths resolve symbolic links and dot segments before the prefix test, so a
        // path that escapes baseDir through them is caught.
        Path baseRoot = this.baseDir.getCanonicalFile().toPath();
        Path candidate = file.getCanonicalFile().toPath();
        // Path.startsWith compares whole name elements, so a sibling directory that only shares a
        // textual prefix does not pass.
        if (!candidate.startsWith(baseRoot)) {
            throw new IllegalArgumentException("拒绝读取App私有性能基线目录之外的文件");
        } else if (!file.isFile()) {
            throw new IllegalArgumentException("阶段1.6基线文件不存在：" + file.getName());
        } else {
            // The digest is recomputed from disk on every call and is not cached between calls.
            String sha256 = this.sha256Of(file);
            if (!Objects.equals(sha256, expected)) {
                // The error message includes the actual digest so a mismatched file can be
                // identified.
                throw new IllegalArgumentException("阶段1.6基线文件指纹错误：" + file.getName() + "，实际 " + sha256);
            } else {
                return file;
            }
        }
    }

    /**
     * Streams the file in 8192-byte chunks, so memory use does not grow with file size. It returns
     * 64 uppercase hex characters.
     */
    public final String sha256Of(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        FileInputStream fileStream = new FileInputStream(file);
        InputStream input = new BufferedInputStream(fileStream, 8192);

        try {
            byte[] buffer = new byte[8192];

            while (true) {
                int read = input.read(buffer);
                if (read < 0) {
                    break;
                }

                digest.update(buffer, 0, read);
            }

            // Clears the read buffer once hashing has finished normally.
            ArraysKt.fill(buffer, (byte) 0, 0, buffer.length);
        } catch (Throwable error) {
            CloseableKt.closeFinally(input, error);
            throw error;
        }

        // Closing the buffered stream also closes the underlying FileInputStream.
        CloseableKt.closeFinally(input, null);
        byte[] hash = digest.digest();
        // A limit of -1 means no truncation, and the separator, prefix and postfix are all empty,
        // giving one unbroken hex string.
        return ArraysKt.joinToString(hash, "", "", "", -1, "...", value -> toHex(value));
    }

    /**
     * An empty holder with no members.
     */
    public static final class Companion {
        public Companion() {
        }
    }

    /**
     * An immutable description of one sample: its file, its expected digest, its source size, and
     * its grid origin and cell size in source pixels.
     */
    public static final class SampleSpec {
        public final String id;
        public final String fileName;
        public final String sha256;
        public final int sourceWidth;
        public final int sourceHeight;
        public final int rows;
        public final int columns;
        public final double gridLeft;
        public final double gridTop;
        public final double cellWidth;
        public final double cellHeight;

        public SampleSpec(String id, String fileName, String sha256, int sourceWidth, int sourceHeight, int rows, int columns, double gridLeft, double gridTop, double cellWidth, double cellHeight) {
            this.id = id;
            this.fileName = fileName;
            this.sha256 = sha256;
            this.sourceWidth = sourceWidth;
            this.sourceHeight = sourceHeight;
            this.rows = rows;
            this.columns = columns;
            this.gridLeft = gridLeft;
            this.gridTop = gridTop;
            this.cellWidth = cellWidth;
            this.cellHeight = cellHeight;
        }

        public final String getId() {
            return this.id;
        }

        public final String getFileName() {
            return this.fileName;
        }

        public final String getSha256() {
            return this.sha256;
        }

        public final int getSourceWidth() {
            return this.sourceWidth;
        }

        public final int getSourceHeight() {
            return this.sourceHeight;
        }

        public final int getRows() {
            return this.rows;
        }

        public final int getColumns() {
            return this.columns;
        }

        public final double getGridLeft() {
            return this.gridLeft;
        }

        public final double getGridTop() {
            return this.gridTop;
        }

        public final double getCellWidth() {
            return this.cellWidth;
        }

        public final double getCellHeight() {
            return this.cellHeight;
        }

        /**
         * The number of cells runBenchmark must classify for a run to pass.
         */
        public final int cellCount() {
            return this.rows * this.columns;
        }

        @Override
        public String toString() {
            return "SampleSpec(id=" + this.id + ", fileName=" + this.fileName + ", sha256=" + this.sha256 + ", sourceWidth=" + this.sourceWidth + ", sourceHeight=" + this.sourceHeight + ", rows=" + this.rows + ", columns=" + this.columns + ", gridLeft=" + this.gridLeft + ", gridTop=" + this.gridTop + ", cellWidth=" + this.cellWidth + ", cellHeight=" + this.cellHeight + ")";
        }

        @Override
        public int hashCode() {
            // Folds every field with the multiplier 31, in the same field order that equals
            // compares.
            return (((((((((this.id.hashCode() * 31 + this.fileName.hashCode()) * 31 + this.sha256.hashCode()) * 31 + Integer.hashCode(this.sourceWidth)) * 31 + Integer.hashCode(this.sourceHeight)) * 31 + Integer.hashCode(this.rows)) * 31 + Integer.hashCode(this.columns)) * 31 + Double.hashCode(this.gridLeft)) * 31 + Double.hashCode(this.gridTop)) * 31 + Double.hashCode(this.cellWidth)) * 31 + Double.hashCode(this.cellHeight);
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            } else if (!(other instanceof PerformanceBaseline.SampleSpec)) {
                return false;
            } else {
                PerformanceBaseline.SampleSpec that = (PerformanceBaseline.SampleSpec) other;
                if (!Objects.equals(this.id, that.id)) {
                    return false;
                } else if (!Objects.equals(this.fileName, that.fileName)) {
                    return false;
                } else if (!Objects.equals(this.sha256, that.sha256)) {
                    return false;
                } else if (this.sourceWidth != that.sourceWidth) {
                    return false;
                } else if (this.sourceHeight != that.sourceHeight) {
                    return false;
                } else if (this.rows != that.rows) {
                    return false;
                } else if (this.columns != that.columns) {
                    return false;
                } else if (Double.compare(this.gridLeft, that.gridLeft) != 0) {
                    return false;
                } else if (Double.compare(this.gridTop, that.gridTop) != 0) {
                    return false;
                } else if (Double.compare(this.cellWidth, that.cellWidth) != 0) {
                    return false;
                } else {
                    return Double.compare(this.cellHeight, that.cellHeight) == 0;
                }
            }
        }
    }
}
