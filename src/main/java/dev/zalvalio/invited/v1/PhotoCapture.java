/*
 * Launches the system camera to capture one photo into a file leased from CaptureProvider, then
 * reads and processes it and returns the result through a Reply. start accepts one pending request
 * at a time, posts a five-minute timeout and launches the capture intent with a random request
 * code. The hosting activity must forward its activity result to result, which retires the lease
 * and processes the file on a background thread. That thread posts back to the main looper, where
 * the reply is delivered only if it is still the pending one, so a cancel or timeout in between
 * drops the late result.
 */
package dev.zalvalio.invited.v1;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

final class PhotoCapture {
  private final Activity activity;
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Firing after the delay, this discards the capture file and answers the pending reply with
   * done(null).
   */
  private final Runnable timeout = () -> cancel(true);
  private Reply pending;
  private CameraLease lease;
  /**
   * Random code in [10000, 60000), set in start, so result can tell its own activity result from
   * others.
   */
  private int request;
  private boolean message;

  PhotoCapture(Activity activity) { this.activity = activity; }

  boolean busy() { return pending != null; }

  void start(String target, Reply reply) {
    if (busy()) { reply.error("BUSY", "请稍候再拍照。"); return; }
    if (!"message".equals(target) && !"identity".equals(target)) { reply.error("INVALID", "不支持此拍摄请求。"); return; }
    pending = reply;
    message = "message".equals(target);
    try {
      lease = CaptureProvider.begin(activity);
      request = ThreadLocalRandom.current().nextInt(10000, 60000);
      Uri uri = Uri.parse(lease.uri);
      Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
          .putExtra(MediaStore.EXTRA_OUTPUT, uri)
          .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
      intent.setClipData(ClipData.newRawUri("photo", uri));
      main.postDelayed(timeout, CameraLease.TTL_MS);
      activity.startActivityForResult(intent, request);
    } catch (IOException | RuntimeException error) {
      // cancel(false) clears pending and discards the lease without replying, so the error below
      // is the only callback.
      cancel(false); reply.error("UNAVAILABLE", "无法打开系统相机，未保存照片。");
    }
  }

  /**
   * Removes the timeout, retires the lease and revokes both URI grants, returning the lease (or
   * null) so the caller decides whether to discard it.
   */
  private CameraLease retire() {
    main.removeCallbacks(timeout);
    CameraLease retired = lease; lease = null;
    if (retired != null) {
      CaptureProvider.retire(retired);
      try { activity.revokeUriPermission(Uri.parse(retired.uri), Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION); }
      catch (RuntimeException ignored) {}
    }
    return retired;
  }

  void cancel(boolean delete) {
    Reply reply = pending; pending = null;
    CameraLease retired = retire(); if (retired != null) retired.discard();
    if (delete && reply != null) reply.done(null);
  }

  boolean result(int code, int result) {
    // False means the result is not ours and the caller should handle it. True means it was
    // consumed.
    if (code != request || lease == null || pending == null) return false;
    boolean accepted = lease.accepts(lease.uri, SystemClock.elapsedRealtime());
    CameraLease retired = retire(); Reply reply = pending; boolean messagePhoto = message;
    // A rejected lease or a cancelled camera answers like a cancel, with done(null).
    if (!accepted || result != Activity.RESULT_OK) { retired.discard(); pending = null; reply.done(null); return true; }
    new Thread(() -> {
      byte[] bytes = null;
      boolean failed = false;
      try (FileInputStream input = retired.captureInput(messagePhoto)) {
        long size = input.getChannel().size();
        bytes = messagePhoto ? ProfilePhoto.prepare(input, "image/jpeg") : ProfilePhoto.identity(activity.getCacheDir(), input, null, true);
        // The whole file must have been read and its size unchanged, otherwise the capture is
        // treated as failed.
        if (input.getChannel().size() != size || input.getChannel().position() != size) throw new IOException("changed");
      } catch (IOException | RuntimeException | OutOfMemoryError error) {
        failed = true;
      } catch (Throwable error) {
        if (!retired.discard() && bytes != null) Arrays.fill(bytes, (byte) 0);
        throw error;
      }
      if (failed) {
        retired.discard(); bytes = null;
      } else if (!retired.discard()) {
        // The capture file could not be removed, so the photo is dropped.
        if (bytes != null) Arrays.fill(bytes, (byte) 0);
        bytes = null;
      }
      byte[] photo = bytes;
      main.post(() -> {
        try {
          // A cancel or timeout during processing replaced or cleared pending, so this result is
          // dropped.
          if (pending != reply) return;
          pending = null;
          if (activity.isFinishing() || activity.isDestroyed()) { reply.done(null); return; }
          if (photo == null) { reply.error("INVALID", "照片无效或压缩后超过 1 MB，未保存，请重新拍摄。"); return; }
          Map<String, Object> event = new HashMap<>();
          event.put("content_type", messagePhoto ? "image/png" : "image/jpeg");
          event.put("bytes", photo);
          reply.done(event);
        } finally {
          // The array is zeroed once done returns, so the receiver must copy the bytes inside
          // done.
          if (photo != null) Arrays.fill(photo, (byte) 0);
        }
      });
    }, "v44-camera-private").start();
    return true;
  }

  interface Reply { void done(Map<String, Object> event); void error(String code, String message); }
}
