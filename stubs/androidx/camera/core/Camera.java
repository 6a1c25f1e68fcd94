/* Stand-in for CameraX, which the registry does not serve: a plain device stand-in so that the app runs (see README). */
package androidx.camera.core;

import androidx.lifecycle.MutableLiveData;

/** A back camera with zoom from 1x to 4x. */
public final class Camera {
    private final CameraInfo cameraInfo;
    private final CameraControl cameraControl;

    public Camera() {
        MutableLiveData<ZoomState> zoom = new MutableLiveData<>(new ZoomState(1f, 1f, 4f));
        cameraInfo = new CameraInfo(zoom);
        cameraControl = new CameraControl(zoom);
    }

    public CameraInfo getCameraInfo() {
        return cameraInfo;
    }

    public CameraControl getCameraControl() {
        return cameraControl;
    }
}
