package ro.renvarex.qrsend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import ro.renvarex.qrsend.io.FilePayloadStore;
import ro.renvarex.qrsend.io.Payload;

public class FilesTest extends ScreenTest {
    /** A documents app: report.pdf (3 KiB), huge.bin (reports 17 MiB), gone.txt (cannot be opened). */
    public static final class Documents extends ContentProvider {
        static final byte[] REPORT = new byte[3 * 1024];

        @Override
        public boolean onCreate() {
            for (int i = 0; i < REPORT.length; i++) REPORT[i] = (byte) (i * 31);
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{uri.getLastPathSegment(),
                    uri.getLastPathSegment().equals("huge.bin") ? 17L * 1024 * 1024 : REPORT.length});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return uri.getLastPathSegment().equals("report.pdf") ? "application/pdf" : null;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            if (uri.getLastPathSegment().equals("gone.txt")) throw new FileNotFoundException();
            try {
                File file = File.createTempFile("document", ".bin");
                Files.write(file.toPath(), REPORT);
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (IOException error) {
                throw new FileNotFoundException(error.getMessage());
            }
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private void choose(String name) {
        Robolectric.setupContentProvider(Documents.class, "documents");
        click(activity.getString(R.string.choose_file));
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://documents/" + name)));
        waitFor(() -> !model.busy);
    }

    @Test
    public void chosenFileGoesToTheSendScreen() {
        choose("report.pdf");
        assertEquals(TransferModel.Screen.SEND, model.screen);
        assertTrue(screen(), screen().contains("report.pdf · 3.0 KiB · Color 4"));
    }

    @Test
    public void tooLargeOrUnreadableFileStaysHome() {
        choose("huge.bin");
        assertEquals(TransferModel.Screen.HOME, model.screen);
        assertEquals(activity.getString(R.string.load_error), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        choose("gone.txt");
        assertEquals(TransferModel.Screen.HOME, model.screen);
        assertEquals(activity.getString(R.string.load_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void safeFileNamesHaveNoPathsOrControlsAndABoundedLength() {
        assertEquals("..etcpasswd", FilePayloadStore.safeFileName("../etc/passwd"));
        assertEquals("ab.txt", FilePayloadStore.safeFileName("a\\\nb\u0000.txt"));
        assertEquals(120, FilePayloadStore.safeFileName("x".repeat(300)).length());
        assertEquals("file", FilePayloadStore.safeFileName(null));
        assertEquals("file", FilePayloadStore.safeFileName(" / "));
    }

    /** The result screen of a received file, then Save file and the creator's answer. */
    private ShadowActivity.IntentForResult saveReceived(byte[] data) {
        model.received = new Payload(data, "notes.txt", "text/plain");
        model.screen = TransferModel.Screen.RESULT;
        model.notifyChanged();
        idle();
        click(activity.getString(R.string.save_file));
        ShadowActivity.IntentForResult creator = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, creator.intent.getAction());
        assertEquals("notes.txt", creator.intent.getStringExtra(Intent.EXTRA_TITLE));
        return creator;
    }

    @Test
    public void savingWritesTheBytesAndCancellingLeavesItUnsaved() {
        byte[] data = "saved bytes".getBytes();
        ShadowActivity.IntentForResult creator = saveReceived(data);
        shadowOf(activity).receiveResult(creator.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertFalse(model.receivedSaved);
        assertTrue(texts().contains(activity.getString(R.string.unsaved)));

        Uri target = Uri.parse("content://documents/notes.txt");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(target, written);
        click(activity.getString(R.string.save_file));
        creator = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(creator.intent, Activity.RESULT_OK, new Intent().setData(target));
        waitFor(() -> model.receivedSaved);
        assertArrayEquals(data, written.toByteArray());
        assertTrue(texts().contains(activity.getString(R.string.saved_status)));
        assertEquals(activity.getString(R.string.file_saved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failingWriteShowsTheSaveError() {
        ShadowActivity.IntentForResult creator = saveReceived(new byte[]{1, 2, 3});
        Uri target = Uri.parse("content://documents/full.txt");
        shadowOf(activity.getContentResolver()).registerOutputStream(target, new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("disk full");
            }
        });
        shadowOf(activity).receiveResult(creator.intent, Activity.RESULT_OK, new Intent().setData(target));
        waitFor(() -> !model.busy);
        assertFalse(model.receivedSaved);
        assertEquals(activity.getString(R.string.save_error), ShadowToast.getTextOfLatestToast());
    }
}
