package dev.zalvalio.invited.v1;

import static org.junit.Assert.assertEquals;
import static dev.zalvalio.invited.v1.StagingActivityTest.until;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tencent.imsdk.v2.V2TIMAdvancedMsgListener;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMMessage;

import io.flutter.plugin.common.MethodCall;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ImTest {
  private static final String TAG = "0123456789abcdef0123456789abcdef";
  private static final String USER = "n10123456789abcdef0123456789abcd";
  private static final byte[] MARKER = "NCS_IM_SYNC_1".getBytes(StandardCharsets.US_ASCII);
  private ActivityController<StagingActivity> controller;
  /** The states that the app has sent Dart. */
  private final List<Object> states = new ArrayList<>();
  private final StagingActivityTest.Replies replies = new StagingActivityTest.Replies();

  @Before public void start() {
    controller = Robolectric.buildActivity(StagingActivity.class).setup();
    controller.get().getFlutterEngine().getDartExecutor().dart =
        (channel, call) -> states.add(((Map<?, ?>) call.arguments).get("state"));
  }

  /** Answered once the logout has finished, so the next test can connect. */
  @After public void close() throws InterruptedException {
    call("disconnect", TAG);
    controller.pause().stop().destroy();
  }

  /** Calls the im channel and runs the main looper until the call is answered. */
  private Object call(String method, Object argument) throws InterruptedException {
    int answered = replies.values.size();
    controller.get().getFlutterEngine().getDartExecutor().call("dev.zalvalio.invited.v1/im",
        new MethodCall(method, argument), replies);
    until(() -> replies.values.size() > answered);
    return replies.values.get(answered);
  }

  /** Connects with a UserSig that the server has issued, valid for that many seconds. */
  private Object connect(String sig, int seconds) throws InterruptedException {
    Map<String, Object> values = new HashMap<>();
    values.put("sdk_app_id", 1400000001);
    values.put("valid_seconds", seconds);
    values.put("tag", TAG);
    values.put("user_id", USER);
    values.put("notifier", "bot");
    values.put("user_sig", sig);
    return call("connect", values);
  }

  /** Runs the main looper until the app has sent Dart these states. */
  private void expect(String... expected) throws InterruptedException {
    until(() -> states.size() >= expected.length);
    assertEquals(Arrays.asList(expected), states);
  }

  @Test public void connectsWakesAndDisconnects() throws InterruptedException {
    V2TIMManager.issueUserSig(USER, "sig0connects0wakes0and0disconnects");
    assertEquals(true, connect("sig0connects0wakes0and0disconnects", 60));
    expect("connecting", "live");
    V2TIMManager.deliver("bot", null, MARKER);
    expect("connecting", "live", "wake");
    assertEquals(true, call("disconnect", TAG));
    // The logout released the session, so it connects again.
    assertEquals(true, connect("sig0connects0wakes0and0disconnects", 60));
    expect("connecting", "live", "wake", "connecting", "live");
  }

  @Test public void refusesConnectsAndDisconnectsItCanNotTake() throws InterruptedException {
    assertEquals(false, call("connect", new HashMap<>(Map.of("tag", TAG, "user_id", USER))));
    assertEquals("notImplemented", call("login", null));
    V2TIMManager.issueUserSig(USER, "sig0refuses0what0it0can0not0take");
    assertEquals(true, connect("sig0refuses0what0it0can0not0take", 60));
    expect("connecting", "live");
    // One session at a time, and a disconnect for another session's tag leaves this one.
    assertEquals(false, connect("sig0refuses0what0it0can0not0take", 60));
    assertEquals(false, call("disconnect", "ffffffffffffffffffffffffffffffff"));
    V2TIMManager.deliver("bot", null, MARKER);
    expect("connecting", "live", "wake");
  }

  @Test public void wakesOnlyForTheNotifiersDirectMarker() throws InterruptedException {
    V2TIMManager.issueUserSig(USER, "sig0wakes0only0for0the0notifiers");
    connect("sig0wakes0only0for0the0notifiers", 60);
    expect("connecting", "live");
    // Added after the app's listener, so it sees each message once the app has.
    AtomicInteger seen = new AtomicInteger();
    V2TIMManager.getMessageManager().addAdvancedMsgListener(new V2TIMAdvancedMsgListener() {
      @Override public void onRecvNewMessage(V2TIMMessage message) { seen.incrementAndGet(); }
    });
    V2TIMManager.deliver("bot", "group", MARKER);
    V2TIMManager.deliver("eve", null, MARKER);
    V2TIMManager.deliver(USER, null, MARKER);
    V2TIMManager.deliver("bot", null, "NCS_IM_SYNC_2".getBytes(StandardCharsets.US_ASCII));
    V2TIMManager.deliver("bot", "", MARKER);
    until(() -> seen.get() == 5);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Arrays.asList("connecting", "live", "wake"), states);
  }

  @Test public void endsWhenKickedExpiredOrRefused() throws InterruptedException {
    V2TIMManager.issueUserSig(USER, "sig0it0ends0when0kicked0or0expired");
    connect("sig0it0ends0when0kicked0or0expired", 60);
    expect("connecting", "live");
    V2TIMManager.kick(USER);
    expect("connecting", "live", "kicked");
    // A disconnect after the end is answered once the logout has finished.
    assertEquals(true, call("disconnect", TAG));
    connect("sig0it0ends0when0kicked0or0expired", 60);
    expect("connecting", "live", "kicked", "connecting", "live");
    V2TIMManager.expire(USER);
    expect("connecting", "live", "kicked", "connecting", "live", "expired");
    call("disconnect", TAG);
    states.clear();
    // The expired UserSig, then one that the server never issued, fail the login.
    connect("sig0it0ends0when0kicked0or0expired", 60);
    expect("connecting", "expired");
    call("disconnect", TAG);
    connect("sig0that0the0server0never0issued", 60);
    expect("connecting", "expired", "connecting", "offline");
    call("disconnect", TAG);
    // The session ends itself a second before its valid_seconds run out.
    V2TIMManager.issueUserSig(USER, "sig0that0runs0out0after0twenty0seconds");
    connect("sig0that0runs0out0after0twenty0seconds", 20);
    expect("connecting", "expired", "connecting", "offline", "connecting", "live");
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(18999));
    assertEquals(6, states.size());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
    assertEquals("expired", states.get(6));
  }
}
