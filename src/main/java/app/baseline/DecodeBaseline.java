/*
 * Points a caller at a fixed JPEG and its expected RGB bytes in the app's private files folder,
 * but only after proving that each file is the pinned one. getStatus only asks whether each file
 * exists. getPaths runs verifyFingerprint on the image and then on the RGB file, so a fault in the
 * image is the one reported. Only when both files pass does it return their absolute paths with
 * the expected width and height. verifyFingerprint refuses, in this order, a path that resolves
 * outside baseDir, a missing file, and a sha256Hex result that differs from the pinned value.
 */
package app.baseline;

import kotlin.TuplesKt;

import kotlin.collections.ArraysKt;
import kotlin.collections.MapsKt;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

/**
 * 阶段1.3解码基线：给出固定JPEG与期望RGB字节的路径，由Flutter解码后自行比较，
 * 并通过logDecodeBaselineReport回报结果。
 */
public final class DecodeBaseline {
  // 阶段1.3基线的固定尺寸和文件指纹，与阶段1.4的图像和阶段1.2的RGB字节相同。
  private static final int EXPECTED_WIDTH = 1280;
  private static final int EXPECTED_HEIGHT = 1684;
  /**
   * Kept as uppercase hex because verifyFingerprint compares it with String.equals against
   * sha256Hex, which emits uppercase digits, so a lowercase pin would never match.
   */
  private static final String IMAGE_SHA256 =
      "0092F36194DF9A3F0238A107F6CE2DD8F96F5DB975B9CD4AA305361019E1AEDD";
  private static final String EXPECTED_RGB_SHA256 =
      "BFB30E1D9A58878F2A3D5FB5630C37486AA25015C079C4C2F6F903F268F0D739";

  /**
   * Every file lookup and the containment check in verifyFingerprint are resolved against this
   * folder.
   */
  public final File baseDir;

  public DecodeBaseline(final Context context) {
    // The folder is not created here; when it is absent, getStatus reports both files as not
    // ready.
    this.baseDir = new File(context.getFilesDir(), "kumaoocr/decode-baseline");
  }

  /** 只返回基线文件是否已就位。 */
  public Map<String, Object> getStatus() {
    // isFile is false for a directory as well as for a missing path, so a folder named like a
    // baseline file reads as not ready.
    return MapsKt.mapOf(
        TuplesKt.to("baselineId", "android-decode-v1"),
        TuplesKt.to("imageReady", getImageFile().isFile()),
        TuplesKt.to("expectedRgbReady", getExpectedRgbFile().isFile()));
  }

  /** 返回路径前先核验两个文件的指纹。 */
  public Map<String, Object> getPaths() throws IOException, NoSuchAlgorithmException {
    // The image is verified before the RGB file, so with both files wrong or missing the error
    // names 2555.jpg.
    final File imageFile = verifyFingerprint(getImageFile(), IMAGE_SHA256);
    final File expectedRgbFile = verifyFingerprint(getExpectedRgbFile(), EXPECTED_RGB_SHA256);
    return MapsKt.mapOf(
        TuplesKt.to("baselineId", "android-decode-v1"),
        TuplesKt.to("imagePath", imageFile.getAbsolutePath()),
        TuplesKt.to("expectedRgbPath", expectedRgbFile.getAbsolutePath()),
        TuplesKt.to("expectedWidth", EXPECTED_WIDTH),
        TuplesKt.to("expectedHeight", EXPECTED_HEIGHT));
  }

  public File getImageFile() {
    return new File(this.baseDir, "2555.jpg");
  }

  public File getExpectedRgbFile() {
    return new File(this.baseDir, "2555-rgb-u8.bin");
  }

  /**
   * Returns its argument unchanged so that getPaths can verify a file and keep it in one step;
   * every refusal is an IllegalArgumentException whose message the channel passes back to the
   * caller.
   */
  public File verifyFingerprint(final File file, final String expectedSha256)
      throws IOException, NoSuchAlgorithmException {
    // Canonical paths resolve ".." and symbolic links, so a file that only looks inside baseDir is
    // refused before existence or hashing is checked.
    if (!file.getCanonicalFile().toPath().startsWith(this.baseDir.getCanonicalFile().toPath())) {
      throw new IllegalArgumentException("拒绝读取App私有解码基线目录之外的文件");
    }
    // This check comes after the containment check, so a link leading outside baseDir is refused
    // as out of bounds even when its target exists.
    if (!file.isFile()) {
      throw new IllegalArgumentException("阶段1.3基线文件不存在：" + file.getName());
    }
    final String actualSha256 = sha256Hex(file);
    if (!actualSha256.equals(expectedSha256)) {
      // The actual hash goes into the message so that a caller can tell which content was found;
      // equals is case-sensitive, so the hex digits must match exactly.
      throw new IllegalArgumentException("阶段1.3基线文件指纹错误：" + file.getName() + "，实际 " + actualSha256);
    }
    return file;
  }

  /** 逐块读取文件计算SHA-256，结果为大写十六进制。 */
  public String sha256Hex(final File file) throws IOException, NoSuchAlgorithmException {
    // Throws NoSuchAlgorithmException when the runtime has no SHA-256 provider; a new digest is
    // made per call, so calls share no state.
    final MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (final InputStream input = new BufferedInputStream(new FileInputStream(file))) {
      final byte[] buffer = new byte[8192];
      // read returns -1 only at end of stream, so the loop feeds exactly the bytes read each time,
      // 8192 at most per pass.
      for (int count = input.read(buffer); count >= 0; count = input.read(buffer)) {
        digest.update(buffer, 0, count);
      }
    }
    // The empty separator, prefix and postfix with a limit of -1 give all 32 digest bytes with no
    // truncation, and %02X turns a negative byte such as -1 into FF, so the result is always 64
    // uppercase digits.
    return ArraysKt.joinToString(
        digest.digest(), "", "", "", -1, "...", value -> String.format("%02X", value));
  }
}
