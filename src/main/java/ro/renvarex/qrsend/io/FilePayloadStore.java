/*
 * Loads a picked document fully into memory as a Payload and writes received bytes back through
 * the content resolver. read asks the provider for a display name and size, refuses a reported
 * size over TransferSender.MAX_FILE_SIZE, then streams the content through readBounded, which
 * enforces the same limit on what actually arrives. write opens the target in truncate mode and
 * writes the whole array. safeFileName cleans a name before it is used. The class keeps no state;
 * every failure surfaces as an IOException whose message is a localized string, with the original
 * error as its cause.
 */
package ro.renvarex.qrsend.io;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ro.renvarex.qrsend.R;
import ro.renvarex.qrsend.transport.TransferSender;

/** Reads a chosen document into memory and writes received bytes to a created one. */
public final class FilePayloadStore {
    /**
     * Counted in UTF-16 chars, because the builder's length() is checked, so a supplementary
     * character uses two.
     */
    private static final int MAX_NAME_LENGTH = 120;

    private FilePayloadStore() {
    }

    public static Payload read(Context context, Uri uri) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        String name = null;
        // -1 stands for an unknown size; it never trips the size check, so readBounded alone
        // bounds that read.
        long size = -1;
        try (Cursor cursor = resolver.query(uri, new String[]{
                OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null)) {
            // A null or empty cursor leaves name null and size -1, and reading still goes ahead.
            if (cursor != null && cursor.moveToFirst()) {
                // Indexes follow the projection order: 0 is the display name, 1 the size.
                name = cursor.isNull(0) ? null : cursor.getString(0);
                size = cursor.isNull(1) ? -1 : cursor.getLong(1);
            }
        } catch (SecurityException error) {
            throw new IOException(context.getString(R.string.io_read_denied), error);
        }
        // A size the provider reports is refused before anything is read.
        if (size > TransferSender.MAX_FILE_SIZE)
            throw new IOException(context.getString(R.string.io_too_large));
        if (name == null) name = uri.getLastPathSegment();
        String type = resolver.getType(uri);
        byte[] data;
        try (InputStream input = resolver.openInputStream(uri)) {
            // A null stream is treated like a missing file, so it gets the io_open_read message.
            if (input == null) throw new FileNotFoundException();
            data = readBounded(context, input);
        } catch (SecurityException error) {
            throw new IOException(context.getString(R.string.io_read_denied), error);
        } catch (FileNotFoundException error) {
            throw new IOException(context.getString(R.string.io_open_read), error);
        }
        return new Payload(data, name, type == null ? "application/octet-stream" : type);
    }

    /** Stops one byte past the limit, so an unreported size never fills memory. */
    private static byte[] readBounded(Context context, InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[64 * 1024];
        try {
            // The check runs after each write, so at most one 64 KiB buffer is held past the
            // limit.
            for (int count; (count = input.read(buffer)) != -1; ) {
                output.write(buffer, 0, count);
                if (output.size() > TransferSender.MAX_FILE_SIZE) break;
            }
        } catch (IOException error) {
            throw new IOException(context.getString(R.string.io_read_failed), error);
        }
        // Tells a break from a normal end of stream; content of exactly MAX_FILE_SIZE bytes
        // passes.
        if (output.size() > TransferSender.MAX_FILE_SIZE)
            throw new IOException(context.getString(R.string.io_too_large));
        return output.toByteArray();
    }

    public static void write(Context context, Uri uri, byte[] data) throws IOException {
        OutputStream output;
        try {
            // Mode "wt" truncates, so a longer file already at the target keeps no tail of old
            // bytes.
            output = context.getContentResolver().openOutputStream(uri, "wt");
        } catch (SecurityException error) {
            throw new IOException(context.getString(R.string.io_write_denied), error);
        } catch (FileNotFoundException error) {
            throw new IOException(context.getString(R.string.io_open_write), error);
        }
        if (output == null) throw new IOException(context.getString(R.string.io_open_write));
        // try-with-resources closes the stream even when write fails, and an error from close also
        // becomes io_write_failed.
        try (OutputStream stream = output) {
            stream.write(data);
        } catch (IOException error) {
            throw new IOException(context.getString(R.string.io_write_failed), error);
        }
    }

    /** Drops path separators and control characters and bounds the length; blank gives "file". */
    public static String safeFileName(String name) {
        StringBuilder value = new StringBuilder();
        if (name != null) {
            // Steps by code point, so both halves of a surrogate pair are kept or dropped
            // together.
            for (int i = 0; i < name.length(); ) {
                int point = name.codePointAt(i);
                i += Character.charCount(point);
                if (point == '/' || point == '\\' || Character.isISOControl(point)) continue;
                // Stops at the first character that would not fit, so 300 'x' characters give 120.
                if (value.length() + Character.charCount(point) > MAX_NAME_LENGTH) break;
                value.appendCodePoint(point);
            }
        }
        // Trimming follows filtering, so " / " becomes empty and then "file"; "../etc/passwd"
        // keeps its dots as "..etcpasswd" because only an exact "." or ".." is replaced.
        String trimmed = value.toString().trim();
        return trimmed.isEmpty() || trimmed.equals(".") || trimmed.equals("..") ? "file" : trimmed;
    }
}
