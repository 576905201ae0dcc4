/*
 * The console start: starts StagingActivity under Robolectric and plays Dart from stdin. A line
 * "<channel> <method> [JSON]" calls that channel (a channel without the app's prefix gets it; a
 * JSON string "@path" is that file's bytes) and prints the reply; each call that the app makes
 * to Dart is printed as "dart <channel> <method> <JSON>". Host lines: pause, resume, destroy;
 * "pick <type> <path>" and "cancel" answer the open picker or camera, "camera <path>" writes that
 * file to the camera's output Uri and returns; "meta <KEY> <value>" gives every clip that
 * MediaMetadataRetriever reads that METADATA_KEY_ value, and "frame <path>" that image as its
 * first frame; "wait <ms>" lets that much time pass. IM server lines: "sig <user> <UserSig>"
 * issues that UserSig, "deliver <sender> <text>" sends the logged-in user a custom message,
 * "kick <user>" and "expire <user>" end the user's login. Map lines: "grant" and "deny" answer
 * the open permission prompt, "fix <latitude> <longitude> <accuracy>" is the device's location
 * fix, "view <id> <width> <height> <JSON>" has Dart create a map view; a JSON string "$method"
 * (or "$method.0.1", a path into it) is that method's last reply. Each MediaStore entry that the
 * app publishes is printed as "stored <path> <size>". MediaDevice stands in for the codecs.
 */
package dev.zalvalio.invited.v1;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;

import com.tencent.imsdk.v2.V2TIMManager;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Security;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import keystore.AndroidKeyStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { MediaDevice.Extractor.class, MediaDevice.Muxer.class, MediaDevice.Player.class })
public final class Console {
  private static final String PREFIX = "dev.zalvalio.invited.v1/";
  /** Each method's last reply, for "$method" in a JSON argument. */
  private static final Map<String, Object> answers = new HashMap<>();
  private int printed;

  public static void main(String[] args) {
    for (Failure failure : new JUnitCore().run(Console.class).getFailures()) {
      System.out.println("failed: " + failure.getTrace());
    }
    System.exit(0);
  }

