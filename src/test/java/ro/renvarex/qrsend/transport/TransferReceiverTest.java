/*
 * Drives the QRS1 path end to end. TransferSender splits a byte array into text frames,
 * TransferReceiver takes them in any order and answers each with a Result, and TransferFrame
 * parses one frame and bounds its fields. TransferInbox sits in front and locks onto the protocol
 * of the first valid frame. The helpers give repeatable random data and every frame of a sender,
 * in index order.
 */
package ro.renvarex.qrsend.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/** QRS1: TransferSender's frames through TransferFrame into TransferReceiver. */
public class TransferReceiverTest {
    /**
     * Seeded with the length, so two calls with the same length give the same bytes; a second
     * sender below therefore differs from the first only in being another instance.
     */
    private static byte[] bytes(int length) {
        byte[] data = new byte[length];
        new Random(length).nextBytes(data);
        return data;
    }

    /**
     * Collects frameAt for each index from 0 up to the sender's frame count.
     */
    private static List<String> frames(TransferSender sender) {
        List<String> frames = new ArrayList<>();
        for (int i = 0; i < sender.getFrameCount(); i++) frames.add(sender.frameAt(i));
        return frames;
    }

    @Test
    public void anyOrderWithRepeatsGivesTheFileBack() {
        byte[] data = bytes(5000);
        List<String> frames = frames(new TransferSender(data, "photo.jpg", "image/jpeg", 640));
        // 5000 bytes in 640-byte chunks: seven full chunks carry 4480 bytes and an eighth carries
        // the last 520.
        assertEquals(8, frames.size());
        Collections.shuffle(frames, new Random(3));
        TransferReceiver receiver = new TransferReceiver();
        // Stops one short of the end, so the data stays null until the last shuffled frame,
        // whichever index that is, completes the set.
        for (int i = 0; i < frames.size() - 1; i++) {
            assertEquals(TransferReceiver.Result.ACCEPTED, receiver.accept(frames.get(i)));
            assertEquals(TransferReceiver.Result.DUPLICATE, receiver.accept(frames.get(i)));
        }
        assertNull(receiver.getData());
        assertEquals(TransferReceiver.Result.COMPLETE, receiver.accept(frames.get(frames.size() - 1)));
        assertArrayEquals(data, receiver.getData());
        assertEquals("photo.jpg", receiver.getFileName());
        assertEquals("image/jpeg", receiver.getMimeType());
        assertEquals(5000, receiver.getReceivedByteCount());
    }

    @Test
    public void emptyFileIsOneFrameAndArrivesEmpty() {
        TransferSender sender = new TransferSender(new byte[0], "empty.txt", "text/plain", 512);
        // Zero bytes still make one frame, and that frame alone completes the transfer.
        assertEquals(1, sender.getFrameCount());
        TransferReceiver receiver = new TransferReceiver();
        assertEquals(TransferReceiver.Result.COMPLETE, receiver.accept(sender.frameAt(0)));
        assertArrayEquals(new byte[0], receiver.getData());
    }

    @Test
    public void foreignDamagedAndTruncatedFramesChangeNothing() {
        List<String> frames = frames(new TransferSender(bytes(3000), "a.bin", "application/octet-stream", 1024));
        TransferReceiver receiver = new TransferReceiver();
        assertEquals(TransferReceiver.Result.ACCEPTED, receiver.accept(frames.get(0)));
        // Same bytes, name, type and chunk size, yet a receiver bound to the first sender sees
        // this frame as FOREIGN.
        String foreign = new TransferSender(bytes(3000), "a.bin", "application/octet-stream", 1024).frameAt(1);
        assertEquals(TransferReceiver.Result.FOREIGN, receiver.accept(foreign));
        String frame = frames.get(1);
        // A truncated frame, a wrong prefix, an unreadable payload, an extra field, null and the
        // empty string must each be INVALID and leave the held frame untouched.
        for (String bad : new String[]{frame.substring(0, frame.length() - 7), frame.replace("QRS1:", "QRS9:"),
                frame.substring(0, frame.lastIndexOf(':')) + ":!!", frame + ":extra", null, ""}) {
            assertEquals(TransferReceiver.Result.INVALID, receiver.accept(bad));
        }
        // Same session, another file name: INVALID, not FOREIGN.
        String[] fields = frame.split(":");
        // Splitting on ':' makes index 7 the eighth field.
        fields[7] = "Yi5iaW4";
        assertEquals(TransferReceiver.Result.INVALID, receiver.accept(String.join(":", fields)));
        assertEquals(1, receiver.getReceivedCount());
        // 3000 bytes in 1024-byte chunks need three frames, because 2048 < 3000 <= 3072.
        assertEquals(3, receiver.getTotalCount());
    }

