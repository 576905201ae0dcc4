/*
 * Checks an incoming video's dimensions, duration and rotation, plans a smaller output size, frame
 * rate and bit rate, downscales image planes bilinearly, and rewrites a finished MP4 so its moov
 * box comes before mdat. Plan's constructor validates the input and derives the output settings,
 * which frameTime and keepFrame then use for frame timing. fastStart walks the top-level boxes,
 * uses shift to adjust the stco/co64 chunk offsets, then moves moov in place. Every failed rule
 * surfaces as an IOException from require.
 */
package dev.zalvalio.invited.v1;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

final class VideoTransfer {
    static final int INPUT_LIMIT = 32 * 1024 * 1024;
    static final int INPUT_FRAMES = 600;
    /**
     * Output cap of 1 MiB: fastStart rejects larger data, and Plan budgets the bit rate against
     * it.
     */
    static final int LIMIT = 1024 * 1024;
    static final int AUDIO_LIMIT = 320 * 1024;
    static final int FRAME_RATE = 24;
    /**
     * Microseconds per second, so durations and frame times here are in microseconds.
     */
    private static final long SECOND = 1000000;

    private VideoTransfer() {}

    static void require(boolean ok) throws IOException {
        if (!ok) throw new IOException("unsupported video");
    }

    private static boolean inputGeometry(int width, int height, long durationUs,
            int rotation) {
        // Both sides must be even, since an OR of two numbers is even only if both are. Each side
        // is at most 1920 and the area at most 1920*1080, the duration 1 to 10 seconds, and the
        // rotation a right-angle multiple.
        return width >= 16 && height >= 16 &&
                width <= 1920 && height <= 1920 &&
                (long) width * height <= 1920 * 1080 &&
                (width | height) % 2 == 0 &&
                durationUs >= SECOND && durationUs <= 10 * SECOND &&
                (rotation == 0 || rotation == 90 || rotation == 180 ||
                        rotation == 270);
    }

    static boolean needsResize(int width, int height, int millis, int rotation) {
        // True only for input too large for the display box yet within the input limits; millis is
        // converted to microseconds here.
        return !fitsDisplay(width, height) &&
                inputGeometry(width, height, millis * 1000L, rotation);
    }

    // Bilinear downscale of one plane using 8-bit fixed-point weights.
    static void scale(ByteBuffer source, int sourceRowStride, int sourcePixelStride,
            int sourceWidth, int sourceHeight, ByteBuffer target,
            int targetRowStride, int targetPixelStride, int targetWidth,
            int targetHeight) throws IOException {
        // Every sample the loops touch lies within remaining(), counted from each buffer's
        // position, because the get and put below are absolute and never move positions.
        require(sourceWidth >= targetWidth && sourceHeight >= targetHeight &&
                targetWidth > 0 && targetHeight > 0 &&
                sourceWidth <= 1920 && sourceHeight <= 1920 &&
                sourcePixelStride > 0 && targetPixelStride > 0 &&
                sourceRowStride >= (long) (sourceWidth - 1) * sourcePixelStride + 1 &&
                targetRowStride >= (long) (targetWidth - 1) * targetPixelStride + 1 &&
                (long) (sourceHeight - 1) * sourceRowStride +
                        (long) (sourceWidth - 1) * sourcePixelStride < source.remaining() &&
                (long) (targetHeight - 1) * targetRowStride +
                        (long) (targetWidth - 1) * targetPixelStride < target.remaining() &&
                !target.isReadOnly());
        int[] left = new int[targetWidth];
        int[] right = new int[targetWidth];
        int[] weight = new int[targetWidth];
        for (int x = 0; x < targetWidth; x++) {
            // Maps the centre of target pixel x to source coordinates in 1/256 pixel units. With
            // sourceWidth 4 and targetWidth 2, x=0 gives 128 (index 0, weight 128, halfway between
            // pixels 0 and 1) and x=1 gives 640 (between 2 and 3). The value is never negative
            // because sourceWidth is at least targetWidth, and the 1920 limit keeps the product
            // within int.
            int position = ((2 * x + 1) * sourceWidth * 128) / targetWidth - 128;
            int index = position >> 8;
            left[x] = index * sourcePixelStride;
            // Clamped so the last column never reads past the row.
            right[x] = Math.min(sourceWidth - 1, index + 1) * sourcePixelStride;
            weight[x] = position & 255;
        }
        for (int y = 0; y < targetHeight; y++) {
            int position = ((2 * y + 1) * sourceHeight * 128) / targetHeight - 128;
            int index = position >> 8;
            int top = source.position() + index * sourceRowStride;
            int bottom = source.position() +
                    Math.min(sourceHeight - 1, index + 1) * sourceRowStride;
            int vertical = position & 255;
            int row = target.position() + y * targetRowStride;
            for (int x = 0; x < targetWidth; x++) {
                int first = (source.get(top + left[x]) & 255) * (256 - weight[x]) +
                        (source.get(top + right[x]) & 255) * weight[x];
                int second = (source.get(bottom + left[x]) & 255) * (256 - weight[x]) +
                        (source.get(bottom + right[x]) & 255) * weight[x];
                // Each horizontal sum carries 8 fractional bits and the vertical blend adds 8
                // more, so adding 32768 and shifting by 16 rounds to the nearest byte.
                target.put(row, (byte) ((first * (256 - vertical) +
                        second * vertical + 32768) >>> 16));
                row += targetPixelStride;
            }
        }
    }

