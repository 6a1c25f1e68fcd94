/* Stand-in for CameraX, which the registry does not serve: a plain device stand-in so that the app runs (see README). */
package androidx.camera.core;

import android.graphics.Rect;
import android.util.Size;

import androidx.camera.core.resolutionselector.ResolutionSelector;

/** A use case has resolution info only while bound: its requested size, uncropped, unrotated. */
public abstract class UseCase {
    private final ResolutionSelector resolutionSelector;
    private ResolutionInfo resolutionInfo;

    UseCase(ResolutionSelector resolutionSelector) {
        this.resolutionSelector = resolutionSelector;
    }

    public ResolutionInfo getResolutionInfo() {
        return resolutionInfo;
    }

    /** Called by the stand-in ProcessCameraProvider when it binds or unbinds this use case. */
    public void setBound(boolean bound) {
        Size size = resolutionSelector.getResolutionStrategy().getBoundSize();
        resolutionInfo = bound ? new ResolutionInfo(size,
                new Rect(0, 0, size.getWidth(), size.getHeight()), 0) : null;
    }
}
