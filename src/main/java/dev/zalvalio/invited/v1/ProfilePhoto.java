/*
 * Turns an uploaded image into a bounded, re-encoded profile picture. prepare buffers at most 24
 * MiB in memory, requires a single still JPEG or PNG that matches the declared MIME type, decodes
 * it with a power-of-two sample size, and re-encodes it as PNG at shrinking scales until fits
 * accepts it. identity instead streams at most 96 MiB into an unlinked temporary file and
 * classifies it by its leading bytes in identityType. It decodes with ImageDecoder on API 28 and
 * later or BitmapFactory before that, then rendered produces PNG or, for trusted callers, JPEG.
 * Image rejections are raised as Invalid with a short code, and working byte buffers are zeroed in
 * finally blocks.
 */
package dev.zalvalio.invited.v1;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayInputStream;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.Arrays;

final class ProfilePhoto {
    /**
     * LIMIT is 1 MiB: the most any encoded output may hold, and the unit for the input caps (24
     * times in prepare, 96 times in identity). JPEG, PNG and HEIC are the type codes returned by
     * identityType and tested by mimeOk.
     */
    private static final int LIMIT = 1048576, JPEG = 1, PNG = 2, HEIC = 3;
    /**
     * EDGE caps each input edge and IDENTITY_PIXELS the pixel count on the identity path;
     * MAX_PIXELS is the tighter count used by sample.
     */
    private static final int EDGE = 24576;
    private static final long MAX_PIXELS = 64_000_000L, IDENTITY_PIXELS = 210_000_000L;

    private ProfilePhoto() {}

    /**
     * The code is also the exception message, so callers can branch on the field without parsing
     * text.
     */
    static final class Invalid extends IOException {
        final String code;
        Invalid(String code) { super(code); this.code = code; }
    }

    /**
     * Finds the smallest power-of-two sample size that keeps the rounded-up decoded size at or
     * below 3.2 million pixels. For 6000×4000 the steps are 24M, then 3000×2000 = 6M, then
     * 1500×1000 = 1.5M, so the result is 4.
     */
    static int sample(int width, int height) throws Invalid {
        if (width <= 0 || height <= 0 || width > 16_384 || height > 16_384
                || (long) width * height > MAX_PIXELS) throw new Invalid("PROFILE_DIMENSIONS");
        int sample = 1;
        while (((long) ((width + sample - 1) / sample)
                * ((height + sample - 1) / sample)) > 3_200_000L) sample *= 2;
        return sample;
    }

    /**
     * Aims the longest edge at 1440, 960, then 720 and never enlarges. From attempt 3 on, area is
     * also held near 240,000 pixels: for 3000×2000, 720/3000 = 0.24, but sqrt(240000/6000000) =
     * 0.2, so 0.2 is returned.
     */
    static float scale(int attempt, int width, int height) {
        float scale = Math.min(1f, (attempt == 0 ? 1_440f
                : attempt == 1 ? 960f : 720f) / Math.max(width, height));
        if (attempt < 3) return scale;
        return Math.min(scale, (float) Math.sqrt(240_000d
                / ((long) width * height)));
    }

    /**
     * Reads a big-endian int at o; the caller must keep o + 3 below the data length.
     */
    private static int word(byte[] b, int o) {
        return ((b[o] & 0xff) << 24) | ((b[o + 1] & 0xff) << 16)
                | ((b[o + 2] & 0xff) << 8) | (b[o + 3] & 0xff);
    }