    private static int size(ByteBuffer b, int offset, int end) throws IOException {
        require(offset >= 0 && offset <= end - 8);
        int size = b.getInt(offset);
        // Rejects sizes below the 8-byte header, including the 0 and 1 forms, and any box that
        // runs past end.
        require(size >= 8 && size <= end - offset);
        return size;
    }

    // Moves the moov box in front of mdat so the file can be played while loading.
    static byte[] fastStart(byte[] data) throws IOException {
        require(data.length >= 32 && data.length <= LIMIT);
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
        // The first box must carry this type code, so neither moov nor mdat can start at offset 0.
        require(b.getInt(4) == 0x66747970);
        int offset = 0;
        int moov = -1;
        int mdat = -1;
        int mdatEnd = -1;
        int moovSize = 0;
        // Exactly one moov and one mdat are allowed. Any other box must be the first box with the
        // leading code, or carry one of two further codes, which may appear anywhere.
        while (offset < data.length) {
            // A 64-bit mdat header becomes an 8-byte free box followed by a 32-bit mdat header.
            if (data.length - offset >= 16 && b.getInt(offset) == 1 &&
                    b.getInt(offset + 4) == 0x6d646174) {
                long large = b.getLong(offset + 8);
                require(large > 16 && large <= data.length - offset);
                // A 64-bit size of 1000 becomes an 8-byte free box followed by a 992-byte mdat,
                // and the next two iterations read both through size(). The array is changed in
                // place even when nothing else moves.
                b.putInt(offset, 8);
                b.putInt(offset + 4, 0x66726565);
                b.putInt(offset + 8, (int) large - 8);
                b.putInt(offset + 12, 0x6d646174);
            }
            int size = size(b, offset, data.length);
            int name = b.getInt(offset + 4);
            if (name == 0x6d6f6f76) {
                require(moov == -1);
                moovSize = size;
                moov = offset;
            } else if (name == 0x6d646174) {
                require(mdat == -1);
                mdatEnd = offset + size;
                mdat = offset;
            } else {
                require(offset == 0 && name == 0x66747970 || name == 0x66726565 ||
                        name == 0x77696465);
            }
            offset += size;
        }
        require(moov > 0 && mdat > 0);
        // Already in order; returns the same array, with any header rewrite above applied.
        if (moov < mdat) return data;
        int moovEnd = moov + moovSize;
        // Offsets must point into mdat's payload, and each grows by moovSize because mdat moves
        // forward by exactly that many bytes.
        int shifted = shift(b, moov + 8, moovEnd, mdat + 8, mdatEnd,
                moovSize, 0);
        require(shifted == 1 || shifted == 2);
        byte[] moovBox = Arrays.copyOfRange(data, moov, moovEnd);
        // Moves everything from mdat up to moov forward by moovSize. arraycopy handles the
        // overlap, and the moved range ends exactly at moovEnd, so the length is unchanged.
        System.arraycopy(data, mdat, data, mdat + moovSize, moov - mdat);
        System.arraycopy(moovBox, 0, data, mdat, moovSize);
        Arrays.fill(moovBox, (byte) 0);
        return data;
    }

