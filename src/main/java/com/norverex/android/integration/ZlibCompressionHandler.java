/*
 * Inflates zlib-compressed packet bodies in place. The expected uncompressed size is read from the
 * packet header, the body is inflated in bounded chunks until that size is reached or the stream
 * ends, and the result replaces the body.
 */
package com.norverex.android.integration;

import com.melmelia.norverex.Log;
import com.melmelia.norverex.integration.jswitch.CompressionHandler;
import com.melmelia.norverex.integration.jswitch.packet.Packet;

import java.io.ByteArrayOutputStream;
import java.util.zip.Inflater;

public class ZlibCompressionHandler implements CompressionHandler
{
    private static final String TAG = ZlibCompressionHandler.class.getSimpleName();

    public ZlibCompressionHandler()
    {

    }

    @Override
    public void decompress(Packet packet)
    {
        // A value of -1 in the "os" header means the body is not compressed and is left untouched;
        // any other negative value is rejected with the body unchanged.
        int serverGivenSize = packet.getHeaderInt("os");
        if (-1 != serverGivenSize)
        {
            if (serverGivenSize < 0)
            {
                Log.e(TAG, "Invalid original size: " + serverGivenSize + ".");
                return;
            }
            final byte[] compressedBytes = packet.getBody().toByteArray();
            final ByteArrayOutputStream decompressedBytes = new ByteArrayOutputStream();
            Log.d(TAG, "Decompressing packet @ " + compressedBytes.length + " with original size of " + serverGivenSize);
            Inflater infl = new Inflater();
            infl.setInput(compressedBytes, 0, compressedBytes.length);
            try
            {
                // The chunk is the smaller of the expected size and the compressed length, but at
                // least 1. For example, os=1000 with 300 compressed bytes gives a 300-byte chunk.
                final byte[] chunk = new byte[Math.max(1, Math.min(serverGivenSize, compressedBytes.length))];
                int actualSize = 0;
                while ((actualSize < serverGivenSize) && !infl.finished())
                {
                    // Each read is capped at the bytes still expected, so the output never grows
                    // past the stated size.
                    int count = infl.inflate(chunk, 0, Math.min(chunk.length, serverGivenSize - actualSize));
                    // A zero count means the inflater needs more input or a dictionary, so the
                    // loop stops rather than spinning.
                    if (count <= 0)
                    {
                        break;
                    }
                    decompressedBytes.write(chunk, 0, count);
                    actualSize += count;
                }
                if (actualSize != serverGivenSize)
                {
                    Log.e(TAG, "Server gave us size: " + serverGivenSize + " our size was " + actualSize + ".");
                }
            }
            catch (Exception e)
            {
                Log.e(TAG, "Failed to decompress packet.", e);
            }
            // Frees the inflater's native memory. After this the body is replaced with whatever
            // was inflated, even if that is short or empty because of a failure.
            infl.end();

            // Replace with the decompressed version
            packet.setBody(decompressedBytes.toByteArray());
        }
    }
}
