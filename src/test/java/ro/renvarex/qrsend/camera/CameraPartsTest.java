/*
 * Plain unit tests of camera-side parts: FocusRecoveryPolicy's rationing of automatic focus
 * attempts, Yuv420ColorImage conversion to RGB with its value range and crop offsets, and
 * QrBitmapEncoder's limits on what fits one QR code at a size. The focus test drives one policy
 * through a timed sequence of reads, losses and focus requests, so each assertion depends on the
 * calls before it.
 */
package ro.renvarex.qrsend.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.util.Arrays;

import ro.renvarex.qrsend.transport.OpticalSender;
import ro.renvarex.qrsend.transport.TransferSender;

public class CameraPartsTest {
    @Test
    public void focusRecoveryWaitsForALossAndIsRationed() {
        FocusRecoveryPolicy policy = new FocusRecoveryPolicy();
        assertFalse("no code read yet", policy.takeAutomaticAttempt(50_000));
        policy.onQrRead(0);
        // With the last read at 0, 1999 ms is under the 2 s loss and 2000 ms reaches it.
        assertFalse("lost for under 2 s", policy.takeAutomaticAttempt(1_999));
        assertTrue(policy.takeAutomaticAttempt(2_000));
        // The attempt at 2000 used up this loss, so no other attempt comes until a code is read
        // again.
        assertFalse("one attempt per loss", policy.takeAutomaticAttempt(30_000));
        policy.onQrRead(30_000);
        policy.onFocusRequested(31_000);
        // The focus request at 31000 blocks attempts until 41000, 10 s later, although the loss
        // began at 30000.
        assertFalse("10 s cooldown after any focus", policy.takeAutomaticAttempt(40_999));
        assertTrue(policy.takeAutomaticAttempt(41_000));
        policy.onQrRead(60_000);
        // A third attempt at 70000, 10 s after the read at 60000 and well clear of the last focus.
        assertTrue(policy.takeAutomaticAttempt(70_000));
        policy.onQrRead(90_000);
        // Attempts were granted at 2000, 41000 and 70000, so the fourth is refused although a new
        // loss began at 90000.
        assertFalse("three attempts at most", policy.takeAutomaticAttempt(100_000));
        policy.reset();
        policy.onQrRead(0);
        // After reset the limit is lifted, so a read at 0 allows an attempt at 2000 again.
        assertTrue(policy.takeAutomaticAttempt(2_000));
    }

    private static int rgb(Yuv420ColorImage.Range range, int y, int u, int v) {
        // Both chroma buffers share one two-byte array, U at position 0 and V at position 1, as in
        // an interleaved chroma plane.
        ByteBuffer chroma = ByteBuffer.wrap(new byte[]{(byte) u, (byte) v});
        ByteBuffer vPlane = chroma.duplicate();
        vPlane.position(1);
        // Masking with 0xFFFFFF drops the alpha byte, leaving only RGB.
        return new Yuv420ColorImage(1, 1, 0, 0, new byte[]{(byte) y}, chroma, 2, 2, vPlane, 2, 2,
                Yuv420ColorImage.Matrix.BT601, range).rgbAt(0, 0) & 0xFFFFFF;
    }

    @Test
    public void yuvConvertsWithItsRangeAndCropOffsets() {
        // Limited range maps luma 16 to black and 235 to white under neutral chroma 128; full
        // range keeps 235 as 0xEB on each channel.
        assertEquals(0xFFFFFF, rgb(Yuv420ColorImage.Range.LIMITED, 235, 128, 128));
        assertEquals(0x000000, rgb(Yuv420ColorImage.Range.LIMITED, 16, 128, 128));
        assertEquals(0xEBEBEB, rgb(Yuv420ColorImage.Range.FULL, 235, 128, 128));
        int red = rgb(Yuv420ColorImage.Range.LIMITED, 81, 90, 240);
        // Red is checked with a tolerance of 5 on each channel rather than exact values.
        assertTrue(Integer.toHexString(red), (red >> 16) > 250 && ((red >> 8) & 255) < 5 && (red & 255) < 5);
        // A crop at (1, 1) reads chroma of the full frame: pixel (0, 0) is frame pixel (1, 1).
        byte[] u = {(byte) 128, (byte) 128, (byte) 128, (byte) 90};
        byte[] v = {(byte) 128, (byte) 128, (byte) 128, (byte) 240};
        Yuv420ColorImage crop = new Yuv420ColorImage(2, 2, 1, 1, new byte[]{81, 81, 81, 81},
                ByteBuffer.wrap(u), 2, 1, ByteBuffer.wrap(v), 2, 1);
        // Crop pixel (1, 1) is frame pixel (2, 2), whose chroma sample is the last entry, 90 and
        // 240, so red comes out at 0xFF.
        assertEquals(0xFF, (crop.rgbAt(1, 1) >> 16) & 0xFF);
        // Crop pixels (0, 0) and (1, 0) fall on chroma samples that are both 128, so their blue
        // channels match.
        assertEquals(crop.rgbAt(0, 0) & 0xFF, crop.rgbAt(1, 0) & 0xFF);
        // Chroma buffers must hold every sample the frame needs: for a 4 by 4 frame with these
        // strides that is four bytes, so a 3-byte U buffer is refused.
        assertThrows(IllegalArgumentException.class, () -> new Yuv420ColorImage(4, 4, 0, 0, new byte[16],
                ByteBuffer.wrap(new byte[3]), 2, 1, ByteBuffer.wrap(new byte[4]), 2, 1));
    }

    @Test
    public void largestFramesStillFitOneQrCode() {
        String name = "n".repeat(400);
        String type = "t".repeat(300);
        // Data of twice MAX_CHUNK_SIZE bytes, all 0xFF, with a 400-character name and a
        // 300-character type make a large first frame in each mode tried.
        byte[] data = new byte[TransferSender.MAX_CHUNK_SIZE * 2];
        Arrays.fill(data, (byte) 0xFF);
        for (OpticalSender.Mode mode : new OpticalSender.Mode[]{OpticalSender.Mode.LEGACY, OpticalSender.Mode.MONO_RS}) {
            String frame = new OpticalSender(data, name, type, 1024, mode).planesAt(0).get(0);
            // Encoding at 4096 pixels returns a matrix that wide, showing the frame fit in one
            // code.
            assertEquals(4096, QrBitmapEncoder.encodeMatrix(frame, 4096).getWidth());
        }
        // Refused inputs: 2405 characters at 4096 pixels, a text containing é at 400, and 1005
        // characters at only 100 pixels.
        assertThrows(IllegalArgumentException.class, () -> QrBitmapEncoder.encodeMatrix("QRS1:" + "x".repeat(2400), 4096));
        assertThrows(IllegalArgumentException.class, () -> QrBitmapEncoder.encodeMatrix("QRS1:é", 400));
        assertThrows(IllegalArgumentException.class, () -> QrBitmapEncoder.encodeMatrix("QRS1:" + "x".repeat(1000), 100));
    }
}
