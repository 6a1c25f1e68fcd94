/* Stand-in for CameraX, which the registry does not serve: a plain device stand-in so that the app runs (see README). */
package androidx.camera.core;

import android.util.Rational;

/** Frames reach the analyzer uncropped, so a view port carries nothing. */
public final class ViewPort {
    public static final int FIT = 3;

    private ViewPort() {
    }

    public static final class Builder {
        public Builder(Rational aspectRatio, int rotation) {
        }

        public Builder setScaleType(int scaleType) {
            return this;
        }

        public ViewPort build() {
            return new ViewPort();
        }
    }
}
