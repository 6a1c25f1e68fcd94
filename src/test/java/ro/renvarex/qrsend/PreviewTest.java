/*
 * Checks the preview on the result screen by putting a Payload straight into the model and
 * switching it to RESULT, with no camera involved. received() sets the fields, then notifies and
 * idles so the activity redraws before the next read; preview() takes the text that follows the
 * preview heading, and picture() finds the image view by its content description. The tests cover
 * plain text and its truncation, PNG decoding, a damaged PNG, an empty file and an unsupported
 * type.
 */
package ro.renvarex.qrsend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import ro.renvarex.qrsend.io.Payload;

public class PreviewTest extends ScreenTest {
    private void received(byte[] data, String name, String type) {
        model.received = new Payload(data, name, type);
        model.screen = TransferModel.Screen.RESULT;
        // Setting the fields alone shows nothing; after notifyChanged, idle runs the redraw that
        // the main looper has due.
        model.notifyChanged();
        idle();
    }

    private String preview() {
        List<String> texts = texts();
        // The preview body is taken to be the first visible non-empty text after the heading.
        return texts.get(texts.indexOf(activity.getString(R.string.preview_heading)) + 1);
    }

    private ImageView picture() {
        List<ImageView> images = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), images, ImageView.class);
        for (ImageView image : images) {
            if (activity.getString(R.string.preview_image_description).contentEquals(
                    String.valueOf(image.getContentDescription()))) return image;
        }
        // null means no visible image carries the preview description, which the damaged-PNG check
        // relies on.
        return null;
    }

    @Test
    public void textShowsItsWordsAndALongOneIsCut() {
        received("Meet at noon by the fountain.".getBytes(StandardCharsets.UTF_8), "message.txt", "text/plain");
        assertEquals("Meet at noon by the fountain.", preview());
        // 2000 repeats of "word " make 10000 characters, well past the 4000 that the preview
        // keeps.
        received("word ".repeat(2000).getBytes(StandardCharsets.UTF_8), "long.txt", "text/plain");
        assertTrue(preview().startsWith("word word"));
        assertTrue(preview().endsWith(activity.getString(R.string.preview_truncated, 4000)));
        // Expected length: 4000 kept characters, plus three more characters, plus the truncation
        // notice formatted with 4000.
        assertEquals(4000 + 3 + activity.getString(R.string.preview_truncated, 4000).length(), preview().length());
    }

    /** Real image decoding, so a damaged PNG gives null as on a phone. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pngShowsAsAPictureAndADamagedOneSaysSo() throws Exception {
        // A 40 by 30 RGB image written by ImageIO is a valid PNG, and its decoded drawable keeps
        // those dimensions.
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        received(png.toByteArray(), "photo.png", "image/png");
        assertEquals(40, picture().getDrawable().getIntrinsicWidth());
        assertEquals(30, picture().getDrawable().getIntrinsicHeight());

        // Only the first 20 bytes are kept, so the native decoder cannot read it, no picture shows
        // and the failure text takes the preview's place.
        received(Arrays.copyOf(png.toByteArray(), 20), "broken.png", "image/png");
        assertEquals(null, picture());
        assertEquals(activity.getString(R.string.preview_image_failed), preview());
    }

    @Test
    public void emptyAndBinaryFilesShowTheirMessage() {
        received(new byte[0], "empty.txt", "text/plain");
        assertEquals(activity.getString(R.string.preview_empty), preview());
        // Four bytes typed application/octet-stream get the unsupported message naming that type
        // plus the save hint; contains is used rather than equals, so both may sit in one text.
        received(new byte[]{0, 1, 2, 3}, "data.bin", "application/octet-stream");
        assertTrue(preview().contains(activity.getString(R.string.preview_unsupported, "application/octet-stream")));
        assertTrue(preview().contains(activity.getString(R.string.preview_save_hint)));
    }
}
