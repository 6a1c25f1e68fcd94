/*
 * Runs one CameraX session that shows a preview and feeds YUV frames to a single background
 * analyzer. When a frame has chroma planes, the analyzer reads QR text with the color decoder;
 * otherwise it uses a monochrome ZXing pass, and it retries on the inverted luminance when nothing
 * is read. start, stop, close, zoom and focus requests all hop onto the main thread, and the
 * analyzer thread hands its results back through onMain, so every listener callback runs on the
 * main thread. Each start takes a fresh generation number that every asynchronous callback must
 * still match, so work queued by an earlier session, or after stop or close, is dropped. Tap
 * focus, automatic focus recovery and a once-per-second diagnostics window share that session, and
 * close is final.
 */
package ro.renvarex.qrsend.camera;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.DataSpace;
import android.hardware.camera2.CameraCharacteristics;
import android.media.Image;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.Rational;
import android.util.Size;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.OptIn;
import androidx.camera.camera2.interop.Camera2Interop;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.CameraState;
import androidx.camera.core.ExperimentalGetImage;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.FocusMeteringResult;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.Preview;
import androidx.camera.core.ResolutionInfo;
import androidx.camera.core.UseCaseGroup;
import androidx.camera.core.ViewPort;
import androidx.camera.core.ZoomState;
import androidx.camera.core.resolutionselector.AspectRatioStrategy;
import androidx.camera.core.resolutionselector.ResolutionSelector;
import androidx.camera.core.resolutionselector.ResolutionStrategy;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import ro.renvarex.qrsend.R;
import ro.renvarex.qrsend.color.ColorQrDecoder;

/** Binds one bounded camera stream to a mono ZXing scanner and an isolated color-QR decoder. */
public final class QrCameraController implements AutoCloseable {
    /**
     * States published through onFocusStateChanged: FOCUSING while a metering request is in
     * flight, FOCUSED or NOT_FOCUSED from its result or expiry, IDLE once a finished request has
     * lapsed or a session is ready, UNSUPPORTED when the lens lacks auto focus, and ERROR when
     * CameraX throws.
     */
    public enum FocusState { IDLE, FOCUSING, FOCUSED, NOT_FOCUSED, UNSUPPORTED, ERROR }

    /**
     * Every callback is delivered on the main thread, and onQrText only receives text that starts
     * with QRS1: or QRS2:.
     */
    public interface Listener {
        void onQrText(String text);
        void onError(String message);
        default void onFocusStateChanged(@NonNull FocusState state, @NonNull String message) {}
        default void onDiagnostics(@NonNull String message) {}
    }

    /**
     * Tag for all debug and error logging; setting it loggable at DEBUG also enables telemetry on
     * non-debuggable builds.
     */
    private static final String DEBUG_TAG = "BlinkPortCamera";
    /**
     * One second, used both as the minimum gap between error logs and as the length of each
     * diagnostics window.
     */
    private static final long DEBUG_INTERVAL_NANOS = TimeUnit.SECONDS.toNanos(1L);
    /**
     * Process-wide and starting at 1 after incrementAndGet, so a live session never has generation
     * 0, the value stop uses to mean none.
     */
    private static final AtomicLong NEXT_SESSION_ID = new AtomicLong();
    /**
     * Identifies this controller in log lines when several controllers exist in one process.
     */
    private static final AtomicLong NEXT_CONTROLLER_ID = new AtomicLong();

