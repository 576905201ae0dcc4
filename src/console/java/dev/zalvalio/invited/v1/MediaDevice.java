/*
 * Stand-in for the device's media framework under Robolectric, used by the console and the tests.
 * Extractor reads the sample tables of an MP4 file; Muxer writes one, with moov after mdat as a
 * device does. No H.264 codec runs here, so install() gives MediaCodec Robolectric's own codec
 * shadow passing each buffer on unchanged: a clip for it carries raw YUV 4:2:0 frames as its
 * video samples, and the frames that the app scales are what the muxer stores. Player is
 * Robolectric's MediaPlayer shadow given the size, length and tracks of the clip it is handed; it
 * fails as playback reaches a sample that lies past the end of the clip's bytes.
 */
package dev.zalvalio.invited.v1;

import android.media.MediaCodec;
import android.media.MediaDataSource;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public final class MediaDevice {
  private MediaDevice() {}

  /** A pass-through H.264 decoder and encoder with buffers for a raw frame. */
  static void install() {
    // Both buffer sizes are 1 << 22 = 4,194,304 bytes, which holds a YUV 4:2:0 frame of width ×
    // height × 3 / 2 bytes up to 1920 × 1080 (3,110,400 bytes); the lambda copies the input's
    // remaining bytes into the output unchanged.
    ShadowMediaCodec.CodecConfig codec =
        new ShadowMediaCodec.CodecConfig(1 << 22, 1 << 22, (input, output) -> output.put(input));
    // The same config serves as decoder and encoder, so a decode followed by an encode leaves each
    // sample's bytes as they were.
    ShadowMediaCodec.addDecoder("video/avc", codec);
    ShadowMediaCodec.addEncoder("video/avc", codec);
  }

  /**
   * Per-track state: parse fills it from the boxes, samples derives the offsets, and the
   * extractor's reads move next; times are in microseconds, and timescale and matrix keep these
   * defaults when no mdhd or tkhd box is read.
   */
  private static final class Track {
    MediaFormat format;
    int timescale = 1;
    long duration;
    int[] matrix = { 1, 0 };
    ByteBuffer chunks;
    ByteBuffer runs;
    long[] offsets = {};
    int[] sizes = {};
    long[] times = {};
    int next;
  }

  @Implements(MediaExtractor.class)
  public static final class Extractor {
    /**
     * Tracks are kept in box order; Player reads tracks and data directly.
     */
    private final List<Track> tracks = new ArrayList<>();
    private ByteBuffer data;
    private Track selected;

    /**
     * Positional reads leave the channel's own position alone, and the loop repeats until length
     * bytes from offset are in data; reaching the end of the file first throws.
     */
    @Implementation protected void setDataSource(FileDescriptor file, long offset, long length)
        throws IOException {
      data = ByteBuffer.allocate((int) length);
      FileChannel channel = new FileInputStream(file).getChannel();
      while (data.hasRemaining()) {
        if (channel.read(data, offset + data.position()) < 0) throw new IOException("short file");
      }
      parse(0, data.capacity());
    }

    /**
     * readAt may return fewer bytes than asked for, so the loop keeps reading; a return of zero or
     * less counts as a failure.
     */
    @Implementation protected void setDataSource(MediaDataSource source) throws IOException {
      byte[] bytes = new byte[(int) source.getSize()];
      for (int at = 0, count; at < bytes.length; at += count) {
        if ((count = source.readAt(at, bytes, at, bytes.length - at)) <= 0) throw new IOException("short source");
      }
      data = ByteBuffer.wrap(bytes);
      parse(0, bytes.length);
    }

    /** Walks the boxes down to each track's header, sample entry and sample tables. */
    private void parse(int at, int end) throws IOException {
      while (at < end) {
        int size = data.getInt(at);
        String type = new String(data.array(), at + 4, 4, StandardCharsets.ISO_8859_1);
        // A cut clip's media data ends early; the samples it lost are missing, not the tables.
        if (size < 8 || size > end - at && !type.equals("mdat")) throw new IOException("box size");
        // Handlers below write into the most recently added track, which is the enclosing trak
        // because trak adds its Track before recursing.
        Track track = tracks.isEmpty() ? null : tracks.get(tracks.size() - 1);
        switch (type) {
          // samples runs only after the whole trak is parsed, because it needs that track's stsz,
          // stsc and stco results.
          case "trak" -> { tracks.add(new Track()); parse(at + 8, at + size); samples(tracks.get(tracks.size() - 1)); }
          case "moov", "mdia", "minf", "stbl" -> parse(at + 8, at + size);
          case "mdhd" -> {
            // Version 0 layout: an 8-byte header, version/flags, and creation and modification
            // times put the timescale at +20 and the duration at +24; with timescale 90000 and
            // duration 180000, this gives 2,000,000 µs.
            track.timescale = data.getInt(at + 20);
            track.duration = (data.getInt(at + 24) & 0xffffffffL) * 1000000 / track.timescale;
          }
          case "stsd" -> {
            // A 16-byte offset skips the box header, version/flags and entry count, so only the
            // first sample entry is read.
            int entry = at + 16;
            // Any entry type but this one is read as audio; video width and height sit at +32 and
            // +34 of the entry, the audio channel count at +24, and the 16.16 sample rate at +32.
            if (data.getInt(entry + 4) == 0x61766331) {
              track.format = MediaFormat.createVideoFormat("video/avc",
                  data.getShort(entry + 32) & 0xffff, data.getShort(entry + 34) & 0xffff);
            } else {
              track.format = MediaFormat.createAudioFormat("audio/mp4a-latm",
                  data.getInt(entry + 32) >>> 16, data.getShort(entry + 24));
            }
          }
          // With version 0, the matrix starts at +48, and its first two 16.16 values are kept;
          // only their ratio matters for the rotation.
          case "tkhd" -> track.matrix = new int[] { data.getInt(at + 48), data.getInt(at + 52) };
          // Entries are (count, delta) pairs from +16; each run is expanded into per-sample start
          // times, for example one entry of count 3 and delta 3000 at timescale 90000 gives 0,
          // 33333 and 66666 µs.
          case "stts" -> {
            List<Long> times = new ArrayList<>();
            long time = 0;
            for (int item = 0; item < data.getInt(at + 12); item++) {
              for (int count = 0; count < data.getInt(at + 16 + item * 8); count++) {
                times.add(time);
                time += data.getInt(at + 20 + item * 8);
              }
            }
            track.times = new long[times.size()];
            for (int sample = 0; sample < times.size(); sample++) {
              track.times[sample] = times.get(sample) * 1000000 / track.timescale;
            }
          }
          // A nonzero sample size at +12 applies to every sample; otherwise each sample's size is
          // read from the table at +20.
          case "stsz" -> {
            track.sizes = new int[data.getInt(at + 16)];
            for (int sample = 0; sample < track.sizes.length; sample++) {
              track.sizes[sample] = data.getInt(at + 12) != 0 ? data.getInt(at + 12) : data.getInt(at + 20 + sample * 4);
            }
          }
          // Both slices share data's array and start at the entry count, so index 0 is the count;
          // stsc entries are 12 bytes (first chunk, samples per chunk, description) and stco
          // entries are 4 bytes.
          case "stsc" -> track.runs = ByteBuffer.wrap(data.array(), at + 12, size - 12).slice();
          case "stco" -> track.chunks = ByteBuffer.wrap(data.array(), at + 12, size - 12).slice();
          default -> { }
        }
        at += size;
      }
    }

    /**
     * Turns the chunk tables into each sample's offset, and completes the format with the
     * duration, the frame rate and the rotation of the track header's matrix.
     */
    private static void samples(Track track) {
      ByteBuffer chunks = track.chunks;
      ByteBuffer runs = track.runs;
      track.offsets = new long[track.sizes.length];
      for (int chunk = 0, sample = 0, run = 0; chunk < chunks.getInt(0); chunk++) {
        // The run advances when the next stsc entry's first chunk, counted from 1, is this chunk:
        // with entries (1, 4) and (3, 2) over four chunks, chunks 0 and 1 get 4 samples each and
        // chunks 2 and 3 get 2.
        if (run + 1 < runs.getInt(0) && runs.getInt(4 + (run + 1) * 12) == chunk + 1) run++;
        // Chunk offsets are unsigned 32-bit, and a chunk's samples follow one another from its
        // offset.
        long offset = chunks.getInt(4 + chunk * 4) & 0xffffffffL;
        for (int count = 0; count < runs.getInt(8 + run * 12) && sample < track.sizes.length; count++) {
          track.offsets[sample] = offset;
          offset += track.sizes[sample++];
        }
      }
      track.format.setLong(MediaFormat.KEY_DURATION, track.duration);
      if (track.format.getString(MediaFormat.KEY_MIME).startsWith("video/")) {
        // The rate is samples per second: 60 samples over 2,000,000 µs gives 30.
        track.format.setInteger(MediaFormat.KEY_FRAME_RATE,
            (int) Math.round(track.sizes.length * 1e6 / track.duration));
        // Matrix a and b are the cosine and sine, so the muxer's 270° (a 0, b −65536) gives −90,
        // which the modulo turns into 270.
        int rotation = (int) Math.round(Math.toDegrees(Math.atan2(track.matrix[1], track.matrix[0])));
        track.format.setInteger(MediaFormat.KEY_ROTATION, (rotation + 360) % 360);
      }
    }

    @Implementation protected int getTrackCount() { return tracks.size(); }

    @Implementation protected MediaFormat getTrackFormat(int index) {
      // A copy is returned, so a caller changing it leaves the track's format as it is.
      return new MediaFormat(tracks.get(index).format);
    }

    /**
     * One track is read at a time; each track keeps its own next, so selecting it again resumes
     * where it stopped.
     */
    @Implementation protected void selectTrack(int index) { selected = tracks.get(index); }

    @Implementation protected void unselectTrack(int index) {
      if (selected == tracks.get(index)) selected = null;
    }

    @Implementation protected int readSampleData(ByteBuffer buffer, int offset) {
      if (selected == null || selected.next >= selected.sizes.length) return -1;
      int size = selected.sizes[selected.next];
      // The sample goes in at offset, and the limit and position are then set so the caller sees
      // exactly those size bytes.
      buffer.clear().position(offset);
      buffer.put(data.array(), (int) selected.offsets[selected.next], size);
      buffer.limit(offset + size).position(offset);
      return size;
    }

    @Implementation protected long getSampleTime() {
      return selected == null || selected.next >= selected.sizes.length ? -1 : selected.times[selected.next];
    }

    @Implementation protected boolean advance() {
      // next moves even when false is returned, so the reads above return -1 from then on.
      return selected != null && ++selected.next < selected.sizes.length;
    }

    @Implementation protected void release() { tracks.clear(); }
  }

  @Implements(MediaPlayer.class)
  public static final class Player extends ShadowMediaPlayer {
    private final Extractor clip = new Extractor();

    /**
     * It finds the longest track duration and the earliest time of any sample whose bytes end past
     * the clip's data; for example, such a sample at 1,500,000 µs schedules the error at 1500 ms,
     * and one at 0 µs at 1 ms.
     */
    @Implementation @Override protected void setDataSource(MediaDataSource source) throws IOException {
      clip.setDataSource(source);
      long duration = 0;
      long missing = Long.MAX_VALUE;
      for (Track track : clip.tracks) {
        duration = Math.max(duration, track.duration);
        for (int sample = 0; sample < track.sizes.length; sample++) {
          if (track.offsets[sample] + track.sizes[sample] > clip.data.capacity()) {
            missing = Math.min(missing, track.times[sample]);
          }
        }
      }
      MediaInfo info = new MediaInfo((int) (duration / 1000), 0);
      if (missing != Long.MAX_VALUE) {
        // Robolectric runs an event only once playback has passed its offset.
        info.scheduleErrorAtOffset((int) Math.max(1, missing / 1000), MediaPlayer.MEDIA_ERROR_UNKNOWN,
            MediaPlayer.MEDIA_ERROR_IO);
      }
      // The info is registered before the superclass takes the source, so the shadow can find it
      // for this source.
      addMediaInfo(DataSource.toDataSource(source), info);
      super.setDataSource(source);
    }

    @Implementation @Override protected int getVideoWidth() { return size(MediaFormat.KEY_WIDTH); }

    @Implementation @Override protected int getVideoHeight() { return size(MediaFormat.KEY_HEIGHT); }

    /**
     * Size comes from the first track whose format has the key; only video formats get width and
     * height here, so a clip with no video gives 0.
     */
    private int size(String key) {
      for (Track track : clip.tracks) {
        if (track.format.containsKey(key)) return track.format.getInteger(key);
      }
      return 0;
    }

    /**
     * TrackInfo is built through its non-public (type, format) constructor; any MIME type not
     * starting with audio/ counts as video.
     */
    @Implementation protected MediaPlayer.TrackInfo[] getTrackInfo() {
      return clip.tracks.stream().map(track -> ReflectionHelpers.callConstructor(MediaPlayer.TrackInfo.class,
          ClassParameter.from(int.class, track.format.getString(MediaFormat.KEY_MIME).startsWith("audio/")
              ? MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO : MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO),
          ClassParameter.from(MediaFormat.class, track.format))).toArray(MediaPlayer.TrackInfo[]::new);
    }
  }

  @Implements(MediaMuxer.class)
  public static final class Muxer {
    private String path;
    private int rotation;
    private final List<MediaFormat> formats = new ArrayList<>();
    /** Each track's samples as { offset in mdat, size, time }. */
    private final List<List<long[]>> samples = new ArrayList<>();
    private final ByteArrayOutputStream media = new ByteArrayOutputStream();

    /**
     * The format argument is not used; stop writes MP4.
     */
    @Implementation protected void __constructor__(String path, int format) { this.path = path; }

    @Implementation protected void setOrientationHint(int degrees) { rotation = degrees; }

    /**
     * The returned index is this track's position in formats and samples; stop gives it track ID
     * index + 1.
     */
    @Implementation protected int addTrack(MediaFormat format) {
      formats.add(format);
      samples.add(new ArrayList<>());
      return formats.size() - 1;
    }

    @Implementation protected void start() {}

    @Implementation protected void writeSampleData(int track, ByteBuffer buffer, MediaCodec.BufferInfo info) {
      byte[] bytes = new byte[info.size];
      // duplicate leaves the caller's buffer position where it was; the recorded offset counts
      // from the start of mdat's body.
      buffer.duplicate().position(info.offset).get(bytes);
      samples.get(track).add(new long[] { media.size(), info.size, info.presentationTimeUs });
      media.writeBytes(bytes);
    }

    /** Writes ftyp, mdat and then moov, with times in microseconds. */
    @Implementation protected void stop() throws IOException {
      byte[] ftyp = box("ftyp", "isom".getBytes(StandardCharsets.ISO_8859_1), ints(0x200),
          "isomavc1".getBytes(StandardCharsets.ISO_8859_1));
      // mdat's 8-byte header sits right after ftyp (24 bytes), so a sample at body offset 0 lands
      // at file offset 32.
      int base = ftyp.length + 8;
      long longest = 0;
      ByteArrayOutputStream traks = new ByteArrayOutputStream();
      for (int track = 0; track < formats.size(); track++) {
        MediaFormat format = formats.get(track);
        List<long[]> table = samples.get(track);
        boolean video = format.getString(MediaFormat.KEY_MIME).startsWith("video/");
        // stts holds one (1, delta) entry per sample, and stsz has a zero sample size followed by
        // every size.
        ByteBuffer times = ByteBuffer.allocate(8 + table.size() * 8).putInt(0).putInt(table.size());
        ByteBuffer sizes = ByteBuffer.allocate(12 + table.size() * 4).putInt(0).putInt(0).putInt(table.size());
        ByteBuffer offsets = ByteBuffer.allocate(8 + table.size() * 4).putInt(0).putInt(table.size());
        long duration = 0;
        for (int sample = 0; sample < table.size(); sample++) {
          long[] item = table.get(sample);
          // The last sample lasts as long as the one before it.
          long delta = sample + 1 < table.size() ? table.get(sample + 1)[2] - item[2]
              : sample > 0 ? item[2] - table.get(sample - 1)[2] : 1;
          times.putInt(1).putInt((int) delta);
          duration += delta;
          sizes.putInt((int) item[1]);
          offsets.putInt(base + (int) item[0]);
        }
        longest = Math.max(longest, duration);
        int width = video ? format.getInteger(MediaFormat.KEY_WIDTH) : 0;
        int height = video ? format.getInteger(MediaFormat.KEY_HEIGHT) : 0;
        // The fields are placed so that parse finds width and height at +32 and +34, and the
        // channel count at +24 and the sample rate at +32.
        byte[] entry = video
            ? box("avc1", new byte[6], ints(1 << 16), new byte[14], ints(width << 16 | height,
                0x480000, 0x480000, 0, 1 << 16), new byte[30], ints(24 << 16 | 0xffff),
                box("avcC", new byte[] { 1, 66, 0, 30, -1, -32, 0 }))
            : box("mp4a", new byte[6], ints(1 << 16, 0, format.getInteger(MediaFormat.KEY_CHANNEL_COUNT),
                16 << 16), new byte[2], ints(format.getInteger(MediaFormat.KEY_SAMPLE_RATE) << 16),
                box("esds", ints(0), new byte[] { 3, 25, 0, 1, 0, 4, 17, 0x40, 0x15, 0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0, 5, 2, 0x12, 0x10, 6, 1, 2 }));
        // tkhd's fields put the matrix at +48 as parse expects, and mdhd's timescale of 1000000
        // keeps the durations in µs; stsc's single entry puts every sample in its own chunk, so
        // stco lists each sample's offset.
        traks.writeBytes(box("trak",
            box("tkhd", ints(3, 0, 0, track + 1, 0, (int) duration, 0, 0, 0, video ? 0 : 0x1000000),
                matrix(video ? rotation : 0), ints(width << 16, height << 16)),
            box("mdia", box("mdhd", ints(0, 0, 0, 1000000, (int) duration, 0x55c40000)),
                box("hdlr", ints(0, 0), (video ? "vide" : "soun").getBytes(StandardCharsets.ISO_8859_1),
                    new byte[13]),
                box("minf", video ? box("vmhd", ints(1, 0, 0)) : box("smhd", ints(0, 0)),
                    box("dinf", box("dref", ints(0, 1), box("url ", ints(1)))),
                    box("stbl", box("stsd", ints(0, 1), entry), box("stts", times.array()),
                        box("stsc", ints(0, 1, 1, 1, 1)), box("stsz", sizes.array()),
                        box("stco", offsets.array()))))));
      }
      // mvhd uses the same µs timescale, and its last field is the next free track ID, one past
      // the last track.
      byte[] moov = box("moov", box("mvhd", ints(0, 0, 0, 1000000, (int) longest, 0x10000, 0x1000000),
          new byte[8], matrix(0), new byte[24], ints(formats.size() + 1)), traks.toByteArray());
      byte[] mdat = box("mdat", media.toByteArray());
      Files.write(Paths.get(path), concat(ftyp, mdat, moov));
    }

    @Implementation protected void release() {}

    private static byte[] matrix(int degrees) {
      // Cosine and sine are rounded to −1, 0 or 1 before the 16.16 shift, so only multiples of 90°
      // come out exact; 90 gives a 0 and b 65536.
      int cos = (int) Math.round(Math.cos(Math.toRadians(degrees))) << 16;
      int sin = (int) Math.round(Math.sin(Math.toRadians(degrees))) << 16;
      return ints(cos, sin, 0, -sin, cos, 0, 0, 0, 0x40000000);
    }

    /**
     * The size counts the 8-byte header: an empty body gives a box of size 8.
     */
    private static byte[] box(String type, byte[]... parts) {
      byte[] body = concat(parts);
      return concat(ints(8 + body.length), type.getBytes(StandardCharsets.ISO_8859_1), body);
    }

    private static byte[] concat(byte[]... parts) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      for (byte[] part : parts) out.writeBytes(part);
      return out.toByteArray();
    }

    /**
     * Each value takes four big-endian bytes.
     */
    private static byte[] ints(int... values) {
      ByteBuffer out = ByteBuffer.allocate(values.length * 4);
      for (int value : values) out.putInt(value);
      return out.array();
    }
  }
}
