/*
 * Serves the single active camera lease file to another app through content URIs. begin creates
 * the lease, and retire revokes it and clears the slot. In between, openFile, getType and query
 * answer only for the exact URI of an unexpired, unrevoked lease and throw otherwise. State is
 * static and shared, and each access runs under the class lock. onCreate sweeps old lease files
 * first, and a failed sweep leaves begin refusing.
 */
package dev.zalvalio.invited.v1;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Provider-enforced exact-grant boundary for the camera output lease. */
public final class CaptureProvider extends ContentProvider {
  private static boolean ready;
  private static CameraLease active;

  @Override
  public boolean onCreate() {
    synchronized (CaptureProvider.class) {
      try {
        CameraLease.cleanOrphans(getContext().getCacheDir());
        ready = true;
      } catch (IOException | RuntimeException ignored) {
        ready = false;
      }
    }
    return true;
  }

  /**
   * Only one lease may be active; a second begin before retire throws.
   */
  static synchronized CameraLease begin(Context context) throws IOException {
    if (!ready || active != null) {
      throw new IOException("unavailable");
    }
    active =
        new CameraLease(
            context.getCacheDir(),
            context.getPackageName(),
            SystemClock.elapsedRealtime());
    return active;
  }

  /**
   * Revoking comes first so captureInput and consume may read the file, and the slot is cleared
   * only while it still holds this lease.
   */
  static synchronized void retire(CameraLease lease) {
    lease.revoke();
    if (active == lease) {
      active = null;
    }
  }

  /**
   * Callers hold the class lock; the URI string must equal the lease URI exactly, and the lease
   * must still be unrevoked and inside its time window.
   */
  private static CameraLease require(Uri uri) {
    final CameraLease candidate = active;
    if (candidate == null
        || uri == null
        || !candidate.accepts(uri.toString(), SystemClock.elapsedRealtime())) {
      throw new SecurityException("No active camera output");
    }
    return active;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    synchronized (CaptureProvider.class) {
      if (!CameraLease.safeMode(mode)) {
        throw new FileNotFoundException("mode");
      }
      final CameraLease lease = require(uri);
      // MODE_CREATE is removed, so the descriptor opens only the file the lease already created.
      final int modeBits =
          ParcelFileDescriptor.parseMode(mode)
              & ~ParcelFileDescriptor.MODE_CREATE;
      return ParcelFileDescriptor.open(lease.file, modeBits);
    }
  }

  @Override
  public String getType(Uri uri) {
    synchronized (CaptureProvider.class) {
      require(uri);
      return "image/jpeg";
    }
  }

  @Override
  public Cursor query(
      Uri uri,
      String[] projection,
      String selection,
      String[] arguments,
      String order) {
    synchronized (CaptureProvider.class) {
      final CameraLease lease = require(uri);
      // Filtering and sorting are refused; the single row describes only the leased file.
      if (selection != null || arguments != null || order != null) {
        throw new UnsupportedOperationException();
      }
      final String[] columns =
          projection == null
              ? new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}
              : projection;
      // Only display name and size are served, at most two columns, and any other column name
      // throws.
      if (columns.length > 2) {
        throw new UnsupportedOperationException();
      }
      final MatrixCursor cursor = new MatrixCursor(columns, 1);
      final MatrixCursor.RowBuilder row = cursor.newRow();
      for (final String column : columns) {
        if (OpenableColumns.DISPLAY_NAME.equals(column)) {
          row.add("photo.jpg");
        } else if (OpenableColumns.SIZE.equals(column)) {
          row.add(lease.file.length());
        } else {
          throw new UnsupportedOperationException();
        }
      }
      return cursor;
    }
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int delete(Uri uri, String selection, String[] arguments) {
    throw new UnsupportedOperationException();
  }
}
