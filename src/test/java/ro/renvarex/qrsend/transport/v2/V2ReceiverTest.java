/*
 * Drives the QRS2 path. V2Sender cuts a file into groups of data shards plus Reed-Solomon parity
 * shards, and V2Receiver rebuilds each group from any k of its shards and checks the whole.
 * TransferInbox routes these frames and locks onto protocol 2. The tests drop exactly the parity
 * count from each group, exercise ReedSolomon alone, and push forged and altered frames through
 * the inbox.
 */
package ro.renvarex.qrsend.transport.v2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import ro.renvarex.qrsend.transport.TransferInbox;

/** QRS2: V2Sender's shards into V2Receiver, rebuilt with Reed-Solomon parity. */
public class V2ReceiverTest {
    private static byte[] bytes(int length) {
        byte[] data = new byte[length];
        new Random(length).nextBytes(data);
        return data;
    }

    /** Every shard of every group but {@code dropped} per group, picked by the given rule. */
    private static void rebuildsWithout(int length, int chunkSize, int pattern) {
        byte[] data = bytes(length);
        V2Sender sender = new V2Sender(data, "f.bin", "application/octet-stream", chunkSize);
        List<String> kept = new ArrayList<>();
        int index = 0;
        for (int group = 0; group < V2Frame.groupCount(length, chunkSize); group++) {
            int k = V2Frame.dataShards(length, chunkSize, group);
            int r = V2Frame.parityShards(length, chunkSize, group);
            List<Integer> drop = new ArrayList<>();
            for (int s = 0; s < k + r; s++) drop.add(s);
            // 0: the first R data shards, 1: all parity, 2: R shards picked at random.
            if (pattern == 1) Collections.reverse(drop);
            // Seeding by group drops a different set in each group.
            if (pattern == 2) Collections.shuffle(drop, new Random(group));
            drop = drop.subList(0, r);
            for (int s = 0; s < k + r; s++, index++) if (!drop.contains(s)) kept.add(sender.frameAt(index));
        }
        // Summing k + r over all groups must give the sender's frame count.
        assertEquals(sender.getFrameCount(), index);
        // Shuffling across groups, so groups fill in an interleaved order.
        Collections.shuffle(kept, new Random(pattern));
        V2Receiver receiver = new V2Receiver();
        for (int i = 0; i < kept.size(); i++) {
            V2Receiver.Result result = receiver.accept(kept.get(i));
            boolean last = i == kept.size() - 1;
            // With no spare shard in any group, only the very last kept shard can complete the
            // file; every earlier one must be ACCEPTED.
            assertEquals(last ? V2Receiver.Result.COMPLETE : V2Receiver.Result.ACCEPTED, result);
            assertTrue(receiver.getReceivedCount() <= receiver.getTotalCount());
            assertTrue(receiver.getReceivedByteCount() <= length);
            assertEquals(last, receiver.getReceivedCount() == receiver.getTotalCount());
            if (!last) assertNull(receiver.getData());
        }
        assertEquals(length, receiver.getReceivedByteCount());
        assertEquals(1.0, receiver.getProgress(), 0.0);
        assertArrayEquals(data, receiver.getData());
    }

    @Test
    public void anyKShardsOfEachGroupRebuildFilesOfEveryShape() {
        // Covers an empty file and one exact chunk. It also covers 1000 bytes in four 256-byte
        // chunks (the last 232), 5125 bytes in 41 chunks of 128 (a 5-byte tail) and 16 chunks of
        // 1024.
        int[][] shapes = {{0, 256}, {512, 512}, {1000, 256}, {40 * 128 + 5, 128}, {16 * 1024, 1024}};
        for (int[] shape : shapes) {
            for (int pattern = 0; pattern < 3; pattern++) rebuildsWithout(shape[0], shape[1], pattern);
        }
    }

