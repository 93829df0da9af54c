/*
 * Hosts the Flutter screen and registers two method channels. The device identity channel returns
 * the platform's secure Android ID. The edge runtime channel is registered only in debuggable
 * builds and routes Dart calls to a set of on-device baseline and model-license objects. Quick
 * status and path queries are answered directly on the platform thread. Each heavy verification
 * first claims the shared busy flag, then runs on one background thread, clears the flag in a
 * finally block, and posts its success or error back through runOnUiThread. When the license
 * baseline is not fully ready at startup, automatic checks are also scheduled; they claim the same
 * flag and report only to logcat.
 */
package com.fennenia.piexs;

import app.baseline.CropBaseline;
import app.baseline.DecodeBaseline;
import app.baseline.DeviceKeyProbe;
import app.baseline.DevBaseline;
import app.baseline.FullCellBaseline;
import app.baseline.KModelVerifier;
import app.baseline.LicenseCache;
import app.baseline.PerformanceBaseline;
import app.baseline.PipelineBaseline;

import android.content.pm.ApplicationInfo;
import android.provider.Settings;
import android.util.Log;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class MainActivity extends FlutterActivity {
  /**
   * A single worker thread, so channel verifications and automatic checks run strictly one after
   * another even apart from the busy flag. It is shut down in onDestroy, after which execute
   * rejects any new task.
   */
  public final ExecutorService executor =
      Executors.newSingleThreadExecutor();
  // Only one verification may run on the executor at a time.
  public final AtomicBoolean busy = new AtomicBoolean(false);

  /**
   * Answers the identity channel synchronously on the platform thread. getStableDeviceId returns
   * the ANDROID_ID string from the activity's content resolver, passed through unchanged, null
   * included. Every other method name is reported as not implemented.
   */
  public static final void handleDeviceIdentityCall(
      MainActivity activity, MethodCall call, MethodChannel.Result result) {
    if ("getStableDeviceId".equals(call.method)) {
      result.success(
          Settings.Secure.getString(
              activity.getContentResolver(), Settings.Secure.ANDROID_ID));
    } else {
      result.notImplemented();
    }
  }

  /**
   * Dispatches every call on the edge runtime channel. Three shapes recur. get calls return an
   * object's status or description map immediately. log…Report calls write the Dart-side report to
   * logcat and succeed with null. Verify, measure, prepare and decrypt calls claim busy, validate
   * their arguments, then queue a worker task that owns the reply. A failed claim answers
   * edge_runtime_busy at once, so a second request is refused rather than queued behind the first.
   */
  public static final void handleEdgeRuntimeCall(
      DevBaseline devBaseline,
      DecodeBaseline decodeBaseline,
      PipelineBaseline pipelineBaseline,
      FullCellBaseline fullCellBaseline,
      PerformanceBaseline performanceBaseline,
      LicenseCache licenseCache,
      MainActivity activity,
      MethodCall call,
      MethodChannel.Result result) {
    String method = call.method;
    // A switch on a null String throws NullPointerException, so a missing method name is answered
    // as not implemented before the switch.
    if (method == null) {
      result.notImplemented();
      return;
    }
    switch (method) {
      // Status queries never touch busy, so they are answered even while a verification holds the
      // worker.
      case "getBaselineStatus":
        result.success(devBaseline.describeStatus());
        break;
      case "verifyFixedBaseline":
        // compareAndSet flips busy from false to true in one atomic step. Only the caller that
        // wins it schedules work, and the worker's finally block is what later releases it.
        if (activity.busy.compareAndSet(false, true)) {
          activity.executor.execute(
              () -> verifyEdgeBaseline(devBaseline, activity, result));
        } else {
          result.error("edge_runtime_busy", "端侧基线验证正在运行", null);
        }
        break;
      case "logDecodeBaselineReport":
        // Log-only calls print call.arguments through string concatenation and always succeed with
        // null. Nothing is stored or checked.
        Log.i("KUMAOOCR-Decode", "阶段1.3自动解码验证：" + call.arguments);
        result.success(null);
        break;
      case "getDecodeBaselineStatus":
        result.success(decodeBaseline.getStatus());
        break;
      case "getDecodeBaselinePaths":
        // Path lookups can throw, so failures become a channel error. The message is the
        // exception's message, or its simple class name when that is null, and details carry the
        // full class name. Example: a bare NullPointerException yields the message
        // NullPointerException and the details java.lang.NullPointerException.
        try {
          result.success(decodeBaseline.getPaths());
        } catch (Throwable error) {
          String message = error.getMessage();
          result.error(
              "decode_baseline_failed",
              message != null ? message : error.getClass().getSimpleName(),
              error.getClass().getName());
        }
        break;
      case "logPipelineBaselineReport":
        Log.i("KUMAOOCR-Pipeline", "阶段1.4自动流水线验证：" + call.arguments);
        result.success(null);
        break;
      case "getPipelineBaselineStatus":
        result.success(pipelineBaseline.readinessStatus());
        break;
      case "getPipelineBaselinePaths":
        try {
          result.success(pipelineBaseline.describeImageInput());
        } catch (Throwable error) {
          String message = error.getMessage();
          result.error(
              "pipeline_baseline_failed",
              message != null ? message : error.getClass().getSimpleName(),
              error.getClass().getName());
        }
        break;
      case "verifyDecodedPipeline":
        if (activity.busy.compareAndSet(false, true)) {
          // Arguments must arrive as a Map; anything else leaves every field null and fails the
          // check below. Only exact types pass: width and height must be Integer and rgba must be
          // byte[], so a value decoded as any other type counts as missing.
          Map arguments = call.arguments instanceof Map ? (Map) call.arguments : null;
          Object rawWidth =
              arguments != null ? arguments.get("width") : null;
          Integer width = rawWidth instanceof Integer ? (Integer) rawWidth : null;
          Object rawHeight =
              arguments != null ? arguments.get("height") : null;
          Integer height = rawHeight instanceof Integer ? (Integer) rawHeight : null;
          Object rawColor = arguments != null ? arguments.get("rgba") : null;
          byte[] color = rawColor instanceof byte[] ? (byte[]) rawColor : null;
          // busy was already claimed above, so every early exit must release it before replying.
          // Otherwise all later verifications would be refused as busy.
          if (width == null || height == null || color == null) {
            activity.busy.set(false);
            result.error(
                "pipeline_arguments_invalid", "阶段1.4参数不完整", null);
            return;
          }
          // The lambda captures the validated, non-null values. The reply is sent later by the
          // worker, not by this handler.
          activity.executor.execute(
              () ->
                  verifyPipeline(
                      pipelineBaseline, color, width, height, activity, result));
        } else {
          result.error("edge_runtime_busy", "端侧基线验证正在运行", null);
        }
        break;
      case "logFullCellBaselineReport":
        Log.i("KUMAOOCR-FullCell", "阶段1.5全量分类验证：" + call.arguments);
        result.success(null);
        break;
      case "getFullCellBaselineStatus":
        result.success(fullCellBaseline.status());
        break;
      case "getFullCellBaselinePaths":
        try {
          result.success(fullCellBaseline.describeFixture());
        } catch (Throwable error) {
          String message = error.getMessage();
          result.error(
              "full_cell_baseline_failed",
              message != null ? message : error.getClass().getSimpleName(),
              error.getClass().getName());
        }
        break;
      case "verifyFullCellPipeline":
        // Same argument contract as verifyDecodedPipeline, but the image goes to the full-cell
        // evaluation and errors use the full_cell codes.
        if (activity.busy.compareAndSet(false, true)) {
          Map arguments = call.arguments instanceof Map ? (Map) call.arguments : null;
          Object rawWidth =
              arguments != null ? arguments.get("width") : null;
          Integer width = rawWidth instanceof Integer ? (Integer) rawWidth : null;
          Object rawHeight =
              arguments != null ? arguments.get("height") : null;
          Integer height = rawHeight instanceof Integer ? (Integer) rawHeight : null;
          Object rawColor = arguments != null ? arguments.get("rgba") : null;
          byte[] color = rawColor instanceof byte[] ? (byte[]) rawColor : null;
          if (width == null || height == null || color == null) {
            activity.busy.set(false);
            result.error(
                "full_cell_arguments_invalid", "阶段1.5参数不完整", null);
            return;
          }
          activity.executor.execute(
              () ->
                  verifyFullCell(
                      fullCellBaseline, color, width, height, activity, result));
        } else {
          result.error("edge_runtime_busy", "端侧基线验证正在运行", null);
        }
        break;
      case "logPerformanceBaselineReport":
        Log.i("KUMAOOCR-Perf", "阶段1.6大图性能验证：" + call.arguments);
        result.success(null);
        break;
      case "getPerformanceBaselineStatus":
        result.success(performanceBaseline.status());
        break;
      case "getPerformanceBaselineSamples":
        try {
          result.success(performanceBaseline.availableSamples());
        } catch (Throwable error) {
          String message = error.getMessage();
          result.error(
              "performance_baseline_failed",
              message != null ? message : error.getClass().getSimpleName(),
              error.getClass().getName());
        }
        break;
      case "measurePerformanceSample":
        if (activity.busy.compareAndSet(false, true)) {
          // Besides the image, a String sampleId is required, and the dimensions are read from
          // decodedWidth and decodedHeight rather than from width and height.
          Map arguments = call.arguments instanceof Map ? (Map) call.arguments : null;
          Object rawSampleId =
              arguments != null ? arguments.get("sampleId") : null;
          String sampleId = rawSampleId instanceof String ? (String) rawSampleId : null;
          Object rawWidth =
              arguments != null ? arguments.get("decodedWidth") : null;
          Integer width = rawWidth instanceof Integer ? (Integer) rawWidth : null;
          Object rawHeight =
              arguments != null ? arguments.get("decodedHeight") : null;
          Integer height = rawHeight instanceof Integer ? (Integer) rawHeight : null;
          Object rawColor = arguments != null ? arguments.get("rgba") : null;
          byte[] color = rawColor instanceof byte[] ? (byte[]) rawColor : null;
          // All four values must be present. A missing sampleId is rejected just like missing
          // pixels, with the same error code.
          if (sampleId == null || width == null || height == null || color == null) {
            activity.busy.set(false);
            result.error(
                "performance_arguments_invalid", "阶段1.6参数不完整", null);
            return;
          }
          activity.executor.execute(
              () ->
                  verifyPerformanceSample(
                      performanceBaseline,
                      sampleId,
                      color,
                      width,
                      height,
                      activity,
                      result));
        } else {
          result.error("edge_runtime_busy", "端侧基线验证正在运行", null);
        }
        break;
      case "getModelLicenseBaselineStatus":
        result.success(licenseCache.getStatus());
        break;
      case "prepareModelLicenseDeviceKey":
        // Takes no arguments but still claims busy, because it runs on the worker like the other
        // heavy operations.
        if (activity.busy.compareAndSet(false, true)) {
          activity.executor.execute(
              () -> prepareDeviceKey(licenseCache, activity, result));
        } else {
          result.error("edge_runtime_busy", "端侧基线验证正在运行", null);
        }
        break;
      case "getModelLicenseRefreshRequest":
        // Runs synchronously without claiming busy, so it can be answered while a license task is
        // running on the worker.
        try {
          result.success(licenseCache.getDeviceInfo());
        } catch (Throwable error) {
          String message = error.getMessage();
          result.error(
              "model_license_refresh_request_failed",
              message != null ? message : error.getClass().getSimpleName(),
              error.getClass().getName());
        }
        break;
      case "decryptModelLicenseChallenge":
        if (activity.busy.compareAndSet(false, true)) {
          Map arguments = call.arguments instanceof Map ? (Map) call.arguments : null;
          Object rawChallenge =
              arguments != null ? arguments.get("encryptedChallenge") : null;
          String encryptedChallenge =
              rawChallenge instanceof String ? (String) rawChallenge : null;
          if (encryptedChallenge == null) {
            activity.busy.set(false);
            result.error(
                "model_license_arguments_invalid", "许可证挑战参数不完整", null);
            return;
          }
          activity.executor.execute(
              () ->
                  decryptLicenseChallenge(
                      licenseCache, encryptedChallenge, activity, result));
        } else {
          result.error("edge_runtime_busy", "端侧基线验证正在运行", null);
        }
        break;
      case "verifyRefreshedModelLicenseAndModel":
        if (activity.busy.compareAndSet(false, true)) {
          // license, signature, signingPublicKey and projectId are required Strings; reactivated
          // is optional.
          Map arguments = call.arguments instanceof Map ? (Map) call.arguments : null;
          Object rawLicense = arguments != null ? arguments.get("license") : null;
          String license = rawLicense instanceof String ? (String) rawLicense : null;
          Object rawSignature =
              arguments != null ? arguments.get("signature") : null;
          String signature = rawSignature instanceof String ? (String) rawSignature : null;
          Object rawPublicKey =
              arguments != null ? arguments.get("signingPublicKey") : null;
          String publicKey = rawPublicKey instanceof String ? (String) rawPublicKey : null;
          Object rawProjectId =
              arguments != null ? arguments.get("projectId") : null;
          String projectId = rawProjectId instanceof String ? (String) rawProjectId : null;
          Object rawReactivated =
              arguments != null ? arguments.get("reactivated") : null;
          // A missing or non-Boolean reactivated value stays null here and becomes false where it
          // is passed on through Boolean.TRUE.equals.
          Boolean reactivated = rawReactivated instanceof Boolean ? (Boolean) rawReactivated : null;
          // reactivated is deliberately absent from this check, so omitting it never rejects the
          // call.
          if (license == null
              || signature == null
              || publicKey == null
              || projectId == null) {
            activity.busy.set(false);
            result.error(
                "model_license_arguments_invalid", "刷新许可证参数不完整", null);
            return;
          }
          activity.executor.execute(
              () ->
                  verifyRefreshedModelLicense(
                      licenseCache,
                      license,
                      signature,
                      publicKey,
                      projectId,
                      Boolean.TRUE.equals(reactivated),
                      activity,
                      result));
        } else {
          result.error("edge_runtime_busy", "端侧基线验证正在运行", null);
        }
        break;
      case "logModelLicenseRevocationReport":
        Log.i("KUMAOOCR-License", "阶段2.3B3B2设备撤销验证：" + call.arguments);
        result.success(null);
        break;
      case "verifyModelLicenseAndModel":
        if (activity.busy.compareAndSet(false, true)) {
          // Same four required strings as the refresh call, without the reactivated flag.
          Map arguments = call.arguments instanceof Map ? (Map) call.arguments : null;
          Object rawLicense = arguments != null ? arguments.get("license") : null;
          String license = rawLicense instanceof String ? (String) rawLicense : null;
          Object rawSignature =
              arguments != null ? arguments.get("signature") : null;
          String signature = rawSignature instanceof String ? (String) rawSignature : null;
          Object rawPublicKey =
              arguments != null ? arguments.get("signingPublicKey") : null;
          String publicKey = rawPublicKey instanceof String ? (String) rawPublicKey : null;
          Object rawProjectId =
              arguments != null ? arguments.get("projectId") : null;
          String projectId = rawProjectId instanceof String ? (String) rawProjectId : null;
          if (license == null
              || signature == null
              || publicKey == null
              || projectId == null) {
            activity.busy.set(false);
            result.error("model_license_arguments_invalid", "许可证验证参数不完整", null);
            return;
          }
          activity.executor.execute(
              () ->
                  verifyOnlineModelLicense(
                      licenseCache, license, signature, publicKey, projectId, activity, result));
        } else {
          result.error("edge_runtime_busy", "端侧基线验证正在运行", null);
        }
        break;
      case "verifyCachedModelLicenseAndModel":
        if (activity.busy.compareAndSet(false, true)) {
          // Only projectId is read from the arguments; it is the sole input passed to
          // loadCachedLicense.
          Map arguments = call.arguments instanceof Map ? (Map) call.arguments : null;
          Object rawProjectId =
              arguments != null ? arguments.get("projectId") : null;
          String projectId = rawProjectId instanceof String ? (String) rawProjectId : null;
          if (projectId == null) {
            activity.busy.set(false);
            result.error("model_license_arguments_invalid", "许可证缓存参数不完整", null);
            return;
          }
          activity.executor.execute(
              () -> runCachedModelLicenseVerification(licenseCache, projectId, activity, result));
        } else {
          result.error("edge_runtime_busy", "端侧基线验证正在运行", null);
        }
        break;
      default:
        result.notImplemented();
        break;
    }
  }

  /**
   * Worker-thread body for verifyFixedBaseline. It runs the baseline and posts either the report
   * or the error to the UI thread. busy is released in finally, so even an Error thrown by the
   * baseline leaves the channel usable. The flag is cleared on this thread, possibly before the
   * posted reply is delivered, so a new request can be accepted while the previous reply is still
   * queued.
   */
  public static final void verifyEdgeBaseline(
      DevBaseline devBaseline,
      MainActivity activity,
      MethodChannel.Result result) {
    try {
      Map<String, Object> report = devBaseline.runBaseline();
      // The reply is posted to the main thread rather than sent from the worker, because Flutter
      // method channel results are to be delivered on the platform thread.
      activity.runOnUiThread(() -> deliverEdgeBaselineResult(result, report));
    } catch (Throwable error) {
      Log.e("KUMAOOCR-Edge", "阶段1.1基线验证失败", error);
      activity.runOnUiThread(() -> reportEdgeBaselineError(result, error));
    } finally {
      activity.busy.set(false);
    }
  }

  /**
   * Runs on the UI thread once verifyEdgeBaseline posts it, and hands the report map to Dart
   * unchanged.
   */
  public static final void deliverEdgeBaselineResult(
      MethodChannel.Result result, Map<String, Object> report) {
    result.success(report);
  }

  /**
   * The edge_baseline_failed code separates this task's failures from the synchronous busy and
   * argument errors raised by the dispatcher.
   */
  public static final void reportEdgeBaselineError(
      MethodChannel.Result result, Throwable error) {
    String message = error.getMessage();
    result.error(
        "edge_baseline_failed",
        message != null ? message : error.getClass().getSimpleName(),
        error.getClass().getName());
  }

  /**
   * Worker body for verifyDecodedPipeline. The dispatcher has already ensured that color, width
   * and height are non-null before this is queued.
   */
  public static final void verifyPipeline(
      PipelineBaseline pipelineBaseline,
      byte[] color,
      Integer width,
      Integer height,
      MainActivity activity,
      MethodChannel.Result result) {
    try {
      Map<String, Object> report =
          pipelineBaseline.runPipeline(color, width, height);
      activity.runOnUiThread(() -> deliverPipelineResult(result, report));
    } catch (Throwable error) {
      Log.e("KUMAOOCR-Pipeline", "阶段1.4自动流水线验证失败", error);
      activity.runOnUiThread(() -> reportPipelineError(result, error));
    } finally {
      activity.busy.set(false);
    }
  }

  public static final void deliverPipelineResult(
      MethodChannel.Result result, Map<String, Object> report) {
    result.success(report);
  }

  public static final void reportPipelineError(
      MethodChannel.Result result, Throwable error) {
    String message = error.getMessage();
    result.error(
        "pipeline_verification_failed",
        message != null ? message : error.getClass().getSimpleName(),
        error.getClass().getName());
  }

  /**
   * Worker body for verifyFullCellPipeline. It has the same shape as verifyPipeline and differs
   * only in the evaluation called, the log tag and the error code.
   */
  public static final void verifyFullCell(
      FullCellBaseline fullCellBaseline,
      byte[] color,
      Integer width,
      Integer height,
      MainActivity activity,
      MethodChannel.Result result) {
    try {
      Map<String, Object> report =
          fullCellBaseline.evaluate(color, width, height);
      activity.runOnUiThread(() -> deliverFullCellResult(result, report));
    } catch (Throwable error) {
      Log.e("KUMAOOCR-FullCell", "阶段1.5全量分类验证失败", error);
      activity.runOnUiThread(() -> reportFullCellError(result, error));
    } finally {
      activity.busy.set(false);
    }
  }

  public static final void deliverFullCellResult(
      MethodChannel.Result result, Map<String, Object> report) {
    result.success(report);
  }

  public static final void reportFullCellError(
      MethodChannel.Result result, Throwable error) {
    String message = error.getMessage();
    result.error(
        "full_cell_verification_failed",
        message != null ? message : error.getClass().getSimpleName(),
        error.getClass().getName());
  }

  /**
   * Worker body for measurePerformanceSample. The sampleId travels with the decoded pixels and
   * dimensions to runBenchmark, and the resulting map is returned to Dart unchanged.
   */
  public static final void verifyPerformanceSample(
      PerformanceBaseline performanceBaseline,
      String sampleId,
      byte[] color,
      Integer width,
      Integer height,
      MainActivity activity,
      MethodChannel.Result result) {
    try {
      Map<String, Object> report =
          performanceBaseline.runBenchmark(sampleId, color, width, height);
      activity.runOnUiThread(() -> deliverPerformanceResult(result, report));
    } catch (Throwable error) {
      Log.e("KUMAOOCR-Perf", "阶段1.6大图性能验证失败", error);
      activity.runOnUiThread(() -> reportPerformanceError(result, error));
    } finally {
      activity.busy.set(false);
    }
  }

  public static final void deliverPerformanceResult(
      MethodChannel.Result result, Map<String, Object> report) {
    result.success(report);
  }

  public static final void reportPerformanceError(
      MethodChannel.Result result, Throwable error) {
    String message = error.getMessage();
    result.error(
        "performance_measurement_failed",
        message != null ? message : error.getClass().getSimpleName(),
        error.getClass().getName());
  }

  /**
   * Worker body for prepareModelLicenseDeviceKey. getDeviceKeyStatus runs off the main thread, and
   * its map is returned unchanged.
   */
  public static final void prepareDeviceKey(
      LicenseCache licenseCache,
      MainActivity activity,
      MethodChannel.Result result) {
    try {
      Map<String, Object> deviceKey = licenseCache.getDeviceKeyStatus();
      activity.runOnUiThread(() -> deliverDeviceKey(result, deviceKey));
    } catch (Throwable error) {
      Log.e("KUMAOOCR-License", "阶段2.3B2设备密钥准备失败", error);
      activity.runOnUiThread(() -> reportDeviceKeyError(result, error));
    } finally {
      activity.busy.set(false);
    }
  }

  public static final void deliverDeviceKey(
      MethodChannel.Result result, Map<String, Object> deviceKey) {
    result.success(deviceKey);
  }

  public static final void reportDeviceKeyError(
      MethodChannel.Result result, Throwable error) {
    String message = error.getMessage();
    result.error(
        "model_license_device_key_failed",
        message != null ? message : error.getClass().getSimpleName(),
        error.getClass().getName());
  }

  /**
   * Worker body for decryptModelLicenseChallenge. Unlike the license verification workers, it
   * returns the decrypted string without writing it to the log.
   */
  public static final void decryptLicenseChallenge(
      LicenseCache licenseCache,
      String encryptedChallenge,
      MainActivity activity,
      MethodChannel.Result result) {
    try {
      String challenge = licenseCache.decryptChallenge(encryptedChallenge);
      activity.runOnUiThread(() -> deliverLicenseChallenge(result, challenge));
    } catch (Throwable error) {
      Log.e("KUMAOOCR-License", "阶段2.3B2挑战解密失败", error);
      activity.runOnUiThread(() -> reportLicenseChallengeError(result, error));
    } finally {
      activity.busy.set(false);
    }
  }

  public static final void deliverLicenseChallenge(
      MethodChannel.Result result, String challenge) {
    result.success(challenge);
  }

  public static final void reportLicenseChallengeError(
      MethodChannel.Result result, Throwable error) {
    String message = error.getMessage();
    result.error(
        "model_license_challenge_failed",
        message != null ? message : error.getClass().getSimpleName(),
        error.getClass().getName());
  }

  /**
   * Worker body for verifyModelLicenseAndModel. The full report is logged before the reply is
   * posted, so logcat keeps a copy of each successful verification.
   */
  public static final void verifyOnlineModelLicense(
      LicenseCache licenseCache,
      String license,
      String signature,
      String signingPublicKey,
      String projectId,
      MainActivity activity,
      MethodChannel.Result result) {
    try {
      Map<String, Object> report =
          licenseCache.verifyOnlineLicense(
              license, signature, signingPublicKey, projectId);
      Log.i("KUMAOOCR-License", "阶段2.3B2线上许可证模型验证：" + report);
      activity.runOnUiThread(() -> deliverOnlineLicenseResult(result, report));
    } catch (Throwable error) {
      Log.e("KUMAOOCR-License", "阶段2.3B2线上许可证模型验证失败", error);
      activity.runOnUiThread(() -> reportOnlineLicenseError(result, error));
    } finally {
      activity.busy.set(false);
    }
  }

  public static final void deliverOnlineLicenseResult(
      MethodChannel.Result result, Map<String, Object> report) {
    result.success(report);
  }

  public static final void reportOnlineLicenseError(
      MethodChannel.Result result, Throwable error) {
    String message = error.getMessage();
    result.error(
        "model_license_verification_failed",
        message != null ? message : error.getClass().getSimpleName(),
        error.getClass().getName());
  }

  public static final void verifyRefreshedModelLicense(
      LicenseCache licenseCache,
      String license,
      String signature,
      String signingPublicKey,
      String projectId,
      boolean reactivated,
      MainActivity activity,
      MethodChannel.Result result) {
    try {
      Map<String, Object> report =
          licenseCache.refreshLicense(
              license,
              signature,
              signingPublicKey,
              projectId,
              reactivated);
      // The log label depends on reactivated, so a reactivation and an ordinary online refresh can
      // be told apart in logcat even though both share one error code.
      Log.i(
          "KUMAOOCR-License",
          "阶段2.3B3B2"
              + (reactivated ? "撤销后重新激活" : "在线刷新")
              + "验证："
              + report);
      activity.runOnUiThread(
          () -> deliverRefreshedLicenseResult(result, report));
    } catch (Throwable error) {
      Log.e("KUMAOOCR-License", "阶段2.3B3B2刷新许可证验证失败", error);
      activity.runOnUiThread(() -> reportRefreshedLicenseError(result, error));
    } finally {
      activity.busy.set(false);
    }
  }

  public static final void deliverRefreshedLicenseResult(
      MethodChannel.Result result, Map<String, Object> report) {
    result.success(report);
  }

  public static final void reportRefreshedLicenseError(
      MethodChannel.Result result, Throwable error) {
    String message = error.getMessage();
    result.error(
        "model_license_refresh_verification_failed",
        message != null ? message : error.getClass().getSimpleName(),
        error.getClass().getName());
  }

  /**
   * Worker body for verifyCachedModelLicenseAndModel. It logs the map returned by
   * loadCachedLicense for the given projectId, then returns that same map to Dart.
   */
  public static final void runCachedModelLicenseVerification(
      LicenseCache licenseCache,
      String projectId,
      MainActivity activity,
      MethodChannel.Result result) {
    try {
      Map<String, Object> report = licenseCache.loadCachedLicense(projectId);
      Log.i("KUMAOOCR-License", "阶段2.3B3A缓存许可证模型验证：" + report);
      activity.runOnUiThread(() -> deliverCachedLicenseResult(result, report));
    } catch (Throwable error) {
      Log.e("KUMAOOCR-License", "阶段2.3B3A缓存许可证模型验证失败", error);
      activity.runOnUiThread(() -> reportCachedLicenseError(result, error));
    } finally {
      activity.busy.set(false);
    }
  }

  public static final void deliverCachedLicenseResult(
      MethodChannel.Result result, Map<String, Object> report) {
    result.success(report);
  }

  public static final void reportCachedLicenseError(
      MethodChannel.Result result, Throwable error) {
    String message = error.getMessage();
    result.error(
        "model_license_cache_failed",
        message != null ? message : error.getClass().getSimpleName(),
        error.getClass().getName());
  }

  /**
   * Automatic-check bodies have no Result to answer, so the report or failure goes only to logcat.
   * They still release busy in finally; otherwise every later channel verification would be
   * refused as busy.
   */
  public static final void logEdgeBaselineAutoCheck(
      DevBaseline devBaseline, MainActivity activity) {
    try {
      Map<String, Object> report = devBaseline.runBaseline();
      Log.i("KUMAOOCR-Edge", "阶段1.1自动基线验证：" + report);
    } catch (Throwable error) {
      Log.e("KUMAOOCR-Edge", "阶段1.1自动基线验证失败", error);
    } finally {
      activity.busy.set(false);
    }
  }

  /**
   * Same pattern as logEdgeBaselineAutoCheck, using runBaselineCheck on the crop baseline.
   */
  public static final void logCropAutoCheck(
      CropBaseline cropBaseline, MainActivity activity) {
    try {
      Map<String, Object> cropReport = cropBaseline.runBaselineCheck();
      Log.i("KUMAOOCR-Crop", "阶段1.2自动裁格验证：" + cropReport);
    } catch (Throwable error) {
      Log.e("KUMAOOCR-Crop", "阶段1.2自动裁格验证失败", error);
    } finally {
      activity.busy.set(false);
    }
  }

  /**
   * Same pattern, logging the map returned by runProbe under the DeviceKey tag.
   */
  public static final void logDeviceKeyCheck(
      DeviceKeyProbe deviceKeyProbe, MainActivity activity) {
    try {
      Map<String, Object> keyReport = deviceKeyProbe.runProbe();
      Log.i("KUMAOOCR-DeviceKey", "阶段2.3A设备绑定密钥验证：" + keyReport);
    } catch (Throwable error) {
      Log.e("KUMAOOCR-DeviceKey", "阶段2.3A设备绑定密钥验证失败", error);
    } finally {
      activity.busy.set(false);
    }
  }

  /**
   * Same pattern, logging the result of verifyFromKeyFile under the KModel tag.
   */
  public static final void logEncryptedModelCheck(
      KModelVerifier kModelVerifier, MainActivity activity) {
    try {
      Map<String, Object> modelReport = kModelVerifier.verifyFromKeyFile();
      Log.i("KUMAOOCR-KModel", "阶段2.2加密模型内存验证：" + modelReport);
    } catch (Throwable error) {
      Log.e("KUMAOOCR-KModel", "阶段2.2加密模型内存验证失败", error);
    } finally {
      activity.busy.set(false);
    }
  }

  /**
   * Builds each baseline object from the application context. The channel handler and the
   * automatic checks then share the same instances for as long as the handler stays registered.
   * After registering the handler, this method decides whether any automatic check should run.
   */
  public final void setupEdgeRuntimeChannel(FlutterEngine flutterEngine) {
    DevBaseline devBaseline = new DevBaseline(getApplicationContext());
    DecodeBaseline decodeBaseline =
        new DecodeBaseline(getApplicationContext());
    PipelineBaseline pipelineBaseline =
        new PipelineBaseline(getApplicationContext());
    FullCellBaseline fullCellBaseline =
        new FullCellBaseline(getApplicationContext());
    PerformanceBaseline performanceBaseline =
        new PerformanceBaseline(getApplicationContext());
    // This verifier is used only by the automatic encrypted-model check; the channel handler never
    // receives it.
    KModelVerifier kModelVerifier =
        new KModelVerifier(getApplicationContext(), null, 2, null);
    // Like the verifier above, the probe is used only by the automatic device key check and is not
    // reachable from Dart.
    DeviceKeyProbe deviceKeyProbe =
        new DeviceKeyProbe(getApplicationContext());
    LicenseCache licenseCache = new LicenseCache(getApplicationContext());
    MethodChannel channel =
        new MethodChannel(
            flutterEngine.getDartExecutor().getBinaryMessenger(),
            "fennenia_pindoux/edge_runtime_debug");
    channel.setMethodCallHandler(
        (call, result) ->
            handleEdgeRuntimeCall(
                devBaseline,
                decodeBaseline,
                pipelineBaseline,
                fullCellBaseline,
                performanceBaseline,
                licenseCache,
                this,
                call,
                result));
    // The license baseline counts as ready only when all seven keys map to Boolean.TRUE. A missing
    // key, a null, or a non-Boolean value such as the string true counts as not ready.
    Map<String, Object> licenseReport = licenseCache.getStatus();
    boolean licenseReady =
        Arrays.asList(
                "supported",
                "enabled",
                "packageReady",
                "manifestReady",
                "publicKeyReady",
                "inputReady",
                "expectedLogitsReady")
            .stream()
            .allMatch(key -> Boolean.TRUE.equals(licenseReport.get(key)));
    // A ready license baseline skips every automatic check, leaving busy free for channel calls.
    if (licenseReady) {
      return;
    }

    // Automatic checks run only while the license baseline is incomplete.
    boolean deviceKeyBusy = checkDeviceKeyReady(deviceKeyProbe);
    // The order matters because each check claims busy. If the device key check was queued, the
    // short-circuit && skips the encrypted model check entirely. If the model check queues, the
    // edge and crop checks are skipped. Only when neither was queued do the edge and crop checks
    // run, and crop is queued only if busy is free at the moment it is tested.
    if (!deviceKeyBusy && !checkEncryptedModelReady(kModelVerifier)) {
      checkEdgeBaselineReady(devBaseline);
      checkCropReady(new CropBaseline(getApplicationContext()));
    }
  }

  /**
   * Queues the logged edge baseline run only when all four readiness keys are exactly Boolean.TRUE
   * and busy can be claimed. Readiness is tested first, so an unready baseline never takes the
   * flag. Nothing is returned, so the caller cannot tell whether it was scheduled.
   */
  public final void checkEdgeBaselineReady(DevBaseline devBaseline) {
    Map<String, Object> baseline = devBaseline.describeStatus();
    boolean ready =
        Arrays.asList("modelReady", "inputReady", "expectedLogitsReady", "manifestReady")
            .stream()
            .allMatch(key -> Boolean.TRUE.equals(baseline.get(key)));
    if (!ready || !busy.compareAndSet(false, true)) {
      return;
    }
    executor.execute(() -> logEdgeBaselineAutoCheck(devBaseline, this));
  }

  /**
   * Same pattern as checkEdgeBaselineReady, with three crop readiness keys read from status().
   */
  public final void checkCropReady(CropBaseline cropBaseline) {
    Map<String, Object> baseline = cropBaseline.status();
    boolean ready =
        Arrays.asList("rgbReady", "expectedTensorReady", "manifestReady")
            .stream()
            .allMatch(key -> Boolean.TRUE.equals(baseline.get(key)));
    if (!ready || !busy.compareAndSet(false, true)) {
      return;
    }
    executor.execute(() -> logCropAutoCheck(cropBaseline, this));
  }

  /**
   * Unlike the edge and crop checks, this returns whether it actually queued the probe. It returns
   * true only when supported and enabled are both TRUE and busy was claimed, which tells
   * setupEdgeRuntimeChannel to skip the remaining checks. It returns false both when the probe is
   * not ready and when busy is already taken.
   */
  public final boolean checkDeviceKeyReady(DeviceKeyProbe deviceKeyProbe) {
    Map<String, Object> probe = deviceKeyProbe.getStatus();
    boolean ready =
        Boolean.TRUE.equals(probe.get("supported"))
            && Boolean.TRUE.equals(probe.get("enabled"));
    if (!ready) {
      return false;
    }
    if (!busy.compareAndSet(false, true)) {
      return false;
    }
    executor.execute(() -> logDeviceKeyCheck(deviceKeyProbe, this));
    return true;
  }

  @Override
  public void onDestroy() {
    // shutdownNow interrupts the running task and drops queued ones without running them, so their
    // replies and finally blocks never run. The executor takes no new work afterwards.
    executor.shutdownNow();
    super.onDestroy();
  }

  /**
   * All six readiness keys must be Boolean.TRUE. Like checkDeviceKeyReady, this returns true only
   * when the encrypted-model check was actually queued.
   */
  public final boolean checkEncryptedModelReady(KModelVerifier kModelVerifier) {
    Map<String, Object> report = kModelVerifier.readinessReport();
    boolean ready =
        Arrays.asList(
                "packageReady",
                "manifestReady",
                "publicKeyReady",
                "contentKeyReady",
                "inputReady",
                "expectedLogitsReady")
            .stream()
            .allMatch(key -> Boolean.TRUE.equals(report.get(key)));
    if (!ready) {
      return false;
    }

    if (!busy.compareAndSet(false, true)) {
      return false;
    }
    executor.execute(() -> logEncryptedModelCheck(kModelVerifier, this));
    return true;
  }

  @Override
  public void configureFlutterEngine(FlutterEngine flutterEngine) {
    // The base implementation runs first, then the identity channel is registered for every build
    // type.
    super.configureFlutterEngine(flutterEngine);
    MethodChannel channel =
        new MethodChannel(
            flutterEngine.getDartExecutor().getBinaryMessenger(),
            "fennenia_pindoux/device_identity");
    channel.setMethodCallHandler((call, result) -> handleDeviceIdentityCall(this, call, result));

    // The edge runtime debug channel exists only in debuggable builds.
    boolean debuggable =
        (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    // FLAG_DEBUGGABLE reflects the manifest's debuggable setting. When it is clear, this returns
    // here, so neither the edge runtime channel nor any automatic check is set up.
    if (!debuggable) {
      return;
    }
    setupEdgeRuntimeChannel(flutterEngine);
  }
}
