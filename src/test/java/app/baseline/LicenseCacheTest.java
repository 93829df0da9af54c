/*
 * Tests LicenseCache's licence parsing and helpers against a live device key. Before each test the
 * enable marker is created, the cache is built and its device key id is read. The licence fixture
 * then binds to that id. parseLicense must refuse any field that departs from the pinned values,
 * enforce the time order, and report whether a refresh is due and whether offline grace is
 * running. decodeBase64Url, toJsonString and loadCachedLicense are checked on their own.
 */
package app.baseline;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;

import keystore.AndroidKeyStore;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenseCacheTest {
  private LicenseCache licenseCache;
  private String deviceKeyId;

  @Before
  public void prepareDeviceKey() throws Exception {
    // Runs before LicenseCache is built, so that its device key comes from this keystore.
    AndroidKeyStore.install();
    File enabled =
        new File(RuntimeEnvironment.getApplication().getFilesDir(), "kumaoocr/license-baseline/enabled");
    enabled.getParentFile().mkdirs();
    // The empty marker under license-baseline must exist before the device key is asked for;
    // MainActivityTest shows that the device key job is refused without it.
    enabled.createNewFile();
    licenseCache = new LicenseCache(RuntimeEnvironment.getApplication());
    // A licence only passes when its deviceKeyId equals this value.
    deviceKeyId = (String) licenseCache.getDeviceKeyStatus().get("deviceKeyId");
  }

  private static String daysFromNow(int days) {
    // Times are relative to now, so the fixtures never age into a different state.
    return Instant.now().plus(Duration.ofDays(days)).toString();
  }

  /** A licence for project p1, issued 10 days ago, to refresh in 10, expiring in 20, grace 30. */
  private JSONObject licence() throws Exception {
    return new JSONObject()
        .put("schemaVersion", 1).put("licenseId", "lic-1").put("projectId", "p1")
        .put("deviceKeyId", deviceKeyId).put("modelId", "kumaoocr-cell-classifier")
        .put("modelVersion", "2026.6.1").put("releaseId", "cell-classifier-2026.6.1")
        .put("packageFile", "kumaoocr-cell-classifier-2026.6.1.kmodel")
        .put("packageBytes", 5404494L)
        .put("packageSha256", "AC064DB6582009F81D718D96F81FE55CA92B30DBAE44DCD7405528B30A02B91D")
        .put("issuedAt", daysFromNow(-10)).put("refreshAfter", daysFromNow(10))
        .put("expiresAt", daysFromNow(20)).put("graceUntil", daysFromNow(30))
        .put("wrappedModelKey", "AA")
        .put("keyWrap", new JSONObject()
            .put("algorithm", "RSA-OAEP").put("digest", "SHA-256").put("mgf1Digest", "SHA-1"))
        .put("signingKeyId", "ed25519:81eff34ea0c7ba3ffc145e81");
  }

  private static void assertRefused(String message, ThrowingRunnable call) {
    assertEquals(message, assertThrows(IllegalArgumentException.class, call).getMessage());
  }

  private void assertRefused(String message, String key, Object value) throws Exception {
    // put replaces the named field, or adds it when absent, leaving the rest valid so that only
    // one rule fails.
    JSONObject licence = licence().put(key, value);
    assertRefused(message, () -> licenseCache.parseLicense(licence, "p1"));
  }

  @Test
  public void licenceFieldsAreBoundToProjectDeviceModelAndSigningKey() throws Exception {
    // "p1:u:42" is accepted for project p1 while "p12" is refused, so a longer projectId must
    // continue with a colon.
    licenseCache.parseLicense(licence().put("projectId", "p1:u:42"), "p1");

    assertRefused("许可证字段集合错误", "extra", 1);
    assertRefused("许可证版本错误", "schemaVersion", 2);
    assertRefused("许可证项目或用户主体不匹配", "projectId", "p12");
    assertRefused("许可证设备不匹配", "deviceKeyId", "00");
    assertRefused("许可证模型ID错误", "modelId", "other");
    // The signing key id must equal a pinned value, not merely have the ed25519 form.
    assertRefused("许可证签名密钥ID错误", "signingKeyId", "ed25519:000000000000000000000000");
    assertRefused("许可证密钥封装参数错误", "keyWrap", new JSONObject()
        .put("algorithm", "RSA-OAEP").put("digest", "SHA-256").put("mgf1Digest", "SHA-256"));
  }

  @Test
  public void licenceTimesAreOrderedAndSetTheRefreshAndGraceFlags() throws Exception {
    // Now falls between issuedAt and refreshAfter, so neither flag is set.
    LicenseCache.LicenseTimeState fresh = licenseCache.parseLicense(licence(), "p1");
    assertEquals(false, fresh.isRefreshRequired());
    assertEquals(false, fresh.isOfflineGraceActive());
    LicenseCache.LicenseTimeState due =
        licenseCache.parseLicense(licence().put("refreshAfter", daysFromNow(-1)), "p1");
    assertEquals(true, due.isRefreshRequired());
    assertEquals(false, due.isOfflineGraceActive());
    // Past expiresAt but before graceUntil, both flags are set.
    LicenseCache.LicenseTimeState grace = licenseCache.parseLicense(licence()
        .put("refreshAfter", daysFromNow(-5)).put("expiresAt", daysFromNow(-1)), "p1");
    assertEquals(true, grace.isRefreshRequired());
    assertEquals(true, grace.isOfflineGraceActive());

    // A licence issued 10 minutes in the future is refused.
    assertRefused("许可证签发时间超前", "issuedAt", Instant.now().plusSeconds(600).toString());
    // refreshAfter equal to issuedAt is refused, so the order is strict.
    assertRefused("许可证有效期顺序错误", "refreshAfter", licence().getString("issuedAt"));
    // Every limit, graceUntil included, already lies in the past.
    JSONObject over = licence().put("refreshAfter", daysFromNow(-8))
        .put("expiresAt", daysFromNow(-5)).put("graceUntil", daysFromNow(-1));
    assertRefused("许可证宽限期已经结束或顺序错误", () -> licenseCache.parseLicense(over, "p1"));
  }

  @Test
  public void base64UrlHasOneAcceptedFormAndABound() {
    assertArrayEquals(new byte[] {1, 2, 3}, licenseCache.decodeBase64Url("AQID", 3));
    assertRefused("Base64URL格式错误", () -> licenseCache.decodeBase64Url("", 3));
    // Padding is refused, so only the unpadded form is accepted.
    assertRefused("Base64URL格式错误", () -> licenseCache.decodeBase64Url("AQ==", 3));
    // "AB" leaves four non-zero spare bits after its single byte, so it is refused as bad content.
    assertRefused("Base64URL内容错误", () -> licenseCache.decodeBase64Url("AB", 3));
    // Three decoded bytes exceed the bound of 2.
    assertRefused("Base64URL内容错误", () -> licenseCache.decodeBase64Url("AQID", 2));
  }

  @Test
  public void canonicalJsonSortsKeysAtEveryLevel() throws Exception {
    // Keys are sorted inside objects nested in arrays too, and a null member is kept rather than
    // dropped.
    assertEquals("{\"a\":true,\"b\":[1,{\"c\":\"x\",\"d\":null}]}", licenseCache.toJsonString(
        new JSONObject("{\"b\":[1,{\"d\":null,\"c\":\"x\"}],\"a\":true}")));
  }

  @Test
  public void cachedLicenceMustExistAndHaveItsFourFields() throws Exception {
    // Nothing has been written yet, so the cache file is absent.
    assertRefused("许可证缓存不存在或越界", () -> licenseCache.loadCachedLicense("p1"));
    licenseCache.licenseDir.mkdirs();
    // Five keys are refused even though the four required ones are present, so the set must match
    // exactly.
    Files.write(licenseCache.getLicenseFile().toPath(), new JSONObject()
        .put("schemaVersion", 1).put("license", "a").put("signature", "b")
        .put("signingPublicKey", "c").put("extra", "d").toString().getBytes(UTF_8));
    assertRefused("许可证缓存结构错误", () -> licenseCache.loadCachedLicense("p1"));
  }
}
