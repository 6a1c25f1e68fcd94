package ro.renvarex.qrsend.io;

/** A file or message in memory: its bytes, name and MIME type. */
public final class Payload {
    public final byte[] data;
    public final String fileName;
    public final String mimeType;

    public Payload(byte[] data, String fileName, String mimeType) {
        this.data = data;
        this.fileName = fileName;
        this.mimeType = mimeType;
    }
}