    private final Context appContext;
    private final LifecycleOwner lifecycleOwner;
    private final PreviewView previewView;
    private final Listener listener;
    /**
     * Used for delayed work such as the focus expiry and for posts from non-main threads.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs the task inline when already on the main looper and posts it otherwise, so calls made
     * from the main thread take effect before they return.
     */
    private final Executor mainExecutor = this::onMain;
    /**
     * One analysis thread means frames are processed strictly one at a time, which is why
     * luminanceBytes and debugTelemetry are used there without locking; it runs one step below
     * normal priority.
     */
    private final ExecutorService analysisExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "qr-camera-analysis");
        t.setPriority(Thread.NORM_PRIORITY - 1);
        return t;
    });
    /**
     * Reused for every frame on the analysis thread; decode resets it after each attempt.
     */
    private final QRCodeReader reader = new QRCodeReader();
    private final Map<DecodeHintType, Object> decodeHints = new EnumMap<>(DecodeHintType.class);
    /**
     * Holds the time of the last logged error, shared across threads through compare-and-set; 0
     * means nothing has been logged yet.
     */
    private final AtomicLong lastDebugErrorNanos = new AtomicLong();
    private final long controllerId = NEXT_CONTROLLER_ID.incrementAndGet();
    /**
     * Fixed at construction; when false, no debug or error lines are written, but user-facing
     * diagnostics are still built.
     */
    private final boolean debugTelemetryEnabled;

    private ProcessCameraProvider cameraProvider;
    private Preview preview;
    private ImageAnalysis analysis;
    private Camera camera;
    private Observer<CameraState> cameraStateObserver;
    /**
     * Luminance copy of the current frame's crop, reused while the crop size stays the same and
     * also passed to the color decoder as its Y plane.
     */
    private byte[] luminanceBytes;
    /**
     * started, closed and generation are volatile because the analysis thread reads them through
     * isCurrent.
     */
    private volatile boolean started;
    private volatile boolean closed;
    private volatile long generation;
    /**
     * Limits each session to a single onError, whether it comes from failStart or reportError; it
     * is reset on each start.
     */
    private boolean errorReported;
    /**
     * Set once a 1080p request has failed in this session, making the next bind request 720p; it
     * is cleared on each start.
     */
    private boolean lowResolutionFallback;
    /**
     * Kept across sessions and re-applied after every bind; it is clamped to the camera's range
     * only when applied.
     */
    private float requestedZoom = 1f;
    /**
     * Records the last requested resolution; only the camera debug log reads it.
     */
    private Size requestedAnalysisSize = new Size(1920, 1080);
    /**
     * Advanced by every focus request and every invalidation, so a stale result listener or expiry
     * sees a mismatch and does nothing.
     */
    private long focusRequestId;
    private boolean autofocusSupported;
    /**
     * True from the start of a metering request until its result arrives or it is invalidated;
     * automatic recovery waits while it is set.
     */
    private boolean focusPending;
    /**
     * The pending 4-second expiry task, if any, so a newer request or invalidation can remove it
     * from the handler.
     */
    private Runnable focusExpiry;
    /**
     * Given elapsedRealtime timestamps of focus requests and accepted QR reads, and asked once per
     * diagnostics window whether an automatic refocus may run.
     */
    private final FocusRecoveryPolicy focusRecovery = new FocusRecoveryPolicy();
    private final DebugTelemetry debugTelemetry = new DebugTelemetry();

    public QrCameraController(@NonNull Context context, @NonNull LifecycleOwner owner,
                              @NonNull PreviewView previewView, @NonNull Listener listener) {
        // Only the application context is kept, and it is used for resources, permission checks
        // and the camera provider.
        appContext = Objects.requireNonNull(context).getApplicationContext();
        lifecycleOwner = Objects.requireNonNull(owner);
        this.previewView = Objects.requireNonNull(previewView);
        this.listener = Objects.requireNonNull(listener);
        debugTelemetryEnabled = (appContext.getApplicationInfo().flags &
                android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0 ||
                Log.isLoggable(DEBUG_TAG, Log.DEBUG);
        // TRY_HARDER is set once and sent with every mono and inverted decode.
        decodeHints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        // Registration waits for the main thread because lifecycle observers must be added there;
        // the constructor itself may run on any thread.
        mainExecutor.execute(() -> {
            // A quick configuration change can destroy the activity in the same
            // turn that created this controller. Seeing DESTROYED is enough to
            // free the reusable analyzer thread without adding an observer that
            // can never receive its only terminal lifecycle event.
            if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
                // close also runs on the main executor, so on the main thread this shuts the
                // analysis thread down before any observer is added.
                close();
                return;
            }
            // A close that ran first has already removed the observer and shut the executor down,
            // so adding one now would leave it dangling.
            if (!closed) owner.getLifecycle().addObserver(lifecycleObserver);
        });
    }

    /**
     * start and stop can be called from any thread, and both are ignored once closed.
     */
    public void start() { mainExecutor.execute(this::startOnMain); }
    public void stop() { mainExecutor.execute(this::stopOnMain); }

    @Override
    public void close() {
        // Idempotent through the closed flag; the flag is set before stopOnMain so that any
        // callback reached during teardown already sees isCurrent fail.
        mainExecutor.execute(() -> {
            if (closed) return;
            closed = true;
            stopOnMain();
            lifecycleOwner.getLifecycle().removeObserver(lifecycleObserver);
            // shutdown does not interrupt a frame in progress; a later start returns early because
            // closed is set.
            analysisExecutor.shutdown();
        });
    }

    /**
     * Non-finite, zero or negative ratios are dropped without a callback; a valid ratio is stored
     * even with no camera bound and is applied at the next bind.
     */
    public void setZoom(float zoomRatio) {
        if (!Float.isFinite(zoomRatio) || zoomRatio <= 0f) return;
        mainExecutor.execute(() -> {
            if (closed) return; requestedZoom = zoomRatio; applyZoom(); });
    }

    /**
     * Coordinates are PreviewView pixels; points outside the view, or taps made while the session
     * is inactive or the view has no size yet, are ignored with no state change.
     */
    public void focusAt(float x, float y) {
        if (!Float.isFinite(x) || !Float.isFinite(y)) return;
        mainExecutor.execute(() -> {
            // Focus is an explicit gesture over the camera image. PreviewView
            // may contain letterbox padding, so every tap is filtered before
            // creating a metering point.
            long requestGeneration = generation;
            if (!isCameraActive(requestGeneration) || previewView.getWidth() == 0 ||
                    previewView.getHeight() == 0 || x < 0f || y < 0f ||
                    x > previewView.getWidth() || y > previewView.getHeight()) return;
            requestFocus(x, y, false);
        });
    }

    /**
     * Runs on the main thread only. Each call takes a new requestId, cancels the previous expiry
     * and then either publishes a final state at once (outside the image, unsupported) or starts
     * metering with a 3-second auto-cancel and a 4-second expiry. Recovery requests meter focus
     * only, while taps also meter exposure. Every later callback first checks isFocusCurrent
     * against this request's generation, camera and id.
     */
    private void requestFocus(float x, float y, boolean fromRecovery) {
        long requestGeneration = generation;
        if (!isCameraActive(requestGeneration)) return;
        // The camera is captured so that a rebind during the request is detected as a different
        // instance.
        Camera targetCamera = camera;
        long requestId = ++focusRequestId;
        // Only one expiry may be pending; the older request is also made stale by the new
        // requestId.
        if (focusExpiry != null) mainHandler.removeCallbacks(focusExpiry);
        focusExpiry = null;
        focusPending = false;
        FocusMeteringAction action;
        ListenableFuture<FocusMeteringResult> result;
        try {
            if (!isInsidePreviewImage(x, y)) {
                setFocusState(requestGeneration, requestId, fromRecovery,
                        FocusState.NOT_FOCUSED, R.string.bp_camera_focus_outside);
                return;
            }
            MeteringPoint point = previewView.getMeteringPointFactory().createPoint(x, y);
            FocusMeteringAction.Builder builder = new FocusMeteringAction.Builder(
                    point, FocusMeteringAction.FLAG_AF)
                    .setAutoCancelDuration(3L, TimeUnit.SECONDS);
            // The capability check uses the focus-only action, so a camera that meters focus but
            // not exposure is not reported as unsupported just because of AE.
            if (!autofocusSupported || !targetCamera.getCameraInfo()
                    .isFocusMeteringSupported(builder.build())) {
                setFocusState(requestGeneration, requestId, fromRecovery,
                        FocusState.UNSUPPORTED, R.string.bp_camera_focus_unsupported);
                return;
            }
            if (!fromRecovery) {
                builder = new FocusMeteringAction.Builder(
                        point, FocusMeteringAction.FLAG_AF | FocusMeteringAction.FLAG_AE)
                        .setAutoCancelDuration(3L, TimeUnit.SECONDS);
            }
            action = builder.build();
            // Recorded before the state is published, so the recovery policy sees every attempt,
            // both taps and automatic ones.
            focusRecovery.onFocusRequested(SystemClock.elapsedRealtime());
            focusPending = true;
            // Published before metering starts; a listener may stop the session synchronously from
            // this callback, which is why the request is checked again before calling CameraX.
            setFocusState(requestGeneration, requestId, fromRecovery, FocusState.FOCUSING,
                    fromRecovery ? R.string.bp_camera_focus_reacquiring
                            : R.string.bp_camera_focus_focusing);
            if (!isFocusCurrent(requestGeneration, targetCamera, requestId)) return;
            result = targetCamera.getCameraControl().startFocusAndMetering(action);
            // Fires one second after the 3-second auto-cancel. If no result has arrived, it
            // reports NOT_FOCUSED; otherwise it returns to IDLE. For example, a tap at 0 s that
            // focuses at 0.5 s shows FOCUSED until 4 s, then IDLE with the ready text.
            focusExpiry = () -> {
                if (!isFocusCurrent(requestGeneration, targetCamera, requestId)) return;
                boolean unresolved = focusPending;
                invalidateFocus();
                // invalidateFocus has already advanced focusRequestId, so the final state is
                // published under the new id. Passing requestId here would make setFocusState
                // drop it.
                setFocusState(requestGeneration, focusRequestId, fromRecovery,
                        unresolved ? FocusState.NOT_FOCUSED : FocusState.IDLE,
                        unresolved ? R.string.bp_camera_focus_not_focused
                                : R.string.bp_camera_focus_ready);
            };
            // The expiry is posted only after startFocusAndMetering has returned, so a synchronous
            // throw leaves no expiry behind.
            mainHandler.postDelayed(focusExpiry, 4_000L);
        } catch (RuntimeException error) {
            // Contain CameraX focus failures and keep the live scan session running.
            focusPending = false;
            // A failure in the preview checks, the builders or the CameraX call ends up here as
            // ERROR, and the analyzer keeps running.
            logDebugError(requestGeneration, "focus_request", error);
            setFocusState(requestGeneration, requestId, fromRecovery,
                    FocusState.ERROR, R.string.bp_camera_focus_error);
            return;
        }
        try {
            // The listener runs on the main executor after the future completes, so result.get
            // below returns without blocking.
            result.addListener(() -> {
                if (!isFocusCurrent(requestGeneration, targetCamera, requestId)) return;
                focusPending = false;
                try {
                    // focusPending is cleared here while the expiry stays posted; the expiry later
                    // moves the state on to IDLE.
                    boolean focused = result.get().isFocusSuccessful();
                    setFocusState(requestGeneration, requestId, fromRecovery,
                            focused ? FocusState.FOCUSED : FocusState.NOT_FOCUSED,
                            focused ? R.string.bp_camera_focus_focused
                                    : R.string.bp_camera_focus_not_focused);
                } catch (InterruptedException interruptedError) {
                    Thread.currentThread().interrupt();
                    logDebugError(requestGeneration, "focus_interrupted", interruptedError);
                    setFocusState(requestGeneration, requestId, fromRecovery,
                            FocusState.ERROR, R.string.bp_camera_focus_error);
                } catch (ExecutionException | CancellationException error) {
                    // Unwraps ExecutionException to its cause so that a CameraX cancellation is
                    // recognised even when it arrives wrapped.
                    Throwable cause = error instanceof ExecutionException && error.getCause() != null
                            ? error.getCause() : error;
                    // A cancelled metering is treated as an ordinary miss rather than an error,
                    // and it is not logged.
                    if (cause instanceof CameraControl.OperationCanceledException ||
                            cause instanceof CancellationException) {
                        setFocusState(requestGeneration, requestId, fromRecovery,
                                FocusState.NOT_FOCUSED, R.string.bp_camera_focus_not_focused);
                    } else {
                        logDebugError(requestGeneration, "focus_result", cause);
                        setFocusState(requestGeneration, requestId, fromRecovery,
                                FocusState.ERROR, R.string.bp_camera_focus_error);
                    }
                }
            }, mainExecutor);
        } catch (RuntimeException error) {
            // Covers a throw from addListener itself, after metering may already have started; the
            // posted expiry still belongs to this request.
            focusPending = false;
            logDebugError(requestGeneration, "focus_request", error);
            setFocusState(requestGeneration, requestId, fromRecovery,
                    FocusState.ERROR, R.string.bp_camera_focus_error);
        }
    }

    /**
     * A session is usable for focus only while it is current, has a bound camera and the owner is
     * at least STARTED.
     */
    private boolean isCameraActive(long expectedGeneration) {
        return isCurrent(expectedGeneration) && camera != null &&
                lifecycleOwner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
    }

    /** Excludes top/side bars in FIT mode without widening the tap target. */
    private boolean isInsidePreviewImage(float x, float y) {
        // Example: a 1080x2000 view with a 1920x1080 crop at rotation 90 gives an image of
        // 1080x1920, a scale of min(1, 1.0417) = 1, left 0 and top 40, so y below 40 or from 1960
        // up is rejected.
        int viewWidth = previewView.getWidth();
        int viewHeight = previewView.getHeight();
        // The right and bottom edges are exclusive here, while focusAt accepts a point exactly on
        // them; such a point reaches this check and is reported as outside.
        if (x < 0f || y < 0f || x >= viewWidth || y >= viewHeight) return false;
        ResolutionInfo info = preview == null ? null : preview.getResolutionInfo();
        // Before CameraX reports the preview resolution, the image bounds are unknown, so every
        // tap is treated as outside.
        if (info == null) return false;
        // Only FIT_CENTER is checked for bars; every other scale type accepts any point inside the
        // view.
        if (previewView.getScaleType() != PreviewView.ScaleType.FIT_CENTER) return true;
        Rect crop = info.getCropRect();
        int rotation = info.getRotationDegrees();
        // The crop is in sensor orientation, so width and height swap at 90 and 270 degrees to
        // match the view's orientation.
        boolean swapDimensions = rotation == 90 || rotation == 270;
        float imageWidth = (swapDimensions ? crop.height() : crop.width());
        float imageHeight = (swapDimensions ? crop.width() : crop.height());
        // An empty crop would make the scale infinite or NaN, so it is rejected instead.
        if (imageWidth <= 0f || imageHeight <= 0f) return false;
        float scale = Math.min(viewWidth / imageWidth, viewHeight / imageHeight);
        float left = (viewWidth - imageWidth * scale) * .5f;
        float top = (viewHeight - imageHeight * scale) * .5f;
        return x >= left && x < viewWidth - left && y >= top && y < viewHeight - top;
    }

    /**
     * A callback counts only if the session is still active, the camera has not been rebound and
     * no newer request or invalidation has advanced the id.
     */
    private boolean isFocusCurrent(long expectedGeneration, Camera expectedCamera,
                                   long expectedRequest) {
        return isCameraActive(expectedGeneration) && expectedCamera == camera &&
                focusRequestId == expectedRequest;
    }

    private void setFocusState(long expectedGeneration, long expectedRequest,
                               boolean fromRecovery, FocusState state, int textRes) {
        // Drops stale states, so the listener only ever sees the outcome of the latest request in
        // the live session; callers that want their state shown pass the current id.
        if (isCameraActive(expectedGeneration) && focusRequestId == expectedRequest) {
            if (debugTelemetryEnabled) {
                Log.d(DEBUG_TAG, "controller=" + controllerId +
                        " session=" + expectedGeneration +
                        " focusRequest=" + expectedRequest +
                        " source=" + (fromRecovery ? "recovery" : "tap") +
                        " focus=" + state);
            }
            listener.onFocusStateChanged(state, appContext.getString(textRes));
        }
    }

    /**
     * Called on expiry, on ON_STOP and before every unbind; advancing the id first makes any
     * listener or expiry already queued ignore itself.
     */
    private void invalidateFocus() {
        focusRequestId++;
        focusPending = false;
        if (focusExpiry != null) mainHandler.removeCallbacks(focusExpiry);
        focusExpiry = null;
        if (camera != null) {
            try {
                // Only the currently bound camera is cancelled, and a failure is logged and
                // swallowed so teardown can continue.
                camera.getCameraControl().cancelFocusAndMetering();
            } catch (RuntimeException error) {
                logDebugError(generation, "cancel_focus", error);
            }
        }
    }

    /**
     * Only CONTROL_AF_MODE_AUTO counts; a missing mode list or a failed characteristics lookup is
     * treated as unsupported.
     */
    private boolean supportsAutofocus(Camera candidate) {
        try {
            int[] modes = Camera2Interop.getCameraCharacteristics(candidate.getCameraInfo())
                    .get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
            if (modes != null) {
                for (int mode : modes) {
                    if (mode == CameraCharacteristics.CONTROL_AF_MODE_AUTO) return true;
                }
            }
        } catch (RuntimeException error) {
            logDebugError(generation, "focus_capability", error);
        }
        return false;
    }

    /**
     * Called from each diagnostics window on the main thread; it aims at the view center, and it
     * does nothing while a request is pending, before layout, or when the recovery policy
     * declines.
     */
    private void maybeRecoverFocus(long expectedGeneration) {
        if (!isCameraActive(expectedGeneration) || !autofocusSupported || focusPending ||
                previewView.getWidth() <= 0 || previewView.getHeight() <= 0 ||
                !focusRecovery.takeAutomaticAttempt(SystemClock.elapsedRealtime())) return;
        // Recovery goes through the same requestFocus path with fromRecovery true, which limits
        // metering to focus only and shows the reacquiring text.
        requestFocus(previewView.getWidth() * .5f, previewView.getHeight() * .5f, true);
    }

    private final LifecycleEventObserver lifecycleObserver = (source, event) -> {
        // close removes this observer and shuts the analyzer down, so a destroyed owner never
        // keeps the controller alive.
        if (event == Lifecycle.Event.ON_DESTROY) close();
        else if (event == Lifecycle.Event.ON_STOP) {
            // Assume physical focus may change while the Activity is away.
            invalidateFocus();
            // ON_STOP leaves the use cases bound for the lifecycle to pause; it only drops focus
            // state, so the next visible period starts clean.
            focusRecovery.reset();
        } else if (event == Lifecycle.Event.ON_START && camera != null && started) {
            // On return to the foreground with a live session, the idle or unsupported state is
            // republished under the current id so that setFocusState does not drop it.
            setFocusState(generation, focusRequestId, false,
                    autofocusSupported ? FocusState.IDLE : FocusState.UNSUPPORTED,
                    autofocusSupported ? R.string.bp_camera_focus_ready
                            : R.string.bp_camera_focus_unsupported);
        }
    };

    private void startOnMain() {
        // Ignores duplicate starts; a restart needs stop first, because stop clears started.
        if (closed || started) return;
        // Do not touch CameraX after a rotation/destruction has already won the
        // race. Otherwise a stale provider could be obtained from a dead owner.
        if (lifecycleOwner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
            close(); return;
        }
        // Resets every per-session flag before the new generation is published, so an error from a
        // previous session cannot block this one.
        started = true; errorReported = false; lowResolutionFallback = false;
        focusRecovery.reset();
        // From here on, callbacks captured by older sessions fail isCurrent.
        long sessionGeneration = NEXT_SESSION_ID.incrementAndGet();
        generation = sessionGeneration;
        // Without permission, the session fails at once through failStart, which unbinds and
        // reports once.
        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            failStart(sessionGeneration, appContext.getString(R.string.bp_camera_permission));
            return;
        }
        try {
            final ListenableFuture<ProcessCameraProvider> providerFuture =
                    ProcessCameraProvider.getInstance(appContext);
            // The provider may resolve after stop, close or another start, so the generation is
            // checked before the provider is stored or bound.
            providerFuture.addListener(() -> {
                if (!isCurrent(sessionGeneration)) return;
                try {
                    cameraProvider = providerFuture.get();
                    // Exceptions from the provider future and from both bind attempts in
                    // bindCamera all reach the catch below.
                    bindCamera(sessionGeneration);
                } catch (Exception error) {
                    // Programming/binding failures become a uniform user-visible
                    // diagnostic; they deliberately never parse exception text to
                    // change behavior.
                    logDebugError(sessionGeneration, "camera_bind", error);
                    // Restores the interrupt flag, because catching InterruptedException clears
                    // it.
                    if (error instanceof InterruptedException) Thread.currentThread().interrupt();
                    failStart(sessionGeneration, appContext.getString(R.string.bp_camera_start_error));
                }
            }, mainExecutor);
        } catch (RuntimeException error) {
            // CameraX can throw synchronously around device/display initialization.
            // Contain it like an asynchronous provider failure.
            logDebugError(sessionGeneration, "camera_provider", error);
            failStart(sessionGeneration, appContext.getString(R.string.bp_camera_unavailable));
        }
    }

    private void bindCamera(long sessionGeneration) throws Exception {
        // Runs on the main thread, first from the provider listener and again from the
        // stream-config fallback.
        if (!isCurrent(sessionGeneration)) return;
        // Prefer the back camera and bind only a single lens.
        CameraSelector selector;
        // Only one lens is bound; the front camera is used only when no back camera exists.
        if (cameraProvider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA)) {
            selector = CameraSelector.DEFAULT_BACK_CAMERA;
        } else if (cameraProvider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA)) {
            selector = CameraSelector.DEFAULT_FRONT_CAMERA;
        } else {
            failStart(sessionGeneration,
                    appContext.getString(R.string.bp_camera_no_compatible)); return;
        }
        // With the view not attached to a display, rotation defaults to 0.
        int rotation = previewView.getDisplay() == null
                ? Surface.ROTATION_0 : previewView.getDisplay().getRotation();
        // On a stream-config rebind this already asks for 720p, because the fallback flag was set
        // before the rebind was posted.
        Size requested = lowResolutionFallback ? new Size(1280, 720) : new Size(1920, 1080);
        try {
            bindUseCases(sessionGeneration, selector, rotation, requested);
        } catch (IllegalArgumentException e) {
            // The 720p retry happens only once; a second IllegalArgumentException propagates and
            // ends the session in the caller's catch.
            if (lowResolutionFallback) throw e;
            // Some devices reject the 1080p request; retry once at 720p.
            lowResolutionFallback = true; logDebugError(sessionGeneration, "bind1080_fallback720", e);
            // Removes whatever the failed 1080p bind left behind before binding again.
            unbindOwnedUseCases();
            if (!isCurrent(sessionGeneration)) return;
            bindUseCases(sessionGeneration, selector, rotation, new Size(1280, 720));
        }
        logDebugCamera(sessionGeneration);
        // Reacts only to camera states that carry an error, and only for this session.
        cameraStateObserver = state -> {
            if (!isCurrent(sessionGeneration) || state == null || state.getError() == null) return;
            int code = state.getError().getCode();
            if (debugTelemetryEnabled) {
                Log.d(DEBUG_TAG, "controller=" + controllerId +
                        " session=" + sessionGeneration +
                        " cameraState=" + state.getType() +
                        " errorCode=" + code);
            }
            // The first stream-configuration error triggers a single 720p rebind; any other error,
            // or a repeat after the fallback, produces one busy message for the session.
            if (code == CameraState.ERROR_STREAM_CONFIG && !lowResolutionFallback) {
                lowResolutionFallback = true;
                // Observer delivery can occur on the main Looper. Posting keeps the
                // unbind/re-bind transition outside the CameraX callback stack.
                mainHandler.post(() -> {
                    if (!isCurrent(sessionGeneration)) return;
                    unbindOwnedUseCases();
                    // This re-enters bindCamera, so a failure there ends the session with the
                    // configuration error.
                    try { bindCamera(sessionGeneration); }
                    catch (Exception error) {
                        logDebugError(sessionGeneration, "stream_fallback720", error);
                        failStart(sessionGeneration,
                                appContext.getString(R.string.bp_camera_configuration_error));
                    }
                });
            } else reportError(sessionGeneration,
                    appContext.getString(R.string.bp_camera_busy));
        };
        // The observer is tied to the owner and also removed explicitly on unbind, so a rebind
        // never stacks a second observer.
        camera.getCameraInfo().getCameraState()
                .observe(lifecycleOwner, cameraStateObserver);
        // Zoom can only be applied once a camera exists, so the stored ratio is applied here.
        applyZoom();
        autofocusSupported = supportsAutofocus(camera);
        // Uses the current id so that the initial idle or unsupported state is not treated as
        // stale.
        setFocusState(sessionGeneration, focusRequestId, false,
                autofocusSupported ? FocusState.IDLE : FocusState.UNSUPPORTED,
                autofocusSupported ? R.string.bp_camera_focus_ready
                        : R.string.bp_camera_focus_unsupported);
    }

    /**
     * Builds fresh preview and analysis use cases and binds them as one group; it sets the camera
     * field only when bindToLifecycle returns.
     */
    private void bindUseCases(long sessionGeneration, CameraSelector selector, int rotation,
                              Size requestedResolution) {
        // Preview and analysis share one 16:9 resolution selector.
        requestedAnalysisSize = requestedResolution;
        // Falls back to the closest lower size, so on a device whose best 16:9 size is 1280x720 a
        // 1080p request still binds, at 720p.
        ResolutionSelector resolution = new ResolutionSelector.Builder()
                .setAspectRatioStrategy(AspectRatioStrategy.RATIO_16_9_FALLBACK_AUTO_STRATEGY)
                .setResolutionStrategy(new ResolutionStrategy(requestedResolution,
                        ResolutionStrategy.FALLBACK_RULE_CLOSEST_LOWER)).build();
        preview = new Preview.Builder()
                .setResolutionSelector(resolution)
                .setTargetRotation(rotation)
                .build();
        // The surface provider is attached before binding so that frames can reach the view as
        // soon as the camera starts.
        preview.setSurfaceProvider(previewView.getSurfaceProvider());
        analysis = new ImageAnalysis.Builder()
                // The bounded single-thread executor below is the backpressure:
                // latest-only drops stale frames and cannot grow a video queue.
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                // YUV_420_888 keeps the chroma planes for the color decoder.
                .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_YUV_420_888)
                .setResolutionSelector(resolution)
                .setTargetRotation(rotation)
                .build();
        // The analyzer captures this session's generation, so frames still in flight after a
        // rebind or stop are closed without being decoded.
        analysis.setAnalyzer(analysisExecutor, image ->
                analyze(image, sessionGeneration));
        // Use the PreviewView's ViewPort when available and pass it with every
        // active use case so both outputs share one FOV rect.
        ViewPort sharedViewPort = previewView.getViewPort();
        // Before the view has laid out, its view port is null, and a 16:9 FIT view port at the
        // current rotation is used instead.
        if (sharedViewPort == null) {
            sharedViewPort = new ViewPort.Builder(new Rational(16, 9), rotation)
                    .setScaleType(ViewPort.FIT)
                    .build();
        }
        UseCaseGroup group = new UseCaseGroup.Builder()
                .addUseCase(preview)
                .addUseCase(analysis)
                .setViewPort(sharedViewPort)
                .build();
        // bindToLifecycle makes the camera follow the owner's start and stop, and it can throw
        // IllegalArgumentException, which triggers the fallback.
        camera = cameraProvider.bindToLifecycle(lifecycleOwner, selector, group);
    }

    private void stopOnMain() {
        // Generation 0 never matches a live session, so every queued frame, provider callback and
        // result check becomes a no-op.
        started = false; generation = 0L; focusRecovery.reset(); unbindOwnedUseCases();
    }

    /**
     * Unbinds only this controller's own preview and analysis, leaving any other use cases on the
     * shared provider alone.
     */
    private void unbindOwnedUseCases() {
        // Focus is invalidated while the camera field is still set, so the camera's pending
        // metering is cancelled too.
        invalidateFocus(); autofocusSupported = false;
        if (camera != null && cameraStateObserver != null) {
            camera.getCameraInfo().getCameraState()
                    .removeObserver(cameraStateObserver);
        }
        cameraStateObserver = null; camera = null;
        // The analyzer is cleared before unbinding so that no new frame reaches it during
        // teardown.
        if (analysis != null) analysis.clearAnalyzer();
        if (cameraProvider != null) {
            if (preview != null) cameraProvider.unbind(preview);
            if (analysis != null) cameraProvider.unbind(analysis);
        }
        preview = null; analysis = null;
    }

    private void applyZoom() {
        // A stopped session does not change zoom; the stored value is applied by the next bind.
        if (camera == null || !started) return;
        ZoomState z = camera.getCameraInfo().getZoomState().getValue();
        if (z != null) {
            float min = z.getMinZoomRatio(), max = z.getMaxZoomRatio();
            // Example: a request of 10 on a 1.0 to 8.0 camera becomes 8, and a request of 0.5
            // becomes 1.0. If zoom state is not yet known, nothing is applied until the next
            // setZoom or bind.
            float bounded = Math.max(min, Math.min(requestedZoom, max));
            camera.getCameraControl().setZoomRatio(bounded);
        }
    }

    /**
     * Runs on the analysis thread for each frame. It copies luminance, decodes color or mono,
     * retries inverted, counts prefixed texts, posts them to the main thread and records
     * telemetry. The image is closed on every path.
     */
    private void analyze(ImageProxy image, long sessionGeneration) {
        try {
            if (!isCurrent(sessionGeneration)) return;
            // The color settings are read before telemetry starts so that the frame log shows the
            // matrix and range the decoder used.
            YuvColorConfig colorConfig = colorConfig(image, sessionGeneration);
            // Stays 0 when telemetry setup throws, which skips finish for that frame.
            long debugStartedNanos = 0L;
            try {
                debugTelemetry.begin(image, sessionGeneration, colorConfig);
                debugStartedNanos = SystemClock.elapsedRealtimeNanos();
            } catch (RuntimeException metadataError) {
                logDebugError(sessionGeneration, "debug_metadata", metadataError);
            }
            ColorQrDecoder.DecodeResult colorResult = null;
            int acceptedBlinkPort = 0;
            boolean invertedAttempted = false;
            boolean invertedRecovered = false;
            // This reason remains when copyLuminance returns null; the early return still passes
            // through finish.
            String diagnosticReason = "NO_LUMINANCE";
            try {
                // Also fills luminanceBytes, which the color decoder reads as its Y plane, so it
                // must run first.
                LuminanceSource source = copyLuminance(image);
                if (source == null) return;
                List<String> texts = new ArrayList<>(3);
                // Frames with chroma planes go through the color decoder; others
                // use the monochrome ZXing pass.
                if (image.getPlanes().length >= 3) {
                    // Uses the same clipping as copyLuminance, so the width and height given to
                    // the color decoder match the luminance buffer.
                    Rect rect = new Rect(image.getCropRect());
                    if (!rect.intersect(0, 0, image.getWidth(), image.getHeight())) return;
                    ImageProxy.PlaneProxy u = image.getPlanes()[1];
                    ImageProxy.PlaneProxy v = image.getPlanes()[2];
                    // The color decoder gets the Y copy plus the raw U and V buffers with their
                    // own strides. On this path the mono decode is not run; only the inverted
                    // retry below uses ZXing.
                    colorResult = ColorQrDecoder.decode(new Yuv420ColorImage(
                            rect.width(), rect.height(), rect.left, rect.top,
                            luminanceBytes,
                            u.getBuffer(), u.getRowStride(), u.getPixelStride(),
                            v.getBuffer(), v.getRowStride(), v.getPixelStride(),
                            colorConfig.matrix, colorConfig.range));
                    texts.addAll(colorResult.texts);
                    diagnosticReason = colorResult.telemetry.reason;
                } else {
                    Result result = decode(source);
                    if (result != null && result.getText() != null) {
                        texts.add(result.getText());
                    }
                    // A result with null text is still reported as MONO_QR, even though nothing
                    // was added.
                    diagnosticReason = result == null ? "NO_MONO_QR" : "MONO_QR";
                }
                // Retry once on the inverted image when nothing was read.
                if (texts.isEmpty()) {
                    // The retry inverts the same cropped luminance, which covers light modules on
                    // a dark background for both paths.
                    invertedAttempted = true;
                    Result result = decode(source.invert());
                    if (result != null && result.getText() != null) {
                        texts.add(result.getText());
                        invertedRecovered = true;
                        diagnosticReason = "INVERTED_QR";
                    }
                }
                // Count accepted candidates by prefix without parsing or
                // trusting their payload here.
                for (String candidate : texts) {
                    // Text without either prefix is counted as foreign; the payload itself is not
                    // parsed here.
                    if (candidate.startsWith("QRS1:") || candidate.startsWith("QRS2:")) {
                        acceptedBlinkPort++;
                    }
                }
                // Example: a frame that reads one plain URL QR gives texts of size 1 and accepted
                // 0, so its reason becomes FOREIGN_QR.
                if (!texts.isEmpty() && acceptedBlinkPort == 0) {
                    diagnosticReason = "FOREIGN_QR";
                }
                if (!texts.isEmpty()) {
                    // The list is handed over and not touched again on this thread, so the main
                    // thread reads it without a copy.
                    onMain(() -> {
                        // A queued QR must not outrace stop() after the activity
                        // has left its visible scanning lifecycle.
                        if (!isCurrent(sessionGeneration) ||
                                !lifecycleOwner.getLifecycle().getCurrentState()
                                        .isAtLeast(Lifecycle.State.STARTED)) return;
                        // isCurrent is checked again for each text because onQrText may stop the
                        // session partway through a multi-text frame.
                        for (String text : texts) {
                            if (!isCurrent(sessionGeneration)) return;
                            if (text.startsWith("QRS1:") || text.startsWith("QRS2:")) {
                                // Only accepted texts inform focus recovery and reach the
                                // listener; foreign QR codes are dropped here.
                                focusRecovery.onQrRead(SystemClock.elapsedRealtime());
                                listener.onQrText(text);
                            }
                        }
                    });
                }
            } catch (RuntimeException error) {
                // A malformed frame becomes one reported, ignored frame rather
                // than terminating the analyzer.
                diagnosticReason = "RUNTIME_ERROR";
                logDebugError(sessionGeneration, "analyze", error);
                // Reported once per session, so a run of malformed frames shows a single error
                // while scanning continues.
                reportError(sessionGeneration, appContext.getString(R.string.bp_camera_frame_error));
            } finally {
                // finish runs only when begin succeeded, so the window counters stay consistent
                // with the frames that were counted.
                if (debugStartedNanos != 0L) {
                    try {
                        debugTelemetry.finish(colorResult, acceptedBlinkPort, diagnosticReason,
                                invertedAttempted, invertedRecovered,
                                SystemClock.elapsedRealtimeNanos() - debugStartedNanos);
                    } catch (RuntimeException metricsError) {
                        logDebugError(sessionGeneration, "debug_summary", metricsError);
                    }
                }
            }
        } finally {
            // Always close the camera-owned frame, even for a defensive early
            // return. A single leaked ImageProxy can stall ImageAnalysis.
            image.close();
        }
    }

    /** Derives the YUV matrix and range from the frame's dataspace. */
    @OptIn(markerClass = ExperimentalGetImage.class)
    private YuvColorConfig colorConfig(ImageProxy image, long sessionGeneration) {
        // Image.getDataSpace and the DataSpace helpers need API 33; older devices use the fallback
        // of BT.601 limited.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return YuvColorConfig.fallback(0, "api_below_33");
        }
        try {
            Image media = image.getImage();
            // getImage is null when the proxy is not backed by a platform image.
            if (media == null) return YuvColorConfig.fallback(0, "no_media_image");
            // The standard and range fields are extracted from the packed dataspace with the
            // platform helpers.
            int dataSpace = media.getDataSpace();
            int standard = DataSpace.getStandard(dataSpace);
            int range = DataSpace.getRange(dataSpace);
            Yuv420ColorImage.Matrix matrix;
            // The four BT.601 variants below all map to the same BT.601 matrix.
            if (standard == DataSpace.STANDARD_BT709) {
                matrix = Yuv420ColorImage.Matrix.BT709;
            } else if (standard == DataSpace.STANDARD_BT601_625 ||
                    standard == DataSpace.STANDARD_BT601_625_UNADJUSTED ||
                    standard == DataSpace.STANDARD_BT601_525 ||
                    standard == DataSpace.STANDARD_BT601_525_UNADJUSTED) {
                matrix = Yuv420ColorImage.Matrix.BT601;
            } else {
                // An unrecognised standard keeps the raw dataspace for the log but uses the
                // fallback matrix and range.
                return YuvColorConfig.fallback(dataSpace, "unknown_or_unsupported_standard");
            }
            if (range == DataSpace.RANGE_FULL) {
                return new YuvColorConfig(matrix, Yuv420ColorImage.Range.FULL,
                        dataSpace, "dataspace");
            }
            if (range == DataSpace.RANGE_LIMITED) {
                return new YuvColorConfig(matrix, Yuv420ColorImage.Range.LIMITED,
                        dataSpace, "dataspace");
            }
            // Any range other than full or limited also falls back.
            return YuvColorConfig.fallback(dataSpace, "unknown_or_unsupported_range");
        } catch (RuntimeException error) {
            logDebugError(sessionGeneration, "read_dataspace", error);
            // A read failure is logged and treated as an unknown dataspace with value 0.
            return YuvColorConfig.fallback(0, "dataspace_unavailable");
        }
    }

    private void logDebugCamera(long sessionGeneration) {
        // Nothing here is needed for scanning, so the whole method is skipped when telemetry is
        // off.
        if (!debugTelemetryEnabled || camera == null) return;
        try {
            String id = Camera2Interop.getCameraId(camera.getCameraInfo());
            Integer facing = Camera2Interop.getCameraCharacteristics(camera.getCameraInfo())
                    .get(CameraCharacteristics.LENS_FACING);
            // Any facing other than back or front is labelled EXTERNAL.
            String lens = facing == null ? "UNKNOWN" :
                    facing == CameraCharacteristics.LENS_FACING_BACK ? "BACK" :
                    facing == CameraCharacteristics.LENS_FACING_FRONT ? "FRONT" : "EXTERNAL";
            ZoomState zoom = camera.getCameraInfo().getZoomState().getValue();
            Log.d(DEBUG_TAG, "controller=" + controllerId +
                    " session=" + sessionGeneration +
                    " bound cameraId=" + id +
                    " lens=" + lens +
                    " zoom=" + (zoom == null ? "unknown" : zoom.getZoomRatio()) +
                    " requestedAnalysis=" + requestedAnalysisSize +
                    " preview=" + (preview.getResolutionInfo() == null
                    ? "unknown" : preview.getResolutionInfo().getResolution()) +
                    " analysis=" + (analysis.getResolutionInfo() == null
                    ? "unknown" : analysis.getResolutionInfo().getResolution()) +
                    " sharedViewport=true strategy=KEEP_ONLY_LATEST");
        } catch (RuntimeException error) {
            logDebugError(sessionGeneration, "camera_metadata", error);
        }
    }

    private void logDebugError(long sessionGeneration, @NonNull String stage,
                               @NonNull Throwable error) {
        // With telemetry off, errors are neither formatted nor logged.
        if (!debugTelemetryEnabled) return;
        long now = SystemClock.elapsedRealtimeNanos();
        long previous = lastDebugErrorNanos.get();
        // At most one report per second across all threads. Example: errors at 0.2 s, 0.9 s and
        // 1.3 s log the first and the third. A thread that loses the compare-and-set also skips
        // its report.
        if (previous != 0L && now - previous < DEBUG_INTERVAL_NANOS ||
                !lastDebugErrorNanos.compareAndSet(previous, now)) return;

        // A platform exception message can contain resource identifiers,
        // package names or other local diagnostics. Keep the class names and
        // stack locations, but intentionally omit every message.
        StringBuilder report = new StringBuilder()
                .append("controller=").append(controllerId)
                .append(" session=").append(sessionGeneration)
                .append(" stage=").append(stage)
                .append(" (exception messages omitted)");
        // Up to four levels of the cause chain are written, each with its full stack.
        Throwable current = error;
        for (int depth = 0; current != null && depth < 4; depth++) {
            report.append(depth == 0 ? "\nexception=" : "\ncausedBy=")
                    .append(current.getClass().getName());
            for (StackTraceElement frame : current.getStackTrace()) {
                report.append("\n  at ").append(frame);
            }
            current = current.getCause();
        }
        Log.e(DEBUG_TAG, report.toString());
    }

    /**
     * Returns null on any ReaderException, which covers not found, checksum and format failures.
     */
    private Result decode(LuminanceSource source) {
        try {
            return reader.decode(new BinaryBitmap(new HybridBinarizer(source)),
                    decodeHints);
        } catch (ReaderException notFound) {
            // Reset in finally so that reader state from one frame cannot carry into the next
            // decode.
            return null;
        } finally { reader.reset(); }
    }

    /** Copies the cropped luminance plane into a reusable ZXing buffer. */
    private LuminanceSource copyLuminance(ImageProxy image) {
        // A frame without planes has no luminance and is skipped.
        if (image.getPlanes().length == 0) return null;
        // Clipped to the frame, so a crop larger than the image cannot index past it, and an empty
        // intersection skips the frame.
        Rect crop = new Rect(image.getCropRect());
        if (!crop.intersect(0, 0, image.getWidth(), image.getHeight())) return null;
        ImageProxy.PlaneProxy y = image.getPlanes()[0];
        // A duplicate has its own position, so the bulk reads below leave the plane buffer's
        // position untouched.
        ByteBuffer source = y.getBuffer().duplicate();
        int rowStride = y.getRowStride();
        int pixelStride = y.getPixelStride();
        int width = crop.width(), height = crop.height();
        // The initial crop guarantees non-empty dimensions; these checks stop a
        // malformed platform buffer from escaping through an IndexOutOfBounds
        // path rather than relying only on per-access exception containment.
        int baseOffset = source.position();
        // Offset of the last byte the loop will read. Example: crop right 1920 and bottom 1080
        // with row stride 1920 and pixel stride 1 gives base + 1079*1920 + 1919, which must be
        // below the limit.
        long lastAddressable = baseOffset
                + (long) (crop.bottom - 1) * rowStride
                + (long) (crop.right - 1) * pixelStride;
        // The exception is caught in analyze as a runtime error, which marks the frame
        // RUNTIME_ERROR and reports once.
        if (rowStride <= 0 || pixelStride <= 0 || lastAddressable >= source.limit()) {
            throw new IllegalArgumentException("Invalid camera luminance plane");
        }
        // multiplyExact turns an overflowing size into an ArithmeticException instead of a wrong
        // allocation.
        int size = Math.multiplyExact(width, height);
        // The buffer is reallocated only when the crop area changes, so steady frames reuse it.
        if (luminanceBytes == null || luminanceBytes.length != size) {
            luminanceBytes = new byte[size];
        }
        for (int row = 0; row < height; row++) {
            int offset = baseOffset
                    + (crop.top + row) * rowStride
                    + crop.left * pixelStride;
            int outputOffset = row * width;
            // A packed row is copied in one bulk get; otherwise each pixel is read by absolute
            // index at its pixel stride.
            if (pixelStride == 1) {
                source.position(offset);
                source.get(luminanceBytes, outputOffset, width);
            } else {
                for (int column = 0; column < width; column++) {
                    luminanceBytes[outputOffset + column] = source.get(offset + column * pixelStride);
                }
            }
        }
        // Pass only the cropped bytes.
        return new PlanarYUVLuminanceSource(luminanceBytes, width, height,
                0, 0, width, height, false);
    }

    /**
     * The single gate for stale work: the controller is not closed, a session is running and its
     * number matches.
     */
    private boolean isCurrent(long expectedGeneration) {
        return !closed && started && generation == expectedGeneration;
    }

    /**
     * Called only on the main thread, and it does nothing for a session that is no longer current.
     */
    private void failStart(long sessionGeneration, @NonNull String message) {
        if (!isCurrent(sessionGeneration)) return;
        // Clear ownership before reporting: a listener may stop the activity
        // synchronously from the callback below.
        started = false;
        // Clearing generation first makes every outstanding callback of this session stale before
        // the listener runs.
        generation = 0L;
        unbindOwnedUseCases();
        // Skipped when reportError has already told the listener about this session.
        if (!errorReported) {
            errorReported = true;
            listener.onError(message);
        }
    }

    /**
     * Safe to call from the analysis thread because the check and the callback both happen on the
     * main thread.
     */
    private void reportError(long sessionGeneration, @NonNull String message) {
        onMain(() -> {
            // Checked on the main thread, since the session may have stopped or already reported
            // while the task was queued.
            if (!isCurrent(sessionGeneration) || errorReported) return;
            errorReported = true;
            listener.onError(message);
        });
    }

    private void onMain(Runnable task) {
        // Runs inline on the main looper and posts otherwise, so ordering among posts from a
        // single background thread is preserved.
        if (Looper.myLooper() == Looper.getMainLooper()) task.run();
        else mainHandler.post(task);
    }

    /**
     * Used only from the analysis thread through begin and finish. Window counters cover roughly
     * one second of frames and feed both the log summary and the user diagnostics; the total
     * fields are cleared only when the session changes.
     */
    private final class DebugTelemetry {
        /**
         * Starts at -1, a value no session uses, so the first frame always triggers the session
         * reset.
         */
        private long session = -1L;
        private long windowStarted;
        private long analyzed;
        private long detected;
        private long calibrated;
        private long planes;
        private long texts;
        private long runtimeErrors;
        private long colorResults;
        private long pipelineNanos;
        private long maxPipelineNanos;
        private long colorNanos;
        private long detectionNanos;
        private long samplingNanos;
        private long qrNanos;
        private long geometricRetries;
        private long invertedAttempts;
        private long invertedRecovered;
        private double confidenceSum;
        private int lastDimension;
        private int lastPaletteColors;
        private int frameWidth;
        private int frameHeight;
        private String lastMetadata;
        private String colorLabel = "unknown";
        /**
         * Keeps reasons in first-seen order, which decides ties for the dominant reason.
         */
        private final Map<String, Long> reasons = new LinkedHashMap<>();
        private long totalAnalyzed;
        private long totalPlanes;
        private long totalCalibrated;
        private long totalDetected;

        void begin(@NonNull ImageProxy image, long sessionGeneration,
                   @NonNull YuvColorConfig colorConfig) {
            // A new session clears the totals and restarts the window, so figures are never mixed
            // across rebinds or restarts.
            if (session != sessionGeneration) {
                session = sessionGeneration;
                totalAnalyzed = totalPlanes = totalCalibrated = totalDetected = 0L;
                lastMetadata = null; // surface a rebind even when dimensions match
                resetWindow(SystemClock.elapsedRealtimeNanos());
            }
            // Frame size and color label are kept even with logging off, because the user
            // diagnostics show them.
            frameWidth = image.getWidth();
            frameHeight = image.getHeight();
            colorLabel = colorConfig.label();
            if (!debugTelemetryEnabled) return;
            Rect crop = image.getCropRect();
            StringBuilder metadata = new StringBuilder()
                    .append("controller=").append(controllerId)
                    .append(" session=").append(session)
                    .append(" frameConfig resolution=").append(frameWidth)
                    .append('x').append(frameHeight)
                    .append(" crop=").append(crop.left).append(',')
                    .append(crop.top).append(',')
                    .append(crop.width()).append('x').append(crop.height())
                    .append(" rotation=").append(image.getImageInfo().getRotationDegrees())
                    .append(" format=").append(image.getFormat())
                    .append(" planeCount=").append(image.getPlanes().length)
                    .append(" dataspace=0x").append(Integer.toHexString(colorConfig.dataSpace))
                    .append(" matrix=").append(colorConfig.matrix)
                    .append(" range=").append(colorConfig.range)
                    .append(" colorSource=").append(colorConfig.source);
            ImageProxy.PlaneProxy[] imagePlanes = image.getPlanes();
            for (int p = 0; p < imagePlanes.length; p++) {
                metadata.append(" p").append(p)
                        .append("[rowStride=").append(imagePlanes[p].getRowStride())
                        .append(",pixelStride=").append(imagePlanes[p].getPixelStride())
                        .append(']');
            }
            String value = metadata.toString();
            // A frame configuration is logged only when it differs from the previous one, so
            // steady streams log it once per session.
            if (!value.equals(lastMetadata)) {
                lastMetadata = value;
                Log.d(DEBUG_TAG, value);
            }
        }

        void finish(@Nullable ColorQrDecoder.DecodeResult color, int textCount,
                    @NonNull String reason, boolean invertedAttempt,
                    boolean invertedWin, long elapsedNanos) {
            // analyzed is at least 1 after this line, which keeps the per-frame averages below
            // from dividing by zero.
            analyzed++; totalAnalyzed++;
            pipelineNanos += elapsedNanos;
            maxPipelineNanos = Math.max(maxPipelineNanos, elapsedNanos);
            texts += textCount;
            if (invertedAttempt) invertedAttempts++;
            if (invertedWin) invertedRecovered++;
            // Frames that threw are still counted as analyzed, so the rates include them.
            if ("RUNTIME_ERROR".equals(reason)) runtimeErrors++;
            reasons.put(reason, reasons.getOrDefault(reason, 0L) + 1L);
            // A frame counts as detected when the color decoder found a code, any accepted text
            // was read, the inverted retry won, or a foreign QR was read.
            if ((color != null && color.detected) || textCount > 0 ||
                    invertedWin || "FOREIGN_QR".equals(reason)) {
                detected++; totalDetected++;
            }
            if (color != null) {
                colorResults++;
                if (color.calibrated) { calibrated++; totalCalibrated++; }
                // Count the plane actually accepted by ZXing. A failed first
                // scan can still be redundantly sampled before an inverted
                // fallback succeeds, and counting both would overstate the
                // per-QR workload.
                int acceptedPlane = color.telemetry.decodedPlanes;
                // An inverted win with zero decoded planes still counts one plane.
                if (invertedWin && acceptedPlane == 0) acceptedPlane = 1;
                planes += acceptedPlane; totalPlanes += acceptedPlane;
                colorNanos += color.telemetry.totalNanos;
                detectionNanos += color.telemetry.detectionNanos;
                samplingNanos += color.telemetry.samplingNanos;
                qrNanos += color.telemetry.decodeNanos;
                confidenceSum += color.confidence;
                if (color.telemetry.detectorPasses > 1) geometricRetries++;
                lastDimension = color.telemetry.dimension;
                lastPaletteColors = color.telemetry.paletteColors;
            } else if (textCount > 0 || invertedWin) {
                planes++; totalPlanes++;
            }
            long now = SystemClock.elapsedRealtimeNanos();
            // The summary is produced only when a frame arrives after the window has run its
            // length, so an idle stream emits nothing.
            if (now - windowStarted < DEBUG_INTERVAL_NANOS) return;
            String dominant = "NONE";
            long maximum = 0L;
            // The strict greater-than keeps the earliest reason among equal counts. Example:
            // NO_GEOMETRY 5 and MODULE_OUTSIDE_IMAGE 5 give NO_GEOMETRY.
            for (Map.Entry<String, Long> entry : reasons.entrySet()) {
                if (entry.getValue() > maximum) {
                    dominant = entry.getKey();
                    maximum = entry.getValue();
                }
            }
            // Uses the measured span rather than a fixed second, so the frame rate stays right
            // when frames arrive late.
            double seconds = (now - windowStarted) / 1_000_000_000d;
            // Color timings and confidence are averaged over color frames only, with a floor of 1
            // so a mono-only window prints zeros.
            double divisor = Math.max(1L, colorResults);
            if (debugTelemetryEnabled) {
                String summary = String.format(Locale.US,
                        "controller=%d session=%d window=%.2fs analyzed=%d detected=%d "
                                + "calibrated=%d planes=%d texts=%d fps=%.2f "
                                + "pipelineMs(avg/max)=%.1f/%.1f colorMs=%.1f detectMs=%.1f "
                                + "sampleMs=%.1f qrMs=%.1f dim=%d palette=%d "
                                + "confidence=%.3f retries=%d inverted=%d/%d "
                                + "runtimeErrors=%d dominant=%s:%d reasons=%s "
                                + "total(analyzed/detected/calibrated/planes)=%d/%d/%d/%d",
                        controllerId, session, seconds, analyzed, detected, calibrated, planes, texts,
                        analyzed / seconds,
                        pipelineNanos / (analyzed * 1_000_000d),
                        maxPipelineNanos / 1_000_000d,
                        colorNanos / (divisor * 1_000_000d),
                        detectionNanos / (divisor * 1_000_000d),
                        samplingNanos / (divisor * 1_000_000d),
                        qrNanos / (divisor * 1_000_000d),
                        lastDimension,
                        lastPaletteColors,
                        confidenceSum / divisor,
                        geometricRetries,
                        invertedRecovered, invertedAttempts,
                        runtimeErrors,
                        dominant, maximum, reasons,
                        totalAnalyzed, totalDetected, totalCalibrated, totalPlanes);
                Log.d(DEBUG_TAG, summary);
            }
            // Only the dominant reasons below add a hint line; any other reason leaves the
            // diagnostics without one.
            String hint = "";
            if (dominant.equals("CALIBRATION_OUTSIDE_IMAGE") ||
                    dominant.equals("MODULE_OUTSIDE_IMAGE")) {
                hint = "\n" + appContext.getString(R.string.bp_camera_hint_border);
            } else if (dominant.equals("NO_GEOMETRY") || dominant.equals("NO_MONO_QR")) {
                hint = "\n" + appContext.getString(R.string.bp_camera_hint_position);
            } else if (dominant.equals("NO_VALID_COLOR_PLANE")) {
                hint = "\n" + appContext.getString(R.string.bp_camera_hint_steady);
            } else if (dominant.equals("PALETTE_COLLAPSED")) {
                // A collapsed palette suggests glare; surface actionable feedback.
                hint = "\n" + appContext.getString(R.string.bp_camera_hint_glare);
            }
            // Built on every window, even with logging off, because the listener shows it.
            String diagnostics = appContext.getString(R.string.bp_camera_diagnostics,
                    frameWidth, frameHeight,
                    analyzed / seconds,
                    detected, analyzed, texts,
                    pipelineNanos / (analyzed * 1_000_000d),
                    colorLabel, hint);
            // The session is copied so the posted task checks the window's own session rather than
            // a later one.
            long activeSession = session;
            onMain(() -> {
                if (isCameraActive(activeSession)) {
                    listener.onDiagnostics(diagnostics);
                    maybeRecoverFocus(activeSession);
                }
            });
            // Resets after the summary so the next window's counts start from this frame's end
            // time.
            resetWindow(now);
        }

        /**
         * Clears only window counters; the total fields and the logged metadata survive until the
         * session changes.
         */
        private void resetWindow(long now) {
            windowStarted = now;
            analyzed = detected = calibrated = planes = texts = 0L;
            runtimeErrors = 0L;
            colorResults = pipelineNanos = maxPipelineNanos = 0L;
            colorNanos = detectionNanos = samplingNanos = qrNanos = geometricRetries = 0L;
            invertedAttempts = invertedRecovered = 0L;
            confidenceSum = 0d;
            lastDimension = lastPaletteColors = 0;
            reasons.clear();
        }
    }

    /** Stable rendering matrix/range for one immutable camera frame. */
    private static final class YuvColorConfig {
        /**
         * Matrix and range are fixed per frame and passed to the color decoder; dataSpace and
         * source serve only the logs and the label.
         */
        final Yuv420ColorImage.Matrix matrix;
        final Yuv420ColorImage.Range range;
        final int dataSpace;
        final String source;

        YuvColorConfig(Yuv420ColorImage.Matrix matrix, Yuv420ColorImage.Range range,
                       int dataSpace, String source) {
            this.matrix = matrix;
            this.range = range;
            this.dataSpace = dataSpace;
            this.source = source;
        }

        /**
         * Every fallback uses BT.601 with limited range and prefixes its reason with fallback_,
         * which label detects.
         */
        static YuvColorConfig fallback(int dataSpace, String source) {
            return new YuvColorConfig(Yuv420ColorImage.Matrix.BT601,
                    Yuv420ColorImage.Range.LIMITED, dataSpace, "fallback_" + source);
        }

        /**
         * Shown in user diagnostics as the matrix and range joined by a slash, with a trailing
         * fallback marker when the dataspace was not used.
         */
        String label() {
            return matrix + "/" + range + (source.startsWith("fallback_") ? " fallback" : "");
        }
    }
}