    // A complete JPEG, or a PNG whose chunks end exactly at IEND with no acTL or eXIf chunk.
    static boolean still(byte[] data, int length, boolean jpeg) {
        // A JPEG is checked only by its start-of-image bytes at the front and its end-of-image
        // bytes at the tail.
        if (jpeg) return length >= 4 && (data[0] & 0xff) == 0xff
                && (data[1] & 0xff) == 0xd8 && (data[length - 2] & 0xff) == 0xff
                && (data[length - 1] & 0xff) == 0xd9;
        // Requires the 8-byte PNG signature followed by a first chunk of length 13 carrying the
        // header type.
        if (length < 57 || word(data, 0) != 0x89504e47 || word(data, 4) != 0x0d0a1a0a
                || word(data, 8) != 13 || word(data, 12) != 0x49484452) return false;
        int offset = 8;
        boolean end = false;
        // Each chunk spans its size plus 12 bytes of length, type and CRC. The bound is tested
        // before offset advances, so offset cannot overflow or pass length. An acTL or eXIf chunk
        // rejects at once.
        while (offset <= length - 12) {
            int size = word(data, offset), name = word(data, offset + 4);
            if (size < 0 || size > length - offset - 12 || name == 0x6163544c
                    || name == 0x65584966) return false;
            offset += size + 12;
            // Success needs an empty IEND ending exactly at length, so trailing bytes fail;
            // running out of chunks without IEND leaves end false.
            if (name == 0x49454e44) { end = size == 0 && offset == length; break; }
        }
        return end;
    }

