package jp.wellavio.fotoclip.model.util;

import timber.log.Timber;

/**
 * Reads the rotation in degrees from a JPEG's Exif orientation tag. Returns 0 for null, malformed
 * or missing data.
 */
public class Exif {
  private static final String TAG = "CameraExif";

  /**
   * order true means little-endian. Bytes 01 02 give 0x0102 with order false and 0x0201 with order
   * true.
   */
  private static int readValue(byte[] data, int offset, int length, boolean order) {
    int result = 0;
    if (order) {
      offset += length - 1; // most significant is in the last byte
    }

    int inc = order ? -1 : 1; // lsb->msb or msb->lsb
    while (length-- > 0) {
      result = (result << 8) | (data[offset] & 0xff);
      offset += inc;
    }
    return result;
  }

  public static int getOrientation(byte[] jpeg) {
    if (jpeg == null) {
      return 0;
    }

    int offset = 0;
    int length = 0;

    // Walk the JPEG markers looking for the APP1 Exif segment
    while (offset + 3 < jpeg.length && (jpeg[offset++] & 0xFF) == 0xFF) {
      int marker = jpeg[offset] & 0xFF;

      // Check if the marker is a padding.
      if (marker == 0xFF) {
        // The loop condition then consumes this 0xFF as the prefix of the next marker.
        continue;
      }
      offset++;

      // Check if the marker is SOI or TEM.
      if (marker == 0xD8 || marker == 0x01) {
        continue;
      }
      // Check if the marker is EOI or SOS.
      if (marker == 0xD9 || marker == 0xDA) {
        break;
      }

      // Get the length and check if it is reasonable.
      length = readValue(jpeg, offset, 2, false);
      if (length < 2 || offset + length > jpeg.length) {
        Timber.e(TAG + " Invalid length");
        return 0;
      }

      // Break if the marker is EXIF in APP1.
      if (marker == 0xE1 && length >= 8
          && readValue(jpeg, offset + 2, 4, false) == 0x45786966 /*Exif*/
          && readValue(jpeg, offset + 6, 2, false) == 0x0000) {
        // Skips the 2-byte length plus "Exif\0\0", so offset now points at the TIFF header.
        offset += 8;
        length -= 8;
        break;
      }

      // Skip other markers.
      offset += length;
      length = 0;
    }

    // Parse the TIFF header and the first IFD
    if (length > 8) {
      int tag = readValue(jpeg, offset, 4, false);
      boolean order;
      if (tag == 0x49492A00) {
        order = true;
      } else if (tag == 0x4D4D002A) {
        order = false;
      } else {
        Timber.e(TAG + " Invalid byte order");
        return 0;
      }

      // The +2 lands past the 2-byte entry count, which is read at offset - 2. A result below 10
      // would point into the 8-byte header.
      int ifdOffset = readValue(jpeg, offset + 4, 4, order) + 2;

      if (ifdOffset < 10 || ifdOffset > length) {
        Timber.e(TAG + " Invalid offset");
        return 0;
      }
      offset += ifdOffset;
      length -= ifdOffset;

      // Get the number of directory entries contained in this IFD.
      int count = readValue(jpeg, offset - 2, 2, order);
      // Each IFD entry is 12 bytes: tag 2, type 2, count 4, value 4. That is why the value is read
      // at +8.
      while (count-- > 0 && length >= 12) {
        // Get the tag and check if it is orientation.
        tag = readValue(jpeg, offset, 2, order);
        if (tag == 0x0112) {
          int orientation = readValue(jpeg, offset + 8, 2, order);
          // Only 1, 3, 6 and 8 map to degrees. Mirrored orientations fall through to 0.
          switch (orientation) {
            case 1:
              return 0;
            case 3:
              return 180;
            case 6:
              return 90;
            case 8:
              return 270;
          }
          Timber.i(TAG + " Unsupported orientation");
          return 0;
        }
        offset += 12;
        length -= 12;
      }
    }

    Timber.i(TAG + " Orientation not found");
    return 0;
  }
}
