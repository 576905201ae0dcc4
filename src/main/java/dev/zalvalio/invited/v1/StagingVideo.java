/*
 * Serves two Flutter method channels for video held entirely in memory. One inspects a clip's
 * bytes on a single background thread and replies with display size, duration and an optional
 * small JPEG cover. The other creates Clip players, each drawing into its own Flutter texture and
 * driven over its own per-texture channel. setForeground and close reach every live Clip through
 * the shared clips set. prepareUpload runs outgoing bytes through VideoPrivacy and metadata
 * checks, and every byte array handed in is zeroed once it is inspected, rejected or its player
 * closes.
 */
package dev.zalvalio.invited.v1;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaDataSource;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Build;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.TextureRegistry;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Native inspection and texture playback of in-memory staging video. */
final class StagingVideo {
    /**
     * Upper bound of 1 MiB, checked both by the poster handler and by the Source constructor.
     */
    static final int MAX_BYTES = 1048576;
    private static final String CHANNEL = "dev.zalvalio.invited.v1/video";
    private final BinaryMessenger messenger;
    private final AudioManager audio;
    final StagingCompression compression;
    private final MethodChannel factory;
    private final MethodChannel poster;
    /**
     * One thread with a queue of two allows one inspection to run and two to wait. A fourth
     * concurrent request is rejected and answered BUSY.
     */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 20L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(2));
    /**
     * Live players; each Clip removes itself in close, so callers iterate over a copy.
     */
    private final Set<Clip> clips = new HashSet<>();
    /**
     * Read by the play commands: while false, play requests are answered with a paused event
     * instead of starting.
     */
    private boolean foreground;

    StagingVideo(FlutterEngine engine, AudioManager audio) {
        this.audio = audio;
        messenger = engine.getDartExecutor().getBinaryMessenger();
        compression = new StagingCompression(messenger);
        // Lets the only thread end after 20 idle seconds; the next execute starts a new one.
        worker.allowCoreThreadTimeOut(true);
        poster = new MethodChannel(messenger, "dev.zalvalio.invited.v1/video-poster");
        poster.setMethodCallHandler((call, result) -> {
            if (!"inspect".equals(call.method) || !(call.arguments instanceof byte[])) {
                result.notImplemented();
                return;
            }
            // The worker uses the call's own array, and zeroes it in the finally whether
            // inspection succeeded or threw.
            byte[] copy = (byte[]) call.arguments;
            // Same 32-byte to MAX_BYTES range that Source enforces; rejected arrays are zeroed
            // before the error reply.
            if (copy.length < 32 || copy.length > MAX_BYTES) {
                Arrays.fill(copy, (byte) 0);
                result.error("INVALID", "视频大小不符合要求", null);
                return;
            }
            try {
                worker.execute(() -> {
                    Map<String, Object> inspected = null;
                    try {
                        // After close, queued tasks still run under shutdown, but this check makes
                        // them skip inspection, and the later check sends no reply.
                        if (!worker.isShutdown()) inspected = inspect(copy);
                    } catch (IOException | RuntimeException ignored) {
                    } finally { Arrays.fill(copy, (byte) 0); }
                    // The reply is null when the clip fails the checks in inspect or reading it
                    // throws.
                    if (!worker.isShutdown()) result.success(inspected);
                });
            } catch (RejectedExecutionException rejected) { Arrays.fill(copy, (byte) 0); result.error("BUSY", "请稍后重试", null); }
        });
        factory = new MethodChannel(messenger, CHANNEL);
        factory.setMethodCallHandler((call, result) -> {
            if (!"create".equals(call.method)) { result.notImplemented(); return; }
            try {
                // The returned texture id is also the suffix of the channel the new Clip listens
                // on.
                Clip clip = new Clip(engine.getRenderer());
                clips.add(clip);
                result.success(clip.surface.id());
            } catch (RuntimeException ignored) { result.error("UNAVAILABLE", "播放器暂不可用", null); }
        });
    }

    /**
     * Going to the background cancels compression and pauses each playing clip. Coming back only
     * records the flag and does not resume playback.
     */
    void setForeground(boolean visible) {
        foreground = visible;
        if (!visible) compression.cancel();
        if (visible) return;
        // Iterates a copy because interrupt can reach failed and close, which remove entries from
        // clips.
        for (Clip clip : new HashSet<>(clips)) clip.interrupt();
    }

    /**
     * Handlers are detached first so no new work arrives, then the worker is shut down and each
     * remaining clip is closed.
     */
    void close() {
        compression.close();
        factory.setMethodCallHandler(null);
        poster.setMethodCallHandler(null);
        worker.shutdown();
        for (Clip clip : new HashSet<>(clips)) clip.close();
    }

    /** Prepares outgoing bytes and checks them in memory; the returned bytes are cleared on failure. */
    static byte[] prepareUpload(byte[] source, int length, Map<String, Object> metadata) throws IOException {
        return prepareUpload(source, length, metadata, false);
    }

    /**
     * Rejects clips that still carry location metadata. With rejectStorageResize,
     * throws ResizeRequired when the clip would need resizing.
     */
    static byte[] prepareUpload(byte[] source, int length, Map<String, Object> metadata,
                                boolean rejectStorageResize) throws IOException {
        // Checks run on a clone because Source zeroes its array on close, and output must outlive
        // it.
        byte[] output = VideoPrivacy.outgoing(source, length);
        boolean ready = false;
        try (Source data = new Source(output.clone())) {
            MediaMetadataRetriever meta = new MediaMetadataRetriever();
            try {
                meta.setDataSource(data);
                // Any location tag rejects the clip; the outer finally then wipes output.
                if (meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION) != null) {
                    throw new IOException("metadata unavailable");
                }
                if (metadata != null) {
                    // Stored as 0 when the container reports no duration.
                    metadata.put("duration_ms", number(meta, MediaMetadataRetriever.METADATA_KEY_DURATION));
                }
                if (rejectStorageResize &&
                        VideoTransfer.needsResize(
                        number(meta, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH),
                        number(meta, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT),
                        number(meta, MediaMetadataRetriever.METADATA_KEY_DURATION),
                        number(meta, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION))) {
                    throw new ResizeRequired();
                }
            } finally {
                meta.release();
            }
            ready = true;
        } finally {
            // Any exception, including ResizeRequired or a parse failure in number, leaves ready
            // false, so the caller never receives unwiped bytes after a failure.
            if (!ready) Arrays.fill(output, (byte) 0);
        }
        return output;
    }

    /** Reads an integer metadata field, or 0 when it is absent. */
    private static int number(MediaMetadataRetriever metadata, int key) {
        String value = metadata.extractMetadata(key);
        // Non-numeric text throws NumberFormatException, which inspect's caller and
        // prepareUpload's finally both absorb.
        return value == null ? 0 : Integer.parseInt(value);
    }

    private static Map<String, Object> inspect(byte[] value) throws IOException {
        try (Source source = new Source(value)) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(source);
                int width = number(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                int height = number(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                int duration = number(retriever, MediaMetadataRetriever.METADATA_KEY_DURATION);
                int rotation = number(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                // Accepts only 1000 to 10000 ms, rotations in multiples of 90 and sizes
                // VideoTransfer.fitsDisplay allows. A 500 ms clip, for example, returns null.
                if (!VideoTransfer.fitsDisplay(width, height)
                        || duration < 1000
                        || duration > 10000
                        || rotation % 90 != 0) {
                    return null;
                }
                // Quarter turns swap the coded dimensions for display.
                boolean quarterTurn = rotation % 180 != 0;
                // Example: coded 1920x1080 with rotation 270 gives quarterTurn true and display
                // size 1080x1920.
                int displayWidth = quarterTurn ? height : width;
                int displayHeight = quarterTurn ? width : height;
                Map<String, Object> result = new HashMap<>();
                result.put("width", displayWidth);
                result.put("height", displayHeight);
                result.put("duration_ms", duration);
                Bitmap frame = null;
                Bitmap cover = null;
                try {
                    // Takes the sync frame nearest the start.
                    frame = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    if (frame == null) return result;
                    // Example: coded 1920x1080 at rotation 90 means a portrait 1080x1920 display.
                    // A frame returned landscape disagrees, so it is rotated 90 degrees. Square
                    // frames look the same either way and skip this.
                    if (quarterTurn && width != height &&
                            (frame.getWidth() > frame.getHeight()) != (displayWidth > displayHeight)) {
                        // The frame came back unrotated; turn it to the display orientation.
                        Matrix orient = new Matrix();
                        orient.setRotate(rotation);
                        Bitmap oriented = Bitmap.createBitmap(
                                frame, 0, 0, frame.getWidth(), frame.getHeight(), orient, true);
                        // createBitmap can return its input unchanged, so the original is recycled
                        // only when a new bitmap was made.
                        if (oriented != frame) frame.recycle();
                        frame = oriented;
                    }
                    // Caps the longer display side at 320 px without upscaling. Example: 1080x1920
                    // gives scale 320/1920, so the cover is 180x320, and a 240x320 clip keeps
                    // scale 1.
                    float scale = Math.min(1f, 320f / Math.max(displayWidth, displayHeight));
                    cover = Bitmap.createScaledBitmap(frame, Math.max(1, Math.round(displayWidth * scale)),
                            Math.max(1, Math.round(displayHeight * scale)), true);
                    if (cover != frame) frame.recycle();
                    // Cleared so the finally recycles the bitmap once, through cover, even when
                    // the scale returned the same instance.
                    frame = null;
                    ByteArrayOutputStream compressed = new ByteArrayOutputStream();
                    // Quality 80 JPEG, attached only when it fits in 64 KiB; otherwise the result
                    // simply has no jpeg key.
                    if (cover.compress(Bitmap.CompressFormat.JPEG, 80, compressed) && compressed.size() <= 64 * 1024) {
                        result.put("jpeg", compressed.toByteArray());
                    }
                } catch (RuntimeException failed) {
                    // Without a usable frame the metadata is still returned, just without a cover.
                } finally {
                    if (frame != null) frame.recycle();
                    if (cover != null) cover.recycle();
                }
                return result;
            } finally {
                retriever.release();
            }
        }
    }

    /** In-memory MP4 source whose bytes are cleared on close. */
    static final class Source extends MediaDataSource {
        /**
         * Null after close; reads then return -1 and getSize returns 0.
         */
        private byte[] data;

        Source(byte[] value) throws IOException {
            // Requires at least 32 bytes and the ftyp box type at offsets 4 to 7, as an MP4 file
            // begins; a rejected array is zeroed.
            if (value.length < 32 || value.length > MAX_BYTES ||
                    value[4] != 'f' || value[5] != 't' || value[6] != 'y' || value[7] != 'p') {
                Arrays.fill(value, (byte) 0);
                throw new IOException("invalid clip");
            }
            data = value;
        }
        @Override public synchronized long getSize() { return data == null ? 0 : data.length; }
        @Override public synchronized int readAt(long position, byte[] buffer, int offset, int size) {
            if (size == 0) return 0;
            // -1 marks end of stream for MediaDataSource.
            if (data == null || position < 0 || position >= data.length) return -1;
            // Example: with 100 bytes, position 90 and size 32, only 10 bytes are copied.
            int copied = Math.min(size, data.length - (int) position);
            System.arraycopy(data, (int) position, buffer, offset, copied);
            return copied;
        }
        /**
         * Synchronized with readAt, so wiping waits for any read in progress.
         */
        @Override public synchronized void close() { if (data != null) Arrays.fill(data, (byte) 0); data = null; }
    }

    /** Thrown when the clip would need resizing before upload. */
    static final class ResizeRequired extends IOException {}

    /** Owns exactly one player, its texture and method channel. */
    private final class Clip implements TextureRegistry.SurfaceProducer.Callback,
            AudioManager.OnAudioFocusChangeListener {
        final TextureRegistry.SurfaceProducer surface;
        final MethodChannel channel;
        private MediaPlayer player;
        private Source source;
        /**
         * Result of the prepare call, answered once: by onPrepared on success, or with an error by
         * close.
         */
        private MethodChannel.Result pending;
        private boolean focused;
        private boolean hasAudio;
        private boolean ready;
        private boolean playing;
        /**
         * True between surface cleanup and its return; play requests then produce a paused event.
         */
        private boolean detached;
        private boolean closed;

        Clip(TextureRegistry renderer) {
            surface = renderer.createSurfaceProducer();
            channel = new MethodChannel(messenger, CHANNEL + "/" + surface.id());
            // Makes this clip receive the surface cleanup and availability callbacks.
            surface.setCallback(this);
            channel.setMethodCallHandler(this::command);
        }

        private void command(MethodCall call, MethodChannel.Result result) {
            if ("dispose".equals(call.method)) { close(); result.success(null); return; }
            // Only the first prepare is taken; once a player exists, a repeat falls through and
            // gets an unavailable or not-implemented reply.
            if ("prepare".equals(call.method) && player == null && call.arguments instanceof byte[]) {
                pending = result;
                // On a synchronous failure pending is still set, so failed sends no event and
                // close answers the call with an error.
                try { prepare((byte[]) call.arguments); }
                catch (IOException | RuntimeException ignored) { failed(); }
                return;
            }
            // Every command other than dispose and prepare needs a prepared, open player.
            if (!ready || closed) { result.error("UNAVAILABLE", "视频尚未就绪", null); return; }
            try {
                if ("playMuted".equals(call.method)) {
                    // Muted play starts without requesting audio focus. In the background, while
                    // detached or while already playing, it sends a paused event and still replies
                    // success.
                    if (!foreground || detached || playing) { channel.invokeMethod("paused", null); }
                    else { player.setVolume(0, 0); player.start(); playing = true; }
                } else if ("play".equals(call.method)) {
                    // Audio focus is needed only when the clip has an audio track; see focus. The
                    // volume that a muted play set to zero is restored.
                    if (!foreground || detached || !focus()) channel.invokeMethod("paused", null);
                    else { player.setVolume(1, 1); player.start(); playing = true; }
                } else if ("pause".equals(call.method)) {
                    pause();
                } else if ("position".equals(call.method)) {
                    result.success(player.getCurrentPosition());
                    return;
                } else if ("seek".equals(call.method) && call.arguments instanceof Integer) {
                    // Clamps into 0 to duration minus 1. Example: with a 5000 ms clip, 7000
                    // becomes 4999 and -5 becomes 0.
                    long position = Math.max(0L, Math.min(((Integer) call.arguments).longValue(),
                            player.getDuration() - 1L));
                    // API 26 and later can seek to the exact frame; older levels use the int
                    // overload.
                    if (Build.VERSION.SDK_INT >= 26) player.seekTo(position, MediaPlayer.SEEK_CLOSEST);
                    else player.seekTo((int) position);
                } else {
                    result.notImplemented();
                    return;
                }
                result.success(null);
            } catch (RuntimeException ignored) {
                // A player failure closes the clip and reports the call as unavailable.
                close();
                result.error("UNAVAILABLE", "此视频不可播放", null);
            }
        }

        /**
         * Source is built first, so a bad header throws before any player exists. Listeners are
         * attached before setDataSource, and prepareAsync completes later through onPrepared.
         */
        private void prepare(byte[] value) throws IOException {
            source = new Source(value);
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build());
            // Returning true marks the error handled, so MediaPlayer does not also call the
            // completion listener.
            player.setOnErrorListener((media, what, extra) -> { failed(); return true; });
            player.setOnCompletionListener(media -> {
                if (closed) return;
                playing = false; abandon(); channel.invokeMethod("ended", null);
            });
            player.setOnPreparedListener(media -> {
                // Ignores a prepared callback that arrives after close or after the call was
                // already answered.
                if (closed || pending == null) return;
                try {
                    int width = media.getVideoWidth();
                    int height = media.getVideoHeight();
                    if (width <= 0 || height <= 0) { failed(); return; }
                    for (MediaPlayer.TrackInfo track : media.getTrackInfo()) {
                        // Decides whether play must request audio focus.
                        if (track.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) hasAudio = true;
                    }
                    surface.setSize(width, height);
                    ready = true;
                    // While detached, the surface is attached later by onSurfaceAvailable.
                    if (!detached) { media.setSurface(surface.getSurface()); media.seekTo(0); }
                    // Replies with a list of width, height and duration in ms.
                    pending.success(Arrays.asList(width, height, media.getDuration()));
                    pending = null;
                } catch (RuntimeException ignored) { failed(); }
            });
            player.setDataSource(source);
            // Provisional texture size until onPrepared reports the real dimensions.
            surface.setSize(320, 180);
            player.setSurface(surface.getSurface());
            player.prepareAsync();
        }

        private boolean focus() {
            // Returns true without a request when the clip has no audio track or already holds
            // focus.
            if (!hasAudio || focused) return focused || !hasAudio;
            // A null AudioManager or a refused request leaves focused false, so play sends paused.
            focused = audio != null && audio.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            return focused;
        }

        private void abandon() {
            if (!focused) return;
            focused = false;
            // focused is only true when audio was non-null, so audio is set here.
            audio.abandonAudioFocus(this);
        }

        @Override public void onAudioFocusChange(int change) {
            // Negative values are the focus-loss kinds; playback is paused and not resumed on
            // regain.
            if (change < 0) interrupt();
        }

        /**
         * Focus is released even when the clip was not playing.
         */
        private void pause() { if (playing) player.pause(); playing = false; abandon(); }
        void interrupt() {
            // Idle or closed clips get no paused event.
            if (closed || !playing) return;
            try { pause(); channel.invokeMethod("paused", null); }
            catch (RuntimeException ignored) { failed(); }
        }
        /**
         * Marks the clip detached, pauses it and unbinds the player. closed is rechecked because
         * interrupt can fail and close the clip.
         */
        @Override public void onSurfaceCleanup() { if (!closed) { detached = true; interrupt(); if (!closed && player != null) { try { player.setSurface(null); } catch (RuntimeException ignored) { failed(); } } } }
        @Override public void onSurfaceAvailable() {
            if (closed || !detached) return;
            detached = false;
            // Rebinds only a prepared player, then seeks to its current position.
            if (ready) try { player.setSurface(surface.getSurface()); player.seekTo(player.getCurrentPosition()); }
                catch (RuntimeException ignored) { failed(); }
        }
        private void failed() {
            if (closed) return;
            // With a call pending, close answers it with an error instead of sending this event.
            if (pending == null) channel.invokeMethod("failed", null);
            close();
        }
        /**
         * Idempotent. The player is released before Source zeroes its bytes, so playback stops
         * reading before the wipe, and the texture is released last.
         */
        void close() {
            if (closed) return;
            closed = true;
            clips.remove(this);
            channel.setMethodCallHandler(null);
            if (pending != null) { pending.error("UNAVAILABLE", "此视频不可播放", null); pending = null; }
            abandon();
            if (player != null) player.release();
            if (source != null) source.close();
            surface.setCallback(null);
            surface.release();
        }
    }
}
