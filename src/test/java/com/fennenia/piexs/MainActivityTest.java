/*
 * Starts MainActivity under Robolectric with StartApp.launch and calls it as the Dart side would,
 * sending each request with StartApp.send on one of two channels. Each test checks the Reply's
 * kind, code, message and value, or the log lines written at start. The second launch argument
 * picks the channels: with false only the identity channel answers, with true the edge channel
 * serves every baseline and licence job. Fixture files are written before launch, or before the
 * call that reads them, because the startup checks and the jobs look at those folders when they
 * run. The last tests fix the order of the startup checks.
 */
package com.fennenia.piexs;

import static com.fennenia.piexs.StartApp.launch;
import static com.fennenia.piexs.StartApp.send;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.util.Base64;

import com.fennenia.piexs.StartApp.Reply;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** One test a job, through MainActivity's channels as the Dart side calls them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static final String IDENTITY = "fennenia_pindoux/device_identity";
  private static final String EDGE = "fennenia_pindoux/edge_runtime_debug";
  /**
   * These bytes never carry a pinned fingerprint, so every check that hashes them fails, and the
   * message ends with sha256Hex of these bytes.
   */
  private static final byte[] MADE_UP = "made up".getBytes(UTF_8);
  /**
   * The same model file name is expected in the dev, pipeline, full-cell and performance folders.
   */
  private static final String MODEL = "kumaoocr-cell-classifier-v1-mobile.onnx";

  /**
   * Paths are relative to the app's files folder; parent folders are created, and an existing file
   * is overwritten.
   */
  static File write(String path, byte[] content) throws Exception {
    File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), path);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), content);
    return file;
  }

  /**
   * Uppercase hex, the same form the code under test puts in its fingerprint messages.
   */
  static String sha256Hex(byte[] bytes) throws Exception {
    StringBuilder hex = new StringBuilder();
    for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes)) {
      hex.append(String.format("%02X", value));
    }
    return hex.toString();
  }

  static String base64Url(byte[] bytes) {
    // URL-safe, unpadded and on one line, which is the only form decodeBase64Url accepts.
    return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
  }

  static void assertError(Reply reply, String code, String message) {
    // Passing the whole reply as the assertion message shows the unexpected reply when the kind is
    // wrong.
    assertEquals(reply.toString(), "error", reply.kind);
    assertEquals(code, reply.code);
    assertEquals(message, reply.message);
  }

  /**
   * Takes alternating keys and values; an odd count would throw on the missing value.
   */
  private static Map<String, Object> map(Object... pairs) {
    Map<String, Object> map = new HashMap<>();
    for (int index = 0; index < pairs.length; index += 2) {
      map.put((String) pairs[index], pairs[index + 1]);
    }
    return map;
  }

  private static String onlyLog(String tag) {
    List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
    // Exactly one entry per tag shows that the job or check logged once.
    assertEquals(tag, 1, logs.size());
    return logs.get(0).msg;
  }

  @Test
  public void deviceIdentityAnswersAndroidIdAndIsTheOnlyChannelOfAReleaseBuild() throws Exception {
    // false launches without the edge channel, and true adds it.
    MainActivity activity = launch(null, false);
    // ANDROID_ID is set after launch and is still returned, so the id is read per call rather than
    // at start.
    Settings.Secure.putString(
        activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");

    assertEquals("a1b2c3d4e5f60718", send(activity, IDENTITY, "getStableDeviceId", null).value);
    assertEquals("notImplemented", send(activity, IDENTITY, "getBaselineStatus", null).kind);
    // In this mode even the edge channel's methods answer notImplemented.
    assertEquals("notImplemented", send(activity, EDGE, "getBaselineStatus", null).kind);
  }

  @Test
  public void edgeBaselineReportsItsFilesAndChecksTheirFingerprints() throws Exception {
    MainActivity activity = launch(null, true);
    assertEquals(
        map("baselineId", "edge-inference-v1", "modelReady", false, "inputReady", false,
            "expectedLogitsReady", false, "manifestReady", false),
        send(activity, EDGE, "getBaselineStatus", null).value);
    Reply missing = send(activity, EDGE, "verifyFixedBaseline", null);
    assertEquals("edge_baseline_failed", missing.code);
    // With no files present, the message ends with the model name, so verifyFixedBaseline checks
    // the model before the input, logits and manifest.
    assertTrue(missing.message, missing.message.endsWith(MODEL));

    for (String name : new String[] {MODEL, "2555-selected-input-f32le.bin",
        "2555-selected-logits-f32le.bin", "manifest.json"}) {
      write("kumaoocr/dev-baseline/" + name, MADE_UP);
    }
    assertEquals(
        map("baselineId", "edge-inference-v1", "modelReady", true, "inputReady", true,
            "expectedLogitsReady", true, "manifestReady", true),
        send(activity, EDGE, "getBaselineStatus", null).value);
    Reply wrong = send(activity, EDGE, "verifyFixedBaseline", null);
    assertEquals("edge_baseline_failed", wrong.code);
    assertTrue(wrong.message, wrong.message.contains(MODEL));
    // The message names the model and ends with the actual hash of the bytes written.
    assertTrue(wrong.message, wrong.message.endsWith(sha256Hex(MADE_UP)));
  }

  @Test
  public void decodeBaselineReportsItsFilesAndChecksThemBeforeGivingPaths() throws Exception {
    MainActivity activity = launch(null, true);
    assertEquals(
        map("baselineId", "android-decode-v1", "imageReady", false, "expectedRgbReady", false),
        send(activity, EDGE, "getDecodeBaselineStatus", null).value);
    // Both files are missing, but the error names only the image, which is checked first.
    assertError(send(activity, EDGE, "getDecodeBaselinePaths", null),
        "decode_baseline_failed", "阶段1.3基线文件不存在：2555.jpg");

    File image = write("kumaoocr/decode-baseline/2555.jpg", MADE_UP);
    write("kumaoocr/decode-baseline/2555-rgb-u8.bin", MADE_UP);
    assertEquals(
        map("baselineId", "android-decode-v1", "imageReady", true, "expectedRgbReady", true),
        send(activity, EDGE, "getDecodeBaselineStatus", null).value);
    // Both files hold the same wrong bytes, yet the image is named, so it is hashed before the RGB
    // file.
    assertError(send(activity, EDGE, "getDecodeBaselinePaths", null), "decode_baseline_failed",
        "阶段1.3基线文件指纹错误：2555.jpg，实际 " + sha256Hex(MADE_UP));

    image.delete();
    // The image is replaced by a link to a file outside the folder, which is refused before its
    // content is hashed.
    Files.createSymbolicLink(image.toPath(), write("outside.jpg", MADE_UP).toPath());
    assertError(send(activity, EDGE, "getDecodeBaselinePaths", null),
        "decode_baseline_failed", "拒绝读取App私有解码基线目录之外的文件");

    // Returns null and writes one log line under the decode tag containing passed=true.
    assertNull(send(activity, EDGE, "logDecodeBaselineReport", map("passed", true)).value);
    assertTrue(onlyLog("KUMAOOCR-Decode").contains("passed=true"));
  }

  @Test
  public void pipelineBaselineChecksItsFilesBeforeRunning() throws Exception {
    MainActivity activity = launch(null, true);
    // The RGBA buffer matches the 1280x1684 baseline size, so only file checks can fail.
    Map<String, Object> rgba = map("width", 1280, "height", 1684, "rgba", new byte[1280 * 1684 * 4]);
    assertEquals(
        map("baselineId", "android-pipeline-v1", "imageReady", false, "modelReady", false,
            "expectedInputReady", false, "expectedLogitsReady", false),
        send(activity, EDGE, "getPipelineBaselineStatus", null).value);
    assertError(send(activity, EDGE, "getPipelineBaselinePaths", null),
        "pipeline_baseline_failed", "阶段1.4基线文件不存在：2555.jpg");
    // verifyDecodedPipeline checks the model first, while getPipelineBaselinePaths checks the
    // image first.
    assertError(send(activity, EDGE, "verifyDecodedPipeline", rgba),
        "pipeline_verification_failed", "阶段1.4基线文件不存在：" + MODEL);

    for (String name : new String[] {"2555.jpg", MODEL, "2555-selected-input-f32le.bin",
        "2555-selected-logits-f32le.bin"}) {
      write("kumaoocr/pipeline-baseline/" + name, MADE_UP);
    }
    assertEquals(
        map("baselineId", "android-pipeline-v1", "imageReady", true, "modelReady", true,
            "expectedInputReady", true, "expectedLogitsReady", true),
        send(activity, EDGE, "getPipelineBaselineStatus", null).value);
    assertError(send(activity, EDGE, "getPipelineBaselinePaths", null), "pipeline_baseline_failed",
        "阶段1.4基线文件指纹错误：2555.jpg，实际 " + sha256Hex(MADE_UP));
    // The model hash is reported here because the check of the model comes first in this job.
    assertError(send(activity, EDGE, "verifyDecodedPipeline", rgba), "pipeline_verification_failed",
        "阶段1.4基线文件指纹错误：" + MODEL + "，实际 " + sha256Hex(MADE_UP));
    assertNull(send(activity, EDGE, "logPipelineBaselineReport", null).value);
  }

  @Test
  public void fullCellBaselineChecksItsFilesBeforeRunning() throws Exception {
    MainActivity activity = launch(null, true);
    // The same 1280x1684 buffer is used, sized so that argument checks pass.
    Map<String, Object> rgba = map("width", 1280, "height", 1684, "rgba", new byte[1280 * 1684 * 4]);
    assertEquals(
        map("baselineId", "android-full-cell-v1", "imageReady", false, "modelReady", false,
            "labelsReady", false, "expectedIndexesReady", false),
        send(activity, EDGE, "getFullCellBaselineStatus", null).value);
    assertError(send(activity, EDGE, "getFullCellBaselinePaths", null),
        "full_cell_baseline_failed", "阶段1.5基线文件不存在：2555.jpg");
    // As in the pipeline job, verifying starts with the model and listing paths starts with the
    // image.
    assertError(send(activity, EDGE, "verifyFullCellPipeline", rgba),
        "full_cell_verification_failed", "阶段1.5基线文件不存在：" + MODEL);

    for (String name : new String[] {"2555.jpg", MODEL, "kumaoocr-cell-classifier-v1.labels.json",
        "2555-full-label-index-u16le.bin"}) {
      write("kumaoocr/full-cell-baseline/" + name, MADE_UP);
    }
    assertEquals(
        map("baselineId", "android-full-cell-v1", "imageReady", true, "modelReady", true,
            "labelsReady", true, "expectedIndexesReady", true),
        send(activity, EDGE, "getFullCellBaselineStatus", null).value);
    assertError(send(activity, EDGE, "getFullCellBaselinePaths", null), "full_cell_baseline_failed",
        "阶段1.5基线文件指纹错误：2555.jpg，实际 " + sha256Hex(MADE_UP));
    assertError(send(activity, EDGE, "verifyFullCellPipeline", rgba),
        "full_cell_verification_failed",
        "阶段1.5基线文件指纹错误：" + MODEL + "，实际 " + sha256Hex(MADE_UP));
    assertNull(send(activity, EDGE, "logFullCellBaselineReport", null).value);
  }

  @Test
  public void performanceBaselineChecksItsModelBeforeListingOrMeasuring() throws Exception {
    MainActivity activity = launch(null, true);
    // jou8 is supplied at 540x741, the decoded size PerformanceBaselineTest shows it must have.
    Map<String, Object> sample = map("sampleId", "jou8", "decodedWidth", 540,
        "decodedHeight", 741, "rgba", new byte[540 * 741 * 4]);
    assertEquals(
        map("baselineId", "android-performance-v1", "modelReady", false, "jou8Ready", false,
            "sample845Ready", false),
        send(activity, EDGE, "getPerformanceBaselineStatus", null).value);
    // The sample listing is refused for a missing model even though it only lists samples.
    assertError(send(activity, EDGE, "getPerformanceBaselineSamples", null),
        "performance_baseline_failed", "阶段1.6基线文件不存在：" + MODEL);
    assertError(send(activity, EDGE, "measurePerformanceSample", sample),
        "performance_measurement_failed", "阶段1.6基线文件不存在：" + MODEL);

    for (String name : new String[] {MODEL, "jou8.jfif", "845.png"}) {
      write("kumaoocr/performance-baseline/" + name, MADE_UP);
    }
    assertEquals(
        map("baselineId", "android-performance-v1", "modelReady", true, "jou8Ready", true,
            "sample845Ready", true),
        send(activity, EDGE, "getPerformanceBaselineStatus", null).value);
    // The sample files are never hashed because the model fails first.
    assertError(send(activity, EDGE, "getPerformanceBaselineSamples", null),
        "performance_baseline_failed",
        "阶段1.6基线文件指纹错误：" + MODEL + "，实际 " + sha256Hex(MADE_UP));
    assertNull(send(activity, EDGE, "logPerformanceBaselineReport", null).value);
  }

  @Test
  public void licenceJobsUseTheDeviceKeyAndRefuseAnUnpinnedSigningKey() throws Exception {
    MainActivity activity = launch(null, true);
    assertEquals(false, ((Map<?, ?>) send(activity, EDGE, "getModelLicenseBaselineStatus", null)
        .value).get("enabled"));
    // Without the enable marker, the device key job is refused.
    assertError(send(activity, EDGE, "prepareModelLicenseDeviceKey", null),
        "model_license_device_key_failed", "阶段2.3B2启用标记不存在或越界");

    // An empty file is enough to enable the licence jobs.
    write("kumaoocr/license-baseline/enabled", new byte[0]);
    Map<?, ?> status = (Map<?, ?>) send(activity, EDGE, "getModelLicenseBaselineStatus", null).value;
    assertEquals("android-model-license-v1", status.get("baselineId"));
    assertEquals(true, status.get("enabled"));
    assertEquals(false, status.get("licenseCacheReady"));
    Map<?, ?> deviceKey = (Map<?, ?>) send(activity, EDGE, "prepareModelLicenseDeviceKey", null).value;
    // Base64 URL_SAFE decoding accepts the unpadded text the job returns.
    byte[] encodedKey = Base64.decode((String) deviceKey.get("devicePublicKey"), Base64.URL_SAFE);
    // The device key is 3072-bit RSA with a private key that cannot be exported.
    assertEquals(3072, deviceKey.get("keySizeBits"));
    assertEquals(false, deviceKey.get("privateKeyExportable"));
    // The device key id is the uppercase SHA-256 of the X.509-encoded public key.
    assertEquals(sha256Hex(encodedKey), deviceKey.get("deviceKeyId"));

    byte[] challenge = new byte[32];
    new SecureRandom().nextBytes(challenge);
    PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encodedKey));
    Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
    // SHA-256 OAEP with an MGF1 digest of SHA-1, the same parameters as the licence's keyWrap; a
    // different MGF1 digest would not decrypt.
    cipher.init(Cipher.ENCRYPT_MODE, publicKey, new OAEPParameterSpec(
        "SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT));
    // The device key decrypts the challenge and returns it as unpadded URL-safe Base64.
    assertEquals(base64Url(challenge), send(activity, EDGE, "decryptModelLicenseChallenge",
        map("encryptedChallenge", base64Url(cipher.doFinal(challenge)))).value);

    // A fresh key is not the pinned trust anchor, so each verification path below fails on it.
    Ed25519PrivateKeyParameters signingKey = new Ed25519PrivateKeyParameters(new SecureRandom());
    byte[] licence = "{\"projectId\":\"p1\"}".getBytes(UTF_8);
    Ed25519Signer signer = new Ed25519Signer();
    signer.init(true, signingKey);
    signer.update(licence, 0, licence.length);
    Map<String, Object> signed = map("license", base64Url(licence),
        "signature", base64Url(signer.generateSignature()),
        "signingPublicKey", base64Url(signingKey.generatePublicKey().getEncoded()),
        "projectId", "p1");
    // The licence cache lives in the no-backup files folder, not the plain files folder.
    File cache = new File(RuntimeEnvironment.getApplication().getNoBackupFilesDir(),
        "kumaoocr/licenses/cell-classifier-license-v1.json");
    cache.getParentFile().mkdirs();
    // The cache wrapper has exactly four fields, schemaVersion, license, signature and
    // signingPublicKey, with projectId removed.
    Map<String, Object> wrapper = new HashMap<>(signed);
    wrapper.remove("projectId");
    wrapper.put("schemaVersion", 1);
    Files.write(cache.toPath(), new org.json.JSONObject(wrapper).toString().getBytes(UTF_8));

    // The refresh request answers even with an unpinned signing key, copying the licence and key
    // from the cache and adding the device key.
    Map<?, ?> refresh = (Map<?, ?>) send(activity, EDGE, "getModelLicenseRefreshRequest", null).value;
    assertEquals(signed.get("license"), refresh.get("license"));
    assertEquals(signed.get("signingPublicKey"), refresh.get("signingPublicKey"));
    assertEquals(deviceKey.get("devicePublicKey"), refresh.get("devicePublicKey"));
    assertEquals(deviceKey.get("deviceKeyId"), refresh.get("deviceKeyId"));

    String anchor = "许可证签名公钥信任锚不匹配";
    // The new, refreshed and cached paths all refuse with the same trust-anchor message.
    assertError(send(activity, EDGE, "verifyModelLicenseAndModel", signed),
        "model_license_verification_failed", anchor);
    assertError(send(activity, EDGE, "verifyRefreshedModelLicenseAndModel", signed),
        "model_license_refresh_verification_failed", anchor);
    assertError(send(activity, EDGE, "verifyCachedModelLicenseAndModel", map("projectId", "p1")),
        "model_license_cache_failed", anchor);
    assertNull(send(activity, EDGE, "logModelLicenseRevocationReport", null).value);
  }

  @Test
  public void oneJobAtATimeAndIncompleteArgumentsAreRefused() throws Exception {
    MainActivity activity = launch(null, true);
    // Setting the busy flag by hand makes any job answer as busy, without running it.
    activity.busy.set(true);
    assertError(send(activity, EDGE, "verifyFixedBaseline", null),
        "edge_runtime_busy", "端侧基线验证正在运行");
    activity.busy.set(false);

    // The rgba entry is missing.
    assertError(send(activity, EDGE, "verifyDecodedPipeline", map("width", 1280, "height", 1684)),
        "pipeline_arguments_invalid", "阶段1.4参数不完整");
    // An argument that is not a map gives the same refusal as an incomplete one.
    assertError(send(activity, EDGE, "verifyFullCellPipeline", "not a map"),
        "full_cell_arguments_invalid", "阶段1.5参数不完整");
    assertError(send(activity, EDGE, "measurePerformanceSample", map("sampleId", "jou8",
            "decodedWidth", 3000000000L, "decodedHeight", 741, "rgba", new byte[4])),
        "performance_arguments_invalid", "阶段1.6参数不完整");
    assertError(send(activity, EDGE, "decryptModelLicenseChallenge", null),
        "model_license_arguments_invalid", "许可证挑战参数不完整");
    // Without projectId the request is refused even though the other three fields are present.
    assertError(send(activity, EDGE, "verifyModelLicenseAndModel",
            map("license", "a", "signature", "b", "signingPublicKey", "c")),
        "model_license_arguments_invalid", "许可证验证参数不完整");
    assertError(send(activity, EDGE, "verifyRefreshedModelLicenseAndModel", map()),
        "model_license_arguments_invalid", "刷新许可证参数不完整");
    assertError(send(activity, EDGE, "verifyCachedModelLicenseAndModel", map()),
        "model_license_arguments_invalid", "许可证缓存参数不完整");
    // Argument refusals leave the busy flag cleared, so the next job can run.
    assertFalse(activity.busy.get());
    assertEquals("notImplemented", send(activity, EDGE, "noSuchMethod", null).kind);
  }

  @Test
  public void deviceKeyProbeRunsAtStartAheadOfTheOtherChecks() throws Exception {
    // With the device key marker present, the probe runs at start, and the encrypted model check
    // does not run even though its files are present.
    write("kumaoocr/device-key-baseline/enabled", new byte[0]);
    writeKModelBaseline("kumaoocr/kmodel-baseline/");
    launch(null, true);
    assertTrue(onlyLog("KUMAOOCR-DeviceKey").contains("passed=true"));
    assertTrue(ShadowLog.getLogsForTag("KUMAOOCR-KModel").isEmpty());
  }

  @Test
  public void encryptedModelCheckRunsAtStartAheadOfTheEdgeBaseline() throws Exception {
    // The encrypted model check fails on the made-up bytes, and the edge check after it does not
    // run.
    writeKModelBaseline("kumaoocr/kmodel-baseline/");
    writeDevBaseline();
    launch(null, true);
    assertEquals("阶段2.2加密模型内存验证失败", onlyLog("KUMAOOCR-KModel"));
    assertTrue(ShadowLog.getLogsForTag("KUMAOOCR-Edge").isEmpty());
  }

  @Test
  public void edgeBaselineCheckRunsAtStartWhenItsFilesArePresent() throws Exception {
    writeDevBaseline();
    launch(null, true);
    // The edge check runs on its own when no earlier check's files exist.
    assertEquals("阶段1.1自动基线验证失败", onlyLog("KUMAOOCR-Edge"));
  }

  @Test
  public void cropCheckRunsAtStartWhenTheEdgeBaselineIsIncomplete() throws Exception {
    // Only crop files exist, so the crop check is the one that runs.
    writeCropBaseline();
    launch(null, true);
    assertEquals("阶段1.2自动裁格验证失败", onlyLog("KUMAOOCR-Crop"));
  }

  @Test
  public void noCheckRunsAtStartOnceTheLicenceBaselineIsComplete() throws Exception {
    // A marker and the model files in the licence folder stop both the device key probe and the
    // crop check, even though their files are present.
    write("kumaoocr/license-baseline/enabled", new byte[0]);
    writeKModelBaseline("kumaoocr/license-baseline/");
    write("kumaoocr/device-key-baseline/enabled", new byte[0]);
    writeCropBaseline();
    launch(null, true);
    assertTrue(ShadowLog.getLogsForTag("KUMAOOCR-DeviceKey").isEmpty());
    assertTrue(ShadowLog.getLogsForTag("KUMAOOCR-Crop").isEmpty());
  }

  private static void writeKModelBaseline(String dir) throws Exception {
    // The six file names the encrypted model check looks for; the same set under license-baseline
    // completes that baseline.
    for (String name : new String[] {"kumaoocr-cell-classifier-2026.6.1.kmodel",
        "kumaoocr-cell-classifier-2026.6.1.manifest.json", "dev-signing.ed25519-public",
        "kumaoocr-cell-classifier-2026.6.1.content-key", "2555-selected-input-f32le.bin",
        "2555-selected-logits-f32le.bin"}) {
      write(dir + name, MADE_UP);
    }
  }

  private static void writeDevBaseline() throws Exception {
    // These are the same four files written in the edge baseline test.
    for (String name : new String[] {MODEL, "2555-selected-input-f32le.bin",
        "2555-selected-logits-f32le.bin", "manifest.json"}) {
      write("kumaoocr/dev-baseline/" + name, MADE_UP);
    }
  }

  private static void writeCropBaseline() throws Exception {
    // The three files the crop check needs.
    for (String name : new String[] {"2555-rgb-u8.bin", "2555-selected-input-f32le.bin",
        "manifest.json"}) {
      write("kumaoocr/crop-baseline/" + name, MADE_UP);
    }
  }
}
