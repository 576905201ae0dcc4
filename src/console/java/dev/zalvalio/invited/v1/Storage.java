/*
 * Stand-in for the device's storage providers under Robolectric, used by the console and the
 * tests: the document picker's files (read-only, typed as picked) and MediaStore (insert, write,
 * publish and delete of entries, each kept as a file in a temporary folder).
 */
package dev.zalvalio.invited.v1;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;

final class Storage extends ContentProvider {
  private final Map<Uri, File> files = new HashMap<>();
  private final Map<Uri, ContentValues> rows = new HashMap<>();
  /** MediaStore entries whose IS_PENDING was cleared, as "relative path/name". */
  final List<String> published = new ArrayList<>();
  private File folder;
  /** The last entry number given, so a deleted entry's number is not given again. */
  private int entries;

  static Storage documents() { return Robolectric.setupContentProvider(Storage.class, "documents"); }

  static Storage media() { return Robolectric.setupContentProvider(Storage.class, MediaStore.AUTHORITY); }

  /** A picked document: a content Uri that serves the file as the given type. */
  Uri pick(File file, String type) {
    Uri uri = Uri.parse("content://documents/" + ++entries);
    files.put(uri, file);
    rows.put(uri, new ContentValues());
    rows.get(uri).put(MediaStore.MediaColumns.MIME_TYPE, type);
    return uri;
  }

  File file(String entry) {
    return new File(folder, entry);
  }

  @Override public boolean onCreate() {
    try { folder = Files.createTempDirectory("storage").toFile(); } catch (IOException failure) { return false; }
    return true;
  }

  @Override public String getType(Uri uri) {
    ContentValues row = rows.get(uri);
    return row == null ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
  }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    File file = files.get(uri);
    if (file == null) throw new FileNotFoundException(String.valueOf(uri));
    return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
  }

  @Override public Uri insert(Uri uri, ContentValues values) {
    Uri entry = uri.buildUpon().appendPath(String.valueOf(++entries)).build();
    File file = new File(folder, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) + "/"
        + values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    if (!file.getParentFile().isDirectory() && !file.getParentFile().mkdirs()) return null;
    files.put(entry, file);
    rows.put(entry, new ContentValues(values));
    return entry;
  }

  @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
    ContentValues row = rows.get(uri);
    if (row == null) return 0;
    row.putAll(values);
    if (Integer.valueOf(0).equals(values.getAsInteger(MediaStore.MediaColumns.IS_PENDING))) {
      published.add(folder.toPath().relativize(files.get(uri).toPath()).toString());
    }
    return 1;
  }

  @Override public int delete(Uri uri, String selection, String[] arguments) {
    File file = files.remove(uri);
    if (file == null) return 0;
    rows.remove(uri);
    file.delete();
    return 1;
  }

  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments,
      String order) {
    return null;
  }
}
