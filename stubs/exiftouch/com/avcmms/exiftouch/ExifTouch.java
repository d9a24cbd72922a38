package com.avcmms.exiftouch;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import it.sephiroth.android.library.exif2.ExifInterface;
import it.sephiroth.android.library.exif2.IfdId;

/**
 * Stand-in for com.avcmms.exiftouch.ExifTouch (not served): only the members AutoUploadNas calls.
 * It keeps a JPEG in memory, sets IFD0 string tags by their raw EXIF number (315 = Artist) and
 * writes the JPEG with the tags to a file, through the served exif library
 * it.sephiroth.android.exif:library.
 */
public class ExifTouch {
    private ExifInterface exif;
    private byte[] data;

    public void init() {
        exif = new ExifInterface();
        data = null;
    }

    public void setData(byte[] jpeg) throws IOException {
        data = jpeg;
        exif.readExif(jpeg, ExifInterface.Options.OPTION_ALL);
    }

    public void setStringTag(int tag, String value) {
        exif.setTag(exif.buildTag(ExifInterface.defineTag(IfdId.TYPE_IFD_0, (short) tag), value));
    }

    public boolean saveFile(String path) throws IOException {
        exif.writeExif(new ByteArrayInputStream(data), path);
        return true;
    }
}
