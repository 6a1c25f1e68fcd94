/*
 * Base for the screen tests: launch builds and fully sets up a fresh MainActivity before each test
 * and fetches its TransferModel, and close takes the activity through pause, stop and destroy
 * afterwards. Subclasses read the screen with texts() and screen(), act with click and writeText,
 * and move time with idle and waitFor, which run Robolectric's main looper. Both view searches
 * skip any view that is not VISIBLE together with its whole subtree, so text in hidden panels is
 * neither read nor clickable. decodeShownFrame reads the QR image off the send screen back into
 * frame strings.
 */
package ro.renvarex.qrsend;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import ro.renvarex.qrsend.color.ArgbImage;
import ro.renvarex.qrsend.color.ColorQrDecoder;

/** Drives MainActivity as a user does: reads what the screen shows and presses its buttons. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected TransferModel model;

    @Before
    public void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // ViewModelProvider scoped to the activity hands back the model stored for it, so tests
        // can read and set that model's fields directly.
        model = new ViewModelProvider(activity).get(TransferModel.class);
    }

    /** Closes the activity, so its camera is unbound before the next test. */
    @After
    public void close() {
        controller.pause().stop().destroy();
        // Runs what the teardown left due on the main looper before the next test launches.
        idle();
    }

    protected List<String> texts() {
        List<TextView> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), views, TextView.class);
        List<String> found = new ArrayList<>();
        // Empty texts are left out, so positions in texts() count only views that show something.
        for (TextView view : views) if (view.getText().length() > 0) found.add(view.getText().toString());
        return found;
    }

    protected String screen() {
        return String.join("\n", texts());
    }

    protected void click(String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        // A missing button fails with the whole visible screen in the message.
        assertNotNull("no button " + text + " in\n" + screen(), view);
        view.performClick();
        idle();
    }

    /** Runs what the main looper has due, moving the clock on a little. */
    protected void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
    }

    protected void waitFor(BooleanSupplier condition) {
        // The 60 s limit is real time: each pass sleeps 2 ms so other threads can progress, then
        // moves the looper clock 5 ms.
        long deadline = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("timed out on\n" + screen());
            try {
                Thread.sleep(2);
            } catch (InterruptedException error) {
                // An interrupt becomes a test failure rather than being swallowed.
                throw new AssertionError(error);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        }
    }

    protected AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected void writeText(String message) {
        // Opens the text dialog, fills its first EditText and confirms, then waits until the model
        // is on SEND and no longer busy, so the sender exists when callers read it.
        click(activity.getString(R.string.write_text));
        AlertDialog dialog = dialog();
        List<EditText> inputs = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), inputs, EditText.class);
        inputs.get(0).setText(message);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> model.screen == TransferModel.Screen.SEND && !model.busy);
    }

    /** The frame on the send screen, decoded as a camera would: ZXing for mono, else ColorQrDecoder. */
    protected List<String> decodeShownFrame() throws Exception {
        List<ImageView> images = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), images, ImageView.class);
        for (ImageView image : images) {
            // Only the image described as the QR code counts; a null description is replaced by an
            // empty string because contentEquals throws on null.
            if (!activity.getString(R.string.qr_description).contentEquals(image.getContentDescription() == null ? "" : image.getContentDescription())) continue;
            Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
            int[] pixels = pixels(bitmap);
            List<String> decoded = new ArrayList<>();
            // Plane count of frame 0 picks the decoder; a single plane is read as a plain QR code.
            if (model.sender.planesAt(0).size() == 1) {
                // PURE_BARCODE fits a rendered bitmap that has no perspective, blur or noise.
                decoded.add(new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                        new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))),
                        Map.of(DecodeHintType.PURE_BARCODE, true)).getText());
            } else {
                decoded.addAll(ColorQrDecoder.decode(new ArgbImage(bitmap.getWidth(), bitmap.getHeight(), pixels)).texts);
            }
            return decoded;
        }
        // Reached only when no visible image carries the QR description.
        throw new AssertionError("no QR image on\n" + screen());
    }

    protected static int[] pixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // ARGB values are read row by row with a stride equal to the width, so index = y * width +
        // x.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    private static View find(View view, String text) {
        // A hidden view hides its whole subtree from the search.
        if (view.getVisibility() != View.VISIBLE) return null;
        // Matches whole text only, not a substring; the first match in depth-first order wins.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Collects matches depth first, parents before children; the wildcard list lets a caller pass
     * a list of a supertype.
     */
    protected static <T extends View> void collect(View view, List<? super T> found, Class<T> type) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), found, type);
        }
    }
}
