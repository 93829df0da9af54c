/*
 * Checks one fixed full-page RGBA image, already decoded by Flutter, against saved stage-1.4
 * baseline vectors. It first drops alpha to get RGB, then cuts the 28 cell samples with
 * CropBaseline, then runs the ONNX classifier on them. runPipeline verifies every baseline file's
 * SHA-256 under baseDir before reading it. It returns crop and logit error statistics, argmax
 * agreement, timings and pass flags in one map. The arrays used in a run, including the caller's
 * RGBA buffer, are zeroed before it returns or throws.
 */
package app.baseline;

import kotlin.TuplesKt;

import kotlin.collections.MapsKt;
import kotlin.collections.ArraysKt;

import kotlin.io.FilesKt;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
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
import java.util.Collections;
import java.util.Map;

/**
 * 用Flutter解码得到的同一整页图像端到端验证切格预处理和ONNX推理，
 * 并与阶段1.4保存的基线输入和输出逐项比较。
 */
public final class PipelineBaseline {
  // 阶段1.4基线的固定尺寸、误差上限和文件指纹。
  private static final int EXPECTED_SAMPLE_COUNT = 28;
  private static final int EXPECTED_CLASS_COUNT = 296;
  /**
   * The batch is laid out as [28, 3, 48, 48], matching the tensor shape given in runPipeline: 28 ×
   * 3 × 48 × 48 = 193,536 floats, so the expected input file must be 774,144 bytes.
   */
  private static final int INPUT_ELEMENT_COUNT = EXPECTED_SAMPLE_COUNT * 3 * 48 * 48;
  /**
   * One row of 296 logits per sample: 28 × 296 = 8,288 floats, or 33,152 bytes on disk.
   */
  private static final int LOGITS_ELEMENT_COUNT = EXPECTED_SAMPLE_COUNT * EXPECTED_CLASS_COUNT;
  private static final int EXPECTED_WIDTH = 1280;
  private static final int EXPECTED_HEIGHT = 1684;
  /**
   * Four bytes per pixel: 1280 × 1684 × 4 = 8,622,080 bytes.
   */
  private static final int EXPECTED_RGBA_LENGTH = EXPECTED_WIDTH * EXPECTED_HEIGHT * 4;
  /**
   * Both limits are checked only against the maximum absolute error; mean errors are reported but
   * never gate a pass.
   */
  private static final double MAXIMUM_LOGITS_ERROR = 1.0e-4;
  private static final double MAXIMUM_CROP_ERROR = 2.0e-6;
  /**
   * Compared with String.equals against sha256Hex output, which is uppercase, so these constants
   * must stay uppercase.
   */
  private static final String MODEL_SHA256 =
      "50963EC2B60AB6360D52687B6AE9349BFB7C174785CE3D3E97576D60FBB8669D";
  private static final String IMAGE_SHA256 =
      "0092F36194DF9A3F0238A107F6CE2DD8F96F5DB975B9CD4AA305361019E1AEDD";
  private static final String INPUT_SHA256 =
      "0018FE9357E0E622780D6DA4BC9F10CABC3617BA9E4383302C49F7359FAEF1B2";
  private static final String LOGITS_SHA256 =
      "B69536A78BA83124E3C2216DC315EC22EEA9ECF395F277ACC8999FF2E2987F53";

  /**
   * Holds every baseline file and is also the boundary that verifyFingerprint refuses to read
   * outside of.
   */
  public final File baseDir;
  public final CropBaseline preprocessor;

  public PipelineBaseline(final Context context) {
    this.baseDir = new File(context.getFilesDir(), "kumaoocr/pipeline-baseline");
    this.preprocessor = new CropBaseline(context);
  }

  /** 只返回基线文件是否已就位。 */
  public Map<String, Object> readinessStatus() {
    // Reports only whether each file exists; a file shown as ready can still fail its fingerprint
    // in runPipeline.
    return MapsKt.mapOf(
        TuplesKt.to("baselineId", "android-pipeline-v1"),
        TuplesKt.to("imageReady", getImageFile().isFile()),
        TuplesKt.to("modelReady", getModelFile().isFile()),
        TuplesKt.to("expectedInputReady", getExpectedInputFile().isFile()),
        TuplesKt.to("expectedLogitsReady", getExpectedLogitsFile().isFile()));
  }

  public File getImageFile() {
    return new File(this.baseDir, "2555.jpg");
  }

  public File getModelFile() {
    return new File(this.baseDir, "kumaoocr-cell-classifier-v1-mobile.onnx");
  }

  public File getExpectedInputFile() {
    return new File(this.baseDir, "2555-selected-input-f32le.bin");
  }

  public File getExpectedLogitsFile() {
    return new File(this.baseDir, "2555-selected-logits-f32le.bin");
  }

