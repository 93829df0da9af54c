package com.fennenia.piexs;

import static java.nio.charset.StandardCharsets.UTF_8;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.provider.Settings;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import keystore.AndroidKeyStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: Robolectric is the host. It does the device's part, starts MainActivity, lets the
 * start-up checks finish, then plays the Dart side with the calls in the file -Dcalls names, one
 * "channel method [JSON arguments]" a line ("@path" as a JSON string stands for that file's
 * bytes). -Dfiles names a folder whose tree is copied into the app's files folder first.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
  public static final String ANDROID_ID = "3f9a6c0e5b71d284";

  @Test
  public void start() throws Exception {
    ShadowLog.stream = System.out;
    String files = System.getProperty("files");
    MainActivity activity = launch(files == null ? null : new File(files), true);
    String calls = System.getProperty("calls");
    if (calls == null) {
      return;
    }
    for (String line : Files.readAllLines(Paths.get(calls), UTF_8)) {
      String[] parts = line.trim().split("\\s+", 3);
      if (parts.length < 2) {
        continue;
      }
      Object arguments = parts.length > 2 ? fromJson(new JSONTokener(parts[2]).nextValue()) : null;
      System.out.println(parts[1] + " -> " + send(activity, parts[0], parts[1], arguments));
    }
  }

  /** Does the device's part, starts MainActivity and waits for its start-up checks. */
  public static MainActivity launch(File files, boolean debuggable) throws Exception {
    AndroidKeyStore.install();
    Application application = RuntimeEnvironment.getApplication();
    Settings.Secure.putString(
        application.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
    if (debuggable) {
      application.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    } else {
      application.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
    }
    if (files != null) {
      copyTree(files.toPath(), application.getFilesDir().toPath());
    }
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    settle(activity);
    return activity;
  }

  /** Sends one call as the Dart side does and waits for its reply. */
  public static Reply send(MainActivity activity, String channel, String method, Object arguments)
      throws Exception {
    Reply reply = new Reply();
    activity
        .getFlutterEngine()
        .getDartExecutor()
        .getBinaryMessenger()
        .send(channel, new MethodCall(method, arguments), reply);
    settle(activity);
    return reply;
  }

  /** Waits for the worker thread's queued work, then runs what it posted to the main looper. */
  public static void settle(MainActivity activity) throws Exception {
    activity.executor.submit(() -> {}).get();
    ShadowLooper.idleMainLooper();
  }

  static void copyTree(Path from, Path to) throws IOException {
    try (Stream<Path> paths = Files.walk(from)) {
      for (Iterator<Path> iterator = paths.iterator(); iterator.hasNext(); ) {
        Path path = iterator.next();
        Path target = to.resolve(from.relativize(path).toString());
        if (Files.isDirectory(path)) {
          Files.createDirectories(target);
        } else {
          Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }

  /** JSON as Flutter's codec decodes it: maps, lists, Integer where it fits; "@path" is bytes. */
  static Object fromJson(Object value) throws IOException, JSONException {
    if (value instanceof JSONObject) {
      JSONObject object = (JSONObject) value;
      Map<String, Object> map = new LinkedHashMap<>();
      for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
        String key = keys.next();
        map.put(key, fromJson(object.get(key)));
      }
      return map;
    }
    if (value instanceof JSONArray) {
      JSONArray array = (JSONArray) value;
      List<Object> list = new ArrayList<>();
      for (int index = 0; index < array.length(); index++) {
        list.add(fromJson(array.get(index)));
      }
      return list;
    }
    if (value instanceof String && ((String) value).startsWith("@")) {
      return Files.readAllBytes(Paths.get(((String) value).substring(1)));
    }
    return value == JSONObject.NULL ? null : value;
  }

  /** The reply to one call. */
  public static final class Reply implements MethodChannel.Result {
    public String kind;
    public Object value;
    public String code;
    public String message;
    public Object details;

    @Override
    public void success(Object result) {
      kind = "success";
      value = result;
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
      kind = "error";
      code = errorCode;
      message = errorMessage;
      details = errorDetails;
    }

    @Override
    public void notImplemented() {
      kind = "notImplemented";
    }

    @Override
    public String toString() {
      if ("success".equals(kind)) {
        return "success: " + value;
      }
      return "error".equals(kind) ? "error: " + code + " " + message + " " + details : kind;
    }
  }
}
