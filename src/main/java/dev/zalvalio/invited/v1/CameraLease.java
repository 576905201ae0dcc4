/*
 * Stages one camera output file under a fixed cache subdirectory, tied to a random content URI and
 * a start time. A lease answers URI checks only until it is revoked or five minutes pass. After
 * revocation the file can be read back either as a size-capped stream or whole through consume,
 * which also deletes it. cleanOrphans removes leftover files that follow the same naming pattern.
 */
package dev.zalvalio.invited.v1;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.UUID;

/** One-shot camera output file staged in a private cache directory. */
final class CameraLease {
  private static final String DIR = "zalvalio-capture-private";
  private static final String NAME =
      "v44-[a-f0-9]{8}-(?:[a-f0-9]{4}-){3}[a-f0-9]{12}\\.jpg";
  static final long TTL_MS = 300_000;
  static final int MAX_OUTPUT = 1_048_576;
  static final int MAX_INPUT = 24 * 1024 * 1024;
  static final int MAX_IDENTITY_INPUT = 96 * 1024 * 1024;

  final long started;
  final String uri;
  final File file;
  private volatile boolean stopped;

  private static File folder(File cache) throws IOException {
    // The directory must equal its own canonical path, which refuses a link or other redirected
    // entry in place of the real folder.
    final File path = new File(cache.getCanonicalFile(), DIR);
    if (!path.exists() && !path.mkdir()
        || !path.isDirectory()
        || !path.equals(path.getCanonicalFile())) {
      throw new IOException("cache");
    }
    return path;
  }

  /** Only this namespaced one-shot-lease family is eligible for bootstrap cleanup. */
  static void cleanOrphans(File cache) throws IOException {
    final File[] entries = folder(cache).listFiles();
    if (entries == null) {
      throw new IOException("cache");
    }
    for (final File entry : entries) {
      // Only regular files named like a lease file are deleted; the first failed delete stops the
      // sweep with an exception.
      if (entry.getName().matches(NAME)
          && entry.isFile()
          && entry.equals(entry.getCanonicalFile())
          && !entry.delete()) {
        throw new IOException("cleanup");
      }
    }
  }

  CameraLease(File cache, String packageName, long now) throws IOException {
    final String id = UUID.randomUUID().toString();
    this.started = now;
    this.uri = "content://" + packageName + ".capture/image/" + id;
    this.file = new File(folder(cache), "v44-" + id + ".jpg");
    if (!this.file.createNewFile()) {
      throw new IOException("cache");
    }
  }

  boolean accepts(String requested, long now) {
    // Both times come from one monotonic clock; with started at 1,000 ms, a request at 300,999 ms
    // passes and one at 301,000 ms does not.
    return !stopped && uri.equals(requested) && now >= started && now - started < TTL_MS;
  }

  static boolean safeMode(String mode) {
    return "r".equals(mode)
        || "w".equals(mode)
        || "wt".equals(mode)
        || "rw".equals(mode)
        || "rwt".equals(mode);
  }

  void revoke() {
    stopped = true;
  }

  boolean discard() {
    revoke();
    return !file.exists() || file.delete();
  }

  FileInputStream captureInput(boolean image) throws IOException {
    // Reading is allowed only after revoke, so the URI no longer passes accepts while the bytes
    // are taken.
    if (!stopped
        || !file.isFile()
        || !file.equals(file.getCanonicalFile())) {
      throw new IOException("unsafe");
    }
    final long size = file.length();
    // Image captures are capped at 24 MiB and the other kind at 96 MiB.
    if (size <= 0
        || size
            > (image
                ? MAX_INPUT
                : MAX_IDENTITY_INPUT)) {
      throw new IOException("size");
    }
    return new FileInputStream(file);
  }

  byte[] consume() throws IOException {
    if (!stopped
        || !file.isFile()
        || !file.equals(file.getCanonicalFile())) {
      throw new IOException("unsafe");
    }
    final long size = file.length();
    if (size <= 0 || size > MAX_INPUT) {
      throw new IOException("size");
    }
    final byte[] out = new byte[(int) size];
    try (FileInputStream in = new FileInputStream(file)) {
      int n = 0;
      while (n < size) {
        final int read = in.read(out, n, out.length - n);
        if (read <= 0) break;
        n += read;
      }
      // A short read, or a byte past the recorded length, means the file changed while it was
      // read, and the file is then left in place.
      if (n != size || in.read() != -1) {
        throw new IOException("changed");
      }
    }
    if (!discard()) {
      throw new IOException("cleanup");
    }
    return out;
  }
}
