/*
 * Validates a camera JPEG, decodes it at a bounded resolution, turns it upright by its EXIF
 * orientation, scales it down and re-encodes it as JPEG. normalize checks the byte markers and
 * header bounds before any full decode and picks a power-of-two sample size. It then builds one
 * matrix from orientation() plus a uniform scale and draws a single transformed bitmap. The
 * communityProfile flag selects both the target width and the JPEG quality. Both bitmaps are
 * released in a finally block once decoding has succeeded.
 */
package dev.zalvalio.invited.v1;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/** Image processing boundary for Android's camera result. */
final class CameraImage {
  private CameraImage() {}

  /**
   * Maps an EXIF orientation tag to the matrix that turns the stored pixels upright; NORMAL and
   * unknown values yield the identity. Transpose and transverse are a quarter turn followed by a
   * horizontal mirror.
   */
  static Matrix orientation(int value) {
    final Matrix matrix = new Matrix();

    switch (value) {
      case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
        matrix.setScale(-1, 1);
        break;
      case ExifInterface.ORIENTATION_ROTATE_180:
        matrix.setRotate(180);
        break;
      case ExifInterface.ORIENTATION_FLIP_VERTICAL:
        matrix.setScale(1, -1);
        break;
      case ExifInterface.ORIENTATION_TRANSPOSE:
        matrix.setRotate(90);
        matrix.postScale(-1, 1);
        break;
      case ExifInterface.ORIENTATION_ROTATE_90:
        matrix.setRotate(90);
        break;
      case ExifInterface.ORIENTATION_TRANSVERSE:
        matrix.setRotate(-90);
        matrix.postScale(-1, 1);
        break;
      case ExifInterface.ORIENTATION_ROTATE_270:
        matrix.setRotate(-90);
        break;
      case ExifInterface.ORIENTATION_NORMAL:
      default:
        break;
    }

    return matrix;
  }

  static byte[] normalize(byte[] source, boolean communityProfile) throws IOException {
    // Rejects anything not framed by the JPEG start marker FF D8 and end marker FF D9, or larger
    // than the lease input cap, before the decoder sees it.
    if (source.length < 4
        || source.length > CameraLease.MAX_INPUT
        || (source[0] & 0xff) != 0xff
        || (source[1] & 0xff) != 0xd8
        || (source[source.length - 2] & 0xff) != 0xff
        || (source[source.length - 1] & 0xff) != 0xd9) {
      throw new IOException("jpeg");
    }

    final BitmapFactory.Options options = new BitmapFactory.Options();
    // A bounds-only decode reads the header without allocating pixels, so oversized dimensions are
    // refused cheaply.
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeByteArray(source, 0, source.length, options);
    final int sourceWidth = options.outWidth;
    final int sourceHeight = options.outHeight;
    if (!"image/jpeg".equals(options.outMimeType)
        || sourceWidth <= 0
        || sourceHeight <= 0
        || sourceWidth > 16384
        || sourceHeight > 16384
        || (long) sourceWidth * sourceHeight > 64000000) {
      throw new IOException("bounds");
    }

    final int orientation =
        new ExifInterface(new ByteArrayInputStream(source))
            .getAttributeInt(
                ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
    options.inJustDecodeBounds = false;
    options.inSampleSize = 1;
    // Halve the decode resolution until the pixel count fits the decode budget.
    while ((long) sourceWidth * sourceHeight
                / options.inSampleSize
                / options.inSampleSize
            > 12000000) {
      // Example: 6000x4000 is 24,000,000 pixels, above the limit at sample 1; at sample 2 it is
      // 6,000,000, so the loop stops at 2.
      options.inSampleSize *= 2;
    }

    final Bitmap decoded =
        BitmapFactory.decodeByteArray(source, 0, source.length, options);
    if (decoded == null) {
      throw new IOException("decode");
    }

    Bitmap normalized = null;
    try {
      final int targetLongEdge = communityProfile ? 1920 : 1440;
      // Orientations 5 through 8 are quarter turns, so the upright width is the decoded height.
      // contentScale fits the upright width to 1920 or 1440, canvasScale keeps the upright height
      // at most 4096, and min(1, ...) never enlarges. Example: a decoded 3000x4000 normal image
      // with the community profile gives 0.64 and 1.024, so it becomes 1920x2560.
      final float contentScale = targetLongEdge
          / (float)
              ((orientation >= ExifInterface.ORIENTATION_TRANSPOSE
                      && orientation <= ExifInterface.ORIENTATION_ROTATE_270)
                  ? decoded.getHeight()
                  : decoded.getWidth());
      final float canvasScale = 4096
          / (float)
              ((orientation >= ExifInterface.ORIENTATION_TRANSPOSE
                      && orientation <= ExifInterface.ORIENTATION_ROTATE_270)
                  ? decoded.getWidth()
                  : decoded.getHeight());
      final float scale = Math.min(1, Math.min(contentScale, canvasScale));
      final Matrix matrix = orientation(orientation);
      matrix.postScale(scale, scale);
      normalized =
          Bitmap.createBitmap(
              decoded,
              0,
              0,
              decoded.getWidth(),
              decoded.getHeight(),
              matrix,
              true);

      final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      // A failed encode, an empty stream or output above the lease output cap all count as
      // failure.
      if (!normalized.compress(
              Bitmap.CompressFormat.JPEG,
              communityProfile ? 85 : 90,
              bytes)
          || bytes.size() == 0
          || bytes.size() > CameraLease.MAX_OUTPUT) {
        throw new IOException("output");
      }
      return bytes.toByteArray();
    } finally {
      // createBitmap can hand back the source itself when no transform is needed, so that bitmap
      // is recycled only once.
      if (normalized != null && normalized != decoded) {
        normalized.recycle();
      }
      decoded.recycle();
    }
  }
}
