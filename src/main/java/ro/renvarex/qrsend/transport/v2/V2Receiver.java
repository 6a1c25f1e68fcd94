package ro.renvarex.qrsend.transport.v2;

import java.security.MessageDigest;
import java.util.Arrays;

import ro.renvarex.qrsend.transport.TransferFrame;

/**
 * Collects one file from QRS2 shards of a single session. A group is rebuilt as soon as any K of
 * its K + R shards are held, and the whole file is checked against its SHA-256 once every group
 * is rebuilt.
 */
public final class V2Receiver {
    public enum Result { ACCEPTED, DUPLICATE, FOREIGN, INVALID, COMPLETE }
    private byte[] sessionId; private byte[] expectedSha256; private byte[] data;
    private int fileSize; private int chunkSize; private int totalCount; private int receivedCount;
    private int receivedByteCount; private int rebuiltGroups;
    private String fileName; private String mimeType; private boolean complete;
    /** Held shards per group; after a rebuild, its data shards are the rebuilt ones. */
    private byte[][][] shards; private int[] held; private boolean[] rebuilt;

    public synchronized Result accept(String raw) {
        V2Frame f = V2Frame.parse(raw); if (f == null) return Result.INVALID;
        // The first parsed frame fixes the session id and all file metadata.
        if (sessionId == null) {
            sessionId = f.sessionId; expectedSha256 = f.sha256; fileSize = f.fileSize; chunkSize = f.chunkSize;
            fileName = f.fileName; mimeType = f.mimeType; totalCount = TransferFrame.frameCount(fileSize, chunkSize);
            clearShards();
        } else {
            if (!Arrays.equals(sessionId, f.sessionId)) return Result.FOREIGN;
            if (fileSize != f.fileSize || chunkSize != f.chunkSize || !fileName.equals(f.fileName)
                    || !mimeType.equals(f.mimeType) || !MessageDigest.isEqual(expectedSha256, f.sha256)) return Result.INVALID;
        }
        byte[][] group = shards[f.group];
        if (group[f.shard] != null) return Arrays.equals(group[f.shard], f.bytes) ? Result.DUPLICATE : Result.INVALID;
        // A rebuilt group needs nothing more; its missing parity shards are not kept.
        if (rebuilt[f.group]) return Result.DUPLICATE;
        group[f.shard] = f.bytes; held[f.group]++; receivedCount++;
        int k = V2Frame.dataShards(fileSize, chunkSize, f.group);
        int length = V2Frame.shardLength(fileSize, chunkSize, f.group);
        receivedByteCount += length;
        if (held[f.group] < k) return Result.ACCEPTED;
        byte[][] recovered = ReedSolomon.recoverData(group, k, group.length - k);
        System.arraycopy(recovered, 0, group, 0, k);
        rebuilt[f.group] = true; rebuiltGroups++;
        // Shards count whole lengths; the group's real byte count drops the zero padding.
        receivedByteCount += V2Frame.groupBytes(fileSize, chunkSize, f.group) - k * length;
        if (rebuiltGroups < shards.length) return Result.ACCEPTED;
        byte[] assembled = new byte[fileSize];
        for (int g = 0; g < shards.length; g++) for (int s = 0; s < V2Frame.dataShards(fileSize, chunkSize, g); s++) {
            int offset = (g * V2Frame.GROUP_DATA_SHARDS + s) * chunkSize;
            System.arraycopy(shards[g][s], 0, assembled, offset, Math.min(chunkSize, fileSize - offset));
        }
        if (!MessageDigest.isEqual(expectedSha256, TransferFrame.sha256(assembled))) {
            // On a mismatch the shards and counters are cleared, but the session and metadata
            // are kept, so the same session can be collected again from scratch.
            clearShards(); return Result.INVALID;
        }
        data = assembled; complete = true; return Result.COMPLETE;
    }

    private void clearShards() {
        int groups = V2Frame.groupCount(fileSize, chunkSize);
        shards = new byte[groups][][]; held = new int[groups]; rebuilt = new boolean[groups];
        for (int g = 0; g < groups; g++) shards[g] = new byte[V2Frame.dataShards(fileSize, chunkSize, g)
                + V2Frame.parityShards(fileSize, chunkSize, g)][];
        receivedCount = 0; receivedByteCount = 0; rebuiltGroups = 0;
    }

    public synchronized int getReceivedCount() { return receivedCount; }
    public synchronized int getTotalCount() { return totalCount; }
    public synchronized int getReceivedByteCount() { return receivedByteCount; }
    public synchronized int getFileSize() { return fileSize; }
    public synchronized String getFileName() { return fileName; }
    public synchronized String getMimeType() { return mimeType; }
    public synchronized boolean isComplete() { return complete; }
    public synchronized double getProgress() { return totalCount == 0 ? 0 : (double) receivedCount / totalCount; }
    public synchronized byte[] getData() { return complete ? Arrays.copyOf(data, data.length) : null; }
    public synchronized String getSha256Hex() { return expectedSha256 == null ? null : TransferFrame.hex(expectedSha256); }
    public synchronized void reset() {
        sessionId = null; expectedSha256 = null; data = null; shards = null; held = null; rebuilt = null;
        fileSize = chunkSize = totalCount = receivedCount = receivedByteCount = rebuiltGroups = 0;
        fileName = mimeType = null; complete = false;
    }
}
