/*
 * Reassembles one file from legacy frames. The first parsed frame fixes the session id, the sizes,
 * the name, the type and the expected SHA-256, and allocates the buffer; every later frame must
 * agree with them. Each payload is copied to index times chunk size, and a BitSet records which
 * indexes have arrived. When the count reaches the total, the whole buffer is hashed and compared.
 * A copy of the bytes is exposed only after a verified finish, and reset returns to the empty
 * state.
 */
package ro.renvarex.qrsend.transport;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.BitSet;

public final class TransferReceiver {
    public enum Result { ACCEPTED, DUPLICATE, FOREIGN, INVALID, COMPLETE }
    private byte[] sessionId; private byte[] expectedSha256; private byte[] data; private BitSet received;
    private int fileSize; private int chunkSize; private int totalCount; private int receivedCount; private int receivedByteCount;
    private String fileName; private String mimeType; private boolean complete;

    public synchronized Result accept(String raw) {
        TransferFrame f = TransferFrame.parse(raw); if (f == null) return Result.INVALID;
        if (sessionId == null) {
            sessionId = f.sessionId; expectedSha256 = f.sha256; fileSize = f.fileSize; chunkSize = f.chunkSize; totalCount = f.frameCount;
            fileName = f.fileName; mimeType = f.mimeType; data = new byte[fileSize]; received = new BitSet(totalCount);
        } else {
            // A different session id gives FOREIGN, while the same id with different metadata
            // gives INVALID.
            if (!Arrays.equals(sessionId, f.sessionId)) return Result.FOREIGN;
            if (fileSize != f.fileSize || chunkSize != f.chunkSize || totalCount != f.frameCount
                    || !fileName.equals(f.fileName) || !mimeType.equals(f.mimeType)
                    || !MessageDigest.isEqual(expectedSha256, f.sha256)) return Result.INVALID;
        }
        // For example, index 3 with a 640-byte chunk size writes at offset 1920.
        int offset = f.index * chunkSize;
        if (received.get(f.index)) {
            // A repeated frame counts as DUPLICATE only when its bytes equal those already stored.
            // Differing bytes give INVALID and leave the buffer unchanged.
            for (int i = 0; i < f.payload.length; i++) if (data[offset + i] != f.payload[i]) return Result.INVALID;
            return Result.DUPLICATE;
        }
        System.arraycopy(f.payload, 0, data, offset, f.payload.length);
        received.set(f.index); receivedCount++; receivedByteCount += f.payload.length;
        if (receivedCount == totalCount) {
            if (!MessageDigest.isEqual(expectedSha256, TransferFrame.sha256(data))) {
                // On a hash mismatch the buffer and counts are cleared but the session metadata is
                // kept, so the same session's frames can be collected again from the start.
                Arrays.fill(data, (byte) 0); received.clear(); receivedCount = 0; receivedByteCount = 0; return Result.INVALID;
            }
            complete = true; return Result.COMPLETE;
        }
        return Result.ACCEPTED;
    }
    public synchronized int getReceivedCount() { return receivedCount; }
    public synchronized int getTotalCount() { return totalCount; }
    public synchronized int getReceivedByteCount() { return receivedByteCount; }
    public synchronized int getFileSize() { return fileSize; }
    public synchronized int getByteCount() { return fileSize; }
    public synchronized String getFileName() { return fileName; }
    public synchronized String getMimeType() { return mimeType; }
    public synchronized boolean isComplete() { return complete; }
    /**
     * This is a fraction of frames, not bytes: 3 of 12 frames gives 0.25.
     */
    public synchronized double getProgress() { return totalCount == 0 ? 0 : (double) receivedCount / totalCount; }
    public synchronized byte[] getData() { return complete ? Arrays.copyOf(data, data.length) : null; }
    public synchronized String getSha256Hex() { return expectedSha256 == null ? null : TransferFrame.hex(expectedSha256); }
    public synchronized void reset() { sessionId = null; expectedSha256 = null; data = null; received = null; fileSize = chunkSize = totalCount = receivedCount = receivedByteCount = 0; fileName = mimeType = null; complete = false; }
}
