package ro.renvarex.qrsend.transport;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;

/**
 * One QRS1 frame, as ASCII text:
 * QRS1:session:sha256:fileSize:chunkSize:frameCount:index:name:mimeType:payload
 * with the byte fields in unpadded base64url and the numbers in decimal.
 */
public final class TransferFrame {
    /**
     * Name and type are bounded in UTF-8 bytes, so the largest frame (1024-byte chunk) stays near
     * 2,000 characters, under the 2,331 bytes of a version 40 QR code at level M.
     */
    public static final int MAX_NAME_BYTES = 255;
    public static final int MAX_MIME_BYTES = 127;
    private static final String PREFIX = "QRS1:";
    private static final Base64.Encoder ENCODER = Base64.getUrlEncoder().withoutPadding();

    public final byte[] sessionId;
    public final byte[] sha256;
    public final int fileSize;
    public final int chunkSize;
    public final int frameCount;
    public final String fileName;
    public final String mimeType;
    public final int index;
    public final byte[] payload;

    private TransferFrame(byte[] sessionId, byte[] sha256, int fileSize, int chunkSize,
                          int frameCount, String fileName, String mimeType, int index,
                          byte[] payload) {
        this.sessionId = sessionId;
        this.sha256 = sha256;
        this.fileSize = fileSize;
        this.chunkSize = chunkSize;
        this.frameCount = frameCount;
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.index = index;
        this.payload = payload;
    }

    public static String encode(byte[] sessionId, byte[] data, int chunkSize, int index,
                                byte[] sha256, byte[] nameBytes, byte[] mimeBytes) {
        int count = frameCount(data.length, chunkSize);
        if (index < 0 || index >= count) throw new IllegalArgumentException("Frame index out of range");
        int offset = index * chunkSize;
        int end = Math.min(data.length, offset + chunkSize);
        return PREFIX + ENCODER.encodeToString(sessionId) + ':' + ENCODER.encodeToString(sha256)
                + ':' + data.length + ':' + chunkSize + ':' + count + ':' + index
                + ':' + ENCODER.encodeToString(nameBytes) + ':' + ENCODER.encodeToString(mimeBytes)
                + ':' + ENCODER.encodeToString(Arrays.copyOfRange(data, offset, end));
    }

    /** Returns null for anything that is not a well-formed QRS1 frame within the limits. */
    public static TransferFrame parse(String raw) {
        if (raw == null || !raw.startsWith(PREFIX)) return null;
        String[] fields = raw.substring(PREFIX.length()).split(":", -1);
        if (fields.length != 9) return null;
        try {
            byte[] session = decode(fields[0]);
            byte[] sha = decode(fields[1]);
            int size = number(fields[2]);
            int chunk = number(fields[3]);
            int count = number(fields[4]);
            int index = number(fields[5]);
            byte[] name = decode(fields[6]);
            byte[] mime = decode(fields[7]);
            byte[] payload = decode(fields[8]);
            validateSize(size, chunk);
            if (session.length != 16 || sha.length != 32 || count != frameCount(size, chunk)
                    || index >= count || name.length > MAX_NAME_BYTES
                    || mime.length > MAX_MIME_BYTES
                    || payload.length != Math.min(chunk, size - index * chunk)) return null;
            return new TransferFrame(session, sha, size, chunk, count,
                    new String(name, StandardCharsets.UTF_8),
                    new String(mime, StandardCharsets.UTF_8), index, payload);
        } catch (IllegalArgumentException malformed) {
            return null;
        }
    }

    /** Refuses a file over the size limit or a chunk size outside the allowed range. */
    public static void validateSize(int length, int chunkSize) {
        if (length < 0 || length > TransferSender.MAX_FILE_SIZE)
            throw new IllegalArgumentException("File exceeds 16 MiB");
        if (chunkSize < TransferSender.MIN_CHUNK_SIZE || chunkSize > TransferSender.MAX_CHUNK_SIZE)
            throw new IllegalArgumentException("Chunk size out of range");
    }

    /** An empty file still travels as one frame. */
    public static int frameCount(int length, int chunkSize) {
        return Math.max(1, (length + chunkSize - 1) / chunkSize);
    }

    public static byte[] fileNameBytes(String fileName) {
        return boundedUtf8(fileName, MAX_NAME_BYTES);
    }

    public static byte[] mimeTypeBytes(String mimeType) {
        return boundedUtf8(mimeType, MAX_MIME_BYTES);
    }

    public static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException missing) {
            throw new IllegalStateException(missing);
        }
    }

    public static String hex(byte[] bytes) {
        StringBuilder value = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) value.append(Character.forDigit((b >> 4) & 15, 16))
                .append(Character.forDigit(b & 15, 16));
        return value.toString();
    }

    /** Cuts at a character boundary, so a long name never ends in half a character. */
    private static byte[] boundedUtf8(String value, int limit) {
        if (value == null) return new byte[0];
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        if (bytes.length <= limit) return bytes;
        int end = limit;
        while (end > 0 && (bytes[end] & 0xC0) == 0x80) end--;
        return Arrays.copyOf(bytes, end);
    }

    /** An unpadded base64url field of a QRS1 or QRS2 frame. */
    public static byte[] decode(String field) {
        return Base64.getUrlDecoder().decode(field);
    }

    /** A decimal field of a QRS1 or QRS2 frame: digits only, at most nine. */
    public static int number(String field) {
        if (!field.matches("[0-9]{1,9}")) throw new IllegalArgumentException("Not a number");
        return Integer.parseInt(field);
    }
}