  public File verifyFingerprint(final File file, final String expectedSha256)
      throws IOException, NoSuchAlgorithmException {
    // Canonical paths resolve symbolic links and "..", and Path.startsWith compares whole name
    // components, so a sibling such as "pipeline-baseline2" does not pass.
    final Path baseDirectory = this.baseDir.getCanonicalFile().toPath();
    final Path canonicalFile = file.getCanonicalFile().toPath();
    if (!canonicalFile.startsWith(baseDirectory)) {
      throw new IllegalArgumentException("拒绝读取App私有流水线基线目录之外的文件");
    }
    // The containment check runs before the existence check, so a path outside baseDir is rejected
    // even if no file exists there.
    if (!file.isFile()) {
      throw new IllegalArgumentException("阶段1.4基线文件不存在：" + file.getName());
    }
    // The whole file is hashed on every call; nothing is cached between runs.
    final String actualSha256 = sha256Hex(file);
    if (!actualSha256.equals(expectedSha256)) {
      throw new IllegalArgumentException("阶段1.4基线文件指纹错误：" + file.getName() + "，实际 " + actualSha256);
    }
    return file;
  }

  /** 逐块读取文件计算SHA-256，结果为大写十六进制。 */
  public String sha256Hex(final File file) throws IOException, NoSuchAlgorithmException {
    final MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (final InputStream input = new BufferedInputStream(new FileInputStream(file))) {
      final byte[] buffer = new byte[8192];
      while (true) {
        // read returns -1 only at end of stream, so a zero-length file still yields the digest of
        // empty input.
        final int count = input.read(buffer);
        if (count < 0) {
          break;
        }
        digest.update(buffer, 0, count);
      }
      // 摘要循环完成后立即清空临时缓冲。
      ArraysKt.fill(buffer, (byte) 0, 0, buffer.length);
    }
    // A limit of -1 turns truncation off, so "..." is never added, and the empty separator gives
    // 32 two-character bytes, or 64 hex digits.
    return ArraysKt.joinToString(
        digest.digest(),
        "",
        "",
        "",
        -1,
        "...",
        value -> toHexByte(value));
  }

  public static CharSequence toHexByte(final byte value) {
    // %02X prints a negative byte as its unsigned value in two uppercase digits, for example
    // (byte) -1 becomes "FF".
    return String.format("%02X", value);
  }

  /** 返回图像路径前先核验文件指纹。 */
  public Map<String, Object> describeImageInput() throws IOException, NoSuchAlgorithmException {
    // Fails with IllegalArgumentException instead of returning a path when the image is missing,
    // outside baseDir or has the wrong digest.
    final File imageFile = this.verifyFingerprint(this.getImageFile(), IMAGE_SHA256);
    return MapsKt.mapOf(
        TuplesKt.to("baselineId", "android-pipeline-v1"),
        TuplesKt.to("imagePath", imageFile.getAbsolutePath()),
        TuplesKt.to("expectedWidth", EXPECTED_WIDTH),
        TuplesKt.to("expectedHeight", EXPECTED_HEIGHT));
  }

