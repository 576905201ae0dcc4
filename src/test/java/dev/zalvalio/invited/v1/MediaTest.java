/*
 * Robolectric tests that drive StagingActivity's media channels as Dart would: photo and video
 * picks, camera capture, saving to the media store, conversion offers, video posters and a texture
 * player. Each test sends a MethodCall through the engine's DartExecutor and answers the picker or
 * camera through the activity's shadow. It then reads the reply from a
 * StagingActivityTest.Replies. Work that runs on named threads is awaited by answer and settle,
 * which spin the main looper until those threads have ended. Clip sizes, durations and locations
 * come from metadata put into ShadowMediaMetadataRetriever before a pick. Calls the app makes back
 * to Dart are collected in the dart list.
 */
package dev.zalvalio.invited.v1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import io.flutter.plugin.common.MethodCall;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Registers the three MediaDevice classes as shadows for every test in the class, beside
 * Robolectric's own shadows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { MediaDevice.Extractor.class, MediaDevice.Muxer.class, MediaDevice.Player.class })
public class MediaTest {
  // Fixture clips, photos and text, found by a path relative to the working directory; the
  // oversized-photo test climbs four levels out of it to reach target.
  private static final File MEDIA = new File("src/test/resources/media");
  // Turns a fixture file and a declared MIME type into a Uri that the app opens as if it had been
  // picked.
  private Storage documents;
  // Where savePublished lands: published lists the saved relative paths in order, and file maps
  // one of them back to a File.
  private Storage media;
  // Kept so tests can pause and resume the activity during an offer, a conversion or playback.
  private ActivityController<StagingActivity> controller;
  private StagingActivity activity;
  // Hands out the pickers and cameras the app started for a result, and delivers their results
  // back to the activity.
  private ShadowActivity host;
  /** The methods that the app has invoked on Dart. */
  private final List<String> dart = new ArrayList<>();

  @Before public void start() {
    documents = Storage.documents();
    media = Storage.media();
    // Registers CaptureProvider so the camera's output Uri in the capture tests resolves through
    // the activity's ContentResolver.
    Robolectric.setupContentProvider(CaptureProvider.class);
    MediaDevice.install();
    // setup drives the activity through create, start and resume, so its channels answer as soon
    // as start returns.
    controller = Robolectric.buildActivity(StagingActivity.class).setup();
    activity = controller.get();
    host = shadowOf(activity);
    // Replaces the executor's outgoing hook, so each invocation the app makes on Dart is recorded
    // by method name alone, whatever its channel.
    activity.getFlutterEngine().getDartExecutor().dart = (channel, call) -> dart.add(call.method);
  }

  // Prefixes the channel with the package name and hands the call to the app's handler. Answers
  // given from worker threads arrive in the returned Replies later, so read them with answer.
  private StagingActivityTest.Replies call(String channel, String method, Object argument) {
    StagingActivityTest.Replies replies = new StagingActivityTest.Replies();
    activity.getFlutterEngine().getDartExecutor().call("dev.zalvalio.invited.v1/" + channel,
        new MethodCall(method, argument), replies);
    return replies;
  }

  /**
   * Runs the main looper until the worker threads have answered and the picker's reader has ended
   * (it frees the picker just after its answer).
   */
  private static Object answer(StagingActivityTest.Replies replies) throws InterruptedException {
    // Gives the first answer of this Replies; calling answer again on the same Replies returns
    // that value at once. If ten seconds pass with no answer, get(0) throws.
    settle("staging-media-read", () -> !replies.values.isEmpty());
    return replies.values.get(0);
  }

