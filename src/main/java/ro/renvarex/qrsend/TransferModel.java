/*
 * Keeps the send and receive state in a ViewModel so it survives configuration changes, and runs
 * file loading, sender preparation and saving on one background thread. pick and prepare build an
 * OpticalSender off the main thread, then post useSender back to the main looper. save writes the
 * received bytes the same way. The busy flag blocks a second job until the posted result or fail
 * clears it, and each state change bumps the changes counter so observers redraw. onCleared sets
 * cleared, so results posted late leave the state alone.
 */
package ro.renvarex.qrsend;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ro.renvarex.qrsend.io.FilePayloadStore;
import ro.renvarex.qrsend.io.Payload;
import ro.renvarex.qrsend.transport.OpticalSender;
import ro.renvarex.qrsend.transport.TransferInbox;

/** Retains selected payload/codec state across rotations. */
public final class TransferModel extends ViewModel {

    /**
     * Observers react only to this value changing; the number itself carries no meaning.
     */
    public final MutableLiveData<Integer> changes = new MutableLiveData<>(0);
    public final TransferInbox receiver = new TransferInbox();
    /**
     * A single thread runs the jobs one at a time, in the order they are submitted.
     */
    public final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    public Screen screen = Screen.HOME;
    public OpticalSender sender;
    public Payload received;
    public OpticalSender.Mode mode = OpticalSender.Mode.COLOR4;
    public int fps = 4;
    public int chunkSize = 512;
    public int frameIndex;
    public long displayedFrames;
    public long receiveStartedAt;
    public long receiveCompletedAt;
    public long lastTransferLog;
    public long foreignFrames;
    public long invalidFrames;
    public long duplicateFrames;
    public long acceptedFrames;
    public long attemptCounter;
    public int messageResource;
    public boolean busy;
    public boolean receivedSaved;
    public boolean cameraDetailsExpanded;
    public boolean settingsExpanded;
    /**
     * Fixed when the model is built, so every attemptId from this model shares one prefix.
     */
    private final long diagnosticSession = SystemClock.elapsedRealtime();
    /**
     * Each posted callback checks this first, so work that finishes after onCleared cannot change
     * fields or notify observers.
     */
    private volatile boolean cleared;

    public enum Screen { HOME, SEND, RECEIVE, RESULT }

    public void pick(Context context, Uri uri) {
        if (busy) { return; }
        busy = true; notifyChanged();
        Context app = context.getApplicationContext();
        // Copied now, so changing the settings while the job runs does not affect the sender being
        // built.
        int chunk = chunkSize; OpticalSender.Mode current = mode;
        worker.execute(() -> {
            try {
                Payload payload = FilePayloadStore.read(app, uri);
                OpticalSender prepared = new OpticalSender(payload.data, payload.fileName, payload.mimeType, chunk, current);
                // The result is applied on the main thread, so the fields are only written there.
                main.post(() -> useSender(prepared));
            } catch (Exception error) { fail(R.string.load_error); }
        });
    }

    public void prepare(Payload payload) {
        if (busy) { return; }
        busy = true; notifyChanged();
        int chunk = chunkSize; OpticalSender.Mode current = mode;
        worker.execute(() -> {
            try {
                OpticalSender prepared = new OpticalSender(payload.data, payload.fileName, payload.mimeType, chunk, current);
                main.post(() -> useSender(prepared));
            } catch (Exception error) { fail(R.string.prepare_error); }
        });
    }

    private void useSender(OpticalSender prepared) {
        if (cleared) { return; }
        // A new sender restarts the display at frame zero with zero frames shown.
        sender = prepared; frameIndex = 0; displayedFrames = 0L; screen = Screen.SEND;
        busy = false; notifyChanged();
    }

    public void save(Context context, Uri target) {
        if (received == null || busy) { return; }
        busy = true; notifyChanged();
        // The byte array is captured here, so a resetReceiver during the write does not change
        // what gets written.
        Context app = context.getApplicationContext(); byte[] bytes = received.data;
        worker.execute(() -> {
            try {
                FilePayloadStore.write(app, target, bytes);
                main.post(() -> { if (cleared) { return; } busy = false; receivedSaved = true; messageResource = R.string.file_saved; notifyChanged(); });
            } catch (Exception error) { fail(R.string.save_error); }
        });
    }

    /**
     * Called from the worker thread, so it posts to the main thread to clear busy and set the
     * error message.
     */
    private void fail(int resource) {
        main.post(() -> { if (cleared) { return; } busy = false; messageResource = resource; notifyChanged(); });
    }

    /**
     * LiveData requires setValue on the main thread. A null value becomes 1, otherwise the value
     * goes up by one, e.g. 4 becomes 5.
     */
    public void notifyChanged() { Integer value = changes.getValue(); changes.setValue(value == null ? 1 : value + 1); }

    public void resetReceiver() {
        receiver.reset(); received = null; receivedSaved = false; receiveStartedAt = 0L;
        receiveCompletedAt = 0L; lastTransferLog = 0L; foreignFrames = 0L;
        invalidFrames = 0L; duplicateFrames = 0L; acceptedFrames = 0L;
    }

    public void beginReceiveAttempt(long now) {
        // Only the first call after resetReceiver records the start time and counts a new attempt.
        if (receiveStartedAt != 0L) { return; }
        receiveStartedAt = now;
        attemptCounter++;
    }

    public String attemptId() {
        // For example, session 255 on its third attempt gives "ff-3".
        return Long.toHexString(diagnosticSession) + "-" + attemptCounter;
    }

    @Override protected void onCleared() {
        cleared = true;
        // Interrupts the running job, drops queued ones and discards pending main-thread posts.
        worker.shutdownNow();
        main.removeCallbacksAndMessages(null);
    }
}
