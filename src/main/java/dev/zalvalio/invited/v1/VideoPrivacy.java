/*
 * Checks an MP4 file held in memory against a fixed allowlist of box layouts and returns a copy
 * stripped of identifying metadata. outgoing copies the input and runs scan, which walks the boxes
 * recursively by container name. It blanks metadata boxes, zeroes the dates in mvhd, tkhd and
 * mdhd, and zeroes the hdlr names and the AVC compressor name. The counters count, video, audio
 * and tracks are shared across the recursion and checked at the end. When outgoing doesn't reach
 * its return, the copy is zero-filled.
 */
package dev.zalvalio.invited.v1;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

final class VideoPrivacy {
    private final byte[] copy;
    /**
     * Wraps the same array as copy, with ByteBuffer's default big-endian order, so putInt writes
     * land in the returned bytes.
     */
    private final ByteBuffer boxes;
    /**
     * Counts boxes at every nesting level together, capped at 512.
     */
    private int count;
    private int video;
    private int audio;
    private int tracks;

    private VideoPrivacy(byte[] input, int length) {
        copy = Arrays.copyOf(input, length);
        boxes = ByteBuffer.wrap(copy);
    }

    /**
     * length must lie between 32 bytes and 1 MiB and fit within file, which may be one byte
     * longer; the result has exactly length bytes.
     */
    static byte[] outgoing(byte[] file, int length) throws IOException {
        boolean ok = false;
        VideoTransfer.require(
            file != null &&
                file.length <= VideoTransfer.LIMIT + 1 &&
                length >= 32 &&
                length <= file.length &&
                length <= VideoTransfer.LIMIT
        );
        VideoPrivacy out = new VideoPrivacy(file, length);
        try {
            out.scan("root", 0, length);
            // Requires exactly one video sample entry, at most one audio entry, and no more trak
            // boxes than that. For example, two traks with no audio entry fail.
            VideoTransfer.require(
                out.video == 1 && out.audio <= 1 && out.tracks == out.video + out.audio
            );
            ok = true;
            return out.copy;
        } finally {
            // Zeroing also runs when an exception leaves the method, so no partly checked copy
            // keeps its data.
            if (!ok) Arrays.fill(out.copy, (byte) 0);
        }
    }

    // Renames the box to "free" and zeroes its payload.
    private void empty(int at, int end) {
        // The size field is kept, so the blanked box still covers the same bytes and the parent
        // walk stays aligned.
        boxes.putInt(at + 4, 0x66726565);
        Arrays.fill(copy, at + 8, end, (byte) 0);
    }

    // Zeroes the creation and modification times of a full box (version 0 or 1).
    private void clearDates(int at, int len) throws IOException {
        VideoTransfer.require(len >= 20);
        // The version byte follows the 8-byte header, and the two times start at +12. They end at
        // +20 for two 4-byte times or at +28 for two 8-byte ones.
        int version = copy[at + 8] & 255;
        VideoTransfer.require(version <= 1 && len >= (version == 0 ? 20 : 28));
        Arrays.fill(copy, at + 12, at + (version == 0 ? 20 : 28), (byte) 0);
    }

