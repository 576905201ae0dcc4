/*
 * Hosts the Flutter UI and answers three method channels: photo and media picking, capture and
 * album saving, and session storage with package metadata. Picks open the system document picker,
 * keep the single pending Dart reply in nextPick, and finish in onActivityResult, where a worker
 * thread reads the chosen content URI and replies on the UI thread. Saves write to MediaStore on a
 * worker thread; the saving flag and mediaGeneration block overlapping saves and drop replies once
 * the engine is cleaned up. configureFlutterEngine creates the map, playback and sync helpers; the
 * lifecycle callbacks forward foreground and permission events to them, and cleanUpFlutterEngine
 * closes them.
 */
package dev.zalvalio.invited.v1;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class StagingActivity extends FlutterActivity {
  /**
   * Request code for the document picker; capture.result sees every activity result first and
   * claims its own.
   */
  private static final int PICK_ATTACHMENT = 8026;

  private final PhotoCapture capture = new PhotoCapture(this);
  /**
   * Reply for the pick in progress. While it is non-null, including during the background read,
   * new picks are answered with BUSY.
   */
  private MethodChannel.Result nextPick;
  private InvitedMaps invitedMaps;
  /**
   * These four flags are set by pickAttachment and are read and reset in onActivityResult.
   */
  private boolean profilePhoto;
  private boolean identityPhoto;
  private boolean plazaVideo;
  private boolean chatMedia;
  /**
   * True while one save worker runs, so a second savePublished call is refused with "busy".
   */
  private boolean saving;
  /**
   * Set while a worker reads a selection, so a repeated picker result cannot start a second read
   * for the same pending reply.
   */
  private boolean readingSelection;
  /**
   * Bumped on engine cleanup; save workers compare the value they captured and drop their reply if
   * it changed.
   */
  private int mediaGeneration;
  private StagingVideo playback;
  private TencentSync tencent;

  @Override public void onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] results) {
    // The map helper sees permission results first; returning true means it consumed them.
    if (invitedMaps != null && invitedMaps.permissionResult(
        requestCode, permissions, results)) return;
    super.onRequestPermissionsResult(requestCode, permissions, results);
  }

  @Override protected void onResume() {
    super.onResume();
    if (invitedMaps != null) invitedMaps.setForeground(true);
    if (playback != null) playback.setForeground(true);
  }

  @Override protected void onPause() {
    if (invitedMaps != null) invitedMaps.setForeground(false);
    if (playback != null) playback.setForeground(false);
    super.onPause();
  }

  @Override public void cleanUpFlutterEngine(FlutterEngine engine) {
    // Incremented before the helpers are closed so in-flight saves stop replying.
    mediaGeneration++;
    // Each field is set to null even if it was already null, so later lifecycle calls skip it and
    // offerConversion answers BUSY.
    if (playback != null) playback.close(); playback = null;
    if (tencent != null) tencent.close(); tencent = null;
    if (invitedMaps != null) invitedMaps.close(); invitedMaps = null;
    super.cleanUpFlutterEngine(engine);
  }

  private void takePhoto(Object arguments, MethodChannel.Result result) {
    if (nextPick != null) {
      result.error("BUSY", "请等待上一次选择", null);
      return;
    }
    // A non-string argument becomes the empty string, and the capture helper's reply is passed
    // straight through to Dart.
    capture.start(arguments instanceof String ? (String) arguments : "",
        new PhotoCapture.Reply() {
          @Override public void done(Map<String, Object> encoded) {
            result.success(encoded);
          }

          @Override public void error(String code, String message) {
            result.error(code, message, null);
          }
        });
  }

  @Override protected void onDestroy() {
    capture.cancel(false);
    super.onDestroy();
  }

  private void pickAttachment(String kind, boolean crop, MethodChannel.Result result) {
    // Capture and picker share one busy gate, so only one of them can be open at a time.
    if (capture.busy() || nextPick != null) {
      result.error("BUSY", "请等待上一次选择", null); return;
    }
    // Identity needs crop, so the media channel's "pick" with kind "identity" (crop false) falls
    // through to the generic JPEG/PNG/MP4 list.
    boolean identity = crop && "identity".equals(kind);
    // Identity photos may also be HEIC/HEIF on Android 9 and newer.
    Intent request = new Intent(Intent.ACTION_OPEN_DOCUMENT)
        .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
        .putExtra(Intent.EXTRA_LOCAL_ONLY, true)
        .putExtra(Intent.EXTRA_MIME_TYPES, identity
            ? (Build.VERSION.SDK_INT >= 28 ? new String[] { "image/jpeg", "image/png",
                "image/heic", "image/heif" } : new String[] { "image/jpeg", "image/png" })
            : "photo".equals(kind) ? new String[] { "image/jpeg", "image/png" }
            : "video".equals(kind) ? new String[] { "video/mp4" }
            : new String[] { "image/jpeg", "image/png", "video/mp4" });
    // The flags are stored now because the choice arrives later in onActivityResult; "video" marks
    // a plaza pick and "message" a chat pick.
    nextPick = result; profilePhoto = crop; identityPhoto = identity;
    plazaVideo = "video".equals(kind);
    chatMedia = "message".equals(kind);
    // If no picker can be launched, the RuntimeException clears nextPick and Dart gets
    // UNAVAILABLE.
    try { startActivityForResult(request, PICK_ATTACHMENT); }
    catch (RuntimeException failure) {
      nextPick = null;
      result.error("UNAVAILABLE", "无法打开系统选择器", null);
    }
  }

  /**
   * Runs on the worker thread. Identity photos go through ProfilePhoto.identity with the cache
   * dir, others through prepare; an Invalid failure supplies its own error code instead of
   * PROFILE_READ, and any other failure leaves the output null.
   */
  private void readStill(
      Uri uri, String declaredType, boolean identity, MethodChannel.Result result) {
    byte[] prepared = null; String failureCode = "PROFILE_READ";
    try (InputStream input = getContentResolver().openInputStream(uri)) {
      prepared = input == null ? null
          : identity ? ProfilePhoto.identity(
              getCacheDir(), input, declaredType, false) : ProfilePhoto.prepare(input, declaredType);
    } catch (ProfilePhoto.Invalid invalid) { failureCode = invalid.code;
    } catch (IOException | RuntimeException | OutOfMemoryError ignored) {
      if (prepared != null) Arrays.fill(prepared, (byte) 0);
      prepared = null;
    }
    // Effectively final copies so the UI-thread lambda can capture them.
    byte[] output = prepared; String code = failureCode;
    runOnUiThread(() -> {
      try {
        // The worker's finally queues its nextPick reset after this runnable, so in normal flow
        // nextPick still matches; a destroyed activity or a replaced reply gets no answer.
        if (isDestroyed() || isFinishing() || nextPick != result) return;
        if (output == null) result.error(code, "无法处理所选照片", null);
        else result.success(new HashMap<String, Object>() {{
          put("bytes", output); put("content_type", "image/png");
        }});
      } finally { if (output != null) Arrays.fill(output, (byte) 0); }
    });
  }

  private void offerConversion(
      Uri uri, MethodChannel.Result result, boolean profile) {
    // Posted to the UI thread; after engine cleanup playback is null and the caller is asked to
    // pick again.
    runOnUiThread(() -> {
      if (playback == null || isDestroyed() || isFinishing()) {
        result.error("BUSY", "请重新选择视频", null); return;
      }
      playback.compression.offer(this, uri, result, profile);
    });
  }

  @Override protected void onActivityResult(
      int requestCode, int result, Intent data) {
    // Capture results are claimed before the superclass or the picker logic runs.
    if (capture.result(requestCode, result)) return;
    super.onActivityResult(requestCode, result, data);
    // Other request codes, a missing reply, or a read already running are ignored.
    if (requestCode != PICK_ATTACHMENT || nextPick == null || readingSelection) return;
    boolean profile = profilePhoto;
    boolean identity = profile && identityPhoto;
    // The flags are captured and then reset so the next pick starts from a clean state.
    profilePhoto = false; identityPhoto = false;
    boolean plaza = plazaVideo; boolean chat = chatMedia; boolean message = chat || plaza;
    chatMedia = false; plazaVideo = false;
    MethodChannel.Result pending = nextPick; nextPick = null;
    // Cancelling the picker succeeds with null rather than an error.
    if (result != RESULT_OK || data == null || data.getData() == null) {
      pending.success(null); return;
    }
    Uri uri = data.getData();
    if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
      pending.error("INVALID", "无法读取此附件", null); return;
    }
    // nextPick is restored so pickAttachment keeps refusing until the worker's finally clears it.
    nextPick = pending; readingSelection = true;
    new Thread(() -> {
      try {
        String type = getContentResolver().getType(uri);
        // Reads as profile || (chat && not MP4): profile picks and chat images are re-encoded by
        // readStill, while chat MP4s and plaza picks continue below.
        if (profile || chat && !"video/mp4".equals(type)) {
          readStill(uri, type, identity, pending); return;
        }
        // Other types throw here and reach the INVALID handler.
        if (!"image/png".equals(type) && !"image/jpeg".equals(type)
            && !"video/mp4".equals(type)) throw new IOException("format");
        // One byte over the limit is read so oversized files can be told apart.
        byte[] buffer = new byte[1_048_577]; int length = 0;
        try {
          try (InputStream input = getContentResolver().openInputStream(uri)) {
            if (input == null) throw new IOException("unavailable");
            // Reads in chunks of at most 8 KiB until the buffer is full or the stream ends; a
            // zero-byte read counts as a failure.
            while (length < buffer.length) {
              int count = input.read(
                  buffer, length, Math.min(8192, buffer.length - length));
              if (count < 0) break;
              if (count == 0) throw new IOException("empty read");
              length += count;
            }
          }
          // Example: reading 1,048,577 bytes means the file is over 1 MiB, while exactly 1,048,576
          // bytes is accepted.
          if (length <= 1_048_576) {
            if (length == 0) throw new IOException("empty");
            Map<String, Object> selected = new HashMap<>();
            selected.put("content_type", type);
            if ("video/mp4".equals(type)) {
              try {
                // MP4 is only accepted for chat or plaza picks; a media "pick" with no kind lists
                // MP4 in the picker but ends here with VIDEO_PRIVACY.
                if (!message) throw new IOException("wrong type");
                // Only plaza picks pass the reply map to prepareUpload.
                selected.put("bytes", StagingVideo.prepareUpload(
                    buffer, length, plaza ? selected : null, message));
              } catch (StagingVideo.ResizeRequired oversized) {
                // A video that needs resizing goes to the conversion offer, with plaza passed as
                // the profile flag.
                offerConversion(uri, pending, plaza); return;
              } catch (IOException | RuntimeException unsafe) {
                runOnUiThread(() -> pending.error("VIDEO_PRIVACY",
                    "无法安全处理此视频，请重新选择", null));
                return;
              }
            } else selected.put("bytes", Arrays.copyOf(buffer, length));
            runOnUiThread(() -> pending.success(selected));
          } else if (message && "video/mp4".equals(type)) {
            offerConversion(uri, pending, plaza);
          } else {
            runOnUiThread(() -> pending.error("TOO_LARGE", "附件不能超过 1 MiB", null));
          }
        } finally { Arrays.fill(buffer, (byte) 0); }
      } catch (Exception | OutOfMemoryError invalid) {
        runOnUiThread(
            () -> pending.error("INVALID", "无法处理所选文件，请重新选择。", null));
      } finally {
        // Clears state only if this reply is still pending; it runs after any reply that was
        // queued earlier.
        runOnUiThread(() -> {
          if (nextPick == pending) { readingSelection = false; nextPick = null; }
        });
      }
    }, "staging-media-read").start();
  }
  private Intent launcher() { return new Intent(this, StagingActivity.class).setAction(Intent.ACTION_MAIN); }
  /**
   * onCreate and onNewIntent hand the superclass a plain MAIN intent for this class in place of
   * the incoming one.
   */
  @Override protected void onCreate(Bundle state) { setIntent(launcher()); super.onCreate(state); }
  @Override protected void onNewIntent(Intent intent) { super.onNewIntent(launcher()); }

  /**
   * Returns lowercase hex SHA-256 of the UTF-8 value, always 64 characters; masking with 0xff
   * turns byte -1 into "ff" instead of a sign-extended value.
   */
  static String digest(String value) throws Exception {
    byte[] bytes = MessageDigest.getInstance("SHA-256")
        .digest(value.getBytes(StandardCharsets.UTF_8));
    StringBuilder out = new StringBuilder();
    for (byte item : bytes) out.append(String.format(Locale.ROOT, "%02x", item & 0xff));
    return out.toString();
  }

  private void savePublished(Object arguments, MethodChannel.Result result) {
    // RELATIVE_PATH and IS_PENDING, used in storePublished, are MediaStore columns from API 29.
    if (Build.VERSION.SDK_INT < 29) {
      result.error("unsupported", "需要 Android 10 或更高版本", null);
      return;
    }
    if (saving || isFinishing() || isDestroyed() || !(arguments instanceof Map)) {
      result.error("busy", "请稍后重试", null);
      return;
    }
    Map<?, ?> values = (Map<?, ?>) arguments;
    Object content = values.get("bytes"); Object type = values.get("content_type");
    boolean video = "video/mp4".equals(type);
    if (!(content instanceof byte[])) {
      result.error("invalid", "文件格式不支持", null); return;
    }
    byte[] bytes = (byte[]) content;
    // A video must be 16 bytes to 1 MiB with exactly bytes, content_type and a Boolean watermark;
    // an image must be 16 bytes to 6 MiB, JPEG or PNG, with exactly two keys. A 2 MiB PNG passes;
    // a 2 MiB MP4 fails.
    if (bytes.length < 16 || bytes.length > (video ? 1_048_576 : 6 * 1_048_576)
        || !(video ? values.size() == 3 && values.get("watermark") instanceof Boolean
        : values.size() == 2 && ("image/jpeg".equals(type) || "image/png".equals(type)))) {
      result.error("invalid", "文件格式不支持", null); return;
    }
    // The generation is captured so a reply after engine cleanup can be dropped.
    saving = true; int generation = mediaGeneration;
    boolean watermark = Boolean.TRUE.equals(values.get("watermark"));
    new Thread(() -> {
      boolean created = false;
      try {
        storePublished(bytes, (String) type, video, watermark); created = true;
      } catch (IOException | RuntimeException | LinkageError failure) {
        // Reported to the caller as save_failed below.
      } finally {
        // The caller's array is zeroed whether or not the save succeeded.
        Arrays.fill(bytes, (byte) 0);
        boolean published = created;
        runOnUiThread(() -> {
          // saving is cleared even when the reply itself is dropped.
          saving = false;
          if (generation != mediaGeneration || isDestroyed()) return;
          if (published) result.success(true);
          else result.error("save_failed", "文件未保存，请重试", null);
        });
      }
    }, "nc-published-export").start();
  }

  /**
   * Videos are run through prepareUpload again and optionally watermarked. Images are only
   * checked: bounds decoding must yield positive dimensions, at most 20,000,000 pixels (5000×4000
   * passes, 5000×4001 fails), and a MIME type equal to the declared one.
   */
  private void storePublished(
      byte[] bytes, String type, boolean video, boolean watermark) throws IOException {
    ContentResolver resolver = getContentResolver();
    byte[] prepared = null; Uri uri = null;
    try {
      if (video) {
        prepared = StagingVideo.prepareUpload(bytes, bytes.length, null);
        if (watermark) prepared = StagingCompression.markedCopy(getApplicationContext(), prepared);
      } else {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        if (options.outWidth <= 0 || options.outHeight <= 0
            || (long) options.outWidth * options.outHeight > 20_000_000L
            || !type.equals(options.outMimeType)) throw new IOException("format");
        prepared = bytes;
      }
      ContentValues values = new ContentValues();
      String extension = video ? ".mp4" : "image/png".equals(type) ? ".png" : ".jpg";
      values.put(MediaStore.MediaColumns.DISPLAY_NAME,
          "ZALVALIO_" + UUID.randomUUID() + extension);
      values.put(MediaStore.MediaColumns.MIME_TYPE, type);
      values.put(MediaStore.MediaColumns.RELATIVE_PATH,
          (video ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES)
              + "/ZALVALIO");
      // The entry stays pending, hidden from other apps, until the write finishes and the flag is
      // cleared below.
      values.put(MediaStore.MediaColumns.IS_PENDING, 1);
      uri = resolver.insert(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
          : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
      if (uri == null) throw new IOException("album");
      try (OutputStream output = resolver.openOutputStream(uri, "w")) {
        if (output == null) throw new IOException("write");
        output.write(prepared); output.flush();
      }
      values.clear(); values.put(MediaStore.MediaColumns.IS_PENDING, 0);
      // Publishing must update exactly one row or the save fails.
      if (resolver.update(uri, values, null, null) != 1) throw new IOException("publish");
      // Clearing uri marks success, so the finally block keeps the entry.
      uri = null;
    } finally {
      // Only a separately prepared array is zeroed here; the caller's bytes are zeroed in
      // savePublished.
      if (prepared != null && prepared != bytes) Arrays.fill(prepared, (byte) 0);
      // A failed save deletes its half-written pending entry.
      if (uri != null) resolver.delete(uri, null, null);
    }
  }

  /**
   * Creates the helpers that lifecycle callbacks forward to and cleanUpFlutterEngine closes, then
   * registers the three channel handlers.
   */
  @Override public void configureFlutterEngine(FlutterEngine engine) {
    tencent = new TencentSync(
        getApplicationContext(), engine.getDartExecutor().getBinaryMessenger());
    invitedMaps = new InvitedMaps(this, engine);
    playback = new StagingVideo(engine, getSystemService(AudioManager.class));
    MethodChannel profile = new MethodChannel(
        engine.getDartExecutor().getBinaryMessenger(), "dev.zalvalio.invited.v1/profile-photo");
    profile.setMethodCallHandler((call, answer) -> {
      // Both profile methods must be called without arguments; any other call is notImplemented.
      if ("pick".equals(call.method) && call.arguments == null) {
        pickAttachment("photo", true, answer);
        return;
      }
      if ("pickIdentity".equals(call.method) && call.arguments == null) {
        pickAttachment("identity", true, answer);
        return;
      }
      answer.notImplemented();
    });
    MethodChannel media = new MethodChannel(
        engine.getDartExecutor().getBinaryMessenger(), "dev.zalvalio.invited.v1/media");
    media.setMethodCallHandler((call, answer) -> {
      if ("savePublished".equals(call.method)) {
        savePublished(call.arguments, answer);
        return;
      }
      if ("searchDirectory".equals(call.method)) {
        // Replies with the canonical path of a directory under the app's files dir; the directory
        // is not created here.
        try { answer.success(new File(getFilesDir(), "plaza-search").getCanonicalPath()); }
        catch (IOException failure) { answer.error("UNAVAILABLE", "本机搜索历史暂不可用", null); }
        return;
      }
      // A non-string pick argument becomes a null kind, which opens the picker for JPEG, PNG and
      // MP4.
      if ("capture".equals(call.method)) takePhoto(call.arguments, answer);
      else if ("pick".equals(call.method)) pickAttachment(
          call.arguments instanceof String ? (String) call.arguments : null,
          false, answer);
      else answer.notImplemented();
    });
    MethodChannel session = new MethodChannel(
        engine.getDartExecutor().getBinaryMessenger(), "dev.zalvalio.invited.v1/session");
    session.setMethodCallHandler((call, answer) -> {
      try {
        // Every failure in this handler, including a bad argument cast, is reported as STORE.
        String origin = getString(R.string.staging_origin);
        String client = getString(R.string.staging_client);
        if (call.method.equals("configuration")) {
          Map<String, Object> metadata = new HashMap<>();
          metadata.put("package", getPackageName());
          metadata.put("origin", origin);
          metadata.put("client", client);
          metadata.put("approvedOrigin",
              getString(R.string.approved_staging_origin));
          answer.success(metadata);
          return;
        }
        if (call.method.equals("packageInfo")) {
          PackageInfo information = getPackageManager()
              .getPackageInfo(getPackageName(), 0);
          Map<String, Object> metadata = new HashMap<>();
          metadata.put("package", information.packageName);
          metadata.put("versionName", information.versionName);
          metadata.put("versionCode", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
              ? information.getLongVersionCode() : information.versionCode);
          metadata.put("testOnly", (getApplicationInfo().flags
              & ApplicationInfo.FLAG_TEST_ONLY) != 0);
          answer.success(metadata);
          return;
        }
        if (!call.method.equals("write") && !call.method.equals("read")
            && !call.method.equals("clear")) { answer.notImplemented(); return; }
        // "write" takes the scope from a map argument; "read" and "clear" take the bare string
        // argument.
        String scope = call.method.equals("write")
            ? (String) call.argument("scope") : (String) call.arguments;
        // The scope must equal the digest of package name, origin and client joined by newlines;
        // an empty origin rejects every vault call.
        if (origin.isEmpty() || !digest(getPackageName() + "\n" + origin + "\n" + client)
            .equals(scope)) throw new IllegalArgumentException("scope");
        // Each vault is bound to the no-backup directory and the verified scope.
        SessionVault vault = new SessionVault(getNoBackupFilesDir(), scope);
        if (call.method.equals("read")) answer.success(vault.read());
        else if (call.method.equals("clear")) {
          vault.clear();
          answer.success(null);
        } else {
          vault.write((String) call.argument("owner"), (String) call.argument("value"));
          answer.success(null);
        }
      } catch (Exception failure) { answer.error("STORE", "设备安全存储不可用", null); }
    });
  }
}