  public Map<String, Object> runPipeline(final byte[] rgba, final int width, final int height)
      throws OrtException, IOException, NoSuchAlgorithmException {
    // Size is checked before any file is touched, so a wrong decode fails cheaply.
    if (width != EXPECTED_WIDTH || height != EXPECTED_HEIGHT) {
      throw new IllegalArgumentException("Flutter解码尺寸错误：" + width + "x" + height);
    }
    // The length is checked on its own, because a buffer can have the right width and height but a
    // different stride or format.
    if (rgba.length != EXPECTED_RGBA_LENGTH) {
      throw new IllegalArgumentException("Flutter RGBA长度错误：" + rgba.length);
    }

    // All three files are verified before any is read, so a bad file stops the run before the
    // model is loaded.
    final File modelFile = verifyFingerprint(getModelFile(), MODEL_SHA256);
    final File expectedInputFile = verifyFingerprint(getExpectedInputFile(), INPUT_SHA256);
    final File expectedLogitsFile = verifyFingerprint(getExpectedLogitsFile(), LOGITS_SHA256);

    final byte[] modelData = FilesKt.readBytes(modelFile);
    final float[] expectedInput =
        readFloatVector(expectedInputFile, INPUT_ELEMENT_COUNT);
    final float[] expectedLogits =
        readFloatVector(expectedLogitsFile, LOGITS_ELEMENT_COUNT);
    // Three bytes per pixel: 1280 × 1684 × 3 = 6,466,560 bytes.
    final byte[] rgb = new byte[width * height * 3];
    // Starts as an empty array so that the finally block can fill it even if renderSample throws.
    float[] actualInput = new float[0];
    try {
      final long rgbaStartedAt = System.nanoTime();
      // Source moves four bytes per pixel and target three: pixel 1 copies rgba[4..6] into
      // rgb[3..5] and skips rgba[7].
      for (int sourceIndex = 0, targetIndex = 0; sourceIndex < rgba.length; sourceIndex += 4, targetIndex += 3) {
        // 只保留RGB，丢弃Alpha通道。
        rgb[targetIndex] = rgba[sourceIndex];
        rgb[targetIndex + 1] = rgba[sourceIndex + 1];
        rgb[targetIndex + 2] = rgba[sourceIndex + 2];
      }
      final long rgbaToRgbNanos = System.nanoTime() - rgbaStartedAt;

      final long cropStartedAt = System.nanoTime();
      actualInput = this.preprocessor.renderSample(rgb);
      final long cropNanos = System.nanoTime() - cropStartedAt;
      double maximumCropError = 0.0;
      double totalCropError = 0.0;
      int exactCropValues = 0;
      // Each crop value is compared with expectedInput at the same index, so renderSample must
      // return no more than INPUT_ELEMENT_COUNT values.
      for (int index = 0; index < actualInput.length; index++) {
        final double error = Math.abs(actualInput[index] - expectedInput[index]);
        maximumCropError = Math.max(maximumCropError, error);
        totalCropError += error;
        // Raw-bit equality counts only bit-identical floats, so 0.0 and -0.0 do not count as an
        // exact match even though their error is zero.
        if (Float.floatToRawIntBits(actualInput[index])
            == Float.floatToRawIntBits(expectedInput[index])) {
          exactCropValues++;
        }
      }

      final Map<String, Object> inferenceResult;
      final long inferenceStartedAt = System.nanoTime();
      final OrtEnvironment environment = OrtEnvironment.getEnvironment();
      try (final OrtSession.SessionOptions options = new OrtSession.SessionOptions();
          final OrtSession session = environment.createSession(modelData, options)) {
        // The names must be exactly {"input"} and {"logits"}, which is what lets result.get(0)
        // below be taken as the logits.
        if (!Collections.singleton("input").equals(session.getInputNames())) {
          throw new IllegalArgumentException("模型输入不匹配：" + session.getInputNames());
        }
        if (!Collections.singleton("logits").equals(session.getOutputNames())) {
          throw new IllegalArgumentException("模型输出不匹配：" + session.getOutputNames());
        }
        try (final OnnxTensor input =
            OnnxTensor.createTensor(
                environment,
                FloatBuffer.wrap(actualInput),
                new long[] {EXPECTED_SAMPLE_COUNT, 3, 48, 48});
            final OrtSession.Result result =
                session.run(Collections.singletonMap("input", input))) {
          // OnnxTensor.getValue returns a nested Java array, so a [28, 296] float output arrives
          // as an Object[] of float[] rows.
          final float[][] logitRows = toLogitRows(result.get(0).getValue());
          if (logitRows.length != EXPECTED_SAMPLE_COUNT) {
            throw new IllegalArgumentException("模型输出批次错误：" + logitRows.length);
          }
          int argmaxMatches = 0;
          double maximumLogitsError = 0.0;
          double totalLogitsError = 0.0;
          for (int sample = 0; sample < EXPECTED_SAMPLE_COUNT; sample++) {
            final float[] row = logitRows[sample];
            if (row.length != EXPECTED_CLASS_COUNT) {
              throw new IllegalArgumentException("第" + sample + "项输出类别数错误：" + row.length);
            }
            final int offset = sample * EXPECTED_CLASS_COUNT;
            // Both argmax searches start at class 0 and only move on a strictly greater value, so
            // ties keep the lowest index; for example [2, 5, 5] gives 1.
            int actualArgmax = 0;
            int expectedArgmax = 0;
            for (int classIndex = 0; classIndex < EXPECTED_CLASS_COUNT; classIndex++) {
              final float actual = row[classIndex];
              final float expected = expectedLogits[offset + classIndex];
              // A NaN in the output would make every comparison false, so non-finite values are
              // rejected instead of being counted as error.
              if (!Float.isFinite(actual)) {
                throw new IllegalArgumentException(
                    "第" + sample + "项第" + classIndex + "类输出不是有限数");
              }
              final double error = Math.abs(actual - expected);
              maximumLogitsError = Math.max(maximumLogitsError, error);
              totalLogitsError += error;
              if (row[actualArgmax] < actual) {
                actualArgmax = classIndex;
              }
              if (expectedLogits[offset + expectedArgmax] < expected) {
                expectedArgmax = classIndex;
              }
            }
            if (actualArgmax == expectedArgmax) {
              argmaxMatches++;
            }
          }

          // This map holds only the inference fields; the crop fields are added to it below.
          inferenceResult = MapsKt.mapOf(
              TuplesKt.to("argmaxMatchCount", argmaxMatches),
              TuplesKt.to("logitsMaximumAbsoluteError", maximumLogitsError),
              TuplesKt.to("logitsMeanAbsoluteError", totalLogitsError / LOGITS_ELEMENT_COUNT),
              TuplesKt.to("logitsMaximumAbsoluteErrorLimit", MAXIMUM_LOGITS_ERROR),
              TuplesKt.to(
                  "inferencePassed",
                  argmaxMatches == EXPECTED_SAMPLE_COUNT
                      && maximumLogitsError <= MAXIMUM_LOGITS_ERROR));
        }
      }

      // The measured time covers session creation from bytes, the name checks, the run and the
      // logit comparison, not only the forward pass.
      final long inferenceNanos = System.nanoTime() - inferenceStartedAt;
      // The crop result is judged only now, so a failing crop still lets inference run and report
      // its own statistics.
      final boolean cropPassed = maximumCropError <= MAXIMUM_CROP_ERROR;
      // MapsKt.plus lets entries from inferenceResult win on equal keys; the two key sets do not
      // overlap here.
      return MapsKt.plus(
          MapsKt.mapOf(
              TuplesKt.to("baselineId", "android-pipeline-v1"),
              TuplesKt.to("sampleCount", EXPECTED_SAMPLE_COUNT),
              TuplesKt.to("classCount", EXPECTED_CLASS_COUNT),
              TuplesKt.to("cropValueCount", actualInput.length),
              TuplesKt.to("cropExactValueCount", exactCropValues),
              TuplesKt.to("cropMaximumAbsoluteError", maximumCropError),
              TuplesKt.to("cropMeanAbsoluteError", totalCropError / actualInput.length),
              TuplesKt.to("cropMaximumAbsoluteErrorLimit", MAXIMUM_CROP_ERROR),
              TuplesKt.to("cropPassed", cropPassed),
              TuplesKt.to("rgbaToRgbMs", rgbaToRgbNanos / 1_000_000.0),
              TuplesKt.to("cropMs", cropNanos / 1_000_000.0),
              TuplesKt.to("inferenceMs", inferenceNanos / 1_000_000.0),
              TuplesKt.to("passed", cropPassed && Boolean.TRUE.equals(inferenceResult.get("inferencePassed")))),
          inferenceResult);
    } finally {
      // 单次验证完成后主动覆盖这些数组，而不是等待GC。
      ArraysKt.fill(rgba, (byte) 0, 0, rgba.length);
      // The caller's rgba array is zeroed too, so callers must not reuse it after this method
      // returns or throws.
      ArraysKt.fill(rgb, (byte) 0, 0, rgb.length);
      ArraysKt.fill(modelData, (byte) 0, 0, modelData.length);
      ArraysKt.fill(expectedInput, 0.0f, 0, expectedInput.length);
      ArraysKt.fill(expectedLogits, 0.0f, 0, expectedLogits.length);
      ArraysKt.fill(actualInput, 0.0f, 0, actualInput.length);
    }
  }