    static byte[] prepare(InputStream source, String mime) throws IOException {
        boolean jpeg = "image/jpeg".equals(mime);
        if (!jpeg && !"image/png".equals(mime)) throw new Invalid("PROFILE_FORMAT");
        // Starts at LIMIT + 1 bytes and doubles up to 24 MiB + 1. The spare byte lets an input
        // larger than 24 MiB fill the buffer and trip the size check at the top of the loop.
        byte[] raw = new byte[LIMIT + 1];
        int length = 0; Bitmap decoded = null; Output output = null;
        try {
            while (true) {
                if (length > LIMIT * 24) throw new Invalid("PROFILE_SIZE");
                if (length == raw.length) {
                    byte[] grown = Arrays.copyOf(raw, Math.min(LIMIT * 24 + 1, length * 2));
                    // The old buffer is wiped before it is dropped, so no stale copy of the upload
                    // remains.
                    Arrays.fill(raw, (byte) 0); raw = grown;
                }
                // The requested length is at least 1, because the buffer grows when full and the
                // size check throws first at the cap. A zero-byte read is therefore treated as a
                // failure rather than looped on.
                int n = source.read(raw, length, Math.min(8_192, raw.length - length));
                if (n < 0) break; if (n == 0) throw new IOException("partial"); length += n;
            }
            if (!still(raw, length, jpeg)) throw new Invalid("PROFILE_FORMAT");
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(raw, 0, length, bounds);
            // The bounds-only decode confirms that the decoder sees the declared format before any
            // pixels are allocated.
            if (!mime.equals(bounds.outMimeType)) throw new Invalid("PROFILE_FORMAT");
            bounds.inSampleSize = sample(bounds.outWidth, bounds.outHeight);
            // EXIF orientation is read only for JPEG; PNG keeps 1. Values outside 0..8 are
            // rejected.
            int orientation = jpeg ? new ExifInterface(
                    new ByteArrayInputStream(raw, 0, length)).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL) : 1;
            if (orientation < 0 || orientation > 8) throw new Invalid("PROFILE_FORMAT");
            bounds.inJustDecodeBounds = false;
            bounds.inPreferredConfig = Bitmap.Config.ARGB_8888;
            decoded = BitmapFactory.decodeByteArray(raw, 0, length, bounds);
            if (decoded == null) throw new Invalid("PROFILE_FORMAT");
            // One Output is reused for every attempt. last skips a scale equal to the previous
            // try, so a 600×400 image gets 1.0 from every attempt and is encoded once.
            output = new Output(); float last = 0f;
            for (int attempt = 0; attempt < 4; attempt++) {
                float scale = scale(attempt, decoded.getWidth(), decoded.getHeight());
                if (scale == last) continue; last = scale;
                // The orientation matrix is applied first and the scale after it, so rotation and
                // downscaling happen in a single createBitmap.
                Matrix matrix = CameraImage.orientation(orientation);
                matrix.postScale(scale, scale);
                // createBitmap can hand back decoded itself when nothing changes, so only a
                // distinct candidate is recycled.
                Bitmap candidate = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(),
                        decoded.getHeight(), matrix, true);
                try {
                    // Resetting count reuses the buffer. An encode past LIMIT leaves count at
                    // LIMIT + 1, which fits rejects.
                    output.count = 0;
                    if (!candidate.compress(Bitmap.CompressFormat.PNG, 100, output))
                        throw new IOException("png");
                    if (fits(output.count, candidate.getWidth(), candidate.getHeight()))
                        return Arrays.copyOf(output.data, output.count);
                } finally { if (candidate != decoded) candidate.recycle(); }
            }
            // Reached when no attempt met the size rules.
            throw new Invalid("PROFILE_DIMENSIONS");
        } finally { Arrays.fill(raw, (byte) 0); if (output != null) Arrays.fill(output.data, (byte) 0);
            if (decoded != null) decoded.recycle(); }
    }

    /**
     * Like sample, but it also doubles until the longest edge is at most 4096 times the sample.
     * For 20000×100, 2M pixels is fine, but 20000 exceeds 4096, 8192 and 16384, so the result is
     * 8.
     */
    static int identitySample(int width, int height) throws Invalid {
        if (width <= 0 || height <= 0 || width > EDGE || height > EDGE
                || (long) width * height > IDENTITY_PIXELS) throw new Invalid("PROFILE_DIMENSIONS");
        int sample = 1;
        while (((long) ((width + sample - 1) / sample)
                * ((height + sample - 1) / sample)) > 3_200_000L
                || Math.max(width, height) > 4_096L * sample) sample *= 2;
        return sample;
    }

    /**
     * Copies input to output and returns the byte count. Each read asks for at most one byte
     * beyond the remaining allowance. An input of exactly 96 MiB therefore passes, while a larger
     * one throws PROFILE_SIZE before the excess read is written.
     */
    static int stream(InputStream input, DataOutput output) throws IOException {
        byte[] copy = new byte[65_536];
        int total = 0;
        try {
            while (true) {
                int limit = Math.min(copy.length, 96 * LIMIT + 1 - total);
                int read = input.read(copy, 0, limit);
                if (read < 0) return total;
                if (read == 0) throw new IOException("empty read");
                if (read > 96 * LIMIT - total) throw new Invalid("PROFILE_SIZE");
                output.write(copy, 0, read);
                total += read;
            }
        } finally { Arrays.fill(copy, (byte) 0); }
    }

    /**
     * HEIC accepts either the heic or heif MIME type; an unknown type code returns false.
     */
    static boolean mimeOk(int type, String mime) {
        if (type == JPEG) return "image/jpeg".equals(mime);
        if (type == PNG) return "image/png".equals(mime);
        return type == HEIC && ("image/heic".equals(mime) || "image/heif".equals(mime));
    }

    // The caller has already read the first signature word.
    private static boolean pngStill(RandomAccessFile file, long length) throws IOException {
        // Reading the second signature word leaves the pointer at the first chunk, offset 8.
        if (length < 57 || file.readInt() != 0x0d0a1a0a) return false;
        boolean data = false;
        // At most 32,768 chunks are walked, and a file needing more returns false. Each chunk is
        // bounded before seeking past its data and CRC, and the first chunk must be the 13-byte
        // header.
        for (int chunks = 0; chunks < 32_768; chunks++) {
            long start = file.getFilePointer();
            if (start > length - 12) return false;
            int size = file.readInt(), name = file.readInt();
            if (size < 0 || size > length - start - 12 || name == 0x6163544c
                    || name == 0x65584966) return false;
            if (chunks == 0 && (size != 13 || name != 0x49484452)) return false;
            if (name == 0x49444154) data = true;
            // Unlike still, at least one data chunk must precede the end chunk.
            if (name == 0x49454e44) return data && size == 0 && start + 12 == length;
            file.seek(start + 12L + size);
        }
        return false;
    }

    // A still HEIC: heic/heix brands without sequence or AVIF brands, top-level boxes covering the file,
    // with meta and mdat present and no moov/moof.
    private static boolean heicStill(RandomAccessFile file, long length, int first) throws IOException {
        // first is the opening box size, already read as the marker. It must be 16 to 4096, a
        // multiple of 4 and within the file, and the next word must be the expected box name.
        if (first < 16 || first > 4_096 || first > length || first % 4 != 0
                || file.readInt() != 0x66747970) return false;
        boolean head = false;
        // The word at offset 8 must be heic/heix or one other allowed brand, and the word at
        // offset 12 is skipped. Any sequence or AVIF brand rejects, and heic or heix must appear
        // somewhere.
        for (int offset = 8; offset < first; offset += 4) {
            int brand = file.readInt();
            if (offset == 12) continue;
            head |= brand == 0x68656963 || brand == 0x68656978;
            if (offset == 8 && !head && brand != 0x6d696631) return false;
            if (brand == 0x6d736631 || brand == 0x68657663 || brand == 0x68657678
                    || brand == 0x61766973 || brand == 0x61766966) return false;
        }
        if (!head) return false;
        long offset = first; boolean image = false, data = false;
        // Walks at most 4,096 top-level boxes from the end of the first. A size of 1 means a
        // 64-bit size follows. A size of 0 is accepted only for mdat, which then runs to the end
        // of the file. An overrunning box, moov/moof or a second type box rejects.
        for (int boxes = 0; offset < length && boxes < 4_096; boxes++) {
            long remaining = length - offset; if (remaining < 8) return false;
            file.seek(offset); long size = file.readInt() & 0xffff_ffffL; int name = file.readInt();
            if (size == 1) { if (remaining < 16) return false; size = file.readLong(); if (size < 16) return false; }
            else if (size == 0 && name == 0x6d646174) size = remaining;
            if (size < 8 || size > remaining || name == 0x6d6f6f76 || name == 0x6d6f6f66
                    || name == 0x66747970) return false;
            image |= name == 0x6d657461 && size > 8; data |= name == 0x6d646174 && size > 8;
            offset += size;
        }
        // The boxes must tile the file exactly, with non-empty meta and mdat present.
        return offset == length && image && data;
    }

    /**
     * Returns the detected type with the pointer rewound for the decoder. trusted skips the PNG
     * branch and the MIME comparison, so trusted input can only be JPEG or HEIC, and HEIC needs
     * API 28.
     */
    static int identityType(RandomAccessFile file, String mime, boolean trusted, int sdk)
            throws IOException {
        long length = file.length();
        if (length < 8 || length > 96L * LIMIT) throw new Invalid("PROFILE_SIZE");
        // marker is signed. The PNG signature word is negative, so if pngStill fails, heicStill
        // rejects it at the size test before reading from the moved pointer.
        file.seek(0L); int marker = file.readInt();
        int type;
        if (marker >>> 16 == 0xffd8) {
            file.seek(length - 2); if (file.readUnsignedShort() != 0xffd9)
                throw new Invalid("PROFILE_FORMAT");
            type = JPEG;
        } else if (!trusted && marker == 0x89504e47 && pngStill(file, length)) type = PNG;
        else if (sdk >= 28 && heicStill(file, length, marker)) type = HEIC;
        else throw new Invalid("PROFILE_FORMAT");
        if (!trusted && !mimeOk(type, mime)) throw new Invalid("PROFILE_FORMAT");
        file.seek(0L); return type;
    }

    /**
     * Used before API 28. The bounds pass checks the decoder's MIME type against the detected
     * type, then the seek rewinds the descriptor before the full decode at identitySample.
     */
    private static Bitmap legacy(RandomAccessFile file, int type) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(file.getFD(), null, bounds);
        if (!mimeOk(type, bounds.outMimeType)) throw new Invalid("PROFILE_FORMAT");
        bounds.inSampleSize = identitySample(bounds.outWidth, bounds.outHeight);
        bounds.inJustDecodeBounds = false; bounds.inPreferredConfig = Bitmap.Config.ARGB_8888;
        file.seek(0L); return BitmapFactory.decodeFileDescriptor(file.getFD(), null, bounds);
    }

    static byte[] identity(File directory, InputStream source, String mime, boolean trusted)
            throws IOException {
        int sdk = Build.VERSION.SDK_INT;
        // Before anything is copied, an untrusted caller's MIME type must name JPEG, PNG, or HEIC
        // on API 28 and later.
        if (!trusted && !mimeOk(JPEG, mime) && !mimeOk(PNG, mime)
                && !(sdk >= 28 && mimeOk(HEIC, mime))) throw new Invalid("PROFILE_FORMAT");
        // The canonical parent lets the check below confirm the temp file was created directly
        // inside it.
        File parent = directory.getCanonicalFile();
        File copy = File.createTempFile("identity-", ".partial", parent);
        boolean kept = true;
        // The copy is unlinked once opened, so only the open descriptor reaches its contents.
        try (RandomAccessFile image = new RandomAccessFile(copy, "rw")) {
            // The copy must sit in that directory and be empty before it is unlinked. kept then
            // turns false so the finally block does not delete it again.
            if (!parent.equals(copy.getCanonicalFile().getParentFile())
                    || image.length() != 0 || !copy.delete())
                throw new IOException("private copy");
            kept = false;
            int length = stream(source, image);
            // The size on disk must equal the bytes streamed.
            if (image.length() != length) throw new Invalid("PROFILE_READ");
            int type = identityType(image, mime, trusted, sdk);
            int orientation = 1;
            // Orientation comes from EXIF only for JPEG below API 28; every other case passes 1.
            // The seek rewinds after ExifInterface reads from the descriptor.
            if (sdk < 28 && type == JPEG) {
                orientation = new ExifInterface(image.getFD())
                        .getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_NORMAL);
                if (orientation < 0 || orientation > 8) throw new Invalid("PROFILE_FORMAT");
                image.seek(0L);
            }
            Bitmap decoded = sdk >= 28 ? Modern.read(image, type) : legacy(image, type);
            if (decoded == null) throw new Invalid("PROFILE_FORMAT");
            // trusted selects JPEG output in rendered; otherwise the output is PNG.
            try { return rendered(decoded, orientation, trusted); }
            finally { decoded.recycle(); }
        } finally { if (kept) copy.delete(); }
    }

    private static final class Modern {
        /**
         * The callback rewinds the file and wraps a duplicated descriptor covering the whole file,
         * so the decoder holds its own descriptor.
         */
        static ImageDecoder.Source descriptor(RandomAccessFile file) {
            return ImageDecoder.createSource(() -> {
                file.seek(0L);
                return new AssetFileDescriptor(ParcelFileDescriptor.dup(file.getFD()), 0L, file.length());
            });
        }
        static Bitmap read(RandomAccessFile file, int type) throws IOException {
            // API 29 and later use the descriptor source; API 28 maps the whole file read-only and
            // decodes from that buffer.
            ImageDecoder.Source source = Build.VERSION.SDK_INT >= 29 ? descriptor(file)
                    : ImageDecoder.createSource(file.getChannel()
                    .map(FileChannel.MapMode.READ_ONLY, 0L, file.length()));
            try {
                // The header listener runs before pixels are decoded. It rejects animation or a
                // MIME type differing from the detected type, applies identitySample, and forces a
                // software sRGB bitmap. Returning false from the partial-image listener makes
                // truncated data fail.
                return ImageDecoder.decodeBitmap(source, (decoder, information, ignored) -> {
                    if (information.isAnimated()
                            || !mimeOk(type, information.getMimeType()))
                        throw new IllegalArgumentException("format");
                    int width = information.getSize().getWidth();
                    int height = information.getSize().getHeight();
                    try {
                        decoder.setTargetSampleSize(identitySample(width, height));
                    } catch (Invalid invalid) { throw new IllegalArgumentException("dimensions"); }
                    decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                    decoder.setTargetColorSpace(ColorSpace.get(
                            ColorSpace.Named.SRGB));
                    decoder.setOnPartialImageListener(error -> false);
                });
            } catch (IllegalArgumentException invalid) {
                // Listener rejections leave decodeBitmap as IllegalArgumentException, and the
                // message picks the Invalid code.
                throw new Invalid("dimensions".equals(invalid.getMessage())
                        ? "PROFILE_DIMENSIONS" : "PROFILE_FORMAT");
            }
        }
    }

    /**
     * JPEG attempts aim the longest edge at 1920, 1440, 1080, 832, then 576, never enlarging.
     */
    static float cameraScale(int attempt, int width, int height) {
        return Math.min(1f, (attempt == 0 ? 1_920f : attempt == 1 ? 1_440f : attempt == 2 ? 1_080f
                : attempt == 3 ? 832f : 576f) / Math.max(width, height));
    }

    private static byte[] rendered(Bitmap decoded, int orientation, boolean jpeg)
            throws IOException {
        // The decoder's actual output is held to the 4096-edge and 3.2M-pixel limits that
        // identitySample aims for.
        int width = decoded.getWidth(), height = decoded.getHeight();
        if (width < 1 || height < 1 || Math.max(width, height) > 4_096
                || (long) width * height > 3_200_000L) throw new Invalid("PROFILE_DIMENSIONS");
        Output buffer = new Output();
        try {
            // JPEG gets five attempts using cameraScale and falling quality, accepted when at most
            // LIMIT; PNG gets four using scale, accepted by fits. For 2048×1536 the first JPEG try
            // is 1920×1440 at quality 90. Repeated scales are not skipped here.
            for (int attempt = 0; attempt < (jpeg ? 5 : 4); attempt++) {
                float scale = jpeg ? cameraScale(attempt, width, height)
                        : scale(attempt, width, height);
                Matrix matrix = CameraImage.orientation(orientation);
                matrix.postScale(scale, scale);
                Bitmap candidate = Bitmap.createBitmap(decoded, 0, 0, width, height, matrix, true);
                try {
                    buffer.count = 0;
                    if (!candidate.compress(jpeg ? Bitmap.CompressFormat.JPEG
                            : Bitmap.CompressFormat.PNG, jpeg ? quality(attempt) : 100, buffer))
                        throw new IOException("encode");
                    if ((jpeg && buffer.count > 0 && buffer.count <= LIMIT)
                            || (!jpeg && fits(buffer.count, candidate.getWidth(), candidate.getHeight())))
                        return Arrays.copyOf(buffer.data, buffer.count);
                } finally { if (candidate != decoded) candidate.recycle(); }
            }
            throw new Invalid("PROFILE_DIMENSIONS");
        } finally { Arrays.fill(buffer.data, (byte) 0); }
    }

    /**
     * Accepts a non-empty encode of at most 1 MiB that is either at most 768 KiB or at most
     * 241,000 pixels. A 900 KiB PNG passes at 600×400 but not at 1440×960.
     */
    static boolean fits(int count, int width, int height) {
        return count > 0 && count <= LIMIT && (count <= 768 * 1_024
                || (long) width * height <= 241_000L);
    }

    /**
     * Attempts 3 and 4 both get 76.
     */
    static int quality(int attempt) {
        return attempt == 0 ? 90 : attempt == 1 ? 85 : attempt == 2 ? 80 : 76;
    }

    // Fixed-size sink; an overflow marks count as LIMIT + 1 instead of growing.
    static final class Output extends OutputStream {
        /**
         * The buffer is exactly LIMIT bytes and never grows.
         */
        final byte[] data = new byte[LIMIT];
        int count;
        /**
         * Once overflowed, count stays LIMIT + 1: later single writes take the else branch, and
         * any array write exceeds LIMIT - count, which is -1.
         */
        @Override public void write(int value) {
            if (count < LIMIT) data[count++] = (byte) value; else count = LIMIT + 1;
        }
        @Override public void write(byte[] source, int offset, int length) {
            // Comparing against LIMIT - count keeps the sum from overflowing; an overflowing write
            // copies nothing.
            if (length > LIMIT - count) { count = LIMIT + 1; return; }
            System.arraycopy(source, offset, data, count, length); count += length;
        }
    }
}
