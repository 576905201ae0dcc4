package dev.zalvalio.invited.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static dev.zalvalio.invited.v1.StagingActivityTest.until;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.amap.api.maps.TextureMapView;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
  private static final String MAP = "dev.zalvalio.invited.v1/map";
  private ActivityController<StagingActivity> controller;
  private DartExecutor dart;
  /** The projections that the map panes have sent Dart. */
  private final List<Object> projections = new ArrayList<>();

  @Before public void start() {
    controller = Console.start();
    dart = controller.get().getFlutterEngine().getDartExecutor();
    dart.dart = (channel, call) -> projections.add(call.arguments);
  }

  /** Calls a channel; the replies fill in as the app answers. */
  private StagingActivityTest.Replies send(String channel, String method, Object argument) {
    StagingActivityTest.Replies replies = new StagingActivityTest.Replies();
    dart.call(channel, new MethodCall(method, argument), replies);
    return replies;
  }

  private static Object answer(StagingActivityTest.Replies replies) throws InterruptedException {
    until(() -> !replies.values.isEmpty());
    return replies.values.get(0);
  }

  private Object call(String method, Object... entries) throws InterruptedException {
    return answer(send(MAP, method, map(entries)));
  }

  private static Map<Object, Object> map(Object... entries) {
    Map<Object, Object> map = new HashMap<>();
    for (int i = 0; i < entries.length; i += 2) map.put(entries[i], entries[i + 1]);
    return map;
  }

  private String notice() {
    return controller.get().getString(R.string.ncs_amap_notice_sha256);
  }

  private Object open(String city) throws InterruptedException {
    return call("open", "city", city, "agreed", true, "notice", notice());
  }

  private Object openPicker(boolean nearby) throws InterruptedException {
    return call("openPicker", "nearby", nearby, "agreed", true, "notice", notice());
  }

  /** Answers the permission prompt as the user would. */
  private void prompt(boolean grant) {
    Console.prompt(controller.get(), shadowOf(controller.get()).getNextStartedActivityForResult(), grant);
  }

  private Object pane(Object view) {
    return controller.get().getFlutterEngine().getPlatformViewsController()
        .create(MAP, 1, view, 1080, 1920).getView();
  }

  private static List<Object> names(Object hits, int index) {
    List<Object> names = new ArrayList<>();
    for (Object hit : (List<?>) hits) {
      names.add(hit instanceof Map ? ((Map<?, ?>) hit).get("name") : ((List<?>) hit).get(index));
    }
    return names;
  }

  @Test public void opensSearchesSelectsAndPinsAMap() throws InterruptedException {
    Object lease = open("杭州市");
    Object hits = call("search", "lease", lease, "text", "体育");
    assertEquals(Arrays.asList("黄龙体育中心", "杭州奥体中心体育场"), names(hits, 1));
    assertEquals(Arrays.asList("滨江区", "飞虹路3号"), ((List<?>) ((List<?>) hits).get(1)).subList(2, 4));
    // An empty query is refused at once and leaves the hits.
    assertNull(call("search", "lease", lease, "text", ""));
    assertEquals(true, call("select", "lease", lease, "hit", ((List<?>) ((List<?>) hits).get(1)).get(0)));
    // The pane starts at the selected hit; pins are GPS points in microdegrees.
    assertTrue(pane(map("lease", lease, "city", "杭州市", "center", Arrays.asList(30269000, 120138000)))
        instanceof TextureMapView);
    assertEquals(true, answer(send(MAP + "/pane/1", "pins", map("revision", 1, "points",
        Arrays.asList(Arrays.asList(30232500, 120228300), Arrays.asList(31239700, 121499800))))));
    until(() -> !projections.isEmpty());
    Map<?, ?> projection = (Map<?, ?>) projections.get(0);
    assertEquals(1, projection.get("revision"));
    List<?> anchors = (List<?>) projection.get("anchors");
    List<?> near = (List<?>) anchors.get(0);
    assertEquals(0.5, (Double) near.get(0), 0.05);
    assertEquals(0.5, (Double) near.get(1), 0.05);
    assertNull(anchors.get(1));
    assertNull(call("close", "lease", lease));
    assertNull(call("search", "lease", lease, "text", "体育"));
    assertEquals("notImplemented", answer(send(MAP + "/pane/1", "pins", map("revision", 2, "points", List.of()))));
  }

  @Test public void pickerFindsTheRegionAndPlaces() throws InterruptedException {
    Object picker = openPicker(true);
    StagingActivityTest.Replies asked = send(MAP, "permission", map("lease", picker));
    prompt(true);
    assertEquals(true, answer(asked));
    StagingActivityTest.Replies region = send(MAP, "region", map("lease", picker));
    Console.fix(controller.get(), 30.27, 120.14, 50);
    assertEquals(Arrays.asList("浙江省", "杭州市", "西湖区"), answer(region));
    // One query a picker.
    assertNull(call("places", "lease", picker, "text", "体育"));
    assertNull(call("closePicker", "lease", picker));
    // A nearby picker's empty text looks for sports venues within 5 km.
    picker = openPicker(true);
    StagingActivityTest.Replies places = send(MAP, "places", map("lease", picker, "text", ""));
    Console.fix(controller.get(), 30.27, 120.14, 50);
    assertEquals(List.of(Map.of("name", "黄龙体育中心", "address", "杭州市西湖区黄龙路1号")), answer(places));
    call("closePicker", "lease", picker);
    // Without nearby, empty text is refused and does not use the picker up; text searches all.
    picker = openPicker(false);
    assertNull(call("region", "lease", picker));
    assertNull(call("places", "lease", picker, "text", ""));
    assertEquals(Arrays.asList("黄龙体育中心", "杭州奥体中心体育场", "上海体育场", "国家体育场", "工人体育场", "天河体育中心"),
        names(call("places", "lease", picker, "text", "体育"), 0));
  }

  @Test public void refusesLeasesItCanNotTake() throws InterruptedException {
    assertNull(call("open", "city", "杭州市", "agreed", true, "notice", "0" + notice().substring(1)));
    assertNull(call("open", "city", "Hangzhou", "agreed", true, "notice", notice()));
    assertNull(call("open", "city", "杭州市", "agreed", true, "notice", notice(), "extra", 1));
    assertNull(answer(send(MAP, "open", "杭州市")));
    Object picker = openPicker(false);
    assertNull(openPicker(false));
    // In the background nothing opens, but a lease still closes.
    controller.pause();
    assertNull(open("杭州市"));
    assertNull(call("closePicker", "lease", picker));
    controller.resume();
    assertTrue(openPicker(true) instanceof String);
    Object lease = open("杭州市");
    // A second open replaces the lease.
    Object next = open("上海市");
    assertNull(call("search", "lease", lease, "text", "体育"));
    assertEquals(Arrays.asList("上海体育场"), names(call("search", "lease", next, "text", "体育场"), 1));
  }

  @Test public void selectsOnlyHitsOfTheLastSearch() throws InterruptedException {
    Object lease = open("杭州市");
    List<?> older = (List<?>) call("search", "lease", lease, "text", "体育");
    List<?> hits = (List<?>) call("search", "lease", lease, "text", "广场");
    assertEquals(false, call("select", "lease", lease, "hit", ((List<?>) older.get(0)).get(0)));
    Object hit = ((List<?>) hits.get(0)).get(0);
    assertEquals(true, call("select", "lease", lease, "hit", hit));
    assertEquals(false, call("select", "lease", lease, "hit", hit));
    assertNull(call("search", "lease", lease, "text", " 广场"));
  }

  @Test public void paneTakesOnlyNewerValidPins() throws InterruptedException {
    Object lease = open("杭州市");
    // A view for another city gets an empty one.
    assertFalse(pane(map("lease", lease, "city", "上海市", "center", Arrays.asList(30269000, 120138000)))
        instanceof TextureMapView);
    controller.get().getFlutterEngine().getPlatformViewsController().dispose(1);
    pane(map("lease", lease, "city", "杭州市", "center", Arrays.asList(30269000, 120138000)));
    String pane = MAP + "/pane/1";
    List<Integer> point = Arrays.asList(30269000, 120138000);
    assertEquals(true, answer(send(pane, "pins", map("revision", 2, "points", List.of(point)))));
    assertEquals(false, answer(send(pane, "pins", map("revision", 2, "points", List.of(point)))));
    assertEquals(false, answer(send(pane, "pins",
        map("revision", 3, "points", Arrays.asList(point, Arrays.asList(0, 0))))));
    assertEquals(false, answer(send(pane, "pins",
        map("revision", 3, "points", Collections.nCopies(161, point)))));
    until(() -> !projections.isEmpty());
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, projections.size());
    assertEquals(2, ((Map<?, ?>) projections.get(0)).get("revision"));
    assertEquals(1, ((List<?>) ((Map<?, ?>) projections.get(0)).get("anchors")).size());
  }

  @Test public void locatesOnlyWhenAllowedAndFixed() throws InterruptedException {
    Object lease = open("杭州市");
    assertEquals("error GRID_DENIED", call("grid", "lease", lease));
    assertEquals(false, call("gridGranted", "lease", lease));
    StagingActivityTest.Replies asked = send(MAP, "permission", map("lease", lease));
    prompt(false);
    assertEquals(false, answer(asked));
    asked = send(MAP, "permission", map("lease", lease));
    prompt(true);
    assertEquals(true, answer(asked));
    assertEquals(true, call("gridGranted", "lease", lease));
    // One fix at a time, for 12 seconds at most.
    StagingActivityTest.Replies grid = send(MAP, "grid", map("lease", lease));
    assertNull(call("grid", "lease", lease));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
    assertEquals("error GRID_TIMEOUT", answer(grid));
    // Leaving the foreground ends an open fix with no cell.
    grid = send(MAP, "grid", map("lease", lease));
    controller.pause();
    assertEquals(Arrays.asList((Object) null), grid.values);
    controller.resume();
    // A fix that is too coarse is refused.
    grid = send(MAP, "grid", map("lease", lease));
    Console.fix(controller.get(), 30.27, 120.14, 6000);
    assertEquals("error GRID_QUALITY", answer(grid));
    controller.windowFocusChanged(false);
    assertEquals(false, call("gridGranted", "lease", lease));
    assertEquals("error GRID_DENIED", call("grid", "lease", lease));
  }
}