  public float[] readFloatVector(final File file, final int expectedCount) throws IOException {
    final byte[] bytes = FilesKt.readBytes(file);
    // The byte count must match exactly, for example 8,288 × 4 = 33,152 bytes for the logits.
    if (bytes.length != expectedCount * Float.BYTES) {
      throw new IllegalArgumentException(
          "阶段1.4向量长度错误：" + file.getName() + "，实际 " + bytes.length + " 字节");
    }
    final float[] values = new float[expectedCount];
    // The float data is read as little-endian, matching the "f32le" file names, whatever the
    // device's native byte order.
    ByteBuffer.wrap(bytes)
        .order(ByteOrder.LITTLE_ENDIAN)
        .asFloatBuffer()
        .get(values);
    // 向量已经复制到float数组，字节形式副本不需要继续留在堆中。
    ArraysKt.fill(bytes, (byte) 0, 0, bytes.length);
    return values;
  }

  public float[][] toLogitRows(final Object value) {
    // Only the outer type and each row's element type are checked here; row lengths are checked by
    // runPipeline.
    if (!(value instanceof Object[])) {
      throw new IllegalArgumentException("模型输出不是二维数组");
    }
    final Object[] rows = (Object[]) value;
    final float[][] result = new float[rows.length][];
    for (int index = 0; index < rows.length; index++) {
      if (!(rows[index] instanceof float[])) {
        throw new IllegalArgumentException("模型输出第" + index + "项不是float32数组");
      }
      result[index] = (float[]) rows[index];
    }
    return result;
  }

}
