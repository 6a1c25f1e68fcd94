/* Stand-in for CameraX, which the registry does not serve: a plain device stand-in so that the app runs (see README). */
package androidx.camera.core;

import androidx.camera.core.resolutionselector.ResolutionSelector;

/** The stand-in draws nothing: the preview view stays plain black. */
public final class Preview extends UseCase {
    private Preview(ResolutionSelector resolutionSelector) {
        super(resolutionSelector);
    }

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
    }

    public interface SurfaceProvider {
    }

    public static final class Builder {
        private ResolutionSelector resolutionSelector;

        public Builder setResolutionSelector(ResolutionSelector selector) {
            resolutionSelector = selector;
            return this;
        }

        public Builder setTargetRotation(int rotation) {
            return this;
        }

        public Preview build() {
            return new Preview(resolutionSelector);
        }
    }
}
