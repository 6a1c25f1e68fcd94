package ro.renvarex.qrsend.color;

/** Read-only RGB source with a luminance plane. */
public interface ColorImage {
    /**
     * Sizes are in pixels; luminance index is y × width + x.
     */
    int width();

    int height();

    /** Colour of the pixel at (x, y) as ARGB. */
    int rgbAt(int x, int y);

    /** Row-major 8-bit luminance, one byte per pixel. */
    byte[] luminance();
}
