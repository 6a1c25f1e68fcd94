/*
 * Turns an ASCII text frame into a square black-and-white QR image for display. encodeMatrix
 * validates the text and size and asks ZXing for a matrix exactly dimensionPx wide, and encode
 * copies that matrix pixel by pixel into an ARGB bitmap. Invalid input and payloads that do not
 * fit surface as IllegalArgumentException.
 */
package ro.renvarex.qrsend.camera;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;

/** Builds a crisp black-and-white QR bitmap from ASCII frame text. */
public final class QrBitmapEncoder {
    private QrBitmapEncoder() {
    }

    /** Encodes {@code frame} into a square black-and-white bitmap. */
    public static Bitmap encode(String frame, int dimensionPx) {
        BitMatrix matrix = encodeMatrix(frame, dimensionPx);
        int width = matrix.getWidth();
        // multiplyExact guards the pixel count; with the 4096 cap the array holds at most
        // 16,777,216 ints.
        int[] pixels = new int[Math.multiplyExact(width, width)];
        for (int y = 0; y < width; y++) {
            for (int x = 0; x < width; x++) {
                // Set modules become opaque black and clear ones opaque white, stored row-major as
                // createBitmap expects.
                pixels[y * width + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        return Bitmap.createBitmap(pixels, width, width, Bitmap.Config.ARGB_8888);
    }

    /** Exposes the matrix so tests can verify the QR data without decoding UI pixels. */
    static BitMatrix encodeMatrix(String frame, int dimensionPx) {
        if (frame == null || frame.isEmpty()) {
            throw new IllegalArgumentException("Textul QR nu poate fi gol.");
        }
        if (dimensionPx <= 0 || dimensionPx > 4096) {
            throw new IllegalArgumentException(
                    "Dimensiunea QR trebuie să fie între 1 și 4096 pixeli.");
        }
        for (int index = 0; index < frame.length(); index++) {
            if (frame.charAt(index) > 0x7F) {
                throw new IllegalArgumentException(
                        "Cadrul QR trebuie să conțină numai caractere ASCII.");
            }
        }

        EnumMap<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        // Level M error correction, a four-module quiet zone and US-ASCII, matching the ASCII
        // check above.
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
        hints.put(EncodeHintType.MARGIN, 4);
        hints.put(EncodeHintType.CHARACTER_SET, "US-ASCII");
        try {
            BitMatrix matrix = new QRCodeWriter().encode(
                    frame, BarcodeFormat.QR_CODE,
                    dimensionPx, dimensionPx, hints);
            // The writer scales the symbol to the requested size but returns a larger matrix when
            // the symbol plus quiet zone needs more modules than there are pixels; that case is
            // rejected rather than drawn oversize.
            if (matrix.getWidth() != dimensionPx
                    || matrix.getHeight() != dimensionPx) {
                throw new IllegalArgumentException(
                        "Dimensiunea aleasă este prea mică pentru acest cadru QR.");
            }
            return matrix;
        } catch (WriterException exc) {
            throw new IllegalArgumentException(
                    "Cadrul conține prea multe date pentru un cod QR.", exc);
        }
    }
}