    @Test
    public void parseRefusesFieldsOutsideTheLimits() {
        // 300 bytes in 128-byte chunks: frames 0 and 1 carry 128 bytes each, so frame 2 carries
        // 300 - 256 = 44.
        String frame = new TransferSender(bytes(300), "a", "b", 128).frameAt(2);
        String[] fields = frame.split(":");
        assertEquals(44, TransferFrame.parse(frame).payload.length);
        String[][] changes = {{"6", "3"}, {"6", "-1"}, {"5", "4"}, {"4", "64"}, {"4", "2048"},
                {"3", "16777217"}, {"1", "AAAA"}};
        for (String[] change : changes) {
            String[] bad = fields.clone();
            bad[Integer.parseInt(change[0])] = change[1];
            // The message names the field index and the value, so a failure shows which change
            // parse let through.
            assertNull(change[0] + "=" + change[1], TransferFrame.parse(String.join(":", bad)));
        }
    }

    @Test
    public void hashMismatchStartsTheCollectionOver() {
        byte[] data = bytes(2000);
        List<String> frames = frames(new TransferSender(data, "a.bin", "x/y", 1024));
        // A sender that lies about its data: same session, the last chunk altered.
        String last = frames.get(1);
        int cut = last.lastIndexOf(':') + 1;
        // Swaps the first payload character between 'A' and 'B'. Length and field layout stay the
        // same, so the frame still parses and only its data differs.
        String altered = last.substring(0, cut) + (last.charAt(cut) == 'A' ? 'B' : 'A') + last.substring(cut + 1);
        TransferReceiver receiver = new TransferReceiver();
        receiver.accept(frames.get(0));
        assertEquals(TransferReceiver.Result.INVALID, receiver.accept(altered));
        // The failed check drops every held frame, frame 0 included, not just the altered one.
        assertEquals(0, receiver.getReceivedCount());
        assertFalse(receiver.isComplete());
        // The same session starts collecting again from nothing, and the genuine frames now
        // complete it.
        assertEquals(TransferReceiver.Result.ACCEPTED, receiver.accept(frames.get(0)));
        assertEquals(TransferReceiver.Result.COMPLETE, receiver.accept(last));
        assertArrayEquals(data, receiver.getData());
    }

    @Test
    public void senderRefusesOversizeFilesAndBadChunkSizesAndBoundsNames() {
        assertThrows(IllegalArgumentException.class, () -> new TransferSender(new byte[TransferSender.MAX_FILE_SIZE + 1], "a", "b", 512));
        // 127 and 1025 are refused, while the 128 and 1024 used elsewhere in these tests are
        // accepted.
        assertThrows(IllegalArgumentException.class, () -> new TransferSender(new byte[10], "a", "b", 127));
        assertThrows(IllegalArgumentException.class, () -> new TransferSender(new byte[10], "a", "b", 1025));
        byte[] name = TransferFrame.fileNameBytes("é".repeat(200));
        // "é" is two bytes in UTF-8, so 200 of them are 400 bytes. The name is cut to 254 bytes,
        // which is exactly 127 whole characters, with no character split.
        assertEquals(254, name.length);
        assertEquals("é".repeat(127), new String(name, java.nio.charset.StandardCharsets.UTF_8));
    }

    @Test
    public void inboxLocksOntoTheFirstProtocol() {
        TransferInbox inbox = new TransferInbox();
        // Text that is not a frame is INVALID and does not lock a protocol.
        assertEquals(TransferInbox.Result.INVALID, inbox.accept("hello"));
        TransferSender legacy = new TransferSender(bytes(100), "a", "b", 512);
        // 100 bytes fit in one 512-byte frame, so this one frame completes at once and fixes
        // protocol 1.
        assertEquals(TransferInbox.Result.COMPLETE, inbox.accept(legacy.frameAt(0)));
        assertEquals(1, inbox.getProtocol());
        String modern = new OpticalSender(bytes(100), "a", "b", 512, OpticalSender.Mode.MONO_RS).planesAt(0).get(0);
        // Once locked on protocol 1, a protocol 2 frame is FOREIGN until reset clears the lock.
        assertEquals(TransferInbox.Result.FOREIGN, inbox.accept(modern));
        inbox.reset();
        assertEquals(TransferInbox.Result.COMPLETE, inbox.accept(modern));
        assertEquals(2, inbox.getProtocol());
    }
}