    @Test
    public void reedSolomonRecoversFromEveryChoiceOfKShards() {
        // Three data shards of five bytes each: one random, two fixed.
        byte[][] data = {bytes(5), {1, 2, 3, 4, 5}, {9, 8, 7, 6, 5}};
        byte[][] parity = ReedSolomon.encodeParity(data, 2);
        // Of the 32 masks, the 10 with exactly three bits set are every choice of three kept
        // shards out of five. For example, 28 (0b11100) keeps data[2] and both parity shards.
        for (int mask = 0; mask < 32; mask++) {
            if (Integer.bitCount(mask) != 3) continue;
            byte[][] shards = new byte[5][];
            // Bit i keeps data[i] for i < 3 and parity[i - 3] otherwise; unset positions stay
            // null.
            for (int i = 0; i < 5; i++) if ((mask & (1 << i)) != 0) shards[i] = i < 3 ? data[i] : parity[i - 3];
            assertArrayEquals(data, ReedSolomon.recoverData(shards, 3, 2));
        }
        assertThrows(IllegalArgumentException.class, () -> ReedSolomon.encodeParity(new byte[17][], 1));
        // Only one shard of five is present, fewer than the three data shards, so recovery throws.
        assertThrows(IllegalArgumentException.class,
                () -> ReedSolomon.recoverData(new byte[][]{data[0], null, null, null, null}, 3, 2));
    }

    @Test
    public void foreignDuplicateInvalidAndHashMismatchThroughTheInbox() {
        byte[] data = bytes(3000);
        V2Sender sender = new V2Sender(data, "f.bin", "x/y", 1024);
        TransferInbox inbox = new TransferInbox();
        assertEquals(TransferInbox.Result.ACCEPTED, inbox.accept(sender.frameAt(0)));
        // The first valid QRS2 frame fixes the inbox's protocol at 2.
        assertEquals(2, inbox.getProtocol());
        assertEquals(TransferInbox.Result.DUPLICATE, inbox.accept(sender.frameAt(0)));
        assertEquals(TransferInbox.Result.FOREIGN, inbox.accept(new V2Sender(data, "f.bin", "x/y", 1024).frameAt(1)));
        // Once locked on protocol 2, a QRS1 frame with the same inputs is FOREIGN as well.
        assertEquals(TransferInbox.Result.FOREIGN, inbox.accept(
                new ro.renvarex.qrsend.transport.TransferSender(data, "f.bin", "x/y", 1024).frameAt(1)));
        String frame = sender.frameAt(1);
        String[] fields = frame.split(":");
        fields[7] = "Zy5iaW4";
        assertEquals(TransferInbox.Result.INVALID, inbox.accept(String.join(":", fields)));
        // Cutting four characters off the end leaves a frame that fails to parse.
        assertEquals(TransferInbox.Result.INVALID, inbox.accept(frame.substring(0, frame.length() - 4)));
        // A copy of a held shard with other bytes is INVALID and leaves the stored one.
        String first = sender.frameAt(0);
        int cut = first.lastIndexOf(':') + 1;
        String altered = first.substring(0, cut) + (first.charAt(cut) == 'A' ? 'B' : 'A') + first.substring(cut + 1);
        assertEquals(TransferInbox.Result.INVALID, inbox.accept(altered));
        // The stored shard 0 is kept and the altered copy is not counted.
        assertEquals(1, inbox.getReceivedCount());

        // The whole set with one shard altered fails the hash: INVALID, and collection restarts.
        inbox.reset();
        String shard2 = sender.frameAt(2);
        inbox.accept(altered);
        inbox.accept(sender.frameAt(1));
        // The third shard is enough to rebuild, so the hash is checked at this point. The altered
        // bytes make it fail, and every held shard is dropped.
        assertEquals(TransferInbox.Result.INVALID, inbox.accept(shard2));
        assertEquals(0, inbox.getReceivedCount());
        assertEquals(TransferInbox.Result.ACCEPTED, inbox.accept(sender.frameAt(3)));
        assertEquals(TransferInbox.Result.ACCEPTED, inbox.accept(sender.frameAt(1)));
        // Taking frame 3 in place of frame 2 still completes, so a different choice of three
        // shards also rebuilds the 3000 bytes.
        assertEquals(TransferInbox.Result.COMPLETE, inbox.accept(sender.frameAt(0)));
        assertArrayEquals(data, inbox.getData());
        assertEquals(3000, inbox.getReceivedByteCount());
    }
}
