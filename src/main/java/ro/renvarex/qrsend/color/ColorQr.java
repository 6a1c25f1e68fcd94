/*
 * Packs two or three ASCII frames into one colour QR image. Each frame is measured at level M,
 * then all are re-encoded at the largest version any of them needs so their module grids align,
 * and each plane drives an RGB channel of every module. The symbol is centred inside a wide border
 * that also carries eight calibration swatches above and eight below, and the result is returned
 * as an ArgbImage with its layout metadata.
 */
package ro.renvarex.qrsend.color;

import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;

/** Encodes two or three QR frames as the colour planes of one image. */
public final class ColorQr {
    /** Border around the data modules, in modules. */
    public static final int BORDER_MODULES = 10;
    public static final int SWATCH_MODULES = 3;
    public static final int SWATCH_OFFSET = 7;
    public static final int LOW = 24;
    public static final int HIGH = 232;

    private ColorQr() {
    }

    /** Encodes two or three frames at a shared QR version into one ARGB image. */
    public static ArgbImage encode(List<String> frames, int imageSize) {
        if (frames == null || (frames.size() != 2 && frames.size() != 3)) {
            throw new IllegalArgumentException(
                    "Color QR requires two or three frames");
        }
        if (imageSize < 1 || imageSize > 4096) {
            throw new IllegalArgumentException(
                    "Image size must be between 1 and 4096");
        }
        try {
            int version = 1;
            for (String frame : frames) {
                validateFrame(frame);
                // This first pass only measures: Encoder picks the smallest version for each
                // frame, and the maximum is kept.
                version = Math.max(version, Encoder.encode(frame,
                        ErrorCorrectionLevel.M).getVersion()
                        .getVersionNumber());
            }

            EnumMap<EncodeHintType, Object> hints =
                    new EnumMap<>(EncodeHintType.class);
            // Lock all planes to the widest payload's version so the module
            // grids line up.
            hints.put(EncodeHintType.QR_VERSION, version);
            ByteMatrix[] planes = new ByteMatrix[3];
            for (int i = 0; i < frames.size(); i++) {
                planes[i] = Encoder.encode(frames.get(i),
                        ErrorCorrectionLevel.M, hints).getMatrix();
            }
            if (frames.size() == 2) {
                // With two frames the third channel repeats the second plane, so green and blue
                // carry the same bits.
                planes[2] = planes[1];
            }

            int data = planes[0].getWidth();
            int total = data + 2 * BORDER_MODULES;
            // Example: version 1 gives 21 data modules and 41 in total; at 400 pixels the scale is
            // 9 and the origin is (400-369)/2+90 = 105.
            int scale = imageSize / total;
            if (scale < 2) {
                throw new IllegalArgumentException(
                        "Color QR needs at least two pixels per module; "
                                + "reduce density or enlarge it");
            }
            int origin = (imageSize - total * scale) / 2
                    + BORDER_MODULES * scale;
            int[] pixels = new int[imageSize * imageSize];
            Arrays.fill(pixels, palette(0b111));
            for (int y = 0; y < data; y++) {
                for (int x = 0; x < data; x++) {
                    // A light module (value 0) sets its plane's bit and drives that channel HIGH,
                    // while a dark one leaves it LOW. Plane 0 maps to red, 1 to green and 2 to
                    // blue, and an all-light module matches the background fill.
                    int cmy =
                            (planes[0].get(x, y) == 0 ? 0b100 : 0)
                            | (planes[1].get(x, y) == 0 ? 0b010 : 0)
                            | (planes[2].get(x, y) == 0 ? 0b001 : 0);
                    fill(pixels, imageSize, origin + x * scale,
                            origin + y * scale, scale, scale, palette(cmy));
                }
            }
            // Eight colour swatches above and below the symbol.
            for (int index = 0; index < 8; index++) {
                // Swatch centres sit at module x = data*(index+0.5)/8 and 7 modules beyond the
                // symbol's top or bottom edge; subtracting 1.5 centres the 3-module square. In the
                // example above, index 0 at the top lands at pixel (103, 29) and is 27 pixels
                // wide.
                double x = data * (index + 0.5) / 8.0;
                for (double y : new double[] {
                        -SWATCH_OFFSET, data + SWATCH_OFFSET }) {
                    int px = origin + (int) Math.floor(scale * (x - 1.5) + 0.5);
                    int py = origin + (int) Math.floor(scale * (y - 1.5) + 0.5);
                    // palette(index) walks all eight channel combinations, so each swatch shows
                    // one possible module colour.
                    fill(pixels, imageSize, px, py, scale * SWATCH_MODULES,
                            scale * SWATCH_MODULES, palette(index));
                }
            }
            return new ArgbImage(imageSize, imageSize, pixels, data, version,
                    scale, frames.size());
        } catch (WriterException exc) {
            throw new IllegalArgumentException(
                    "Frame exceeds QR capacity at correction level M", exc);
        }
    }

    private static void validateFrame(String frame) {
        // Frames must carry the QRS2: prefix plus at least one more character, and must contain
        // only ASCII.
        if (frame == null || !frame.startsWith("QRS2:")
                || frame.length() <= 5) {
            throw new IllegalArgumentException("Expected a QRS2 ASCII frame");
        }
        for (int index = 0; index < frame.length(); index++) {
            if (frame.charAt(index) > 0x7F) {
                throw new IllegalArgumentException("Frame must be ASCII");
            }
        }
    }

    private static void fill(int[] pixels, int imageSize, int x, int y,
                             int width, int height, int argb) {
        // Rejects rectangles that reach past the image instead of clipping them.
        if (x < 0 || y < 0 || x + width > imageSize || y + height > imageSize) {
            throw new IllegalArgumentException("Calibration patch outside image");
        }
        for (int row = y; row < y + height; row++) {
            int offset = row * imageSize + x;
            Arrays.fill(pixels, offset, offset + width, argb);
        }
    }

    static int palette(int cmy) {
        // Each bit selects HIGH (232) or LOW (24) for one channel; for example, 0b011 gives red 24
        // and green and blue 232.
        int r = (cmy & 0b100) == 0 ? LOW : HIGH;
        int g = (cmy & 0b010) == 0 ? LOW : HIGH;
        int b = (cmy & 0b001) == 0 ? LOW : HIGH;
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }
}
