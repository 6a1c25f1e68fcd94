/* Stand-in for CameraX, which the registry does not serve: a plain device stand-in so that the app runs (see README). */
package androidx.camera.core;

/** The stand-in camera is always open and never reports an error. */
public final class CameraState {
    public static final int ERROR_STREAM_CONFIG = 1;

    public enum Type { OPEN }

    public Type getType() {
        return Type.OPEN;
    }

    public StateError getError() {
        return null;
    }

    public static final class StateError {
        private final int code;

        StateError(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
