/* Stand-in for CameraX, which the registry does not serve: a plain device stand-in so that the app runs (see README). */
package androidx.camera.core;

import java.util.concurrent.TimeUnit;

/** The stand-in lens focuses on any action, so an action carries nothing. */
public final class FocusMeteringAction {
    public static final int FLAG_AF = 1;
    public static final int FLAG_AE = 1 << 1;

    private FocusMeteringAction() {
    }

    public static final class Builder {
        public Builder(MeteringPoint point, int flags) {
        }

        public Builder setAutoCancelDuration(long duration, TimeUnit unit) {
            return this;
        }

        public FocusMeteringAction build() {
            return new FocusMeteringAction();
        }
    }
}
