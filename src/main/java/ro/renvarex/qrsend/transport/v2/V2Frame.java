package ro.renvarex.qrsend.transport.v2;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import ro.renvarex.qrsend.transport.TransferFrame;

/**
 * One QRS2 shard, as ASCII text:
 * QRS2:session:sha256:fileSize:chunkSize:group:shard:name:mimeType:bytes
 * with the byte fields in unpadded base64url and the numbers in decimal. The file is cut into
 * chunks of chunkSize bytes, and every 16 chunks form a group (the last group may be smaller).
 * A group of K data shards gets ceil(K / 4) Reed-Solomon parity shards (16 data + 4 parity in a
 * full group), so any K of its shards rebuild it. All shards of a group have the group's shard
 * length; the last data shard is padded with zeros to it.
 */
public final class V2Frame {
    static final int GROUP_DATA_SHARDS = 16;
    private static final String PREFIX = "QRS2:";
    private static final Base64.Encoder ENCODER = Base64.getUrlEncoder().withoutPadding();

    final byte[] sessionId;
    final byte[] sha256;
    final int fileSize;
    final int chunkSize;
    final int group;
    final int shard;
    final String fileName;
    final String mimeType;
    final byte[] bytes;

    private V2Frame(byte[] sessionId, byte[] sha256, int fileSize, int chunkSize, int group,
                    int shard, String fileName, String mimeType, byte[] bytes) {
        this.sessionId = sessionId;
        this.sha256 = sha256;
        this.fileSize = fileSize;
        this.chunkSize = chunkSize;
        this.group = group;
        this.shard = shard;
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.bytes = bytes;
    }

    static String encode(byte[] sessionId, byte[] sha256, int fileSize, int chunkSize,
                         int group, int shard, byte[] nameBytes, byte[] mimeBytes,
                         byte[] bytes) {
        return PREFIX + ENCODER.encodeToString(sessionId) + ':' + ENCODER.encodeToString(sha256)
                + ':' + fileSize + ':' + chunkSize + ':' + group + ':' + shard
                + ':' + ENCODER.encodeToString(nameBytes) + ':' + ENCODER.encodeToString(mimeBytes)
                + ':' + ENCODER.encodeToString(bytes);
    }

    /** Returns null for anything that is not a well-formed QRS2 shard within the limits. */
    static V2Frame parse(String raw) {
        if (raw == null || !raw.startsWith(PREFIX)) return null;
        String[] fields = raw.substring(PREFIX.length()).split(":", -1);
        if (fields.length != 9) return null;
        try {
            byte[] session = TransferFrame.decode(fields[0]);
            byte[] sha = TransferFrame.decode(fields[1]);
            int size = TransferFrame.number(fields[2]);
            int chunk = TransferFrame.number(fields[3]);
            int group = TransferFrame.number(fields[4]);
            int shard = TransferFrame.number(fields[5]);
            byte[] name = TransferFrame.decode(fields[6]);
            byte[] mime = TransferFrame.decode(fields[7]);
            byte[] bytes = TransferFrame.decode(fields[8]);
            TransferFrame.validateSize(size, chunk);
            if (session.length != 16 || sha.length != 32 || group >= groupCount(size, chunk)
                    || shard >= dataShards(size, chunk, group) + parityShards(size, chunk, group)
                    || name.length > TransferFrame.MAX_NAME_BYTES
                    || mime.length > TransferFrame.MAX_MIME_BYTES
                    || bytes.length != shardLength(size, chunk, group)) return null;
            return new V2Frame(session, sha, size, chunk, group, shard,
                    new String(name, StandardCharsets.UTF_8),
                    new String(mime, StandardCharsets.UTF_8), bytes);
        } catch (IllegalArgumentException malformed) {
            return null;
        }
    }

    static int groupCount(int fileSize, int chunkSize) {
        return (TransferFrame.frameCount(fileSize, chunkSize) + GROUP_DATA_SHARDS - 1)
                / GROUP_DATA_SHARDS;
    }

    static int dataShards(int fileSize, int chunkSize, int group) {
        return Math.min(GROUP_DATA_SHARDS,
                TransferFrame.frameCount(fileSize, chunkSize) - group * GROUP_DATA_SHARDS);
    }

    static int parityShards(int fileSize, int chunkSize, int group) {
        return (dataShards(fileSize, chunkSize, group) + 3) / 4;
    }

    /** Bytes of the file that the group's data shards hold. */
    static int groupBytes(int fileSize, int chunkSize, int group) {
        int start = group * GROUP_DATA_SHARDS * chunkSize;
        return Math.min(fileSize - start, dataShards(fileSize, chunkSize, group) * chunkSize);
    }

    /** A full chunk, or the one short chunk of a single-shard group; never below one byte. */
    static int shardLength(int fileSize, int chunkSize, int group) {
        return Math.max(1, Math.min(chunkSize, groupBytes(fileSize, chunkSize, group)));
    }
}
