/*
 * Holds an ARGB pixel array as a ColorImage, either wrapped from caller pixels or built by the
 * colour QR encoder together with its layout metadata, and derives an 8-bit luminance plane lazily
 * on first request.
 */
package ro.renvarex.qrsend.color;

/** ARGB pixel image, as produced by the colour QR encoder or wrapped from pixels. */
public final class ArgbImage implements ColorImage {
    public final int width;
    public final int height;
    public final int[] pixels;
    // Encoder metadata; zero when the image was wrapped from plain pixels.
    public final int dimension;
    public final int version;
    public final int scale;
    public final int planes;
    private byte[] luminance;

    public ArgbImage(int width, int height, int[] pixels) {
        this(width, height, pixels, 0, 0, 0, 0);
    }

    ArgbImage(int width, int height, int[] pixels, int dimension,
              int version, int scale, int planes) {
        if (width <= 0 || height <= 0 || pixels == null
                || (long) width * height != pixels.length) {
            throw new IllegalArgumentException("Invalid image dimensions");
        }
        this.width = width;
        this.height = height;
        // The array is kept by reference, not copied, so later writes by the caller change this
        // image and any luminance computed after them.
        this.pixels = pixels;
        this.dimension = dimension;
        this.version = version;
        this.scale = scale;
        this.planes = planes;
    }

    @Override
    public int width() {
        return width;
    }

    @Override
    public int height() {
        return height;
    }

    @Override
    public int rgbAt(int x, int y) {
        return pixels[y * width + x];
    }

    /** Luma is computed once and cached. */
    @Override
    public synchronized byte[] luminance() {
        if (luminance == null) {
            luminance = new byte[pixels.length];
            for (int i = 0; i < pixels.length; i++) {
                int v = pixels[i];
                // The weights sum to 1024, so the rounded >> 10 keeps white at 255:
                // (255*1024+512)>>10 = 255. Synchronization makes concurrent callers share one
                // cached array.
                luminance[i] = (byte) ((((v >>> 16) & 255) * 306
                        + ((v >>> 8) & 255) * 601
                        + (v & 255) * 117 + 512) >> 10);
            }
        }
        return luminance;
    }
}
