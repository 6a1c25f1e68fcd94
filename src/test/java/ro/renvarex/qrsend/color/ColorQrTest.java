/*
 * Checks that ColorQr draws colour planes into one square image that ColorQrDecoder reads back in
 * order. It also checks that an image whose blue channel is lost still gives the two planes it can
 * read, and that the encoder throws on input it refuses.
 */
package ro.renvarex.qrsend.color;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import ro.renvarex.qrsend.transport.OpticalSender;

public class ColorQrTest {
    private static final List<String> FRAMES = new OpticalSender(new byte[2000], "a.bin", "x/y", 256,
            OpticalSender.Mode.COLOR8).planesAt(0);

    @Test
    public void threePlanesDecodeAndALostBlueChannelKeepsRedAndGreen() {
        ArgbImage image = ColorQr.encode(FRAMES, 900);
        assertEquals(FRAMES, ColorQrDecoder.decode(new ArgbImage(900, 900, image.pixels)).texts);
        // Blue copies green everywhere, as when glare washes blue out: eight colours collapse to four.
        int[] pixels = image.pixels.clone();
        // Keeps alpha, red and green and writes the green byte over the blue one, so 0xFF12AB34
        // becomes 0xFF12ABAB.
        for (int i = 0; i < pixels.length; i++) pixels[i] = (pixels[i] & 0xFFFFFF00) | ((pixels[i] >> 8) & 0xFF);
        ColorQrDecoder.DecodeResult result = ColorQrDecoder.decode(new ArgbImage(900, 900, pixels));
        assertEquals(4, result.telemetry.paletteColors);
        // Only the texts that can still be read come back, in plan order, which here are the first
        // two.
        assertEquals(FRAMES.subList(0, 2), result.texts);
    }

    @Test
    public void encoderRefusesWhatCannotBeShown() {
        // A single plane, or two hand-written strings that only share the frame prefix, each give
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> ColorQr.encode(FRAMES.subList(0, 1), 900));
        assertThrows(IllegalArgumentException.class, () -> ColorQr.encode(Arrays.asList("QRS1:a", "QRS1:b"), 900));
        // Under two pixels a module.
        assertThrows(IllegalArgumentException.class, () -> ColorQr.encode(FRAMES, 150));
    }
}
