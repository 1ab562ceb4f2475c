/*
 * Decodes an image file with Robolectric's decoder, then walks the same file's PNG chunks for npTc
 * and sets those bytes on the bitmap as its nine-patch chunk.
 */
package com.ixriza.testing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The device's decoder hands on the nine-patch chunk (npTc) that a compiled nine-patch PNG file
 * carries; Robolectric's legacy decoder reads no chunks. This does the same for image files, so that
 * downloaded chat bubbles load as on a device (set for every test in robolectric.properties).
 */
@Implements(BitmapFactory.class)
public class NinePatchFileShadow extends ShadowBitmapFactory {
    @Implementation
    protected static Bitmap decodeFile(String pathName) {
        Bitmap bitmap = ShadowBitmapFactory.decodeFile(pathName);
        byte[] chunk = ninePatchChunk(pathName);
        // Without a bitmap or an npTc chunk, the decoder's result, null included, is returned as
        // it is.
        if (bitmap != null && chunk != null) {
            ReflectionHelpers.callInstanceMethod(bitmap, "setNinePatchChunk", ClassParameter.from(byte[].class, chunk));
        }
        return bitmap;
    }

    private static byte[] ninePatchChunk(String pathName) {
        try (DataInputStream in = new DataInputStream(new FileInputStream(pathName))) {
            // Skips the 8-byte PNG signature.
            in.skipBytes(8);
            while (true) {
                // Each chunk is a big-endian 4-byte length, a 4-byte type, the data and a 4-byte
                // CRC, so a chunk of length 16 spans 28 bytes.
                byte[] data = new byte[in.readInt()];
                byte[] type = new byte[4];
                in.readFully(type);
                in.readFully(data);
                in.skipBytes(4);
                if (new String(type, StandardCharsets.US_ASCII).equals("npTc")) {
                    return data;
                }
            }
        } catch (IOException e) {
            // Reaching the end of the file without finding npTc throws EOFException, which lands
            // here as null.
            return null;
        }
    }
}