  /**
   * Runs the main looper until done holds and the thread has ended, then once more for what the
   * thread posted as it ended.
   */
  private static void settle(String thread, BooleanSupplier done) throws InterruptedException {
    // Matches threads by name among all live threads, so any thread with that name holds up the
    // wait, not only the one the current call started.
    StagingActivityTest.until(() -> done.getAsBoolean() && Thread.getAllStackTraces().keySet()
        .stream().noneMatch(each -> each.getName().equals(thread)));
    // A final idle handles what the thread posted to the main looper just before it ended, which
    // the polling loop may have missed.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Answers the open picker with a file of the given type, or cancels it when file is null. */
  private Intent choose(String file, String type) {
    // Consumes the next activity started for a result, so the preceding call must have opened a
    // picker; with none started, open is null and this throws.
    ShadowActivity.IntentForResult open = host.getNextStartedActivityForResult();
    if (file == null) host.receiveResult(open.intent, Activity.RESULT_CANCELED, null);
    else host.receiveResult(open.intent, Activity.RESULT_OK,
        new Intent().setData(documents.pick(new File(MEDIA, file), type)));
    return open.intent;
  }

  /** Picks a clip that MediaMetadataRetriever reports at that size and waits for the offer. */
  private StagingActivityTest.Replies offered(String kind, String clip, String width, String height)
      throws InterruptedException {
    // Metadata is keyed by data source, and the app's retriever reads it under "MediaDataSource"
    // for whichever clip is picked, so wide.mp4 can be reported as 642 by 114.
    ShadowMediaMetadataRetriever.addMetadata("MediaDataSource",
        MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, width);
    ShadowMediaMetadataRetriever.addMetadata("MediaDataSource",
        MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, height);
    ShadowMediaMetadataRetriever.addMetadata("MediaDataSource",
        MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
    // Counts Dart invocations first, so the wait below ends on the new one, which must be the
    // offer.
    int asked = dart.size();
    StagingActivityTest.Replies pick = call("media", "pick", kind);
    choose(clip, "video/mp4");
    // The reader frees the picker just after the offer, so the next pick waits for it to end.
    settle("staging-media-read", () -> dart.size() != asked);
    assertEquals("offer", dart.get(asked));
    // The pick is still unanswered here. It is answered only after an accepted conversion, a
    // decline, a pause or a failure.
    return pick;
  }

  /** The first video frame of an MP4 through the media stand-in. */
  private static ByteBuffer firstFrame(byte[] mp4, int[] size) throws IOException {
    MediaExtractor clip = new MediaExtractor();
    // Reads the clip straight from the byte array rather than from a file.
    clip.setDataSource(new StagingVideo.Source(mp4));
    // Track 0 is taken as the video track; size[2] records the track count so callers can check
    // that a second track survives.
    MediaFormat video = clip.getTrackFormat(0);
    size[0] = video.getInteger(MediaFormat.KEY_WIDTH);
    size[1] = video.getInteger(MediaFormat.KEY_HEIGHT);
    size[2] = clip.getTrackCount();
    clip.selectTrack(0);
    // 1 MiB leaves room for one raw frame. Callers compare the buffer's limit with a frame size,
    // such as 640 × 112 × 3 / 2 = 107 520 bytes for one 4:2:0 frame at 640 by 112.
    ByteBuffer frame = ByteBuffer.allocate(1 << 20);
    clip.readSampleData(frame, 0);
    return frame;
  }

  // Decodes only the header (inJustDecodeBounds) to learn the format of the bytes the app really
  // sent, whatever content_type says.
  private static String mimeType(Object photo) {
    byte[] bytes = (byte[]) ((Map<?, ?>) photo).get("bytes");
    BitmapFactory.Options bounds = new BitmapFactory.Options();
    bounds.inJustDecodeBounds = true;
    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
    return bounds.outMimeType;
  }

  private static boolean holds(byte[] bytes, String text) {
    // ISO-8859-1 maps every byte to exactly one char, so any byte run can be searched as text
    // without decoding errors.
    return new String(bytes, StandardCharsets.ISO_8859_1).contains(text);
  }

  // A JPEG picked for the profile photo is answered as PNG, both in content_type and in the
  // decoded bytes; the second answer(photo) returns the same answer again.
  @Test public void profilePhotoPickAnswersThePickedImageAsPng() throws Exception {
    StagingActivityTest.Replies photo = call("profile-photo", "pick", null);
    Intent picker = choose("camera.jpg", "image/jpeg");
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
    assertArrayEquals(new String[] { "image/jpeg", "image/png" },
        picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
    assertEquals("image/png", ((Map<?, ?>) answer(photo)).get("content_type"));
    assertEquals("image/png", mimeType(answer(photo)));

    // pickIdentity widens the picker to four MIME types and still answers with a PNG.
    StagingActivityTest.Replies identity = call("profile-photo", "pickIdentity", null);
    assertEquals(4, choose("photo.png", "image/png").getStringArrayExtra(Intent.EXTRA_MIME_TYPES).length);
    assertEquals("image/png", mimeType(answer(identity)));
  }

  @Test public void pickRefusesWhatItCannotTake() throws Exception {
    StagingActivityTest.Replies text = call("profile-photo", "pick", null);
    // While the profile picker is open, a media pick is refused at once, with no picker of its own
    // to answer.
    assertEquals("error BUSY", answer(call("media", "pick", "photo")));
    // Text bytes declared as PNG pass the type list but are refused as PROFILE_FORMAT; INVALID is
    // given for a declared type outside the list, as further down.
    choose("note.txt", "image/png");
    assertEquals("error PROFILE_FORMAT", answer(text));

    StagingActivityTest.Replies cancelled = call("media", "pick", "photo");
    choose(null, null);
    // A cancelled picker answers success with null, not an error.
    assertNull(answer(cancelled));

    StagingActivityTest.Replies other = call("media", "pick", "photo");
    choose("note.txt", "text/plain");
    assertEquals("error INVALID", answer(other));

    // 1 048 577 bytes is one byte past 1 MiB. The answer is TOO_LARGE, not a format error, so the
    // size is checked before the zeros could fail as an image.
    Files.write(new File("target/large.png").toPath(), new byte[1_048_577]);
    StagingActivityTest.Replies oversized = call("media", "pick", "photo");
    // The path climbs from src/test/resources/media back to the working directory to reach target.
    choose("../../../../target/large.png", "image/png");
    assertEquals("error TOO_LARGE", answer(oversized));
  }

  @Test public void videoPickStripsMetadataAndReportsTheDuration() throws Exception {
    // The reported duration, not anything read from the file, becomes duration_ms.
    ShadowMediaMetadataRetriever.addMetadata("MediaDataSource",
        MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
    StagingActivityTest.Replies video = call("media", "pick", "video");
    assertArrayEquals(new String[] { "video/mp4" },
        choose("clip.mp4", "video/mp4").getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
    Map<?, ?> picked = (Map<?, ?>) answer(video);
    byte[] clip = (byte[]) picked.get("bytes");
    assertEquals(2000, picked.get("duration_ms"));
    // Same length as the fixture but without its location and "Phone" strings, so the metadata is
    // cleared in place rather than cut out.
    assertEquals(new File(MEDIA, "clip.mp4").length(), clip.length);
    assertFalse(holds(clip, "+31.2304"));
    assertFalse(holds(clip, "Phone"));
    assertTrue(holds(clip, "free"));

    // A video picked under a null kind is refused as VIDEO_PRIVACY. So is a message video once the
    // retriever reports a location; metadata added in a test stays for that test's later picks.
    StagingActivityTest.Replies untyped = call("media", "pick", null);
    choose("clip.mp4", "video/mp4");
    assertEquals("error VIDEO_PRIVACY", answer(untyped));

    ShadowMediaMetadataRetriever.addMetadata("MediaDataSource",
        MediaMetadataRetriever.METADATA_KEY_LOCATION, "+31.2304+121.4737/");
    StagingActivityTest.Replies located = call("media", "pick", "message");
    choose("clip.mp4", "video/mp4");
    assertEquals("error VIDEO_PRIVACY", answer(located));
  }

  @Test public void videoPrivacyRefusesLayoutsOutsideItsList() throws Exception {
    byte[] clip = Files.readAllBytes(new File(MEDIA, "clip.mp4").toPath());
    // outgoing takes the bytes and how many of them count. With the full length, the answer keeps
    // that length; one byte short fails.
    assertEquals(clip.length, VideoPrivacy.outgoing(clip, clip.length).length);
    assertThrows(IOException.class, () -> VideoPrivacy.outgoing(clip, clip.length - 1));
    String layout = new String(clip, StandardCharsets.ISO_8859_1);
    byte[] other = clip.clone();
    // Turning the first avc1 found from offset 40 into hvc1 gives a layout outside the list, which
    // fails even though the file is otherwise complete.
    other[layout.indexOf("avc1", 40)] = 'h';
    assertThrows(IOException.class, () -> VideoPrivacy.outgoing(other, other.length));
  }

  @Test public void captureServesOnlyTheLeasedUriAndReturnsThePhoto() throws Exception {
    StagingActivityTest.Replies photo = call("media", "capture", "message");
    ShadowActivity.IntentForResult camera = host.getNextStartedActivityForResult();
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
    // The camera writes to EXTRA_OUTPUT, a Uri that CaptureProvider serves for this capture only.
    Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    ContentResolver resolver = activity.getContentResolver();
    assertEquals("image/jpeg", resolver.getType(output));
    try (Cursor row = resolver.query(output, null, null, null, null)) {
      assertTrue(row.moveToFirst());
      // The display name comes back as the first column of the row.
      assertEquals("photo.jpg", row.getString(0));
    }
    // A selection, append mode ("wa") and a Uri below the leased one are each refused, each with
    // its own exception.
    assertThrows(UnsupportedOperationException.class,
        () -> resolver.query(output, null, "_size > 0", null, null));
    assertThrows(FileNotFoundException.class, () -> resolver.openOutputStream(output, "wa"));
    Uri other = Uri.withAppendedPath(output, "other");
    assertThrows(SecurityException.class, () -> resolver.getType(other));
    // While the camera is out, other picks are answered BUSY.
    assertEquals("error BUSY", answer(call("media", "pick", "photo")));
    try (OutputStream file = resolver.openOutputStream(output)) {
      file.write(Files.readAllBytes(new File(MEDIA, "camera.jpg").toPath()));
    }
    // RESULT_OK with no data: the app reads what was written to its own Uri, not anything in the
    // result intent.
    host.receiveResult(camera.intent, Activity.RESULT_OK, null);
    // The camera's JPEG is answered as PNG, like the profile pick.
    assertEquals("image/png", mimeType(answer(photo)));
    // Once the result is in, the lease is over and even the same Uri is refused.
    assertThrows(SecurityException.class, () -> resolver.getType(output));
  }

  @Test public void captureAnswersCancelAndUnknownTargets() throws Exception {
    // photo is not a capture target, while message and identity are.
    assertEquals("error INVALID", answer(call("media", "capture", "photo")));
    StagingActivityTest.Replies identity = call("media", "capture", "identity");
    ShadowActivity.IntentForResult camera = host.getNextStartedActivityForResult();
    host.receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
    // A cancelled capture answers null.
    assertNull(answer(identity));
  }

  @Test public void savePublishedStoresImagesAndVideosInMediaStore() throws Exception {
    byte[] png = Files.readAllBytes(new File(MEDIA, "photo.png").toPath());
    Map<String, Object> image = new HashMap<>();
    // A clone is passed because the app may zero the bytes it receives; png stays intact for the
    // comparison below.
    image.put("bytes", png.clone());
    image.put("content_type", "image/png");
    assertEquals(true, answer(call("media", "savePublished", image)));
    // Images go to Pictures/ZALVALIO under a name of 36 hex digits and dashes, the shape of a
    // UUID, and keep the .png extension.
    assertTrue(media.published.get(0).matches("Pictures/ZALVALIO/ZALVALIO_[-0-9a-f]{36}\\.png"));
    assertArrayEquals(png, Files.readAllBytes(media.file(media.published.get(0)).toPath()));

    Map<String, Object> video = new HashMap<>();
    video.put("bytes", Files.readAllBytes(new File(MEDIA, "clip.mp4").toPath()));
    video.put("content_type", "video/mp4");
    // With watermark false the clip is stored with its location string cleared, as a pick would
    // clear it.
    video.put("watermark", false);
    assertEquals(true, answer(call("media", "savePublished", video)));
    assertTrue(media.published.get(1).startsWith("Movies/ZALVALIO/"));
    assertFalse(holds(Files.readAllBytes(media.file(media.published.get(1)).toPath()), "+31.2304"));

    // searchDirectory answers a path ending in plaza-search.
    assertTrue(((String) answer(call("media", "searchDirectory", null))).endsWith("/plaza-search"));
  }

  @Test public void savePublishedRefusesWhatDoesNotMatch() throws Exception {
    Map<String, Object> image = new HashMap<>();
    image.put("bytes", Files.readAllBytes(new File(MEDIA, "photo.png").toPath()));
    image.put("content_type", "image/jpeg");
    image.put("watermark", true);
    // PNG bytes labelled image/jpeg are refused as invalid while a watermark key is present, and
    // fail as save_failed without it. This method's codes are lower case, unlike the pick codes.
    assertEquals("error invalid", answer(call("media", "savePublished", image)));
    image.remove("watermark");
    assertEquals("error save_failed", answer(call("media", "savePublished", image)));
    // Neither refusal adds a path to published.
    assertTrue(media.published.isEmpty());
  }

  @Test public void conversionOfATooWideClipAnswersThePickWhenDartAgrees() throws Exception {
    // Reported as 642 by 114, the clip is offered for conversion. Once Dart agrees, the pick is
    // answered with a 640 by 112 clip, two pixels less on each axis.
    StagingActivityTest.Replies pick = offered("video", "wide.mp4", "642", "114");
    // The answer is true because an offer was waiting; the pick itself is answered only once the
    // conversion is done.
    assertEquals(true, answer(call("compression", "answer", true)));
    Map<?, ?> converted = (Map<?, ?>) answer(pick);
    // duration_ms comes from the reported 1000 ms.
    assertEquals(1000, converted.get("duration_ms"));
    int[] size = new int[3];
    assertEquals(640 * 112 * 3 / 2, firstFrame((byte[]) converted.get("bytes"), size).limit());
    // Two tracks survive conversion, and the first video sample is one raw frame of the new size.
    assertArrayEquals(new int[] { 640, 112, 2 }, size);
  }

  @Test public void conversionAnswersDeclineCancelAndASecondOffer() throws Exception {
    StagingActivityTest.Replies first = offered("video", "wide.mp4", "642", "114");
    // While an offer waits, a second pick is answered BUSY even after its picker is answered.
    StagingActivityTest.Replies second = call("media", "pick", "message");
    choose("wide.mp4", "video/mp4");
    assertEquals("error BUSY", answer(second));
    // Declining answers true because an offer was open, and it answers the first pick with null; a
    // second answer finds no offer and gets false.
    assertEquals(true, answer(call("compression", "answer", false)));
    assertNull(answer(first));
    assertEquals(false, answer(call("compression", "answer", true)));

    StagingActivityTest.Replies asked = offered("message", "wide.mp4", "642", "114");
    // Pausing the activity while the offer is open answers the pick BUSY.
    controller.pause();
    assertEquals("error BUSY", answer(asked));
    controller.resume();
    StagingActivityTest.Replies converting = offered("video", "wide.mp4", "642", "114");
    call("compression", "answer", true);
    // Pausing during the conversion also answers BUSY at once. After the compression thread ends,
    // the pick still holds only one answer, so the conversion's late result is not delivered.
    controller.pause();
    assertEquals("error BUSY", answer(converting));
    settle("staging-compression", () -> true);
    assertEquals(1, converting.values.size());
  }

  @Test public void conversionOfFramesThatDoNotMatchTheirSizeAnswersVideoPrivacy() throws Exception {
    // clip.mp4 is reported at 1920 by 1080, but its frames are not that size, so the conversion
    // refuses it as VIDEO_PRIVACY.
    StagingActivityTest.Replies pick = offered("video", "clip.mp4", "1920", "1080");
    call("compression", "answer", true);
    assertEquals("error VIDEO_PRIVACY", answer(pick));
  }

  @Test public void savePublishedMarksTheVideoWhenAsked() throws Exception {
    Map<String, Object> video = new HashMap<>();
    video.put("bytes", Files.readAllBytes(new File(MEDIA, "wide.mp4").toPath()));
    video.put("content_type", "video/mp4");
    video.put("watermark", true);
    assertEquals(true, answer(call("media", "savePublished", video)));
    int[] size = new int[3];
    // The first frame of the saved clip is still 640 by 112, and there are two tracks.
    ByteBuffer frame = firstFrame(Files.readAllBytes(media.file(media.published.get(0)).toPath()), size);
    assertArrayEquals(new int[] { 640, 112, 2 }, size);
    // The mark is 22 pixels square in the bottom-right corner, opaque in its middle.
    assertEquals(235, frame.get(101 * 640 + 629) & 255);
    assertEquals(0, frame.get(101 * 640) & 255);
  }

  @Test public void planScalesTheClipAndKeepsOneFramePerSlotOfItsRate() throws Exception {
    // A 1280 by 720 clip at 30 fps is planned at 640 by 360 and 24 fps. At 24 fps each slot is 1
    // 000 000 / 24 ≈ 41 667 µs, which frameTime(1) returns.
    VideoTransfer.Plan plan = new VideoTransfer.Plan(1 << 20, 1280, 720, 10_000_000, 90, 30, 0);
    assertArrayEquals(new int[] { 640, 360, 24, 600000 },
        new int[] { plan.width, plan.height, plan.fps, plan.bitRate });
    // 0 after -1 is kept. 33 333 µs falls in slot 0, as 0 did, so it is dropped. 66 667 µs falls
    // in slot 1, so it is kept.
    assertTrue(plan.keepFrame(0, -1));
    assertFalse(plan.keepFrame(33333, 0));
    assertTrue(plan.keepFrame(66667, 0));
    assertEquals(41667, plan.frameTime(1));
    // These all throw: repeating time 0, a time of 10 000 000 (the value given to the plan), an
    // odd height of 721, and audio one past AUDIO_LIMIT.
    assertThrows(IOException.class, () -> plan.keepFrame(0, 0));
    assertThrows(IOException.class, () -> plan.keepFrame(10_000_000, 0));
    assertThrows(IOException.class, () -> new VideoTransfer.Plan(1 << 20, 1280, 721, 10_000_000, 0, 30, 0));
    assertThrows(IOException.class, () -> new VideoTransfer.Plan(1 << 20, 1280, 720, 10_000_000, 0, 30,
        VideoTransfer.AUDIO_LIMIT + 1));
  }

  @Test public void posterInspectGivesTheDisplaySizeAndACoverFrame() throws Exception {
    // Rotation 90 swaps the sides, so a 640 by 360 clip is answered as 360 by 640, and the cover
    // comes back at half size, 180 by 320.
    ShadowMediaMetadataRetriever.addMetadata("MediaDataSource", MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
    ShadowMediaMetadataRetriever.addMetadata("MediaDataSource", MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360");
    ShadowMediaMetadataRetriever.addMetadata("MediaDataSource", MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
    ShadowMediaMetadataRetriever.addMetadata("MediaDataSource", MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
    // The frame at time 0 is what the cover is made from.
    ShadowMediaMetadataRetriever.addFrame("MediaDataSource", 0, Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888));
    byte[] clip = Files.readAllBytes(new File(MEDIA, "clip.mp4").toPath());
    Map<?, ?> inspected = (Map<?, ?>) answer(call("video-poster", "inspect", clip));
    // Once inspected, the clip bytes passed in are all zero.
    assertArrayEquals(new byte[clip.length], clip);
    assertEquals(Arrays.asList(360, 640, 2000),
        Arrays.asList(inspected.get("width"), inspected.get("height"), inspected.get("duration_ms")));
    byte[] jpeg = (byte[]) inspected.get("jpeg");
    Bitmap cover = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    assertArrayEquals(new int[] { 180, 320 }, new int[] { cover.getWidth(), cover.getHeight() });

    // With the duration replaced by 500 ms, the same call answers null.
    ShadowMediaMetadataRetriever.addMetadata("MediaDataSource", MediaMetadataRetriever.METADATA_KEY_DURATION, "500");
    assertNull(answer(call("video-poster", "inspect", Files.readAllBytes(new File(MEDIA, "clip.mp4").toPath()))));
  }

  @Test public void playerPlaysSeeksAndEndsOnItsTextureChannel() throws Exception {
    // create answers an id, and each player gets its own channel, video/<id>.
    String clip = "video/" + answer(call("video", "create", null));
    assertEquals(Arrays.asList(320, 240, 2000),
        answer(call(clip, "prepare", Files.readAllBytes(new File(MEDIA, "clip.mp4").toPath()))));
    assertNull(answer(call(clip, "play", null)));
    ShadowLooper main = shadowOf(Looper.getMainLooper());
    // Half a second of looper time moves the position to 500.
    main.idleFor(Duration.ofMillis(500));
    assertEquals(500, answer(call(clip, "position", null)));
    // A seek past the 2000 ms end lands at 1999, one millisecond short of it. One more millisecond
    // ends playback, and the app sends ended to Dart.
    call(clip, "seek", 7000);
    main.idle();
    assertEquals(1999, answer(call(clip, "position", null)));
    main.idleFor(Duration.ofMillis(1));
    assertEquals("ended", dart.get(dart.size() - 1));
    assertNull(answer(call(clip, "dispose", null)));
    // After dispose, the player's channel answers notImplemented.
    assertEquals("notImplemented", answer(call(clip, "position", null)));
  }

  @Test public void playerPausesWhenTheActivityLeavesOrFocusIsLost() throws Exception {
    List<ShadowMediaPlayer> players = new ArrayList<>();
    // Collects the shadow of each MediaPlayer as it is created, so the volume can be read at the
    // end.
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    String clip = "video/" + answer(call("video", "create", null));
    answer(call(clip, "prepare", Files.readAllBytes(new File(MEDIA, "wide.mp4").toPath())));
    ShadowAudioManager audio = shadowOf(activity.getSystemService(AudioManager.class));
    // With focus refused, play does not start, and the app sends paused to Dart instead.
    audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
    answer(call(clip, "play", null));
    assertEquals(Arrays.asList("paused"), dart);
    audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
    answer(call(clip, "play", null));
    // Leaving the activity pauses playback and sends paused. A playMuted while the activity is
    // paused sends paused again instead of playing.
    controller.pause();
    answer(call(clip, "playMuted", null));
    assertEquals(Arrays.asList("paused", "paused", "paused"), dart);
    controller.resume();
    answer(call(clip, "play", null));
    // A transient focus loss pauses as well, which is the fourth event sent to Dart.
    audio.getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
    assertEquals(4, dart.size());
    // Played muted, paused, then played with sound: the sound is back.
    answer(call(clip, "playMuted", null));
    answer(call(clip, "pause", null));
    answer(call(clip, "play", null));
    // A left volume of 1 shows that play restores sound after playMuted.
    assertEquals(1f, players.get(0).getLeftVolume(), 0f);
  }

  @Test public void playerFailsOnACutClipAndRefusesWhatItCannotPlay() throws Exception {
    String cut = "video/" + answer(call("video", "create", null));
    byte[] wide = Files.readAllBytes(new File(MEDIA, "wide.mp4").toPath());
    // The clip cut at 250 000 bytes is prepared, but playing it fails within a millisecond of
    // looper time. Dart is told failed, and the channel answers notImplemented from then on.
    answer(call(cut, "prepare", Arrays.copyOf(wide, 250000)));
    answer(call(cut, "playMuted", null));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
    assertEquals(Arrays.asList("failed"), dart);
    assertEquals("notImplemented", answer(call(cut, "position", null)));

    String text = "video/" + answer(call("video", "create", null));
    // Before a successful prepare, the channel answers UNAVAILABLE, and text bytes fail prepare
    // the same way.
    assertEquals("error UNAVAILABLE", answer(call(text, "position", null)));
    assertEquals("error UNAVAILABLE",
        answer(call(text, "prepare", Files.readAllBytes(new File(MEDIA, "note.txt").toPath()))));
  }
}
