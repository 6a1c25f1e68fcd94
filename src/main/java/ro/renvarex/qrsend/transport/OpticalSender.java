package ro.renvarex.qrsend.transport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ro.renvarex.qrsend.transport.v2.V2Sender;

/** One prepared transfer in the chosen mode: the frames shown together on each displayed frame. */
public final class OpticalSender {
    /** LEGACY sends QRS1 frames; the other modes send QRS2 shards, one, two or three at a time. */
    public enum Mode { COLOR8, COLOR4, MONO_RS, LEGACY }

    private final TransferSender legacy;
    private final V2Sender modern;
    private final String fileName;
    private final int byteCount;
    private final Mode mode;

    public OpticalSender(byte[] data, String fileName, String mimeType, int chunkSize, Mode mode) {
        if (mode == null) throw new IllegalArgumentException("Mode is required");
        legacy = mode == Mode.LEGACY ? new TransferSender(data, fileName, mimeType, chunkSize) : null;
        modern = mode == Mode.LEGACY ? null : new V2Sender(data, fileName, mimeType, chunkSize);
        this.fileName = fileName;
        this.byteCount = data.length;
        this.mode = mode;
    }

    public String getFileName() { return fileName; }
    public int getByteCount() { return byteCount; }
    public Mode getMode() { return mode; }

    /** Displayed frames in one pass: every protocol frame once, grouped by the planes a frame shows. */
    public int getFrameCount() {
        int frames = legacy != null ? legacy.getFrameCount() : modern.getFrameCount();
        return (frames + planes() - 1) / planes();
    }

    /** A last colour frame short of shards is filled from the start of the pass. */
    public List<String> planesAt(int index) {
        if (legacy != null) return Collections.singletonList(legacy.frameAt(index));
        List<String> texts = new ArrayList<>(planes());
        for (int plane = 0; plane < planes(); plane++)
            texts.add(modern.frameAt((index * planes() + plane) % modern.getFrameCount()));
        return texts;
    }

    private int planes() {
        return mode == Mode.COLOR8 ? 3 : mode == Mode.COLOR4 ? 2 : 1;
    }
}
