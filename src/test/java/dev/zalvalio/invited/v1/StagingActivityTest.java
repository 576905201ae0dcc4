/*
 * Shares the Replies recorder and the until looper helper with the other channel tests. It also
 * checks that a freshly set-up StagingActivity answers on its session, video-poster and map
 * channels and has claimed the map view type.
 */
package dev.zalvalio.invited.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StagingActivityTest {
  /** Records each answer as the value, "error CODE" or "notImplemented". */
  static final class Replies implements MethodChannel.Result {
    /**
     * Answers in arrival order; the answer helpers read index 0.
     */
    final List<Object> values = new ArrayList<>();

    /** Keeps a copy of each byte array, as the codec encodes a reply before the app zeroes it. */
    @Override public void success(Object result) {
      // Only byte arrays inside a Map are cloned; a bare byte[] result is kept as the same array.
      if (result instanceof Map) {
        Map<Object, Object> copy = new HashMap<>((Map<?, ?>) result);
        copy.replaceAll((key, value) -> value instanceof byte[] ? ((byte[]) value).clone() : value);
        result = copy;
      }
      values.add(result);
    }

    @Override public void error(String code, String message, Object details) {
      // The message and details are dropped, so tests compare error codes only.
      values.add("error " + code);
    }

    @Override public void notImplemented() { values.add("notImplemented"); }
  }

  /** Runs the main looper until done holds, for ten seconds at most. */
  static void until(BooleanSupplier done) throws InterruptedException {
    // At most 1000 rounds of idling and sleeping 10 ms. When time runs out it returns without
    // failing, so callers must assert afterwards.
    for (int wait = 0; wait < 1000 && !done.getAsBoolean(); wait++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
  }

  @Test public void startsAndRegistersItsChannels() {
    StagingActivity activity = Robolectric.buildActivity(StagingActivity.class).setup().get();
    FlutterEngine engine = activity.getFlutterEngine();
    Replies replies = new Replies();
    engine.getDartExecutor().call("dev.zalvalio.invited.v1/session",
        new MethodCall("configuration", null), replies);
    engine.getDartExecutor().call("dev.zalvalio.invited.v1/video-poster",
        new MethodCall("inspect", new byte[4]), replies);
    engine.getDartExecutor().call("dev.zalvalio.invited.v1/map",
        new MethodCall("open", "city"), replies);
    // All three calls are answered before any looper run, so the replies line up in call order.
    Map<?, ?> configuration = (Map<?, ?>) replies.values.get(0);
    assertEquals("dev.zalvalio.invited.v1", configuration.get("package"));
    assertEquals(activity.getString(R.string.staging_origin), configuration.get("origin"));
    // Four bytes are not a clip the inspector accepts.
    assertEquals("error INVALID", replies.values.get(1));
    assertEquals(null, replies.values.get(2));
    // registerViewFactory returns false for a view type that is already registered, which shows
    // that the activity registered its map factory.
    assertFalse(engine.getPlatformViewsController().getRegistry()
        .registerViewFactory("dev.zalvalio.invited.v1/map", null));
  }
}
