/*
 * A single activity builds its whole interface in code and shows one of four screens (home, send,
 * receive, result) chosen by the shared view model, rebuilding every view whenever the model
 * reports a change. On the send screen, renderFrame hands the encoding of one QR frame to a single
 * background thread, shows the bitmap on the main thread, advances the frame index and schedules
 * the next frame at the chosen rate. On the receive screen, a camera controller delivers decoded
 * text to acceptFrame, which feeds the transfer inbox and opens the result screen once it is
 * complete. A generation counter, bumped on every rebuild and on destroy, makes late background
 * results discard themselves. Pausing stops the frame loop and the camera, and resuming restarts
 * the camera on the receive screen and full brightness on the send screen.
 */
package ro.renvarex.qrsend;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.camera.view.PreviewView;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.ViewModelProvider;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ro.renvarex.qrsend.camera.QrBitmapEncoder;
import ro.renvarex.qrsend.camera.QrCameraController;
import ro.renvarex.qrsend.color.ArgbImage;
import ro.renvarex.qrsend.color.ColorQr;
import ro.renvarex.qrsend.io.FilePayloadStore;
import ro.renvarex.qrsend.io.Payload;
import ro.renvarex.qrsend.transport.OpticalSender;
import ro.renvarex.qrsend.transport.TransferInbox;
import ro.renvarex.qrsend.ui.PayloadPreview;

public final class MainActivity extends ComponentActivity {
    /**
     * Palette shared by all view factories below. BG is also the text colour of primary buttons,
     * so their labels contrast with the ACCENT fill.
     */
    private static final int BG = Color.rgb(11, 18, 32);
    private static final int CARD = Color.rgb(16, 26, 43);
    private static final int TEXT = Color.rgb(234, 241, 255);
    private static final int MUTED = Color.rgb(157, 176, 202);
    private static final int ACCENT = Color.rgb(34, 211, 238);
    private static final int MINT = Color.rgb(99, 230, 190);

    /**
     * Bound to the main looper so that results from the render thread reach the views on the UI
     * thread. Frame scheduling also goes through it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single worker, so at most one frame is encoded at a time and jobs run in the order they
     * were submitted. It is shut down in onDestroy.
     */
    private final ExecutorService renderer = Executors.newSingleThreadExecutor();
    /**
     * Kept as one instance because removeCallbacks matches by identity. Posting a fresh method
     * reference each time would leave pending frames that could never be cancelled.
     */
    private final Runnable nextFrame = this::renderFrame;
    private TransferModel model;
    private LinearLayout content;
    private ScrollView scrollContainer;
    private ImageView qrImage;
    private TextView frameStatus;
    private ProgressBar receiveProgress;
    private TextView receiveFile;
    private TextView receiveStatus;
    private TextView receiveSpeed;
    private TextView receiveFocus;
    private TextView receiveDiagnostics;
    private Button playButton;
    /**
     * The user's play/pause choice on the send screen. It decides only whether a finished frame
     * schedules the next one.
     */
    private boolean transmitting;
    /**
     * True from the moment a frame is handed to the renderer until its result is applied on the
     * main thread. It keeps renderFrame from starting overlapping encodes.
     */
    private boolean rendering;
    /**
     * Set by onResume and cleared by onPause. While it is false, a finished frame does not
     * schedule another.
     */
    private boolean foreground;
    /**
     * Captured as a ticket when a render starts. Any change, from renderScreen or onDestroy, makes
     * the ticket stale so its result is thrown away.
     */
    private int renderGeneration;
    private QrCameraController camera;
    private PreviewView cameraPreview;
    /**
     * Time, from elapsedRealtime, of the last foreign-transfer toast. acceptFrame uses it to show
     * that toast at most once every 7 seconds.
     */
    private long lastForeignNotice;

