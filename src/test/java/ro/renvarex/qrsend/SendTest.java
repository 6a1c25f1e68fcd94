/*
 * Sends messages through the app's send screen and reads the frames back as a camera would:
 * sendsWhole sets mode and chunk size on the model, writes the text, decodes the first displayed
 * frame, presses start and then decodes each new frame into a TransferInbox until it reports
 * complete. It compares the rebuilt bytes with the UTF-8 message and returns home so the next call
 * can prepare again. Other tests cover frame status and the rate slider, pausing and continuing,
 * an oversize payload and the warning for small colour modules.
 */
package ro.renvarex.qrsend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ro.renvarex.qrsend.transport.OpticalSender;
import ro.renvarex.qrsend.transport.TransferInbox;

public class SendTest extends ScreenTest {
    /**
     * 45 ASCII characters repeated 55 times give 2475 bytes.
     */
    private static final String MESSAGE = "QR Send carries this message frame by frame. ".repeat(55);

    /** Types the message, starts sending and reads every shown frame until the file is whole. */
    private void sendsWhole(OpticalSender.Mode mode, int chunkSize, String message) throws Exception {
        model.mode = mode;
        model.chunkSize = chunkSize;
        writeText(message);
        int frames = model.sender.getFrameCount();
        // The send screen line ends with the mode label and the sender's own frame count.
        assertTrue(screen(), screen().contains(" · " + activity.getString(modeLabel(mode)) + " · frames: " + frames));
        TransferInbox inbox = new TransferInbox();
        // The first frame is on screen before sending starts, so it is read before start is
        // pressed.
        waitFor(() -> model.displayedFrames == 1);
        for (String text : decodeShownFrame()) inbox.accept(text);
        click(activity.getString(R.string.start_send));
        while (!inbox.isComplete()) {
            long shown = model.displayedFrames;
            // shown counts every frame displayed, repeats included, and may reach at most two full
            // passes; with 13 frames, reaching 27 without completing fails.
            assertTrue("not whole after two passes", shown < 2L * frames + 1);
            // Waits until at least one more frame has been displayed before decoding again.
            waitFor(() -> model.displayedFrames > shown);
            for (String text : decodeShownFrame()) inbox.accept(text);
        }
        assertArrayEquals(message.getBytes(StandardCharsets.UTF_8), inbox.getData());
        click("‹  " + activity.getString(R.string.home));
    }

    private static int modeLabel(OpticalSender.Mode mode) {
        switch (mode) {
            case COLOR8: return R.string.mode_color8;
            case COLOR4: return R.string.mode_color4;
            case MONO_RS: return R.string.mode_mono;
            // Any mode other than the three above takes the legacy label.
            default: return R.string.mode_legacy;
        }
    }

    @Test
    public void color8() throws Exception {
        sendsWhole(OpticalSender.Mode.COLOR8, 256, MESSAGE);
        sendsWhole(OpticalSender.Mode.COLOR8, 1024, MESSAGE);
    }

    @Test
    public void color4() throws Exception {
        sendsWhole(OpticalSender.Mode.COLOR4, 256, MESSAGE);
        sendsWhole(OpticalSender.Mode.COLOR4, 1024, MESSAGE);
    }

    @Test
    public void monoRs() throws Exception {
        sendsWhole(OpticalSender.Mode.MONO_RS, 256, MESSAGE);
        sendsWhole(OpticalSender.Mode.MONO_RS, 1024, MESSAGE);
    }

    @Test
    public void legacy() throws Exception {
        sendsWhole(OpticalSender.Mode.LEGACY, 256, MESSAGE);
        sendsWhole(OpticalSender.Mode.LEGACY, 1024, MESSAGE);
    }

    @Test
    public void emptyMessageTravelsAsOneFrame() throws Exception {
        // An empty message still produces a frame, and the inbox completes from it with zero
        // bytes.
        sendsWhole(OpticalSender.Mode.COLOR4, 512, "");
        sendsWhole(OpticalSender.Mode.LEGACY, 512, "");
    }

    @Test
    public void pauseContinueRateAndFrameStatus() {
        model.mode = OpticalSender.Mode.MONO_RS;
        model.chunkSize = 256;
        writeText(MESSAGE);
        waitFor(() -> model.displayedFrames == 1);
        assertTrue(screen().contains("Frame 1 of 13 · pass 1"));
        List<SeekBar> bars = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), bars, SeekBar.class);
        // Progress 11 gives 12 frames a second, in the model and in the label.
        bars.get(0).setProgress(11);
        assertEquals(12, model.fps);
        assertTrue(screen().contains("12 frames a second"));

        click(activity.getString(R.string.start_send));
        waitFor(() -> model.displayedFrames == 3);
        assertTrue(screen().contains("Frame 3 of 13 · pass 1"));
        click(activity.getString(R.string.pause_send));
        // The first 2 s settle the count after the pause; the count taken then must hold for 2 s
        // more.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(2));
        long paused = model.displayedFrames;
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(paused, model.displayedFrames);
        click(activity.getString(R.string.continue_send));
        waitFor(() -> model.displayedFrames > paused);
    }

    @Test
    public void oversizeTransferShowsThePrepareError() {
        // One byte over 16 MiB, 16777217 bytes; preparing fails, the model stays on HOME and the
        // prepare_error toast shows.
        model.prepare(new ro.renvarex.qrsend.io.Payload(new byte[16 * 1024 * 1024 + 1], "big.bin", "x/y"));
        // busy clears even when preparing fails.
        waitFor(() -> !model.busy);
        assertEquals(TransferModel.Screen.HOME, model.screen);
        assertEquals(activity.getString(R.string.prepare_error), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    /** On a 500 dp wide mdpi screen, dense colour frames get under 4 pixels a module. */
    @Test
    @Config(qualifiers = "w500dp-h900dp-mdpi")
    public void smallColourModulesWarn() {
        // Color 8 with 1024-byte chunks is the dense case that draws the warning at this screen
        // size.
        model.mode = OpticalSender.Mode.COLOR8;
        model.chunkSize = 1024;
        writeText(MESSAGE);
        waitFor(() -> model.displayedFrames == 1);
        assertTrue(screen(), screen().contains(activity.getString(R.string.small_color_warning)));
    }
}
