/*
 * Picks a preview view for received bytes from the MIME type's prefix. Empty data is checked
 * first. Next, image types are decoded into a bitmap, and text types are decoded as UTF-8 and cut
 * at MAX_TEXT_CHARS. Anything else, including a failed image decode, gets a muted TextView note.
 */
package ro.renvarex.qrsend.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;

import ro.renvarex.qrsend.R;

/** Builds the result screen's preview: text as text, a picture as a picture, else a note. */
public final class PayloadPreview {
    /** Longer texts are cut to this many characters, with a note. */
    static final int MAX_TEXT_CHARS = 4000;
    /**
     * TEXT colours shown content; MUTED colours explanatory notes.
     */
    private static final int TEXT = Color.rgb(234, 241, 255);
    private static final int MUTED = Color.rgb(157, 176, 202);

    private PayloadPreview() {
    }

    public static View create(Context context, byte[] data, String fileName, String mimeType) {
        // A null type becomes empty, so neither prefix matches and the unsupported note names an
        // empty type.
        String type = mimeType == null ? "" : mimeType;
        // This check comes first, so an empty image is never passed to the decoder.
        if (data.length == 0) return note(context, context.getString(R.string.preview_empty));
        if (type.startsWith("image/")) {
            // Returns null when the bytes are not a decodable image, which leads to the failure
            // note.
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bitmap == null) return note(context, context.getString(R.string.preview_image_failed));
            ImageView image = new ImageView(context);
            image.setImageBitmap(bitmap);
            image.setAdjustViewBounds(true);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setContentDescription(context.getString(R.string.preview_image_description));
            return image;
        }
        if (type.startsWith("text/")) {
            String text = new String(data, StandardCharsets.UTF_8);
            // The limit counts UTF-16 chars of the decoded string; malformed UTF-8 bytes decode to
            // replacement characters rather than failing.
            if (text.length() <= MAX_TEXT_CHARS) return label(context, text, TEXT);
            return label(context, text.substring(0, MAX_TEXT_CHARS) + "…\n\n"
                    + context.getString(R.string.preview_truncated, MAX_TEXT_CHARS), TEXT);
        }
        return note(context, context.getString(R.string.preview_unavailable) + "\n"
                + context.getString(R.string.preview_unsupported, type) + "\n"
                + context.getString(R.string.preview_save_hint));
    }

    private static TextView note(Context context, String text) {
        return label(context, text, MUTED);
    }

    private static TextView label(Context context, String text, int color) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(color);
        view.setTextSize(14);
        // Selectable text lets the user copy a received message or note.
        view.setTextIsSelectable(true);
        return view;
    }
}