  @Test public void run() throws Exception {
    Security.addProvider(new AndroidKeyStore());
    Storage documents = Storage.documents();
    Storage media = Storage.media();
    MediaDevice.install();
    // Android creates the manifest's providers when the app's process starts.
    Robolectric.setupContentProvider(CaptureProvider.class);
    ActivityController<StagingActivity> controller = start();
    DartExecutor dart = controller.get().getFlutterEngine().getDartExecutor();
    dart.dart = (channel, call) -> print("dart " + channel + " " + call.method + " "
        + json(call.arguments));
    print("started " + controller.get().getLocalClassName());
    BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    for (String line; (line = input.readLine()) != null; ) {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) continue;
      String[] words = line.split(" ", 3);
      try {
        if (line.equals("pause")) controller.pause();
        else if (line.equals("resume")) controller.resume();
        else if (line.equals("destroy")) controller.pause().stop().destroy();
        else if (words[0].equals("meta") && words.length == 3) ShadowMediaMetadataRetriever.addMetadata(
            "MediaDataSource", MediaMetadataRetriever.class.getField("METADATA_KEY_" + words[1]).getInt(null),
            words[2]);
        else if (words[0].equals("frame") && words.length == 2) ShadowMediaMetadataRetriever.addFrame(
            "MediaDataSource", 0, BitmapFactory.decodeFile(words[1]));
        else if (words[0].equals("wait") && words.length == 2) shadowOf(Looper.getMainLooper())
            .idleFor(Duration.ofMillis(Long.parseLong(words[1])));
        else if (words[0].equals("sig") && words.length == 3) V2TIMManager.issueUserSig(words[1], words[2]);
        else if (words[0].equals("deliver") && words.length == 3) V2TIMManager.deliver(
            words[1], null, words[2].getBytes(StandardCharsets.US_ASCII));
        else if (words[0].equals("kick") && words.length == 2) V2TIMManager.kick(words[1]);
        else if (words[0].equals("expire") && words.length == 2) V2TIMManager.expire(words[1]);
        else if (words[0].equals("fix") && words.length == 3) {
          String[] values = line.split(" ");
          fix(controller.get(), Double.parseDouble(values[1]), Double.parseDouble(values[2]),
              Float.parseFloat(values[3]));
        }
        else if (words[0].equals("view") && words.length == 3) {
          String[] values = line.split(" ", 5);
          controller.get().getFlutterEngine().getPlatformViewsController().create(MapContract.CHANNEL,
              Integer.parseInt(values[1]), value(new JSONTokener(values[4]).nextValue()),
              Integer.parseInt(values[2]), Integer.parseInt(values[3]));
        }
        else if (words[0].equals("pick") || words[0].equals("camera") || line.equals("cancel")
            || line.equals("grant") || line.equals("deny")) {
          ShadowActivity host = shadowOf(controller.get());
          ShadowActivity.IntentForResult open = host.getNextStartedActivityForResult();
          if (open == null) print("error nothing is open");
          else if (line.equals("cancel")) host.receiveResult(open.intent, Activity.RESULT_CANCELED, null);
          else if (line.equals("grant") || line.equals("deny")) prompt(controller.get(), open, line.equals("grant"));
          else if (words[0].equals("pick")) host.receiveResult(open.intent, Activity.RESULT_OK,
              new Intent().setData(documents.pick(new File(words[2]), words[1])));
          else {
            Uri output = open.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            try (OutputStream file = controller.get().getContentResolver().openOutputStream(output)) {
              file.write(Files.readAllBytes(Paths.get(words[1])));
            }
            host.receiveResult(open.intent, Activity.RESULT_OK, null);
          }
        }
        else if (words.length < 2) print("? " + line);
        else {
          String channel = words[0].startsWith(PREFIX) ? words[0] : PREFIX + words[0];
          Object argument = words.length > 2 ? value(new JSONTokener(words[2]).nextValue()) : null;
          dart.call(channel, new MethodCall(words[1], argument), reply(words[1]));
        }
      } catch (Exception failure) {
        print("error " + failure);
      }
      settle(media);
    }
    System.out.flush();
  }

  /** Starts the app as a phone shows it: with window focus and the network location provider on. */
  static ActivityController<StagingActivity> start() {
    ActivityController<StagingActivity> controller =
        Robolectric.buildActivity(StagingActivity.class).setup().windowFocusChanged(true);
    shadowOf(controller.get().getSystemService(LocationManager.class))
        .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    return controller;
  }

  /** The phone's network location provider reports this fix, taken now. */
  static void fix(Activity activity, double latitude, double longitude, float accuracy) {
    Location fix = new Location(LocationManager.NETWORK_PROVIDER);
    fix.setLatitude(latitude);
    fix.setLongitude(longitude);
    fix.setAccuracy(accuracy);
    fix.setTime(System.currentTimeMillis());
    fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(fix);
  }

  /**
   * The open permission prompt returns to the app the names that it asked for and the user's
   * answers, all granted or all denied.
   */
  static void prompt(Activity activity, ShadowActivity.IntentForResult asked, boolean grant) {
    String[] names = asked.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
    int[] results = new int[names.length];
    if (grant) shadowOf(activity.getApplication()).grantPermissions(names);
    else Arrays.fill(results, PackageManager.PERMISSION_DENIED);
    shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
  }

  /**
   * Runs the main looper until the worker threads (the app's staging-* and nc-*, the map search
   * stand-in's) have ended and nothing new has been printed for 300 ms, then prints the entries
   * published since.
   */
  private void settle(Storage media) throws InterruptedException {
    int seen = -1;
    long quiet = System.currentTimeMillis();
    for (boolean working = true; working || System.currentTimeMillis() - quiet < 300; ) {
      // Looked at before the looper runs, so what a worker posts as it ends is run too.
      working = Thread.getAllStackTraces().keySet().stream()
          .anyMatch(thread -> thread.getName().matches("(staging|nc)-.*|poi-search|regeocode"));
      shadowOf(Looper.getMainLooper()).idle();
      if (printed != seen) { seen = printed; quiet = System.currentTimeMillis(); }
      Thread.sleep(20);
    }
    for (String entry : media.published) print("stored " + entry + " " + media.file(entry).length());
    media.published.clear();
  }

  private MethodChannel.Result reply(String method) {
    return new MethodChannel.Result() {
      @Override public void success(Object result) {
        answers.put(method, result);
        print(method + " -> " + json(result));
      }

      @Override public void error(String code, String message, Object details) {
        print(method + " -> error " + code + " " + message);
      }

      @Override public void notImplemented() { print(method + " -> notImplemented"); }
    };
  }

  private synchronized void print(String line) {
    printed++;
    System.out.println(line);
  }

  /** JSON to the values that Flutter's standard codec hands the app. */
  private static Object value(Object json) throws Exception {
    if (json == JSONObject.NULL) return null;
    if (json instanceof String && ((String) json).startsWith("@")) {
      return Files.readAllBytes(Paths.get(((String) json).substring(1)));
    }
    if (json instanceof String && ((String) json).startsWith("$")) {
      String[] path = ((String) json).substring(1).split("\\.");
      Object answer = answers.get(path[0]);
      for (int i = 1; i < path.length; i++) answer = ((List<?>) answer).get(Integer.parseInt(path[i]));
      return answer;
    }
    if (json instanceof Long && (Long) json == ((Long) json).intValue()) return ((Long) json).intValue();
    if (json instanceof JSONArray) {
      List<Object> list = new ArrayList<>();
      for (int i = 0; i < ((JSONArray) json).length(); i++) list.add(value(((JSONArray) json).get(i)));
      return list;
    }
    if (json instanceof JSONObject) {
      Map<String, Object> map = new HashMap<>();
      for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
        String key = keys.next();
        map.put(key, value(((JSONObject) json).get(key)));
      }
      return map;
    }
    return json;
  }

  /** A reply as JSON, with byte arrays shown by their length. */
  static String json(Object value) {
    if (value instanceof byte[]) return "\"<" + ((byte[]) value).length + " bytes>\"";
    if (value instanceof Map) {
      List<String> items = new ArrayList<>();
      for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
        items.add(JSONObject.quote(String.valueOf(entry.getKey())) + ":" + json(entry.getValue()));
      }
      items.sort(null);
      return "{" + String.join(",", items) + "}";
    }
    if (value instanceof List) {
      List<String> items = new ArrayList<>();
      for (Object item : (List<?>) value) items.add(json(item));
      return "[" + String.join(",", items) + "]";
    }
    return value instanceof String ? JSONObject.quote((String) value) : String.valueOf(value);
  }
}
