/* Stand-in for CameraX, which the registry does not serve: a plain device stand-in so that the app runs (see README). */
package androidx.camera.core;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

public final class CameraInfo {
    private final LiveData<ZoomState> zoomState;
    private final MutableLiveData<CameraState> cameraState = new MutableLiveData<>(new CameraState());

    CameraInfo(LiveData<ZoomState> zoomState) {
        this.zoomState = zoomState;
    }

    public LiveData<ZoomState> getZoomState() {
        return zoomState;
    }

    public LiveData<CameraState> getCameraState() {
        return cameraState;
    }

    /** The stand-in lens has autofocus. */
    public boolean isFocusMeteringSupported(FocusMeteringAction action) {
        return true;
    }
}
