/*
 * Presents a cropped region of a YUV 4:2:0 camera frame as a ColorImage. Luminance comes from a
 * crop-sized array, while the two chroma planes are read from buffers covering the whole frame
 * using row and pixel strides. The constructor validates the geometry, checks that the farthest
 * chroma sample exists and picks integer coefficients for the matrix and range. rgbAt then
 * converts one pixel at a time without allocating.
 */
package ro.renvarex.qrsend.camera;

import java.nio.ByteBuffer;

import ro.renvarex.qrsend.color.ColorImage;

/** Exposes a YUV 4:2:0 frame as a colour image, converting pixels on demand. */
public final class Yuv420ColorImage implements ColorImage {
    public enum Matrix {
        BT601,
        BT709
    }

    public enum Range {
        LIMITED,
        FULL
    }

    private final int width;
    private final int height;
    private final int left;
    private final int top;
    private final byte[] luminance;
    private final ByteBuffer u;
    private final ByteBuffer v;
    private final int uBase;
    private final int vBase;
    private final int uRow;
    private final int vRow;
    private final int uPixel;
    private final int vPixel;
    private final int yOffset;
    private final int yScale;
    private final int redV;
    private final int greenU;
    private final int greenV;
    private final int blueU;

    public Yuv420ColorImage(int width, int height, int left, int top,
                            byte[] luminance, ByteBuffer u,
                            int uRow, int uPixel, ByteBuffer v,
                            int vRow, int vPixel) {
        this(width, height, left, top, luminance, u, uRow, uPixel, v, vRow, vPixel,
                Matrix.BT601, Range.LIMITED);
    }

    public Yuv420ColorImage(int width, int height, int left, int top,
                            byte[] luminance, ByteBuffer u,
                            int uRow, int uPixel, ByteBuffer v,
                            int vRow, int vPixel,
                            Matrix matrix, Range range) {
        if (luminance == null || u == null || v == null || matrix == null
                || range == null
                || width <= 0 || height <= 0 || left < 0 || top < 0
                || luminance.length < (long) width * height
                || uRow <= 0 || vRow <= 0 || uPixel <= 0 || vPixel <= 0) {
            throw new IllegalArgumentException("Invalid YUV image");
        }
        this.width = width;
        this.height = height;
        this.left = left;
        this.top = top;
        this.luminance = luminance;
        // Duplicates share content but keep their own position, so later position changes by the
        // caller do not shift the bases captured below; reads use absolute get and leave the
        // position alone.
        this.u = u.duplicate();
        this.v = v.duplicate();
        uBase = u.position();
        vBase = v.position();
        this.uRow = uRow;
        this.vRow = vRow;
        this.uPixel = uPixel;
        this.vPixel = vPixel;
        // Chroma is indexed by absolute frame coordinates halved, so the last sample is at
        // ((left+width-1)/2, (top+height-1)/2); for example, a 640x480 crop at the origin needs
        // the sample at row 239, column 319 to lie below the limit.
        long maxChroma = (left + (long) width - 1) / 2;
        long maxChromaRow = (top + (long) height - 1) / 2;
        if (uBase + maxChromaRow * uRow + maxChroma * uPixel >= u.limit()
                || vBase + maxChromaRow * vRow + maxChroma * vPixel >= v.limit()) {
            throw new IllegalArgumentException("Truncated chroma plane");
        }
        // Coefficients are fixed point scaled by 256, undone by the rounded >> 8 in rgbAt; limited
        // range subtracts 16 from luma and stretches it by 298/256.
        yOffset = range == Range.FULL ? 0 : 16;
        yScale = range == Range.FULL ? 256 : 298;
        if (matrix == Matrix.BT709) {
            redV = range == Range.FULL ? 403 : 459;
            greenU = range == Range.FULL ? 48 : 55;
            greenV = range == Range.FULL ? 120 : 136;
            blueU = range == Range.FULL ? 475 : 541;
        } else {
            redV = range == Range.FULL ? 359 : 409;
            greenU = range == Range.FULL ? 88 : 100;
            greenV = range == Range.FULL ? 183 : 208;
            blueU = range == Range.FULL ? 454 : 516;
        }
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
    public byte[] luminance() {
        return luminance;
    }

    @Override
    public int rgbAt(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IndexOutOfBoundsException("Pixel");
        }
        int absoluteX = left + x;
        int absoluteY = top + y;
        int chromaX = absoluteX / 2;
        int chromaY = absoluteY / 2;
        // Luma is indexed relative to the crop, unlike chroma, and values under the limited-range
        // floor clamp to zero. Example with limited range and neutral chroma: luma 235 gives
        // (298*219+128)>>8 = 255, and luma 16 gives 0.
        int yValue = Math.max(0,
                (luminance[y * width + x] & 0xFF) - yOffset);
        int cb = (u.get(uBase + chromaY * uRow + chromaX * uPixel) & 0xFF) - 128;
        int cr = (v.get(vBase + chromaY * vRow + chromaX * vPixel) & 0xFF) - 128;
        // Saturated chroma can push results outside 0 to 255, hence the clamp before packing.
        int r = clamp((yScale * yValue + redV * cr + 128) >> 8);
        int green = clamp((yScale * yValue - greenU * cb
                - greenV * cr + 128) >> 8);
        int blue = clamp((yScale * yValue + blueU * cb + 128) >> 8);
        return 0xFF000000 | (r << 16) | (green << 8) | blue;
    }

    private static int clamp(int value) {
        return Math.min(255, Math.max(0, value));
    }
}
