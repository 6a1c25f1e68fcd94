/*
 * Runs whole receptions through the camera path: prepare() builds a transfer in the app's own
 * sender and renders each frame to pixels at LENS size, then ImageAnalysis.showToLens hands those
 * pixels to the bound analysis as if the camera saw them. Preparing leaves the app on the send
 * screen, so prepare() clicks back home before the camera is opened. Tests cover Mono RS and Color
 * 4 transfers with frames missing, repeated and shuffled, pausing and resuming the activity,
 * frames of a foreign transfer, tap to focus, resuming and restarting a transfer, and a denied
 * camera permission.
 */
package ro.renvarex.qrsend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.view.PreviewView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import ro.renvarex.qrsend.camera.QrBitmapEncoder;
import ro.renvarex.qrsend.color.ColorQr;
import ro.renvarex.qrsend.transport.OpticalSender;

public class ReceiveTest extends ScreenTest {
    /**
     * Side in pixels of each rendered frame and of the image handed to analysis; the details panel
     * later shows it as 900×900.
     */
    private static final int LENS = 900;

    /** Prepares the message in the app, and renders each displayed frame as the app does. */
    private List<int[]> prepare(OpticalSender.Mode mode, int chunkSize, String message) {
        model.mode = mode;
        model.chunkSize = chunkSize;
        writeText(message);
        List<int[]> frames = new ArrayList<>();
        for (int i = 0; i < model.sender.getFrameCount(); i++) {
            List<String> planes = model.sender.planesAt(i);
            // A single plane becomes a plain QR bitmap, and several planes are combined by ColorQr
            // into one colour code, the same split the send test decoder uses.
            frames.add(planes.size() == 1 ? pixels(QrBitmapEncoder.encode(planes.get(0), LENS))
                    : ColorQr.encode(planes, LENS).pixels);
        }
        click("‹  " + activity.getString(R.string.home));
        return frames;
    }