    // Adds distance to every chunk offset in stco/co64 boxes found below trak/mdia/minf/stbl.
    private static int shift(ByteBuffer b, int offset, int end, int mediaStart,
            int mediaEnd, int distance, int depth) throws IOException {
        // moov's payload is depth 0, and trak, mdia, minf and stbl take it to depth 4, so deeper
        // nesting is rejected.
        require(depth <= 4);
        int seen = 0;
        while (offset < end) {
            int size = size(b, offset, end);
            int name = b.getInt(offset + 4);
            if (name == 0x7472616b || name == 0x6d646961 ||
                    name == 0x6d696e66 || name == 0x7374626c) {
                seen += shift(b, offset + 8, offset + size, mediaStart,
                        mediaEnd, distance, depth + 1);
            } else if (name == 0x7374636f || name == 0x636f3634) {
                int item = name == 0x7374636f ? 4 : 8;
                // The table must sit directly in stbl, with a zero version-and-flags word and an
                // entry count matching its size: 4-byte entries for stco, 8-byte entries for co64.
                require(depth == 4 && size >= 16 && b.getInt(offset + 8) == 0 &&
                        (size - 16) % item == 0 &&
                        b.getInt(offset + 12) == (size - 16) / item);
                for (int index = offset + 16; index < offset + size; index += item) {
                    long value = item == 4 ? b.getInt(index) : b.getLong(index);
                    // Every entry must point inside the media payload. Since data is at most LIMIT
                    // bytes, adding distance cannot overflow the 32-bit form.
                    require(value >= mediaStart && value < mediaEnd);
                    if (item == 4) b.putInt(index, (int) value + distance);
                    else b.putLong(index, value + distance);
                }
                seen++;
            }
            offset += size;
        }
        return seen;
    }

    static boolean fitsDisplay(int width, int height) {
        return width >= 16 && height >= 16 && width <= 640 && height <= 640 &&
                (long) width * height <= 480 * 480;
    }

    static final class Plan {
        final int width;
        final int height;
        final long duration;
        final int fps;
        final int bitRate;

        Plan(long size, int inWidth, int inHeight, long inDuration,
                int rotation, int inFps, int audioBytes) throws IOException {
            require(size > 0 && size <= INPUT_LIMIT &&
                    inputGeometry(inWidth, inHeight, inDuration, rotation) &&
                    inFps >= 1 && inFps <= 60 && audioBytes >= 0 &&
                    audioBytes <= AUDIO_LIMIT);
            // Chooses the scale so the longer side is at most 640 and the area at most 480*480,
            // never enlarging. For 1280x720 both bounds give 0.5, which yields 640x360.
            double scale = Math.min(1, Math.min(640.0 / Math.max(inWidth, inHeight),
                    Math.sqrt(480.0 * 480 / ((long) inWidth * inHeight))));
            width = (int) Math.floor(inWidth * scale / 2) * 2;
            height = (int) Math.floor(inHeight * scale / 2) * 2;
            // Rounding down to even sizes must keep the aspect ratio within 1.5 percent of the
            // input.
            require(width >= 16 && height >= 16 &&
                    Math.abs((double) width * inHeight /
                            ((double) height * inWidth) - 1) < .015);
            duration = inDuration;
            fps = Math.min(inFps, FRAME_RATE);
            // Bytes left for video after the audio and a 64 KiB reserve.
            long available = LIMIT - audioBytes - 65536L;
            // Converts the budget to bits per second, keeps 85 percent and caps the result at
            // 600000. Ten seconds without audio gives 786432, 668467 after the 85 percent, then
            // the cap of 600000; with 320 KiB of audio the result is 445644.
            bitRate = (int) Math.min(600000L,
                    available * 8000000 / inDuration * 85 / 100);
            require(bitRate >= 340000);
        }

        long frameTime(int index) {
            // Rounds to the nearest microsecond; at 24 fps, index 1 gives 41667.
            return (index * SECOND + fps / 2) / fps;
        }

        boolean keepFrame(long time, long previous) throws IOException {
            // Times must rise strictly and stay before the planned duration.
            require(time >= 0 && time < duration && time > previous);
            // Finds the nearest output slot. A frame is kept if it is the first or falls in a
            // later slot than previous: at 24 fps, 33333 shares slot 0 with time 0 and is dropped,
            // while 66667 reaches slot 1.
            long slot = (time * fps + fps / 2) / SECOND;
            return previous < 0 ||
                    slot > (previous * fps + fps / 2) / SECOND;
        }
    }
}