    // Walks the boxes of one container, blanking metadata boxes and rejecting unknown ones.
    private void scan(String parent, int start, int end) throws IOException {
        int accepted = 0;
        boolean moov = false;
        boolean mdat = false;
        int at = start;
        while (at < end) {
            // Each box needs at least an 8-byte size and type header within its container.
            VideoTransfer.require(++count <= 512 && end - at >= 8);
            int len = boxes.getInt(at);
            // Sizes 0 and 1, which mean "to end of file" and "64-bit size" in MP4, fail the len >=
            // 8 check, so they are rejected.
            VideoTransfer.require(len >= 8 && len <= end - at);
            int next = at + len;
            // ISO-8859-1 maps each byte to one char, so a type whose first byte is 0xA9 compares
            // equal to "©xyz".
            String name = new String(copy, at + 4, 4, StandardCharsets.ISO_8859_1);
            if (at == 0) VideoTransfer.require(name.equals("ftyp") && len >= 16 && (len & 3) == 0);
            switch (name) {
                // Metadata boxes are blanked at any depth and don't count toward accepted.
                case "free", "skip", "wide", "meta", "udta", "uuid", "loci", "XMP_", "GPS ", "gps ",
                    "©xyz" -> { empty(at, next); at = next; continue; }
                default -> accepted++;
            }
            switch (parent) {
                case "root" -> {
                    if (name.equals("moov")) {
                        // A single moov must come before any mdat.
                        VideoTransfer.require(!moov && !mdat);
                        scan("moov", at + 8, next);
                        moov = true;
                    } else if (name.equals("mdat")) {
                        // A single, non-empty mdat must follow moov.
                        VideoTransfer.require(moov && !mdat && len > 8);
                        mdat = true;
                    } else VideoTransfer.require(at == start && name.equals("ftyp"));
                }
                case "moov" -> {
                    if (name.equals("trak")) {
                        // At most two trak boxes are allowed.
                        VideoTransfer.require(++tracks <= 2);
                        scan("trak", at + 8, next);
                    } else if (name.equals("mvhd")) clearDates(at, len);
                    else VideoTransfer.require(name.equals("iods"));
                }
                case "trak" -> {
                    if (name.equals("edts") || name.equals("mdia")) scan(name, at + 8, next);
                    else {
                        VideoTransfer.require(name.equals("tkhd"));
                        clearDates(at, len);
                    }
                }
                case "mdia" -> {
                    if (name.equals("minf")) scan(name, at + 8, next);
                    else if (name.equals("hdlr")) {
                        VideoTransfer.require(len >= 32);
                        // Zeroes the handler name, which follows the 32 bytes of header, version,
                        // flags, pre_defined, handler type and reserved fields.
                        Arrays.fill(copy, at + 32, next, (byte) 0);
                    } else {
                        VideoTransfer.require(name.equals("mdhd"));
                        clearDates(at, len);
                    }
                }
                case "minf" -> {
                    if (name.equals("dinf") || name.equals("stbl")) scan(name, at + 8, next);
                    else VideoTransfer.require(name.equals("vmhd") || name.equals("smhd"));
                }
                // dinf may hold only a 28-byte dref with one entry: a 12-byte child with a fixed
                // type and flags 1.
                case "dinf" -> VideoTransfer.require(name.equals("dref") && len == 28 &&
                    boxes.getInt(at + 12) == 1 && boxes.getInt(at + 16) == 12 &&
                    boxes.getInt(at + 20) == 0x75726c20 && boxes.getInt(at + 24) == 1);
                case "stbl" -> {
                    switch (name) {
                        case "stsd" -> {
                            // The entry count at +12 must be 1, and the sample entries start after
                            // it at +16.
                            VideoTransfer.require(len >= 24 && boxes.getInt(at + 12) == 1);
                            scan(name, at + 16, next);
                        }
                        // These sample tables are accepted without looking inside them.
                        case "stts", "stsz", "stz2", "stsc", "stco", "co64", "stss", "ctts",
                            "sgpd", "sbgp", "cslg", "sdtp" -> {
                        }
                        default -> throw new IOException("unsupported table");
                    }
                }
                case "stsd" -> {
                    if (name.equals("avc1") || name.equals("avc3")) {
                        // Zeroes the 32-byte compressor name at +50 of the visual sample entry;
                        // child boxes start after the 86 bytes of fixed fields.
                        VideoTransfer.require(len >= 94 && ++video == 1);
                        Arrays.fill(copy, at + 50, at + 82, (byte) 0);
                        scan("video", at + 86, next);
                    } else {
                        // The audio entry's version field at +16 must be 0, so children start
                        // right after the 36-byte fixed part.
                        VideoTransfer.require(name.equals("mp4a") && len >= 44 && ++audio == 1 &&
                            boxes.getShort(at + 16) == 0);
                        scan("audio", at + 36, next);
                    }
                }
                case "edts" -> VideoTransfer.require(name.equals("elst"));
                case "video" -> VideoTransfer.require(name.equals("avcC") || name.equals("pasp") ||
                    name.equals("btrt") || name.equals("colr") || name.equals("clap") ||
                    name.equals("fiel"));
                case "audio" -> VideoTransfer.require(name.equals("esds") || name.equals("btrt") ||
                    name.equals("chan"));
                default -> throw new IOException("unsupported container");
            }
            at = next;
        }
        // Every container must hold at least one non-metadata box, so a moov holding only udta
        // fails.
        VideoTransfer.require(accepted > 0);
        if (parent.equals("root")) VideoTransfer.require(moov && mdat);
        // stsd and dinf must each hold exactly one child after blanking.
        if (parent.equals("stsd") || parent.equals("dinf")) VideoTransfer.require(accepted == 1);
    }
}
