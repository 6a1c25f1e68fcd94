/* Stand-in for CameraX, which the registry does not serve: a plain device stand-in so that the app runs (see README). */
package androidx.camera.core;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.media.Image;

import androidx.camera.core.resolutionselector.ResolutionSelector;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Hands what the stand-in lens sees (showToLens) to the analyzer on its executor, latest frame
 * only, while the use case is bound and the analyzer set.
 */
public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;
    public static final int OUTPUT_IMAGE_FORMAT_YUV_420_888 = 1;
    private static final Set<ImageAnalysis> BOUND = new CopyOnWriteArraySet<>();
    private final AtomicReference<ImageProxy> pending = new AtomicReference<>();
    private volatile Executor executor;
    private volatile Analyzer analyzer;

    private ImageAnalysis(ResolutionSelector resolutionSelector) {
        super(resolutionSelector);
    }

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    public void clearAnalyzer() {
        analyzer = null;
        ImageProxy dropped = pending.getAndSet(null);
        if (dropped != null) dropped.close();
    }

    @Override
    public void setBound(boolean bound) {
        super.setBound(bound);
        if (bound) BOUND.add(this);
        else BOUND.remove(this);
    }

    /**
     * The lens sees an ARGB picture (as a phone's camera sees a screen) and every bound analysis
     * gets it as a YUV_420_888 frame in BT.601 limited range. Returns, once each frame is closed
     * (analysed or dropped), how many analyses took it.
     */
    public static int showToLens(int[] argb, int width, int height) throws InterruptedException {
        List<LensImage> delivered = new ArrayList<>();
        for (ImageAnalysis analysis : BOUND) {
            if (analysis.analyzer == null) continue;
            LensImage image = new LensImage(argb, width, height);
            analysis.offer(image);
            delivered.add(image);
        }
        for (LensImage image : delivered) image.closed.await(30, TimeUnit.SECONDS);
        return delivered.size();
    }

    /** A newer frame replaces one still waiting, and only one run waits on the executor. */
    private void offer(ImageProxy image) {
        ImageProxy replaced = pending.getAndSet(image);
        if (replaced != null) {
            replaced.close();
            return;
        }
        executor.execute(() -> {
            ImageProxy next = pending.getAndSet(null);
            Analyzer current = analyzer;
            if (next == null) return;
            if (current == null || !BOUND.contains(this)) next.close();
            else current.analyze(next);
        });
    }

    public static final class Builder {
        private ResolutionSelector resolutionSelector;

        /**
         * The strategy is ignored: offer always keeps only the newest waiting frame. In CameraX,
         * STRATEGY_BLOCK_PRODUCER instead holds frames back until the analyzer closes the current
         * one.
         */
        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        /**
         * The format is ignored and every frame is YUV_420_888, whereas CameraX delivers RGBA
         * frames when OUTPUT_IMAGE_FORMAT_RGBA_8888 is chosen.
         */
        public Builder setOutputImageFormat(int format) {
            return this;
        }

        public Builder setResolutionSelector(ResolutionSelector selector) {
            resolutionSelector = selector;
            return this;
        }

        /**
         * The rotation is ignored and getImageInfo reports 0 degrees for every frame. CameraX
         * instead reports the frame's rotation relative to the target rotation.
         */
        public Builder setTargetRotation(int rotation) {
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis(resolutionSelector);
        }
    }

    /** Three planes: full-size luma, then quarter-size U and V, each averaged over 2 x 2 pixels. */
    private static final class LensImage implements ImageProxy {
        private final CountDownLatch closed = new CountDownLatch(1);
        private final int width;
        private final int height;
        private final PlaneProxy[] planes;

        LensImage(int[] argb, int width, int height) {
            this.width = width;
            this.height = height;
            int chromaWidth = (width + 1) / 2;
            int chromaHeight = (height + 1) / 2;
            byte[] y = new byte[width * height];
            byte[] u = new byte[chromaWidth * chromaHeight];
            byte[] v = new byte[chromaWidth * chromaHeight];
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int c = argb[row * width + col];
                    int r = (c >> 16) & 255, g = (c >> 8) & 255, b = c & 255;
                    y[row * width + col] = (byte) (16 + ((66 * r + 129 * g + 25 * b + 128) >> 8));
                }
            }
            for (int row = 0; row < chromaHeight; row++) {
                for (int col = 0; col < chromaWidth; col++) {
                    int r = 0, g = 0, b = 0, n = 0;
                    for (int dy = 0; dy < 2 && row * 2 + dy < height; dy++) {
                        for (int dx = 0; dx < 2 && col * 2 + dx < width; dx++) {
                            int c = argb[(row * 2 + dy) * width + col * 2 + dx];
                            r += (c >> 16) & 255;
                            g += (c >> 8) & 255;
                            b += c & 255;
                            n++;
                        }
                    }
                    r /= n;
                    g /= n;
                    b /= n;
                    u[row * chromaWidth + col] = (byte) (128 + ((-38 * r - 74 * g + 112 * b + 128) >> 8));
                    v[row * chromaWidth + col] = (byte) (128 + ((112 * r - 94 * g - 18 * b + 128) >> 8));
                }
            }
            planes = new PlaneProxy[]{plane(y, width), plane(u, chromaWidth), plane(v, chromaWidth)};
        }

        private static PlaneProxy plane(byte[] bytes, int rowStride) {
            return new PlaneProxy() {
                @Override
                public int getRowStride() {
                    return rowStride;
                }

                @Override
                public int getPixelStride() {
                    return 1;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return ByteBuffer.wrap(bytes);
                }
            };
        }

        @Override
        public void close() {
            closed.countDown();
        }

        @Override
        public Rect getCropRect() {
            return new Rect(0, 0, width, height);
        }

        @Override
        public int getFormat() {
            return ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public PlaneProxy[] getPlanes() {
            return planes;
        }

        @Override
        public ImageInfo getImageInfo() {
            return new ImageInfo(0);
        }

        @Override
        public Image getImage() {
            return null;
        }
    }
}
