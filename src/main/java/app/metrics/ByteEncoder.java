/*
 * Deflates a string's bytes, encoded in the given charset, into a single zlib-format byte array.
 */
package app.metrics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DeflaterOutputStream;

/**
 * Compresses request bodies in the zlib format that InflaterInputStream reads.
 */
public class ByteEncoder {
    private ByteEncoder() {
    }

    public static byte[] compress(String text, String charset) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DeflaterOutputStream deflater = new DeflaterOutputStream(out);
        deflater.write(text.getBytes(charset));
        // Closing writes the last block and the trailer into out, so toByteArray must come after
        // it.
        deflater.close();
        return out.toByteArray();
    }
}