    private void openCamera() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        click(activity.getString(R.string.open_camera));
    }

    private void show(int[] frame) throws InterruptedException {
        // showToLens returns how many analyzers took the frame: 1 while the camera is bound, and 0
        // while paused, as the pause check shows.
        assertEquals(1, ImageAnalysis.showToLens(frame, LENS, LENS));
        idle();
    }

    /** Shuffled, with repeats, and without the frames at the given places. */
    private void showShuffled(List<int[]> frames, int... missing) throws InterruptedException {
        List<int[]> order = new ArrayList<>(frames);
        // Removing from the last index down keeps the earlier indices valid, so missing must be
        // ascending; for 3, 9, index 9 goes first, then 3.
        for (int index = missing.length - 1; index >= 0; index--) order.remove(missing[index]);
        // The first two remaining frames are appended again as repeats before the shuffle.
        order.addAll(order.subList(0, 2));
        // A fixed seed makes the order the same on every run.
        Collections.shuffle(order, new Random(7));
        // Showing stops once the screen leaves RECEIVE, so frames left after completion are not
        // fed in.
        for (int[] frame : order) if (model.screen == TransferModel.Screen.RECEIVE) show(frame);
    }

    private String message(int length) {
        StringBuilder text = new StringBuilder();
        // Appends numbered lines until the length is reached, then cuts to exactly that many
        // characters; all ASCII, so byte count equals length.
        for (int i = 0; text.length() < length; i++) text.append("line ").append(i).append(" of the message\n");
        return text.substring(0, length);
    }

    @Test
    public void monoRsFileArrivesThroughTheCamera() throws Exception {
        String message = message(3000);
        List<int[]> frames = prepare(OpticalSender.Mode.MONO_RS, 256, message);
        openCamera();
        show(frames.get(0));
        // One frame is enough for the receive screen to show the total part count, 12 for this
        // message and mode.
        assertTrue(screen(), screen().contains("1 of 12 parts"));
        // Away from the app the camera is unbound, and back it binds again.
        controller.pause();
        // While paused, a shown frame reaches no analyzer.
        assertEquals(0, ImageAnalysis.showToLens(frames.get(1), LENS, LENS));
        controller.resume();
        idle();
        // Frames 3 and 9 are never shown, so the transfer has to complete from the others alone.
        showShuffled(frames, 3, 9);
        assertEquals(TransferModel.Screen.RESULT, model.screen);
        assertTrue(screen().contains(activity.getString(R.string.integrity_verified)));
        assertArrayEquals(message.getBytes(StandardCharsets.UTF_8), model.received.data);
        assertTrue(screen().contains("line 0 of the message"));
    }

    @Test
    public void color4FileArrivesAndMovesOn() throws Exception {
        String message = message(3000);
        List<int[]> frames = prepare(OpticalSender.Mode.COLOR4, 256, message);
        openCamera();
        showShuffled(frames, 4);
        assertEquals(TransferModel.Screen.RESULT, model.screen);
        assertArrayEquals(message.getBytes(StandardCharsets.UTF_8), model.received.data);

        // send_onward puts the received file on the send screen, where 3000 bytes show as 2.9 KiB
        // (3000 / 1024 ≈ 2.93).
        click(activity.getString(R.string.send_onward));
        waitFor(() -> model.screen == TransferModel.Screen.SEND);
        assertTrue(screen().contains("message.txt · 2.9 KiB"));
        click("‹  " + activity.getString(R.string.home));
        // open_last_file on home goes back to the result screen of the finished transfer.
        click(activity.getString(R.string.open_last_file));
        assertTrue(screen().contains(activity.getString(R.string.result_title)));
        click(activity.getString(R.string.receive_another));
        assertEquals(TransferModel.Screen.RECEIVE, model.screen);
        // receive_another starts a fresh reception, so the receiver's total drops to 0.
        assertEquals(0, model.receiver.getTotalCount());
    }

    @Test
    public void foreignFramesTapAndDetailsOnTheReceiveScreen() throws Exception {
        List<int[]> first = prepare(OpticalSender.Mode.MONO_RS, 256, message(600));
        // The second prepare replaces the sender, so other belongs to a different transfer than
        // first.
        List<int[]> other = prepare(OpticalSender.Mode.MONO_RS, 256, "another transfer");
        openCamera();
        // Opening the camera details makes the analysed frame size visible on screen.
        click(activity.getString(R.string.camera_details_show));
        show(first.get(0));
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(1100));
        show(first.get(1));
        assertTrue(screen(), screen().contains("900×900"));

        // Foreign notices are at most one in 7 s of the device's uptime.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(7));
        // The first frame of other, shown 7 s later, brings the foreign_transfer toast and is not
        // counted: the received count stays at the 2 frames of first.
        show(other.get(0));
        assertEquals(activity.getString(R.string.foreign_transfer), ShadowToast.getTextOfLatestToast());
        assertEquals(2, model.receiver.getReceivedCount());

        PreviewView preview = find(PreviewView.class);
        long now = SystemClock.uptimeMillis();
        // A single ACTION_UP at the preview's centre counts as a tap that asks for focus, after
        // which the status shows the focused string.
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP,
                preview.getWidth() / 2f, preview.getHeight() / 2f, 0));
        idle();
        assertTrue(screen().contains(activity.getString(R.string.bp_camera_focus_focused)));

        click("‹  " + activity.getString(R.string.home));
        // Home offers to resume both the unfinished reception and the prepared send.
        assertTrue(screen().contains(activity.getString(R.string.resume_receive)));
        assertTrue(screen().contains(activity.getString(R.string.resume_send)));
        click(activity.getString(R.string.resume_receive));
        click(activity.getString(R.string.new_transfer));
        // new_transfer asks for confirmation; the positive button drops the partial reception,
        // leaving 0 received.
        dialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, model.receiver.getReceivedCount());
    }

    @Test
    public void deniedPermissionReturnsHome() {
        // CAMERA is not granted here, so open_camera requests it, and the test answers that
        // recorded request with DENIED.
        click(activity.getString(R.string.open_camera));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals(TransferModel.Screen.HOME, model.screen);
        assertEquals(activity.getString(R.string.camera_permission), ShadowToast.getTextOfLatestToast());
    }

    /**
     * First visible view of the type in depth-first order; get(0) throws when none is found.
     */
    private <T extends View> T find(Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), found, type);
        return found.get(0);
    }
}
