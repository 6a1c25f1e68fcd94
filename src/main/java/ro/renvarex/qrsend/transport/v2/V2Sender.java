/*
 * Prepares every QRS2 frame of one file. The constructor copies and hashes the data, bounds the
 * name and type bytes, draws a random session id and computes each group's Reed-Solomon parity
 * once. frameAt then builds a frame's text on demand. For each group it takes the data shards, cut
 * again from the copy, followed by that group's parity shards.
 */
package ro.renvarex.qrsend.transport.v2;

import java.security.SecureRandom;
import java.util.Arrays;

import ro.renvarex.qrsend.transport.TransferFrame;

/** Builds the QRS2 frames of one file: per group its data shards, then its parity shards. */
public final class V2Sender {
    private final byte[] data;
    private final byte[] sha256;
    private final byte[] nameBytes;
    private final byte[] mimeBytes;
    private final int chunkSize;
    private final byte[] sessionId = new byte[16];
    /** Parity shards of every group, computed once. */
    private final byte[][][] parity;
    private final int frameCount;

    public V2Sender(byte[] data, String fileName, String mimeType, int chunkSize) {
        if (data == null) throw new IllegalArgumentException("Data is required");
        TransferFrame.validateSize(data.length, chunkSize);
        // The copy keeps frames consistent with the hash even if the caller changes its array
        // later.
        this.data = Arrays.copyOf(data, data.length);
        this.sha256 = TransferFrame.sha256(this.data);
        this.nameBytes = TransferFrame.fileNameBytes(fileName);
        this.mimeBytes = TransferFrame.mimeTypeBytes(mimeType);
        this.chunkSize = chunkSize;
        new SecureRandom().nextBytes(sessionId);
        int groups = V2Frame.groupCount(data.length, chunkSize);
        parity = new byte[groups][][];
        int frames = 0;
        // For example, 40 chunks form groups of 16, 16 and 8 data shards with 4, 4 and 2 parity
        // shards, so frameCount is 50.
        for (int group = 0; group < groups; group++) {
            int k = V2Frame.dataShards(data.length, chunkSize, group);
            byte[][] shards = new byte[k][];
            for (int shard = 0; shard < k; shard++) shards[shard] = dataShard(group, shard);
            parity[group] = ReedSolomon.encodeParity(shards,
                    V2Frame.parityShards(data.length, chunkSize, group));
            frames += k + parity[group].length;
        }
        frameCount = frames;
    }

    public int getFrameCount() {
        return frameCount;
    }

    /** Every group but the last is full, so index / shards-per-full-group finds the group. */
    public String frameAt(int index) {
        if (index < 0 || index >= frameCount) throw new IllegalArgumentException("Frame index out of range");
        // When the file has a single group smaller than 16, every index is below full, so group
        // stays 0.
        int full = V2Frame.GROUP_DATA_SHARDS + parity[0].length;
        // In the 40-chunk example, full is 20, so index 45 gives group 2 and shard 5, a data shard
        // since k is 8.
        int group = index / full;
        int shard = index - group * full;
        int k = V2Frame.dataShards(data.length, chunkSize, group);
        byte[] bytes = shard < k ? dataShard(group, shard) : parity[group][shard - k];
        return V2Frame.encode(sessionId, sha256, data.length, chunkSize, group, shard,
                nameBytes, mimeBytes, bytes);
    }

    private byte[] dataShard(int group, int shard) {
        int offset = (group * V2Frame.GROUP_DATA_SHARDS + shard) * chunkSize;
        byte[] bytes = new byte[V2Frame.shardLength(data.length, chunkSize, group)];
        // Bytes past the end of the file stay zero, which pads the last shard. An empty file gets
        // one shard holding a single zero byte, because the max with 0 turns the negative count
        // into zero.
        System.arraycopy(data, offset, bytes, 0, Math.max(0, Math.min(bytes.length, data.length - offset)));
        return bytes;
    }
}
