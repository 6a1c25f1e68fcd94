/*
 * Decodes a colour QR image by finding the QR geometry in its luminance plane with ZXing, then
 * reading each module's RGB colour through a perspective transform. Each colour is matched against
 * calibration swatches taken from strips above and below the grid, and the matched colour index is
 * split into up to three monochrome bit matrices that are decoded separately. decode first tries
 * the single detector and, only if that yields no text, tries up to three geometries from the
 * multi detector, keeping the best candidate and adding up their sampling counts and times. Only
 * texts starting with QRS1: or QRS2: are accepted, and if no colour plane decodes, the detector's
 * own grid is tried as a monochrome fallback. Each geometry gets a fresh Sampler, whose pixel
 * counter feeds the Telemetry attached to every DecodeResult.
 */
package ro.renvarex.qrsend.color;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DetectorResult;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.common.PerspectiveTransform;
import com.google.zxing.multi.qrcode.detector.MultiDetector;
import com.google.zxing.qrcode.decoder.Decoder;
import com.google.zxing.qrcode.detector.Detector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ColorQrDecoder {
    /**
     * Smallest Euclidean RGB distance, on the 0–255 channel scale, allowed between any two
     * expected palette colours; below it the palette counts as collapsed and the grid as
     * uncalibrated.
     */
    private static final double MIN_PALETTE_DISTANCE = 24.0;
    /**
     * Bits 4, 2 and 1 of an index select the first, second and third plane; in FOUR_COLORS (000,
     * 011, 100, 111) bits 2 and 1 always agree, so the last two planes carry identical bits.
     */
    private static final int[] EIGHT_COLORS = {0, 1, 2, 3, 4, 5, 6, 7};
    private static final int[] FOUR_COLORS = {0, 3, 4, 7};
    /**
     * Offsets in module units: the module centre plus four points 0.16 module away along each
     * axis, averaged into one colour per module.
     */
    private static final float[][] MODULE_SAMPLES = {
            {0.0f, 0.0f},
            {-0.16f, 0.0f}, {0.16f, 0.0f},
            {0.0f, -0.16f}, {0.0f, 0.16f}
    };

    /**
     * Throws IllegalArgumentException for a null or empty image, or for a luminance array that is
     * not exactly width times height bytes; the long multiplication keeps very large images from
     * overflowing int.
     */
    public static DecodeResult decode(ColorImage image) {
        long start = System.nanoTime();
        if (image == null || image.width() < 1 || image.height() < 1) {
            throw new IllegalArgumentException("Image is required");
        }
        int width = image.width();
        int height = image.height();
        byte[] y = image.luminance();
        if (y == null || (long) width * height != y.length) {
            throw new IllegalArgumentException("Expected a packed luminance plane");
        }

        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // TRY_HARDER is shared by the single detector, the multi detector and every Decoder call
        // below.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        BitMatrix binary;
        DetectorResult detection = null;
        try {
            // The whole plane is binarized once and the same matrix feeds both detectors; if
            // binarization throws, decode returns NO_GEOMETRY with zero counts at once.
            binary = new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(y, width, height, 0, 0, width, height, false)))
                    .getBlackMatrix();
        } catch (ReaderException ignored) {
            long finished = System.nanoTime() - start;
            return result(new LinkedHashSet<>(), false, false, 0, 0, 0, 0, 0, 0,
                    finished, 0, 0, finished, "NO_GEOMETRY");
        }
        try {
            // A failed single detection is not fatal: detection stays null and the multi-detector
            // search below still runs.
            detection = new Detector(binary).detect(hints);
        } catch (ReaderException ignored) {
        }
        // Covers binarization plus the single detection and is reported as the first pass's
        // detection time.
        long prefix = System.nanoTime() - start;
        DecodeResult result = detection == null
                ? result(new LinkedHashSet<>(), false, false, 0, 0, 0, 0, 0, 0,
                prefix, 0, 0, prefix, "NO_GEOMETRY")
                : decodeGeometry(image, detection, hints, start, prefix);
        // Returning here keeps the first pass's telemetry unchanged, with detectorPasses 1.
        if (!result.texts.isEmpty()) return result;

        long searchStart = System.nanoTime();
        DetectorResult[] detections;
        try {
            detections = new MultiDetector(binary).detectMulti(hints);
        } catch (ReaderException ignored) {
            detections = new DetectorResult[0];
        }
        long searchNanos = System.nanoTime() - searchStart;
        // Counters start from the first pass so the final telemetry covers every geometry
        // attempted.
        int sampledPoints = result.telemetry.sampledPoints;
        long samplingNanos = result.telemetry.samplingNanos;
        long decodeNanos = result.telemetry.decodeNanos;
        for (int i = 0, end = Math.min(3, detections.length); i < end; i++) {
            // Skips a multi-detector result that matches the first pass, so the same geometry is
            // not sampled twice.
            if (sameGeometry(detection, detections[i])) continue;
            DecodeResult candidate = decodeGeometry(image, detections[i], hints, start, 0);
            sampledPoints += candidate.telemetry.sampledPoints;
            samplingNanos += candidate.telemetry.samplingNanos;
            decodeNanos += candidate.telemetry.decodeNanos;
            // A candidate with text always wins, and a calibrated candidate replaces an
            // uncalibrated result; at equal calibration the higher confidence wins, otherwise the
            // earlier result stays.
            if (!candidate.texts.isEmpty()
                    || (!result.calibrated && candidate.calibrated)) {
                result = candidate;
            } else if (result.calibrated == candidate.calibrated
                    && candidate.confidence > result.confidence) {
                result = candidate;
            }
            if (!result.texts.isEmpty()) break;
        }
        // The chosen result keeps its own dimension, reason and palette figures but gets the
        // summed counts and times, detectorPasses 2 and the search time.
        Telemetry telemetry = result.telemetry;
        return new DecodeResult(new LinkedHashSet<>(result.texts), result.detected,
                result.calibrated, result.confidence,
                new Telemetry(telemetry.dimension, telemetry.decodedPlanes, sampledPoints,
                        telemetry.minPaletteDistance, telemetry.uncertainFraction,
                        prefix + searchNanos, samplingNanos, decodeNanos,
                        System.nanoTime() - start, telemetry.reason, 2, searchNanos,
                        telemetry.paletteColors));
    }

    /**
     * Two detections match when grid widths and point counts agree and every corresponding point
     * lies within one pixel; a null primary, from a failed first pass, never matches.
     */
    private static boolean sameGeometry(DetectorResult primary, DetectorResult candidate) {
        if (primary == null || primary.getBits().getWidth() != candidate.getBits().getWidth()
                || primary.getPoints().length != candidate.getPoints().length) return false;
        for (int i = 0; i < primary.getPoints().length; i++) {
            if (ResultPoint.distance(primary.getPoints()[i], candidate.getPoints()[i]) > 1.0f) {
                return false;
            }
        }
        return true;
    }

    /**
     * Always reports detected true, and the reason moves from CALIBRATION_OUTSIDE_IMAGE or
     * PALETTE_COLLAPSED to NO_VALID_COLOR_PLANE or MODULE_OUTSIDE_IMAGE, then to COLOR,
     * COLOR_PARTIAL or MONOCHROME_FALLBACK as stages succeed.
     */
    private static DecodeResult decodeGeometry(ColorImage image, DetectorResult detection,
            Map<DecodeHintType, Object> hints, long start, long detectionNanos) {
        Set<String> texts = new LinkedHashSet<>();
        int dimension = detection.getBits().getWidth();
        PerspectiveTransform fixedTransform = transformFor(detection.getPoints(), dimension);
        Sampler sampler = new Sampler(image, fixedTransform);
        long samplingStart = System.nanoTime();
        double[][][] palettes = readPalette(sampler, dimension);
        int[] paletteValues = EIGHT_COLORS;
        // An unreadable palette reports a distance of 0.0, which also leaves calibrated false.
        double minDistance = palettes == null ? 0.0 : minPaletteDistance(palettes, paletteValues);
        // The four-colour subset is taken only if it clears the threshold; otherwise the
        // eight-colour distance stays and the grid is uncalibrated.
        if (palettes != null && minDistance < MIN_PALETTE_DISTANCE) {
            double fourColorDistance = minPaletteDistance(palettes, FOUR_COLORS);
            if (fourColorDistance >= MIN_PALETTE_DISTANCE) {
                paletteValues = FOUR_COLORS;
                minDistance = fourColorDistance;
            }
        }
        boolean calibrated = palettes != null && minDistance >= MIN_PALETTE_DISTANCE;
        String reason = palettes == null ? "CALIBRATION_OUTSIDE_IMAGE" : "PALETTE_COLLAPSED";
        double confidence = 0.0;
        double uncertainFraction = 0.0;

        BitMatrix[] planes = null;
        if (calibrated) {
            planes = new BitMatrix[] {
                    new BitMatrix(dimension), new BitMatrix(dimension), new BitMatrix(dimension)
            };
            double[][] expected = new double[8][3];
            boolean outsideImage = false;
            int uncertainModules = 0;
            double certaintySum = 0.0;
            for (int row = 0; row < dimension && !outsideImage; row++) {
                // Blend the top and bottom calibration strips by the row's vertical position.
                double t = ((row + 0.5) + ColorQr.SWATCH_OFFSET)
                        / (dimension + 2.0 * ColorQr.SWATCH_OFFSET);
                // t is the row centre's position between the two strips, 0 at the top strip and 1
                // at the bottom, so rows near the middle mix both strips about equally.
                for (int color = 0; color < 8; color++) {
                    for (int channel = 0; channel < 3; channel++) {
                        expected[color][channel] =
                                palettes[0][color][channel] * (1.0 - t)
                                        + palettes[1][color][channel] * t;
                    }
                }
                for (int col = 0; col < dimension; col++) {
                    // One sample outside the image abandons the whole grid: the planes are
                    // dropped, confidence stays 0 and the reason becomes MODULE_OUTSIDE_IMAGE.
                    double[] module = sampler.module(col + 0.5f, row + 0.5f);
                    if (module == null) {
                        outsideImage = true;
                        break;
                    }
                    int best = 0;
                    double bestDistance = Double.POSITIVE_INFINITY;
                    double secondDistance = Double.POSITIVE_INFINITY;
                    // Keeps the nearest and second-nearest expected colour by squared distance;
                    // only indices in the chosen palette compete.
                    for (int candidate : paletteValues) {
                        double distance = distanceSquared(module, expected[candidate]);
                        if (distance < bestDistance) {
                            secondDistance = bestDistance;
                            bestDistance = distance;
                            best = candidate;
                        } else if (distance < secondDistance) {
                            secondDistance = distance;
                        }
                    }
                    // Squared distances are compared, so the square root gives a ratio of plain
                    // distances: best 100 and second 400 give ratio 0.25, root 0.5 and certainty
                    // 0.5, while a tie gives 0.
                    double ratio = bestDistance / Math.max(secondDistance, 1e-9);
                    double certainty = Math.max(0.0, 1.0 - Math.sqrt(ratio));
                    certaintySum += certainty;
                    // The limit is (0.6 × minDistance)² in squared units: with minDistance 30 it
                    // is 324, so a module more than 18 away from its best colour counts as
                    // uncertain.
                    double clearWin = minDistance * minDistance * 0.36;
                    if (certainty < 0.25 || bestDistance > clearWin) uncertainModules++;
                    // Each colour index carries one bit per plane; a cleared bit is a dark module.
                    if ((best & 4) == 0) planes[0].set(col, row);
                    // For example index 5 (binary 101) leaves the first and third planes light and
                    // marks only the second plane dark.
                    if ((best & 2) == 0) planes[1].set(col, row);
                    if ((best & 1) == 0) planes[2].set(col, row);
                }
            }
            if (!outsideImage) {
                // Confidence and the uncertain share are averaged over all dimension² modules.
                double total = dimension * dimension;
                confidence = certaintySum / total;
                uncertainFraction = uncertainModules / total;
                reason = "NO_VALID_COLOR_PLANE";
            } else {
                planes = null;
                reason = "MODULE_OUTSIDE_IMAGE";
            }
        }
        long samplingNanos = System.nanoTime() - samplingStart;

        long decodeStart = System.nanoTime();
        int decodedPlanes = 0;
        if (planes != null) {
            // With the four-colour palette the second and third planes hold the same bits,
            // so only two planes are decoded.
            int activePlanes = paletteValues.length == 4 ? 2 : 3;
            // Planes are decoded independently; identical texts merge in the set but each still
            // counts towards decodedPlanes.
            for (int plane = 0; plane < activePlanes; plane++) {
                String text = decodeMatrix(planes[plane], hints);
                if (text != null) {
                    texts.add(text);
                    decodedPlanes++;
                }
            }
            if (decodedPlanes > 0) {
                // COLOR needs every active plane to decode; any smaller positive count is
                // COLOR_PARTIAL.
                reason = decodedPlanes == activePlanes ? "COLOR" : "COLOR_PARTIAL";
            }
        }
        // Also runs when calibration failed or the planes were dropped, using the detector's own
        // sampled bits with no colour information.
        if (texts.isEmpty()) {
            // Fall back to the detector's own monochrome grid.
            String text = decodeMatrix(detection.getBits(), hints);
            if (text != null) {
                texts.add(text);
                decodedPlanes = 1;
                reason = "MONOCHROME_FALLBACK";
            }
        }
        long decodeNanos = System.nanoTime() - decodeStart;
        // paletteColors is 0 whenever the grid is uncalibrated, whichever palette was last tried.
        return new DecodeResult(texts, true, calibrated, confidence,
                new Telemetry(dimension, decodedPlanes, sampler.sampledPoints, minDistance,
                        uncertainFraction, detectionNanos, samplingNanos, decodeNanos,
                        System.nanoTime() - start, reason, 1, 0L,
                        calibrated ? paletteValues.length : 0
                ));
    }

    /**
     * Uses the shorter Telemetry constructor, so detectorPasses is 1, fallback search time 0 and
     * paletteColors 0.
     */
    private static DecodeResult result(Set<String> texts, boolean detected, boolean calibrated,
            double confidence, int dimension, int decodedPlanes, int sampledPoints,
            double minPaletteDistance, double uncertainFraction, long detectionNanos,
            long samplingNanos, long decodeNanos, long totalNanos, String reason) {
        return new DecodeResult(texts, detected, calibrated, confidence, new Telemetry(dimension,
                decodedPlanes, sampledPoints, minPaletteDistance, uncertainFraction,
                detectionNanos, samplingNanos, decodeNanos, totalNanos, reason));
    }

    /**
     * Returns null both when ZXing cannot decode the matrix and when the decoded text lacks the
     * QRS1: or QRS2: prefix.
     */
    private static String decodeMatrix(BitMatrix matrix, Map<DecodeHintType, Object> hints) {
        try {
            String text = new Decoder().decode(matrix, hints).getText();
            return text != null && (text.startsWith("QRS1:") || text.startsWith("QRS2:"))
                    ? text : null;
        } catch (ReaderException ignored) {
            return null;
        }
    }

    /**
     * Fills palettes[edge][colour] with averaged RGB, edge 0 being the top strip and 1 the bottom;
     * returns null as soon as any swatch sample leaves the image.
     */
    private static double[][][] readPalette(Sampler sampler, int dimension) {
        double[][][] palettes = new double[2][8][];
        for (int edge = 0; edge < 2; edge++) {
            // Calibration strips sit seven modules above and below the grid, one swatch per colour.
            float y = edge == 0 ? -ColorQr.SWATCH_OFFSET : dimension + ColorQr.SWATCH_OFFSET;
            for (int color = 0; color < 8; color++) {
                // Centres eight equal swatches across the grid width: with dimension 21, colour 0
                // sits at 1.3125 and colour 7 at 19.6875 modules.
                float x = dimension * (color + 0.5f) / 8.0f;
                palettes[edge][color] = sampler.patch(x, y);
                if (palettes[edge][color] == null) return null;
            }
        }
        return palettes;
    }

    /**
     * Gives the smallest Euclidean distance between any two listed colours, checked at the top
     * strip, the even blend and the bottom strip (alpha 0, 0.5, 1); other blends are not checked.
     */
    private static double minPaletteDistance(double[][][] palettes, int[] paletteValues) {
        double min = Double.POSITIVE_INFINITY;
        double[] alphas = {0.0, 0.5, 1.0};
        for (double alpha : alphas) {
            for (int i = 0; i < paletteValues.length; i++) {
                for (int j = i + 1; j < paletteValues.length; j++) {
                    double sum = 0.0;
                    for (int channel = 0; channel < 3; channel++) {
                        double expectedI =
                                palettes[0][paletteValues[i]][channel] * (1.0 - alpha)
                                        + palettes[1][paletteValues[i]][channel] * alpha;
                        double expectedJ =
                                palettes[0][paletteValues[j]][channel] * (1.0 - alpha)
                                        + palettes[1][paletteValues[j]][channel] * alpha;
                        double delta = expectedI - expectedJ;
                        sum += delta * delta;
                    }
                    min = Math.min(min, Math.sqrt(sum));
                }
            }
        }
        return min;
    }

    private static double distanceSquared(double[] a, double[] b) {
        double red = a[0] - b[0];
        double green = a[1] - b[1];
        double blue = a[2] - b[2];
        return red * red + green * green + blue * blue;
    }
    /**
     * Points arrive in ZXing's order of bottom-left, top-left and top-right finder plus an
     * optional alignment pattern, and the module-space quadrilateral is mapped onto them so the
     * transform turns module coordinates into pixel coordinates.
     */
    private static PerspectiveTransform transformFor(ResultPoint[] points, int dimension) {
        // Finder pattern centres sit 3.5 modules in from the edges; a detected alignment
        // pattern sits three modules further in from the bottom-right corner.
        ResultPoint bottomLeft = points[0];
        ResultPoint topLeft = points[1];
        ResultPoint topRight = points[2];
        float farFinderCentre = dimension - 3.5f;
        // With dimension 25 and an alignment pattern, farFinderCentre is 21.5 and the fourth
        // corner maps to module (18.5, 18.5).
        float bottomRight = points.length > 3 ? farFinderCentre - 3.0f : farFinderCentre;
        // Without a fourth point the corner is completed as a parallelogram: top-right minus
        // top-left plus bottom-left.
        float fourthX = points.length > 3 ? points[3].getX()
                : topRight.getX() - topLeft.getX() + bottomLeft.getX();
        float fourthY = points.length > 3 ? points[3].getY()
                : topRight.getY() - topLeft.getY() + bottomLeft.getY();
        return PerspectiveTransform.quadrilateralToQuadrilateral(
                3.5f, 3.5f, farFinderCentre, 3.5f, bottomRight, bottomRight, 3.5f, farFinderCentre,
                topLeft.getX(), topLeft.getY(), topRight.getX(), topRight.getY(),
                fourthX, fourthY, bottomLeft.getX(), bottomLeft.getY());
    }

    /**
     * Keeps a reusable two-float scratch point that every call overwrites, and counts each pixel
     * it reads, palette patches included.
     */
    private static final class Sampler {
        private final ColorImage image;
        private final PerspectiveTransform transform;
        private final float[] point = new float[2];
        private int sampledPoints;

        Sampler(ColorImage image, PerspectiveTransform transform) {
            this.image = image;
            this.transform = transform;
        }

        /**
         * Averages the five MODULE_SAMPLES points, returning null as soon as any one of them falls
         * outside the image.
         */
        double[] module(float moduleX, float moduleY) {
            double[] sum = new double[3];
            for (float[] offset : MODULE_SAMPLES) {
                if (!add(sum, moduleX + offset[0], moduleY + offset[1])) return null;
            }
            for (int i = 0; i < 3; i++) sum[i] /= MODULE_SAMPLES.length;
            return sum;
        }

        /**
         * Samples a 3 × 3 grid spaced 0.6 module apart, a wider footprint than a module read, and
         * averages the nine pixels.
         */
        double[] patch(float moduleX, float moduleY) {
            double[] sum = new double[3];
            float[] offsets = {-0.60f, 0.0f, 0.60f};
            for (float dy : offsets) {
                for (float dx : offsets) {
                    if (!add(sum, moduleX + dx, moduleY + dy)) return null;
                }
            }
            for (int i = 0; i < 3; i++) sum[i] /= 9.0;
            return sum;
        }

        /**
         * Transforms the point in place, rejecting non-finite results and anything off the image;
         * casting to int picks the pixel that contains the point.
         */
        private boolean add(double[] sum, float x, float y) {
            point[0] = x;
            point[1] = y;
            transform.transformPoints(point);
            if (!Float.isFinite(point[0]) || !Float.isFinite(point[1])) return false;
            if (point[0] < 0 || point[1] < 0
                    || point[0] >= image.width() || point[1] >= image.height()) return false;
            // Only accepted pixels are counted; the value is unpacked with red in bits 16–23,
            // green in 8–15 and blue in 0–7.
            int color = image.rgbAt((int) point[0], (int) point[1]);
            sampledPoints++;
            sum[0] += (color >>> 16) & 0xff;
            sum[1] += (color >>> 8) & 0xff;
            sum[2] += color & 0xff;
            return true;
        }
    }

    public static final class Telemetry {
        public final int dimension;
        public final int version;
        public final int decodedPlanes;
        public final int sampledPoints;
        public final double minPaletteDistance;
        public final double uncertainFraction;
        public final long detectionNanos;
        public final long samplingNanos;
        public final long decodeNanos;
        public final long totalNanos;
        public final String reason;
        public final int detectorPasses;
        public final long fallbackDetectionNanos;
        public final int paletteColors;

        /**
         * Defaults detectorPasses to 1, fallback search time to 0 and paletteColors to 0.
         */
        private Telemetry(int dimension, int decodedPlanes, int sampledPoints,
                double minPaletteDistance, double uncertainFraction, long detectionNanos,
                long samplingNanos, long decodeNanos, long totalNanos, String reason) {
            this(dimension, decodedPlanes, sampledPoints, minPaletteDistance, uncertainFraction,
                    detectionNanos, samplingNanos, decodeNanos, totalNanos, reason, 1, 0, 0);
        }

        private Telemetry(int dimension, int decodedPlanes, int sampledPoints,
                double minPaletteDistance, double uncertainFraction, long detectionNanos,
                long samplingNanos, long decodeNanos, long totalNanos, String reason,
                int detectorPasses, long fallbackDetectionNanos, int paletteColors) {
            this.dimension = dimension;
            // Follows the QR size rule dimension = 17 + 4 × version, so 25 gives version 2; a
            // dimension of 0, meaning no geometry, gives 0.
            version = dimension == 0 ? 0 : (dimension - 17) / 4;
            this.decodedPlanes = decodedPlanes;
            this.sampledPoints = sampledPoints;
            this.minPaletteDistance = minPaletteDistance;
            this.uncertainFraction = uncertainFraction;
            this.detectionNanos = detectionNanos;
            this.samplingNanos = samplingNanos;
            this.decodeNanos = decodeNanos;
            this.totalNanos = totalNanos;
            this.reason = reason;
            this.detectorPasses = detectorPasses;
            this.fallbackDetectionNanos = fallbackDetectionNanos;
            this.paletteColors = paletteColors;
        }
    }

    /**
     * Carries the accepted texts plus whether geometry was found, whether the palette calibrated
     * and the mean classification certainty.
     */
    public static final class DecodeResult {
        public final List<String> texts;
        public final boolean detected;
        public final boolean calibrated;
        public final double confidence;
        public final Telemetry telemetry;

        private DecodeResult(Set<String> texts, boolean detected, boolean calibrated,
                double confidence, Telemetry telemetry) {
            // Copied into an unmodifiable list that keeps the set's insertion order, so it holds
            // no duplicates.
            this.texts = Collections.unmodifiableList(new ArrayList<>(texts));
            this.detected = detected;
            this.calibrated = calibrated;
            this.confidence = confidence;
            this.telemetry = telemetry;
        }
    }

}