    private final ActivityResultLauncher<String[]> openFile = registerForActivityResult(
            new ActivityResultContracts.OpenDocument(),
            uri -> {
                // OpenDocument yields null when the picker is cancelled, so only a chosen document
                // reaches model.pick.
                if (uri != null) model.pick(this, uri);
            });
    private final ActivityResultLauncher<String> requestCamera = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            granted -> {
                // The permission answer may arrive after the user has left the receive screen, so
                // the camera starts only if that screen is still shown. A denial shows a toast and
                // returns home whatever the screen.
                if (granted && model.screen == TransferModel.Screen.RECEIVE) startCamera();
                else if (!granted) {
                    toast(str(R.string.camera_permission));
                    showHome();
                }
            });
    private final ActivityResultLauncher<Intent> createFile = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // A cancelled save gives a non-OK code or no data. Only an actual destination URI
                // is handed to model.save.
                if (result.getResultCode() == RESULT_OK
                        && result.getData() != null
                        && result.getData().getData() != null)
                    model.save(this, result.getData().getData());
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The model is scoped to this activity, so screen, sender, receiver and settings survive
        // recreation. The observer below rebuilds from that state.
        model = new ViewModelProvider(this).get(TransferModel.class);
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back from any inner screen goes home and does not leave the app. Only on the
                // home screen does it finish the activity.
                if (model.screen != TransferModel.Screen.HOME) showHome();
                else finish();
            }
        });
        model.changes.observe(this, changed -> {
            // The message is a one-shot resource id. It is cleared to 0 after the toast so a later
            // rebuild caused by another change does not show it again.
            if (model.messageResource != 0) {
                toast(str(model.messageResource));
                model.messageResource = 0;
            }
            renderScreen();
        });
    }

    /**
     * Tears down everything tied to the previous screen and builds the current one from scratch.
     * It stops the frame timer, brightness and keep-screen-on, closes the camera, and nulls the
     * screen-specific views so callbacks aimed at old views bail out. It then builds the header,
     * the body for model.screen, and the footer.
     */
    private void renderScreen() {
        stopPresentation();
        if (camera != null) {
            camera.close();
            camera = null;
        }
        cameraPreview = null;
        receiveFocus = null;
        receiveDiagnostics = null;
        qrImage = null;
        // Bumping the generation makes any in-flight render stale. That render's callback then
        // returns before it clears rendering, so the flag is reset here. Without this, renderFrame
        // on a new send screen would stay blocked forever.
        renderGeneration++;
        rendering = false;
        ScrollView scroll = new ScrollView(this);
        scrollContainer = scroll;
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(BG);
        scroll.setClipToPadding(false);
        // Pads the scroll view by the system bars and the display cutout so content is not drawn
        // under them. With clipToPadding off, scrolled content can still slide beneath the bars.
        // The insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(scroll, (view, insets) -> {
            Insets systemBars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars()
                            | WindowInsetsCompat.Type.displayCutout());
            view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(24), dp(20), dp(24), dp(32));
        scroll.addView(content, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        setContentView(scroll);
        // Asks for insets to be dispatched to the newly attached root, so the listener above runs
        // for this view tree.
        scroll.requestApplyInsets();

        LinearLayout header = row();
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.ic_app);
        logo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(dp(44), dp(44));
        logoParams.setMarginEnd(dp(10));
        header.addView(logo, logoParams);
        LinearLayout titleBlock = new LinearLayout(this);
        titleBlock.setOrientation(LinearLayout.VERTICAL);
        TextView appName = label(str(R.string.app_name), 21, TEXT);
        appName.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        titleBlock.addView(appName);
        TextView badge = label(str(R.string.offline_badge) + " · "
                + str(R.string.app_version), 10, ACCENT);
        badge.setLetterSpacing(0.08f);
        titleBlock.addView(badge);
        header.addView(titleBlock, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        header.addView(button(str(R.string.about), false, this::showAbout),
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, dp(48)));
        content.addView(header);
        gap(22);

        // The back button is added only on inner screens, and it does the same as the system back
        // action.
        if (model.screen != TransferModel.Screen.HOME) {
            Button backButton = button("‹  " + str(R.string.home), false, this::showHome);
            content.addView(backButton, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, dp(48)));
            gap(12);
        }
        switch (model.screen) {
            case RECEIVE: receive(); break;
            case RESULT: result(); break;
            case SEND: send(); break;
            case HOME: home(); break;
            default: break;
        }
        gap(24);
        TextView footer = label(str(R.string.footer), 12, MUTED);
        content.addView(footer);
        LinearLayout legal = row();
        addWeightedButton(legal, str(R.string.privacy), false, this::showPrivacy);
        addWeightedButton(legal, str(R.string.about), false, this::showAbout);
        content.addView(legal);
        // While the model is busy, a spinner is added at the bottom. button() also disables and
        // dims every button built during this rebuild.
        if (model.busy) {
            gap(14);
            ProgressBar processing = new ProgressBar(this);
            content.addView(processing, new LinearLayout.LayoutParams(dp(32), dp(32)));
            content.addView(label(str(R.string.processing), 13, MUTED));
        }
    }

    /**
     * Home screen: a send card, a receive card, a card for the last received payload when one
     * exists, and a collapsible settings card.
     */
    private void home() {
        TextView tagline = label(str(R.string.app_tagline), 14, ACCENT);
        content.addView(tagline);
        title(str(R.string.home_title));
        paragraph(str(R.string.home_intro));

        gap(20);
        LinearLayout sending = card();
        sectionHeading(sending, R.string.send_section, R.string.send_card_title,
                R.string.send_card_hint);
        addButton(sending, str(R.string.choose_file), true,
                () -> openFile.launch(new String[]{"*/*"}));
        addButton(sending, str(R.string.write_text), false, this::composeText);
        // Resume is offered only while a prepared sender exists. It switches screens without
        // re-preparing, so the saved frame index and pass count carry over.
        if (model.sender != null) {
            addButton(sending, str(R.string.resume_send), false, () -> {
                model.screen = TransferModel.Screen.SEND;
                renderScreen();
            });
        }
        content.addView(sending);

        gap(16);
        LinearLayout receiving = card();
        sectionHeading(receiving, R.string.receive_section, R.string.receive_card_title,
                R.string.receive_card_hint);
        // The label says resume once fragments have started arriving but the transfer is not
        // finished. On tap, a completed inbox is reset so the camera starts a fresh transfer,
        // while a partial one is kept so more frames can fill it.
        addButton(receiving,
                str(model.receiver.getTotalCount() > 0 && !model.receiver.isComplete()
                        ? R.string.resume_receive : R.string.open_camera), true, () -> {
                    if (model.receiver.isComplete()) model.resetReceiver();
                    model.screen = TransferModel.Screen.RECEIVE;
                    renderScreen();
                });
        content.addView(receiving);

        if (model.received != null) {
            gap(16);
            LinearLayout received = card();
            received.addView(label(str(R.string.files_section), 12, MINT));
            received.addView(label(str(R.string.last_received), 21, TEXT));
            // Received file names are shown only through safeFileName, as on every other screen
            // here.
            received.addView(label(FilePayloadStore.safeFileName(
                    model.received.fileName), 14, TEXT));
            received.addView(label(str(model.receivedSaved
                    ? R.string.saved_status : R.string.unsaved), 12, MUTED));
            addButton(received, str(R.string.open_last_file), false, () -> {
                model.screen = TransferModel.Screen.RESULT;
                renderScreen();
            });
            content.addView(received);
        }

        gap(16);
        LinearLayout settings = card();
        settings.addView(label(str(R.string.settings_summary,
                modeLabel(model.mode), str(densityResource(model.chunkSize))), 13, MUTED));
        // Expanding or collapsing the settings rebuilds the screen while keeping the scroll
        // offset, so the card stays where the user tapped.
        addButton(settings, str(model.settingsExpanded
                        ? R.string.settings_hide : R.string.settings_show), false,
                () -> {
                    model.settingsExpanded = !model.settingsExpanded;
                    renderScreenPreservingScroll();
                });
        if (model.settingsExpanded) {
            settings.addView(label(str(R.string.mode_heading), 16, TEXT));
            // One full-width button per sending mode. The current one uses the primary style and
            // is also marked selected.
            for (OpticalSender.Mode candidate : OpticalSender.Mode.values()) {
                Button mode = button(modeLabel(candidate), model.mode == candidate, () -> {
                    model.mode = candidate;
                    renderScreenPreservingScroll();
                });
                mode.setSelected(model.mode == candidate);
                addFull(settings, mode);
            }
            settings.addView(label(str(R.string.mode_help), 13, MUTED));
            settings.addView(label(str(R.string.density_heading), 16, TEXT));
            // Three chunk sizes. densityResource labels them robust (256), balanced (512) and
            // dense (1024), and the chosen value is stored in model.chunkSize.
            for (int density : new int[]{256, 512, 1024}) {
                Button densityButton = button(str(densityResource(density)),
                        model.chunkSize == density, () -> {
                            model.chunkSize = density;
                            renderScreenPreservingScroll();
                        });
                densityButton.setSelected(model.chunkSize == density);
                addFull(settings, densityButton);
            }
            settings.addView(label(str(R.string.density_help), 13, MUTED));
        }
        content.addView(settings);
    }

    private void send() {
        // Without a prepared sender there is nothing to show, so the user is sent home.
        if (model.sender == null) {
            showHome();
            return;
        }
        title(str(R.string.send_title));
        paragraph(str(R.string.send_summary,
                FilePayloadStore.safeFileName(model.sender.getFileName()),
                formatBytes(model.sender.getByteCount()), model.sender.getFrameCount(),
                modeLabel(model.sender.getMode())));
        gap(12);
        qrImage = new ImageView(this);
        qrImage.setContentDescription(str(R.string.qr_description));
        qrImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        qrImage.setBackgroundColor(Color.WHITE);
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        // Square side in pixels: the smallest of screen width minus the 48dp content padding,
        // 440dp, and screen height minus 96dp. For example, 1080×2340 px at density 3 gives
        // min(936, 1320, 2052) = 936. renderFrame reads this width back as the encode size, so the
        // bitmap matches the view pixel for pixel.
        int imageSize = Math.min(Math.min(screenWidth - dp(48), dp(440)), screenHeight - dp(96));
        LinearLayout.LayoutParams imageParams =
                new LinearLayout.LayoutParams(imageSize, imageSize);
        imageParams.gravity = Gravity.CENTER_HORIZONTAL;
        content.addView(qrImage, imageParams);
        gap(12);
        frameStatus = label(str(R.string.preparing_frame), 13, MUTED);
        content.addView(frameStatus);
        playButton = button(str(R.string.start_send), true, this::toggleTransmission);
        addFull(content, playButton);
        final TextView speed = label(str(R.string.display_rate, model.fps), 14, TEXT);
        content.addView(speed);
        SeekBar rate = new SeekBar(this);
        // Progress 0 to 11 maps to 1 to 12 frames per second through a +1 offset, and the progress
        // is restored as fps − 1. For example, progress 5 gives 6 fps, a period of 166 ms.
        rate.setMax(11);
        rate.setProgress(model.fps - 1);
        rate.setProgressTintList(ColorStateList.valueOf(ACCENT));
        rate.setThumbTintList(ColorStateList.valueOf(ACCENT));
        rate.setContentDescription(str(R.string.display_rate_description));
        rate.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The new rate applies from the next scheduled frame, because renderFrame reads
                // model.fps each time it computes the delay.
                model.fps = progress + 1;
                speed.setText(str(R.string.display_rate, model.fps));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        content.addView(rate, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
        paragraph(str(R.string.send_instructions));
        paragraph(str(R.string.send_stop_hint));
        // Brightness goes to full and one frame is rendered right away, so a code is visible
        // before Start. Since transmitting is still false, that frame does not schedule another.
        brighten(true);
        renderFrame();
    }

    /**
     * Pausing only cancels the pending next frame. A render already in flight still finishes and
     * is shown, but does not reschedule. Resuming starts a render only when none is in flight,
     * because an in-flight one reschedules itself when it finishes. Keep-screen-on is not cleared
     * on pause, only in stopPresentation.
     */
    private void toggleTransmission() {
        transmitting = !transmitting;
        playButton.setText(transmitting ? str(R.string.pause_send) : str(R.string.continue_send));
        if (transmitting) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (!rendering) renderFrame();
        } else {
            handler.removeCallbacks(nextFrame);
        }
    }

    private void renderFrame() {
        // Nothing starts while a render is in flight, without a sender or image view, off the send
        // screen, or after destroy. This makes repeated calls from the timer, toggle and screen
        // setup harmless.
        if (rendering || model.sender == null || qrImage == null
                || model.screen != TransferModel.Screen.SEND || isDestroyed()) return;
        rendering = true;
        // Everything the worker needs is captured here on the main thread, so the background job
        // never reads fields that the UI thread may change.
        final int ticket = renderGeneration;
        final OpticalSender sender = model.sender;
        // The modulo keeps the stored index in range even if the sender now has fewer frames than
        // when the index was saved.
        final int index = model.frameIndex % sender.getFrameCount();
        // Adds the number of completed passes to the index, so each pass starts one frame later.
        // With 4 frames, pass one shows 0,1,2,3, pass two shows 1,2,3,0 and pass three shows
        // 2,3,0,1. Every frame still appears once per pass.
        final int plane = (int) ((index + model.displayedFrames / sender.getFrameCount())
                % sender.getFrameCount());
        // The layout width set in send(), in pixels, used as the target bitmap size.
        final int size = qrImage.getLayoutParams().width;
        // Start time, so the encode time can be subtracted from the frame period below.
        final long started = SystemClock.elapsedRealtime();
        renderer.execute(() -> {
            try {
                RenderedFrame rendered = renderOptical(sender, plane, size);
                Bitmap bitmap = rendered.bitmap;
                handler.post(() -> {
                    // A stale ticket means the screen was rebuilt or the activity destroyed while
                    // encoding. Nothing will ever display this bitmap, so it is recycled here.
                    if (ticket != renderGeneration || isDestroyed() || qrImage == null) {
                        bitmap.recycle();
                        return;
                    }
                    rendering = false;
                    // No density scaling and no bitmap filtering, so FIT_CENTER scaling keeps
                    // module edges hard instead of blurring them.
                    bitmap.setDensity(Bitmap.DENSITY_NONE);
                    BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
                    drawable.setFilterBitmap(false);
                    qrImage.setImageDrawable(drawable);
                    model.displayedFrames++;
                    // Shows the 1-based frame number and the pass number, computed after the
                    // increment. With 4 frames, displayedFrames 1–4 is pass 1 and 5–8 is pass 2.
                    String status = str(R.string.frame_progress, plane + 1,
                            sender.getFrameCount(),
                            (model.displayedFrames - 1) / sender.getFrameCount() + 1);
                    // Single-plane frames report 0, so the warning applies only to colour frames
                    // whose modules are 1 to 3 pixels wide.
                    if (rendered.modulePixels > 0 && rendered.modulePixels < 4)
                        status += "\n" + str(R.string.small_color_warning);
                    frameStatus.setText(status);
                    // The next index is kept in the model, so a rebuild or return from home
                    // continues from the following frame.
                    model.frameIndex = (index + 1) % sender.getFrameCount();
                    if (transmitting && foreground) {
                        long elapsed = SystemClock.elapsedRealtime() - started;
                        // The delay is the frame period minus the time spent encoding, clamped at
                        // zero. At 10 fps, a 30 ms encode waits 70 ms, and a 120 ms encode posts
                        // at once.
                        handler.postDelayed(nextFrame,
                                Math.max(0L, (1000L / model.fps) - elapsed));
                    }
                });
            } catch (Exception error) {
                handler.post(() -> {
                    if (ticket != renderGeneration || isDestroyed()) return;
                    rendering = false;
                    transmitting = false;
                    playButton.setText(str(R.string.retry));
                    frameStatus.setText(str(R.string.render_error));
                });
            }
        });
    }

    /**
     * With one plane, a plain monochrome QR bitmap is built and 0 is reported as the module size.
     * With several planes, ColorQr combines them into one ARGB image, and its scale is passed on
     * as the module size in pixels.
     */
    private static RenderedFrame renderOptical(OpticalSender sender, int index, int sizePx)
            throws Exception {
        List<String> planes = sender.planesAt(index);
        if (planes.size() == 1)
            return new RenderedFrame(QrBitmapEncoder.encode(planes.get(0), sizePx), 0);
        ArgbImage image = ColorQr.encode(planes, sizePx);
        return new RenderedFrame(Bitmap.createBitmap(
                image.pixels, image.width, image.height, Bitmap.Config.ARGB_8888), image.scale);
    }

    /**
     * Pairs the finished bitmap with its module size so the main thread can decide whether to warn
     * about small colour modules.
     */
    private static final class RenderedFrame {
        final Bitmap bitmap;
        final int modulePixels;

        RenderedFrame(Bitmap bitmap, int modulePixels) {
            this.bitmap = bitmap;
            this.modulePixels = modulePixels;
        }
    }

    /**
     * Builds the receive screen: preview, status card, zoom, diagnostics, and a new-transfer
     * button. It then keeps the screen on, fills the status from whatever the inbox already holds
     * so a resumed transfer shows its progress, and starts the camera or asks for permission.
     */
    private void receive() {
        title(str(R.string.receive_title));
        paragraph(str(R.string.receive_instructions));
        gap(12);
        cameraPreview = new PreviewView(this);
        cameraPreview.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
        cameraPreview.setScaleType(PreviewView.ScaleType.FIT_CENTER);
        cameraPreview.setBackgroundColor(Color.BLACK);
        cameraPreview.setContentDescription(str(R.string.camera_description));
        // Preview height is the usable width, capped at 380dp. The preview itself spans the full
        // content width.
        int height = Math.min(getResources().getDisplayMetrics().widthPixels - dp(48), dp(380));
        content.addView(cameraPreview, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, height));
        // Consumes every touch. On finger lift it asks the camera to focus at the touch point, in
        // view coordinates, and reports a click for accessibility.
        cameraPreview.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (camera != null) camera.focusAt(event.getX(), event.getY());
                view.performClick();
            }
            return true;
        });
        receiveFocus = label(str(R.string.tap_to_focus), 13, MUTED);
        receiveFocus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        content.addView(receiveFocus);
        gap(12);
        LinearLayout status = card();
        receiveFile = label(str(R.string.waiting_transfer), 18, TEXT);
        receiveFile.setMaxLines(3);
        receiveFile.setEllipsize(TextUtils.TruncateAt.END);
        status.addView(receiveFile);
        receiveProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // A range of 1000 gives 0.1% steps. updateReceiveStatus scales the inbox's fractional
        // progress by the same factor.
        receiveProgress.setMax(1000);
        receiveProgress.setProgressTintList(ColorStateList.valueOf(ACCENT));
        receiveProgress.setProgressBackgroundTintList(
                ColorStateList.valueOf(Color.rgb(39, 56, 77)));
        status.addView(receiveProgress, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(16)));
        receiveStatus = label(str(R.string.waiting_fragments), 15, TEXT);
        receiveSpeed = label("", 13, MUTED);
        status.addView(receiveStatus);
        status.addView(receiveSpeed);
        status.addView(label(str(R.string.integrity_pending), 12, MINT));
        content.addView(status);
        gap(12);
        content.addView(label(str(R.string.camera_zoom), 13, TEXT));
        SeekBar zoom = new SeekBar(this);
        zoom.setMax(100);
        zoom.setProgressTintList(ColorStateList.valueOf(ACCENT));
        zoom.setThumbTintList(ColorStateList.valueOf(ACCENT));
        zoom.setContentDescription(str(R.string.camera_zoom));
        zoom.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only moves made by the user reach the camera. The ratio goes from 1.0 at
                // progress 0 to 4.0 at progress 100; for example, 50 gives 2.5.
                if (camera != null && fromUser) camera.setZoom(1f + progress * 0.03f);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        content.addView(zoom, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
        paragraph(str(R.string.receive_help));
        LinearLayout diagnostics = card();
        diagnostics.addView(label(str(R.string.camera_details_hint), 12, MUTED));
        receiveDiagnostics = label(str(R.string.camera_checking), 12, MUTED);
        receiveDiagnostics.setTypeface(Typeface.MONOSPACE);
        receiveDiagnostics.setTextIsSelectable(true);
        diagnostics.addView(receiveDiagnostics);
        diagnostics.setVisibility(model.cameraDetailsExpanded ? View.VISIBLE : View.GONE);
        // A no-op action is passed and then replaced, because the real listener must refer to
        // diagnosticsButton, which does not exist yet while it is being built. The toggle changes
        // visibility and text without a rebuild, so the camera keeps running.
        Button diagnosticsButton = button(str(model.cameraDetailsExpanded
                        ? R.string.camera_details_hide : R.string.camera_details_show),
                false, () -> {
                });
        diagnosticsButton.setOnClickListener(view -> {
            model.cameraDetailsExpanded = !model.cameraDetailsExpanded;
            diagnostics.setVisibility(model.cameraDetailsExpanded
                    ? View.VISIBLE : View.GONE);
            diagnosticsButton.setText(str(model.cameraDetailsExpanded
                    ? R.string.camera_details_hide : R.string.camera_details_show));
        });
        addFull(content, diagnosticsButton);
        content.addView(diagnostics);
        addButton(content, str(R.string.new_transfer), false, () -> {
            // Before any fragment has arrived there is nothing to discard, so the button does
            // nothing. Otherwise a confirmed reset rebuilds the receive screen, which also closes
            // and reopens the camera.
            if (model.receiver.getTotalCount() == 0) return;
            new AlertDialog.Builder(this)
                    .setTitle(R.string.new_transfer_title)
                    .setMessage(R.string.new_transfer_message)
                    .setNegativeButton(R.string.resume_receive, null)
                    .setPositiveButton(R.string.new_transfer, (dialog, button) -> {
                        model.resetReceiver();
                        model.screen = TransferModel.Screen.RECEIVE;
                        renderScreen();
                    })
                    .show();
        });
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        updateReceiveStatus();
        // The camera starts at once if permission is already held. Otherwise the requestCamera
        // callback starts it, or returns home on denial.
        if (checkSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) startCamera();
        else requestCamera.launch(Manifest.permission.CAMERA);
    }

    private void startCamera() {
        // Bails out if the preview is gone, the screen has changed, or the activity is destroyed.
        // The controller is created once per screen build, because renderScreen closes and nulls
        // it, and it is restarted on every resume.
        if (cameraPreview == null || model.screen != TransferModel.Screen.RECEIVE
                || isDestroyed()) return;
        if (camera == null) {
            camera = new QrCameraController(this, this, cameraPreview,
                    new QrCameraController.Listener() {
                        @Override
                        public void onQrText(String value) {
                            acceptFrame(value);
                        }

                        @Override
                        public void onError(String message) {
                            // Errors are shown in the status line, which stays null only until the
                            // first receive screen has been built.
                            if (receiveStatus != null) receiveStatus.setText(message);
                        }

                        @Override
                        public void onFocusStateChanged(QrCameraController.FocusState state,
                                                        String message) {
                            // Focus updates are ignored off the receive screen. A focused state is
                            // shown in MINT and any other state in MUTED.
                            if (model.screen != TransferModel.Screen.RECEIVE
                                    || receiveFocus == null) return;
                            receiveFocus.setText(message);
                            receiveFocus.setTextColor(
                                    state == QrCameraController.FocusState.FOCUSED
                                            ? MINT : MUTED);
                        }

                        @Override
                        public void onDiagnostics(String message) {
                            if (model.screen == TransferModel.Screen.RECEIVE
                                    && receiveDiagnostics != null) {
                                receiveDiagnostics.setText(message);
                            }
                        }
                    });
        }
        camera.start();
    }

    private void acceptFrame(String text) {
        // Frames arriving after completion or off the receive screen are dropped. The counts are
        // read before accept so an invalid frame that changed the inbox can be spotted below.
        if (model.screen != TransferModel.Screen.RECEIVE || model.receiver.isComplete()) return;
        int beforeCount = model.receiver.getReceivedCount();
        int beforeTotal = model.receiver.getTotalCount();
        TransferInbox.Result result = model.receiver.accept(text);
        // Each useful frame is reported to the model with the current time. receiveStartedAt,
        // which the speed display and result rate read, lives in the model.
        if (result == TransferInbox.Result.ACCEPTED
                || result == TransferInbox.Result.COMPLETE)
            model.beginReceiveAttempt(SystemClock.elapsedRealtime());
        if (result == TransferInbox.Result.COMPLETE)
            model.receiveCompletedAt = SystemClock.elapsedRealtime();
        // Logged before the per-result early returns, so every outcome, foreign and duplicate
        // included, is counted.
        logTransfer(result);
        if (result == TransferInbox.Result.FOREIGN) {
            long now = SystemClock.elapsedRealtime();
            // Frames from another transfer can arrive many times a second, so the toast is limited
            // to one every 7 seconds.
            if (now - lastForeignNotice > 7_000) {
                lastForeignNotice = now;
                toast(str(R.string.foreign_transfer));
            }
            return;
        }
        if (result == TransferInbox.Result.INVALID) {
            // Because && binds tighter, this reads: received count dropped, or a total appeared
            // for the first time. Other invalid frames change nothing on screen.
            if (beforeCount > model.receiver.getReceivedCount() || beforeTotal == 0
                    && model.receiver.getTotalCount() > 0) {
                updateReceiveStatus();
                receiveStatus.setText(str(R.string.integrity_retry));
            }
            return;
        }
        // A duplicate adds nothing, so the status is not redrawn.
        if (result == TransferInbox.Result.DUPLICATE) return;
        updateReceiveStatus();
        // On completion, the inbox contents are copied into a Payload marked unsaved and the
        // result screen is shown. Its rebuild closes the camera.
        if (result == TransferInbox.Result.COMPLETE) {
            model.receiveCompletedAt = SystemClock.elapsedRealtime();
            model.received = new Payload(model.receiver.getData(),
                    model.receiver.getFileName(), model.receiver.getMimeType());
            model.receivedSaved = false;
            model.screen = TransferModel.Screen.RESULT;
            renderScreen();
        }
    }

    // Only debuggable builds count frames and write transfer logs.
    private void logTransfer(TransferInbox.Result result) {
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) return;
        switch (result) {
            case ACCEPTED: case COMPLETE: model.acceptedFrames++; break;
            case DUPLICATE: model.duplicateFrames++; break;
            case INVALID: model.invalidFrames++; break;
            case FOREIGN: model.foreignFrames++; break;
            default: break;
        }
        // "Event" is the very first accepted frame. Apart from that frame and completion, lines
        // are limited to one per second. Elapsed time stays 0 until a start time exists.
        long now = SystemClock.elapsedRealtime();
        boolean event = model.acceptedFrames == 1
                && (result == TransferInbox.Result.ACCEPTED
                || result == TransferInbox.Result.COMPLETE);
        if (!event && now - model.lastTransferLog < 1_000
                && result != TransferInbox.Result.COMPLETE) return;
        model.lastTransferLog = now;
        long elapsed = model.receiveStartedAt == 0 ? 0 : now - model.receiveStartedAt;
        Log.i("BlinkPortTransfer",
                "attempt=" + model.attemptId() + " phase="
                        + (result == TransferInbox.Result.COMPLETE ? "complete"
                        : event ? "start" : "progress")
                        + " elapsedMs=" + elapsed + " outcome=" + result
                        + " accepted=" + model.acceptedFrames
                        + " duplicate=" + model.duplicateFrames
                        + " invalid=" + model.invalidFrames
                        + " foreign=" + model.foreignFrames
                        + " received=" + model.receiver.getReceivedCount()
                        + "/" + model.receiver.getTotalCount()
                        + " usefulBytes="
                        + model.receiver.getReceivedByteCount()
                        + " complete=" + model.receiver.isComplete());
    }

    /**
     * Returns early until the receive views exist. It redraws name, progress bar, fragment count
     * and byte rate from the inbox.
     */
    private void updateReceiveStatus() {
        if (receiveStatus == null || receiveProgress == null) return;
        TransferInbox receiver = model.receiver;
        int received = receiver.getReceivedCount();
        int total = receiver.getTotalCount();
        receiveProgress.setProgress((int) Math.round(receiver.getProgress() * 1000));
        receiveFile.setText(receiver.getFileName() == null ? str(R.string.waiting_transfer)
                : FilePayloadStore.safeFileName(receiver.getFileName()));
        receiveStatus.setText(total == 0 ? str(R.string.waiting_fragments)
                : str(R.string.receive_progress, received, total,
                Math.round(receiver.getProgress() * 100)));
        if (model.receiveStartedAt > 0) {
            // Elapsed time is floored at 1 second so the first readings are not inflated. For
            // example, 300 KiB after 0.4 s reads as 300 KiB per second instead of 750.
            double seconds = Math.max(1.0,
                    (SystemClock.elapsedRealtime() - model.receiveStartedAt) / 1000.0);
            receiveSpeed.setText(str(R.string.receive_rate,
                    formatBytes(receiver.getReceivedByteCount()),
                    formatBytes(receiver.getFileSize()),
                    formatBytes((long) (receiver.getReceivedByteCount() / seconds))));
        } else {
            receiveSpeed.setText(str(R.string.receive_auto));
        }
    }

    /**
     * Shows the completed payload with save, send-onward, receive-another and preview actions, or
     * returns home if nothing has been received.
     */
    private void result() {
        Payload payload = model.received;
        if (payload == null) {
            showHome();
            return;
        }
        TextView integrity = label(str(R.string.integrity_verified), 12, MINT);
        integrity.setLetterSpacing(0.08f);
        content.addView(integrity);
        gap(10);
        title(str(R.string.result_title));
        paragraph(str(R.string.result_summary,
                FilePayloadStore.safeFileName(payload.fileName),
                formatBytes(payload.data.length), payload.mimeType));
        // The rate is shown only if completion is after the start. The divisor is at least 0.1 s;
        // for example, 2 MiB in 4 s shows 512 KiB per second.
        if (model.receiveCompletedAt > model.receiveStartedAt) {
            double seconds = (model.receiveCompletedAt - model.receiveStartedAt) / 1000.0;
            paragraph(str(R.string.result_rate, seconds, formatBytes(
                    (long) (payload.data.length / Math.max(0.1, seconds)))));
        }
        paragraph(str(R.string.integrity_explanation));
        gap(12);
        content.addView(label(str(model.receivedSaved
                        ? R.string.saved_status : R.string.unsaved), 13, MINT));
        // The save dialog is prefilled with the payload's MIME type and sanitised name. While
        // busy, the label changes and button() disables it.
        addButton(content, model.busy ? str(R.string.saving_file)
                        : str(R.string.save_file), true, () -> {
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType(payload.mimeType);
            intent.putExtra(Intent.EXTRA_TITLE,
                    FilePayloadStore.safeFileName(payload.fileName));
            createFile.launch(intent);
        });
        // Hands the received payload to the model so it can be re-sent with the current mode and
        // density.
        addButton(content, str(R.string.send_onward), false, () -> model.prepare(payload));
        addButton(content, str(R.string.receive_another), false, () -> {
            model.resetReceiver();
            model.screen = TransferModel.Screen.RECEIVE;
            renderScreen();
        });
        paragraph(str(R.string.memory_notice));
        gap(12);
        content.addView(label(str(R.string.preview_heading), 12, ACCENT));
        content.addView(PayloadPreview.create(
                this, payload.data, payload.fileName, payload.mimeType));
    }

    /**
     * Lets the user type up to 200,000 characters. On Prepare, the text is encoded as UTF-8 and
     * prepared as a plain-text payload under the localised message filename.
     */
    private void composeText() {
        final EditText input = new EditText(this);
        input.setTextColor(TEXT);
        input.setHintTextColor(MUTED);
        input.setHint(str(R.string.compose_hint));
        input.setMinLines(5);
        input.setGravity(Gravity.TOP);
        input.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200_000)});
        LinearLayout padding = new LinearLayout(this);
        padding.setPadding(dp(22), dp(12), dp(22), 0);
        padding.addView(input, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        new AlertDialog.Builder(this)
                .setTitle(str(R.string.compose_title))
                .setView(padding)
                .setNegativeButton(str(R.string.cancel), null)
                .setPositiveButton(str(R.string.prepare), (dialog, which) ->
                        model.prepare(new Payload(
                                input.getText().toString().getBytes(StandardCharsets.UTF_8),
                                str(R.string.message_filename), "text/plain")))
                .show();
    }

    private void showAbout() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.about_title)
                .setMessage(R.string.about_body)
                .setPositiveButton(R.string.close, null)
                .setNeutralButton(R.string.privacy, (dialog, which) -> showPrivacy())
                .show();
    }

    /**
     * The online option opens the privacy URL in a browser, and a toast replaces the crash that
     * occurs when no app can handle it.
     */
    private void showPrivacy() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.privacy_title)
                .setMessage(R.string.privacy_body)
                .setPositiveButton(R.string.close, null)
                .setNeutralButton(R.string.privacy_online,
                        (dialog, which) -> {
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(str(R.string.privacy_url))));
                            } catch (ActivityNotFoundException error) {
                                toast(str(R.string.browser_unavailable));
                            }
                        })
                .show();
    }

    /**
     * Maps each sending mode to its label resource. Any value not listed here throws an error.
     */
    private String modeLabel(OpticalSender.Mode value) {
        int resource;
        switch (value) {
            case COLOR8: resource = R.string.mode_color8; break;
            case COLOR4: resource = R.string.mode_color4; break;
            case MONO_RS: resource = R.string.mode_mono; break;
            case LEGACY: resource = R.string.mode_legacy; break;
            default: throw new IncompatibleClassChangeError();
        }
        return str(resource);
    }

    /**
     * Picks the label by threshold, so values between the offered sizes take the next label up;
     * 300, for example, is labelled balanced.
     */
    private static int densityResource(int value) {
        if (value <= 256) return R.string.density_robust;
        if (value <= 512) return R.string.density_balanced;
        return R.string.density_dense;
    }

    private void sectionHeading(LinearLayout card, int sectionRes,
                                int titleRes, int helpRes) {
        TextView section = label(str(sectionRes), 12, ACCENT);
        section.setLetterSpacing(0.08f);
        card.addView(section);
        TextView name = label(str(titleRes), 22, TEXT);
        name.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        card.addView(name);
        card.addView(label(str(helpRes), 13, MUTED));
    }

    /**
     * Forwards format arguments, so resource strings with placeholders are filled in; with no
     * arguments the plain string is returned.
     */
    private String str(int resource, Object... arguments) {
        return getString(resource, arguments);
    }

    private void showHome() {
        model.screen = TransferModel.Screen.HOME;
        renderScreen();
    }

    /**
     * The offset is read before the old view tree is replaced. It is restored in a post, after the
     * new ScrollView has been laid out and has content height to scroll.
     */
    private void renderScreenPreservingScroll() {
        final int target = scrollContainer == null ? 0 : scrollContainer.getScrollY();
        renderScreen();
        scrollContainer.post(() -> scrollContainer.scrollTo(0, target));
    }

    /**
     * Called on every rebuild and pause. It does not clear rendering, so a render in flight still
     * finishes, but its callback will not schedule the next frame.
     */
    private void stopPresentation() {
        transmitting = false;
        handler.removeCallbacks(nextFrame);
        brighten(false);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void brighten(boolean enabled) {
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        // 1f forces full brightness, which the send screen uses to make frames easier for the
        // camera to read. BRIGHTNESS_OVERRIDE_NONE hands control back to the system setting.
        attrs.screenBrightness = enabled ? 1f : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        getWindow().setAttributes(attrs);
    }

    @Override
    protected void onResume() {
        super.onResume();
        foreground = true;
        // The camera restarts only when permission is already held. If it is not, receive() asked
        // for it and the permission callback starts the camera.
        if (model != null && model.screen == TransferModel.Screen.RECEIVE
                && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            startCamera();
        }
        // onPause dropped the brightness, so it is raised again here. Frames do not resume by
        // themselves: the user taps Continue.
        if (model != null && model.screen == TransferModel.Screen.SEND) brighten(true);
    }

    @Override
    protected void onPause() {
        // foreground is cleared first so that a render finishing during the pause does not
        // schedule another frame.
        foreground = false;
        stopPresentation();
        if (playButton != null) playButton.setText(str(R.string.continue_send));
        if (camera != null) camera.stop();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The stale generation makes render results posted after this point discard themselves.
        // shutdownNow then interrupts the worker, and all pending main-thread posts are removed.
        renderGeneration++;
        if (camera != null) camera.close();
        renderer.shutdownNow();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private LinearLayout row() {
        LinearLayout value = new LinearLayout(this);
        value.setOrientation(LinearLayout.HORIZONTAL);
        value.setGravity(Gravity.CENTER_VERTICAL);
        return value;
    }

    private LinearLayout card() {
        LinearLayout value = new LinearLayout(this);
        value.setOrientation(LinearLayout.VERTICAL);
        value.setPadding(dp(20), dp(20), dp(20), dp(16));
        value.setBackground(round(CARD, 20));
        return value;
    }

    private TextView label(String text, int sizeSp, int color) {
        TextView value = new TextView(this);
        value.setText(text);
        value.setTextColor(color);
        value.setTextSize(sizeSp);
        value.setLineSpacing(dp(3), 1f);
        value.setPadding(0, dp(4), 0, dp(4));
        return value;
    }

    private void title(String text) {
        TextView value = label(text, 32, TEXT);
        value.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        content.addView(value);
    }

    private void paragraph(String text) {
        content.addView(label(text, 14, MUTED));
    }

    /**
     * Every button is built disabled and at half opacity while the model is busy. Since each model
     * change rebuilds the screen, this state is refreshed on every change. Ripple colours are
     * translucent BG on primary buttons and translucent ACCENT on the others.
     */
    private Button button(String text, boolean primary, Runnable action) {
        Button value = new Button(this);
        value.setText(text);
        value.setTextSize(14f);
        value.setAllCaps(false);
        value.setTextColor(primary ? BG : TEXT);
        value.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        GradientDrawable background = round(primary ? ACCENT : Color.rgb(26, 41, 61), 14);
        if (!primary) background.setStroke(dp(1), Color.rgb(47, 66, 89));
        value.setBackground(new RippleDrawable(ColorStateList.valueOf(primary
                ? 0x330B1220 : 0x3322D3EE), background, null));
        value.setMinHeight(dp(52));
        value.setMinimumHeight(dp(52));
        value.setPadding(dp(12), dp(4), dp(12), dp(4));
        value.setEnabled(!model.busy);
        value.setAlpha(model.busy ? 0.5f : 1f);
        value.setOnClickListener(view -> action.run());
        return value;
    }

    private void addButton(LinearLayout parent, String text, boolean primary, Runnable action) {
        addFull(parent, button(text, primary, action));
    }

    /**
     * Stretches the child to the parent's width with 12dp above and 8dp below.
     */
    private void addFull(LinearLayout parent, View child) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dp(12), 0, dp(8));
        parent.addView(child, params);
    }

    /**
     * Equal weight with zero width splits the row evenly among all weighted buttons.
     */
    private void addWeightedButton(LinearLayout parent, String text, boolean primary, Runnable action) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        params.setMargins(0, dp(8), dp(8), 0);
        parent.addView(button(text, primary, action), params);
    }

    private GradientDrawable round(int color, int radiusDp) {
        GradientDrawable value = new GradientDrawable();
        value.setColor(color);
        value.setCornerRadius(dp(radiusDp));
        return value;
    }

    /**
     * A 1-pixel-wide empty view acting as a vertical spacer of the given dp height.
     */
    private void gap(int heightDp) {
        content.addView(new View(this), new LinearLayout.LayoutParams(1, dp(heightDp)));
    }

    private int dp(int value) {
        // Converts dp to whole pixels by rounding; for example, 24dp at density 2.75 gives 66 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Binary units with the default locale's decimal separator. For example, 1536 gives "1.5 KiB"
     * and 3,145,728 gives "3.00 MiB".
     */
    private static String formatBytes(long value) {
        if (value < 1024) return value + " B";
        if (value < 1024 * 1024) return String.format(Locale.getDefault(),
                "%.1f KiB", value / 1024.0);
        return String.format(Locale.getDefault(), "%.2f MiB", value / (1024.0 * 1024.0));
    }
}
