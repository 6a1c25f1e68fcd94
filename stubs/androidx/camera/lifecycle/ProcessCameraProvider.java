/* Stand-in for CameraX, which the registry does not serve: a plain device stand-in so that the app runs (see README). */
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.camera.core.UseCaseGroup;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

/** One back camera; binding a group hands its use cases the lens (see ImageAnalysis.showToLens). */
public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    private ProcessCameraProvider() {
    }

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return CallbackToFutureAdapter.getFuture(completer -> completer.set(INSTANCE));
    }

    public boolean hasCamera(CameraSelector selector) {
        return selector == CameraSelector.DEFAULT_BACK_CAMERA;
    }

    public Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCaseGroup group) {
        if (!hasCamera(selector)) throw new IllegalArgumentException("No camera for the selector");
        for (UseCase useCase : group.getUseCases()) useCase.setBound(true);
        return new Camera();
    }

    public void unbind(UseCase... useCases) {
        for (UseCase useCase : useCases) useCase.setBound(false);
    }
}
