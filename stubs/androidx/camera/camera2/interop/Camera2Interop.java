/* Stand-in for CameraX, which the registry does not serve: a plain device stand-in so that the app runs (see README). */
package androidx.camera.camera2.interop;

import android.hardware.camera2.CameraCharacteristics;

import androidx.camera.core.CameraInfo;

/**
 * Under Robolectric a framework CameraCharacteristics holds no values, so the stand-in answers
 * with its own small type: a back lens with autofocus.
 */
public final class Camera2Interop {
    private Camera2Interop() {
    }

    public static Characteristics getCameraCharacteristics(CameraInfo info) {
        return new Characteristics();
    }

    public static String getCameraId(CameraInfo info) {
        return "0";
    }

    public static final class Characteristics {
        @SuppressWarnings("unchecked")
        public <T> T get(CameraCharacteristics.Key<T> key) {
            if (CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES.equals(key))
                return (T) new int[]{CameraCharacteristics.CONTROL_AF_MODE_OFF,
                        CameraCharacteristics.CONTROL_AF_MODE_AUTO};
            if (CameraCharacteristics.LENS_FACING.equals(key))
                return (T) Integer.valueOf(CameraCharacteristics.LENS_FACING_BACK);
            return null;
        }
    }
}
