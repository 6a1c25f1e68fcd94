/* Stand-in for CameraX, which the registry does not serve: a plain device stand-in so that the app runs (see README). */
package androidx.camera.core;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.lifecycle.MutableLiveData;

import com.google.common.util.concurrent.ListenableFuture;

/** The stand-in lens zooms within its range and always finds focus. */
public final class CameraControl {
    private final MutableLiveData<ZoomState> zoomState;

    CameraControl(MutableLiveData<ZoomState> zoomState) {
        this.zoomState = zoomState;
    }

    public ListenableFuture<Void> setZoomRatio(float ratio) {
        ZoomState current = zoomState.getValue();
        zoomState.setValue(new ZoomState(Math.max(current.getMinZoomRatio(),
                Math.min(ratio, current.getMaxZoomRatio())),
                current.getMinZoomRatio(), current.getMaxZoomRatio()));
        return done(null);
    }

    public ListenableFuture<FocusMeteringResult> startFocusAndMetering(FocusMeteringAction action) {
        return done(new FocusMeteringResult(true));
    }

    public ListenableFuture<Void> cancelFocusAndMetering() {
        return done(null);
    }

    private static <T> ListenableFuture<T> done(T value) {
        return CallbackToFutureAdapter.getFuture(completer -> completer.set(value));
    }

    public static final class OperationCanceledException extends Exception {
    }
}
