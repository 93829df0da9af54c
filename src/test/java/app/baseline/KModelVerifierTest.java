/*
 * Exercises three stages of KModelVerifier. parseContainer splits an encrypted model package: 26
 * bytes of fixed fields (8-byte magic, version, header length, ciphertext length, tag length and
 * signature length), then a canonical JSON header, then ciphertext, tag and signature.
 * parsePayload reads a decrypted payload of 14 fixed bytes and a JSON manifest whose sections must
 * tile the remaining bytes exactly, each with a matching SHA-256. runClassifier compares a small
 * ONNX model's logits with expected ones. Each refusal test changes one field of a valid input so
 * that exactly one rule fails.
 */
package app.baseline;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KModelVerifierTest {
  /**
   * The verifier is rooted at the kmodel baseline folder, although these tests pass bytes in
   * directly.
   */
  private final KModelVerifier verifier =
      new KModelVerifier(RuntimeEnvironment.getApplication(), "kumaoocr/kmodel-baseline");

  /**
   * Keys are in sorted order and have no spaces, so the header is canonical; a non-empty separator
   * after "algorithm": breaks only the canonical form.
   */
  private static String header(String algorithm, String nonce, String separator) {
    return "{\"algorithm\":" + separator + "\"" + algorithm + "\",\"createdAt\":\"2026-06-01\","
        + "\"modelId\":\"m\",\"modelVersion\":\"1\",\"nonce\":\"" + nonce + "\","
        + "\"releaseId\":\"r\",\"signingKeyId\":\"ed25519:x\"}";
  }

  /** Fixed fields, the header, 10 ciphertext bytes, a 16-byte tag and a 64-byte signature. */
  private static byte[] container(String header) {
    byte[] json = header.getBytes(UTF_8);
    // With a header of n bytes the total is 26 + n + 10 + 16 + 64, because the fixed fields state
    // 10 ciphertext bytes, a 16-byte tag and a 64-byte signature.
    ByteBuffer buffer = ByteBuffer.allocate(26 + json.length + 10 + 16 + 64);
    // ByteBuffer writes big-endian by default, so every length field here is big-endian.
    buffer.put("KMOCRMDL".getBytes(US_ASCII)).putShort((short) 1).putInt(json.length).putLong(10)
        .putShort((short) 16).putShort((short) 64).put(json);
    while (buffer.hasRemaining()) {
      // Filling each remaining byte with its own position, truncated to 8 bits, makes the
      // ciphertext, tag and signature slices distinguishable in the assertions.
      buffer.put((byte) buffer.position());
    }
    return buffer.array();
  }

  /** Magic, version, manifest length, the manifest, then the section bytes. */
  private static byte[] payload(int version, String manifest, byte[] data) {
    byte[] json = manifest.getBytes(UTF_8);
    // The 14 fixed bytes are an 8-byte magic, a 2-byte version and a 4-byte manifest length.
    return ByteBuffer.allocate(14 + json.length + data.length).put("KMOCRPAY".getBytes(US_ASCII))
        .putShort((short) version).putInt(json.length).put(json).put(data).array();
  }

  /**
   * Section a is bytes 0..2 and section b is 2 bytes at secondOffset; b's hash is always correct,
   * while a's hash comes from the caller so that it can be altered.
   */
  private String manifest(int secondOffset, String firstSha256) throws Exception {
    return "{\"payloadVersion\":1,\"contract\":{\"modelId\":\"m\"},\"sections\":["
        + "{\"name\":\"a\",\"offset\":0,\"length\":3,\"sha256\":\"" + firstSha256 + "\"},"
        + "{\"name\":\"b\",\"offset\":" + secondOffset + ",\"length\":2,\"sha256\":\""
        + verifier.sha256Hex(new byte[] {4, 5}) + "\"}]}";
  }

  private static void assertRefused(String message, ThrowingRunnable parse) {
    assertEquals(message, assertThrows(IllegalArgumentException.class, parse).getMessage());
  }

  private static byte[] with(byte[] bytes, int offset, ByteBuffer value) {
    byte[] changed = bytes.clone();
    // allocate gives a backing array exactly capacity long, so the whole value overwrites the
    // bytes at offset and nothing else.
    System.arraycopy(value.array(), 0, changed, offset, value.capacity());
    return changed;
  }

  @Test
  public void containerLayoutIsParsedAndEveryFieldIsBound() throws Exception {
    // Sixteen base64 A characters decode to 12 zero bytes, which is the nonce asserted below.
    String header = header("AES-256-GCM", "AAAAAAAAAAAAAAAA", "");
    byte[] good = container(header);
    KModelVerifier.ParsedContainer parsed = verifier.parseContainer(good);
    // The header is ASCII, so its character count equals its byte count.
    int headerEnd = 26 + header.length();
    assertEquals("m", parsed.getPublicHeader().getString("modelId"));
    assertArrayEquals(new byte[12], parsed.getNonce());
    assertArrayEquals(Arrays.copyOf(good, headerEnd), parsed.getAuthenticatedHeader());
    // The ciphertext and tag come back together as one slice of 10 + 16 = 26 bytes.
    assertArrayEquals(Arrays.copyOfRange(good, headerEnd, headerEnd + 26), parsed.getCiphertextAndTag());
    // The signed data is everything before the signature, which includes the header and the
    // ciphertext.
    assertArrayEquals(Arrays.copyOf(good, good.length - 64), parsed.getSignedData());
    assertArrayEquals(Arrays.copyOfRange(good, good.length - 64, good.length), parsed.getSignature());

    assertRefused("加密模型包被截断", () -> verifier.parseContainer(Arrays.copyOf(good, 105)));
    assertRefused("加密模型包magic错误",
        () -> verifier.parseContainer(with(good, 0, ByteBuffer.allocate(1).put((byte) 'X'))));
    assertRefused("不支持的加密模型包版本",
        () -> verifier.parseContainer(with(good, 8, ByteBuffer.allocate(2).putShort((short) 2))));
    assertRefused("加密模型包头长度错误",
        () -> verifier.parseContainer(with(good, 10, ByteBuffer.allocate(4).putInt(0))));
    assertRefused("密文长度错误",
        () -> verifier.parseContainer(with(good, 14, ByteBuffer.allocate(8).putLong(0))));
    assertRefused("加密模型包密码字段长度错误",
        () -> verifier.parseContainer(with(good, 22, ByteBuffer.allocate(2).putShort((short) 12))));
    assertRefused("加密模型包总长度错误",
        () -> verifier.parseContainer(Arrays.copyOf(good, good.length + 1)));
    assertRefused("加密算法不支持", () -> verifier.parseContainer(
        container(header("AES-128-GCM", "AAAAAAAAAAAAAAAA", ""))));
    assertRefused("公开头不是规范JSON", () -> verifier.parseContainer(
        container(header("AES-256-GCM", "AAAAAAAAAAAAAAAA", " "))));
    assertRefused("公开头字段数量错误", () -> verifier.parseContainer(
        container(header.replace("}", ",\"extra\":\"e\"}"))));
    assertRefused("AES-GCM nonce长度错误", () -> verifier.parseContainer(
        container(header("AES-256-GCM", "AAAAAAAAAAA=", ""))));
  }

  @Test
  public void payloadSectionsMustBeContiguousHashedAndCoverEveryByte() throws Exception {
    byte[] data = {1, 2, 3, 4, 5};
    String first = verifier.sha256Hex(new byte[] {1, 2, 3});
    // An offset of 3 starts section b where a ends, so sections a and b together cover all 5
    // bytes.
    KModelVerifier.ParsedPayload parsed = verifier.parsePayload(payload(1, manifest(3, first), data));
    assertEquals("m", parsed.getContract().getString("modelId"));
    assertArrayEquals(new byte[] {1, 2, 3}, parsed.getSections().get("a"));
    assertArrayEquals(new byte[] {4, 5}, parsed.getSections().get("b"));

    // 13 bytes are fewer than the 14 fixed bytes.
    assertRefused("解密payload被截断", () -> verifier.parsePayload(new byte[13]));
    assertRefused("解密payload头错误",
        () -> verifier.parsePayload(payload(2, manifest(3, first), data)));
    assertRefused("payload清单长度错误", () -> verifier.parsePayload(payload(1, "", data)));
    assertRefused("payload清单被截断", () -> verifier.parsePayload(
        Arrays.copyOf(payload(1, manifest(3, first), data), 20)));
    assertRefused("payload版本错误", () -> verifier.parsePayload(
        payload(1, manifest(3, first).replace("\"payloadVersion\":1", "\"payloadVersion\":2"), data)));
    assertRefused("payload分区范围错误",
        () -> verifier.parsePayload(payload(1, manifest(4, first), data)));
    assertRefused("payload分区被截断", () -> verifier.parsePayload(
        payload(1, manifest(3, first), Arrays.copyOf(data, 4))));
    assertRefused("payload分区SHA256错误：a", () -> verifier.parsePayload(
        payload(1, manifest(3, first.toLowerCase()), data)));
    assertRefused("payload存在未引用数据", () -> verifier.parsePayload(
        payload(1, manifest(3, first), Arrays.copyOf(data, 6))));
  }

  @Test
  public void classifierPassesOnlyWithinTheLogitsLimit() throws Exception {
    byte[] model;
    try (InputStream input = getClass().getResourceAsStream("/tiny-classifier.onnx")) {
      // The model is a test resource, and getResourceAsStream gives null when it is absent, which
      // would fail here.
      model = input.readAllBytes();
    }
    // 28 samples of 3 planes of 48x48 floats each.
    float[] inputs = new float[28 * 3 * 48 * 48];
    for (int index = 0; index < inputs.length; index++) {
      // index % 97 keeps every input in [0, 1) and makes it deterministic.
      inputs[index] = (index % 97) / 97f;
    }
    // The tiny model's logits: each channel's mean times ((k * (c + 1)) % 11 - 5) / 10.
    float[] logits = new float[28 * 296];
    for (int sample = 0; sample < 28; sample++) {
      for (int channel = 0; channel < 3; channel++) {
        double sum = 0;
        for (int index = 0; index < 2304; index++) {
          sum += inputs[(sample * 3 + channel) * 2304 + index];
        }
        for (int k = 0; k < 296; k++) {
          // For k = 0 the factor is (0 % 11 - 5) / 10 = -0.5, so logit 0 is minus half the sum of
          // the channel means.
          logits[sample * 296 + k] += (float) (sum / 2304 * (((k * (channel + 1)) % 11 - 5) / 10.0));
        }
      }
    }

    Map<String, Object> report = verifier.runClassifier(model, inputs, logits);
    assertEquals(true, report.get("inferencePassed"));
    assertEquals(28, report.get("argmaxMatchCount"));
    // A change of 0.001 in one logit is enough to fail, so the allowed difference is below that.
    logits[5] += 0.001f;
    assertEquals(false, verifier.runClassifier(model, inputs, logits).get("inferencePassed"));
  }
}
