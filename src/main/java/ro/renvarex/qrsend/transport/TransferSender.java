/*
 * Prepares a file for sending as legacy frames. The constructor checks sizes, copies the data,
 * hashes the copy and draws a random 16-byte session id. Later changes to the caller's array
 * therefore do not affect the frames, and every frame of one instance carries the same id. Frames
 * are built on demand by frameAt, and each call encodes again from the stored data.
 */
package ro.renvarex.qrsend.transport;

import java.security.SecureRandom;
import java.util.Arrays;

public final class TransferSender {
    /**
     * This is 16 MiB, that is 16,777,216 bytes.
     */
    public static final int MAX_FILE_SIZE = 16 * 1024 * 1024;
    public static final int DEFAULT_CHUNK_SIZE = 640;
    public static final int MIN_CHUNK_SIZE = 128;
    public static final int MAX_CHUNK_SIZE = 1024;

    private final byte[] data; private final byte[] sha256; private final byte[] nameBytes; private final byte[] mimeBytes;
    private final String fileName; private final String mimeType; private final int chunkSize; private final byte[] sessionId = new byte[16];

    public TransferSender(byte[] data, String fileName, String mimeType, int requestedChunkSize) {
        if (data == null) throw new IllegalArgumentException("Data is required");
        TransferFrame.validateSize(data.length, requestedChunkSize);
        this.nameBytes = TransferFrame.fileNameBytes(fileName); this.mimeBytes = TransferFrame.mimeTypeBytes(mimeType);
        this.fileName = fileName; this.mimeType = mimeType; this.chunkSize = requestedChunkSize;
        // The hash is taken over the copy, so it matches the bytes that frames are cut from.
        this.data = Arrays.copyOf(data, data.length); this.sha256 = TransferFrame.sha256(this.data);
        new SecureRandom().nextBytes(sessionId);
    }
    public int getFrameCount() { return TransferFrame.frameCount(data.length, chunkSize); }
    public String frameAt(int index) { return TransferFrame.encode(sessionId, data, chunkSize, index, sha256, nameBytes, mimeBytes); }
    public String getFileName() { return fileName; }
    public String getMimeType() { return mimeType; }
    public int getByteCount() { return data.length; }
    public int getFileSize() { return data.length; }
    public int getChunkSize() { return chunkSize; }
    public String getSha256Hex() { return TransferFrame.hex(sha256); }
}
